package jp.co.draratro.mc.musicpro.util;

import java.io.Closeable;
import java.io.IOException;

/**
 * Closes streams, files and channels in finally blocks: null entries are skipped, and a failure to
 * close one is logged and does not stop the other.
 */
public final class IoUtils {

    private IoUtils() {
    }

    public static void closeQuietly(Closeable first, Closeable second) {
        close(first);
        close(second);
    }

    public static void closeStreams(Closeable in, Closeable out) {
        closeQuietly(in, out);
    }

    public static void closeFileAndStream(Closeable file, Closeable stream) {
        closeQuietly(file, stream);
    }

    public static void closeChannels(Closeable in, Closeable out) {
        closeQuietly(in, out);
    }

    private static void close(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            LogUtils.error("close failed: " + e.getMessage());
        }
    }
}
