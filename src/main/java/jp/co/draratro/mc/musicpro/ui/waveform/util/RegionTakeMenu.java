/*
 * A single shared popup menu over the waveform editor that offers cut, copy, paste, delete and
 * left/right moves for the selected region or take. showPopup inflates the menu, chooses the
 * visible buttons with applyMenuType, wires each button to a handler and places the window above
 * the selection bounds, or at the last touch for the paste-only menu. The MORE menu shows only a
 * menu button, which expands the same view in place into the region or take menu. A copied region
 * stays in clipboardRegion, and getInstance drops it when the current project id no longer
 * matches. A move click sets a moving flag that disables the move buttons until a delayed
 * resetMoveState enables them again.
 */
package jp.co.draratro.mc.musicpro.ui.waveform.util;

import android.annotation.SuppressLint;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import jp.co.draratro.mc.musicpro.ResourceIds;
import jp.co.draratro.mc.musicpro.command.CommandManager;
import jp.co.draratro.mc.musicpro.command.ContainerCommand;
import jp.co.draratro.mc.musicpro.command.SyncFilesCommand;
import jp.co.draratro.mc.musicpro.command.WaveformEditCommand;
import jp.co.draratro.mc.musicpro.data.MediaItem;
import jp.co.draratro.mc.musicpro.data.ProjectManager;
import jp.co.draratro.mc.musicpro.data.ProjectStore;
import jp.co.draratro.mc.musicpro.data.Take;
import jp.co.draratro.mc.musicpro.data.TakeGroup;
import jp.co.draratro.mc.musicpro.library.MusicLibraryUtil;
import jp.co.draratro.mc.musicpro.ui.dialog.CommonDialogs;
import jp.co.draratro.mc.musicpro.util.AppUtils;
import jp.co.draratro.mc.musicpro.util.LibraryUtils;
import jp.co.draratro.mc.musicpro.util.LogUtils;
import jp.co.draratro.mc.musicpro.util.TaskExecutor;
import jp.co.draratro.mc.musicpro.util.ViewUtil;

public final class RegionTakeMenu extends WaveformEditorBase {
    private static final String TAG = "l";
    /**
     * Delay after which resetMoveState clears the moving flag and recomputes the move buttons
     * following a move click.
     */
    private static final int REFRESH_DELAY_MS = 1000;

    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully constructed
     * menu to other threads.
     */
    @SuppressLint("StaticFieldLeak")
    private static volatile RegionTakeMenu instance;

    protected TextView deleteButton;
    protected TextView moveLeftButton;
    protected TextView moveRightButton;
    private ImageButton menuButton;
    private TextView copyButton;
    private TextView cutButton;
    private TextView pasteButton;
    private SeekBar seekBar;
    /**
     * Set true by a successful move click; while it is true both move buttons are disabled.
     */
    private boolean moving;
    /**
     * Menu type applied last; showPopup compares it with the requested mode to decide between
     * repositioning the open window and rebuilding it.
     */
    private MenuType currentMenuType;

    private RegionTakeMenu() {
        // refreshPopup becomes the inherited layoutListener, so each layout callback re-reads the
        // bounds and re-shows the MORE menu while the popup is open.
        layoutListener = this::refreshPopup;
    }

    public static RegionTakeMenu getInstance() {
        if (instance == null) {
            synchronized (RegionTakeMenu.class) {
                if (instance == null) {
                    instance = new RegionTakeMenu();
                }
            }
        }
        // Runs on every call, not only on creation, so a region copied in another project is
        // dropped before the menu is used.
        instance.invalidateClipboard();
        return instance;
    }

    private void resetMoveState() {
        // The flag is cleared before the recompute, because updateMoveButtonState disables both
        // buttons while moving is true.
        setMoving(false);
        updateMoveButtonState();
    }

    // Centers the popup over the part of the anchor that is visible on screen.
    private int computePopupX(int anchorX, int anchorRight, int popupWidth) {
        int displayWidth = AppUtils.getWindowWidth();
        int margin = AppUtils.getDimensionSizeRes(
                ResourceIds.Drawable2.POPUP_EDGE_MARGIN);
        // The anchor reaches the left margin and also runs past the right edge, so the popup is
        // centred between them; e.g. width 1080, margin 20 and popup 300 give 20 + 380 = 400.
        if (anchorX <= margin && anchorRight > displayWidth) {
            return margin + (displayWidth - margin - popupWidth) / 2;
        }
        // Only the left side is cut off, so the popup is centred between the margin and the
        // anchor's right edge.
        if (anchorX < margin && anchorRight < displayWidth) {
            return margin + (anchorRight - margin - popupWidth) / 2;
        }
        // Only the right side is cut off, so the popup is centred between the anchor's left edge
        // and the screen edge.
        if (anchorX > margin && anchorRight > displayWidth) {
            return anchorX + (displayWidth - anchorX - popupWidth) / 2;
        }
        // Every other case lands here, including an edge exactly at margin or displayWidth. The
        // result is roughly the anchor's midpoint minus half the popup; e.g. anchor 100..500 with
        // popup 200 gives 50 + 150 = 200.
        return (anchorX / 2) + (anchorRight - popupWidth) / 2;
    }

