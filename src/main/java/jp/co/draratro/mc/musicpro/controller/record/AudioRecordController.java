/*
 * Captures audio from the device's unprocessed input and turns it into level readings, frame
 * callbacks and a WAV file. initialize builds the AudioRecord and creates the WAV writer on a
 * background task. It also arranges a main-thread callback every 1% of a second of audio. Each
 * callback reads one window, scales it by the gain and reports its peak. Once the recorder reports
 * a timestamp, the window also goes to the frame listener and the writer. Window counts in
 * recordState decide when the player position, the start offset and the clock drift are sampled.
 * These values are shared through TimingState, and stopRecording hands the offset to the writer.
 */
package jp.co.draratro.mc.musicpro.controller.record;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioRecordingConfiguration;
import android.media.AudioTimestamp;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jp.co.draratro.mc.musicpro.controller.play.PlaybackDevice;
import jp.co.draratro.mc.musicpro.data.ProjectManager;
import jp.co.draratro.mc.musicpro.format.file.WavWriter;
import jp.co.draratro.mc.musicpro.library.MusicLibraryUtil;
import jp.co.draratro.mc.musicpro.setting.PreferenceStore;
import jp.co.draratro.mc.musicpro.setting.RecordingFileConfig;
import jp.co.draratro.mc.musicpro.setting.SampleRate;
import jp.co.draratro.mc.musicpro.util.AudioDeviceUtils;
import jp.co.draratro.mc.musicpro.util.LogUtils;
import jp.co.draratro.mc.musicpro.util.PcmConverter;
import jp.co.draratro.mc.musicpro.util.TaskExecutor;
import jp.co.draratro.mc.musicpro.util.TimingState;

/**
 * Records from the UNPROCESSED source, meters every 10 ms window and writes windows to a WAV file
 * once the recorder reports a timestamp. Call initialize first, then prepare or startRecording,
 * then release last.
 */
public class AudioRecordController implements RecordControl {
    private static final String TAG = "c";

    /**
     * Values returned by getRecordingStatus.
     */
    public static final int STATUS_RECORDING = 0;
    public static final int STATUS_PAUSED = 1;
    public static final int STATUS_IDLE = 2;

    /**
     * Floor for the level meter: each window's peak starts here, and stopRecording reports it to
     * reset the meter.
     */
    private static final double SILENCE_DB = -90.0;

    /**
     * Thresholds on recordState, the count of windows written in a session: 20, 30, 50 and 100.
     * Only the last three are compared.
     */
    private static final int PRE_START_STATE = 20;
    private static final int INITIAL_STATE_LIMIT = PRE_START_STATE + 10;
    private static final int TIMESTAMP_STATE = INITIAL_STATE_LIMIT + 20;
    private static final int GAP_CHECK_STATE = TIMESTAMP_STATE + 50;

    private static final int MIN_SAMPLE_LEVEL = 10;
    // The size of the buffer used for monitoring is 1% of the sampling rate.
    private static final float DETECT_FRAME_RATIO = 0.01f;

    /**
     * Integer division truncates, so a 44100 Hz default would give 44 rather than 44.1.
     */
    public static final int SAMPLES_PER_MS = (int) (SampleRate.getDefaultValue().getValue() / TimeUnit.SECONDS.toMillis(1));

    private RecordingFileConfig recordingSettings;

    /**
     * Null before initialize and after release; most methods check it and return early.
     */
    private AudioRecord audioRecord = null;

    private final Context context;
    /**
     * Bound to the main looper, so position callbacks run on the main thread alongside the UI
     * calls into this class.
     */
    private final Handler handler;
    /**
     * Counts every callback window since initialize, including metering and paused ones;
     * startRecording does not reset it.
     */
    private long frameCount;
    private final FrameDataListener frameListener;
    /**
     * Assigned on the executor thread by createRecordFile, so it can still be null when the first
     * windows arrive.
     */
    private WavWriter waveFileEncoder;

    private final LevelListener levelListener;

    private final RecordingConfigCallback recordingCallback = new RecordingConfigCallback();

    /**
     * While true, windows are metered but neither passed to frameListener nor written.
     */
    private boolean paused;

    private boolean startPlaying = true;
    /**
     * Player position taken once, at the first offset update within the first 30 windows. It is
     * returned as the start position and used as the duration when non-zero.
     */
    private int initialElapsed;

