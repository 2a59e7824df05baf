/*
 * Keeps the StrictMode thread and VM policies set up by enable() so they can be relaxed briefly
 * and later reinstated. Until enable() has run, permitAllTemporarily and restorePolicies do
 * nothing, because enabled stays false.
 */
package jp.co.draratro.mc.musicpro.util;

import android.os.StrictMode;

public class StrictModeHelper {

    private static boolean enabled;
    private static StrictMode.ThreadPolicy threadPolicy;
    private static StrictMode.VmPolicy vmPolicy;

    private static void restorePolicies() {
        if (enabled) {
            StrictMode.setThreadPolicy(threadPolicy);
            StrictMode.setVmPolicy(vmPolicy);
        }
    }

    public static void permitAllTemporarily() {
        if (enabled) {
            // Derives from the saved policy with permitAll, leaving the saved copy intact for
            // restorePolicies.
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder(threadPolicy).permitAll().build());
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder(vmPolicy).build());
        }
    }

    public static void restorePoliciesOnMainThread() {
        // The thread policy applies per thread, so the restore is sent through MainHandler rather
        // than applied on the caller's thread.
        MainHandler.getInstance().post(() -> restorePolicies());
    }

    public static void enable() {
        threadPolicy = new StrictMode.ThreadPolicy.Builder()
                .detectDiskReads()
                .detectDiskWrites()
                .detectNetwork()
                .penaltyLog()
                .build();
        vmPolicy = new StrictMode.VmPolicy.Builder()
                .detectActivityLeaks()
                .detectLeakedSqlLiteObjects()
                .detectLeakedClosableObjects()
                .penaltyLog()
                .build();

        StrictMode.setThreadPolicy(threadPolicy);
        StrictMode.setVmPolicy(vmPolicy);
        enabled = true;
    }
}
