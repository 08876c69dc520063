package japanese.speak.speakjapanese.Datamanager;

public final class Kaiwa {
    //<name>井戸</name>
    //<script>僕のお母さんの何処</script>
    //<VI>mẹ w ở đâu</VI>
    //<audio>d_10_1</audio>
    public String name;
    public String script;
    public String vietnam;
    public String english;
    /**
     * 0 when the audio name found no raw resource, or when there was no audio tag.
     */
    public int audio_file_id;
    public String audio_mine_path;
    /**
     * Stays 0 unless a color tag was parsed.
     */
    public int color;
}
