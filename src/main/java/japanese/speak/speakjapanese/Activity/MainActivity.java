/*
 * Runs the app's main lesson screen. It keeps its state in the shared Setting application object
 * rather than in intent extras. onCreate asks for microphone permission, loads the audio map, sets
 * the lesson number and title, and wires the previous, next, lesson and three type buttons. Each
 * handler first changes intLesson or g_intType on Setting, then calls onUserSelectValue. That
 * method redraws the lesson button, title and type highlights, and swaps in a fresh KaiwaFragment
 * unless intMode is 1. onCreate must finish before any handler runs, because it assigns g_setting
 * and the three type buttons that the other methods dereference.
 */
package japanese.speak.speakjapanese.Activity;

import android.Manifest;
import android.app.FragmentManager;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import japanese.speak.speakjapanese.Datamanager.DataManager;
import japanese.speak.speakjapanese.Dialog.DFSelectUnit;
import japanese.speak.speakjapanese.R;
import japanese.speak.speakjapanese.Setting;

/**
 * Implements the fragment's interaction listener so KaiwaFragment can be hosted here; the callback
 * itself does nothing.
 */
public class MainActivity extends FragmentActivity
    implements KaiwaFragment.OnFragmentInteractionListener
{

    /**
     * Request code passed with the RECORD_AUDIO permission request so the system's answer can be
     * told apart from other requests.
     */
    private static final int RECORD_REQUEST_CODE = 101;
    /**
     * Shared app-wide state, obtained by casting the application context in onCreate; every
     * handler reads and writes lesson, type and mode through it.
     */
    private Setting g_setting;
    /**
     * The three type buttons are kept as fields because p_activeType repaints all of them
     * together; they are null until onCreate assigns them.
     */
    private Button g_btnKaiwa;
    private Button g_btnReibun;
    private Button g_btnVoca;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView( R.layout.activity_main);

        // Hệ thống cần kiểm tra quyền cho chức năng ghi âm
        int permission =
                ContextCompat.checkSelfPermission( this,
                        Manifest.permission.RECORD_AUDIO );
        // The request is asynchronous, so onCreate carries on building the screen whether or not
        // the user grants access.
        if (permission != PackageManager.PERMISSION_GRANTED) {
            makeRequest();
        }

        // The cast succeeds only when Setting is the application class; otherwise it throws
        // ClassCastException here.
        g_setting = (Setting)this.getApplicationContext();
        // nạp dữ liệu audio vào Setting
        g_setting.g_audiomap = DataManager.getAudioID( getApplicationContext() );
        // hiển thị số bài trên nút lesson
        Button btnUnit = findViewById(R.id.main_lesson);
        // %02d pads to two digits, so lesson 7 shows as "07" and lesson 12 as "12".
        btnUnit.setText( String.format( "%02d", g_setting.intLesson ) );
        p_setTitle( g_setting.intLesson );

        // thiết lập sự kiện cho nút backward
        Button btnPre = findViewById(R.id.main_pre);
        btnPre.setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick( View v ) {

                // Lesson 1 is the floor; pressing back on lesson 1 changes nothing and does not
                // rebuild the fragment.
                if (g_setting.intLesson > 1) {
                    g_setting.intLesson = g_setting.intLesson - 1;
                    // The string argument is not read by onUserSelectValue; the new lesson is
                    // taken from g_setting.intLesson, which was just decremented.
                    onUserSelectValue( "1" );

                } // end. if (intLesson>1)

            } // end. onClick
        });

        // thiết lập sự kiện cho nút next
        Button btnNext = findViewById(R.id.main_next);
        btnNext.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                // The upper bound 50 matches the last title in p_setTitle. Raising it without
                // adding titles leaves the title blank for the new lessons.
                if (g_setting.intLesson < 50) {
                    // From lesson 49 a press moves to 50; further presses at 50 fail the guard and
                    // do nothing.
                    g_setting.intLesson = g_setting.intLesson + 1;
                    onUserSelectValue( "1" );
                } // end. if (intLesson<50)

            } // end. onClick
        });

        // thiết lập sự kiện cho nút lesson_button
        btnUnit.setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick( View view ) {
                // Create an instance of the dialog fragment and show
                // it
                DFSelectUnit dfSelectUnit = new DFSelectUnit();
                FragmentManager fm = getFragmentManager();
                // Uses the framework FragmentManager, not the support one used for KaiwaFragment,
                // and shows the dialog under the tag "1".
                dfSelectUnit.show( fm, "1" );

            } // end. onClick

        });

        // thiết lập sự kiện cho nút dialog_button
        g_btnKaiwa = findViewById(R.id.main_kaiwa);
        g_btnKaiwa.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                // Type codes are 0 for this button, 1 for the Reibun button and 2 for the Voca
                // button; pressing the type already active skips the repaint and the fragment
                // rebuild.
                if (g_setting.g_intType != 0) {
                    g_setting.g_intType = 0;
                    p_activeType( g_setting.g_intType );
                    onUserSelectValue( "1" );
                }
            }
        });

        // thiết lập sự kiện cho nút style_button
        g_btnReibun = findViewById(R.id.main_rei);
        g_btnReibun.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Same pattern as the Kaiwa button: only a change of type stores 1, repaints and
                // rebuilds the content.
                if (g_setting.g_intType != 1) {
                    g_setting.g_intType = 1;
                    p_activeType( g_setting.g_intType );
                    onUserSelectValue( "1" );
                }

            } // end. onClick
        });

        // thiết lập sự kiện cho nút voca_button
        g_btnVoca = findViewById(R.id.main_voca);
        g_btnVoca.setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same pattern with type code 2; the stored value is what p_activeType and any
                // later refresh read back.
                if (g_setting.g_intType != 2) {
                    g_setting.g_intType = 2;
                    p_activeType( g_setting.g_intType );
                    onUserSelectValue( "1" );
                } // end. if (g_intType != 2)

            } // end. onClick
        });

        // tao framement hội thoại
        try{
            // The fragment is added only if the layout actually contains the container view.
            if (findViewById( R.id.main_fragment_container ) != null) {
                // After a configuration change the fragment manager restores the existing fragment
                // on its own, so adding another when savedInstanceState is non-null would stack a
                // duplicate.
                if (savedInstanceState == null) {
                    KaiwaFragment firstFragment = new KaiwaFragment();
                    firstFragment.setArguments( getIntent().getExtras() );
                    // Any exception in this block is swallowed by the empty catch, leaving the
                    // screen up without a content fragment.
                    getSupportFragmentManager().beginTransaction().add(R.id.main_fragment_container, firstFragment).commit();
                }
            }
        } catch (Exception ex) {

        }

    } // end. onCreate

    // hàm kích hoạt các đối tượng thiết lập màu nền
    private void p_activeType(int parm_type) {
        // Gives the selected type the normal background and the other two the disable background;
        // a value outside 0 to 2 matches no case and leaves all three as they were.
        switch (parm_type) {
            case 0: // mẫu hội thoại
                g_btnKaiwa.setBackgroundDrawable(getResources().getDrawable( R.drawable.shape_button_type_normal ) );
                g_btnReibun.setBackgroundDrawable(getResources().getDrawable( R.drawable.shape_button_type_disable ) );
                g_btnVoca.setBackgroundDrawable(getResources().getDrawable( R.drawable.shape_button_type_disable ) );
                break;
            case 1:// mẫu câu
                g_btnKaiwa.setBackgroundDrawable(getResources().getDrawable( R.drawable.shape_button_type_disable ) );
                g_btnReibun.setBackgroundDrawable(getResources().getDrawable( R.drawable.shape_button_type_normal ) );
                g_btnVoca.setBackgroundDrawable(getResources().getDrawable( R.drawable.shape_button_type_disable ) );
                break;
            case 2: // Từ vựng
                g_btnKaiwa.setBackgroundDrawable(getResources().getDrawable( R.drawable.shape_button_type_disable ) );
                g_btnReibun.setBackgroundDrawable(getResources().getDrawable( R.drawable.shape_button_type_disable ) );
                g_btnVoca.setBackgroundDrawable(getResources().getDrawable( R.drawable.shape_button_type_normal ) );
                break;
        } // end. switch (parm_type)

    } // end. p_activeType

    // xin quyen record audio
    protected void makeRequest() {
        // Shows the system permission dialog for RECORD_AUDIO only; the result is delivered later
        // to the activity's permission callback under RECORD_REQUEST_CODE.
        ActivityCompat.requestPermissions(this,
                new String[]{ Manifest.permission.RECORD_AUDIO },
                RECORD_REQUEST_CODE);
    }


    /**
     * Builds a new KaiwaFragment from the same intent extras as the first one, so the new fragment
     * differs from the old only through the current state on Setting.
     */
    private void p_ReplaceKaiwaFragment() {
        // Create fragment and give it the intent's extras as arguments
        KaiwaFragment kaiwaFragment = new KaiwaFragment();
        kaiwaFragment.setArguments( getIntent().getExtras() );

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        // Replace whatever is in the fragment_container view
        // with this fragment,
        // and add the transaction to the back stack
        transaction.replace( R.id.main_fragment_container, kaiwaFragment );
        // Each lesson or type change pushes a back-stack entry, so the Back key first pops earlier
        // fragments before it leaves the activity.
        transaction.addToBackStack(null);

        // Commit the transaction
        transaction.commit();

    } // end. p_ReplaceKaiwaFragment

    /**
     * Required by the listener interface; interactions reported by the fragment are ignored.
     */
    @Override
    public void onFragmentInteraction( Uri uri ) {

    }

    /**
     * User select unit -> refresh lesson display
     */
    public void onUserSelectValue( String selectedValue ) {

        // set title to button lesson
        Button btnLesson = findViewById(R.id.main_lesson);
        // Same two-digit format as in onCreate, so the button reads alike after any change.
        btnLesson.setText( String.format( "%02d", g_setting.intLesson ) );
        // set lesson name as title
        p_setTitle( g_setting.intLesson );
        // set background for buttons hội thoại, mẫu câu, từ vựng
        p_activeType( g_setting.g_intType );
        // Tạo lại fragment chứa data đang hiển thị
        if (g_setting.intMode != 1){
            // With the default intMode of 2 the content fragment is rebuilt; when intMode is 1
            // only the header, title and highlights refresh.
            p_ReplaceKaiwaFragment();
        }

    } // end. onUserSelectValue

    //đổi tên tiêu đề thành tên bài
    private void p_setTitle(int parm_intLesson) {
        // Starts empty so any lesson without a case, such as 0 or 51, leaves the title blank
        // instead of keeping the previous text.
        String title = "";
        // Lesson numbers map one-to-one to fixed Japanese titles from 1 to 50; the switch must
        // stay in step with the bounds used by the previous and next buttons.
        switch ( parm_intLesson ) {
            case 1:
                title = "はじめまして";
                break;
            case 2:
                title = "ほんの気持ちです";
                break;
            case 3:
                title = "これをください";
                break;
            case 4:
                title = "そちらは何時から何時までですか";
                break;
            case 5:
                title = "甲子園へ行きますか";
                break;
            case 6:
                title = "いっしょに　行きませんか。";
                break;
            case 7:
                title = "ごめんください";
                break;
            case 8:
                title = "そろそろ　失礼します";
                break;
            case 9:
                title = "残念ですね";
                break;
            case 10:
                title = "チリソースは　ありませんか";
                break;
            case 11:
                title = "これをお願いします";
                break;
            case 12:
                title = "お祭りはどうでしたか？";
                break;
            case 13:
                title = "別々にお願いします";
                break;
            case 14:
                title = "梅田まで行ってください";
                break;
            case 15:
                title = "ご家族は？";
                break;
            case 16:
                title = "使い方を教えてください";
                break;
            case 17:
                title = "どうしましたか？";
                break;
            case 18:
                title = "趣味はなんですか";
                break;
            case 19:
                title = "ダイエットは明日からします";
                break;
            case 20:
                title = "夏休みはどうするの？";
                break;
            case 21:
                title = "私もそうと思います";
                break;
            case 22:
                title = "どんなアパートがいいですか";
                break;
            case 23:
                title = "どうやって行きますか";
                break;
            case 24:
                title = "手伝ってくれますか";
                break;
            case 25:
                title = "いろいろお世話になりました";
                break;
            case 26:
                title = "どこにごみを出したらいいですか";
                break;
            case 27:
                title = "何でも作れるんですね";
                break;
            case 28:
                title = "お茶でも飲みながら・・・・・・";
                break;
            case 29:
                title = "忘れ物をしてしまったんです";
                break;
            case 30:
                title = "チケットを　予約して　おきます。";
                break;
            case 31:
                title = "インターネットを始めようと思っています。";
                break;
            case 32:
                title = "病気かもしれません";
                break;
            case 33:
                title = "これはどういう意味ですか";
                break;
            case 34:
                title = "するとおりにしてください";
                break;
            case 35:
                title = "旅行社へ行けば、わかります";
                break;
            case 36:
                title = "頭と体を使うようにしています";
                break;
            case 37:
                title = "海を埋め立てて造られました";
                break;
            case 38:
                title = "片付けるのが好きなんです";
                break;
            case 39:
                title = "遅れて、すみません";
                break;
            case 40:
                title = "友達ができたかどうか、心配です";
                break;
            case 41:
                title = "荷物を預かっていただけませんか";
                break;
            case 42:
                title = "ボーナスは何に使いますか";
                break;
            case 43:
                title = "優しそうですね";
                break;
            case 44:
                title = "この写真みたいにしてください";
                break;
            case 45:
                title = "一生懸命練習したのに";
                break;
            case 46:
                title = "もうすぐ着くはずです";
                break;
            case 47:
                title = "婚約したそうです";
                break;
            case 48:
                title = "休ませていただけませんか";
                break;
            case 49:
                title = "よろしくお伝えください";
                break;
            case 50:
                title = "心から感謝いたします。";
                break;
            default:
                break;
        } // end. switch

        // The view is looked up on every call instead of being cached, so this method works
        // whenever the layout is set.
        TextView tvTitle = findViewById(R.id.main_title);
        tvTitle.setText(title);
    } // end. p_setTitle

} // end. MainActivity