    private void clearInstance() {
        if (instance != null) {
            // The next getInstance then constructs a new menu.
            instance = null;
        }
    }

    @SuppressLint("InflateParams")
    @Override
    public void showPopup(View button, MenuType mode) {
        // With a popup already open in the same menu type, the existing window is only moved and
        // resized to the current bounds. A different type dismisses it, and a new view is built
        // below.
        if (popupWindow != null && popupWindow.isShowing()) {
            if (currentMenuType == mode) {
                int popupWidth = popupWindow.getWidth();
                int popupHeight = popupWindow.getHeight();

                int posX = computePopupX(bounds[0], bounds[2], popupWidth);
                int posY = bounds[1] - popupHeight - AppUtils.getDimensionSizeRes(
                        ResourceIds.Drawable2.POPUP_GAP);

                popupWindow.update(posX, posY, popupWidth, popupHeight);
                return;
            }

            popupWindow.dismiss();
        }

        // A null anchor still closes any open popup, because the dismiss above has already run.
        if (button == null) {
            return;
        }

        // Each call inflates a fresh view, so visibilities start from the layout's defaults before
        // applyMenuType changes them.
        View rootView = LayoutInflater.from(AppUtils.getActivity())
                .inflate(ResourceIds.Mipmap.MENU_LAYOUT, null);
        menuButton = rootView.findViewById(ResourceIds.Layout2.MENU_BUTTON_ID);
        cutButton = rootView.findViewById(ResourceIds.Layout2.CUT_BUTTON_ID);
        copyButton = rootView.findViewById(ResourceIds.Layout2.COPY_BUTTON_ID);
        pasteButton = rootView.findViewById(ResourceIds.Layout2.PASTE_BUTTON_ID);
        deleteButton = rootView.findViewById(ResourceIds.Layout2.DELETE_BUTTON_ID);
        moveLeftButton = rootView.findViewById(ResourceIds.Layout2.MOVE_LEFT_BUTTON_ID);
        moveRightButton = rootView.findViewById(ResourceIds.Layout2.MOVE_RIGHT_BUTTON_ID);

        applyMenuType(mode);
        // The region is looked up once here, and cut, copy and delete act on this captured value
        // for as long as this popup's view is used.
        TakeGroup region = findRegion();
        menuButton.setOnClickListener(view -> onMenuButtonClick(button, rootView, view));
        cutButton.setOnClickListener(view -> onCutClick(region, view));
        copyButton.setOnClickListener(view -> onCopyClick(region, view));
        pasteButton.setOnClickListener(this::onPasteClick);
        moveLeftButton.setOnClickListener(this::onMoveLeftClick);
        moveRightButton.setOnClickListener(this::onMoveRightClick);
        deleteButton.setOnClickListener(view -> onDeleteClick(region, view));

        popupWindow = new PopupWindow(AppUtils.getActivity());
        popupWindow.setBackgroundDrawable(null);
        popupWindow.setContentView(rootView);
        // Only the paste-only menu takes focus.
        popupWindow.setFocusable(mode == MenuType.ONLY_PASTE);
        // The content is measured unconstrained so the window can be sized to exactly what the
        // visible buttons need.
        rootView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int popupWidth = rootView.getMeasuredWidth();
        int popupHeight = rootView.getMeasuredHeight();
        popupWindow.setWidth(popupWidth);
        popupWindow.setHeight(popupHeight);

        // bounds[0] and bounds[2] are used as the selection's left and right edges and bounds[1]
        // as its top; the popup sits POPUP_GAP above that top.
        int posX = computePopupX(bounds[0], bounds[2], popupWidth);
        int posY = bounds[1] - popupHeight - AppUtils.getDimensionSizeRes(
                ResourceIds.Drawable2.POPUP_GAP);
        // The paste-only menu ignores the selection bounds. It centres horizontally on the last
        // touch and vertically on the touched lane row.
        if (mode == MenuType.ONLY_PASTE) {
            int[] anchorLoc = new int[2];
            button.getLocationInWindow(anchorLoc);
            posX = (int) ViewUtil.getLastTouchX() - popupWidth / 2;
            posY = computePopupY((int) ViewUtil.getLastTouchY(), anchorLoc[1],
                    popupHeight);
        }

        popupWindow.showAtLocation(button, Gravity.NO_GRAVITY, posX, posY);
        // baseTime records the start time as the popup opens, and falls back to 0 if getStartTime
        // throws NullPointerException.
        try {
            baseTime = getStartTime();
        } catch (NullPointerException e) {
            LogUtils.errorWithThrowable("update old start time failed", e);
            baseTime = 0L;
        }
    }