    /**
     * Frame offset passed to adjustRecording; it stays Long.MIN_VALUE if the session stops before
     * window 50 is processed.
     */
    private long startPosition;
    private long startTimeMillis;

    private PlaybackDevice player;
    /**
     * Reset to 0 by startRecording and incremented after each written window; it is also published
     * to TimingState.state.
     */
    private int recordState;
    /**
     * Latched true by the first window in which the recorder reports a timestamp; until then
     * windows are only metered.
     */
    private boolean recordingStarted;
    private boolean initialPositionSet;

    /**
     * When set, offset updates run during an active, unpaused session even if the player is not
     * playing.
     */
    private boolean monitorEnabled = false;

    /**
     * True from startRecording until stopRecording.
     */
    private boolean active = false;

    /**
     * Duration handed to the writer when no player position was captured.
     */
    private long recordLength;
    /**
     * Set by prepare and cleared by stop; while true, windows are only metered and stopRecording
     * skips the file adjustment.
     */
    private boolean meteringOnly;
    /**
     * Player position requested at start; it is used in calcFrameOffset and takes precedence in
     * getRecordingStartPosition.
     */
    private long playerStart;

    private String filePath;

    /**
     * Null until the background createRecordFile task has run.
     */
    public String getFilePath() {
        return filePath;
    }

    /**
     * No recorder is created here; initialize must be called before any recording method.
     */
    public AudioRecordController(final Context context, final FrameDataListener frameListener, final LevelListener levelListener) {
        this.context = context;
        this.handler = new Handler(Looper.getMainLooper());
        this.frameListener = frameListener;
        this.levelListener = levelListener;
    }

    /**
     * 有線mic利用時に優先的に使うマイクのデバイスを明示
     */
    public void updatePreferredDevice() {
        // Does nothing before initialize or after release.
        if (audioRecord == null) {
            return;
        }

        // The input device list is read fresh on each call, so a newly plugged headset is seen by
        // refreshDevice.
        final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        final AudioDeviceInfo[] audioDeviceInfos
                = audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS);

