package jp.co.draratro.mc.musicpro.ui;

import android.media.MediaPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;

/**
 * Test host: Robolectric's MediaPlayer knows no media unless a test registers it, where a device
 * reads the file. A WAV file given by descriptor (the record screen's prompt sounds, a recorded
 * take) gets the duration its header and size give. Registered for all tests in robolectric.properties (shadows=...).
 */
@Implements(MediaPlayer.class)
public class DeviceMediaPlayerShadow extends ShadowMediaPlayer {
    @Implementation
    @Override
    protected void setDataSource(FileDescriptor fd, long offset, long length) throws IOException {
        DataSource source = DataSource.toDataSource(fd, offset, length);
        if (getMediaInfo(source) == null) {
            ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
            FileChannel channel = new FileInputStream(fd).getChannel();
            channel.read(header, offset);
            int byteRate = header.getInt(28);
            long size = channel.size() > offset ? Math.min(length, channel.size() - offset) : length;
            if (header.position() == 44 && header.getInt(0) == 0x46464952 && byteRate > 0) {
                addMediaInfo(source, new MediaInfo((int) ((size - 44) * 1000 / byteRate), 0));
            }
        }
        super.setDataSource(fd, offset, length);
    }
}
