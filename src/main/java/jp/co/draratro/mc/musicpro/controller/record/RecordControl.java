package jp.co.draratro.mc.musicpro.controller.record;

import java.io.File;

import jp.co.draratro.mc.musicpro.controller.play.PlaybackDevice;
import jp.co.draratro.mc.musicpro.setting.RecordingFileConfig;

/**
 * Recording lifecycle: initialize2 first, then prepare or startRecording2, stop or stopRecording2,
 * and finally release.
 */
public interface RecordControl {
    void initialize2(final RecordingFileConfig recordingSettings, final String trackName, final PlaybackDevice player);

    void setPaused(final boolean paused);

    int getElapsedFrames();

    void prepare();

    void refreshDevice();

    void stop();

    void stopRecording2(boolean fromTrackSwitch);

    int getRecordingStatus();

    void startRecording2(final boolean startPlaying, final long playerStart, final long recordLength);

    void release();

    File getRecordFile2();
}
