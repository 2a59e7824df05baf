/*
 * Shows a popup menu above a selected waveform region and turns its buttons into edit commands.
 * showPopup inflates the menu, places it from the bounds kept by WaveformEditorBase and records
 * baseTime. The left and right buttons shift the region by padding through PlaylistEntryCommand.
 * The action button either forwards to an outside click listener or opens a dialog whose choice
 * becomes an IntVideoCommand on TaskExecutor. setSession must come before showPopup, updateBounds
 * or updateButtonStates, which all dereference the session.
 */
package jp.co.draratro.mc.musicpro.ui.waveform.util;

import android.annotation.SuppressLint;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.draratro.mc.musicpro.ResourceIds;
import jp.co.draratro.mc.musicpro.command.CommandManager;
import jp.co.draratro.mc.musicpro.command.video.IntVideoCommand;
import jp.co.draratro.mc.musicpro.command.video.PlaylistEntryCommand;
import jp.co.draratro.mc.musicpro.data.ProjectStore;
import jp.co.draratro.mc.musicpro.data.Project;
import jp.co.draratro.mc.musicpro.data.TakeGroup;
import jp.co.draratro.mc.musicpro.data.model.IntervalEditor;
import jp.co.draratro.mc.musicpro.ui.dialog.DialogNormal;
import jp.co.draratro.mc.musicpro.ui.view.EditorWaveView;
import jp.co.draratro.mc.musicpro.util.AppUtils;
import jp.co.draratro.mc.musicpro.util.LibraryUtils;
import jp.co.draratro.mc.musicpro.util.LogUtils;
import jp.co.draratro.mc.musicpro.util.MainHandler;
import jp.co.draratro.mc.musicpro.util.TaskExecutor;
import jp.co.draratro.mc.musicpro.util.TimingState;
import jp.co.draratro.mc.musicpro.util.ViewUtil;

public class WaveformContextMenu extends WaveformEditorBase {
    private MenuListener listener;
    private View.OnClickListener clickListener;
    private TextView leftMenuItem;
    private TextView rightMenuItem;
    private IntervalEditor session;
    /**
     * Minimum room, in time units, that must remain beside the region for a nudge to stay allowed;
     * set in initialize.
     */
    private int snapDistance;

    // Centers the menu over the visible part of the selection.
    private int computePopupX(int windowX, int windowRight, int menuWidth) {
        int screenWidth = AppUtils.getWindowWidth();
        int margin = AppUtils.getDimensionSizeRes(ResourceIds.Drawable2.drawable_R6);
        // The first three cases depend on where the selection sits against the left margin and the
        // screen edge. The fallback centres the menu on the whole selection: windowX 100,
        // windowRight 500 and menuWidth 200 give 50 + 150 = 200, so the menu spans 200 to 400
        // around 300.
        if (windowX <= margin && windowRight > screenWidth) {
            return margin + (screenWidth - margin - menuWidth) / 2;
        }
        if (windowX < margin && windowRight < screenWidth) {
            return margin + (windowRight - margin - menuWidth) / 2;
        }
        if (windowX > margin && windowRight > screenWidth) {
            return windowX + (screenWidth - windowX - menuWidth) / 2;
        }
        return windowX / 2 + (windowRight - menuWidth) / 2;
    }

    private static void countMoveClick() {
        ProjectStore.getInstance(null).incrementDailyCount("video_move_left_right_click_count");
    }

    private void applyTakeOption(final DialogNormal dialog, int selectedIndex, Integer[] takeIds) {
        // The selectedIndex argument is the entry marked when the dialog opened, and
        // dialog.selectedIndex is the one now chosen; nothing is enqueued when they match.
        int prior = dialog.selectedIndex;
        if (selectedIndex == prior) {
            return;
        }
        // Entry 0 is the extra first entry and maps to 0; entry i maps to takeIds[i - 1], so with
        // takeIds {3, 5} entry 2 becomes 5.
        selectedIndex = selectedIndex == 0 ? 0 : takeIds[selectedIndex - 1];
        prior = prior == 0 ? 0 : takeIds[prior - 1];
        CommandManager.enqueue(new IntVideoCommand(session, selectedIndex, prior));
    }

    private boolean onTakeOptionClicked(int selectedIndex, Integer[] takeIds, final DialogNormal dialog, View v) {
        TaskExecutor.getInstance().execute(() -> applyTakeOption(dialog, selectedIndex, takeIds));
        return false;
    }

    private void onCancel(View unused) {
        // dismissPopup, and reset through the same override, notify the listener of hiding before
        // onCancel is sent.
        dismissPopup();
        reset();
        if (listener != null) {
            listener.onCancel();
        }
    }

    private void applyProject() {
        session.removeIntervalGroup(project);
    }

