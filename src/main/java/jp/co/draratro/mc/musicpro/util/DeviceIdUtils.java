/*
 * Resolves a device identifier from up to three sources in order: a column read from one content
 * provider, a column read from a second content provider, and finally an MD5 digest of the system
 * ANDROID_ID. getAndroidId returns the first non-empty result. For the hash, the system id is
 * left-padded to 16 characters, decoded from hex to bytes, digested, and encoded back as lowercase
 * hex. A SecurityException from a provider query is logged and the next source is tried. Any other
 * exception makes getAndroidId return an empty string.
 */
package jp.co.draratro.mc.musicpro.util;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class DeviceIdUtils {

    private static final int ANDROID_ID_LENGTH = 16;

    private static final String MUSICPRO_XPERIA_SERVICES_URI =
            "content://jp.co.draratro.mc.xperiaservices.provider/xperia_services_id";
    private static final String SONY_XPERIA_SERVICES_URI =
            "content://com.sonymobile.xperiaservices.provider/xperia_services_id";
    private static final String XPERIA_ID_COLUMN = "xperia_id";
    private static final String XS_ANDROID_ID_COLUMN = "xs_android_id";

    /**
     * Each byte is masked with 0xFF so that negative bytes do not sign-extend, then padded to two
     * digits. For example, byte -1 becomes "ff" and byte 10 becomes "0a", so the output is always
     * twice the input length.
     */
    private static String bytesToHex(byte[] array) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < array.length; i++) {
            String hex = Integer.toHexString(0xFF & array[i]);
            while (hex.length() < 2) {
                hex = "0" + hex;
            }
            sb.append(hex);
        }
        return sb.toString();
    }

    /**
     * Gets android id.
     */
    @SuppressLint("HardwareIds")
    public static String getAndroidId() {
        // Null means no source has produced an id yet, and each later fallback runs only while it
        // stays null or empty.
        String deviceId = null;
        Cursor cursor = null;
        try {
            try {
                Uri uri = Uri.parse(MUSICPRO_XPERIA_SERVICES_URI);
                //noinspection MissingPermission
                cursor = AppUtils.getAppContext().getContentResolver().query(uri, null, null, null, null);
                // Only the first row is read, and moveToFirst returns false on an empty cursor,
                // which leaves deviceId null.
                if (cursor != null && cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(XPERIA_ID_COLUMN);
                    // getColumnIndex returns -1 when the provider lacks the column, so this guard
                    // skips the read instead of failing.
                    if (index >= 0) {
                        deviceId = cursor.getString(index);
                    }
                }
            } catch (SecurityException e) {
                LogUtils.error("SecurityException is occurred while getting xs2 android id: " + e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            if (deviceId != null) {
                LogUtils.debug("Get getAndroidId from XS2: " + deviceId);
            }
        } catch (Exception e) {
            LogUtils.error(e.getMessage());
            return "";
        }

        try {
            // if not found, get android id from xs
            if (deviceId == null) {
                // The first cursor is already closed, so resetting the variable keeps the finally
                // block below from closing it a second time if this query throws before assigning.
                cursor = null;
                try {
                    Uri uri = Uri.parse(SONY_XPERIA_SERVICES_URI);
                    //noinspection MissingPermission
                    cursor = AppUtils.getAppContext().getContentResolver().query(uri, null, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        int index = cursor.getColumnIndex(XS_ANDROID_ID_COLUMN);
                        if (index >= 0) {
                            deviceId = cursor.getString(index);
                        }
                    }
                } catch (SecurityException e) {
                    LogUtils.error(
                            "SecurityException is occurred while getting xs android id: " + e);
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                if (deviceId != null) {
                    LogUtils.debug("Get getAndroidId from XS: " + deviceId);
                }
            }

            // if failed, get hashed android id
            if (deviceId == null || TextUtils.isEmpty(deviceId)) {
                deviceId = getHashedAndroidId();
                if (deviceId != null) {
                    LogUtils.debug("Get getAndroidId from MusicProId: " + deviceId);
                }
            }

            // if failed, log it
            if (deviceId == null || TextUtils.isEmpty(deviceId)) {
                LogUtils.debug("Get getAndroidId failed");
                return deviceId;
            }
            return deviceId;
        } catch (Exception e) {
            LogUtils.error(e.getMessage());
            return "";
        }
    }

    /**
     * Padding and hex decoding happen before digesting. For example, "abc" becomes
     * "0000000000000abc", which decodes to 8 bytes and yields a 16-byte digest, returned as 32 hex
     * characters. Input already 16 or more characters long is not padded. The result is "" if MD5
     * is unavailable.
     */
    private static String md5Hash(String str) {
        // pad to 16 characters
        StringBuffer strBuffer = new StringBuffer();
        strBuffer.append(str);
        while (strBuffer.length() < ANDROID_ID_LENGTH) {
            strBuffer.insert(0, "0");
        }

        byte[] text = hexToBytes(strBuffer.toString());

        // calculate the MD5 hash.
        byte[] md5hash = null;
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
            md.update(text);
            md5hash = md.digest();
        } catch (NoSuchAlgorithmException e) {
            LogUtils.error("MD5 is not available.");
        }
        return (md5hash != null) ? bytesToHex(md5hash) : "";
    }

    /**
     * Gets hashed android id by using android_id from system settings.
     */
    public static String getHashedAndroidId() {
        // The per-device ANDROID_ID comes from the secure system settings, and it is hashed rather
        // than returned directly.
        String strId = Settings.Secure.getString(
                AppUtils.getAppContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        return md5Hash(strId);
    }

    private static byte[] hexToBytes(String hexString) {
        // A leading zero is added to odd-length input so the hex digits pair up. For example,
        // "abc" becomes "0abc", which gives {0x0a, 0xbc}.
        if (hexString.length() % 2 != 0) {
            hexString = "0" + hexString;
        }
        int len = hexString.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4) +
                    Character.digit(hexString.charAt(i + 1), 16));
        }
        return data;
    }
}
