/*
 * Imports audio through the track type dialog and the system document picker, under Robolectric
 * with a shadow WAV extractor and a pass-through raw-audio decoder. Each test writes a 16-bit
 * stereo WAV into the app cache with pick. PickedDocuments, registered under the picker's
 * authority, serves that file by name to the content resolver. The first test picks two files in
 * turn and checks that each becomes one orchestra track with one take, whose converted WAV sits in
 * the project's track folder; it then checks the recording screen shown over them. The second test
 * makes the copy of a picked file fail partway and checks that no track is added.
 */
package jp.co.draratro.mc.musicpro.ui;

import static jp.co.draratro.mc.musicpro.ui.AudioScreensTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowStatFs;

import jp.co.draratro.mc.musicpro.R;
import jp.co.draratro.mc.musicpro.data.Project;
import jp.co.draratro.mc.musicpro.data.ProjectManager;
import jp.co.draratro.mc.musicpro.data.Take;
import jp.co.draratro.mc.musicpro.format.WaveFileHeader;
import jp.co.draratro.mc.musicpro.host.DeviceWavExtractorShadow;
import jp.co.draratro.mc.musicpro.library.MusicLibraryUtil;
import jp.co.draratro.mc.musicpro.setting.TrackType2;
import jp.co.draratro.mc.musicpro.ui.dialog.TrackTypeDialog;

