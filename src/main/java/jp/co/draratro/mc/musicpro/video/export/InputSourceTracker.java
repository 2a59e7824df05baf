package jp.co.draratro.mc.musicpro.video.export;

import android.util.SparseBooleanArray;

import java.util.List;

import jp.co.draratro.mc.musicpro.util.LogUtils;

/**
 * Tracks the ready state of the input sources for export video.
 */
public class InputSourceTracker {
    /**
     * Keys are source hash codes, and false means that source has not delivered a frame yet. Every
     * method is synchronized on the tracker.
     */
    private final SparseBooleanArray readyFlags = new SparseBooleanArray();

    /**
     * set input source ready.
     *
     * @param hashCode the key of source
     */
    public synchronized void markSourceReady(int hashCode) {
        // A hash code that reset did not register is added as ready, so it never holds back
        // isAllReady.
        readyFlags.put(hashCode, true);
    }

    /**
     * whether input sources are all ready.
     *
     * @param hashCode current hash code.
     * @return true: all are ready, false: not.
     */
    public synchronized boolean isAllReady(int hashCode) {
        // With no registered sources this returns true. hashCode is used only for the log line.
        boolean isAllReady = true;
        int size = readyFlags.size();
        for (int i = 0; i < size; i++) {
            if (!readyFlags.valueAt(i)) {
                isAllReady = false;
                break;
            }
        }
        LogUtils.debugWithTag("VideoProjectExport", "hashCode=" + hashCode + ", isAllReady=" + isAllReady + ", InputSources=" + readyFlags);
        return isAllReady;
    }

    /**
     * reset ready state.
     *
     * @param activeSourceHashCodeList hash codes of active sources.
     */
    public synchronized void reset(List<Integer> activeSourceHashCodeList) {
        // Clearing discards readiness recorded for the previous position. Duplicate hash codes in
        // the list collapse into one entry.
        readyFlags.clear();
        for (int hashCode : activeSourceHashCodeList) {
            readyFlags.put(hashCode, false);
        }

        LogUtils.debugWithTag("VideoProjectExport", "activeSourceHashCodeList=" + activeSourceHashCodeList);
    }
}
