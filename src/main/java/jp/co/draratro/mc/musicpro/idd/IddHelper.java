/*
 * Reads two kinds of device facts for the data-collection code. The first is whether a content
 * provider reports personal-data collection as allowed. The second is this package's version code
 * and name from PackageManager. Each lookup swallows its failure and returns a fallback (false, -1
 * or a sentinel name), and isValidVersion lets callers reject results that fell back before
 * passing them on.
 */
package jp.co.draratro.mc.musicpro.idd;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;

import jp.co.draratro.mc.musicpro.util.LogUtils;

public class IddHelper {

    /**
     * Sentinels returned when a lookup fails; isValidVersion compares against exactly these two
     * values.
     */
    private static final int INVALID_CODE = -1;
    private static final String INVALID_VERSION = "invalid_version";

    private static final String IDD_PROVIDER_AUTHORITY = "com.sonyericsson.idd.agent.IDDAgentProvider";
    private static final String DISCLAIMER_PATH = "datadisclaimer";
    private static final String PERSONAL_DATA_STATE_COLUMN = "PersonalDataState";

    /**
     * Built once from the authority and path, then queried with no projection, selection or sort
     * order, so only the first row returned is read.
     */
    private static final Uri DISCLAIMER_URI = Uri.parse("content://" + IDD_PROVIDER_AUTHORITY + "/" + DISCLAIMER_PATH);

    public static boolean isPersonalDataEnabled(Context context) {
        boolean result = false;

        // query value from content provider
        try (Cursor c = context.getContentResolver().query(DISCLAIMER_URI, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                // check the columnIndex
                int index = c.getColumnIndex(PERSONAL_DATA_STATE_COLUMN);
                // if the columnIndex is exist and value is boolean returned.
                result = (index != -1) && Boolean.parseBoolean(c.getString(index));
            }
        } catch (Exception e) {
            LogUtils.error("enabledIddPersonalData error: " + e);
        }
        return result;
    }

    public static int getVersionCode(Context context) {
        int versionCode = INVALID_CODE;
        PackageManager manager = context.getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            // The long version code is cast to int, which keeps only its low 32 bits.
            versionCode = (int) info.getLongVersionCode();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionCode;
    }

    public static String getVersionName(Context context) {
        String versionName = INVALID_VERSION;
        PackageManager manager = context.getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionName;
    }

    public static boolean isValidVersion(String version, int code) {
        // Both values must differ from their sentinels; a genuine version code of -1 would also
        // count as invalid.
        return !INVALID_VERSION.equals(version) && INVALID_CODE != code;
    }
}
