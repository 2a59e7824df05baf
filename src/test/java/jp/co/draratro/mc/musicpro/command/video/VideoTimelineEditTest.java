package jp.co.draratro.mc.musicpro.command.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TableLayout;
import android.widget.TableRow;

import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jp.co.draratro.mc.musicpro.R;
import jp.co.draratro.mc.musicpro.ResourceIds;
import jp.co.draratro.mc.musicpro.command.CommandManager;
import jp.co.draratro.mc.musicpro.controller.play.audiotrack.AudioTrackPlayer2;
import jp.co.draratro.mc.musicpro.data.ContentPreferences;
import jp.co.draratro.mc.musicpro.data.Project;
import jp.co.draratro.mc.musicpro.data.ProjectManager;
import jp.co.draratro.mc.musicpro.data.ProjectStore;
import jp.co.draratro.mc.musicpro.databinding.EditControlsBinding;
import jp.co.draratro.mc.musicpro.library.MusicLibraryUtil;
import jp.co.draratro.mc.musicpro.host.DeviceAudioTrackShadow;
import jp.co.draratro.mc.musicpro.host.MainLooperWait;
import jp.co.draratro.mc.musicpro.setting.OnOffFlag;
import jp.co.draratro.mc.musicpro.setting.SettingsPreferences;
import jp.co.draratro.mc.musicpro.setting.TrackType2;
import jp.co.draratro.mc.musicpro.ui.VideoEditActivity;
import jp.co.draratro.mc.musicpro.ui.VideoEditFragment;
import jp.co.draratro.mc.musicpro.ui.subtitles.CaptionEditor;
import jp.co.draratro.mc.musicpro.ui.subtitles.SubtitleFontPickerDialog;
import jp.co.draratro.mc.musicpro.ui.subtitles.SubtitleNameDialog;
import jp.co.draratro.mc.musicpro.ui.subtitles.SubtitleStyleDialog;
import jp.co.draratro.mc.musicpro.ui.subtitles.model.CaptionModel;
import jp.co.draratro.mc.musicpro.ui.view.WaveHandleView;
import jp.co.draratro.mc.musicpro.ui.view.volume.VolumePanel;
import jp.co.draratro.mc.musicpro.ui.viewmodel.VideoEditorViewModel;
import jp.co.draratro.mc.musicpro.ui.waveform.adapter.VideoEditWaveformAdapter;
import jp.co.draratro.mc.musicpro.video.model.IntervalType;
import jp.co.draratro.mc.musicpro.video.model.SubtitleInterval;
import jp.co.draratro.mc.musicpro.video.model.TimelineItem;
import jp.co.draratro.mc.musicpro.video.model.VideoInterval;
import jp.co.draratro.mc.musicpro.video.subtitles.SubtitleBounds;

