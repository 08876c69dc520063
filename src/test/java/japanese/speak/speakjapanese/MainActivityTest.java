/*
 * Drives MainActivity under Robolectric the way a user would, clicking views and then reading back
 * text, visibility and background resources to check lesson paging, the lesson dialog, the type
 * and translation buttons, recording and playback. start() installs a media info provider that
 * gives every sound a 500 ms length. It also installs a create listener that collects each new
 * MediaPlayer in players, so tests can count players and inspect their sources and states. The
 * click helpers idle the main looper so posted work runs before any assertion, and soundEnds()
 * advances the clock so a playing sound completes. The app's shared state is read from the Setting
 * application object: intLesson, g_kaiwas and g_audiomap.
 */
package japanese.speak.speakjapanese;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.util.DataSource.toDataSource;

import android.Manifest;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import japanese.speak.speakjapanese.Activity.MainActivity;
import japanese.speak.speakjapanese.Datamanager.DBHelper;
import japanese.speak.speakjapanese.Datamanager.DataManager;
import japanese.speak.speakjapanese.Datamanager.Kaiwa;
import japanese.speak.speakjapanese.Datamanager.Kotoba;
import japanese.speak.speakjapanese.Dialog.DFSelectUnit;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The app's jobs, run from its start as a user runs them. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Length every shadow player reports for its source; soundEnds advances exactly this much, so
     * one call finishes one playing sound.
     */
    private static final int SOUND_MS = 500;
    /**
     * Filled in creation order by the create listener, so players.get(n) is the (n+1)th player the
     * app made during this test.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() {
        // Registered before the activity is built so that every source the app plays, raw or
        // recorded, gets a 500 ms length and a zero preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(SOUND_MS, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // setup() takes the activity through create, start and resume, so the screen is ready to
        // be clicked.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Flushes work posted during startup before any test reads the screen.
        idle();
    }

    /**
     * Runs everything scheduled on the main looper within the next SOUND_MS, which includes the
     * completion of a sound started before the call.
     */
    private static void soundEnds() {
        ShadowLooper.idleMainLooper(SOUND_MS, TimeUnit.MILLISECONDS);
    }

    private static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /**
     * The application object is cast to Setting, which holds the lesson number, the loaded lines
     * and the recording map that the tests check.
     */
    private Setting setting() {
        return (Setting) activity.getApplication();
    }

    /**
     * Idling after the click lets handlers and posted updates run, so the next assertion sees
     * their effect.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private View screen() {
        return activity.getWindow().getDecorView();
    }

    private ListView list() {
        return activity.findViewById(R.id.kw_lst);
    }

    /**
     * Builds the row fresh from the adapter with no recycled view, so it reflects the adapter's
     * current state. Row 0 is an image header and the last row is empty, so row n shows line n-1
     * of g_kaiwas (row 2 plays rawSource(1)).
     */
    private View row(int position) {
        return list().getAdapter().getView(position, null, list());
    }

    private void clickInRow(int position, int id) {
        row(position).findViewById(id).performClick();
        idle();
    }

    /**
     * Yields the drawable resource the view's background was created from, so tests compare
     * against R.drawable constants instead of Drawable objects.
     */
    private static int shown(View parent, int id) {
        return shownRes(parent.findViewById(id).getBackground());
    }

    private static int shownRes(Drawable d) {
        return shadowOf(d).getCreatedFromResId();
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private boolean visible(View parent, int id) {
        return parent.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static DataSource source(MediaPlayer player) {
        return shadowOf(player).getDataSource();
    }

    private DataSource rawSource(int line) {
        return toDataSource("android.resource://" + activity.getPackageName() + "/"
                + setting().g_kaiwas.get(line).audio_file_id);
    }

    /**
     * The path stored in g_audiomap under the line's audio_file_id as a string, that is, where
     * that line's own recording was saved.
     */
    private DataSource recording(int line) {
        return toDataSource(setting().g_audiomap.get(String.valueOf(setting().g_kaiwas.get(line).audio_file_id)));
    }

    /**
     * The line's recording can't be read, and from now on a player throws on a call in the wrong
     * state, as on a device.
     */
    private void unreadable(int line) {
        // From now on, setting this source on a shadow player throws the given IOException.
        ShadowMediaPlayer.addException(recording(line), new IOException("unreadable"));
        // Replaces the listener for the rest of the test; players are still collected.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            players.add(player);
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        });
    }

    /**
     * Tells whether the app's database file is still held open by listing SQLiteDatabase's active
     * databases through reflection and comparing paths.
     */
    private boolean recordingsDatabaseOpen() {
        String path = activity.getDatabasePath(DBHelper.DATABASE_NAME).getPath();
        ArrayList<SQLiteDatabase> open = ReflectionHelpers.callStaticMethod(SQLiteDatabase.class, "getActiveDatabases");
        for (SQLiteDatabase db : open) {
            if (db.getPath().equals(path)) return true;
        }
        return false;
    }

    /**
     * Starting and then stopping leaves a saved recording for line position-1.
     */
    private void record(int position) {
        clickInRow(position, R.id.kw_record);
        clickInRow(position, R.id.kw_stoprecord);
    }

    @Test
    public void startShowsLessonOneConversation() {
        assertEquals(Manifest.permission.RECORD_AUDIO,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(setting().g_audiomap.isEmpty());
        // After getAudioID has read the recordings database, it must not be left open.
        DataManager.getAudioID(activity);
        assertFalse(recordingsDatabaseOpen());
        assertEquals("はじめまして", text(screen(), R.id.main_title));
        assertEquals("01", text(screen(), R.id.main_lesson));
        assertEquals(4, setting().g_kaiwas.size());
        // The 4 lines plus the header image row and the trailing empty row give 6 rows.
        assertEquals(6, list().getAdapter().getCount());
        assertTrue(visible(row(0), R.id.ik_image) && !visible(row(0), R.id.ik_layout_content));
        assertEquals(R.drawable.limage_1, shownRes(((ImageView) row(0).findViewById(R.id.ik_image)).getDrawable()));
        assertEquals("はじめまして。田中です。", text(row(1), R.id.ik_content));
        assertEquals("はい、学生です。\nどうぞよろしく。", text(row(4), R.id.ik_content));
        assertEquals(R.drawable.shape_kw_bar2, shown(row(2), R.id.ik_layout_content));
        assertTrue(visible(row(5), R.id.ik_empty) && !visible(row(5), R.id.ik_layout_content));
    }

    @Test
    public void previousAndNextStayWithinLessonsOneToFifty() {
        // At lesson 1, pressing previous keeps the lesson at 1.
        click(R.id.main_pre);
        assertEquals(1, setting().intLesson);
        click(R.id.main_next);
        assertEquals("02", text(screen(), R.id.main_lesson));
        assertEquals("ほんの気持ちです", text(screen(), R.id.main_title));
        assertEquals("これ、どうぞ。", text(row(1), R.id.ik_content));
        // From lesson 2, fifty clicks would reach 52 without a bound, so ending at 50 shows that
        // next stops at the last lesson.
        for (int i = 0; i < 50; i++) click(R.id.main_next);
        assertEquals(50, setting().intLesson);
        assertEquals("本当にありがとうございました。", text(row(1), R.id.ik_content));
        click(R.id.main_pre);
        assertEquals("49", text(screen(), R.id.main_lesson));
    }

    private DFSelectUnit openLessonDialog() {
        click(R.id.main_lesson);
        // The dialog lives in the platform FragmentManager under tag "1", not in the support one.
        return (DFSelectUnit) activity.getFragmentManager().findFragmentByTag("1");
    }

    private static boolean highlighted(GridView grid, int position) {
        return shownRes(grid.getAdapter().getView(position, null, grid).getBackground())
                == R.drawable.shape_button_circle_normal_1;
    }

    @Test
    public void lessonDialogHighlightsTapsAndLoadsOnOk() {
        click(R.id.main_next);
        DFSelectUnit dialog = openLessonDialog();
        assertTrue(dialog.getDialog().isShowing());
        assertEquals(activity.getString(R.string.unit_title), text(dialog.getView(), R.id.dsu_header));
        GridView grid = dialog.getView().findViewById(R.id.dsu_grd);
        assertEquals(50, grid.getAdapter().getCount());
        assertEquals("50", text(grid.getAdapter().getView(49, null, grid), R.id.diu_txt));
        // Grid positions start at 0, so position 1 is highlighted for the current lesson 2.
        assertTrue(highlighted(grid, 1));
        // Tapping position 9 only moves the highlight; intLesson stays 2 until OK is pressed,
        // which then loads lesson 10.
        grid.performItemClick(null, 9, 0);
        assertTrue(highlighted(grid, 9) && !highlighted(grid, 1));
        assertEquals(2, setting().intLesson);
        dialog.getView().findViewById(R.id.dsu_opt_ok).performClick();
        idle();
        assertEquals(10, setting().intLesson);
        assertEquals("10", text(screen(), R.id.main_lesson));
        assertEquals("すみません、塩はありませんか。", text(row(1), R.id.ik_content));
        assertNull(activity.getFragmentManager().findFragmentByTag("1"));
    }

    @Test
    public void lessonDialogCancelChangesNothing() {
        // Tapping position 20 chooses lesson 21, which Cancel must then discard.
        DFSelectUnit dialog = openLessonDialog();
        ((GridView) dialog.getView().findViewById(R.id.dsu_grd)).performItemClick(null, 20, 0);
        dialog.getView().findViewById(R.id.dsu_opt_cancel).performClick();
        idle();
        assertEquals(1, setting().intLesson);
        assertEquals("01", text(screen(), R.id.main_lesson));
        assertNull(activity.getFragmentManager().findFragmentByTag("1"));
    }

    @Test
    public void typeButtonsLoadTheirContentAndMarkTheActiveOne() {
        click(R.id.main_rei);
        assertEquals("わたしは会社員です。", text(row(1), R.id.ik_content));
        assertEquals(R.drawable.shape_button_type_normal, shown(screen(), R.id.main_rei));
        assertEquals(R.drawable.shape_button_type_disable, shown(screen(), R.id.main_kaiwa));
        assertEquals(R.drawable.shape_button_type_disable, shown(screen(), R.id.main_voca));
        click(R.id.main_voca);
        assertEquals("私（わたし）", text(row(1), R.id.ik_content));
        assertEquals(R.drawable.shape_button_type_normal, shown(screen(), R.id.main_voca));
        // Clicking the type button that is already active must add no back stack entry.
        int backStack = activity.getSupportFragmentManager().getBackStackEntryCount();
        click(R.id.main_voca);
        assertEquals(backStack, activity.getSupportFragmentManager().getBackStackEntryCount());
        click(R.id.main_kaiwa);
        assertEquals("はじめまして。田中です。", text(row(1), R.id.ik_content));
    }

    @Test
    public void translationButtonsShowAndHideEveryRowsText() {
        // Both translations start hidden, and each button toggles its language independently.
        assertFalse(visible(row(1), R.id.ik_content_vi) || visible(row(1), R.id.ik_content_en));
        assertEquals(R.drawable.ic_trans_vn_disable, shown(screen(), R.id.kaiwa_vn));
        click(R.id.kaiwa_vn);
        assertTrue(visible(row(1), R.id.ik_content_vi) && visible(row(4), R.id.ik_content_vi));
        assertEquals("Xin chào, tôi là Tanaka.", text(row(1), R.id.ik_content_vi));
        assertEquals(R.drawable.ic_trans_vn_normal, shown(screen(), R.id.kaiwa_vn));
        assertFalse(visible(row(1), R.id.ik_content_en));
        click(R.id.kaiwa_en);
        assertEquals("Are you a student, Linh?", text(row(3), R.id.ik_content_en));
        assertTrue(visible(row(3), R.id.ik_content_en));
        assertEquals(R.drawable.ic_trans_en_normal, shown(screen(), R.id.kaiwa_en));
        // A second click on the Vietnamese button hides that text again and resets its icon.
        click(R.id.kaiwa_vn);
        assertFalse(visible(row(1), R.id.ik_content_vi));
        assertEquals(R.drawable.ic_trans_vn_disable, shown(screen(), R.id.kaiwa_vn));
    }

    @Test
    public void playOriginalShowsStopUntilTheSoundEnds() {
        clickInRow(2, R.id.kw_play_ori);
        assertEquals(1, players.size());
        assertEquals(rawSource(1), source(players.get(0)));
        assertTrue(players.get(0).isPlaying());
        assertTrue(visible(row(2), R.id.kw_stop_ori) && !visible(row(2), R.id.kw_play_ori));
        // Only the row that is playing switches to its stop button.
        assertTrue(visible(row(1), R.id.kw_play_ori));
        soundEnds();
        assertTrue(visible(row(2), R.id.kw_play_ori) && !visible(row(2), R.id.kw_stop_ori));

        clickInRow(3, R.id.kw_play_ori);
        // Stopping releases the player, so its shadow reaches the END state rather than just
        // pausing.
        clickInRow(3, R.id.kw_stop_ori);
        assertFalse(players.get(1).isPlaying());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(1)).getState());
        assertTrue(visible(row(3), R.id.kw_play_ori));
    }

    @Test
    public void recordingIsSavedAndFoundAgainAfterANewStart() {
        clickInRow(1, R.id.kw_record);
        assertTrue(visible(row(1), R.id.kw_stoprecord) && !visible(row(1), R.id.kw_record));
        // While a recording runs, the play buttons of all four lines and the play-all button show
        // as disabled.
        for (int position = 1; position <= 4; position++) {
            assertEquals(R.drawable.ic_play_disable, shown(row(position), R.id.kw_play_ori));
            assertEquals(R.drawable.ic_play_disable_circle, shown(row(position), R.id.kw_play_mine));
        }
        assertEquals(R.drawable.ic_play_disable, shown(screen(), R.id.kaiwa_play_all_ori));
        clickInRow(1, R.id.kw_stoprecord);

        String key = String.valueOf(setting().g_kaiwas.get(0).audio_file_id);
        // A recording is saved as "<audio_file_id>_mine.3gp" in the app directory returned by
        // getDir("SPJ", 0), and g_audiomap maps the id to its absolute path.
        File file = new File(activity.getDir("SPJ", 0), key + "_mine.3gp");
        assertTrue(file.exists());
        assertEquals(file.getAbsolutePath(), setting().g_audiomap.get(key));
        assertTrue(visible(row(1), R.id.kw_record));
        assertEquals(R.drawable.ic_play_mine, shown(row(1), R.id.kw_play_mine));
        assertEquals(R.drawable.ic_play_all_normal, shown(screen(), R.id.kaiwa_play_all_ori));

        // The Application outlives the activity, so the map is cleared by hand; the new activity
        // must rebuild it from what was stored.
        controller.pause().stop().destroy();
        setting().g_audiomap = null;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(file.getAbsolutePath(), setting().g_audiomap.get(key));
        assertEquals(file.getAbsolutePath(), DataManager.getAudioID(activity).get(key));
    }

    @Test
    public void whileRecordingPlayClicksAreIgnored() {
        record(2);
        clickInRow(1, R.id.kw_record);
        clickInRow(3, R.id.kw_play_ori);
        clickInRow(2, R.id.kw_play_mine);
        click(R.id.kaiwa_play_all_ori);
        assertTrue(players.isEmpty());
        assertTrue(visible(row(1), R.id.kw_stoprecord));
    }

    @Test
    public void leavingTheScreenStopsPlayingAndRecording() {
        clickInRow(1, R.id.kw_play_ori);
        // Pausing the screen releases the playing player.
        controller.pause();
        idle();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        controller.resume();
        clickInRow(2, R.id.kw_record);
        // Pausing mid-recording restores the record button, re-enables the play buttons and stores
        // no recording.
        controller.pause();
        idle();
        assertTrue(visible(row(2), R.id.kw_record) && !visible(row(2), R.id.kw_stoprecord));
        assertEquals(R.drawable.ic_play_normal, shown(row(3), R.id.kw_play_ori));
        assertTrue(setting().g_audiomap.isEmpty());
    }

    @Test
    public void playMinePlaysTheRecordingAndIgnoresLinesWithout() {
        record(1);
        // Row 2's line has no recording, so the click creates no player.
        clickInRow(2, R.id.kw_play_mine);
        assertTrue(players.isEmpty());
        assertFalse(visible(row(2), R.id.kw_stop_mine));

        clickInRow(1, R.id.kw_play_mine);
        assertEquals(recording(0), source(players.get(0)));
        assertTrue(players.get(0).isPlaying());
        assertTrue(visible(row(1), R.id.kw_stop_mine) && !visible(row(1), R.id.kw_play_mine));
        clickInRow(1, R.id.kw_stop_mine);
        assertFalse(players.get(0).isPlaying());
        assertTrue(visible(row(1), R.id.kw_play_mine));

        // The recording now fails to load, and any call the app makes on a player in the wrong
        // state would fail the test. The failed player must end up released, with the play button
        // still showing.
        unreadable(0);
        clickInRow(1, R.id.kw_play_mine);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(1)).getState());
        assertTrue(visible(row(1), R.id.kw_play_mine) && !visible(row(1), R.id.kw_stop_mine));
    }

    @Test
    public void playAllOriginalsPlaysEveryLineInOrder() {
        click(R.id.kaiwa_play_all_ori);
        assertTrue(visible(screen(), R.id.kaiwa_pause_all_ori));
        // Each soundEnds finishes one line, after which the next line's player is created. After
        // the fourth, no fifth player appears.
        for (int i = 0; i < 4; i++) {
            assertEquals(i + 1, players.size());
            assertEquals(rawSource(i), source(players.get(i)));
            soundEnds();
        }
        assertEquals(4, players.size());
        assertTrue(visible(screen(), R.id.kaiwa_play_all_ori) && !visible(screen(), R.id.kaiwa_pause_all_ori));

        click(R.id.kaiwa_play_all_ori);
        // Pausing stops the fifth player, and the SOUND_MS that follows creates no further player.
        click(R.id.kaiwa_pause_all_ori);
        assertFalse(players.get(4).isPlaying());
        soundEnds();
        assertEquals(5, players.size());
        assertTrue(visible(screen(), R.id.kaiwa_play_all_ori));
    }

    @Test
    public void playAllMineNeedsTheFirstLineAndStopsAtTheFirstWithout() {
        record(2);
        assertEquals(R.drawable.ic_play_disable_circle, shown(screen(), R.id.kaiwa_play_all_mine));
        click(R.id.kaiwa_play_all_mine);
        assertTrue(players.isEmpty());

        record(1);
        assertEquals(R.drawable.ic_play_all_normal_circle, shown(screen(), R.id.kaiwa_play_all_mine));
        click(R.id.kaiwa_play_all_mine);
        assertTrue(visible(screen(), R.id.kaiwa_pause_all_mine));
        soundEnds();
        soundEnds();
        assertEquals(2, players.size());
        assertEquals(recording(1), source(players.get(1)));
        assertTrue(visible(screen(), R.id.kaiwa_play_all_mine) && !visible(screen(), R.id.kaiwa_pause_all_mine));

        unreadable(1);
        click(R.id.kaiwa_play_all_mine);
        soundEnds();
        assertEquals(4, players.size());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(3)).getState());
        assertTrue(visible(screen(), R.id.kaiwa_play_all_mine) && !visible(screen(), R.id.kaiwa_pause_all_mine));
    }

    @Test
    public void everyLessonOpensInEachTypeWithItsWords() {
        // Prefixes passed to getXMLKaiwaByUnit, one for each content type.
        String[] types = {"scr_", "rei_", "voca_"};
        for (int lesson = 1; lesson <= 50; lesson++) {
            for (String type : types) {
                ArrayList<Kaiwa> lines = DataManager.getXMLKaiwaByUnit(activity, lesson, type);
                // Lesson 1 needs more than 2 lines of each type, and every other lesson needs at
                // least one.
                assertTrue(type + lesson, lesson == 1 ? lines.size() > 2 : lines.size() > 0);
                for (Kaiwa line : lines) {
                    assertTrue(type + lesson, line.script.length() > 0 && line.vietnam.length() > 0
                            && line.english.length() > 0);
                    assertNotEquals(type + lesson, 0, line.audio_file_id);
                }
            }
            ArrayList<Kotoba> words = DataManager.getXMLdataByUnit(activity, lesson);
            assertTrue("ktb_" + lesson, words.size() > 0 && words.get(0).audio_file_id != 0);
        }
        ArrayList<Kotoba> words = DataManager.getXMLdataByUnit(activity, 1);
        assertEquals(4, words.size());
        Kotoba student = words.get(1);
        assertEquals("学生 がくせい 名詞 HỌC SINH sinh viên", student.kanji + " " + student.hiragana + " "
                + student.structure + " " + student.hantu + " " + student.vietnam);
        // The second word of lesson 1 shares its audio id with the second "voca_" line.
        assertEquals(((Kaiwa) DataManager.getXMLKaiwaByUnit(activity, 1, "voca_").get(1)).audio_file_id,
                student.audio_file_id);
    }
}
