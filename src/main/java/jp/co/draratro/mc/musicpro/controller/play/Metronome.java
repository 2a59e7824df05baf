/*
 * Metronome that holds tempo and meter, loads click samples from WAV assets and streams rendered
 * click audio to an AudioTrackOutput on a worker thread. The expected order is: construct, prepare
 * to load samples and reset the counters, initThread, then start. pause, stop and release end
 * playback, and stopAndWait waits on a latch that the worker counts down as it leaves. Beat and
 * bar lengths are derived from bpm and the note value. The Parcelable form writes a fixed sequence
 * of fields that the Parcel constructor reads back.
 */
package jp.co.draratro.mc.musicpro.controller.play;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jp.co.draratro.mc.musicpro.MusicProApp;
import jp.co.draratro.mc.musicpro.data.ProjectManager;
import jp.co.draratro.mc.musicpro.data.TempoSettings;
import jp.co.draratro.mc.musicpro.data.play.ClickPlayItem;
import jp.co.draratro.mc.musicpro.data.play.ReadRequest;
import jp.co.draratro.mc.musicpro.setting.RecordingFileConfig;
import jp.co.draratro.mc.musicpro.setting.TimeSignature;
import jp.co.draratro.mc.musicpro.util.LogUtils;

public class Metronome implements Parcelable {

    public static final String TAG = "Metronome";
    /**
     * ticks per beat
     */
    public static final int TICKS_PER_BEAT = 96;
    public static final int WAV_HEADER_SIZE = 44;
    /** 1 beat = quarter note */
    public static final int BEATS_PER_MEASURE = 4;
    public static final int DESTROY_TIMEOUT_MS = 3000;
    public static final String CLICK_FILE = "Click_Rim1.wav";
    /**
     * 12 dB lower volume
     */
    public static final String CLICK_FILE_QUIET = "Click_Rim1_-12dB.wav";

    private static final long ONE_MINUTE_MILLIS = TimeUnit.MINUTES.toMillis(1);
    public static final long ONE_SECOND_MICROS = TimeUnit.SECONDS.toMicros(1);
    public static final long ONE_SECOND_MILLIS = TimeUnit.SECONDS.toMillis(1);
    public static final long SECONDS_PER_MINUTE = TimeUnit.MINUTES.toSeconds(1);

    /**
     * Read once when the class loads, from the recording configuration; AudioTrackOutput builds
     * its track at this same rate.
     */
    public static final int SAMPLE_RATE = RecordingFileConfig.getInstance().getSampleRate().getValue();
    private ClickThread clickThread;

    private long startPosition = 0L;

    /**
     * Beats per bar
     */
    private int numerator;
    /** Note Value */
    private int denominator;

    /** 2 untouched */
    private int reserved;
    private int reserved2;

    /**
     * Click volume
     */
    private float volume;

    /** beats per minute */
    private double bpm;

    private boolean playing = false;
    private boolean accented;
    public static final Creator<Metronome> CREATOR = new Creator<Metronome>() {
        @Override
        public Metronome createFromParcel(Parcel in) {
            return new Metronome(in);
        }

        @Override
        public Metronome[] newArray(int size) {
            return new Metronome[size];
        }
    };
    private byte[] clickData;
    private byte[] quietClickData;
    private int clickLength;
    private long positionMicros;
    private int playIndex;
    private int clickIndex;
    private int loopLength;
    private int loopOffset;
    private final AudioTrackOutput output = new AudioTrackOutput();
    private final Context context = MusicProApp.getAppContext();
    private boolean paused = false;
    /**
     * The latch starts at zero, so a stopAndWait before any start returns at once; each
     * ClickThread.start replaces it with a count of one.
     */
    CountDownLatch doneLatch = new CountDownLatch(0);

    public Metronome(TempoSettings tempoSettings) {
        applySettings(tempoSettings);
    }

    protected Metronome(Parcel in) {
        // The fields must be read in exactly the order writeToParcel writes them, or every value
        // after the first mismatch is misread.
        numerator = in.readInt();
        denominator = in.readInt();
        reserved = in.readInt();
        reserved2 = in.readInt();
        loopLength = in.readInt();
        startPosition = in.readLong();
        volume = in.readFloat();
        bpm = in.readDouble();
        playing = in.readBoolean();
        clickLength = in.readInt();
        clickData = in.createByteArray();
        quietClickData = in.createByteArray();
        playIndex = in.readInt();
        clickIndex = in.readInt();
        loopOffset = in.readInt();
        accented = in.readBoolean();
    }