    private void onApplyClick(View unused) {
        TaskExecutor.getInstance().execute(this::applyProject);
    }

    private void onActionClick(View v) {
        dismissPopup();
        reset();
        // Orchestra projects hand the click to the outside listener; other projects choose from
        // the session's distinct group ids.
        if (project.isOrchestra()) {
            if (clickListener != null) {
                clickListener.onClick(v);
            }
        } else {
            showTakeMenu();
        }
    }

    private void onMoveLeftClick(View unused) {
        nudgeBy(-padding);
    }

    private void onMoveRightClick(View unused) {
        nudgeBy(padding);
    }

    private static void showToast() {
        ViewUtil.showShortToastRes(AppUtils.getActivity(), ResourceIds.String.string_Ka);
    }

    private void nudgeBy(int delta) {
        // Only a selection in REGION mode yields a region, so in other modes a nudge does nothing.
        TakeGroup clip = findRegion();
        if (clip == null) {
            return;
        }
        // regionStart accumulates every nudge since initialize, so when it and baseTime both start
        // at 1000 and padding is 10, two right nudges show +20.
        regionStart += delta;
        int targetStart = clip.getStartTime() + delta;
        CommandManager.enqueue(new PlaylistEntryCommand(session, clip, targetStart));
        showDelta(regionStart);
        TaskExecutor.getInstance().execute(WaveformContextMenu::countMoveClick);
    }

    private void showTakeMenu() {
        ArrayList<String> entries = new ArrayList<>();
        Integer[] takeIds = session.getDistinctGroupIds();
        entries.add(AppUtils.getFormattedString(ResourceIds.String.string_Wa));
        int selectedIndex = 0;
        for (int i = 0; i < takeIds.length; i++) {
            // Entry i + 1 holds takeIds[i]. When the project is on a preset, the entry whose id
            // equals its part count is preselected, and the last match wins.
            entries.add(AppUtils.getFormattedString(ResourceIds.String.string_cb, takeIds[i]));
            if (project.isOnPreset() && project.getPartCount() == takeIds[i]) {
                selectedIndex = i + 1;
            }
        }
        DialogNormal dialog = new DialogNormal<>();
        dialog.setFixedSize();
        dialog.enableScrollOnLayout();
        // selectedIndex is reassigned in the loop, so the lambda needs this effectively final
        // copy.
        int rememberIndex = selectedIndex;
        dialog.setTitle(ResourceIds.String.string_k1).setSingleChoice(entries, selectedIndex, null, null).setCancelButton(null)
                .setOkButton((dialog1, dialogView) -> onTakeOptionClicked(rememberIndex, takeIds, dialog1, dialogView))
                .show();
    }

    private void notifyListener(Boolean show) {
        if (listener != null) {
            listener.onVisibilityChanged(show);
        }
    }

    @Override
    @SuppressLint("InflateParams")
    public void showPopup(View pointer, MenuType type) {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        if (pointer == null) {
            return;
        }
        View root = LayoutInflater.from(AppUtils.getActivity()).inflate(ResourceIds.Mipmap.mipmap_W0, null);
        TextView cancel = root.findViewById(ResourceIds.Layout2.layout_R5);
        TextView move = root.findViewById(ResourceIds.Layout2.layout_D5);
        TextView action = root.findViewById(ResourceIds.Layout2.layout_P5);
        leftMenuItem = root.findViewById(ResourceIds.Layout2.layout_J5);
        rightMenuItem = root.findViewById(ResourceIds.Layout2.layout_K5);
        // The buttons must be looked up before updateButtonStates, which writes their enabled
        // state.
        updateButtonStates(false);
        move.setVisibility(View.GONE);
        action.setVisibility(View.GONE);

        if (project.isOrchestra()) {
            action.setText(ResourceIds.String.string_j1);
            action.setVisibility(View.VISIBLE);
        } else {
            // Non-orchestra projects get the action button only when the session has at least one
            // distinct group id.
            if (session.getDistinctGroupIds().length == 0) {
                action.setVisibility(View.GONE);
            } else {
                action.setVisibility(View.VISIBLE);
            }
        }
        cancel.setOnClickListener(this::onCancel);
        move.setOnClickListener(this::onApplyClick);
        action.setOnClickListener(this::onActionClick);
        leftMenuItem.setOnClickListener(this::onMoveLeftClick);
        rightMenuItem.setOnClickListener(this::onMoveRightClick);
        popupWindow = new PopupWindow(AppUtils.getActivity());
        popupWindow.setBackgroundDrawable(null);
        popupWindow.setContentView(root);
        // Zero for both specs is MeasureSpec.UNSPECIFIED, letting the menu take its natural size
        // before it is placed.
        root.measure(0, 0);
        int menuWidth = root.getMeasuredWidth();
        int menuHeight = root.getMeasuredHeight();
        popupWindow.setWidth(menuWidth);
        popupWindow.setHeight(menuHeight);

        int positionX = computePopupX(bounds[0], bounds[2], menuWidth);
        int positionY = bounds[1] - menuHeight - AppUtils.getDimensionSizeRes(ResourceIds.Drawable2.drawable_H0);
        popupWindow.showAtLocation(pointer, Gravity.NO_GRAVITY, positionX, positionY);
        try {
            // getStartTime throws in NONE mode or when the take is missing; in that case nudge
            // deltas are measured from 0.
            baseTime = getStartTime();
        } catch (NullPointerException e) {
            LogUtils.errorWithThrowable("update old start time failed", e);
            baseTime = 0;
        }

        int index = LibraryUtils.indexOfProject(session.getSelectedIntervals(), project.getId());
        // Mirrors updateBounds. Listeners hear a visible state only when several intervals are
        // selected and this project is on a preset, unless it is first and the second one is not
        // on a preset.
        if (session.getSelectedIntervals().size() > 1 && project.isOnPreset()) {
            if (index == 0) {
                if (session.getSelectedIntervals().get(1).isOnPreset()) {
                    notifyListener(true);
                }
            } else {
                notifyListener(true);
            }
        }
    }

