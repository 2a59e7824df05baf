/*
 * Lazily creates one process-wide Handler bound to the main Looper, so posted work runs on the
 * main thread. getInstance uses double-checked locking on a volatile field, so concurrent first
 * calls create just one instance.
 */
package jp.co.draratro.mc.musicpro.util;

import android.os.Handler;
import android.os.Looper;

public final class MainHandler extends Handler {

    private static volatile MainHandler instance;

    private MainHandler() {
        super(Looper.getMainLooper());
    }

    public static MainHandler getInstance() {
        if (instance == null) {
            synchronized (MainHandler.class) {
                if (instance == null) {
                    instance = new MainHandler();
                }
            }
        }
        return instance;
    }

}
