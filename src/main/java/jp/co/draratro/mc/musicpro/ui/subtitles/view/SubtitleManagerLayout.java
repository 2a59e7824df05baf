/*
 * Lays out one timeline strip per subtitle of a track, sizing each by duration times timeWidth and
 * keeping the views in step with the track's subtitle list. bind must come first, since it
 * supplies the view model, editor, list and scale that every other method reads. refreshViews
 * removes, rebinds and adds views, and rebinding enables clicks only for subtitles that overlap
 * the editor's timeline range. A drag across the layout is turned from pixels into a millisecond
 * shift. A shift the editor accepts is logged on a background task and queued as an undoable
 * SwapTimeCommand.
 */
package jp.co.draratro.mc.musicpro.ui.subtitles.view;

import app.views.SubtitleTimelineView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.co.draratro.mc.musicpro.ResourceIds;
import jp.co.draratro.mc.musicpro.command.CommandManager;
import jp.co.draratro.mc.musicpro.command.video.SwapTimeCommand;
import jp.co.draratro.mc.musicpro.data.ImageGrid;
import jp.co.draratro.mc.musicpro.data.ProjectStore;
import jp.co.draratro.mc.musicpro.data.model.SubtitleTrackEditor;
import jp.co.draratro.mc.musicpro.ui.subtitles.CaptionEditor;
import jp.co.draratro.mc.musicpro.ui.viewmodel.VideoEditorViewModel;
import jp.co.draratro.mc.musicpro.util.AppUtils;
import jp.co.draratro.mc.musicpro.util.LogUtils;
import jp.co.draratro.mc.musicpro.util.TaskExecutor;
import jp.co.draratro.mc.musicpro.video.model.SubtitleInterval;
import jp.co.draratro.mc.musicpro.video.model.SubtitleTrack;

public class SubtitleManagerLayout extends ConstraintLayout implements View.OnDragListener {
    /**
     * A drop that arrives less than this many milliseconds after the drag started is ignored.
     */
    public static final int dragDelayMillis = 300;
    /**
     * These two are static, so every instance shares them. They are written on ACTION_DRAG_STARTED
     * and read on ACTION_DROP.
     */
    private static float dragStartX;
    private static long dragStartTime;

    /**
     * The copy-on-write list lets refreshViews remove entries while it iterates over the same
     * list.
     */
    private final CopyOnWriteArrayList<SubtitleTimelineView> viewList = new CopyOnWriteArrayList<>();
    private VideoEditorViewModel viewModel;
    private SubtitleTrackEditor project;
    private List<SubtitleInterval> subtitles;
    private ImageGrid visibleRange;
    /**
     * Pixels per millisecond. At 0.05, a 1000 ms subtitle is 50 px wide.
     */
    private double timeWidth;
    private long mediaId;

    public SubtitleManagerLayout(@NonNull Context context) {
        super(context);
    }

    public SubtitleManagerLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public SubtitleManagerLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Clicks are enabled only when the subtitle overlaps the timeline, with getRows as the upper
     * bound and getColumns as the lower. With rows=10000 and columns=2000, a subtitle at 1500 ms
     * lasting 1000 ms ends at 2500 > 2000, so it is clickable. One at 0 ms lasting 1000 ms ends at
     * 1000 and has its listener cleared.
     */
    private void bindClickListener(SubtitleTimelineView view) {
        SubtitleInterval subtitle = view.getSubtitle();
        int start = subtitle.getStartTimeMs();
        int end = subtitle.getDurationMs() + start;
        if (start < visibleRange.getRows() && end > visibleRange.getColumns()) {
            view.setOnClickListener(v -> {
                onSubtitleClicked(subtitle, view, v);
            });
        } else {
            view.setOnClickListener(null);
        }
    }

    private void onSubtitleClicked(SubtitleInterval subtitle, SubtitleTimelineView view, View v) {
        // Clicks are ignored during playback, while a subtitle is being edited, or while rotation
        // is locked.
        if (viewModel.isPlaying.getValue() || viewModel.isSubtitleEditing() || viewModel.isRotationLocked()) {
            return;
        }
        project.pollDirtyItem();
        subtitle.renderInfo.setShowBorder(true);
        CaptionEditor.getInstance().selectSubtitle(view, subtitle);
        viewModel.resumeAtProgress();
    }

