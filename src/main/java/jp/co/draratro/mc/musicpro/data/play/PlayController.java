/*
 * Contract for adding, removing and clearing playables, setting a scene session and fetching
 * sample data of a given length.
 */
package jp.co.draratro.mc.musicpro.data.play;

import jp.co.draratro.mc.musicpro.data.Scene;

public interface PlayController {
    void addItem(Playable item);
    void removeItem(Playable item);
    void clearItems();
    void setSession(Scene session);
    float[] fetchData(int length);
}
