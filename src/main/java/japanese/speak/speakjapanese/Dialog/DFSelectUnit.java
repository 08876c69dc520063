/*
 * Shows a modal grid of lesson numbers 01 to 50, highlights the chosen one, and on confirmation
 * stores it in the application's Setting and notifies the host activity. The selected grid
 * position lives in g_intSelPos. onCreateView seeds it from Setting.intLesson, the grid click
 * listener updates it, and the inner adapter reads it when drawing each cell. Position and lesson
 * number differ by one in both directions. Cancel dismisses without writing anything back.
 */
package japanese.speak.speakjapanese.Dialog;

import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import japanese.speak.speakjapanese.Activity.MainActivity;
import japanese.speak.speakjapanese.R;
import japanese.speak.speakjapanese.Setting;

import java.util.ArrayList;

public class DFSelectUnit extends DialogFragment {
    private GridView gridview;
    private ArrayList<String> g_lstString;
    int g_intSelPos;
    private int g_intLengthMax;
    private LayoutInflater g_inflater;
    private Setting g_setting;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        g_inflater = inflater;
        View rootView = inflater.inflate(R.layout.dialog_select_unit, container, false);
        // Touches outside no longer close the dialog; the Ok and Cancel buttons do.
        getDialog().setCanceledOnTouchOutside(false);
        // requestFeature must run before the dialog's content is set, which still holds while
        // onCreateView is building the view.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // Nearly opaque dialog background
        Drawable d = getResources().getDrawable(R.drawable.shape_dialog_fullopac_nopad);
        d.setAlpha(250);
        getDialog().getWindow().setBackgroundDrawable(d);

        // The cast needs the app's Application class to be Setting; any other class throws
        // ClassCastException.
        g_setting = ((Setting) getActivity().getApplicationContext());
        // Lesson 7 maps to grid position 6, and a value of 0 or less selects the first cell. A
        // value above 50 gives a position that no cell has, so nothing is highlighted.
        if (g_setting.intLesson > 0)
            g_intSelPos = g_setting.intLesson - 1;
        else
            g_intSelPos = 0;
        g_lstString = new ArrayList<String>(50);
        for (int i = 1; i <= 50; i++) {
            // %02d pads to two digits, so the labels run from 01 to 50.
            g_lstString.add(String.format("%02d", i));
        }
        g_intLengthMax = g_lstString.size() - 1;

        TextView tvHeader = rootView.findViewById(R.id.dsu_header);
        tvHeader.setText(getResources().getText(R.string.unit_title));

        gridview = rootView.findViewById(R.id.dsu_grd);
        ImageAdapter gridAdapter = new ImageAdapter(getActivity().getApplicationContext());
        gridview.setAdapter(gridAdapter);
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                g_intSelPos = position;
                ImageAdapter gridAdapter = (ImageAdapter) gridview.getAdapter();
                // Redrawing makes the grid call getView again, so the highlight moves to the
                // tapped cell.
                gridAdapter.notifyDataSetChanged();
            }
        });

        Button btn = rootView.findViewById(R.id.dsu_opt_ok);
        btn.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The host must be MainActivity or the cast throws.
                        MainActivity callingActivity = ((MainActivity) getActivity());

                        // Position 0 is stored as lesson 1, and it is written before
                        // onUserSelectValue runs, so the activity sees the new lesson during that
                        // call.
                        g_setting.intLesson = g_intSelPos + 1;
                        callingActivity.onUserSelectValue("1");
                        dismiss();

                    }
                }
        );

        Button btnCancel = rootView.findViewById(R.id.dsu_opt_cancel);
        btnCancel.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dismiss();
                    }
                }
        );

        return rootView;
    }


    /**
     * Supplies one TextView cell per label in g_lstString; getItem and getItemId return null and
     * 0, because the click listener only uses the position.
     */
    public class ImageAdapter extends BaseAdapter {
        private Context mContext;

        public ImageAdapter(Context c) {
            mContext = c;
        }

        @Override
        public int getCount() {
            return g_lstString.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView,
                            ViewGroup parent) {
            View vi = convertView;
            // Recycled cells are reused as they are; inflating with a null parent means the item
            // layout's root layout params are not applied.
            if (convertView == null)
                vi = g_inflater.inflate(R.layout.dialog_item_su, null);

            TextView txtView = vi.findViewById(R.id.diu_txt);
            txtView.setText(g_lstString.get(position));
            txtView.setGravity(Gravity.CENTER);
            // Both branches set a background because a recycled cell may still carry the highlight
            // from another position.
            if (position == g_intSelPos) {
                txtView.setBackgroundResource(R.drawable.shape_button_circle_normal_1);
            } else {
                txtView.setBackgroundColor(Color.TRANSPARENT);
            }
            return vi;
        }
    }
}
