package japanese.speak.speakjapanese.Datamanager;

/**
 * Holds one vocabulary entry read from lesson XML, plus the mutable fields clicked and player,
 * which start as false and 0.
 */
public final class Kotoba {
    public String kanji;
    public String hiragana;
    public String audio_file;
    public int audio_file_id;
    public String hantu;
    public String vietnam;
    public String structure;
    public int color;
    public String audio_mine_path;

    public boolean clicked = false;
    public int player = 0;
};