    // Centers the popup vertically on the lane row under the touch point.
    private int computePopupY(int touchY, int anchorY, int popupHeight) {
        int waveUnit = AppUtils.getDimensionSizeRes(
                ResourceIds.Drawable2.WAVE_UNIT_WIDTH);
        // Integer division turns the touch's distance below the anchor top into a row index. For
        // example, waveUnit 100, anchorY 200 and touchY 450 give row 2, and a 60 px popup lands at
        // 200 + 20 + 200 = 420.
        int offset = (touchY - anchorY) / waveUnit;
        return anchorY + (waveUnit - popupHeight) / 2 + offset * waveUnit;
    }

    private void refreshPopup() {
        // Without a wave view nothing is refreshed; with one, the bounds are updated even when no
        // popup is open.
        if (waveView == null) {
            return;
        }
        updateBounds();
        if (project == null || popupWindow == null || !popupWindow.isShowing()) {
            return;
        }
        // If the open popup is already MORE, this only repositions it; any other open type is
        // dismissed and rebuilt as MORE.
        showPopup(waveView, MenuType.MORE);
    }

    private void onMenuButtonClick(View button, View rootView, View btn) {
        // Does nothing while isActive() is true.
        if (isActive()) {
            return;
        }
        // A later layout callback would otherwise run refreshPopup and show MORE again over the
        // expanded menu; detachLayoutListener is called before the switch.
        detachLayoutListener();
        // The same view is expanded in place, and the inherited selection mode picks the region or
        // take menu.
        applyMenuType(mode == SelectionMode.REGION ?
                MenuType.MENU_REGION : MenuType.MENU_TAKE);
        updatePopupPosition(button, rootView);
    }

    private void onCutClick(TakeGroup region, View btn) {
        // reset() runs before the storage check, so the menu state is cleared even when the cut is
        // refused.
        reset();
        if (!MusicLibraryUtil.checkInternalStorageThreshold()) {
            return;
        }
        // A null region enqueues nothing, yet the click is still counted once the storage check
        // has passed.
        if (region != null) {
            CommandManager.enqueue(new WaveformEditCommand(region, project));
        }
        trackClick("audio_cut_click_count");
    }

    private void onCopyClick(TakeGroup region, View btn) {
        // The popup closes before the storage check, so a refused copy still closes it.
        detachLayoutListener();
        popupWindow.dismiss();
        if (!MusicLibraryUtil.checkInternalStorageThreshold()) {
            return;
        }
        if (region != null) {
            // The copy stays in clipboardRegion until invalidateClipboard sees a different project
            // id, and it makes the paste button visible in later menus.
            setClipboardRegion(region);
            popupWindow.dismiss();
        }
        trackClick("audio_copy_click_count");
    }

    /**
     * The paste position is the screen's seek bar, set by setSeekBar when the screen is made.
     */
    private void onPasteClick(View btn) {
        popupWindow.dismiss();
        if (clipboardRegion != null) {
            // newEnd is where the pasted copy would end when it starts at the seek bar's progress.
            // For example, a clip spanning 2000..62000 lasts 60000, and at progress 550000 it
            // would end at 610000, which is then checked against TEN_MINUTES_MILLIS.
            long span = clipboardRegion.getEndTime() - clipboardRegion.getStartTime();
            long newEnd = span + seekBar.getProgress();
            if (newEnd > CommonDialogs.TEN_MINUTES_MILLIS) {
                CommonDialogs.showLengthLimitWarning();
            } else {
                CommandManager.enqueue(new SyncFilesCommand(project, clipboardRegion,
                        seekBar.getProgress()));
            }
            // The paste is counted in both branches, including when the length warning is shown;
            // nothing is counted when the clipboard is empty.
            trackClick("audio_paste_click_count");
        }
    }