    public void setListener(MenuListener listener) {
        this.listener = listener;
    }

    @Override
    public void dismissPopup() {
        super.dismissPopup();
        // Notified even when no popup was showing.
        notifyListener(false);
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setSession(IntervalEditor session) {
        this.session = session;
    }

    public void updateButtonStates(boolean showNotice) {
        TakeGroup region = findRegion();
        if (region == null) {
            return;
        }
        int groupedEnd = region.getSortOrder();
        int groupedStart = region.getLane();
        // groupedEnd is the region's sort order and groupedStart its lane; both are compared with
        // the session's time range.
        int windowStart = session.getTimeRange().getStartTime();
        int windowEnd = session.getTimeRange().getEndTime();
        boolean canLeft = true;
        // Left is disabled when the region ends inside the range and the room left after one
        // padding step is under snapDistance. For example, sort order 5000, lane 4000, range start
        // 0, padding 100 and snapDistance 1000 give 900 < 1000.
        if (groupedEnd < windowEnd && groupedEnd - Math.max(groupedStart, windowStart) - padding < snapDistance) {
            canLeft = false;
        }
        boolean canRight = true;
        // Right uses the mirrored test against the range start and the smaller of the two ends.
        if (groupedStart > windowStart && Math.min(groupedEnd, windowEnd) - groupedStart - padding < snapDistance) {
            canRight = false;
        }
        leftMenuItem.setEnabled(canLeft);
        rightMenuItem.setEnabled(canRight);
        if (showNotice && (!canLeft || !canRight)) {
            // The notice is posted on the main handler, delayed by TimingState.SECOND_MS.
            MainHandler.getInstance().postDelayed(WaveformContextMenu::showToast, TimingState.SECOND_MS);
        }
    }

    public interface MenuListener {
        void onVisibilityChanged(boolean visible);
        void onCancel();
    }

    @Override
    public int getLimit() {
        return session != null ? session.getTimeRange().getSelectedIndex() : 0;
    }

    @Override
    public boolean isMenuEnabled() {
        return true;
    }

    @Override
    public void initialize(SelectionMode mode, Project project, int selectedId, EditorWaveView editorWaveView, double pixelsPerUnit, int startTime, TakeGroup clip) {
        super.initialize(mode, project, selectedId, editorWaveView, pixelsPerUnit, startTime, clip);
        // Converts a pixel dimension into time units, so 48 px at 0.1 px per unit is 480. A
        // pixelsPerUnit of 0 gives Infinity, which the int cast turns into Integer.MAX_VALUE.
        snapDistance = (int) (AppUtils.getDimensionSizeRes(ResourceIds.Drawable2.drawable_G0) / pixelsPerUnit);
    }

    @Override
    public void updateBounds() {
        super.updateBounds();
        int editorIndex = LibraryUtils.indexOfProject(session.getSelectedIntervals(), project.getId());
        if (session.getSelectedIntervals().size() > 1 && project.isOnPreset()) {
            // When this project is first and the next one is also on a preset, the bottom edge
            // grows. In every other multi-selection case the top edge rises, which lifts the popup
            // placed from bounds[1].
            int offset = AppUtils.getDimensionSizeRes(ResourceIds.Drawable2.drawable_L7);
            if (editorIndex == 0) {
                if (session.getSelectedIntervals().get(1).isOnPreset()) {
                    bounds[3] += offset;
                }
            } else {
                bounds[1] -= offset;
            }
        }
    }
}
