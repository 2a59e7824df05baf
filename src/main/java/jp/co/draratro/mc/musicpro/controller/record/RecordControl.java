/*
 * Declares the operations a recording controller offers. These cover setup with settings, a track
 * name and a player, plus metering and recording sessions. They also cover pausing, input routing,
 * status queries and retrieving the finished file.
 */
package jp.co.draratro.mc.musicpro.controller.record;

import java.io.File;

import jp.co.draratro.mc.musicpro.controller.play.PlaybackDevice;
import jp.co.draratro.mc.musicpro.setting.RecordingFileConfig;

/**
 * Recording lifecycle: initialize first, then prepare or startRecording, stop or stopRecording,
 * and finally release.
 */
public interface RecordControl {
    void initialize(final RecordingFileConfig recordingSettings, final String trackName, final PlaybackDevice player);

    void setPaused(final boolean paused);

    int getRecordingStartPosition();

    void prepare();

    void refreshDevice();

    void stop();

    /**
     * In AudioRecordController, the flag is passed on to the WAV writer's adjustRecording.
     */
    void stopRecording(boolean fromTrackSwitch);

    int getRecordingStatus();

    void startRecording(final boolean startPlaying, final long playerStart, final long recordLength);

    void release();

    File getRecordFile();
}
