package japanese.speak.speakjapanese.Datamanager;

import android.provider.BaseColumns;

/**
 * Holds the table and column names that DBHelper uses to build its schema and DataManager uses to
 * query it; BaseColumns supplies the _ID key column.
 */
public final class FeedReaderContract {
    public FeedReaderContract() {}

    /* Inner class that defines the table contents */
    public static abstract class FeedEntry implements BaseColumns {
        public static final String TABLE_NAME = "entry";
        public static final String COLUMN_NAME_AUDIO_ORI = "audio_ori";
        public static final String COLUMN_NAME_AUDIO_MINE = "audio_mine";
    }
}
