/*
 * Builds and resumes MainActivity under Robolectric, flushes the main looper and prints the title,
 * the lesson button's text and the ik_content text of each conversation row.
 */
package japanese.speak.speakjapanese;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import japanese.speak.speakjapanese.Activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app's start: Robolectric hosts MainActivity, and this prints what its screen shows.
 * Not part of the test run; README.md gives the command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        System.out.println("Title:  " + ((TextView) activity.findViewById(R.id.main_title)).getText());
        System.out.println("Lesson: " + ((Button) activity.findViewById(R.id.main_lesson)).getText());
        ListView list = activity.findViewById(R.id.kw_lst);
        // Skips the first and last rows, the header image and the trailing empty row; with 6 rows,
        // rows 1 to 4 are printed.
        for (int i = 1; i < list.getAdapter().getCount() - 1; i++) {
            View row = list.getAdapter().getView(i, null, list);
            System.out.println("- " + ((TextView) row.findViewById(R.id.ik_content)).getText());
        }
    }
}
