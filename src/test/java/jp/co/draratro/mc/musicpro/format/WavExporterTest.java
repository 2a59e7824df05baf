/*
 * Writes two raw 16-bit stereo PCM files with constant left and right values. Each is registered
 * with Robolectric's MediaExtractor, and a pass-through raw-PCM decoder is added, before a
 * WavExporter mixes both takes. The output is then read back whole. Its first 44 bytes are parsed
 * as a WaveFileHeader and checked against the chosen channel mode and bit depth. One sample past
 * the header is compared with the expected sum or mean of the takes. Each test registers the
 * decoder before it creates its takes.
 */
package jp.co.draratro.mc.musicpro.format;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioFormat;
import android.media.MediaFormat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import jp.co.draratro.mc.musicpro.setting.ChannelMode;
import jp.co.draratro.mc.musicpro.setting.PcmBitDepth;

/**
 * Export: two takes are decoded, mixed and written as one 16-bit stereo WAV file whose header
 * describes its data and whose samples are the sums of the takes' samples.
 */
@RunWith(RobolectricTestRunner.class)
public class WavExporterTest {

    private static final int FRAMES = 48_000 / 4; // 250 ms at 48 kHz

    private static File take(String name, short left, short right) throws IOException {
        // FRAMES × 4 bytes: two channels of 2-byte samples, interleaved left then right, with no
        // WAV header in front.
        ByteBuffer pcm = ByteBuffer.allocate(FRAMES * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < FRAMES; i++) {
            pcm.putShort(left).putShort(right);
        }
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(pcm.array());
        }
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, 48_000, 2);
        format.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT);
        // 250000 µs matches 12000 frames at 48000 Hz.
        format.setLong(MediaFormat.KEY_DURATION, 250_000L);
        // The device's extractor and decoder for raw PCM: the samples pass through unchanged.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getAbsolutePath()), format, pcm.array());
        return file;
    }

    @Test
    public void mixIsWrittenAsWavWithSummedSamples() throws IOException {
        // The lambda copies each input buffer to the output unchanged, with 4096 given for both
        // buffer sizes.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_RAW,
                new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        File first = take("first.wav", (short) 1000, (short) -2000);
        File second = take("second.wav", (short) 3000, (short) 500);
        File mix = new File(RuntimeEnvironment.getApplication().getCacheDir(), "mix.wav");

        WavExporter exporter = new WavExporter(1f, 0, ChannelMode.CHANNEL_STEREO, PcmBitDepth.PCM_16,
                true, "mix", 0L, false, 1f);
        exporter.addTrack(first, null, 0, 1f, 0f, null, 1, false, false, false);
        exporter.addTrack(second, null, 0, 1f, 0f, null, 2, false, false, false);
        exporter.setOutputFile(mix);
        exporter.process();

        byte[] bytes = Files.readAllBytes(mix.toPath());
        WaveFileHeader header = new WaveFileHeader(Arrays.copyOf(bytes, 44));
        assertEquals("RIFF", header.getRiffId());
        assertEquals("WAVE", header.getWaveId());
        assertEquals(2, header.getChannelCount());
        assertEquals(48_000, header.getSampleRate());
        assertEquals(16, header.getBitsPerSample());
        // The header's data size must match the bytes actually written after it.
        assertEquals(bytes.length - 44, header.getDataSize());
        // 24000 bytes, or 6000 stereo frames: at least half of one take's 12000 frames reached the
        // mix.
        assertTrue(header.getDataSize() >= FRAMES * 4 / 2);

        // Wrapping with an offset keeps indexes absolute to the array, so getShort(444) reads file
        // byte 444. That is data byte 400, the left sample of frame 100 at 4 bytes a frame, and
        // byte 446 is its right sample.
        ByteBuffer data = ByteBuffer.wrap(bytes, 44, bytes.length - 44).order(ByteOrder.LITTLE_ENDIAN);
        short left = data.getShort(44 + 400);
        short right = data.getShort(44 + 402);
        // 1000 + 3000 = 4000 on the left and -2000 + 500 = -1500 on the right, within 2 to allow
        // for rounding.
        assertEquals(4000, left, 2);
        assertEquals(-1500, right, 2);
    }

    @Test
    public void monoEightBitMixHoldsTheAveragedChannels() throws IOException {
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_RAW,
                new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        File first = take("first8.wav", (short) 1000, (short) -2000);
        File second = take("second8.wav", (short) 3000, (short) 500);
        File mix = new File(RuntimeEnvironment.getApplication().getCacheDir(), "mix8.wav");

        WavExporter exporter = new WavExporter(1f, 0, ChannelMode.CHANNEL_MONO, PcmBitDepth.PCM_8,
                true, "mix8", 0L, false, 1f);
        exporter.addTrack(first, null, 0, 1f, 0f, null, 1, false, false, false);
        exporter.addTrack(second, null, 0, 1f, 0f, null, 2, false, false, false);
        exporter.setOutputFile(mix);
        exporter.process();

        byte[] bytes = Files.readAllBytes(mix.toPath());
        WaveFileHeader header = new WaveFileHeader(Arrays.copyOf(bytes, 44));
        assertEquals(1, header.getChannelCount());
        assertEquals(8, header.getBitsPerSample());
        // unsigned 8-bit: left 4000 is 144, right -1500 is 122, the mono sample their mean
        assertEquals(133, bytes[44 + 400] & 0xFF, 1);
    }
}
