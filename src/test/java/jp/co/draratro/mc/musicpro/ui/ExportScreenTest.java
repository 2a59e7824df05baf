package jp.co.draratro.mc.musicpro.ui;

import static jp.co.draratro.mc.musicpro.ui.AudioScreensTestSupport.*;
import static org.junit.Assert.*;

import android.media.MediaFormat;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import jp.co.draratro.mc.musicpro.R;
import jp.co.draratro.mc.musicpro.data.Project;
import jp.co.draratro.mc.musicpro.format.WaveFileHeader;
import jp.co.draratro.mc.musicpro.host.DeviceWavExtractorShadow;
import jp.co.draratro.mc.musicpro.setting.ChannelMode;
import jp.co.draratro.mc.musicpro.setting.PcmBitDepth;
import jp.co.draratro.mc.musicpro.ui.view.ExportSettingView;
import jp.co.draratro.mc.musicpro.util.AudioExporter;

/**
 * Export from the edit screen through its export options. The mix is not written here:
 * AudioExporter.export sets up the pitch library's export instances, and that library is not made
 * (lead's decision); stems skip it and are written.
 */
@RunWith(RobolectricTestRunner.class)
public class ExportScreenTest {
    private static AudioEditFragment openExportMode(String name) {
        AudioActivity activity = openAudioActivity(name);
        activity.showEditPage();
        idle();
        addTrack(activity);
        return pressExport(activity);
    }

    private static AudioEditFragment pressExport(AudioActivity activity) {
        AudioEditFragment edit = screen(activity, AudioEditFragment.class);
        edit.binding.transButton.performClick();             // the export button
        idle();
        return edit;
    }

    @Test
    public void exportModeChecksEveryUnmutedTrack() {
        AudioEditFragment edit = openExportMode("export");
        assertTrue(edit.isSelectionMode());
        for (Project track : ((AudioActivity) edit.requireActivity()).getTrackList()) {
            assertEquals(!track.isTempoOn(), track.isLocked());
        }
        edit.binding.cancelButton.performClick();
        idle();
        assertFalse(edit.isSelectionMode());
    }

    @Test
    public void startWithoutCheckedTrackOrWithIllegalNameDoesNotExport() {
        AudioEditFragment edit = openExportMode("export2");
        assertTrue(edit.binding.exportSettingView.isMixOutput());
        edit.binding.checkBox.setChecked(false);
        edit.binding.checkBox.performClick();                // select all -> toggles to checked
        edit.binding.checkBox.performClick();                // and back: nothing checked
        idle();
        edit.binding.saveButton.performClick();
        idle();
        assertEquals(edit.getString(R.string.MSPR_MA_02_202), ShadowToast.getTextOfLatestToast());
        assertTrue(edit.isSelectionMode());

        edit.binding.checkBox.performClick();                // everything checked again
        ((EditText) edit.binding.exportSettingView.findViewById(R.id.fileNameEdit)).setText("a/b");
        edit.binding.saveButton.performClick();
        idle();
        assertEquals(edit.getString(R.string.file_name_invalid), ShadowToast.getTextOfLatestToast());
        assertTrue(edit.isSelectionMode());
    }

    /** A file name typed past its 50-byte limit is cut before an emoji, not in its middle. */
    @Test
    public void fileNameCutAtItsLimitKeepsNoHalfEmoji() {
        AudioEditFragment edit = openExportMode("emoji");
        EditText name = edit.binding.exportSettingView.findViewById(R.id.fileNameEdit);
        String x47 = "x".repeat(47);
        name.setText(x47 + "\uD83D\uDE00");               // 47 bytes + a 6-byte emoji
        assertEquals(x47, name.getText().toString());
    }

    /** Two recorded tracks exported as "Tracks" (stems): one WAV per track, holding its take's sound. */
    @Test
    @Config(shadows = DeviceWavExtractorShadow.class)
    public void stemsAreWrittenAsOneWavPerTrack() throws Exception {
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_RAW,
                new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        AudioActivity activity = openAudioActivity("stems");
        Project first = recordTake(activity);
        Project second = recordTake(activity);
        activity.showEditPage();
        idle();
        AudioEditFragment edit = pressExport(activity);
        choose(edit.binding.exportSettingView, R.id.outputTypeButton, 1);  // "Tracks"
        assertFalse(edit.binding.exportSettingView.isMixOutput());
        edit.binding.saveButton.performClick();
        File dir = AudioExporter.getDirByName(activity, "stems", 0);
        for (Project track : new Project[]{first, second}) {
            waitFor(() -> findStem(dir, track.getSongTitle()) != null && !(boolean) ReflectionHelpers.getField(edit, "exporting"));
            byte[] take = Files.readAllBytes(track.getTakes().get(0).getFile().toPath());
            byte[] stem = Files.readAllBytes(findStem(dir, track.getSongTitle()).toPath());
            assertEquals(take.length, stem.length);             // same format (float mono), same length
            FloatBuffer takeSamples = ByteBuffer.wrap(take, 44, take.length - 44).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer();
            FloatBuffer stemSamples = ByteBuffer.wrap(stem, 44, stem.length - 44).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer();
            for (int i = 0; i < takeSamples.limit(); i++) {
                assertEquals(5f * takeSamples.get(i), stemSamples.get(i), 1e-6f);  // a vocal track's stem gain is 5
            }
        }
    }

