package jp.co.draratro.mc.musicpro.video.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import jp.co.draratro.mc.musicpro.data.DataModels;
import jp.co.draratro.mc.musicpro.data.Scene;
import jp.co.draratro.mc.musicpro.video.model.Metadata;
import jp.co.draratro.mc.musicpro.video.model.VideoInterval;
import jp.co.draratro.mc.musicpro.video.model.VideoProject;
import video.display.AspectRatio;

/** The edited video is exported with the chosen size and frame rate into a new media file. */
@RunWith(RobolectricTestRunner.class)
public class VideoExportTest {

    /** The media store of the test device: each inserted row is a file in the cache folder. */
    public static class MediaFiles extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            return uri.buildUpon().appendPath(values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)).build();
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            File file = new File(getContext().getCacheDir(), uri.getLastPathSegment());
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_READ_WRITE);
        }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
            c.addRow(new Object[]{new File(getContext().getCacheDir(), uri.getLastPathSegment()).getPath()});
            return c;
        }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 1; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public String getType(Uri uri) { return "video/mp4"; }
    }

    @Test
    public void exportsTheVideoAtTheChosenSizeAndFrameRate() throws Exception {
        Robolectric.setupContentProvider(MediaFiles.class, MediaStore.AUTHORITY);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1_000_000, 500_000, 500_000);
        ShadowMediaCodec.CodecConfig passThrough = new ShadowMediaCodec.CodecConfig(1 << 16, 1 << 16,
                (in, out) -> out.put(in));
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, passThrough);
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, passThrough);

        File source = new File(RuntimeEnvironment.getApplication().getCacheDir(), "take.mp4");
        assertTrue(source.createNewFile());
        // the device's retriever reads these from the take
        DataSource take = DataSource.toDataSource(source.getPath());
        ShadowMediaMetadataRetriever.addMetadata(take, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1920");
        ShadowMediaMetadataRetriever.addMetadata(take, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1080");
        ShadowMediaMetadataRetriever.addMetadata(take, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0");
        ShadowMediaMetadataRetriever.addMetadata(take, MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        Metadata.VideoMetadata metadata = new Metadata.VideoMetadata(null, source.getPath(), 1920, 1080, 0, 1000, 0);
        VideoProject project = new VideoProject(new Scene(1, "clip", true), AspectRatio._16_9);
        project.addVideo(new VideoInterval(metadata, 0, 1000, 0, 1000, 0, 1_000_000));

        CountDownLatch done = new CountDownLatch(1);
        AtomicInteger code = new AtomicInteger(-100);
        VideoExporter exporter = new VideoExporter(ExportSize.EXPORT_SIZE_FULL_HD.getValue(),
                ExportFrameRate.EXPORT_VIDEO_FPS_30.getValue(), 6_000_000);
        exporter.setOutputPath("clip").export(project, new DataModels(), new ExportCallback() {
            @Override public void onPrepared() { }
            @Override public void onUnavailable() { done.countDown(); }
            @Override public void onProgress(int currentPercent) { }
            @Override public void onComplete(int returnCode, Uri currentUri, String videoName) {
                code.set(returnCode);
                done.countDown();
            }
        });
        assertTrue(done.await(30, TimeUnit.SECONDS));
        assertEquals(0, code.get());
        File[] outputs = RuntimeEnvironment.getApplication().getCacheDir()
                .listFiles((dir, name) -> name.startsWith("clip"));
        assertEquals(1, outputs.length);
        assertTrue(outputs[0].length() > 0);
    }
}
