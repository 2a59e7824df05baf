/*
 * Holds one waveform selection (its mode, project, selected id, region and wave view) and turns it
 * into window bounds for a popup menu. initialize fills this state and calls updateBounds, which
 * delegates to computeBounds. Subclasses override showPopup, getLimit and isMenuEnabled, and read
 * bounds, baseTime and regionStart. reset undoes the selection: it unmarks the view, removes its
 * layout listener, hides the handle and returns the mode to NONE. A cloned clipboard region is
 * kept beside the selection, and reset does not clear it.
 */
package jp.co.draratro.mc.musicpro.ui.waveform.util;

import android.annotation.SuppressLint;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.PopupWindow;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import jp.co.draratro.mc.musicpro.ResourceIds;
import jp.co.draratro.mc.musicpro.data.MediaItem;
import jp.co.draratro.mc.musicpro.data.ProjectManager;
import jp.co.draratro.mc.musicpro.data.Take;
import jp.co.draratro.mc.musicpro.data.TakeGroup;
import jp.co.draratro.mc.musicpro.data.Project;
import jp.co.draratro.mc.musicpro.service.HighQualityService;
import jp.co.draratro.mc.musicpro.ui.view.DraggableShadowImageView;
import jp.co.draratro.mc.musicpro.ui.view.EditorWaveView;
import jp.co.draratro.mc.musicpro.ui.view.WaveHandleView;
import jp.co.draratro.mc.musicpro.ui.waveform.RegionManagerView;
import jp.co.draratro.mc.musicpro.util.AppUtils;
import jp.co.draratro.mc.musicpro.util.LibraryUtils;
import jp.co.draratro.mc.musicpro.util.ViewUtil;

/**
 * Shared state for one selection. mode decides whether selectedId names a region group or a take.
 */
public class WaveformEditorBase {
    protected SelectionMode mode = SelectionMode.NONE;

    public enum SelectionMode { REGION, TAKE, NONE }

    public enum MenuType { MORE, ONLY_PASTE, MENU_REGION, MENU_TAKE }
    public enum MenuState { NONE, SHOWN }
    protected TakeGroup clipboardRegion;
    protected TakeGroup selectedRegion;
    /**
     * Maps a group id to the startTime passed to initialize. computeBounds in REGION mode unboxes
     * the value, so a group never put here throws NullPointerException.
     */
    protected Map<Integer, Integer> takeOffsets = new HashMap<>();

    protected Project project;
    protected EditorWaveView waveView;

    protected int selectedId;
    /**
     * Starts as four zeros and is replaced only when computeBounds succeeds.
     */
    protected int[] bounds = new int[4];
    protected long baseTime;
    protected DraggableShadowImageView selection;
    /**
     * A weak reference, so the handle view may be collected; reset checks get() for null.
     */
    protected WeakReference<WaveHandleView> handleView;
    protected ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    protected PopupWindow popupWindow;
    protected int regionStart;
    protected double pixelsPerUnit;

    protected boolean active;
    protected WeakReference<RegionManagerView> regionManagerView;

    /**
     * Static, so every new instance reloads the integer resource for all instances.
     */
    protected static int padding;

    public WaveformEditorBase() {
        padding = AppUtils.getAppContext().getResources().getInteger(ResourceIds.Menu.menu_c);
    }

    /**
     * Returns window coordinates {left, top, right, bottom}, or null when nothing is selected or
     * the take is missing. The local location holds the view's 2-value window location.
     */
    private int[] computeBounds() {
        if (selectedRegion == null) {
            return null;
        }
        int[] location = new int[2];
        int[] coords = new int[4];
        waveView.getLocationInWindow(location);
        if (mode == SelectionMode.TAKE) {
            Take take = findTake();
            if (take == null) {
                return null;
            }
            // Worked example: location x 50, width 500, 0.1 px per unit, take start 1000 and
            // offset 5000, region start 2000 and sort order 5000. The left edge moves in by 100 to
            // 150, and because 6000 passes 5000 the right edge moves in by 100 to 450.
            if ((take.getStartTime() < selectedRegion.getStartTime())) {
                coords[0] = (int) (location[0] + (selectedRegion.getStartTime() - take.getStartTime()) * pixelsPerUnit);
            } else {
                coords[0] = location[0];
            }
            if ((take.getStartTime() + take.getOffset() > selectedRegion.getSortOrder())) {
                coords[2] = (int) (location[0] + waveView.getWidth() - (take.getStartTime() + take.getOffset() - selectedRegion.getSortOrder()) * pixelsPerUnit);
            } else {
                coords[2] = location[0] + waveView.getWidth();
            }
        } else {
            int offset = takeOffsets.get(selectedRegion.getGroupId());
            // The left edge is the region start minus the group's recorded start, scaled; the
            // width is sort order minus start, scaled.
            coords[0] = (int) (location[0] + (selectedRegion.getStartTime() - offset) * pixelsPerUnit);
            coords[2] = (int) (coords[0] + (selectedRegion.getSortOrder() - selectedRegion.getStartTime()) * pixelsPerUnit);
        }
        coords[1] = location[1];
        coords[3] = location[1] + waveView.getHeight();
        return coords;
    }

    public void putTakeOffset(int id, int start) {
        takeOffsets.put(id, start);
    }

    public void setPixelsPerUnit(double value) {
        pixelsPerUnit = value;
    }

    public void setHandleView(WaveHandleView handleView) {
        this.handleView = new WeakReference<>(handleView);
    }

