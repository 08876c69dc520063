/*
 * Creates and versions the local SQLite database that holds one table, entry, with an integer _ID
 * key and two text columns, audio_ori and audio_mine. Android calls onCreate when the file is
 * first opened and onUpgrade when the stored version is below DATABASE_VERSION, so raising that
 * constant rebuilds the table.
 */
package japanese.speak.speakjapanese.Datamanager;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper{
    // If you change the database schema, you must increment the database version.
    public static final String DATABASE_NAME = "FeedReader.db";
    public static final int DATABASE_VERSION = 3;
    private static final String TEXT_TYPE = " TEXT";
    private static final String COMMA_SEP = ",";
    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE " + FeedReaderContract.FeedEntry.TABLE_NAME + " (" +
                    FeedReaderContract.FeedEntry._ID + " INTEGER PRIMARY KEY," +
                    FeedReaderContract.FeedEntry.COLUMN_NAME_AUDIO_ORI + TEXT_TYPE + COMMA_SEP +
                    FeedReaderContract.FeedEntry.COLUMN_NAME_AUDIO_MINE + TEXT_TYPE +
            " )";

    private static final String SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS " + FeedReaderContract.FeedEntry.TABLE_NAME;

    public DBHelper(Context context) {
        // A null CursorFactory gives default cursors; the file itself is only opened or created on
        // the first getReadableDatabase or getWritableDatabase call.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public void onCreate(SQLiteDatabase database) {
        // Dropping first lets creation succeed even if a table named entry already exists in the
        // file.
        database.execSQL(SQL_DELETE_ENTRIES);
        database.execSQL(SQL_CREATE_ENTRIES);
    }

    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Any upward version change discards every stored row and recreates an empty table;
        // nothing is migrated.
        database.execSQL(SQL_DELETE_ENTRIES);
        database.execSQL(SQL_CREATE_ENTRIES);
    }

    /**
     * The empty body replaces SQLiteOpenHelper's default, which throws on downgrade, so an older
     * build opens a newer file and keeps its table as it is.
     */
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
