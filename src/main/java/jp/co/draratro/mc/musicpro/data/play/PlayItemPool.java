/*
 * Singleton pool of track and take play items kept in two lists: one for PLAYER mode and one for
 * every other mode. obtain reuses the first item of the requested type whose ready flag is set;
 * otherwise it creates a TrackPlayItem or TakePlayItem and adds it to that list. markReady sets
 * the flag on every item in one list.
 */
package jp.co.draratro.mc.musicpro.data.play;

import java.util.ArrayList;
import java.util.List;

import jp.co.draratro.mc.musicpro.util.LogUtils;

public class PlayItemPool {
    private static final PlayItemPool INSTANCE = new PlayItemPool();
    private List<BasePlayItem> playerItems = new ArrayList<>();
    private List<BasePlayItem> takeItems = new ArrayList<>();

    private PlayItemPool() {
    }

    public static PlayItemPool getInstance() {
        return INSTANCE;
    }

    public BasePlayItem obtain(BasePlayItem.ItemType type, PlayMode mode) {
        List<BasePlayItem> pool = mode == PlayMode.PLAYER ? playerItems : takeItems;
        BasePlayItem item = null;
        for (BasePlayItem i : pool) {
            if (type == i.type && i.ready) {
                item = i;
                break;
            }
        }
        // A null type creates nothing, and obtain then returns null.
        if (item == null) {
            if (type == BasePlayItem.ItemType.TRACK) {
                item = new TrackPlayItem();
                pool.add(item);
            } else if (type == BasePlayItem.ItemType.TAKE) {
                item = new TakePlayItem();
                pool.add(item);
            }
            LogUtils.debugWithTag("player", "new BasePlayItem");
        }

        return item;
    }

    public void markReady(PlayMode mode) {
        List<BasePlayItem> pool = mode == PlayMode.PLAYER ? playerItems : takeItems;
        for (BasePlayItem i : pool) {
            i.ready = true;
        }
    }

    public enum PlayMode{
        PLAYER,
        PLAYERTIME
    }

}
