/*
 * Feeds one buffer to each of the mixer's two inputs and gathers every byte its sink receives,
 * then compares those bytes with samples worked out by hand and packed the same way. A latch lets
 * the test thread wait for the end of stream that arrives through the sink, with a five second
 * limit so a mixer that never ends fails the test instead of hanging it.
 */
package jp.co.draratro.mc.musicpro.video.player.sequencer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jp.co.draratro.mc.musicpro.video.player.inputsource.EncodedOutputReaderTask;
import jp.co.draratro.mc.musicpro.video.utils.PcmUtil;

/**
 * The exported video's sound: the mixer adds each effect input, at its level's gain, to the
 * master input, clamps to 16 bits and ends the stream when the master ends.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioMixerTest {

    /**
     * Two bytes per sample, written by PcmUtil.writeShortLe, so pcm(4000, 12000) is four bytes;
     * the expected array is built with this same helper, so both sides share one encoding.
     */
    private static byte[] pcm(int... samples) {
        byte[] out = new byte[samples.length * 2];
        for (int i = 0; i < samples.length; i++) {
            PcmUtil.writeShortLe(samples[i], out, i * 2);
        }
        return out;
    }

    @Test
    public void mixesEffectAtItsGainIntoMasterAndEnds() throws Exception {
        AudioMixer mixer = new AudioMixer();
        ByteArrayOutputStream mixed = new ByteArrayOutputStream();
        CountDownLatch ended = new CountDownLatch(1);
        // Only two callbacks matter here: onEncodedData appends each chunk in the order it
        // arrives, and onEndOfStream releases the wait below.
        mixer.setSink(new EncodedOutputReaderTask.EncodedDataListener() {
            @Override
            public void onEndOfStream(MediaCodec.BufferInfo info) {
                ended.countDown();
            }

            @Override
            public void onFirstTimestamp(long firstTimestampUs) {
            }

            @Override
            public void onEncodedData(byte[] bytes, MediaCodec.BufferInfo info) {
                mixed.write(bytes, 0, bytes.length);
            }

            @Override
            public void onOutputFormatChanged(android.media.MediaFormat format) {
            }
        });
        // level 25 is a gain of (25 / 50)^2 = 0.25
        AudioMixer.MixerInput effect = mixer.addEffectInput(0f, 25, 48_000);
        AudioMixer.MixerInput master = mixer.createMasterInput(null);
        mixer.start();

        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // Size 4 at offset 0 and time 0, which is two samples; this one BufferInfo is shared by
        // both data calls and both end-of-stream calls.
        info.set(0, 4, 0, 0);
        effect.onEncodedData(pcm(4000, 12000), info);
        master.onEncodedData(pcm(1000, 30000), info);

        mixer.markFinished(effect);
        effect.onEndOfStream(info);
        mixer.markFinished(master);
        master.onEndOfStream(info);
        // The bytes are read only after the sink has seen the end of stream.
        assertTrue(ended.await(5, TimeUnit.SECONDS));
        mixer.stop();

        // 1000 + 4000 * 0.25 = 2000; 30000 + 12000 * 0.25 = 33000, clamped to 32767
        assertArrayEquals(pcm(2000, 32767), mixed.toByteArray());
    }
}