    private void writeSamples(float[] samples) {
        // While paused, rendered samples are dropped instead of being written to the track.
        if (!paused) {
            output.writeSamples(samples);
        }
    }

    private void computeLoopLength() {
        // Example: at 120 bpm with denominator 4, a beat is 500 ms, giving 500 * 96 = 48000.
        loopLength = (int) (getBeatLengthMillis() * TICKS_PER_BEAT);
    }

    private void stopAndWait() {
        try {
            // Clearing playing first makes the render loop stop after its current block. The wait
            // lasts at most DESTROY_TIMEOUT_MS. The track is released in every case, even on
            // timeout or interruption.
            playing = false;
            boolean finished = doneLatch.await(DESTROY_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            if (!finished) {
                LogUtils.warn("destroySafely timeout");
            }
        } catch (InterruptedException e) {
            LogUtils.warn("destroySafely interrupted");
        } finally {
            output.releaseTrack();
        }
    }

    private byte[] readWavData(String fileName) {
        byte[] wavAll = null;
        try (InputStream inputStream = context.getAssets().open(fileName)) {
            wavAll = new byte[inputStream.available()];
            inputStream.read(wavAll);
        } catch (IOException e) {
            e.printStackTrace();
        }

        byte[] pcmData = null;
        if (wavAll != null) {
            // The first WAV_HEADER_SIZE (44) bytes are skipped, so only the PCM body is returned;
            // if the asset could not be read, the result is null.
            pcmData = new byte[wavAll.length - WAV_HEADER_SIZE];
            if (pcmData.length >= 0) {
                System.arraycopy(wavAll, WAV_HEADER_SIZE, pcmData, 0, wavAll.length - WAV_HEADER_SIZE);
            }
        }
        return pcmData;
    }

    /**
     * The settings' volume becomes the click volume.
     */
    private void applySettings(TempoSettings settings) {
        // The beat type key selects a TimeSignature, which supplies both the numerator and the
        // denominator.
        TimeSignature beatType = TimeSignature.getBeatType(settings.getBeatTypeKey());
        setNumerator(beatType.getNumerator());
        setDenominator(beatType.getDenominator());
        setBpm(settings.getBpm());
        setVolume(settings.getVolume());
    }

    private void loadClickSamples() {
        if (clickData == null) {
            clickData = readWavData(CLICK_FILE);
        }
        if (quietClickData == null) {
            quietClickData = readWavData(CLICK_FILE_QUIET);
        }
    }

    private void clickLoop() {
        ClickPlayItem metronomePlayItem = new ClickPlayItem(ProjectManager.getInstance().getProjectSettings());
        ReadRequest metronomeReadRequest = new ReadRequest();
        // Each pass renders 100 and then advances the position by the same count, so positions run
        // 0, 100, 200 and so on.
        metronomeReadRequest.setPosition(0); //initial position zero
        metronomeReadRequest.setBlockCount(100);

        // As a do-while, at least one block is rendered and written even if playing is already
        // false.
        do {
            float[] samples = metronomePlayItem.render(metronomeReadRequest);
            metronomeReadRequest.setPosition(metronomeReadRequest.getPosition() + metronomeReadRequest.getBlockCount());
            writeSamples(samples);
        } while (playing && !paused);
        synchronized (this) {
            // Counting down lets a waiting stopAndWait return before its timeout.
            doneLatch.countDown();
        }
    }

    public void setStartPosition(long startPosition) {
        this.startPosition = startPosition;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public void setDenominator(int denominator) {
        this.denominator = denominator;
    }

    public void setVolume(float volume) {
        this.volume = volume;
        output.setVolume(volume);
    }

    public void stop() {
        // initThread must have run first, since clickThread is used without a null check. The
        // running flag is cleared even when the metronome is idle, but only a playing metronome is
        // paused, waited on and has its track released.
        clickThread.clearRunning();
        if (playing) {
            pause();
            stopAndWait();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getNumerator() {
        return numerator;
    }

    public long getBeatLengthMillis() {
        //beats (quarter note) per minute -> length of one beat in milli
        return (long) ((SECONDS_PER_MINUTE / bpm * (BEATS_PER_MEASURE * 1.0) / denominator) * ONE_SECOND_MILLIS);
    }

    public long getBarLengthMicros() {
        // Example: 500000 us per beat with numerator 3 gives a 1500000 us bar.
        return getBeatLengthMicros() * numerator;
    }

    /**
     * quater note (1 beat)
     *
     * @return length of 1 beat in microseconds
     */
    public long getBeatLengthMicros() {

        //beats (quarter note) per minute -> length of one beat in micros
        return (long) ((SECONDS_PER_MINUTE / bpm * (BEATS_PER_MEASURE * 1.0) / denominator) * ONE_SECOND_MICROS);

    }

    public int getBarLengthMillis() {
        // Micros divided by 1000 and rounded up, so a 1500000 us bar gives 1500 ms.
        return (int) Math.ceil(getBarLengthMicros() * 1f / ONE_SECOND_MILLIS);
    }

    public int getBeatIndexAt(long playheadMicros, int bar) {
        long barLength = getBarLengthMicros();
        // Example with a 2000000 us bar, playhead 1000 and bar 1: (1000000 % 2000000 + 2000000) /
        // 1000 = 3000.
        return (int) Math.ceil(((playheadMicros * ONE_SECOND_MILLIS) % barLength + barLength * bar) * 1f / ONE_SECOND_MILLIS);
    }

    public double getPositionMillis() {
        // The fraction is kept, so 1500 us reads as 1.5 ms.
        return (double) positionMicros / ONE_SECOND_MILLIS;
    }

    public float getVolume() {
        return volume;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void pause() {
        // Clearing running before checking playing also stops a worker that has not yet entered
        // clickLoop. cancel also interrupts the worker thread.
        clickThread.clearRunning();
        if (playing) {
            playing = false;
            output.pauseTrack();
            clickThread.cancel();
        }
    }

    /**
     * start playing metronome
     */
    public void start() {
        // Requires initThread first. Each call starts the track, builds a new Thread and resets
        // doneLatch.
        clickThread.start();
    }

    /**
     * Loads the click samples and resets the playback state.
     */
    public void prepare() {
        loadClickSamples();

        // recalc loop length
        computeLoopLength();

        // ensure samples fit within the loop
        clickLength = Math.min(clickData.length, quietClickData.length);
        if (clickLength >= loopLength) {
            clickLength = loopLength - 1;
        }

        // reset runtime state
        playIndex = 0;
        clickIndex = 0;
        loopOffset = 0;
    }

    public void initThread() {
        // Must run before start, pause or stop; release sets the field back to null.
        clickThread = new ClickThread();
    }

    public void release() {
        stopAndWait();
        clickThread = null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(numerator);
        dest.writeInt(denominator);
        dest.writeInt(reserved);
        dest.writeInt(reserved2);
        dest.writeInt(loopLength);
        dest.writeLong(startPosition);
        dest.writeFloat(volume);
        dest.writeDouble(bpm);
        dest.writeBoolean(playing);
        dest.writeInt(clickLength);
        dest.writeByteArray(clickData);
        dest.writeByteArray(quietClickData);
        dest.writeInt(playIndex);
        dest.writeInt(clickIndex);
        dest.writeInt(loopOffset);
        dest.writeBoolean(accented);
    }

    public void setNumerator(int numerator) {
        this.numerator = numerator;
    }

    public void setBpm(double bpm) {
        this.bpm = bpm;
    }

    public void setAccent(boolean accent) {
        this.accented = accent;
    }

    private class ClickThread implements Runnable {

        /**
         * Separate from Metronome.playing: running only decides whether run enters clickLoop,
         * while playing keeps the loop going.
         */
        private boolean running = false;
        private Thread thread;

        public void cancel() {
            running = false;
            thread.interrupt();
        }

        public void clearRunning() {
            running = false;
        }

        public void start() {
            // start playing
            output.startTrack();

            // run playback
            thread = new Thread(this);
            synchronized (this) {
                // A fresh one-count latch for each run, so stopAndWait waits for this run's
                // worker.
                doneLatch = new CountDownLatch(1);
            }
            // Both flags are set before thread.start, so the new thread sees them when it begins.
            running = true;
            playing = true;
            thread.start();
        }

        @Override

        public void run() {
            // If pause or stop cleared running before the thread began, the latch is released at
            // once and nothing is rendered.
            if (!running) {
                synchronized (Metronome.this) {
                    doneLatch.countDown();
                }
                return;
            }

            clickLoop();
        }
    }
}