        // When the stored mic setting equals 1, the first USB or wired-headset input is preferred.
        // The method returns even if setting it fails. Otherwise, or if no such input exists,
        // findBestDevice picks from all inputs.
        if (new PreferenceStore(context).getMicSettings() == 1) {
            for (int i = 0; i < audioDeviceInfos.length; i++) {
                int type = audioDeviceInfos[i].getType();

                if (AudioDeviceUtils.isUsbOrWiredHeadset(type)) {
                    // Set the device to be used during recording
                    if (audioRecord.setPreferredDevice(audioDeviceInfos[i])) {
                        LogUtils.debug("setPreferredDevice for " + type);
                    } else {
                        LogUtils.error("Failed: setPreferredDevice for " + type);
                    }
                    return;
                }
            }
        }
        // Setting the device to be used for recording
        AudioDeviceInfo preferredDevice = AudioDeviceUtils.findBestDevice(audioDeviceInfos);
        audioRecord.setPreferredDevice(preferredDevice);
    }

    public void setMonitorEnabled(boolean enabled) {
        monitorEnabled = enabled;
    }

    /**
     * Get the recorder file
     *
     * @return the recorded file, or null if it is not available
     */
    @Override
    public File getRecordFile() {
        // After release there is no recorder, so null is returned instead of throwing.
        if (audioRecord == null) {
            LogUtils.errorWithTag(TAG, "mAudioRecord is released.");
            return null;
        }

        final int state = audioRecord.getState();
        final int recordingState = audioRecord.getRecordingState();
        // The file is only handed out once the recorder is initialized and stopped; calling this
        // during a session throws.
        if (state != AudioRecord.STATE_INITIALIZED || recordingState != AudioRecord.RECORDSTATE_STOPPED) {
            throw new IllegalStateException("Cannot be retrieved while recording");
        }

        if (waveFileEncoder.getFile() == null) {
            LogUtils.error("getRecordFile(): The file could not be saved");
            return null;
        }

        return waveFileEncoder.getFile();
    }

    @SuppressLint("MissingPermission")
    @Override
    public void initialize(final RecordingFileConfig recordingSettings, final String trackName, final PlaybackDevice player) {
        this.recordingSettings = recordingSettings;
        this.player = player;

        LogUtils.debug("initialize() RecordingSettings = " + this.recordingSettings);

        // File creation runs asynchronously, so waveFileEncoder and filePath may still be null
        // just after this returns.
        TaskExecutor.getInstance().execute(() -> createRecordFile(trackName, recordingSettings));

        // Buffer size to detect audio level (in frames)
        final int detectFrameSize = (int) (this.recordingSettings.getSampleRate().getValue() * DETECT_FRAME_RATIO);

        final int minBufSize = AudioRecord.getMinBufferSize(
                this.recordingSettings.getSampleRate().getValue(),
                this.recordingSettings.getDefaultChannel().getValue(),
                this.recordingSettings.getEncoding().getValue());

        // The window size in frames is compared with the minimum buffer size in bytes. For
        // example, at 48000 Hz the window is 480; against a minimum of 3840 the buffer is 3840,
        // while a minimum of 400 would give 480 * 4 = 1920.
        final int audioFrameBufSize = detectFrameSize > minBufSize ? detectFrameSize * 4 : minBufSize;

        LogUtils.debug("initialize() : detectFrameCount = " + detectFrameSize + ", minBufSize = " + minBufSize
                + ", audioFrameBufSize = " + audioFrameBufSize);

        // The recorder uses the default encoding and channel, while createRecordFile configures
        // the writer from getEncoding and getChannel.
        final AudioFormat audioFormat = new AudioFormat.Builder()
                .setEncoding(this.recordingSettings.getDefaultEncoding().getValue())
                .setSampleRate(this.recordingSettings.getSampleRate().getValue())
                .setChannelMask(this.recordingSettings.getDefaultChannel().getValue())
                .build();

        // The UNPROCESSED source asks for capture without platform effects such as gain control or
        // noise suppression.
        audioRecord = new AudioRecord.Builder()
                .setAudioSource(MediaRecorder.AudioSource.UNPROCESSED)
                .setAudioFormat(audioFormat)
                .setBufferSizeInBytes(audioFrameBufSize)
                .build();

        // The listener reads recordingSettings in its constructor, so the settings assignment
        // above must come first. A period of detectFrameSize frames gives one callback per 10 ms
        // of audio.
        audioRecord.setRecordPositionUpdateListener(new PositionUpdateListener(this, detectFrameSize), handler);
        audioRecord.setPositionNotificationPeriod(detectFrameSize);
        audioRecord.registerAudioRecordingCallback(context.getMainExecutor(), recordingCallback);

        // Window timestamps restart from 0 for each initialized recorder.
        frameCount = 0;
    }

    private void createRecordFile(final String trackName, final RecordingFileConfig recordingSettings) {
        final long projectId = ProjectManager.getInstanceForContext(context).getProjectId();
        final String path = MusicLibraryUtil.getTrackFilePath(context, trackName, projectId);
        // The track path depends on the current project id, and the extension comes from the
        // configured encoding.
        final File file = new File(path + recordingSettings.getEncoding().getExtension());
        filePath = file.getPath();

        waveFileEncoder = new WavWriter.WavWriterBuilder(file)
                .setEncoding(recordingSettings.getEncoding().getValue())
                .setChannelConfig(recordingSettings.getChannel().getValue())
                .setSampleRate(recordingSettings.getSampleRate().getValue())
                .build();
    }

    @Override
    public void setPaused(final boolean paused) {
        this.paused = paused;
    }

    @Override
    public int getRecordingStartPosition() {
        // A positive playerStart takes precedence; otherwise the player position captured early
        // in the session is returned.
        return playerStart > 0 ? (int) playerStart : initialElapsed;
    }

    @Override
    public void prepare() {
        // Runs the recorder for metering only: with meteringOnly set, nothing is written and
        // stopRecording skips adjustRecording.
        meteringOnly = true;
        // Zero playerStart and recordLength are passed because nothing is written in this mode.
        startRecording(false, 0, 0);
    }

    @Override
    public void refreshDevice() {
        updatePreferredDevice();
    }

    @Override
    public void stop() {
        // meteringOnly is still true while stopping, so a prepared session ends without adjusting
        // the file. It is cleared afterwards so a later session writes.
        stopRecording(true);
        meteringOnly = false;
    }

    @Override
    public void stopRecording(boolean fromTrack) {
        if (audioRecord == null) {
            return;
        }

        LogUtils.debug("stopRecording() recordingState = " + audioRecord.getRecordingState());
        // Repeated calls, or calls when not recording, return here without touching the file.
        if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            return;
        }
        recordingStarted = false;

        audioRecord.stop();
        // The recording callback is detached here; startRecording does not register it again.
        audioRecord.unregisterAudioRecordingCallback(recordingCallback);

        paused = false;
        active = false;

        // reset average level indicator
        levelListener.onLevel(recordState, SILENCE_DB);

        // Nothing is written to the file while preparing
        if (meteringOnly) {
            return;
        }

        if (waveFileEncoder == null) {
            LogUtils.errorWithTag("AndroidRuntime", "mWaveFileEncoder == null");
            return;
        }
        // The captured player position is used when non-zero; otherwise the requested
        // recordLength is used.
        final long duration = initialElapsed == 0 ? recordLength : initialElapsed;
        // startPosition is the offset from window 50, or Long.MIN_VALUE if that window was never
        // reached.
        waveFileEncoder.adjustRecording(startPosition, duration, fromTrack);
    }

    @Override
    public int getRecordingStatus() {
        int status;

        // A prepare session also reports STATUS_RECORDING, because the recorder is running for
        // metering.
        if (audioRecord != null && audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
            if (paused) {
                status = STATUS_PAUSED;
            } else {
                status = STATUS_RECORDING;
            }
        } else {
            status = STATUS_IDLE; // Unknown
        }

        return status;
    }

    @Override
    public void startRecording(final boolean startPlaying, final long playerStart, final long recordLength) {
        LogUtils.debug("startRecording()");

        // Per-session state is cleared so window thresholds and the captured position count from
        // this session only.
        initialElapsed = 0;
        this.playerStart = playerStart;
        this.recordLength = recordLength;
        recordState = 0;
        // Sentinel meaning no offset has been computed yet.
        startPosition = Long.MIN_VALUE;
        paused = false;
        active = true;
        initialPositionSet = false;

        // Routing is chosen before capture begins. audioRecord must already exist, so initialize
        // has to run first.
        updatePreferredDevice();
        audioRecord.startRecording();

        this.startPlaying = startPlaying;

        startTimeMillis = System.currentTimeMillis();
    }

    @Override
    public void release() {
        LogUtils.debug("release()");

        // A second call is a no-op; afterwards getRecordFile returns null and stopRecording
        // returns early.
        if (audioRecord != null) {
            audioRecord.release();
            audioRecord = null;
        }
    }

    /**
     * Holds the controller weakly so the recorder's listener does not keep it alive. One float
     * buffer is reused across all callbacks.
     */
    private final static class PositionUpdateListener implements AudioRecord.OnRecordPositionUpdateListener {
        private final WeakReference<AudioRecordController> recorderRef;
        private final float[] buffer;
        private final int bufferLength;

        private PositionUpdateListener(final AudioRecordController recorder, final int detectFrameCount) {
            recorderRef = new WeakReference<>(recorder);
            // Samples per window across all channels, e.g. 480 frames × 2 channels = 960 floats.
            bufferLength = detectFrameCount * recorder.recordingSettings.getDefaultChannel().getChannelCount();
            buffer = new float[bufferLength];
        }

        @Override
        public void onMarkerReached(final AudioRecord recorder) {
            // NOP
        }

        @Override
        public void onPeriodicNotification(final AudioRecord recorder) {
            final AudioRecordController controller = recorderRef.get();
            if (controller == null) {
                return;
            }
            if (controller.audioRecord == null) {
                return;
            }

            if (recorder.getRecordingState() == AudioRecord.RECORDSTATE_STOPPED) {
                LogUtils.errorWithTag(TAG, "onPeriodicNotification() already stop recording");
                return;
            }
            // A non-blocking read may return fewer samples than requested. A negative error code
            // skips the loop, so the peak stays at SILENCE_DB.
            final int readSize = recorder.read(buffer, 0, bufferLength, AudioRecord.READ_NON_BLOCKING);

            // One slot per frame, since at most one channel's sample is kept per frame.
            final float[] frame = new float[bufferLength / controller.recordingSettings.getDefaultChannel().getChannelCount()];

            final boolean stereo = controller.recordingSettings.getDefaultChannel().getValue() == AudioFormat.CHANNEL_IN_STEREO;

            double db = SILENCE_DB;
            int pos = 0;
            for (int i = 0; i < readSize; i++) {
                // Keep only the odd-numbered samples when audio data are stereo
                if (stereo && (i % 2 == 0)) {
                    continue;
                }
                if (frame.length <= pos) {
                    break;
                }

                // Gain is applied before both metering and writing, so the meter shows the gained
                // level.
                final float value = buffer[i] * controller.recordingSettings.getGain();
                frame[pos++] = value;

                // Calculate dB for level meter
                final double amp = Math.abs(PcmConverter.floatToShort(value)) / 32767.0;
                // A zero sample gives log10(0) = negative infinity, which never exceeds the
                // running peak. A full-scale sample gives 0 dB.
                final double valueDb = 20 * Math.log10(amp);
                if (db < valueDb) {
                    db = valueDb;
                }
            }
            // The meter is fed on every window, including metering-only and paused ones, and
            // frameCount advances with it.
            controller.levelListener.onLevel(++controller.frameCount, db);

            if (controller.meteringOnly || controller.paused) {
                return;
            }

            if (!controller.recordingStarted) {
                controller.recordingStarted = controller.hasTimestamp(recorder);
            }
            if (!controller.recordingStarted) {
                return;
            }

            // Offset updates only happen while monitoring an active session or while the player
            // plays. Otherwise recordState still advances, so window 50 can pass without an offset
            // being computed.
            if (controller.monitorEnabled && controller.active && !controller.paused) {
                controller.updateTimestampOffset();
            } else if (controller.player != null && controller.player.isPlaying()) {
                controller.updateTimestampOffset();
            }

            // Only the samples actually read are passed on and written.
            final float[] written = pos < frame.length ? Arrays.copyOf(frame, pos) : frame;

            // The timestamp is frameCount × 10 ms. For example, the 300th window since initialize
            // is stamped 3000, even if earlier windows were metering only.
            controller.frameListener.onFrame(controller.frameCount * 10, written);
            if (controller.waveFileEncoder != null) {
                controller.waveFileEncoder.writeSamples(written);
            }

            controller.recordState++;

            TimingState.state = controller.recordState;
        }
    }

    private void updateTimestampOffset() {
        // Runs on the first update while recordState is at most 30. A negative player position is
        // stored as 0.
        if (recordState <= INITIAL_STATE_LIMIT && !initialPositionSet) {
            initialElapsed = Math.max((int) player.getCurrentPosition(), 0);
            initialPositionSet = true;
        }

        // Only the update on exactly window 50 computes the offset; the recorder timestamp's
        // return code is not checked here.
        if (recordState == TIMESTAMP_STATE) {
            final AudioTimestamp recTimestamp = new AudioTimestamp();
            audioRecord.getTimestamp(recTimestamp, AudioTimestamp.TIMEBASE_MONOTONIC);
            startPosition = calcFrameOffset(player.getBasePosition(), playerStart, recTimestamp, player.getTimestamp());
        } else if (recordState == GAP_CHECK_STATE) {
            // Accumulate the drift between the recording clock and the system clock
            TimingState.lastUpdateMillis = System.nanoTime();
            final AudioTimestamp recTimestamp = new AudioTimestamp();

            if (audioRecord.getTimestamp(recTimestamp, AudioTimestamp.TIMEBASE_MONOTONIC)
                    == AudioRecord.SUCCESS) {
                // Both differences are nanosecond values divided to milliseconds. The gap grows by
                // recorder elapsed time minus system elapsed time; e.g. 2010 ms against 2000 ms
                // adds 10.
                long diffTime = recTimestamp.nanoTime - TimingState.pauseTimeMillis;
                long diffTimeMs = diffTime / 1000000;

                long diffFrameTime = TimingState.lastUpdateMillis - TimingState.startTimeMillis;
                long diffFrameTimeMs = diffFrameTime / 1000000;

                LogUtils.debug("audioTimestamp audioGapTime:" + TimingState.audioGapTime);
                long audioGapTime = TimingState.audioGapTime + diffTimeMs - diffFrameTimeMs;
                TimingState.audioGapTime = (int) audioGapTime;
                LogUtils.debug("audioTimestamp audioGapTime:" + TimingState.audioGapTime + " diffFrameTimeUs:" + diffTimeMs
                        + " diffTimeUs:" + diffFrameTimeMs);
            }
        }
    }

    // Whether the recorder can report a timestamp
    private boolean hasTimestamp(final AudioRecord recorder) {
        // A throwaway timestamp is used only to test whether the recorder can report one yet.
        return recorder.getTimestamp(new AudioTimestamp(), AudioTimestamp.TIMEBASE_MONOTONIC)
                == AudioRecord.SUCCESS;
    }

    private int calcFrameOffset(final long playerTimePosition, final long playerStartMillis,
                                final AudioTimestamp recordingTimestamp, final AudioTimestamp playerTimestamp) {

        // Stays 0 when either timestamp is missing.
        int frameOffset = 0;

        if (recordingTimestamp != null && playerTimestamp != null) {
            // Integer division, so both frame rates per millisecond are truncated.
            final long defaultFramesPerMs = SampleRate.getDefaultValue().getValue() / TimeUnit.SECONDS.toMillis(1);
            // Recorder frames per millisecond at the configured recording rate.
            final long recordingFramesPerMs = recordingSettings.getSampleRate().getValue() / TimeUnit.SECONDS.toMillis(1);

            final long playerTimeMillis = TimeUnit.NANOSECONDS.toMillis(playerTimestamp.nanoTime);
            final long playerTimeMillisByFramePosition = playerTimestamp.framePosition / defaultFramesPerMs;
            final long recordingTimeMillis = TimeUnit.NANOSECONDS.toMillis(recordingTimestamp.nanoTime);
            final long recordingTimeMillisByFramePosition = recordingTimestamp.framePosition / recordingFramesPerMs;

            LogUtils.debug("audioTimestamp player timeMs:" + playerTimeMillis + " frameTimeMs:"
                    + playerTimeMillisByFramePosition
                    + " recordTimeMs:" + recordingTimeMillis + " frameTimeMs:" + recordingTimeMillisByFramePosition
                    + "startPosition:" + playerTimePosition
                    + "recordstartPosition:" + playerStartMillis);

            long diffTime = playerTimeMillis - recordingTimeMillis;

            // Example with 48 frames/ms for both rates: the player is at 10000 ms with frame
            // 480000, so 10000 ms by frames. The recorder is at 10005 ms with frame 48000, so 1000
            // ms. With base 0, diffTime is -5, and pos is 0 + 10000 + 5 - 1000 = 9005.
            long pos = playerTimePosition + playerTimeMillisByFramePosition - diffTime
                    - recordingTimeMillisByFramePosition;

            // Continuing the example, playerStart 9000 gives offset -5 ms. This is stored as the
            // gap, giving frameOffset -5 × 48 = -240.
            long offset = playerStartMillis - pos;

            TimingState.audioGapTime = (int) offset;

            frameOffset = (int) (offset * defaultFramesPerMs);
        }

        return frameOffset;
    }

    /**
     * Only logs each active recording configuration; it changes no recorder state.
     */
    private static class RecordingConfigCallback extends AudioManager.AudioRecordingCallback {
        @Override
        public void onRecordingConfigChanged(List<AudioRecordingConfiguration> configs) {
            LogUtils.debug("onRecordingConfigChanged() start");

            // A null list is logged and ignored.
            if (configs == null) {
                LogUtils.error("onRecordingConfigChanged() configs is null");
                return;
            }

            for (AudioRecordingConfiguration config : configs) {
                LogUtils.debug("config.describeContents() = " + config.describeContents());
                LogUtils.debug("config.getAudioDevice() = " + config.getAudioDevice());
                LogUtils.debug("config.getAudioSource() = " + config.getAudioSource());
                LogUtils.debug("config.getFormat() = " + config.getFormat());
                LogUtils.debug("config.getEffects() = " + config.getEffects());
                LogUtils.debug("config.getClientAudioSessionId() = " + config.getClientAudioSessionId());
                LogUtils.debug("config.getClientAudioSource() = " + config.getClientAudioSource());
                LogUtils.debug("config.getClientFormat() = " + config.getClientFormat());
                LogUtils.debug("config.getClientEffects() = " + config.getClientEffects());
            }
        }
    }

    public interface LevelListener {
        /**
         * Callers pass frameCount from notifications but recordState from stopRecording. Peak is
         * in dB, with -90 meaning silence.
         */
        void onLevel(long sample, double peak);
    }

    /**
     * Receives gained samples from one channel per window. The array is a fresh copy trimmed to
     * the samples actually read.
     */
    public interface FrameDataListener {
        void onFrame(long timestamp, float[] frame);
    }
}