    public void addSubtitleView(SubtitleInterval subtitle) {
        // A subtitle whose id is -1 never gets a view.
        if (subtitle.getId() == -1) return;

        ConstraintSet constraintSet = new ConstraintSet();
        SubtitleTimelineView subtitleThumbnailView = new SubtitleTimelineView(getContext());
        subtitleThumbnailView.bind(visibleRange, subtitle, timeWidth);
        subtitleThumbnailView.setContentDescription(subtitle.getText());

        viewList.add(subtitleThumbnailView);
        // The subtitle id, truncated to int, is the view id, which ConstraintSet uses as its key.
        subtitleThumbnailView.setId((int) subtitle.getId());
        addView(subtitleThumbnailView);

        // The set is cloned after addView so that it includes the new child.
        constraintSet.clone(this);
        int width = (int) (subtitle.getDurationMs() * timeWidth);
        // The width is truncated. 10 ms at 0.05 px/ms gives 0.5, which becomes 0, so it is raised
        // to 1 px to keep the view present.
        if (width == 0) width = 1;
        constraintSet.constrainWidth(subtitleThumbnailView.getId(), width);
        constraintSet.constrainHeight(subtitleThumbnailView.getId(), AppUtils.getDimensionSizeRes(ResourceIds.Drawable2.subtitle_item_height));
        // The horizontal position comes only from the view's own margin from the parent start, and
        // every strip is pinned to the top.
        constraintSet.connect(subtitleThumbnailView.getId(), ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, subtitleThumbnailView.getMargin());
        constraintSet.connect(subtitleThumbnailView.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
        constraintSet.applyTo(this);

        bindClickListener(subtitleThumbnailView);
    }

    /**
     * The first pass matches with contains and drops views whose subtitle has left the list, while
     * rebinding and resizing the rest. The second pass adds a view for each subtitle that no view
     * holds by reference.
     */
    public void refreshViews() {
        for (SubtitleTimelineView subtitleThumbnailView : viewList) {
            if (!subtitles.contains(subtitleThumbnailView.getSubtitle())) {
                removeView(subtitleThumbnailView);
                viewList.remove(subtitleThumbnailView);
            } else {
                bindClickListener(subtitleThumbnailView);
                subtitleThumbnailView.setTimeWidth(timeWidth);
                subtitleThumbnailView.updateLayout();
            }
        }
        for (SubtitleInterval subtitle : subtitles) {
            boolean contains = false;
            for (SubtitleTimelineView timelineView : viewList) {
                if (subtitle == timelineView.getSubtitle()) {
                    contains = true;
                    break;
                }
            }
            if (!contains) {
                addSubtitleView(subtitle);
            }

        }
    }

    public void bind(VideoEditorViewModel viewModel, SubtitleTrackEditor project, SubtitleTrack mediaWallItem, double timeWidth) {
        this.viewModel = viewModel;
        this.project = project;
        this.subtitles = mediaWallItem.getSubtitles();
        this.mediaId = mediaWallItem.getId();
        this.timeWidth = timeWidth;
        this.visibleRange = this.project.getTimeline();
        refreshViews();
        // The drag listener is registered after the first refresh, and only here.
        setOnDragListener(this);
    }


    public List<SubtitleTimelineView> getViewList() {
        return viewList;
    }

    @Override
    public boolean onDrag(View v, DragEvent event) {
        switch (event.getAction()) {
            case DragEvent.ACTION_DRAG_STARTED:
                CaptionEditor.getInstance().setDragging(true);
                dragStartX = event.getX();
                dragStartTime = System.currentTimeMillis();
                // Returning true keeps this view receiving the later events of the drag.
                return true;
            case DragEvent.ACTION_DRAG_ENTERED:
            case DragEvent.ACTION_DRAG_LOCATION:
            case DragEvent.ACTION_DRAG_EXITED:
                return true;
            case DragEvent.ACTION_DROP:
                float dropX = event.getX();
                long currentTimeMillis = System.currentTimeMillis();
                // A quick drop still returns true, which consumes it without moving anything.
                if ( (currentTimeMillis - dragStartTime) < dragDelayMillis) return true;

                // Pixels to ms: 50 px / 0.05 = 1000 ms.
                int deltaMs = (int) ((dropX - dragStartX) / timeWidth);
                SubtitleInterval draggedSubtitle = CaptionEditor.getInstance().getDraggedSubtitle();

                int end = project.timeline.getRows();
                int start = project.timeline.getColumns();
                // The minimum visible width in pixels is converted to milliseconds.
                int itemWidthMinMs = (int) (AppUtils.getDimensionSizeRes(ResourceIds.Drawable2.subtitle_min_visible_width) / timeWidth);
                int dragTimeStart = draggedSubtitle.getStartTimeMs() + deltaMs;
                int dragTimeEnd = draggedSubtitle.getDurationMs() + dragTimeStart;
                // A rightward drag is refused if the new start lands within itemWidthMinMs of the
                // range end. With end 10000, a 200 ms minimum and a new start at 9900, the gap is
                // 100, so nothing moves. The next line mirrors this for leftward drags against the
                // range start.
                if (deltaMs > 0 && end - dragTimeStart < itemWidthMinMs) return true;
                if (deltaMs < 0 && dragTimeEnd - start < itemWidthMinMs) return true;

                // The clone is taken before shiftItemToTrack mutates the subtitle, so the command
                // holds both the before and after states.
                SubtitleInterval oldItem = draggedSubtitle.clone();
                if (project.shiftItemToTrack(draggedSubtitle, deltaMs, mediaId)) {
                    // The track index and the count of leading free tracks are read only after a
                    // successful shift.
                    int oldTrack = project.getTrackIndex();
                    int top = project.countLeadingFreeTracks();
                    LogUtils.debug("----kk---old="+ oldTrack + "  NUM=" + top);
                    TaskExecutor.getInstance().execute(() -> logCaptionMove(top, oldTrack));
                    CommandManager.enqueue(new SwapTimeCommand(project, oldItem, draggedSubtitle));
                }
                return true;
            case DragEvent.ACTION_DRAG_ENDED:
                // The dragging flag is cleared when the drag ends, whether or not the drop moved
                // anything.
                CaptionEditor.getInstance().setDragging(false);
                return true;
            default:
                break;
        }
        return false;
    }

    /**
     * Every move increments the move count. A growth in the leading free tracks above the old
     * index also counts as a layer addition.
     */
    private static void logCaptionMove(int top, int old) {
        ProjectStore projectStore = ProjectStore.getInstance(null);
        projectStore.incrementDailyCount("video_caption_move_count");
        if (top > old)
            projectStore.incrementDailyCount("video_caption_layer_add_count");
    }

    /**
     * Changing the scale resizes and rebinds all existing views.
     */
    public void setTimeWidth(double width) {
        this.timeWidth = width;
        refreshViews();
    }
}
