package jp.co.draratro.mc.musicpro.ui.subtitles;

import android.content.ClipData;
import android.view.View;

import java.lang.ref.WeakReference;

import app.views.OffsetDragShadowBuilder;
import app.views.SubtitleTimelineView;
import jp.co.draratro.mc.musicpro.ui.subtitles.view.SubtitleShadowView;
import jp.co.draratro.mc.musicpro.ui.view.WaveHandleView;
import jp.co.draratro.mc.musicpro.video.model.SubtitleInterval;

/**
 * Editing state of the subtitle timeline, shared by the preview, the subtitle rows and the trim
 * handle: the subtitle being edited (the live object) and a copy of it as it was before the
 * preview's gesture on it, so the gesture's edit can be queued as one undoable command. The row
 * views are held weakly.
 */
public class CaptionEditor {
    private static final CaptionEditor INSTANCE = new CaptionEditor();

    private SubtitleInterval selectedItem;
    private SubtitleInterval previousItem;
    private WeakReference<SubtitleTimelineView> editingView = new WeakReference<>(null);
    private WeakReference<WaveHandleView> handleView = new WeakReference<>(null);
    private WeakReference<SubtitleShadowView> shadowView = new WeakReference<>(null);
    private WaveHandleView.HandleChangeListener handleListener;
    private boolean dragging;
    private double scale;

    public static CaptionEditor getInstance() {
        return INSTANCE;
    }

    /**
     * Starts editing the subtitle shown by view; the copy taken here is what undo returns to until
     * a gesture on the preview starts.
     */
    public void selectSubtitle(SubtitleTimelineView view, SubtitleInterval subtitle) {
        selectedItem = subtitle;
        previousItem = subtitle.clone();
        editingView = new WeakReference<>(view);
        refreshView();
    }

    /**
     * A gesture on the preview starts: the edited subtitle as it is now (named, styled, split or
     * timed since it was selected) is what the gesture's undo returns to.
     */
    public void keepPreviousItem() {
        if (selectedItem != null) {
            previousItem = selectedItem.clone();
        }
    }

    public boolean isEditing() {
        return selectedItem != null;
    }

    public SubtitleInterval getSelectedItem() {
        return selectedItem;
    }

    public SubtitleInterval getEditingSubtitle() {
        return selectedItem;
    }

    public SubtitleInterval getPreviousItem() {
        return previousItem;
    }

    /**
     * The subtitle a timeline drag moves is the one being edited.
     */
    public SubtitleInterval getDraggedSubtitle() {
        return selectedItem;
    }

    public void setDragging(boolean dragging) {
        this.dragging = dragging;
    }

    public void setEditingView(SubtitleTimelineView view) {
        editingView = new WeakReference<>(view);
        refreshView();
    }

    /**
     * The edited subtitle's row handles report to the listener set with setHandleListener.
     */
    public void setHandleView(WaveHandleView view) {
        handleView = new WeakReference<>(view);
        view.setChangeListener(handleListener);
    }

    public WaveHandleView getHandleView() {
        return handleView.get();
    }

    public void setHandleListener(WaveHandleView.HandleChangeListener listener) {
        handleListener = listener;
    }

    public void setShadowView(SubtitleShadowView view) {
        shadowView = new WeakReference<>(view);
    }

    public void setScale(double scale) {
        this.scale = scale;
    }

    /**
     * Top of the edited subtitle's row within the track list, 0 when no row is shown.
     */
    public int getTrackTopMargin() {
        SubtitleTimelineView view = editingView.get();
        if (view == null || !(view.getParent() instanceof View)) {
            return 0;
        }
        return ((View) view.getParent()).getTop();
    }

    /**
     * Dragging the waveform of the edited subtitle starts a drag of its row, which the subtitle
     * track layout drops onto a time and track; x is where the drag was caught.
     */
    public void onWaveDrag(int x) {
        SubtitleTimelineView view = editingView.get();
        if (dragging || view == null || selectedItem == null) {
            return;
        }
        OffsetDragShadowBuilder shadow = new OffsetDragShadowBuilder(view);
        shadow.setOffset(x - view.getMargin());
        view.startDragAndDrop(ClipData.newPlainText("", ""), shadow, selectedItem, 0);
    }

    /**
     * Ends editing.
     */
    public void resetState() {
        selectedItem = null;
        previousItem = null;
        dragging = false;
    }

    /**
     * Shows the trim handle and the row's shadow while a subtitle is edited and hides them
     * otherwise.
     */
    public void refreshView() {
        WaveHandleView handle = handleView.get();
        SubtitleShadowView shadow = shadowView.get();
        SubtitleTimelineView view = editingView.get();
        boolean editing = isEditing() && view != null;
        if (handle != null) {
            handle.setVisibility(editing ? View.VISIBLE : View.GONE);
            if (editing) {
                handle.setStartTimeMs(selectedItem.getStartTimeMs());
                handle.setEndTimeMs(selectedItem.getStartTimeMs() + selectedItem.getDurationMs());
            }
        }
        if (shadow != null) {
            shadow.setVisibility(editing ? View.VISIBLE : View.GONE);
            if (editing && shadow.getLayoutParams() != null) {
                shadow.updateFromItem(view);
            }
        }
    }
}
