package jp.co.draratro.mc.musicpro.video.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import jp.co.draratro.mc.musicpro.data.ContentPreferences;
import jp.co.draratro.mc.musicpro.data.DataModels;
import jp.co.draratro.mc.musicpro.data.Project;
import jp.co.draratro.mc.musicpro.data.ProjectManager;
import jp.co.draratro.mc.musicpro.data.ProjectStore;
import jp.co.draratro.mc.musicpro.data.Scene;
import jp.co.draratro.mc.musicpro.setting.SettingsPreferences;
import jp.co.draratro.mc.musicpro.setting.TrackType2;
import jp.co.draratro.mc.musicpro.video.model.Metadata;
import jp.co.draratro.mc.musicpro.video.model.VideoInterval;
import jp.co.draratro.mc.musicpro.video.model.VideoProject;
import video.display.AspectRatio;

/** The edited video is exported into a new media file at the chosen size and frame rate. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceEncoderShadow.class, DeviceSurfaceShadow.class})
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

    private static MediaCodecInfo encoder(MediaFormat format, int... colorFormats) {
        return MediaCodecInfoBuilder.newBuilder().setName(format.getString(MediaFormat.KEY_MIME))
                .setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format).setIsEncoder(true).setColorFormats(colorFormats).build())
                .build();
    }

    @Before
    public void freshSingletons() {
        for (Class<?> type : new Class<?>[]{ProjectStore.class, ProjectManager.class, ContentPreferences.class}) {
            ReflectionHelpers.setStaticField(type, "instance", null);
        }
        ReflectionHelpers.setStaticField(SettingsPreferences.class, "INSTANCE", null);
    }

    @Test
    public void exportWritesTheClipAtTheChosenSizeAndFrameRate() throws Exception {
        Robolectric.setupContentProvider(MediaFiles.class, MediaStore.AUTHORITY);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1_000_000, 500_000, 500_000);
        ShadowMediaCodec.CodecConfig passThrough = new ShadowMediaCodec.CodecConfig(1 << 16, 1 << 16,
                (in, out) -> out.put(in));
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, passThrough);
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, passThrough);
        // the device's codec list names them (by their types, which the codec shadow knows)
        ShadowMediaCodecList.addCodec(encoder(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080),
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface));
        ShadowMediaCodecList.addCodec(encoder(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48000, 2)));

        File source = new File(RuntimeEnvironment.getApplication().getCacheDir(), "take.mp4");
        assertTrue(source.createNewFile());
        // the device's retriever reads these from the take
        DataSource take = DataSource.toDataSource(source.getPath());
        ShadowMediaMetadataRetriever.addMetadata(take, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1920");
        ShadowMediaMetadataRetriever.addMetadata(take, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1080");
        ShadowMediaMetadataRetriever.addMetadata(take, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0");
        ShadowMediaMetadataRetriever.addMetadata(take, MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        // and its extractor and decoder read its pictures
        MediaFormat avc = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080);
        avc.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        ShadowMediaExtractor.addTrack(take, avc, new byte[30 * 1024]);
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, passThrough);
        Metadata.VideoMetadata metadata = new Metadata.VideoMetadata(null, source.getPath(), 1920, 1080, 0, 1000, 0);
        VideoProject project = new VideoProject(new Scene(1, "clip", true), AspectRatio._16_9);
        project.addVideo(new VideoInterval(metadata, 0, 1000, 0, 1000, 0, 1_000_000));

        // the project as the edit screen has loaded it (VideoEditorViewModel.loadProject): one
        // track with its take
        Context context = RuntimeEnvironment.getApplication();
        ProjectStore store = ProjectStore.getInstance(context);
        long id = ProjectManager.getInstance().createProject("Clip", 1);
        Project track = store.createTrack(id, "Track", TrackType2.TRACK_TYPE_VOCAL);
        int clip = store.insertClip(id, track.getId(), 0, 1000);
        store.insertTake(1000, id, "take", 0, track.getId(), source.getPath(), clip, 0);
        DataModels models = new DataModels();
        models.getRenderModel().loadIntervals(id);

        CountDownLatch done = new CountDownLatch(1);
        AtomicInteger code = new AtomicInteger(-100);
        VideoExporter exporter = new VideoExporter(ExportSize.EXPORT_SIZE_FULL_HD.getValue(),
                ExportFrameRate.EXPORT_VIDEO_FPS_30.getValue(), 6_000_000);
        exporter.setOutputPath("clip").export(project, models, new ExportCallback() {
            @Override public void onPrepared() { }
            @Override public void onUnavailable() { done.countDown(); }
            @Override public void onProgress(int currentPercent) { }
            @Override public void onComplete(int returnCode, Uri currentUri, String videoName) {
                code.set(returnCode);
                done.countDown();
            }
        });
        // the renderer's frames reach the encoder through its input surface; the export ends on its own
        assertTrue(done.await(20, TimeUnit.SECONDS));
        assertEquals(0, code.get());
        File[] outputs = RuntimeEnvironment.getApplication().getCacheDir().listFiles((dir, name) -> name.startsWith("clip"));
        assertEquals(1, outputs.length);
        // the chosen size (1080, portrait) and frame rate: a second of the clip is 30 frames
        MediaFormat format = DeviceEncoderShadow.surfaceInputFormat;
        assertEquals(1080, format.getInteger(MediaFormat.KEY_WIDTH));
        assertEquals(1920, format.getInteger(MediaFormat.KEY_HEIGHT));
        assertEquals(30f, format.getFloat(MediaFormat.KEY_FRAME_RATE), 0f);
        // one encoded frame for each 1/30 s of the clip, and the first drawn at the seek (a late
        // source event may draw one more)
        assertEquals(31, outputs[0].length() / DeviceEncoderShadow.FRAME_BYTES, 1);
    }
}