    protected void showDelta(long current) {
        long offset = current - baseTime;
        StringBuilder builder = new StringBuilder();
        // Only positive offsets need a sign added; negative ones carry their own minus, and zero
        // shows bare.
        if (offset > 0) {
            builder.append("+");
        }
        ViewUtil.showShortToastText(AppUtils.getActivity(),
                String.format(AppUtils.getResources().getString(ResourceIds.String.string_j0), builder.append(offset)));
    }

    @SuppressLint("InflateParams")
    public void showPopup(View pointer, MenuType type) {

    }

    public boolean canUse(Project selection) {
        if (selection == null) {
            return false;
        }
        // A selection for which HighQualityService.isTrackRunning is true is refused with a toast.
        if (HighQualityService.isTrackRunning(selection)) {
            ViewUtil.showShortToastRes(AppUtils.getActivity(), ResourceIds.String.string_La);
            return false;
        }
        return true;
    }

    public void invalidateClipboard() {
        // A copied region whose kind differs from the current project id is dropped.
        if (clipboardRegion != null && clipboardRegion.getKind() != ProjectManager.getInstance().getProjectId()) {
            clipboardRegion = null;
        }
    }

    public void dismissPopup() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    public void reset() {
        if (selection != null) {
            // The shadow is detached while selectedId is still set, and waveView is cleared only
            // after its listener is removed and its mark is undone.
            selection.detachShadow(selectedId);
        }
        if (waveView != null) {
            waveView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            waveView.setIsSelectedRange(false);
            waveView.invalidate();
        }
        if (handleView != null) {
            WaveHandleView view = handleView.get();
            if (view != null) {
                view.setVisibility(View.GONE);
            }
        }
        waveView = null;
        // With mode NONE, findRegion and findTake return null and getStartTime throws.
        mode = SelectionMode.NONE;
        dismissPopup();
    }

    protected long getOffsetTime(boolean isBackward) {
        // Exceptions from getStartTime reach the caller; the result is the start minus or plus one
        // padding step.
        long offset = getStartTime();
        if (isBackward) {
            offset -= padding;
        } else {
            offset += padding;
        }
        return offset;
    }

    /**
     * Throws NullPointerException in NONE mode or when no take matches selectedId. Callers must catch
     * it.
     */
    protected long getStartTime() {
        switch (mode) {
            case REGION: return selectedRegion.getStartTime();
            case TAKE:
                MediaItem item = LibraryUtils.findTakeById(selectedRegion.getTakes(), selectedId);
                if (item != null) {
                    return item.getStartTime();
                }
                break;
        }
        throw new NullPointerException();
    }

    public TakeGroup getCopiedRegion() {
        return clipboardRegion;
    }

    public TakeGroup findRegion() {
        if (mode == SelectionMode.REGION) {
            // Linear search over the project's groups; the first group with a matching id wins.
            for (TakeGroup region: project.getGroups()) {
                if (region.getGroupId() == selectedId) {
                    return region;
                }
            }
        }
        return null;
    }

    public Take findTake() {
        if (mode == SelectionMode.TAKE) {
            for (Take take: project.getTakes()) {
                if (take.getTakeId() == selectedId) {
                    return take;
                }
            }
        }
        return null;
    }

    public int[] getBounds() {
        // Returns a copy, so callers cannot change bounds; getMenuBounds hands out the live array
        // instead.
        return bounds.clone();
    }

    public SelectionMode getMode() {
        return mode;
    }

    public DraggableShadowImageView getSelection() {
        return selection;
    }

    public int getLimit() { return 0; }

    public void attach() {
        if (layoutListener != null && waveView != null) {
            // Removing first keeps the listener from being registered twice on the same observer.
            detachLayoutListener();
            waveView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        }
    }

    public boolean isActive() {
        return active;
    }

    public boolean isMenuEnabled() {
        return false;
    }

    public void dismiss() {
        dismissPopup();
    }

    public void detachLayoutListener() {
        if (layoutListener != null && waveView != null) {
            waveView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setClipboardRegion(TakeGroup region) {
        if (region != null) {
            // Stores region.clone() rather than the reference passed in.
            clipboardRegion = region.clone();
        } else {
            clipboardRegion = null;
        }
    }

    public void setRegionManager(RegionManagerView manager) {
        this.regionManagerView = new WeakReference<>(manager);
    }

    public void setProject(Project project) {
        this.project = project;
    }

    public void initialize(SelectionMode newMode, Project project, int selectedId, EditorWaveView editorWaveView, double factor, int startTime, TakeGroup clip) {
        mode = newMode;
        this.project = project;
        this.selectedId = selectedId;
        pixelsPerUnit = factor;
        selectedRegion = clip;
        // A view selected before (a copied one is still marked) is unmarked as reset() does.
        if (waveView != null && waveView != editorWaveView) {
            waveView.setIsSelectedRange(false);
            waveView.invalidate();
        }
        waveView = editorWaveView;
        // clip must be non-null; its start seeds regionStart, and its group gets startTime as the
        // offset for computeBounds.
        regionStart = clip.getStartTime();
        putTakeOffset(clip.getGroupId(), startTime);
        // Runs last, after waveView, mode and the offset are in place.
        updateBounds();
    }

    public void updateBounds() {
        if (waveView == null || bounds == null) {
            return;
        }
        int[] coords = computeBounds();
        // A failed computation keeps the previous bounds.
        if (coords == null) {
            return;
        }
        bounds = coords.clone();
    }

    public void setSelection(DraggableShadowImageView view) {
        selection = view;
    }

    /** Whether the popup menu is showing. */
    public MenuState getMenuState() {
        return popupWindow != null && popupWindow.isShowing() ? MenuState.SHOWN : MenuState.NONE;
    }

    /** Left, top, right and bottom of the area the menu belongs to. */
    public int[] getMenuBounds() {
        return bounds;
    }
}