    private void onMoveLeftClick(View btn) {
        // Both the reference holder and its target are checked before use.
        if (regionManagerView == null || regionManagerView.get() == null) {
            return;
        }
        long offsetTime;
        try {
            // true asks getOffsetTime for the left offset; if it throws NullPointerException, the
            // move is abandoned after logging.
            offsetTime = getOffsetTime(true);
        } catch (NullPointerException e) {
            LogUtils.errorWithThrowable("can move region/take to left", e);
            return;
        }
        // The offset is narrowed to int for moveSelectedItem. Only when that call returns true are
        // the flag set, the buttons refreshed, the delta shown and the click counted.
        if (regionManagerView.get().moveSelectedItem((int) offsetTime, true)) {
            setMoving(true);
            LogUtils.debugWithTag(TAG, "Move region/take to " + offsetTime);
            refreshMoveButtons(offsetTime);
            showDelta(offsetTime);
            trackClick("audio_move_left_right_click_count");
        }
    }

    private void onMoveRightClick(View btn) {
        if (regionManagerView == null || regionManagerView.get() == null) {
            return;
        }
        long offsetTime;
        try {
            // Same flow as the left move, with false passed to getOffsetTime.
            offsetTime = getOffsetTime(false);
        } catch (NullPointerException e) {
            LogUtils.errorWithThrowable("can move region/take to right", e);
            return;
        }
        if (regionManagerView.get().moveSelectedItem((int) offsetTime, true)) {
            setMoving(true);
            LogUtils.debugWithTag(TAG, "Move region/take to " + offsetTime);
            refreshMoveButtons(offsetTime);
            showDelta(offsetTime);
            trackClick("audio_move_left_right_click_count");
        }
    }

    private void onDeleteClick(TakeGroup region, View btn) {
        // The popup closes before either branch runs; in take mode nothing else happens when
        // findTake returns null.
        popupWindow.dismiss();
        if (mode == SelectionMode.REGION && region != null) {
            CommandManager.enqueue(new ContainerCommand(region, project));
        } else if (mode == SelectionMode.TAKE) {
            Take item = findTake();
            if (item != null) {
                // In take mode the delete button goes through PasteHelper, which may ask for
                // confirmation before enqueuing a ReplaceTrackCommand.
                PasteHelper.pasteWithConfirm(project, item);
            }
        }
    }

    private static void logClick(String key) {
        // Runs on the TaskExecutor thread through trackClick and increments the daily counter
        // stored under the key.
        ProjectStore.getInstance(null).incrementDailyCount(key);
    }

    private void applyMenuType(MenuType mt) {
        currentMenuType = mt;
        // Each branch sets only some buttons, and any button it leaves alone keeps the visibility
        // from the inflated layout or an earlier call. For example, expanding MORE into
        // MENU_REGION on a project that is not high-quality eligible leaves cut, copy and delete
        // hidden.
        switch (mt) {
            case MENU_TAKE:
                menuButton.setVisibility(View.GONE);
                cutButton.setVisibility(View.GONE);
                copyButton.setVisibility(View.GONE);
                deleteButton.setVisibility(View.VISIBLE);
                moveLeftButton.setVisibility(View.VISIBLE);
                moveRightButton.setVisibility(View.VISIBLE);
                // Paste appears only when a region has been copied.
                if (clipboardRegion != null) {
                    pasteButton.setVisibility(View.VISIBLE);
                }
                break;
            case MENU_REGION:
                menuButton.setVisibility(View.GONE);
                // Cut, copy, delete and paste are offered only on high-quality eligible projects,
                // while the move buttons are always shown.
                if (project != null && project.isHighQualityEligible()) {
                    cutButton.setVisibility(View.VISIBLE);
                    copyButton.setVisibility(View.VISIBLE);
                    deleteButton.setVisibility(View.VISIBLE);
                    if (clipboardRegion != null) {
                        pasteButton.setVisibility(View.VISIBLE);
                    }
                }
                moveLeftButton.setVisibility(View.VISIBLE);
                moveRightButton.setVisibility(View.VISIBLE);
                break;
            case ONLY_PASTE:
                menuButton.setVisibility(View.GONE);
                cutButton.setVisibility(View.GONE);
                copyButton.setVisibility(View.GONE);
                deleteButton.setVisibility(View.GONE);
                moveLeftButton.setVisibility(View.GONE);
                moveRightButton.setVisibility(View.GONE);
                pasteButton.setVisibility(View.VISIBLE);
                break;
            case MORE:
            default:
                menuButton.setVisibility(View.VISIBLE);
                cutButton.setVisibility(View.GONE);
                copyButton.setVisibility(View.GONE);
                deleteButton.setVisibility(View.GONE);
                moveLeftButton.setVisibility(View.GONE);
                moveRightButton.setVisibility(View.GONE);
                break;
        }
        // Every type change re-evaluates whether the move buttons are enabled.
        updateMoveButtonState();
    }

