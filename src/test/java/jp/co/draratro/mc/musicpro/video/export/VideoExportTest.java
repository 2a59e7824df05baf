package jp.co.draratro.mc.musicpro.video.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.content.Intent;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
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
import java.time.Duration;
import java.io.FileNotFoundException;

import jp.co.draratro.mc.musicpro.R;
import jp.co.draratro.mc.musicpro.data.ContentPreferences;
import jp.co.draratro.mc.musicpro.data.Project;
import jp.co.draratro.mc.musicpro.data.ProjectManager;
import jp.co.draratro.mc.musicpro.data.ProjectStore;
import jp.co.draratro.mc.musicpro.host.MainLooperWait;
import jp.co.draratro.mc.musicpro.setting.SettingsPreferences;
import jp.co.draratro.mc.musicpro.setting.TrackType2;
import jp.co.draratro.mc.musicpro.ui.VideoEditActivity;
import jp.co.draratro.mc.musicpro.ui.VideoEditFragment;
import jp.co.draratro.mc.musicpro.ui.dialog.ExportOptionsDialog;
import jp.co.draratro.mc.musicpro.ui.viewmodel.VideoEditorViewModel;
import jp.co.draratro.mc.musicpro.video.model.IntervalType;
import jp.co.draratro.mc.musicpro.video.player.inputsource.FillAudioEncoderTask;

/** The edited video is exported from the edit screen into a new media file at the chosen size and frame rate. */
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
        // a project with its recorded take and video clip at the recording's frame rate, opened
        // from the list as ProjectManagerFragment does. The take's sound file is not in the
        // project's folder, so the export leaves it out of the mix (the mix itself needs the pitch
        // library: see the README)
        Context context = RuntimeEnvironment.getApplication();
        ProjectStore store = ProjectStore.getInstance(context);
        ProjectManager manager = ProjectManager.getInstance();
        long id = manager.createProject("Clip", 1);
        manager.setProjectId(id);
        manager.setCurrentProject(store.getProject(id));
        Project track = store.createTrack(id, "Track", TrackType2.TRACK_TYPE_VOCAL);
        int clip = store.insertClip(id, track.getId(), 0, 1000);
        store.insertMergeRegion(store.insertTake(1000, id, "take", 0, track.getId(), source.getPath(), clip, 1), clip, 0, 1000);
        ContentValues video = new ContentValues();
        video.put("project_id", id);
        video.put("interval_type", String.valueOf(IntervalType.VIDEO.getValue()));
        video.put("path", source.getPath());
        video.put("fps", 30f);
        store.insertInterval(video);

        VideoEditActivity activity = Robolectric.buildActivity(VideoEditActivity.class,
                new Intent(context, VideoEditActivity.class).putExtra("project_id", (int) id)).setup().get();
        Fragment editor = activity.getSupportFragmentManager().findFragmentByTag(VideoEditFragment.class.getName());
        VideoEditorViewModel viewModel = ReflectionHelpers.getField(editor, "viewModel");
        MainLooperWait.until("the project to load", STEP, () -> viewModel.projectData.getValue() != null);
        // export, named "clip", at the size the dialog offers first (Full HD)
        editor.requireView().findViewById(R.id.export_button).performClick();
        idle();
        ExportOptionsDialog dialog = null;
        for (Fragment shown : activity.getSupportFragmentManager().getFragments()) {
            if (shown instanceof ExportOptionsDialog) {
                dialog = (ExportOptionsDialog) shown;
            }
        }
        ((EditText) dialog.requireView().findViewById(R.id.export_options_file_name_edit)).setText("clip");
        dialog.requireView().findViewById(R.id.export_options_ok_button).performClick();

        // the renderer's frames reach the encoder through its input surface; the export ends on its own
        File output = new File(context.getCacheDir(), "clip.mp4");
        MainLooperWait.until("the export to end", STEP, () -> !VideoEditFragment.isExporting && output.exists());
        assertFalse(VideoEditFragment.isExporting);
        assertEquals(100, VideoEditFragment.exportProgress);
        // the chosen size (1080, portrait) and the clip's frame rate: a second of it is 30 frames
        MediaFormat format = DeviceEncoderShadow.surfaceInputFormat;
        assertEquals(1080, format.getInteger(MediaFormat.KEY_WIDTH));
        assertEquals(1920, format.getInteger(MediaFormat.KEY_HEIGHT));
        assertEquals(30f, format.getFloat(MediaFormat.KEY_FRAME_RATE), 0f);
        // one encoded frame for each 1/30 s of the clip, and the first drawn at the seek (a late
        // source event may draw one more)
        assertEquals(31, output.length() / DeviceEncoderShadow.FRAME_BYTES, 1);
    }

    /** The sound's last chunk, longer than one encoder buffer, reaches the encoder whole: its times run
     *  on at 48 kHz stereo and the end of stream comes with its last bytes. */
    @Test
    public void lastSoundChunkReachesTheEncoderWhole() throws Exception {
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC,
                new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> out.put(in)));
        MediaCodec encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        encoder.configure(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48000, 2), null, null,
                MediaCodec.CONFIGURE_FLAG_ENCODE);
        encoder.start();
        FillAudioEncoderTask fill = new FillAudioEncoderTask(encoder, null, (data, format, info, interval) -> data,
                MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, 48000, 2), null, null);
        MediaCodec.BufferInfo last = new MediaCodec.BufferInfo();
        last.set(0, 3000, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        fill.onEncodedData(new byte[3000], last);
        fill.run();

        StringBuilder buffers = new StringBuilder();
        MediaCodec.BufferInfo out = new MediaCodec.BufferInfo();
        int index;
        while ((index = encoder.dequeueOutputBuffer(out, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
            if (index >= 0) {
                buffers.append(out.size).append('@').append(out.presentationTimeUs)
                        .append((out.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0 ? " end" : "").append(';');
                encoder.releaseOutputBuffer(index, false);
            }
        }
        assertEquals("1024@0;1024@5333;952@10666 end;", buffers.toString());
    }

    /** The export runs on its own threads: the test's clock and real time go on together. */
    private static final Duration STEP = Duration.ofMillis(100);

    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(STEP);
        Thread.sleep(10);
    }
}