    /**
     * The channel and bit-depth buttons name what the export writes: a fresh screen reads Stereo
     * and 32 bit float, which it hands on; Mono and 16 bit picked from the popups are handed on,
     * and the track's stem (mono, as taken) is written as 16-bit.
     */
    @Test
    @Config(shadows = DeviceWavExtractorShadow.class)
    public void channelAndBitDepthNamesFollowWhatIsWritten() throws Exception {
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_RAW,
                new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        AudioActivity activity = openAudioActivity("names");
        Project track = recordTake(activity);
        activity.showEditPage();
        idle();
        ExportSettingView settings = pressExport(activity).binding.exportSettingView;
        assertEquals("Stereo", buttonText(settings, R.id.channelButton));
        assertEquals("32 bit float", buttonText(settings, R.id.bitDepthButton));
        assertEquals(ChannelMode.CHANNEL_STEREO, settings.getChannelType());
        assertEquals(PcmBitDepth.PCM_FLOAT, settings.getBitType());

        assertEquals("Mono", choose(settings, R.id.channelButton, 1));
        assertEquals("16 bit", choose(settings, R.id.bitDepthButton, 2));
        assertEquals(ChannelMode.CHANNEL_MONO, settings.getChannelType());
        assertEquals(PcmBitDepth.PCM_16, settings.getBitType());

        assertEquals("Tracks", choose(settings, R.id.outputTypeButton, 1));
        AudioEditFragment edit = screen(activity, AudioEditFragment.class);
        edit.binding.saveButton.performClick();
        File dir = AudioExporter.getDirByName(activity, "names", 0);
        waitFor(() -> findStem(dir, track.getSongTitle()) != null && !(boolean) ReflectionHelpers.getField(edit, "exporting"));
        byte[] stem = Files.readAllBytes(findStem(dir, track.getSongTitle()).toPath());
        WaveFileHeader header = new WaveFileHeader(Arrays.copyOf(stem, 44));
        assertEquals(1, header.getChannelCount());
        assertEquals(16, header.getBitsPerSample());
    }

    private static String buttonText(ExportSettingView settings, int id) {
        return ((Button) settings.findViewById(id)).getText().toString();
    }

    /** Opens the button's option popup, picks the option at position and returns the button's text. */
    private static String choose(ExportSettingView settings, int button, int position) {
        settings.findViewById(button).performClick();
        ListView options = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.optionList);
        options.performItemClick(null, position, position);
        return buttonText(settings, button);
    }

    /** The stem named after a track in the export's dated folder, once written. */
    private static File findStem(File dir, String name) {
        File[] dated = dir.listFiles();
        for (int i = 0; dated != null && i < dated.length; i++) {
            File stem = new File(dated[i], name + ".wav");
            if (stem.length() > 44) return stem;
        }
        return null;
    }

    /**
     * The mix of a project without vocal tracks goes as far as a vocal one: its setup reaches the
     * pitch library's export instances (not made, so the export stops there) and nothing fails earlier.
     */
    @Test
    public void mixWithoutVocalTracksReachesThePitchLibrary() throws Exception {
        AudioActivity activity = openAudioActivity("guitar");
        addTrack(activity, jp.co.draratro.mc.musicpro.setting.TrackType2.TRACK_TYPE_GUITAR);
        try {
            new AudioExporter().export(activity.getTrackList(), 1f, jp.co.draratro.mc.musicpro.setting.MixMode.MIX,
                    jp.co.draratro.mc.musicpro.setting.ChannelMode.CHANNEL_STEREO, "guitar",
                    jp.co.draratro.mc.musicpro.setting.PcmBitDepth.PCM_16, null, 0);
            fail("the pitch library is not made");
        } catch (UnsatisfiedLinkError e) {
            assertEquals("effectNoPitchInit", e.getStackTrace()[0].getMethodName());
            assertEquals(jp.co.draratro.mc.musicpro.audio.local.pitch.PitchConvert.class.getName(), e.getStackTrace()[0].getClassName());
        }
    }
}
