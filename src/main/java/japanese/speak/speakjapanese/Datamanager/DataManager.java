/*
 * Loads lesson content from XML raw resources into lists of Kotoba and Kaiwa objects, and reads
 * the audio pairing table from SQLite. Each public loader builds a raw resource name from a prefix
 * and the lesson number, opens it, sets up an XmlPullParser and hands both to a private event
 * loop. That loop fills the caller's list in place. The loop builds one object per wrapping
 * element and copies child element text into its fields, turning audio names into raw resource ids
 * through the same Context. getAudioID opens its own DBHelper and closes the database before
 * returning.
 */
package japanese.speak.speakjapanese.Datamanager;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public final class DataManager {
    /**
     * Returns one lesson's vocabulary entries, or an empty or partial list when parsing fails,
     * because parseXML adds into p_kotobas directly and the exceptions are only printed. The name
     * is not zero-padded: lesson 5 looks up ktb_5 and lesson 12 looks up ktb_12.
     */
    public static ArrayList getXMLdataByUnit(Context context, int parm_intLesson) {
        ArrayList<Kotoba> p_kotobas = new ArrayList<Kotoba>();

        try {

            /** Handling XML */
            XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = pullParserFactory.newPullParser();

            /** Using XML resource file */
            // get xml file id of ktb_XX.xml
            // getIdentifier returns 0 when no such resource exists. openRawResource(0) then throws
            // Resources.NotFoundException, which is not caught here.
            int idDoc = context.getResources().getIdentifier("ktb_" + String.valueOf(parm_intLesson), "raw", context.getPackageName());

            // File to source
            InputStream in_s =
                    context.getResources().openRawResource(idDoc);

            // disable namespace processing
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);

            // input stream to parser, encoding auto-detected
            parser.setInput(in_s, null);

            // start parse
            p_kotobas = parseXML(context, parser, p_kotobas);
            // Reached only when parsing finishes without an exception.
            in_s.close();


        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return p_kotobas;
    }

    /**
     * Walks the pull events once: a kotoba start tag opens a new Kotoba, known child tags fill its
     * fields, and the kotoba end tag appends it to parm_kotobas, which is also the return value.
     * For example <kotoba><kanji>A</kanji><vietnam>B</vietnam></kotoba> yields one Kotoba with
     * kanji A and vietnam B, and its other string fields null.
     */
    private static ArrayList parseXML(Context context, XmlPullParser parser, ArrayList<Kotoba> parm_kotobas) throws XmlPullParserException, IOException {
        int eventType = parser.getEventType();
        Kotoba currentKotoba = null;

        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    break;
                case XmlPullParser.START_TAG:
                    String name = parser.getName();
                    // The start tag must be exactly lowercase "kotoba", while the end tag below
                    // is matched ignoring case.
                    if (name.equals("kotoba")) {
                        currentKotoba = new Kotoba();

                        // Leaving the switch here keeps the kotoba tag itself from being matched
                        // against the field names below.
                        break;
                    }
                    // Child tags that appear before the first kotoba start tag are skipped.
                    if (currentKotoba == null){

                        break;
                    }

                    if (name.equals("kanji")) {
                        // nextText leaves the parser on this child's END_TAG, so the loop's next()
                        // steps past it and the switch never sees it.
                        currentKotoba.kanji = parser.nextText();
                    } else if (name.equals("hiragana")) {
                        currentKotoba.hiragana = parser.nextText();
                    } else if (name.equals("structure")) {
                        currentKotoba.structure = parser.nextText();
                    } else if (name.equals("audio_file")) {
                        currentKotoba.audio_file = parser.nextText();
                        // getIdentifier returns 0 when no raw resource has this name, so
                        // audio_file_id 0 means the audio was not found; a name that includes a
                        // file extension does not match.
                        currentKotoba.audio_file_id = context.getResources().getIdentifier(currentKotoba.audio_file, "raw", context.getPackageName());
                    } else if (name.equals("hantu")) {
                        currentKotoba.hantu = parser.nextText();
                    } else if (name.equals("vietnam")) {
                        currentKotoba.vietnam = parser.nextText();
                    }

                    // Tags with other names change nothing; their text and end events come back
                    // through next and are ignored.
                    break;
                case XmlPullParser.END_TAG:
                    // Because currentKotoba is not cleared after being added, the null check only
                    // matters before the first kotoba element.
                    if (parser.getName().equalsIgnoreCase("kotoba")
                            && currentKotoba != null) {
                        parm_kotobas.add(currentKotoba);
                    }
                    break;
            }
            // next also delivers the text and end-tag events of elements that nextText did not
            // consume.
            eventType = parser.next();
        }


        return parm_kotobas;
    }

    /**
     * Follows the same flow as getXMLdataByUnit with a caller-chosen prefix: prefix p and lesson 3
     * resolve the raw resource p3. Parse failures are printed and leave an empty or partial list.
     */
    public static ArrayList getXMLKaiwaByUnit(Context context, int parm_intLesson, String parm_prefix) {
        ArrayList<Kaiwa> p_kaiwas = new ArrayList<Kaiwa>();

        try {
            /** Handling XML */
            XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = pullParserFactory.newPullParser();

            /** Using XML resource file */
            int idDoc = context.getResources().getIdentifier(parm_prefix + String.valueOf(parm_intLesson), "raw", context.getPackageName());

            // File to source
            InputStream in_s =
                    context.getResources().openRawResource(idDoc);

            // disable namespace processing
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);

            // input stream to parser, encoding auto-detected
            parser.setInput(in_s, null);

            // start parse
            p_kaiwas = parseXMLKaiwa(context, parser, p_kaiwas);
            in_s.close();

        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return p_kaiwas;
    }

    /**
     * Uses the same event loop as parseXML, keyed on phatam elements; the child tags, including VI
     * and EN, must match case exactly, while the closing phatam tag matches ignoring case.
     */
    private static ArrayList parseXMLKaiwa(Context context, XmlPullParser parser, ArrayList<Kaiwa> parm_kaiwas) throws XmlPullParserException, IOException {
        int eventType = parser.getEventType();
        Kaiwa currentKaiwa = null;

        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    break;
                case XmlPullParser.START_TAG:
                    String name = parser.getName();
                    if (name.equals("phatam")) {
                        currentKaiwa = new Kaiwa();
                        break;
                    }

                    if (currentKaiwa == null)
                        break;

                    if (name.equals("name")) {
                        currentKaiwa.name = parser.nextText();
                    } else if (name.equals("script")) {
                        currentKaiwa.script = parser.nextText();
                    } else if (name.equals("VI")) {
                        currentKaiwa.vietnam = parser.nextText();
                    } else if (name.equals("EN")) {
                        currentKaiwa.english = parser.nextText();
                    } else if (name.equals("audio")) {
                        String audio_file = parser.nextText();
                        // Only the resolved id is kept on the Kaiwa; an unknown name gives 0.
                        currentKaiwa.audio_file_id = context.getResources().getIdentifier(audio_file, "raw", context.getPackageName());
                    } else if (name.equals("color")) {
                        // Text that is not a decimal integer throws NumberFormatException, which
                        // neither this method nor getXMLKaiwaByUnit catches.
                        currentKaiwa.color = Integer.parseInt(parser.nextText());
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if (parser.getName().equalsIgnoreCase("phatam")
                            && currentKaiwa != null) {
                        parm_kaiwas.add(currentKaiwa);
                    }
                    break;
            }
            eventType = parser.next();
        }


        return parm_kaiwas;
    }

    /**
     * Reads every row of the entry table in ascending _ID order into a map from audio_ori to
     * audio_mine. When audio_ori values repeat, the last row read wins: rows (1, a, x) and (2, a,
     * y) give a mapped to y.
     */
    public static Map<String, String> getAudioID(Context context){
        Map<String, String> map = new HashMap<String, String>();
        DBHelper dbHelper = new DBHelper(context);
        // Opening the database runs DBHelper's onCreate or onUpgrade first if the file is new or
        // older, and an upgrade empties the table before this query.
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String[] projection = {
                FeedReaderContract.FeedEntry._ID,
                FeedReaderContract.FeedEntry.COLUMN_NAME_AUDIO_ORI,
                FeedReaderContract.FeedEntry.COLUMN_NAME_AUDIO_MINE
        };
        String sortOrder =
                FeedReaderContract.FeedEntry._ID + " ASC";
        Cursor cursor = db.query(
                FeedReaderContract.FeedEntry.TABLE_NAME,  // The table to query
                projection,                               // The columns to return
                null,                                // The columns for the WHERE clause
                null,                            // The values for the WHERE clause
                null,                                     // don't group the rows
                null,                                     // don't filter by row groups
                sortOrder                                 // The sort order
        );

        // An empty table skips the loop and returns an empty map.
        if (cursor.getCount() > 0) {
            // move to first line of result set
            cursor.moveToFirst();
            // Loop
            while (cursor.isAfterLast() == false) {
                String audio_ori = cursor.getString(cursor.getColumnIndexOrThrow(FeedReaderContract.FeedEntry.COLUMN_NAME_AUDIO_ORI));
                String audio_mine = cursor.getString(cursor.getColumnIndexOrThrow(FeedReaderContract.FeedEntry.COLUMN_NAME_AUDIO_MINE));
                // HashMap accepts null, so a row with a null audio_ori becomes the null key.
                map.put(audio_ori, audio_mine);
                cursor.moveToNext();
            }
        }
        cursor.close();
        // Both are closed before returning; the map holds plain strings and does not depend on the
        // cursor or the database.
        db.close();
        return map;
    }
}
