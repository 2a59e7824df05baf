/*
 * Reads one Android system property by running /system/bin/getprop with the name and taking the
 * first line of its output. Error output is merged into that stream, and the result is null on
 * IOException or when there is no output. The reader is closed and the process destroyed in every
 * case.
 */
package jp.co.draratro.mc.musicpro.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class SystemProperties {

    private static final String GETPROP_PATH = "/system/bin/getprop";

    public static String getSystemProperty(String propName) {
        String result = null;
        Process process = null;
        BufferedReader reader = null;

        try {
            process = new ProcessBuilder().command(GETPROP_PATH, propName).redirectErrorStream(true).start();

            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            // Only the first line is kept; readLine returns null if getprop wrote nothing.
            result = reader.readLine();

            LogUtils.debug("Read system property: " + propName + " = " + result);
        } catch (IOException e) {
            LogUtils.errorWithThrowable("Failed to read system property " + propName, e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    LogUtils.errorWithThrowable("Failed to read system property " + propName, e);
                }
            }
            if (process != null) {
                process.destroy();
            }
        }

        return result;
    }
}
