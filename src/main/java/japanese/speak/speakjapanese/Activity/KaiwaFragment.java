/*
 * Shows one lesson's conversation lines from g_setting.g_kaiwas in a ListView. For each line the
 * user can play its bundled audio clip, record their own version, and play that recording back;
 * two header buttons play every bundled clip, or every recording, one after another. Shared state
 * lives in two places: the Setting application object (the lines, the g_audiomap of recordings and
 * the translation toggles) and the fields g_active_row, g_active_action and g_isRecording. Each
 * click handler sets those fields and then calls notifyDataSetChanged, so getView redraws every
 * row's buttons from them. Before new playback starts, p_killAllMedia stops all players, so only
 * one sound runs at a time.
 */
package japanese.speak.speakjapanese.Activity;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import japanese.speak.speakjapanese.Datamanager.DBHelper;
import japanese.speak.speakjapanese.Datamanager.DataManager;
import japanese.speak.speakjapanese.Datamanager.FeedReaderContract;
import japanese.speak.speakjapanese.Datamanager.Kaiwa;
import japanese.speak.speakjapanese.R;
import japanese.speak.speakjapanese.Setting;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class KaiwaFragment extends Fragment {
    /**
     * Bundle keys under which newInstance stores its two strings; onCreate reads them back into
     * mParam1 and mParam2, which nothing else in this class reads.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;
    /**
     * Host activity captured in onCreateView; used as the Context for MediaPlayer.create with a
     * raw resource id.
     */
    private Activity fThis;
    private Setting g_setting;
    private DBHelper helper;
    private ListView g_listView;
    /**
     * Player for the play-all chain of bundled clips; each step creates a new one and the
     * completion listener releases the old one.
     */
    private MediaPlayer mPlayerAll;
    private MediaPlayer mPlayerAll_mine;
    private int idxAll;
    private int idxAll_mine;
    private Button g_btnVN, g_btnEN;
    private Button g_btnPlayOri, g_btnPauseOri;
    private Button g_btnPlayMine, g_btnPauseMine;
    /**
     * mPlayer plays one row's bundled clip and g_mediaPlayer plays one row's recording; both are
     * stopped by p_killAllMedia.
     */
    private MediaPlayer mPlayer;
    /**
     * Absolute path of the file most recently opened for recording. The stop handler sets it to
     * null when stopping fails, and it is what gets stored in g_audiomap and the database.
     */
    private String g_outputFile = null;
    private MediaPlayer g_mediaPlayer;
    private MediaRecorder g_myAudioRecorder;
    /**
     * True from a record click until its stop click or onPause. While it is set, the play and
     * record handlers do nothing and getView draws disabled icons on every row.
     */
    private boolean g_isRecording = false;
    /**
     * This is a list position, not a g_kaiwas index: position 1 is the first line, because
     * position 0 is the header.
     */
    private int g_active_row = -1;// row active, -1=no active
    private int g_active_action = -1;// view active, -1=no active, 0 = play original, 1 = record, 2 = play mine

    private OnFragmentInteractionListener mListener;

    public KaiwaFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment KaiwaFragment.
     */
    public static KaiwaFragment newInstance(String param1, String param2) {
        // Arguments go through a Bundle so they survive when the framework re-creates the fragment
        // with the empty constructor.
        KaiwaFragment fragment = new KaiwaFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments is null when the fragment was built with the empty constructor and
        // setArguments was never called, so both params stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_kaiwa, container, false);
        fThis = getActivity();
        // The application context is cast to Setting, so the app's Application class must be
        // Setting or this line throws ClassCastException.
        g_setting = (Setting) getActivity().getApplicationContext();
        // Used only by the record-stop handler, which gets a writable database from it.
        helper = new DBHelper(getActivity());

        String type;
        // g_intType selects the prefix passed to DataManager: 0 gives "scr_", 1 gives "rei_", and
        // any other value gives "voca_".
        if (g_setting.g_intType==0)type="scr_";
        else if (g_setting.g_intType==1)type="rei_";
        else type="voca_";

        // Replaces the shared list. Every index lookup in this class reads it, including the
        // get(0) calls below, so an empty list makes them throw IndexOutOfBoundsException.
        g_setting.g_kaiwas = DataManager.getXMLKaiwaByUnit(getContext(), g_setting.intLesson,type);

        // create list view
        g_listView = rootView.findViewById(R.id.kw_lst);
        // The adapter is given no items. Its getCount override sizes the list from g_kaiwas
        // instead of the ArrayAdapter's own data.
        ListAdapter customAdapter =
                new ListAdapter(getContext(), R.layout.item_kaiwa);
        g_listView.setAdapter(customAdapter);


        // play all
        g_btnPlayOri = rootView.findViewById(R.id.kaiwa_play_all_ori);
        g_btnPlayOri.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While a recording runs this click does nothing.
                if (!g_isRecording) {
                    // Clearing the active row makes the redraw put any row that showed a stop
                    // button back to its idle buttons.
                    g_active_row = -1;
                    g_active_action = -1;
                    ((BaseAdapter) g_listView.getAdapter()).notifyDataSetChanged();
                    p_killAllMedia();
                    p_active_playallstandard();

                    // kill old play all
                    try { mPlayerAll.stop(); } catch(Exception ee){}

                    // start
                    idxAll = -1;
                    p_playallori();
                }
            }
        });

        // pause all
        g_btnPauseOri = rootView.findViewById(R.id.kaiwa_pause_all_ori);
        g_btnPauseOri.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // active
                g_btnPauseOri.setVisibility(View.GONE);
                g_btnPlayOri.setVisibility(View.VISIBLE);
                try {
                    mPlayerAll.stop();
                    mPlayerAll.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // play all
        g_btnPlayMine = rootView.findViewById(R.id.kaiwa_play_all_mine);
        g_btnPlayMine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!g_isRecording) {
                    // check xem co none khong
                    // Whether play-all-mine may start depends only on the first line having a
                    // recording.
                    int audio_file_id = g_setting.g_kaiwas.get(0).audio_file_id;
                    // g_audiomap keys are audio resource ids written as decimal strings. This
                    // matches the ik_audio text that the record-stop handler uses as its key.
                    String audio_mine = g_setting.g_audiomap.get(String.valueOf(audio_file_id));
                    if (audio_mine != "" && audio_mine != null) {
                        g_active_row = -1;
                        g_active_action = -1;
                        ((BaseAdapter) g_listView.getAdapter()).notifyDataSetChanged();
                        // start
                        p_killAllMedia();
                        p_active_playallmine();

                        // kill old play all
                        try { mPlayerAll_mine.stop(); } catch(Exception ee){}
                        idxAll_mine = -1;
                        p_playallmine();
                    }
                }
            }
        });

        // check none
        String audio_mine = g_setting.g_audiomap.get(String.valueOf(g_setting.g_kaiwas.get(0).audio_file_id));
        if (audio_mine != "" && audio_mine != null) {
            g_btnPlayMine.setBackgroundResource(R.drawable.ic_play_all_normal_circle);
        } else {
            g_btnPlayMine.setBackgroundResource(R.drawable.ic_play_disable_circle);
        }

        // pause all
        g_btnPauseMine = rootView.findViewById(R.id.kaiwa_pause_all_mine);
        g_btnPauseMine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // active
                g_btnPauseMine.setVisibility(View.GONE);
                g_btnPlayMine.setVisibility(View.VISIBLE);
                try {
                    mPlayerAll_mine.stop();
                    mPlayerAll_mine.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // ------------ btn vn,en -----------------
        g_btnVN = rootView.findViewById(R.id.kaiwa_vn);
        // intVN and intEN are 0/1 flags kept in Setting. A value of 0 shows the disabled icon, and
        // getView hides that translation's text on every row.
        if (g_setting.intVN==0) g_btnVN.setBackgroundResource(R.drawable.ic_trans_vn_disable);
        else g_btnVN.setBackgroundResource(R.drawable.ic_trans_vn_normal);
        g_btnEN = rootView.findViewById(R.id.kaiwa_en);
        if (g_setting.intEN==0) g_btnEN.setBackgroundResource(R.drawable.ic_trans_en_disable);
        else g_btnEN.setBackgroundResource(R.drawable.ic_trans_en_normal);
        g_btnVN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 1 - x switches 0 to 1 and 1 to 0. The redraw that follows shows or hides every
                // row's translation to match.
                g_setting.intVN = 1-g_setting.intVN;
                ((BaseAdapter) g_listView.getAdapter()).notifyDataSetChanged();
                if (g_setting.intVN==0) g_btnVN.setBackgroundResource(R.drawable.ic_trans_vn_disable);
                else g_btnVN.setBackgroundResource(R.drawable.ic_trans_vn_normal);
            }
        });
        g_btnEN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                g_setting.intEN = 1-g_setting.intEN;
                ((BaseAdapter) g_listView.getAdapter()).notifyDataSetChanged();
                if (g_setting.intEN==0) g_btnEN.setBackgroundResource(R.drawable.ic_trans_en_disable);
                else g_btnEN.setBackgroundResource(R.drawable.ic_trans_en_normal);
            }
        });
        // ----------------- end vn,en ---------------

        return rootView;
    }

    // ----------- function playall -------------
    MediaPlayer.OnCompletionListener completeListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // The finished player is released before p_playallori creates the next one, so the
            // chain holds only one player at a time.
            mp.release();
            p_playallori();
        }
    };
    /**
     * Advances idxAll and plays that line's bundled clip, with completeListener calling back here
     * when it ends. Once the index passes the last line, the header returns to its play state. If
     * creating or starting the player throws, the exception is swallowed and no completion
     * callback follows, so the chain ends at that line.
     */
    private void p_playallori() {
        idxAll++;
        if (idxAll >= g_setting.g_kaiwas.size()) {
            g_btnPauseOri.setVisibility(View.GONE);
            g_btnPlayOri.setVisibility(View.VISIBLE);
        } else {
            try{
                int audio_file_id = g_setting.g_kaiwas.get(idxAll).audio_file_id;
                // MediaPlayer.create with a raw resource id returns an already prepared player, so
                // start can follow with no prepare call.
                mPlayerAll = MediaPlayer.create(fThis, audio_file_id);
                mPlayerAll.setOnCompletionListener(completeListener);
                mPlayerAll.start();
            } catch(Exception e){}
        }
    }

    MediaPlayer.OnCompletionListener completeListener_mine = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // Releases the finished recording player and moves the recording chain on to the next
            // line.
            mp.release();
            p_playallmine();
        }
    };
    /**
     * Plays the recording of each line in order. The first line with no entry in g_audiomap, or
     * whose recording can't be loaded, ends the sequence and restores the header buttons.
     */
    private void p_playallmine() {
        idxAll_mine++;
        if (idxAll_mine >= g_setting.g_kaiwas.size()) {
            g_btnPauseMine.setVisibility(View.GONE);
            g_btnPlayMine.setVisibility(View.VISIBLE);
        } else {
            // audio_mine also works as a success flag. Each catch block sets it to null, so the
            // check below takes the branch that ends the chain.
            String audio_mine = null;
            int audio_file_id = g_setting.g_kaiwas.get(idxAll_mine).audio_file_id;
            try {
                audio_mine = g_setting.g_audiomap.get(String.valueOf(audio_file_id));

                if (audio_mine != "" && audio_mine != null) {
                    // A file path needs setDataSource and then prepare before start, unlike the
                    // bundled clips, which MediaPlayer.create prepares.
                    mPlayerAll_mine = new MediaPlayer();
                    mPlayerAll_mine.setDataSource(audio_mine);

                    try {
                        mPlayerAll_mine.prepare();
                    } catch (IOException e) {
                        e.printStackTrace();
                        audio_mine = null;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                audio_mine = null;
            }

            if (audio_mine != "" && audio_mine != null) {
                mPlayerAll_mine.setOnCompletionListener(completeListener_mine);
                mPlayerAll_mine.start();
            } else {
                g_btnPauseMine.setVisibility(View.GONE);
                g_btnPlayMine.setVisibility(View.VISIBLE);
                mPlayerAll_mine.release();
            }
        }
    }
    // ------------- end ----------------------------

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement OnFragmentInteractionListener, or attaching the
        // fragment throws a RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the reference to the detached activity.
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    @Override
    public void onPause() {
        // Leaving the screen stops every player and throws away any recording in progress without
        // writing it to g_audiomap or the database. It also resets row and header state, so the
        // list comes back idle. Each teardown step has its own try, so a null or already released
        // object does not skip the steps after it.
        super.onPause();
        try{p_killAllMedia();}catch (Exception e){}
        g_isRecording=false;
        // reset comes before release. Setting the field to null lets the next record click build a
        // fresh recorder.
        try{g_myAudioRecorder.reset();}catch (Exception e){}
        try{g_myAudioRecorder.release();}catch (Exception e){}
        g_myAudioRecorder = null;
        p_enable_playall();
        g_active_action = -1;
        g_active_row = -1;
        ((BaseAdapter) g_listView.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Stops and releases all four players. Each one has its own try because any of them may be
     * null or already released, and an exception would otherwise stop the rest. The fields keep
     * their released objects, so later calls reach the empty catch blocks.
     */
    private void p_killAllMedia() {
        try {
            mPlayer.stop();
            mPlayer.release();
        } catch (Exception e) {
        }
        try {
            mPlayerAll.stop();
            mPlayerAll.release();
        } catch (Exception e) {
        }
        try {
            mPlayerAll_mine.stop();
            mPlayerAll_mine.release();
        } catch (Exception e) {
        }
        try {
            g_mediaPlayer.stop();
            g_mediaPlayer.release();
        } catch (Exception e) {
        }
    }

    /**
     * Positions map like this: 0 is the header image, 1 to n are the lines at g_kaiwas index
     * position-1, and n+1 is an empty footer. For 5 lines, getCount returns 7, positions 1 to 5
     * are lines, and position 6 is the footer.
     */
    public class ListAdapter extends ArrayAdapter<Kaiwa> {
        public ListAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }

        @Override
        public int getCount() {
            // header + items + footer
            return g_setting.g_kaiwas.size()+2;
        }

        @Override
        public View getView(final int position, View v, ViewGroup parent) {
            // A recycled view keeps whatever the last row set on it. So each branch below sets the
            // visibility of the header, the content and the footer text, and each line row resets
            // all six buttons.
            if (v == null) {
                LayoutInflater vi = LayoutInflater.from(getContext());
                v = vi.inflate(R.layout.item_kaiwa, null);
            }
            final TextView tvEmpty = v.findViewById(R.id.ik_empty);
            final ImageView imgHeader = v.findViewById(R.id.ik_image);
            final LinearLayout lnContent = v.findViewById(R.id.ik_layout_content);

            // process
            // if footer
            if (position==g_setting.g_kaiwas.size()+1) {
                tvEmpty.setVisibility(View.VISIBLE);
                lnContent.setVisibility(View.GONE);
                imgHeader.setVisibility(View.GONE);
            } else if (position==0) {
                // header
                tvEmpty.setVisibility(View.GONE);
                lnContent.setVisibility(View.GONE);
                // The drawable name is built from the lesson number; lesson 3 looks up "limage_3".
                // getIdentifier returns 0 when no drawable has that name.
                imgHeader.setImageResource(getResources().getIdentifier("limage_" + String.valueOf(g_setting.intLesson),
                        "drawable",getActivity().getPackageName()));
                imgHeader.setVisibility(View.VISIBLE);
            } else {
                // normal
                tvEmpty.setVisibility(View.GONE);
                imgHeader.setVisibility(View.GONE);
                lnContent.setVisibility(View.VISIBLE);

                // play ori
                final Button btnPlayOri = v.findViewById(R.id.kw_play_ori);
                final Button btnPlayMine = v.findViewById(R.id.kw_play_mine);
                final Button btnRecord = v.findViewById(R.id.kw_record);
                final Button btnPauseOri = v.findViewById(R.id.kw_stop_ori);
                final Button btnPauseMine = v.findViewById(R.id.kw_stop_mine);
                final Button btnRecordStop = v.findViewById(R.id.kw_stoprecord);

                // view activie
                if(position==g_active_row) {
                    if (g_active_action == 0) {
                        btnPlayOri.setVisibility(View.GONE);
                        btnPauseOri.setVisibility(View.VISIBLE);

                        // record
                        btnRecord.setVisibility(View.VISIBLE);
                        btnRecordStop.setVisibility(View.GONE);

                        // mine
                        btnPlayMine.setVisibility(View.VISIBLE);
                        btnPauseMine.setVisibility(View.GONE);

                    } else if (g_active_action == 1) {
                        btnPlayOri.setVisibility(View.VISIBLE);
                        btnPauseOri.setVisibility(View.GONE);

                        // record
                        btnRecord.setVisibility(View.GONE);
                        btnRecordStop.setVisibility(View.VISIBLE);

                        // mine
                        btnPlayMine.setVisibility(View.VISIBLE);
                        btnPauseMine.setVisibility(View.GONE);

                    } else if (g_active_action == 2) {
                        btnPlayOri.setVisibility(View.VISIBLE);
                        btnPauseOri.setVisibility(View.GONE);

                        // record
                        btnRecord.setVisibility(View.VISIBLE);
                        btnRecordStop.setVisibility(View.GONE);

                        // mine
                        btnPlayMine.setVisibility(View.GONE);
                        btnPauseMine.setVisibility(View.VISIBLE);
                    }

                } else {
                    // inactive
                    btnPlayOri.setVisibility(View.VISIBLE);
                    btnPauseOri.setVisibility(View.GONE);

                    // record
                    btnRecord.setVisibility(View.VISIBLE);
                    btnRecordStop.setVisibility(View.GONE);

                    // mine
                    btnPlayMine.setVisibility(View.VISIBLE);
                    btnPauseMine.setVisibility(View.GONE);
                }


                // set disable
                if (g_isRecording) {
                    btnPlayOri.setBackgroundResource(R.drawable.ic_play_disable);
                    btnPlayMine.setBackgroundResource(R.drawable.ic_play_disable_circle);
                    btnRecord.setBackgroundResource(R.drawable.ic_record_disable);
                } else {
                    btnPlayOri.setBackgroundResource(R.drawable.ic_play_normal);
                    btnPlayMine.setBackgroundResource(R.drawable.ic_play_normal_circle);
                    btnRecord.setBackgroundResource(R.drawable.ic_record_normal);
                }

                final TextView tvName = v.findViewById(R.id.ik_name);
                // The name view is hidden in both branches; only its text differs.
                if (g_setting.g_kaiwas.get(position-1).name != null && g_setting.g_kaiwas.get(position-1).name.length() > 0) {
                    tvName.setVisibility(View.GONE);
                    tvName.setText(g_setting.g_kaiwas.get(position-1).name.trim());
                } else {
                    tvName.setVisibility(View.GONE);
                    tvName.setText("");
                }
                final TextView tvContent = v.findViewById(R.id.ik_content);
                final TextView tvContentVI = v.findViewById(R.id.ik_content_vi);
                final TextView tvContentEN = v.findViewById(R.id.ik_content_en);

                // Translations are filled only when the line has a script, and vietnam and english
                // are trimmed with no null check, so a line with a script needs both. "NNNNN" in
                // the stored text marks a line break and is replaced with the system line
                // separator.
                if (g_setting.g_kaiwas.get(position-1).script != null && g_setting.g_kaiwas.get(position-1).script.length() > 0) {
                    tvContent.setVisibility(View.VISIBLE);
                    tvContent.setText(g_setting.g_kaiwas.get(position-1).script.trim().replace("NNNNN", System.getProperty("line.separator")));

                    // vi
                    if (g_setting.intVN==1) tvContentVI.setVisibility(View.VISIBLE);
                    else tvContentVI.setVisibility(View.GONE);
                    tvContentVI.setText(g_setting.g_kaiwas.get(position-1).vietnam.trim().replace("NNNNN", System.getProperty("line.separator")));

                    // en
                    if (g_setting.intEN==1) tvContentEN.setVisibility(View.VISIBLE);
                    else tvContentEN.setVisibility(View.GONE);
                    tvContentEN.setText(g_setting.g_kaiwas.get(position-1).english.trim().replace("NNNNN", System.getProperty("line.separator")));
                } else {
                    tvContent.setVisibility(View.GONE);
                    tvContent.setText("");
                    tvContentVI.setVisibility(View.GONE);
                    tvContentVI.setText("");
                    tvContentEN.setVisibility(View.GONE);
                    tvContentEN.setText("");
                }

                // color
                if (g_setting.g_kaiwas.get(position-1).color == 1)
                    lnContent.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_kw_bar1));
                else if (g_setting.g_kaiwas.get(position-1).color == 2)
                    lnContent.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_kw_bar2));
                else if (g_setting.g_kaiwas.get(position-1).color == 3)
                    lnContent.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_kw_bar3));
                else if (g_setting.g_kaiwas.get(position-1).color == 4)
                    lnContent.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_kw_bar4));
                else if (g_setting.g_kaiwas.get(position-1).color == 11)
                    lnContent.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_kw_bar11));
                else if (g_setting.g_kaiwas.get(position-1).color == 12)
                    lnContent.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_kw_bar12));

                // ik_audio holds the line's resource id as text. The click handlers read it back
                // from the row view to find both the clip and the g_audiomap key.
                TextView tvAudio = v.findViewById(R.id.ik_audio);
                tvAudio.setText(String.valueOf(g_setting.g_kaiwas.get(position-1).audio_file_id));

                // check recording
                String audio_mine = g_setting.g_audiomap.get(String.valueOf(g_setting.g_kaiwas.get(position-1).audio_file_id));
                // With a recording, the mine icon is shown unless a recording is running, in which
                // case the disabled icon set above stays. Without a recording, the disabled icon
                // is shown.
                if (audio_mine != "" && audio_mine != null) {
                    if (!g_isRecording) btnPlayMine.setBackgroundResource(R.drawable.ic_play_mine);
                } else {
                    btnPlayMine.setBackgroundResource(R.drawable.ic_play_disable_circle);
                }

                // Handlers are rebuilt on every getView, so each one captures the final position
                // of the row it belongs to.
                btnPlayOri.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!g_isRecording) {
                            g_active_row = position;
                            g_active_action = 0;
                            p_killAllMedia();
                            p_off_playall();
                            ((BaseAdapter) g_listView.getAdapter()).notifyDataSetChanged();

                            // The button sits two levels below the row layout that holds ik_audio;
                            // changing that nesting in item_kaiwa breaks this lookup.
                            LinearLayout linearLayoutParent = (LinearLayout) v.getParent().getParent();
                            final TextView tvAudio = linearLayoutParent.findViewById(R.id.ik_audio);

                            // play
                            int audio_file_id = Integer.parseInt(tvAudio.getText().toString());

                            try {
                                mPlayer.stop();
                                mPlayer.release();
                            } catch (Exception e) {
                            }

                            try {
                                mPlayer = MediaPlayer.create(fThis, audio_file_id);
                                // When the clip ends, p_complete_play_row clears the active row,
                                // so the stop button turns back into play.
                                mPlayer.setOnCompletionListener(p_complete_play_row);
                                mPlayer.start();
                            } catch (Exception e) {
                            }
                        }
                    }
                });

                btnPauseOri.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        g_active_row = -1;
                        g_active_action = -1;
                        p_killAllMedia();
                        ((BaseAdapter) g_listView.getAdapter()).notifyDataSetChanged();
                    }
                });

                btnRecord.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!g_isRecording) {
                            // The flag is set before the redraw so that getView already draws
                            // disabled buttons.
                            g_isRecording = true;
                            g_active_row = position;
                            g_active_action = 1;
                            p_killAllMedia();
                            p_off_playall();
                            // After p_off_playall restores the header's visibility, this swaps
                            // both header play icons for their disabled versions while recording
                            // runs.
                            p_disable_playall();
                            ((BaseAdapter) g_listView.getAdapter()).notifyDataSetChanged();

                            View linearLayoutParent = (View) v.getParent().getParent();

                            try {
                                g_myAudioRecorder.stop();
                                g_myAudioRecorder.release();
                            } catch (Exception e) {
                            }

                            try {
                                TextView tvAudio = linearLayoutParent.findViewById(R.id.ik_audio);

                                // MediaRecorder needs source, output format, encoder, output file,
                                // prepare and start in this order; setting the encoder before the
                                // output format throws IllegalStateException.
                                g_myAudioRecorder = new MediaRecorder();
                                g_myAudioRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
                                g_myAudioRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                                g_myAudioRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

                                // create file
                                File mydir = getContext().getDir("SPJ", Context.MODE_PRIVATE); //Creating an internal dir;
                                File fileWithinMyDir = new File(mydir, tvAudio.getText().toString() + "_mine.3gp"); //Getting a file within the dir.
                                FileOutputStream out = new FileOutputStream(fileWithinMyDir);
                                g_outputFile = fileWithinMyDir.getAbsoluteFile().toString();

                                g_myAudioRecorder.setOutputFile(out.getFD());

                                g_myAudioRecorder.prepare();
                                out.close();
                                g_myAudioRecorder.start();

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });

                btnRecordStop.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clears the active row and re-enables the header before stopping the
                        // recorder. On success it maps the line's id to the new file, inserts a
                        // database row and redraws; g_isRecording is cleared last.
                        g_active_row = -1;
                        g_active_action = -1;
                        p_enable_playall();
                        View linearLayoutParent = (View) v.getParent().getParent();

                        try {
                            g_myAudioRecorder.stop();
                            g_myAudioRecorder.release();
                            g_myAudioRecorder = null;
                        } catch (Exception e) {
                            e.printStackTrace();
                            // stop throws when the recording never started or holds no sound: the
                            // recorder is released all the same, and nothing is stored.
                            g_myAudioRecorder.release();
                            g_myAudioRecorder = null;
                            g_outputFile = null;
                        }

                        TextView tvAudio = linearLayoutParent.findViewById(R.id.ik_audio);
                        final String audio_ori = tvAudio.getText().toString();
                        // put replaces any earlier recording path stored for the same line, so the
                        // newest recording is the one played.
                        if (g_outputFile != null) g_setting.g_audiomap.put(audio_ori, g_outputFile);

                        // save to db
                        SQLiteDatabase db = helper.getWritableDatabase();
                        ContentValues values = new ContentValues();
                        values.put(FeedReaderContract.FeedEntry.COLUMN_NAME_AUDIO_ORI, audio_ori);
                        values.put(FeedReaderContract.FeedEntry.COLUMN_NAME_AUDIO_MINE, g_outputFile);
                        // Each stop inserts a new row into the table. This method does not update
                        // existing rows.
                        if (g_outputFile != null) db.insert(FeedReaderContract.FeedEntry.TABLE_NAME, null, values);

                        ((BaseAdapter) g_listView.getAdapter()).notifyDataSetChanged();
                        // The header play-mine icon depends only on the first line (position 1),
                        // so it is refreshed only when that line was recorded. The
                        // p_enable_playall call above ran before the map was updated.
                        if (position==1) p_set_playallmine_status();
                        g_isRecording = false;
                    }
                });

                btnPlayMine.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!g_isRecording) {
                            View linearLayoutParent = (View) v.getParent().getParent();
                            final TextView tvAudio = linearLayoutParent.findViewById(R.id.ik_audio);
                            // The key is read from the row's ik_audio text, in the same form the
                            // stop handler used to store it.
                            String audio_mine = g_setting.g_audiomap.get(tvAudio.getText().toString());

                            if (audio_mine != null && audio_mine != "") {
                                // active row
                                g_active_row = position;
                                g_active_action = 2;
                                p_killAllMedia();
                                p_off_playall();
                                ((BaseAdapter) g_listView.getAdapter()).notifyDataSetChanged();

                                // play record
                                g_mediaPlayer = new MediaPlayer();
                                if (audio_mine != "" && audio_mine != null) {
                                    try {
                                        g_mediaPlayer.setDataSource(audio_mine);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        // On a load failure the completion listener is called
                                        // directly. It releases the player and resets the row as
                                        // if playback had ended.
                                        p_complete_play_row.onCompletion(g_mediaPlayer);
                                        return;
                                    }

                                    try {
                                        g_mediaPlayer.prepare();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        p_complete_play_row.onCompletion(g_mediaPlayer);
                                        return;
                                    }
                                    // The shared row listener clears the active row and redraws
                                    // when the recording finishes.
                                    g_mediaPlayer.setOnCompletionListener(p_complete_play_row);
                                    g_mediaPlayer.start();
                                }
                            }
                        }
                    }
                });

                btnPauseMine.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clears the active row and stops all playback, so the redraw shows this
                        // row's idle buttons again.
                        g_active_row = -1;
                        g_active_action = -1;
                        p_killAllMedia();
                        ((BaseAdapter) g_listView.getAdapter()).notifyDataSetChanged();
                    }
                });
            }

            return v;
        }
    }

    /**
     * Shared by single-row playback of bundled clips and of recordings: it releases the finished
     * player, clears the active row and redraws.
     */
    MediaPlayer.OnCompletionListener p_complete_play_row = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            mp.release();
            g_active_row = -1;
            g_active_action = -1;
            ((BaseAdapter) g_listView.getAdapter()).notifyDataSetChanged();
        }
    };

    /**
     * Each header helper sets the visibility of all four header buttons. This one shows the pause
     * button for the bundled-clip chain and the play button for the recording chain.
     */
    private void p_active_playallstandard(){
        g_btnPlayOri.setVisibility(View.GONE);
        g_btnPauseOri.setVisibility(View.VISIBLE);
        g_btnPlayMine.setVisibility(View.VISIBLE);
        g_btnPauseMine.setVisibility(View.GONE);
    }

    /**
     * Shows the pause button for the recording chain and the play button for the bundled-clip
     * chain.
     */
    private void p_active_playallmine(){
        g_btnPlayOri.setVisibility(View.VISIBLE);
        g_btnPauseOri.setVisibility(View.GONE);
        g_btnPlayMine.setVisibility(View.GONE);
        g_btnPauseMine.setVisibility(View.VISIBLE);
    }
    /**
     * Puts both header chains back to their play buttons; icons are left unchanged.
     */
    private void p_off_playall(){
        g_btnPlayOri.setVisibility(View.VISIBLE);
        g_btnPauseOri.setVisibility(View.GONE);
        g_btnPlayMine.setVisibility(View.VISIBLE);
        g_btnPauseMine.setVisibility(View.GONE);
    }

    /**
     * Shows both play buttons with disabled icons while a recording runs. Only the icons change;
     * the header handlers check g_isRecording.
     */
    private void p_disable_playall(){
        g_btnPlayOri.setVisibility(View.VISIBLE);
        g_btnPlayOri.setBackgroundResource(R.drawable.ic_play_disable);
        g_btnPauseOri.setVisibility(View.GONE);
        g_btnPlayMine.setVisibility(View.VISIBLE);
        g_btnPlayMine.setBackgroundResource(R.drawable.ic_play_disable_circle);
        g_btnPauseMine.setVisibility(View.GONE);
    }

    /**
     * Restores the normal play-all icon. The play-mine icon depends on whether the first line has
     * a recording, so it is left to p_set_playallmine_status.
     */
    private void p_enable_playall(){
        g_btnPlayOri.setVisibility(View.VISIBLE);
        g_btnPlayOri.setBackgroundResource(R.drawable.ic_play_all_normal);
        g_btnPauseOri.setVisibility(View.GONE);
        g_btnPlayMine.setVisibility(View.VISIBLE);
        p_set_playallmine_status();
        g_btnPauseMine.setVisibility(View.GONE);
    }

    private void p_set_playallmine_status(){
        // Looks up only the first line's recording, the same test the play-mine click handler
        // makes before it starts.
        String audio_mine = g_setting.g_audiomap.get(String.valueOf(g_setting.g_kaiwas.get(0).audio_file_id));
        if (audio_mine != "" && audio_mine != null) {
            g_btnPlayMine.setBackgroundResource(R.drawable.ic_play_all_normal_circle);
        } else {
            g_btnPlayMine.setBackgroundResource(R.drawable.ic_play_disable_circle);
        }
    }
}
