package jp.co.draratro.mc.musicpro.controller.play.audiotrack;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Playback reads each take through this window cache: any range, across refills, up to the file end. */
@RunWith(RobolectricTestRunner.class)
public class AudioChunkCacheTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static byte at(long i) {
        return (byte) (i % 251);
    }

    @Test
    public void rangesComeBackFromAnyOffsetUntilTheEnd() throws Exception {
        int length = 3_500_000; // longer than the largest window (3 MB), so a refill is needed
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++) data[i] = at(i);
        File take = folder.newFile("take.wav");
        try (FileOutputStream out = new FileOutputStream(take)) {
            out.write(data);
        }
        AudioChunkCache cache = new AudioChunkCache();
        byte[] block = new byte[4096];
        int[] offsets = {44, 200_000, 3_400_000, 1_000};
        for (int offset : offsets) {
            assertEquals(4096 - 16, cache.readCached(take, offset, 16, 4096, block, 7));
            for (int i = 16; i < block.length; i++) assertEquals("offset " + offset, at(offset + i - 16), block[i]);
        }
        // the last bytes of the file, then nothing past its end
        assertEquals(100, cache.readCached(take, length - 100, 0, 4096, block, 7));
        assertEquals(at(length - 1), block[99]);
        assertEquals(-1, cache.readCached(take, length, 0, 4096, block, 7));
    }
}
