/*
 * Static registry of integer keys and their states, with a single listener. setState records the
 * state and notifies the listener on activation, or when TrackFileManager has no pending tasks. It
 * then drops inactive entries, so the map only keeps keys whose last state was not STATE_INACTIVE.
 */
package jp.co.draratro.mc.musicpro.util;

import java.util.HashMap;
import java.util.Map;

public class StateTracker {
    public static final int STATE_ACTIVE = 10;
    public static final int STATE_INACTIVE = 11;
    private static Map<Integer, Integer> states = new HashMap<>();
    private static StateListener listener;

    public static Map<Integer, Integer> getStates() {
        return states;
    }

    public static StateListener getListener() {
        return listener;
    }

    public interface StateListener {
        void onStateChanged();
    }

    public static boolean hasActiveState() {
        for (int value : getStates().values()) {
            if (value == STATE_ACTIVE) return true;
        }
        return false;
    }

    public static void setState(int key, int state) {
        states.put(key, state);

        // Notify on activation, or on any other change once no tasks are pending.
        if (listener != null &&
                (state == STATE_ACTIVE || !TrackFileManager.getInstance().hasPendingTasks())) {
            listener.onStateChanged();
        }
        // Removed after the notification, so during the callback the key is still mapped to
        // STATE_INACTIVE; hasActiveState already ignores that value.
        if (state == STATE_INACTIVE) {
            states.remove(key);
        }
    }

    public static void clearListener() {
        StateTracker.listener = null;
    }

    public static void setListener(StateListener listener) {
        StateTracker.listener = listener;
    }
}
