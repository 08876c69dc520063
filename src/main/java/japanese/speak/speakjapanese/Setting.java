package japanese.speak.speakjapanese;

import android.app.Application;

import japanese.speak.speakjapanese.Datamanager.Kaiwa;

import java.util.ArrayList;
import java.util.Map;

/**
 * đi qua các activity, các fragment để getIntent sẽ bị lặp sẽ khó quản lý nên
 * xây dựng class để quản lý dự liệu
 */
public class Setting extends Application {
    /**
     * This is shared state for every screen. MainActivity keeps intLesson within 1 to 50 and
     * g_intType at 0, 1 or 2.
     */
    public int intLesson = 1;
    public ArrayList<Kaiwa> g_kaiwas = null;
    public int intMode = 2;
    public int intVN = 0;
    public int intEN = 0;
    public int g_intType = 0;
    public Map<String,String> g_audiomap;
}
