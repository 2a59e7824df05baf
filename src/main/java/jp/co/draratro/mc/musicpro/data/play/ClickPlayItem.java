/*
 * Builds one bar of metronome clicks from two bundled WAV assets and loops it into render buffers.
 * The constructor loads both samples, registers a tempo change listener and builds the pattern;
 * each tempo change rebuilds it from the current numerator, bar duration and on/off label. render
 * starts reading at the offset matching the requested position within the bar, scales by the
 * settings volume, and stops at the block end or the settings max count.
 */
package jp.co.draratro.mc.musicpro.data.play;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import jp.co.draratro.mc.musicpro.data.TempoSettings;
import jp.co.draratro.mc.musicpro.setting.OnOffSetting;
import jp.co.draratro.mc.musicpro.util.AppUtils;

/**
 * Play item that renders a repeating click pattern built from tick and tack samples.
 */
public class ClickPlayItem extends BasePlayItem {
    private static final String TICK_FILE = "Click_Rim1_Edit_f32_Tick(large).wav";
    private static final String TACK_FILE = "Click_Rim1_Edit_f32_Tack(small).wav";
    private float[] pattern;
    private int beatsPerBar = 4;
    private int barMillis = 2000;
    /**
     * Pattern values per millisecond of bar time, so a 2000 ms bar holds 192000 values.
     */
    private int valuesPerMillis = 96;
    private float[] tickSample;
    private float[] tackSample;
    private TempoSettings settings;
    /**
     * Rebuilds the pattern on every tempo change, replacing the array that render reads.
     */
    private TempoSettings.ChangeListener changeListener = new TempoSettings.ChangeListener() {
        @Override
        public void onChanged() {
            buildPattern();
        }
    };

    public ClickPlayItem(TempoSettings settings) {
        if (tickSample == null) {
            tickSample = loadSamples(TICK_FILE);
        }
        if (tackSample == null) {
            tackSample = loadSamples(TACK_FILE);
        }
        this.settings = settings;
        settings.setChangeListener(changeListener);
        buildPattern();
    }

    /**
     * Splits the bar into equal beats and copies a click to the start of each, cut to one beat
     * length. If the label equals the ON display text, the first beat gets the tick and the rest
     * the tack; otherwise every beat gets the tack. For example, 4 beats in a 2000 ms bar give
     * beats of 48000 values starting at 0, 48000, 96000 and 144000.
     */
    private void buildPattern() {
        beatsPerBar = settings.getNumerator();
        barMillis = (int) settings.getBarDurationMillis();
        pattern = new float[valuesPerMillis * barMillis];
        int beatLength = pattern.length / beatsPerBar;
        int fillLength = Math.min(tickSample.length, beatLength);
        if (settings.getLabel().equals(OnOffSetting.ON.getDisplayText())) {
            System.arraycopy(tickSample, 0, pattern, 0, fillLength);
            for (int i = 1; i < beatsPerBar; i++) {
                System.arraycopy(tackSample, 0, pattern, i * beatLength, fillLength);
            }
        } else {
            for (int i = 0; i < beatsPerBar; i++) {
                System.arraycopy(tackSample, 0, pattern, i * beatLength, fillLength);
            }
        }
    }

    /**
     * Skips the 44-byte WAV header, reads the rest as little-endian 32-bit floats and writes each
     * value twice in a row; a 400-byte body gives 100 floats and a 200-value result.
     */
    public static float[] loadSamples(String assetFileName) {
        byte[] buffer = null;
        try (InputStream input = AppUtils.getAppContext().getAssets().open(assetFileName)) {
            if (input.available() > 44) {
                input.skip(44);
                buffer = new byte[input.available()];
                input.read(buffer);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        int n = buffer.length / 4;
        float[] data = new float[n * 2];
        FloatBuffer fbuf = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer();
        for (int i = 0; i < data.length; i += 2) {
            if (fbuf.hasRemaining()) {
                data[i] = fbuf.get();
                data[i + 1] = data[i];
            }
        }

        return data;
    }

    @Override
    public float[] render(ReadRequest request) {
        float[] buffer = request.getOutputBuffer();
        // Read once into a local so a rebuild on another thread during this call does not switch
        // arrays midway.
        float[] pattern = this.pattern;
        long start = request.getPosition();
        // Because of precedence this is ((start + barMillis*10) % barMillis) * valuesPerMillis, wrapped to
        // the pattern length. Adding barMillis*10 keeps the remainder non-negative for starts down to
        // -10 bars. For example, start 2500 with barMillis 2000 gives 500 * 96 = 48000.
        int readIndex = (int) ((start + barMillis * 10) % barMillis * valuesPerMillis) % pattern.length;
        long position = request.getPosition();
        for (int i = 0; i < buffer.length; i++) {
            // Stops once position passes the block count after the requested start; entries not
            // reached keep what the buffer already held.
            if (position > request.getPosition() + request.getBlockCount()) {
                break;
            }
            if (position >= getEndTime()) {
                break;
            }
            buffer[i] = pattern[readIndex] * settings.getVolume();
            readIndex++;
            if (readIndex == pattern.length) {
                readIndex = 0;
            }
            // Position advances once per valuesPerMillis samples, including at i = 0.
            if (i % valuesPerMillis == 0) {
                position++;
            }
        }
        return buffer;
    }

    @Override
    public long getEndTime() {
        return settings.getMaxCount();
    }

}
