package jp.co.draratro.mc.musicpro.shoots;

/**
 * Events of CameraRecorder, reported from its thread. Every event is optional.
 */
public abstract class RecordCallback {
    /** Percent of the longest allowed recording reached. */
    public void onProgress(int progressPercent) {
    }

    /** A camera frame is ready to be written; the screen answers with command 7. */
    public void onFrame(byte[] waveData, int length, int punctualMax) {
    }

    public void onRecordStarted(boolean isResult) {
    }

    public void onRecordFinished(String filePath, boolean cancelled) {
    }

    public void onRecordError(String filePath, int recordWidth, int recordHeight) {
    }

    /** The preview's size. */
    public void onViewChanged(int width, int height) {
    }
}
