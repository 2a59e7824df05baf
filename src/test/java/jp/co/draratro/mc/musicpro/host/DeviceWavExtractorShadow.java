package jp.co.draratro.mc.musicpro.host;

import android.content.Context;
import android.media.AudioFormat;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test host: Robolectric's MediaExtractor knows no media unless a test registers it, where a
 * device reads the file. A PCM WAV file (by path, content URI or descriptor) gets its one raw
 * audio track, as the device's WAV extractor gives it. Used with @Config(shadows=...).
 */
@Implements(MediaExtractor.class)
public class DeviceWavExtractorShadow extends ShadowMediaExtractor {
    @Implementation
    @Override
    protected void setDataSource(String path) {
        register(DataSource.toDataSource(path), () -> new FileInputStream(path));
        super.setDataSource(path);
    }

    @Implementation
    @Override
    protected void setDataSource(Context context, Uri uri, Map<String, String> headers) {
        register(DataSource.toDataSource(context, uri, headers), () -> context.getContentResolver().openInputStream(uri));
        super.setDataSource(context, uri, headers);
    }

    @Implementation
    @Override
    protected void setDataSource(FileDescriptor fd) {
        // Read by position, leaving the descriptor open and where it was for its owner.
        register(DataSource.toDataSource(fd), () -> {
            FileChannel channel = new FileInputStream(fd).getChannel();
            ByteBuffer all = ByteBuffer.allocate((int) channel.size());
            while (all.hasRemaining() && channel.read(all, all.position()) > 0) { }
            return new ByteArrayInputStream(all.array());
        });
        super.setDataSource(fd);
    }

    private interface Opener {
        InputStream open() throws IOException;
    }

    /** Unreadable or not a WAV file: left as Robolectric has it (no tracks). */
    private static void register(DataSource source, Opener opener) {
        Map<DataSource, ?> known = ReflectionHelpers.getStaticField(ShadowMediaExtractor.class, "tracksMap");
        if (known.containsKey(source)) return;
        byte[] bytes;
        try (InputStream in = opener.open()) {
            bytes = in.readAllBytes();
        } catch (IOException e) {
            return;
        }
        ByteBuffer wav = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        if (bytes.length < 44 || wav.getInt(0) != 0x46464952 || wav.getInt(8) != 0x45564157) return;
        int channels = wav.getShort(22), rate = wav.getInt(24), bits = wav.getShort(34);
        int format = wav.getShort(20);
        MediaFormat track = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, rate, channels);
        track.setInteger(MediaFormat.KEY_PCM_ENCODING, format == 3 ? AudioFormat.ENCODING_PCM_FLOAT
                : bits == 24 ? AudioFormat.ENCODING_PCM_24BIT_PACKED : AudioFormat.ENCODING_PCM_16BIT);
        track.setLong(MediaFormat.KEY_DURATION, (bytes.length - 44) * 1_000_000L / ((long) rate * channels * bits / 8));
        addTrack(source, track, Arrays.copyOfRange(bytes, 44, bytes.length));
    }
}
