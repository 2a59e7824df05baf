package jp.co.draratro.mc.musicpro.data.play;

/**
 * The interface for playing data.
 */
public interface Playable {

    /**
     * May return null or an empty array, which DataFetchTask treats as no data.
     */
    float[] render(ReadRequest context);

    /**
     * Get start time of the play item.
     *
     * @return start time
     */
    long getStartTime();

    void clear();
    /**
     * Get end time of the play item.
     *
     * @return end time of the play item
     */
    long getEndTime();

}