/** The edit screen's controls edit the clip and its subtitles through CommandManager, each undone and redone. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)   // texts measured as on a device
public class VideoTimelineEditTest {
    private long projectId;
    private ProjectStore store;
    private org.robolectric.android.controller.ActivityController<VideoEditActivity> controller;
    private VideoEditActivity activity;
    private EditControlsBinding binding;
    private VideoEditorViewModel viewModel;

    @Before
    public void openTheEditScreen() throws Exception {
        for (Class<?> type : new Class<?>[]{ProjectStore.class, ProjectManager.class, ContentPreferences.class}) {
            ReflectionHelpers.setStaticField(type, "instance", null);
        }
        ReflectionHelpers.setStaticField(SettingsPreferences.class, "INSTANCE", null);
        CommandManager.clear();
        Context context = RuntimeEnvironment.getApplication();
        // a recorded take of 10 s, which the device's retriever reads
        File source = new File(context.getCacheDir(), "take.mp4");
        assertTrue(source.createNewFile());
        DataSource take = DataSource.toDataSource(source.getPath());
        ShadowMediaMetadataRetriever.addMetadata(take, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1920");
        ShadowMediaMetadataRetriever.addMetadata(take, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1080");
        ShadowMediaMetadataRetriever.addMetadata(take, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0");
        ShadowMediaMetadataRetriever.addMetadata(take, MediaMetadataRetriever.METADATA_KEY_DURATION, "10000");
        // the project with its take and clip, opened from the list as ProjectManagerFragment does
        store = ProjectStore.getInstance(context);
        ProjectManager manager = ProjectManager.getInstance();
        projectId = manager.createProject("Clip", 1);
        manager.setProjectId(projectId);
        manager.setCurrentProject(store.getProject(projectId));
        Project track = store.createTrack(projectId, "Track", TrackType2.TRACK_TYPE_VOCAL);
        int clip = store.insertClip(projectId, track.getId(), 0, 10000);
        store.insertMergeRegion(store.insertTake(10000, projectId, "take", 0, track.getId(), source.getPath(), clip, 1), clip, 0, 10000);
        ContentValues video = new ContentValues();
        video.put("project_id", projectId);
        video.put("interval_type", String.valueOf(IntervalType.VIDEO.getValue()));
        video.put("path", source.getPath());
        video.put("fps", 30f);
        store.insertInterval(video);

        controller = Robolectric.buildActivity(VideoEditActivity.class,
                new Intent(context, VideoEditActivity.class).putExtra("project_id", (int) projectId)).setup();
        activity = controller.get();
        VideoEditFragment editor = (VideoEditFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(VideoEditFragment.class.getName());
        viewModel = ReflectionHelpers.getField(editor, "viewModel");
        binding = ReflectionHelpers.getField(editor, "binding");
        MainLooperWait.until("the project to load", STEP, () -> viewModel.projectData.getValue() != null);
        assertNotNull(viewModel.projectData.getValue());
        idle();
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void trimSplitDuplicateSwapDeleteAndFadeAreUndoneAndRedone() throws Exception {
        // on a phone the track's row shows in the timeline, its Track on/off whole within the window
        View onOff = binding.waveformLayout.findViewById(R.id.q4);
        Rect shown = new Rect();
        assertTrue(onOff.getGlobalVisibleRect(shown) && shown.width() == onOff.getWidth() && shown.height() == onOff.getHeight()
                && onOff.getHeight() >= onOff.getMinimumHeight());
        // a tap at Track on/off's place on the screen reaches it, not the trim handles over the timeline
        int[] at = new int[2];
        onOff.getLocationInWindow(at);
        boolean wasOff = ((CompoundButton) onOff).isChecked();
        long down = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            activity.dispatchTouchEvent(MotionEvent.obtain(down, down, action, at[0] + onOff.getWidth() / 2f, at[1] + onOff.getHeight() / 2f, 0));
        }
        idle();
        assertEquals(!wasOff, ((CompoundButton) onOff).isChecked());
        // every control the track's row shows does something on a tap (l4 and p4 show its type)
        java.util.ArrayDeque<View> row = new java.util.ArrayDeque<>(List.of(binding.waveformLayout.findViewById(R.id.top_controls)));
        while (!row.isEmpty()) {
            View view = row.pop();
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) row.push(((ViewGroup) view).getChildAt(i));
            if (view.isShown() && (view.isClickable() || view instanceof ImageView) && view.getId() != R.id.l4 && view.getId() != R.id.p4) {
                assertTrue(view + " does nothing on a tap", view.hasOnClickListeners() || view instanceof CompoundButton
                        && ReflectionHelpers.getField(view, "mOnCheckedChangeListener") != null);
            }
        }
        // trim: the clip's end handle dragged from 10 s to about 5 s
        VideoInterval clip = (VideoInterval) store.getVideoIntervals(projectId).get(0);
        assertEquals(10000, clip.getDurationMs());
        View handle = binding.waveHandleView;
        // the handles take their size when drawn
        handle.draw(new Canvas(Bitmap.createBitmap(handle.getWidth(), handle.getHeight(), Bitmap.Config.ARGB_8888)));
        int end = binding.waveHandleView.getEndPos() - 2;
        touch(handle, MotionEvent.ACTION_DOWN, end);
        Thread.sleep(200);
        touch(handle, MotionEvent.ACTION_MOVE, end / 2);
        touch(handle, MotionEvent.ACTION_UP, end / 2);
        flush();
        int trimmed = clipDuration();
        assertTrue(String.valueOf(trimmed), trimmed > 4000 && trimmed < 6000);
        // each undo and redo of the range reloads the project into the screen
        reloaded(this::undo);
        assertEquals(10000, clipDuration());
        reloaded(this::redo);
        assertEquals(trimmed, clipDuration());

        // add a subtitle at the cursor (1 s), from the preview's menu
        binding.waveformLayout.getSeekbarListener().onProgressChanged(10000, 1000, true);
        menu(R.string.video_edit_subtitle_add);
        assertEquals(1, subtitles().size());
        SubtitleInterval added = subtitles().get(0);
        assertEquals(1000, added.getStartTimeMs());
        int length = added.getDurationMs();

        // split it in its middle
        binding.waveformLayout.getSeekbarListener().onProgressChanged(10000, 1000 + length / 2, true);
        menu(R.string.video_edit_subtitle_split);
        assertEquals(2, subtitles().size());
        undo();
        assertEquals(1, subtitles().size());
        assertEquals(length, subtitles().get(0).getDurationMs());
        redo();
        assertEquals(2, subtitles().size());

        // duplicate the edited piece, then delete it
        menu(R.string.video_edit_subtitle_duplicate);
        assertEquals(3, subtitles().size());
        undo();
        assertEquals(2, subtitles().size());
        redo();
        assertEquals(3, subtitles().size());
        // swap: the edited subtitle dragged on the preview takes its new place when the finger lifts
        TextureView preview = null;
        for (int i = 0; i < binding.progressContainer.getChildCount(); i++) {
            if (binding.progressContainer.getChildAt(i) instanceof TextureView) {
                preview = (TextureView) binding.progressContainer.getChildAt(i);
            }
        }
        assertNotNull(preview);
        SurfaceTexture surface = new SurfaceTexture(0);
        // (a landscape surface, as the landscape take's preview has)
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 1920, 1080);
        long edited = CaptionEditor.getInstance().getSelectedItem().getId();
        PointF placed = stored(edited).renderInfo.getDisplayPosition();
        int pieceLength = stored(edited).getDurationMs();
        View container = binding.progressContainer;
        float x = container.getWidth() / 2f;
        float y = container.getHeight() / 2f;
        touch(container, MotionEvent.ACTION_DOWN, x, y);
        touch(container, MotionEvent.ACTION_MOVE, x + 60, y + 40);
        touch(container, MotionEvent.ACTION_UP, x + 60, y + 40);
        flush();
        PointF moved = stored(edited).renderInfo.getDisplayPosition();
        assertTrue(moved + " from " + placed, !moved.equals(placed));
        undo();
        // undone to the subtitle as it was before the drag, the split piece's length kept
        assertEquals(placed, stored(edited).renderInfo.getDisplayPosition());
        assertEquals(pieceLength, stored(edited).getDurationMs());
        redo();
        assertEquals(moved, stored(edited).renderInfo.getDisplayPosition());
        // a tap on the preview looks for a subtitle there; it does not move the edited one away
        // (tapped below the two pieces shown at the cursor, which a tap on them would edit)
        touch(container, MotionEvent.ACTION_DOWN, x, y + 80);
        touch(container, MotionEvent.ACTION_UP, x, y + 80);
        flush();
        assertEquals(moved, CaptionEditor.getInstance().getSelectedItem().renderInfo.getDisplayPosition());

        menu(R.string.video_edit_subtitle_delete);
        assertEquals(2, subtitles().size());
        undo();
        assertEquals(3, subtitles().size());
        menu(R.string.video_edit_redo);
        assertEquals(2, subtitles().size());

        // with no subtitle edited, a touch on the preview at a subtitle's place and time looks for
        // the subtitle under it while the preview is still
        SubtitleInterval live = subtitles().get(0);
        binding.waveformLayout.getSeekbarListener().onProgressChanged(10000, live.getStartTimeMs(), true);
        // (the preview's surface as large as the preview, the tap where the subtitle is drawn on it)
        preview.getSurfaceTextureListener().onSurfaceTextureSizeChanged(surface, preview.getWidth(), preview.getHeight());
        RectF bounds = SubtitleBounds.getBoundsForAspectRatio(viewModel.getAspectRatio().getValue());
        int[] origin = new int[2];
        preview.getLocationInWindow(origin);
        float tapX = origin[0] + live.renderInfo.getDisplayPosition().x * preview.getWidth() / bounds.width();
        float tapY = origin[1] + live.renderInfo.getDisplayPosition().y * preview.getHeight() / bounds.height();
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) activity.dispatchTouchEvent(MotionEvent.obtain(now, now, action, tapX - origin[0], tapY - origin[1], 0));
        idle();
        assertTrue("a tap beside the video, left of it, edits a subtitle", CaptionEditor.getInstance().getSelectedItem() == null);
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, tapX, tapY, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, tapX, tapY, 0));
        idle();
        // it edits the subtitle again
        assertEquals(live.getId(), CaptionEditor.getInstance().getSelectedItem().getId());

        // fade: the seek bar's level is the clip's exposure effect
        binding.seekBar.setProgress(50);
        dragSeekBar(80);
        assertEquals(1, store.findEffects("project_id = ?", new String[]{String.valueOf(projectId)}).size());
        undo();
        assertEquals(50, binding.seekBar.getProgress());
        redo();
        assertEquals(80, binding.seekBar.getProgress());
    }

    @Test
    public void subtitlesAreAddedNamedStyledAndTimedFromTheScreen() throws Exception {
        binding.waveformLayout.getSeekbarListener().onProgressChanged(10000, 2000, true);
        menu(R.string.video_edit_subtitle_add);
        SubtitleInterval added = subtitles().get(0);
        assertEquals(2000, added.getStartTimeMs());

        // named: the text typed in the name dialog, committed once
        menu(R.string.video_edit_subtitle_name);
        SubtitleNameDialog name = shown(SubtitleNameDialog.class);
        EditText field = name.requireView().findViewById(ResourceIds.Layout2.layout_x1);
        field.setText("Hello");
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        flush();
        assertEquals("Hello", subtitles().get(0).getText());
        undo();
        assertEquals(added.getText(), subtitles().get(0).getText());
        redo();
        assertEquals("Hello", subtitles().get(0).getText());

        // styled: the style dialog's font opens the picker; the font picked there is kept
        menu(R.string.video_edit_subtitle_style);
        shown(SubtitleStyleDialog.class).requireView().findViewById(ResourceIds.Layout2.layout_Na).performClick();
        idle();
        SubtitleFontPickerDialog picker = shown(SubtitleFontPickerDialog.class);
        TableLayout fonts = picker.requireView().findViewById(ResourceIds.Layout2.layout_Za);
        ((TableRow) fonts.getChildAt(0)).getChildAt(1).performClick();
        picker.dismiss();
        flush();
        assertEquals(CaptionModel.CaptionImage.SERIF.name(), subtitles().get(0).renderInfo.getFontName());
        undo();
        assertEquals(CaptionModel.CaptionImage.SANS_SERIF.name(), subtitles().get(0).renderInfo.getFontName());

        // timed: the edited subtitle's row handles, its end dragged to the right
        WaveHandleView handle = CaptionEditor.getInstance().getHandleView();
        assertNotNull(handle);
        assertEquals(View.VISIBLE, handle.getVisibility());
        handle.draw(new Canvas(Bitmap.createBitmap(handle.getWidth(), handle.getHeight(), Bitmap.Config.ARGB_8888)));
        int end = handle.getEndPos() - 2;
        int length = subtitles().get(0).getDurationMs();
        touch(handle, MotionEvent.ACTION_DOWN, end);
        Thread.sleep(200);
        touch(handle, MotionEvent.ACTION_MOVE, end + 40);
        touch(handle, MotionEvent.ACTION_UP, end + 40);
        flush();
        int timed = subtitles().get(0).getDurationMs();
        assertTrue(timed + " after " + length, timed > length);
        undo();
        assertEquals(length, subtitles().get(0).getDurationMs());
        redo();
        assertEquals(timed, subtitles().get(0).getDurationMs());

        // Back ends its editing; one added later, at 7.5 s, is stored (the seek's scroll of the
        // timeline ended editing before the row's delayed lookup of the edited subtitle, a crash)
        activity.onBackPressed();
        binding.waveformLayout.getSeekbarListener().onProgressChanged(10000, 7500, true);
        menu(R.string.video_edit_subtitle_add);
        assertEquals(7500, subtitles().get(1).getStartTimeMs());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void withTwoStackedSubtitlesTheClipIsTrimmedAndOneTappedAndRetimed() throws Exception {
        // two subtitles at 1 s, added from the menu, stack in two rows; Back leaves their edit mode
        binding.waveformLayout.getSeekbarListener().onProgressChanged(10000, 1000, true);
        menu(R.string.video_edit_subtitle_add);
        menu(R.string.video_edit_subtitle_add);
        VideoEditWaveformAdapter rows = (VideoEditWaveformAdapter) binding.waveformLayout.getTrackList().getAdapter();
        // the second one's add undone (Undo) and redone (Redo), then renamed (Name): it stays on
        // its row, stored with its track's interval id
        long second = CaptionEditor.getInstance().getSelectedItem().getId();
        touchAtCentre(binding.undoButton);
        flush();
        assertEquals(1, subtitles().size());
        // no longer stored, it is no longer edited (its menu's Split crashed on it)
        assertTrue(!CaptionEditor.getInstance().isEditing());
        tapMenu(R.string.video_edit_redo);
        assertEquals(2, subtitles().size());
        tapMenu(R.string.video_edit_subtitle_name);
        EditText field = shown(SubtitleNameDialog.class).requireView().findViewById(ResourceIds.Layout2.layout_x1);
        field.setText("Renamed");
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        flush();
        assertEquals(2, subtitles().size());
        SubtitleInterval renamed = stored(second);
        assertEquals("Renamed", renamed.getText());
        whole(rows.findSubtitleView(renamed));
        activity.onBackPressed();
        flush();
        assertTrue(subtitles().get(0).getIntervalId() != subtitles().get(1).getIntervalId());
        SubtitleInterval stored = subtitles().get(0);
        // the frame row shows whole below the subtitle rows (and the empty one above them), the
        // trim handles over it alone
        Rect frames = whole(rows.getVideoItemView());
        Rect trim = whole(binding.waveHandleView);
        assertTrue(frames + " " + trim, frames.top == trim.top && frames.bottom == trim.bottom);
        // trim: the clip's end handle dragged from 10 s to about 5 s at its place on the screen (the
        // project is then loaded again, its subtitle rows with it)
        binding.waveHandleView.draw(new Canvas(Bitmap.createBitmap(trim.width(), trim.height(), Bitmap.Config.ARGB_8888)));
        int end = binding.waveHandleView.getEndPos() - 2;
        reloaded(() -> drag(trim.left + end, trim.left + end / 2, trim.centerY()));
        int trimmed = clipDuration();
        assertTrue(String.valueOf(trimmed), trimmed > 4000 && trimmed < 6000);

        // a tap on the subtitle's block edits it again, and its timing handles show over its row;
        // the block stands out from the rows' white ground (contrast of 3:1 at least)
        Rect block = whole(rows.findSubtitleView(stored));
        int colour = ((android.graphics.drawable.GradientDrawable) rows.findSubtitleView(stored).findViewById(
                ResourceIds.Layout2.subtitle_background).getBackground()).getColor().getDefaultColor();
        assertTrue(Integer.toHexString(colour), 1.05 / (android.graphics.Color.luminance(colour) + 0.05) >= 3);
        long down = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            activity.dispatchTouchEvent(MotionEvent.obtain(down, down, action, block.centerX(), block.centerY(), 0));
        }
        idle();
        assertEquals(stored.getId(), CaptionEditor.getInstance().getSelectedItem().getId());
        WaveHandleView handle = CaptionEditor.getInstance().getHandleView();
        Rect timing = whole(handle);
        assertTrue(timing + " " + block, timing.contains(block));
        // its end handle dragged to the right retimes it
        handle.draw(new Canvas(Bitmap.createBitmap(timing.width(), timing.height(), Bitmap.Config.ARGB_8888)));
        int length = stored.getDurationMs();
        drag(timing.left + handle.getEndPos() - 2, timing.left + handle.getEndPos() + 40, block.centerY());
        int timed = stored(stored.getId()).getDurationMs();
        assertTrue(timed + " after " + length, timed > length);
        undo();
        assertEquals(length, stored(stored.getId()).getDurationMs());
        // Back leaves its edit mode; once the project is loaded again (trimmed once more), a tap on
        // the other subtitle's block edits it (no timing handles are left over the rows)
        activity.onBackPressed();
        flush();
        Rect trimmedTo = whole(binding.waveHandleView);
        int end2 = binding.waveHandleView.getEndPos() - 2;
        reloaded(() -> drag(trimmedTo.left + end2, trimmedTo.left + end2 - 20, trimmedTo.centerY()));
        assertTrue(clipDuration() < trimmed);
        SubtitleInterval other = subtitles().get(1);
        Rect otherBlock = whole(rows.findSubtitleView(other));
        down = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            activity.dispatchTouchEvent(MotionEvent.obtain(down, down, action, otherBlock.centerX(), otherBlock.centerY(), 0));
        }
        idle();
        SubtitleInterval picked = CaptionEditor.getInstance().getSelectedItem();
        assertTrue("the block took no tap", picked != null && picked.getId() == other.getId());

        // Back leaves its edit mode; the track row shows whole below the frame row with no drag,
        // its Track on/off within the list: tapped at its place it mutes the track (stored; the
        // mixer skips it), tapped again it plays it again
        activity.onBackPressed();
        flush();
        Rect list = whole(binding.waveformLayout.getTrackList());
        View toggle = binding.waveformLayout.findViewById(R.id.q4);
        assertNotNull(list + " shows no track row", toggle);
        assertTrue(list + " holds the toggle", list.contains(whole(toggle)));
        Project track = viewModel.currentProject.getValue().getTracks().get(0);
        for (int state : new int[]{OnOffFlag.ON.getValue(), OnOffFlag.OFF.getValue()}) {
            touchAtCentre(toggle);
            flush();
            assertEquals(state, track.getTempoMode());
            assertEquals(state, store.getTracksByProject(projectId).get(0).getTempoMode());
        }
        // a third subtitle stacked there (menu, Back) overfills the list: a finger drawn up over
        // the subtitle rows scrolls it, and the trim handles go along with the frame row
        binding.waveformLayout.getSeekbarListener().onProgressChanged(10000, 1000, true);
        menu(R.string.video_edit_subtitle_add);
        activity.onBackPressed();
        flush();
        int framesTop = whole(rows.getVideoItemView()).top;
        long start = SystemClock.uptimeMillis();
        for (int i = 0; i <= 10; i++) {
            activity.dispatchTouchEvent(MotionEvent.obtain(start, start + i * 30, i == 0 ? MotionEvent.ACTION_DOWN
                    : i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, list.centerX(), list.top + 10 - i * 15, 0));
        }
        MainLooperWait.until("a scroll of the list", STEP, () -> whole(rows.getVideoItemView()).top < framesTop);
        assertEquals(whole(rows.getVideoItemView()).top, whole(binding.waveHandleView).top);
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void volumeOpensTheTrackRowsVolumeWhoseVolDownLowersTheStoredVolume() throws Exception {
        // Volume opens the volume panel and, within the track list, the track row's Vol Down: a tap
        // on it lowers the track's stored volume, a finger drawn along its slider sets it; Volume
        // again closes the panel
        View volume = binding.waveformLayout.getVolumeButton();
        touchAtCentre(volume);
        View panel = binding.getRoot().findViewWithTag(VolumePanel.class);
        whole(panel);
        View down = binding.waveformLayout.getTrackList().findViewById(R.id.boomKontrollIncreaseButton);
        assertTrue(whole(binding.waveformLayout.getTrackList()).contains(whole(down)));
        int stored = store.getTracksByProject(projectId).get(0).getTrackVolume();
        touchAtCentre(down);
        MainLooperWait.until("the lower volume kept", STEP, () -> store.getTracksByProject(projectId).get(0).getTrackVolume() == stored - 1);
        // a finger drawn right along the slider (10 px steps, a frame between) raises it, and it is kept
        android.widget.SeekBar bar = binding.waveformLayout.getTrackList().findViewById(R.id.boomKontrollSeekBar);
        Rect slider = whole(bar);
        long at = SystemClock.uptimeMillis();
        for (int x = slider.left + 20; x <= slider.right; x += 10) {
            activity.dispatchTouchEvent(MotionEvent.obtain(at, SystemClock.uptimeMillis(), x == slider.left + 20 ? MotionEvent.ACTION_DOWN
                    : x + 10 > slider.right ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, x, slider.exactCenterY(), 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        assertTrue("the slider drawn from " + (stored - 1), bar.getProgress() > stored);
        MainLooperWait.until("the slid volume kept", STEP, () -> store.getTracksByProject(projectId).get(0).getTrackVolume() == bar.getProgress());
        // the Pitch tab (the Reverb tab's switch on, which turns the row's on): a tap on the take's
        // pitch bar opens its pitch controls, whole in the list, the left (lowering) step lowers the
        // stored pitch speed and OK closes them
        View list = binding.waveformLayout.getTrackList();
        for (int tab : new int[]{R.id.VOLUME_TAB_REVERB_VIEW_ID, R.id.AUDIO_REVERB_BUTTON_ID, R.id.VOLUME_TAB_PITCH_VIEW_ID}) {
            touchAtCentre(panel.findViewById(tab));
        }
        touchAtCentre(list.findViewById(ResourceIds.Layout2.layout_vocal_tips));
        View controls = list.findViewById(ResourceIds.Layout2.layout_vocal_alert);
        assertTrue(whole(list).contains(whole(controls)));
        View sub = list.findViewById(R.id.vocal_btn_sub1), add = list.findViewById(R.id.vocal_btn_add1);
        float speed = store.getTracksByProject(projectId).get(0).getPan();
        touchAtCentre(sub.getLeft() < add.getLeft() ? sub : add);
        MainLooperWait.until("the lower pitch speed kept", STEP, () -> store.getTracksByProject(projectId).get(0).getPan() == speed - 1);
        // a finger drawn right along the pitch speed slider raises it too, and the stored speed follows
        android.widget.SeekBar pitch = list.findViewById(R.id.vocal_seek_bar1);
        Rect pitchBar = whole(pitch);
        at = SystemClock.uptimeMillis();
        for (int x = pitchBar.left + 20; x <= pitchBar.right; x += 10) {
            activity.dispatchTouchEvent(MotionEvent.obtain(at, SystemClock.uptimeMillis(), x == pitchBar.left + 20 ? MotionEvent.ACTION_DOWN
                    : x + 10 > pitchBar.right ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, x, pitchBar.exactCenterY(), 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        assertTrue("the pitch slider drawn from " + (speed - 1), pitch.getProgress() > speed - 1);
        MainLooperWait.until("the slid pitch speed kept", STEP, () -> store.getTracksByProject(projectId).get(0).getPan() == pitch.getProgress());
        touchAtCentre(list.findViewById(R.id.vocal_btn_close));
        assertTrue(!controls.isShown());
        touchAtCentre(volume);
        assertTrue(!panel.isShown() && !down.isShown());
    }

    @Test
    public void aTrimDragTheSystemCancelsIsStoredAsShown() throws Exception {
        WaveHandleView handle = binding.waveHandleView;
        handle.draw(new Canvas(Bitmap.createBitmap(handle.getWidth(), handle.getHeight(), Bitmap.Config.ARGB_8888)));
        int end = handle.getEndPos() - 2;
        touch(handle, MotionEvent.ACTION_DOWN, end);
        Thread.sleep(200);
        touch(handle, MotionEvent.ACTION_MOVE, end / 2);
        touch(handle, MotionEvent.ACTION_CANCEL, end / 2);
        flush();
        // the clip keeps the end the handle shows
        int trimmed = clipDuration();
        assertTrue(String.valueOf(trimmed), trimmed > 4000 && trimmed < 6000);
        assertEquals(trimmed, handle.getDurationMs());
    }

    @Test
    public void theLandscapeTakeMakesALandscapeProject() {
        // the take is 1920 x 1080, unrotated
        assertEquals(video.display.AspectRatio._16_9, viewModel.getAspectRatio().getValue());
    }

    @Test
    public void theStyleAndFontDialogsClosedByBackStayClosedWhenTheScreenComesBack() throws Exception {
        binding.waveformLayout.getSeekbarListener().onProgressChanged(10000, 2000, true);
        menu(R.string.video_edit_subtitle_add);
        menu(R.string.video_edit_subtitle_style);
        SubtitleStyleDialog style = shown(SubtitleStyleDialog.class);
        style.requireView().findViewById(ResourceIds.Layout2.layout_Na).performClick();
        idle();
        SubtitleFontPickerDialog picker = shown(SubtitleFontPickerDialog.class);
        picker.getDialog().onBackPressed();
        idle();
        style.getDialog().onBackPressed();
        flush();
        // the app left for the home screen and opened again
        android.app.Instrumentation instrumentation = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnStop(activity);
        instrumentation.callActivityOnStart(activity);
        idle();
        assertTrue("the font dialog is back", picker.getDialog() == null || !picker.getDialog().isShowing());
        assertTrue("the style dialog is back", style.getDialog() == null || !style.getDialog().isShowing());
    }

    /** A font picker open when the system recreates the screen closes itself, as the app means. */
    @Test
    public void anOpenFontPickerClosesWhenTheScreenIsRecreated() throws Exception {
        binding.waveformLayout.getSeekbarListener().onProgressChanged(10000, 2000, true);
        menu(R.string.video_edit_subtitle_add);
        menu(R.string.video_edit_subtitle_style);
        shown(SubtitleStyleDialog.class).requireView().findViewById(ResourceIds.Layout2.layout_Na).performClick();
        idle();
        assertNotNull(shown(SubtitleFontPickerDialog.class));
        controller.recreate();
        activity = controller.get();
        idle();
        List<Fragment> open = new ArrayList<>(activity.getSupportFragmentManager().getFragments());
        open.addAll(activity.getSupportFragmentManager().findFragmentByTag(VideoEditFragment.class.getName())
                .getChildFragmentManager().getFragments());
        assertTrue(open.stream().noneMatch(f -> f instanceof SubtitleFontPickerDialog));
    }

    /** The view's rect on the screen, checked to show whole. */
    private static Rect whole(View view) {
        Rect shown = new Rect();
        assertTrue(view + " not shown whole", view.getGlobalVisibleRect(shown)
                && shown.width() == view.getWidth() && shown.height() == view.getHeight());
        return shown;
    }

    /** The toolbar's menu button tapped at its place opens the editor menu; the item is tapped. */
    private void tapMenu(int item) throws InterruptedException {
        touchAtCentre(binding.menuButton);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem entry = popup.getMenu().findItem(item);
        assertNotNull(activity.getString(item), entry);
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(entry);
        flush();
    }

    /** A finger down at x, moved to x2 once the handles take a move, and lifted. */
    private void drag(float x, float x2, float y) throws InterruptedException {
        long down = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        Thread.sleep(200);
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 200, MotionEvent.ACTION_MOVE, x2, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 200, MotionEvent.ACTION_UP, x2, y, 0));
        flush();
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp", shadows = DeviceAudioTrackShadow.class)
    public void playPausesAndGoesOnFromWhereItPaused() throws Exception {
        // the screen stays upright: turned to 640x360 its timeline and Export fell below the window
        assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
                activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).screenOrientation);
        writeTakeTone();
        List<Float> heard = java.util.Collections.synchronizedList(new ArrayList<>());
        ShadowAudioTrack.OnAudioDataWrittenListener host = (track, data, format) -> {
            java.nio.FloatBuffer floats = java.nio.ByteBuffer.wrap(data).order(java.nio.ByteOrder.LITTLE_ENDIAN).asFloatBuffer();
            while (floats.hasRemaining()) heard.add(floats.get());
        };
        ShadowAudioTrack.addAudioDataListener(host);
        try {
            SurfaceTexture surface = new SurfaceTexture(0);
            for (int i = 0; i < binding.progressContainer.getChildCount(); i++) {
                if (binding.progressContainer.getChildAt(i) instanceof TextureView) {
                    ((TextureView) binding.progressContainer.getChildAt(i)).getSurfaceTextureListener()
                            .onSurfaceTextureAvailable(surface, 1080, 1920);
                }
            }
            idle();
            View play = binding.playButton;
            touchAtCentre(play);
            assertTrue(viewModel.isPlaying.getValue() && play.isSelected());
            playFor(1000);
            assertTone(heard);
            touchAtCentre(play);
            long paused = viewModel.playback.getCurrentPosition();
            assertTrue(String.valueOf(paused), paused > 500_000);
            // the timeline's seek bar (its thumb) went along with the played position
            assertEquals(paused / 1000, binding.waveformLayout.getSeekbarPosition(), 40);
            assertTrue(!viewModel.isPlaying.getValue() && !play.isSelected());
            playFor(200);
            heard.clear();
            playFor(1000);
            assertEquals(paused, viewModel.playback.getCurrentPosition());
            assertEquals("written while paused", 0, heard.size());
            touchAtCentre(play);
            assertTrue(viewModel.isPlaying.getValue());
            long resumed = viewModel.playback.getCurrentPosition();
            assertTrue(resumed + " after " + paused, resumed >= paused && resumed < paused + 200_000);
            // the sound goes on from the paused frame (the player counts milliseconds)
            assertEquals(paused / 1000, AudioTrackPlayer2.getInstance().getBasePosition(), 100);
            playFor(1000);
            assertTone(heard);
            // paused, the timeline's seek bar dragged at its place: the frame and the sound go to
            // the dragged time, and Play goes on from there
            touchAtCentre(play);
            long before = viewModel.playback.getCurrentPosition();
            // the thumb's centre lies over its time on the clip's frame row (its 10 s across the row's width)
            ViewGroup frames = (ViewGroup) ((VideoEditWaveformAdapter) binding.waveformLayout.getTrackList().getAdapter()).getVideoItemView();
            android.widget.SeekBar seek = binding.waveformLayout.getSeekBar();
            int[] row = new int[2], thumb = new int[2];
            frames.getLocationInWindow(row);
            seek.getLocationInWindow(thumb);
            assertEquals(row[0] - frames.getScrollX() + seek.getProgress() * frames.getChildAt(0).getWidth() / 10000f,
                    thumb[0] + seek.getPaddingLeft() - seek.getThumbOffset() + seek.getThumb().getBounds().exactCenterX(), 3);
            Rect bar = new Rect();
            assertTrue(binding.waveformLayout.getSeekBar().getGlobalVisibleRect(bar));
            drag(bar.left + 2, bar.centerX(), bar.centerY());
            long dragged = viewModel.playback.getCurrentPosition();
            assertTrue(dragged + " from " + before, Math.abs(dragged - before) > 200_000 && dragged == viewModel.getProgressUs());
            assertEquals(dragged / 1000, AudioTrackPlayer2.getInstance().getBasePosition());
            touchAtCentre(play);
            assertTrue(viewModel.playback.getCurrentPosition() + " after " + dragged, viewModel.playback.getCurrentPosition() - dragged < 200_000);
            touchAtCentre(play);
            // the clip's end trimmed to about 3 s at its handle's place; played to that end, the
            // button reads Play again and the sound stops
            Rect trim = whole(binding.waveHandleView);
            binding.waveHandleView.draw(new Canvas(Bitmap.createBitmap(trim.width(), trim.height(), Bitmap.Config.ARGB_8888)));
            int end = binding.waveHandleView.getEndPos() - 2;
            reloaded(() -> drag(trim.left + end, trim.left + end * 3 / 10f, trim.centerY()));
            touchAtCentre(play);
            MainLooperWait.until("the clip's end", STEP, () -> !play.isSelected());
            assertTrue(!viewModel.isPlaying.getValue() && !play.isSelected());
            assertEquals(clipDuration() * 1000L, viewModel.playback.getCurrentPosition());
            playFor(200);
            heard.clear();
            playFor(1000);
            assertEquals("written after the end", 0, heard.size());
            // the next Play starts the frame and the sound from the clip's start
            touchAtCentre(play);
            assertTrue(viewModel.isPlaying.getValue() && viewModel.playback.getCurrentPosition() < 200_000);
            assertEquals(0, AudioTrackPlayer2.getInstance().getBasePosition());
        } finally {
            ShadowAudioTrack.removeAudioDataListener(host);
        }
    }

    /**
     * The take's sound, where the player reads it: a 10 s mono float WAV of a 523 Hz tone; its
     * track lasts as long, as a recorded take's does (a track without a length plays silence).
     */
    private void writeTakeTone() throws Exception {
        Project track = viewModel.currentProject.getValue().getTracks().get(0);
        track.setDuration(10000);
        store.updateTrackSettings(track);
        File file = MusicLibraryUtil.getTrackFile(new File(RuntimeEnvironment.getApplication().getCacheDir(), "take.mp4").getPath(), projectId);
        assertTrue(file.getParentFile().mkdirs());
        int n = 480_000;
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + n * 4).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + n * 4).put("WAVE".getBytes()).put("fmt ".getBytes())
                .putInt(16).putShort((short) 3).putShort((short) 1).putInt(48000).putInt(192000)
                .putShort((short) 4).putShort((short) 32).put("data".getBytes()).putInt(n * 4);
        for (int i = 0; i < n; i++) b.putFloat((float) (0.1 * Math.sin(2 * Math.PI * 523 * i / 48000)));
        java.nio.file.Files.write(file.toPath(), b.array());
    }

    /** Playing time passes on the main looper's clock, as fast as real time, for the player's threads to write. */
    private static void playFor(int ms) throws InterruptedException {
        for (int t = 0; t < ms; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /** The host heard at least half a second of the take's tone (stereo frames at 48 kHz), at 523 Hz. */
    private static void assertTone(List<Float> heard) {
        float[] left;
        synchronized (heard) {
            left = new float[heard.size() / 2];
            for (int i = 0; i < left.length; i++) left[i] = heard.get(2 * i);
            heard.clear();
        }
        assertTrue("frames heard " + left.length, left.length > 24000);
        int crossings = 0;
        for (int i = 1; i < left.length; i++) {
            if ((left[i - 1] < 0) != (left[i] < 0)) crossings++;
        }
        assertEquals("Hz", 523, crossings / 2.0 * 48000 / left.length, 10);
    }

    /** A touch down and up at the centre of the view's rect on the screen. */
    private void touchAtCentre(View view) throws InterruptedException {
        Rect shown = new Rect();
        assertTrue(view + " not shown", view.getGlobalVisibleRect(shown));
        long down = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            activity.dispatchTouchEvent(MotionEvent.obtain(down, down, action, shown.exactCenterX(), shown.exactCenterY(), 0));
        }
        idle();
    }

    private <T extends Fragment> T shown(Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().findFragmentByTag(
                VideoEditFragment.class.getName()).getChildFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError(type.getSimpleName() + " not shown");
    }

    private interface Step {
        void run() throws InterruptedException;
    }

    private void reloaded(Step step) throws InterruptedException {
        Object shown = viewModel.projectData.getValue();
        step.run();
        MainLooperWait.until("the project to reload", STEP, () -> viewModel.projectData.getValue() != shown);
        idle();
    }

    private void dragSeekBar(int progress) throws InterruptedException {
        android.widget.SeekBar bar = binding.seekBar;
        android.widget.SeekBar.OnSeekBarChangeListener listener = ReflectionHelpers.getField(bar, "mOnSeekBarChangeListener");
        listener.onStartTrackingTouch(bar);
        bar.setProgress(progress);
        listener.onStopTrackingTouch(bar);
        flush();
    }

    private int clipDuration() {
        return ((VideoInterval) store.getVideoIntervals(projectId).get(0)).getDurationMs();
    }

    private SubtitleInterval stored(long id) {
        for (SubtitleInterval subtitle : subtitles()) {
            if (subtitle.getId() == id) {
                return subtitle;
            }
        }
        throw new AssertionError("no subtitle " + id);
    }

    private List<SubtitleInterval> subtitles() {
        List<SubtitleInterval> all = new ArrayList<>();
        for (TimelineItem track : store.getSubtitleIntervals(projectId)) {
            all.addAll(store.getSubtitles(projectId, track.getId()));
        }
        return all;
    }

    /** The toolbar's menu button opens the editor menu; the item is tapped. */
    private void menu(int item) throws InterruptedException {
        binding.menuButton.performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem entry = popup.getMenu().findItem(item);
        assertNotNull(activity.getString(item), entry);
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(entry);
        flush();
    }

    private static void touch(View view, int action, float x) {
        touch(view, action, x, view.getHeight() / 2f);
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private void undo() throws InterruptedException {
        binding.undoButton.performClick();
        flush();
    }

    private void redo() throws InterruptedException {
        CommandManager.redoAsync();
        flush();
    }

    /** Commands run on CommandManager's thread; their results reach the screen through the main looper. */
    private static void flush() throws InterruptedException {
        for (int i = 0; i < 2; i++) {
            CountDownLatch done = new CountDownLatch(1);
            CommandManager.submit(done::countDown);
            assertTrue("the command thread is still busy", done.await(MainLooperWait.LIMIT_MS, TimeUnit.MILLISECONDS));
            idle();
        }
    }

    private static final Duration STEP = Duration.ofMillis(100);

    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(STEP);
        Thread.sleep(10);
    }
}
