/*
 * Reads the running app's version code and version name from the package manager, choosing the
 * getPackageInfo overload by API level. A NameNotFoundException from the lookup is passed on to
 * the caller.
 */
package jp.co.draratro.mc.musicpro.util;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

public class PackageInfoUtil
{
    public static long getVersionCode(Activity activity) throws PackageManager.NameNotFoundException
    {
        // From API 33 (TIRAMISU) getPackageInfo takes PackageInfoFlags; below that level the
        // int-flags overload is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(),
                            PackageManager.PackageInfoFlags.of(PackageManager.GET_META_DATA))
                    .getLongVersionCode();
        }
        else {
            // getLongVersionCode combines versionCodeMajor in the upper 32 bits with versionCode
            // in the lower 32 bits.
            return activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), PackageManager.GET_META_DATA)
                    .getLongVersionCode();
        }
    }

    public static String getVersionName(Activity activity) throws PackageManager.NameNotFoundException
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(),
                            PackageManager.PackageInfoFlags.of(PackageManager.GET_META_DATA))
                    .versionName;
        }
        else {
            return activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), PackageManager.GET_META_DATA)
                    .versionName;
        }
    }
}