    private void refreshMoveButtons(long offsetTime) {
        try {
            // In take mode the left limit is at least the region start minus padding. For example,
            // offset 100, region start 500 and padding 200 give max(100, 300) = 300, and the left
            // button then needs minStart >= padding.
            long minStart = offsetTime;
            if (mode == SelectionMode.TAKE) {
                long threshold = selectedRegion.getStartTime() - padding;
                LogUtils.debugWithTag(TAG, "region start time=" +
                        selectedRegion.getStartTime());
                minStart = Math.max(offsetTime, threshold);
            }
            LogUtils.debugWithTag(TAG, "newLeftStartTime=" + minStart);
            // Both move handlers call setMoving(true) before this, so both buttons end up disabled
            // here until the delayed reset runs.
            moveLeftButton.setEnabled(minStart >= padding && !moving);
            moveRightButton.setEnabled(!moving);
            // After REFRESH_DELAY_MS, resetMoveState clears the flag and recomputes the enabled
            // states; the task is posted under the key "refreshMoveButton".
            AppUtils.postDelayedReplacing("refreshMoveButton",
                    this::resetMoveState, REFRESH_DELAY_MS);
        } catch (NullPointerException ignored) {
            LogUtils.errorWithTag(TAG, "update move button state failed");
        }
    }

    private void updatePopupPosition(View button, View rootView) {
        // The view is re-measured because applyMenuType has changed which buttons are visible, so
        // the window is resized as well as moved.
        rootView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int posX = computePopupX(bounds[0], bounds[2],
                rootView.getMeasuredWidth());
        int posY = bounds[1] - rootView.getMeasuredHeight() - AppUtils.getDimensionSizeRes(
                ResourceIds.Drawable2.POPUP_GAP);
        popupWindow.update(posX, posY, rootView.getMeasuredWidth(),
                rootView.getMeasuredHeight());
    }

    public void release() {
        // getInstance also invalidates the clipboard before the static reference is cleared.
        if (getInstance() != null) {
            clearInstance();
        }
    }

    // Drops the copied region when it belongs to a different project.
    @Override
    public void invalidateClipboard() {
        if (clipboardRegion != null) {
            long pid = ProjectManager.getInstance().getProjectId();
            // The region's getKind value is compared with the current project id.
            if (clipboardRegion.getKind() != pid) {
                clipboardRegion = null;
            }
        }
    }

    public void setMoving(boolean moving) {
        this.moving = moving;
    }

    /** Whether a region or take is being moved with the menu's buttons. */
    public boolean isDragging() {
        return moving;
    }

    public void setSeekBar(SeekBar seekBar) {
        this.seekBar = seekBar;
    }

    public void trackClick(String key) {
        // The counter update is handed to TaskExecutor instead of running inside the click
        // handler.
        TaskExecutor.getInstance().execute(() -> logClick(key));
    }

    public void updateMoveButtonState() {
        try {
            // The left button stays enabled only while this limit is not negative. For example,
            // region start 500, padding 200 and take start 150 give max(300, -50) = 300, so the
            // button is enabled unless a move is in progress.
            long minStart = selectedRegion.getStartTime() - padding;
            LogUtils.debugWithTag(TAG, "region start time=" +
                    selectedRegion.getStartTime());
            if (mode == SelectionMode.TAKE) {
                // In take mode the take is looked up by selectedId among the region's takes; if it
                // is missing, the region's limit alone applies.
                MediaItem take = LibraryUtils.findTakeById(selectedRegion.getTakes(), selectedId);
                if (take != null) {
                    long takeStart = take.getStartTime() - padding;
                    LogUtils.debugWithTag(TAG, "take start time=" + take.getStartTime());
                    minStart = Math.max(minStart, takeStart);
                }
            }
            LogUtils.debugWithTag(TAG, "newLeftStartTime=" + minStart);
            moveLeftButton.setEnabled(minStart >= 0 && !moving);
            moveRightButton.setEnabled(!moving);
        } catch (NullPointerException ignored) {
            LogUtils.errorWithTag(TAG, "update move button state failed");
        }
    }

    @Override
    public void dismiss() {
        // Dismissing delegates entirely to reset().
        reset();
    }
}
