/*
 * Play controller that keeps a session scene and a list of playables compared by reference
 * identity. removeItem deletes an item only if that exact instance is present, clearItems empties
 * the list, and fetchData first checks that a session is set and the list is not empty.
 */
package jp.co.draratro.mc.musicpro.data.play;

import java.util.ArrayList;
import java.util.List;

import jp.co.draratro.mc.musicpro.controller.play.audiotrack.AudioChunkCache;
import jp.co.draratro.mc.musicpro.data.Scene;

public class DefaultPlayController implements PlayController {

    private Scene session;
    protected List<Playable> items = new ArrayList<>();
    private ProjectPlayItem track = new ProjectPlayItem(new AudioChunkCache());

    @Override
    public void addItem(Playable item) {
        // Only checks membership; the item is not stored.
        contains(item);
    }

    @Override
    public void removeItem(Playable item) {
        if (contains(item)) {
            items.remove(item);
        }
    }

    @Override
    public void clearItems() {
        items.clear();
    }

    @Override
    public void setSession(Scene session) {
        this.session = session;
    }

    /**
     * Uses reference comparison, so an equal but distinct playable does not count as present.
     */
    private boolean contains(Playable item) {
        for (Playable i : items) {
            if (item == i) {
                return true;
            }
        }
        return false;
    }
    @Override
    public float[] fetchData(int length) {
        if (session != null && items.size() != 0) {
            float[] data = new float[0];
            return data;
        }
        return new float[]{};
    }

}