/**
 * Import: track type dialog, orchestra, the system's document picker; each picked WAV is
 * converted into the project's track folder and becomes a track of the project with its take.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceWavExtractorShadow.class)
public class MediaImportTest {
    /**
     * The same authority registers PickedDocuments and forms the URIs pick returns, so a picked
     * URI resolves to that provider.
     */
    private static final String PICKER = "com.android.externalstorage.documents";

    /** The device's document provider: the files the user picks, by name. */
    public static class PickedDocuments extends ContentProvider {
        /**
         * Maps a URI to the cache file named by its last path segment, the name pick wrote: a URI
         * ending in /document/first.wav gives first.wav in the cache directory.
         */
        private File file(Uri uri) {
            return new File(getContext().getCacheDir(), uri.getLastPathSegment());
        }

        /**
         * Answers any query with one row holding the display name and byte size, the two
         * OpenableColumns fields; projection, selection and order are ignored.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            cursor.addRow(new Object[]{uri.getLastPathSegment(), file(uri).length()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opens a read-only descriptor on the cache file; if the file is missing, open throws
            // FileNotFoundException.
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        /**
         * Returning true lets the provider start; the write methods below change nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "audio/wav"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Half a second of 16-bit stereo at 44.1 kHz, every frame the same. */
    private static Uri pick(String name, short sample) throws IOException {
        // 22050 frames at 44100 Hz is half a second; each frame is two 16-bit samples, 4 bytes, so
        // the data is 88200 bytes after a 44-byte header.
        int frames = 22050;
        ByteBuffer wav = ByteBuffer.allocate(44 + frames * 4).order(ByteOrder.LITTLE_ENDIAN);
        // Header fields are written little-endian in order: the size after the first 8 bytes (36 +
        // 88200), the format length 16, format tag 1, 2 channels, 44100 Hz, 176400 bytes per
        // second, 4 bytes per frame, 16 bits per sample and the data size 88200; the loop after it
        // fills every remaining short with the same sample.
        wav.putInt(0x46464952).putInt(36 + frames * 4).putInt(0x45564157).putInt(0x20746d66).putInt(16)
                .putShort((short) 1).putShort((short) 2).putInt(44100).putInt(44100 * 4).putShort((short) 4)
                .putShort((short) 16).putInt(0x61746164).putInt(frames * 4);
        while (wav.hasRemaining()) wav.putShort(sample);
        // The file is written where PickedDocuments.file looks, so the returned URI resolves to
        // these bytes.
        try (FileOutputStream out = new FileOutputStream(
                new File(RuntimeEnvironment.getApplication().getCacheDir(), name))) {
            out.write(wav.array());
        }
        return Uri.parse("content://" + PICKER + "/document/" + name);
    }

    @Test
    public void twoPickedWavFilesBecomeTwoTracksWithTheirTakes() throws Exception {
        // Each test registers the provider itself, so content URIs under PICKER reach it.
        Robolectric.setupContentProvider(PickedDocuments.class, PICKER);
        // The raw-audio decoder copies each input buffer to output unchanged, so the decoded
        // samples are the file's own.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_RAW,
                new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        // Reports 100000 blocks total, free and available on the data directory, so a space query
        // there finds room.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
        AudioActivity activity = openAudioActivity("import");
        // The track list is null until loaded, and the loop below reads its size.
        waitFor(() -> activity.getTrackList() != null);
        // Project id of this activity's project, used later to locate the converted takes in its
        // track folder.
        long projectId = ProjectManager.getInstance().getProjectId();

        // Two files with different constant samples, 8000 and -4000, are imported one after the
        // other along the same dialog path.
        for (Uri picked : new Uri[]{pick("first.wav", (short) 8000), pick("second.wav", (short) -4000)}) {
            int before = activity.getTrackList().size();
            activity.showTrackTypeDialog();
            idle();
            TrackTypeDialog dialog = (TrackTypeDialog) activity.getSupportFragmentManager()
                    .findFragmentByTag(TrackTypeDialog.TAG);
            RecyclerView list = dialog.getDialog().findViewById(R.id.recycler_view);
            // Position of orchestra in the add list; the test takes the dialog's adapter to list
            // types in that order.
            int orchestra = TrackType2.getTrackTypeForAdd().indexOf(TrackType2.TRACK_TYPE_ORCHESTRA);
            list.findViewHolderForAdapterPosition(orchestra).itemView.findViewById(R.id.text).performClick();
            idle();
            // The picker opens; the user picks the file, and the picker hands back its URI.
            Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
            // The tap must start an open-document request for any audio type and await its result.
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
            assertEquals("audio/*", request.getType());
            // The result hands back the picked URI with a read grant, as a system picker does.
            shadowOf(activity).receiveResult(request, Activity.RESULT_OK,
                    new Intent().setData(picked).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
            // The import finishes off the main thread; waiting for growth and then asserting
            // exactly one more track also catches an import that adds two.
            waitFor(() -> activity.getTrackList().size() > before);
            assertEquals(before + 1, activity.getTrackList().size());
        }

        // Starting from an empty project, each pick added one track.
        assertEquals(2, activity.getTrackList().size());
        // The recording screen shows them, with no empty-list hint over them.
        RecordingFragment rec = screen(activity, RecordingFragment.class);
        // idle follows waitForCommands so that main-looper tasks queued meanwhile also run before
        // the screen's views are read.
        waitForCommands();
        idle();
        assertEquals(android.view.View.GONE, rec.getView().findViewById(R.id.no_data_layout).getVisibility());
        // The button under the top bar is the metronome's tempo (off: this button; on: the
        // checkbox), not "No track"; a tap opens the tempo popup.
        assertEquals("120", rec.binding.trackNameButton.getText().toString());
        assertEquals(android.view.View.VISIBLE, rec.binding.trackNameButton.getVisibility());
        rec.binding.trackNameButton.performClick();
        idle();
        // recordController is private, so it is read by reflection; the test expects it to be the
        // MetronomeController that owns the tempo popup.
        MetronomeController metronome = org.robolectric.util.ReflectionHelpers.getField(rec, "recordController");
        assertTrue(metronome.bpmPopup != null && metronome.bpmPopup.isShowing());
        // Metronome on: the checkbox shows the tempo instead.
        ((android.widget.CompoundButton) metronome.bpmPopup.getContentView()
                .findViewById(jp.co.draratro.mc.musicpro.ResourceIds.Layout2.layout_g6)).setChecked(true);
        // Runs the work posted by the check so that the button and checkbox visibility reflect the
        // checked state.
        idle();
        assertEquals(android.view.View.GONE, rec.binding.trackNameButton.getVisibility());
        assertEquals(android.view.View.VISIBLE, rec.binding.armCheckBox.getVisibility());
        assertEquals("120", rec.binding.armCheckBox.getText().toString());
        // Track names are the picked file names without .wav, in the order picked.
        String[] names = {"first", "second"};
        for (int i = 0; i < 2; i++) {
            Project track = activity.getTrackList().get(i);
            assertEquals(names[i], track.getName());
            assertEquals(TrackType2.TRACK_TYPE_ORCHESTRA.getId(), track.getTrackType());
            assertEquals(1, track.getTakes().size());
            Take take = track.getTakes().get(0);
            // The converted file's path is built from the take's file name and the project id.
            File converted = MusicLibraryUtil.getTrackFile(take.getTakeFile(), projectId);
            assertTrue(converted.getPath(), converted.isFile());
            WaveFileHeader header = new WaveFileHeader(java.util.Arrays.copyOf(
                    java.nio.file.Files.readAllBytes(converted.toPath()), 44));
            assertEquals("WAVE", header.getWaveId());
            // The source was 44100 Hz, so 48000 here shows that the import converted the sample
            // rate and did not copy the file as it was.
            assertEquals(48_000, header.getSampleRate());
            assertTrue(header.getDataSize() > 0);
        }
        // Only the converted takes stay in the track folder.
        assertEquals(2, MusicLibraryUtil.getTrackFile("", projectId).listFiles((d, n) -> n.endsWith(".wav")).length);
    }

    @Test
    public void aPickedFileWhoseReadFailsPartwayAddsNoTrack() throws Exception {
        Robolectric.setupContentProvider(PickedDocuments.class, PICKER);
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_RAW,
                new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
        AudioActivity activity = openAudioActivity("import");
        waitFor(() -> activity.getTrackList() != null);
        // The whole file is in the cache, but the resolver reads below go through the registered
        // supplier instead of the provider.
        Uri picked = pick("cut.wav", (short) 8000);
        // The type check reads the file whole; the copy after it gets the header and a tenth of
        // the samples, then the source fails.
        byte[] whole = java.nio.file.Files.readAllBytes(new File(activity.getCacheDir(), "cut.wav").toPath());
        // Counts opens of the picked URI, so the first open can get the whole bytes and later ones
        // the cut stream.
        java.util.concurrent.atomic.AtomicInteger opens = new java.util.concurrent.atomic.AtomicInteger();
        // The first open yields the whole file; each later open yields the 44-byte header and 8820
        // data bytes, a tenth of 88200, then fails on the next read.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(picked, () -> opens.getAndIncrement() == 0
                ? new java.io.ByteArrayInputStream(whole) : new java.io.SequenceInputStream(
                new java.io.ByteArrayInputStream(whole, 0, 44 + 8820), new java.io.InputStream() {
                    // Throws on any read, so the copy stops partway with an IOException.
                    @Override public int read() throws IOException { throw new IOException("source lost"); }
                }));
        activity.showTrackTypeDialog();
        idle();
        TrackTypeDialog dialog = (TrackTypeDialog) activity.getSupportFragmentManager().findFragmentByTag(TrackTypeDialog.TAG);
        RecyclerView list = dialog.getDialog().findViewById(R.id.recycler_view);
        int orchestra = TrackType2.getTrackTypeForAdd().indexOf(TrackType2.TRACK_TYPE_ORCHESTRA);
        list.findViewHolderForAdapterPosition(orchestra).itemView.findViewById(R.id.text).performClick();
        idle();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK,
                new Intent().setData(picked).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        // TaskExecutor's private executor is read to tell when the import's background work has
        // ended.
        java.util.concurrent.ThreadPoolExecutor imports = org.robolectric.util.ReflectionHelpers.getField(
                jp.co.draratro.mc.musicpro.util.TaskExecutor.getInstance(), "executor");
        // A second open shows the copy started, and an executor with no active or queued task
        // shows it has ended, whether it succeeded or not.
        waitFor(() -> opens.get() > 1 && imports.getActiveCount() == 0 && imports.getQueue().isEmpty());
        // The failed copy leaves the project with no track.
        assertEquals(0, activity.getTrackList().size());
    }
}
