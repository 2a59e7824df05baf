package jp.co.draratro.mc.musicpro.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import jp.co.draratro.mc.musicpro.ResourceIds;
import jp.co.draratro.mc.musicpro.audio.cloud.HighQualitySettings;
import jp.co.draratro.mc.musicpro.data.ProjectManager;
import jp.co.draratro.mc.musicpro.data.ProjectStore;
import jp.co.draratro.mc.musicpro.data.Scene;
import jp.co.draratro.mc.musicpro.idd.AnalyticsEvents;
import jp.co.draratro.mc.musicpro.library.MusicLibraryUtil;
import jp.co.draratro.mc.musicpro.service.HighQualityServiceManager;
import jp.co.draratro.mc.musicpro.tutorial.TutorialHelper;
import jp.co.draratro.mc.musicpro.ui.ProjectManagerFragment;
import jp.co.draratro.mc.musicpro.ui.dialog.CommonDialogs;
import jp.co.draratro.mc.musicpro.ui.dialog.DialogNormal;
import jp.co.draratro.mc.musicpro.ui.view.EllipsizeTextView;
import jp.co.draratro.mc.musicpro.ui.viewmodel.ListViewModel;
import jp.co.draratro.mc.musicpro.setting.ErrorType;
import jp.co.draratro.mc.musicpro.util.ErrorDialogHelper;
import jp.co.draratro.mc.musicpro.util.TaskExecutor;
import jp.co.draratro.mc.musicpro.util.ThreadHelper;
import jp.co.draratro.mc.musicpro.util.ViewUtil;

/**
 * RecyclerView Adapter for showing tracks in TrackList
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder> {
    public ProjectManagerFragment fragment;
    public List<Scene> tracks;
    private PopupWindow popupWindow;
    private SelectionListener selectionListener;
    // Checked check box tracks
    private List<Boolean> checkedStates = new ArrayList<>();
    private final LayoutInflater inflater;
    private Context context;
    private ProjectStore settings;
    private boolean selectionMode;
    /**
     * Row position to auto-check once it is bound after a long press; -1 means none.
     */
    private int pendingPosition = -1;

    /**
     * Differs from the default view type 0 that super.getItemViewType returns for data rows.
     */
    private final static int footerViewType = 1;

    /**
     * Clickable listeners from track list
     */
    public interface SelectionListener {
        void onItemClicked(int position);
        void onSelectionChanged(int countDelta, boolean isSelected);
    }


    /**
     * ViewHolder that corresponds to each row in the <code>RecyclerView</code>
     */
    public static class TrackViewHolder extends RecyclerView.ViewHolder {
        private ConstraintLayout rowLayout;
        private ImageView menuButton;
        private EllipsizeTextView titleView;
        private ImageView flagIcon;
        private CheckBox checkBox;

        /**
         * For the footer every field stays null, so footer rows must never reach the binding code
         * below.
         */
        public TrackViewHolder(@NonNull View view, int viewType) {
            super(view);
            if (viewType != footerViewType) {
                rowLayout = view.findViewById(ResourceIds.Layout2.layout_n4);
                titleView = view.findViewById(ResourceIds.Layout2.layout_s8);
                menuButton = view.findViewById(ResourceIds.Layout2.layout_z8);
                flagIcon = view.findViewById(ResourceIds.Layout2.layout_A8);
                checkBox = view.findViewById(ResourceIds.Layout2.layout_y8);
            }
        }
    }

    /**
     * TrackList constructor
     *
     * @param fragment    ProjectManagerFragment for contexts
     * @param tracks List of tracks to show
     */
    public TrackListAdapter(ProjectManagerFragment fragment, List<Scene> tracks) {
        this.fragment = fragment;
        context = fragment.getContext();
        this.inflater = LayoutInflater.from(context);
        settings = ProjectStore.getInstance(context);
        this.tracks = tracks;
    }

    @Override
    public int getItemCount() {
        // The footer row is added only when there is at least one track. For example, 3 tracks
        // give 4 items with the footer at position 3, and 0 tracks give 0 items.
        return tracks.size() > 0 ? tracks.size() + 1 : 0;
    }

    @Override
    public int getItemViewType(int position) {
        return position + 1 == getItemCount() ? footerViewType : super.getItemViewType(position);
    }

    @Override
    @NonNull
    public TrackViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == footerViewType) {
            View view = inflater.inflate(ResourceIds.Mipmap.mipmap_a2, parent, false);
            return new TrackViewHolder(view, viewType);
        }
        View view = inflater.inflate(ResourceIds.Mipmap.mipmap_Z1, parent, false);
        return new TrackViewHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull /* ViewHolder recycled from the pool */TrackViewHolder holder, /* row index */int position) {

        // The footer position is one past the end of tracks, so tracks.get would throw for it.
        if (getItemViewType(position) == footerViewType) {
            return;
        }

        // Track row
        Scene track = tracks.get(position);
        // The scene ID is captured rather than the position because rows can move after sorting or
        // inserting; listeners resolve the current index when they fire.
        int sceneId = track.getSceneId();

        holder.titleView.setText(track.getTitle());

        // Show indicator icon if project is starred
        if (track.isEnabled()) {
            holder.flagIcon.setVisibility(View.VISIBLE);
            if(ViewUtil.isRtl()) holder.flagIcon.getDrawable().setAutoMirrored(true);
        } else {
            holder.flagIcon.setVisibility(View.GONE);
        }

        if (selectionMode) {
            // Multi-deletion
            holder.menuButton.setVisibility(View.GONE);
            holder.checkBox.setVisibility(View.VISIBLE);
            // Detach first so setChecked on a recycled holder does not fire the previous row's
            // listener and write into checkedStates.
            holder.checkBox.setOnCheckedChangeListener(null);
            // Requires checkedStates to have an entry for this position, which setSelectionMode
            // guarantees.
            holder.checkBox.setChecked(checkedStates.get(position));
        } else {
            holder.menuButton.setVisibility(View.VISIBLE);
            holder.checkBox.setVisibility(View.GONE);
        }

        //check if project is visible
        if (track.isVisible()) {
            holder.rowLayout.setEnabled(false);
            holder.checkBox.setEnabled(false);
        } else {
            holder.rowLayout.setEnabled(true);
            holder.checkBox.setEnabled(true);
        }

        // Set all events
        holder.rowLayout.setOnClickListener(v -> onItemClick(sceneId, holder, v));
        holder.rowLayout.setLongClickable(true);
        holder.rowLayout.setOnLongClickListener(v -> onItemLongClick(holder, v));
        holder.menuButton.setOnClickListener(v -> onOverflowClick(sceneId, holder, v));

        // Attached after setChecked so only user taps and performClick reach onCheckChanged.
        holder.checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> onCheckChanged(sceneId, buttonView, isChecked));

        // One-shot flag set on a fresh copy: it flashes once after layout and is cleared so later
        // binds don't flash again.
        if (track.isSelected()) {
            holder.rowLayout.post(() -> flashHighlight(holder));
            track.setSelected(false);
        }
        // Ticks the long-pressed row through performClick so the selection listener counts it,
        // then clears the flag so it fires only once.
        if (position == pendingPosition) {
            holder.checkBox.performClick();
            pendingPosition = -1;
        }
    }

    /**
     * Handle track click from the <code>RecyclerView</code>
     *
     * @param sceneId track ID of the clicked row
     */
    private void onItemClick(int sceneId, TrackViewHolder holder, View view) {
        // Bubble up to fragment
        if (selectionListener != null && !selectionMode) {
            selectionListener.onItemClicked(indexOfTrack(sceneId));
        }

        if (selectionMode) {
            // In selection mode a row tap toggles its box, which goes through onCheckChanged.
            holder.checkBox.performClick();
        }
    }

    /**
     * Handle long track click from the <code>RecyclerView</code>
     *
     * @param holder ViewHolder object for the row
     * @param view   Touched view
     */
    private boolean onItemLongClick(TrackViewHolder holder, View view) {
        if (!selectionMode) {
            ListViewModel model = fragment.getProjectViewModel();
            if (model != null) {
                view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                model.setVisible(true);
                // The stored value is compared against bind positions in onBindViewHolder.
                pendingPosition = holder.getAdapterPosition();
            }
        }
        // Returning true reports the long press as consumed.
        return true;
    }

    /**
     * Handle (overflow) menu icon click from the <code>RecyclerView</code>
     *
     * @param sceneId track ID of the row
     * @param holder     ViewHolder object for the row
     * @param view       Touched view
     */
    private void onOverflowClick(int sceneId, TrackViewHolder holder, View view) {
        showPopupMenu(indexOfTrack(sceneId), view, holder);
    }

    /**
     * Handle the change check box checked from row
     *
     * @param sceneId   Variable for track ID that is checked
     * @param buttons Variable for check box
     * @param checked Variable for check box status - True: Checked, False: Unchecked
     */
    private void onCheckChanged(int sceneId, CompoundButton buttons, boolean checked) {
        // The position is resolved from the scene ID at event time; an ID no longer in tracks
        // gives -1, and set then throws.
        checkedStates.set(indexOfTrack(sceneId), checked);  // Add/Remove track to checked set
        if (selectionListener != null) {
            selectionListener.onSelectionChanged(1, checked);
        }
    }

    /**
     * Animates touch feedback to imply the long-pressed item was selected. Only the row's
     * background is pressed: a touch sent to the row would cancel a real tap on it.
     */
    private static void flashHighlight(TrackViewHolder holder) {
        Drawable background = holder.rowLayout.getBackground();
        background.setState(new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled});
        holder.rowLayout.postDelayed(() -> background.setState(holder.rowLayout.getDrawableState()),
                ViewConfiguration.getLongPressTimeout() / 2);
    }

    /**
     * Adds the Popup Menu to the specific item from the <code>RecyclerView</code>
     *
     * @param index Variable that refers to rows in the <code>RecyclerView</code>
     * @param view  Anchor view for the popup
     */
    @SuppressLint("InflateParams")
    private void showPopupMenu(int index, View view, TrackViewHolder holder) {
        Scene track = tracks.get(index);
        int sceneId = track.getSceneId();
        // Tutorial projects cannot be copied or renamed, so those entries are hidden.
        boolean isTutorial = ProjectManager.getInstance().isTutorialProject(track.getSceneId());

        LayoutInflater inflater = LayoutInflater.from(context);
        View menu = inflater.inflate(ResourceIds.Mipmap.mipmap_M1, null);

        TextView nameButton = menu.findViewById(ResourceIds.Layout2.layout_t8);
        TextView deleteButton = menu.findViewById(ResourceIds.Layout2.layout_v8);
        TextView copyButton = menu.findViewById(ResourceIds.Layout2.layout_u8);
        TextView flagButton = menu.findViewById(ResourceIds.Layout2.layout_w8);
        if (isTutorial) {
            copyButton.setVisibility(View.GONE);
            nameButton.setVisibility(View.GONE);
        }

        if (track.isEnabled()) {
            flagButton.setText(context.getString(ResourceIds.String.string_q8));
        } else {
            flagButton.setText(context.getString(ResourceIds.String.string_o8));
        }

        // Set all events
        nameButton.setOnClickListener(v -> onRenameClick(view, sceneId, v));
        deleteButton.setOnClickListener(v -> onDeleteClick(sceneId, track, view, v));

        // While a copy of this project is running, copy and delete stay disabled.
        if (track.isVisible()) {
            copyButton.setEnabled(false);
            deleteButton.setEnabled(false);
            holder.checkBox.setEnabled(false);
            holder.rowLayout.setEnabled(false);
        }

        // Passes the scene ID, and the delete entry as the second button to
        // disable during the copy.
        copyButton.setOnClickListener(new PopupActionListener(this, track, copyButton, deleteButton, holder, sceneId));
        flagButton.setOnClickListener(v -> toggleFavorite(track, sceneId, v));

        popupWindow = new PopupWindow(context);
        popupWindow.setBackgroundDrawable(null);
        popupWindow.setContentView(menu);
        popupWindow.setOutsideTouchable(true);
        // Outside-touchable plus focusable lets a tap outside the popup dismiss it.
        popupWindow.setFocusable(true);

        // A MeasureSpec of 0 is UNSPECIFIED, so the menu reports its natural size; the window
        // needs that size set explicitly.
        menu.measure(0, 0);
        int popupWidth = menu.getMeasuredWidth();
        int popupHeight = menu.getMeasuredHeight();

        popupWindow.setWidth(popupWidth);
        popupWindow.setHeight(popupHeight);

        int[] location = new int[2];
        view.getLocationInWindow(location);
        // Places the popup's right edge at the anchor's left edge, top-aligned. For example, an
        // anchor at x=900 with a width of 300 gives x=600.
        int x = location[0] - popupWidth;
        int y = location[1];
        popupWindow.showAtLocation(view, Gravity.NO_GRAVITY, x, y);
    }

    /**
     * Lookup track by ID and return an index inside <code>tracks</code> List
     *
     * @param sceneId Track ID to lookup
     */
    protected int indexOfTrack(int sceneId) {
        // Linear scan by scene ID; returns -1 when the ID is absent.
        for (int i = 0; i < tracks.size(); i++) {
            if (tracks.get(i).getSceneId() == sceneId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Get all checked tracks of track list
     *
     * @return Return a list of the checked tracks
     */
    public List<Scene> getSelectedTracks() {
        List<Scene> selected = new ArrayList<>();
        // Walks checkedStates, so the result is only meaningful while it is parallel to tracks,
        // that is, in selection mode.
        for (int i = 0; i < checkedStates.size(); i++) {
            if (checkedStates.get(i))
                selected.add(tracks.get(i));
        }
        return selected;
    }

    /**
     * Has any unflagged project
     *
     * @return True if any checked project is not flagged
     */
    public boolean hasUnflaggedSelected() {
        for (Scene track : getSelectedTracks()) {
            if (!track.isEnabled()) return true;
        }
        return false;
    }

    /**
     * Sets the <code>SelectionListener</code> for the <code>RecyclerView</code>
     *
     * @param selectionListener Selection Listener to be used for manual track clicks
     */
    public void setSelectionListener(/* Selection Listener to be attached */SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    /**
     * Updates <code>tracks</code> for <code>TrackListAdapter</code> object
     *
     * @param tracks List of tracks to be used
     */
    public void setTracks(List<Scene> tracks) {
        this.tracks = tracks;
    }

    /**
     * Launch dialog to confirm deletion of track and delete track
     *
     * @param selectedTracks List containing to be deleted
     * @param anchor         Anchor view
     */
    @SuppressLint({"InflateParams", "NotifyDataSetChanged"})
    public void showDeleteDialog(View anchor, List<Scene> selectedTracks) {
        // Stops at the first project that shows a cloud error, and then nothing is deleted.
        if (!confirmDeletable(selectedTracks)) {
            return;
        }

        new DialogNormal<>()
                .setTitle(ResourceIds.String.string_g2)
                .setMessage(ResourceIds.String.string_f2)
                .setCancelButton(null)
                .setOkButton(ResourceIds.String.string_m2, (dialog, v) -> onDeleteConfirmed(selectedTracks, dialog, v))
                .show();
    }

    private boolean confirmDeletable(List<Scene> selectedTracks) {
        // A null or empty list counts as deletable.
        if (selectedTracks != null && selectedTracks.size() > 0) {
            for (Scene track : selectedTracks) {
                if (!ErrorDialogHelper.checkAndShowCloudError(track.getSceneId(), ErrorType.ERROR_DELETE, fragment.getParentFragmentManager())) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean onDeleteConfirmed(List<Scene> selectedTracks, DialogNormal dialog, View button) {
        // Delete selected
        TaskExecutor.getInstance().execute(() -> removeTracksFromLibrary(selectedTracks));

        // removeAll matches by Scene.equals.
        tracks.removeAll(selectedTracks);

        if (tracks.size() == 0) {
            // Show hint to users if track list is empty
            fragment.updateEmptyView();
        }

        if (selectionMode) {
            // Return to normal state
            fragment.clearSelectionState();
        } else {
            // Update list
            notifyDataSetChanged();
        }
        return false;
    }

    private void removeTracksFromLibrary(List<Scene> selectedTracks) {
        // Delete selected
        ProjectManager projectManager = ProjectManager.getInstanceForContext(context);
        for (Scene track : selectedTracks) {
            // One tutorial-deletion event is logged per tutorial project removed.
            if (TutorialHelper.isStepAvailable(track.getSceneId())) {
                AnalyticsEvents.logTutorialProjectDeleted(context);
            }
            // The project record is deleted first, then its track directory on disk.
            projectManager.deleteProject(track.getSceneId(), track.getIndex());
            // Track files are deleted as well
            MusicLibraryUtil.deleteRecursively(MusicLibraryUtil.getTrackRootDir(track.getSceneId()));
        }
    }


    private void onDeleteClick(int sceneId, Scene track, View anchor, View view) {
        // Deletion is blocked while high-quality recovery is running for this project; the popup
        // stays open after the toast.
        if ((HighQualitySettings.getInstance().containsTrack(sceneId) &&
                HighQualityServiceManager.isRecovering())) {
            ViewUtil.showShortToastRes(context, ResourceIds.String.string_Rb);
            return;
        }
        dismissPopup(popupWindow);
        List<Scene> list = new ArrayList<>();
        list.add(track);
        showDeleteDialog(anchor, list);
    }

    private void dismissPopup(PopupWindow popupWindow) {
        // Relies on showPopupMenu having created popupWindow before any popup entry can be tapped.
        popupWindow.dismiss();
    }

    private void onRenameClick(View anchor, int sceneId, View view) {
        dismissPopup(popupWindow);
        // The list index is resolved now and used later by showRenameDialog.
        scheduleRenameDialog(anchor, indexOfTrack(sceneId));
    }

    /**
     * Launch Rename dialog for the selected track and rename track
     *
     * @param anchor Anchor view
     * @param index  Index of track to be renamed
     */
    @SuppressLint("InflateParams")
    private void scheduleRenameDialog(View anchor, final int index) {
        TaskExecutor.getInstance().execute(() -> showRenameDialog(index));
    }

    private void toggleFavorite(Scene track, int sceneId, View view) {
        // Toggled in memory first so the redraw shows the new state, while saving runs in the
        // background.
        track.setEnabled(!track.isEnabled());

        // Update list
        notifyItemChanged(indexOfTrack(sceneId));

        // Dismiss popup
        dismissPopup(popupWindow);

        TaskExecutor.getInstance().execute(() -> saveFavoriteFlag(track));
        // The analytics flag is 1 for starred and 2 for unstarred, while the stored flag in
        // saveFavoriteFlag is 1 or 0.
        int flag = track.isEnabled() ? 1 : 2;
        AnalyticsEvents.logProjectStarUpdated(context, flag);
    }

    private void saveFavoriteFlag(Scene track) {
        settings.setProjectFlag(track.getSceneId(), track.isEnabled() ? 1 : 0);
    }

    /**
     * Static entry point used by PopupActionListener to reach the private startDuplicate.
     */
    public static void dispatchDuplicate(TrackListAdapter adapter, Scene track, TextView copyButton, TextView deleteButton,
                                         TrackViewHolder holder, int sceneId, View main) {
        adapter.startDuplicate(track, copyButton, deleteButton, holder, sceneId, main);
    }

    /**
     * Duplicate Current project
     *
     * @param track  Project to be duplicated
     * @param sceneId  ID of the project to be duplicated
     */
    private void startDuplicate(Scene track, TextView copyButton, TextView deleteButton,
                                TrackViewHolder holder, int sceneId, View main) {
        // The popup is dismissed before the checks, so a failed check leaves no popup open.
        dismissPopup(popupWindow);

        // Each check below returns before any state is changed, so no cleanup is needed on these
        // paths.
        if (!MusicLibraryUtil.checkInternalStorageThreshold()) {
            return;
        }

        if (!ErrorDialogHelper.checkAndShowCloudError(track.getSceneId(), ErrorType.ERROR_COPY, fragment.getParentFragmentManager())) {
            return;
        }

        // Displays an error dialog if the project title length is over the limit.
        if (CommonDialogs.showIfExceedsLength(track.getTitle(), ResourceIds.String.string_M2)) {
            return;
        }
        ProjectManager projectManager = ProjectManager.getInstanceForContext(context);
        AtomicReference<Scene> newProject = new AtomicReference<>();

        // Marks the source as busy and disables every control that could act on it;
        // onBindViewHolder and showPopupMenu also honour isVisible.
        track.setVisible(true);
        copyButton.setEnabled(false);
        deleteButton.setEnabled(false);
        holder.checkBox.setEnabled(false);
        holder.rowLayout.setEnabled(false);

        Runnable callback = () -> onDuplicateFinished(track, copyButton, deleteButton, holder, newProject, projectManager);
        DuplicateTask task = new DuplicateTask(this, track.getTitle(), projectManager, newProject, sceneId);
        try {
            ThreadHelper.runInBackgroundThen(task, callback);
        } catch (Exception e) {
            if (track.isVisible()) {
                track.setVisible(false);
            }
        }
    }

    private void onDuplicateFinished(Scene track, TextView copyButton, TextView deleteButton,
                                     TrackViewHolder holder, AtomicReference newProject,
                                     ProjectManager projectManager) {
        // Controls are re-enabled whether or not the copy succeeded.
        track.setVisible(false);
        copyButton.setEnabled(true);
        deleteButton.setEnabled(true);
        holder.checkBox.setEnabled(true);
        holder.rowLayout.setEnabled(true);
        if (newProject.get() != null) {
            // Shows the flash effect
            ((Scene) newProject.get()).setSelected(true);
            // Adding a new row in the list
            if (tracks != null && tracks.size() > 0) {
                // The copy is inserted only when its getIndex matches the first row's.
                if (((Scene) newProject.get()).getIndex() == tracks.get(0).getIndex()) {
                    // Only add the project to the list if the sorting is correct
                    tracks.add(0, (Scene) newProject.get());
                    // Inserted at 0, then sortAdapter moves it to its sorted place.
                    ProjectManagerFragment.SortOrder.sortAdapter(this, true);
                    for (int i = 0; i < tracks.size(); i++) {
                        // The copy's title was made unique in DuplicateTask, so the first title
                        // match is the new row; a false entry is inserted at that position to keep
                        // checkedStates parallel.
                        if (TextUtils.equals(tracks.get(i).getTitle(), ((Scene) newProject.get()).getTitle())) {
                            // The <= allows appending when the copy sorts to the end.
                            if (i <= checkedStates.size()) {
                                // Adding the checkedState when the new Project is copied
                                checkedStates.add(i, false);
                                break;
                            }
                        }
                    }
                    // The current project becomes whatever row sorts first, which is not
                    // necessarily the copy.
                    projectManager.setProjectId(tracks.get(0).getSceneId());
                }
            }
        }
    }


    /**
     * Rename selected track
     *
     * @param index Index of track to be renamed
     */
    private void showRenameDialog(int index) {
        Scene track = tracks.get(index);
        DialogNormal dialog = new DialogNormal<>();
        dialog.setTitle(ResourceIds.String.string_p8)
                .setMessage(ResourceIds.String.string_h0)
                .setInputText(track.getTitle(), ProjectManagerFragment.createNameWatcher(dialog, track.getTitle()))
                .setMaxInputLength(context.getResources().getInteger(ResourceIds.Menu.menu_a))
                .setCancelButton(null)
                .setOkButton(null, (d, v) -> onRenameConfirmed(track, d, v))
                .show();
    }

    private boolean onRenameConfirmed(Scene track, DialogNormal dialog, View button) {
        String value = dialog.getInputText().trim();
        // An unchanged trimmed title does nothing: no save, no resort and no redraw.
        if (value == null || !value.equals(track.getTitle())) {
            // Saved in the background; the in-memory title is updated at once so sorting uses it.
            TaskExecutor.getInstance().execute(() -> saveTrackName(track, value));
            track.setTitle(value);
            ProjectManagerFragment.SortOrder.sortAdapter(this, false);
            // A rename can move the row, so its position is found again by ID after sorting.
            int position = indexOfTrack(track.getSceneId());
            notifyItemChanged(position);
        }
        return false;
    }

    private void saveTrackName(Scene track, String name) {
        settings.setProjectName(track.getSceneId(), name);
    }


    /**
     * Enable selection mode for multi-deletion
     */
    @SuppressLint("NotifyDataSetChanged")
    public void setSelectionMode(boolean enabled) {
        selectionMode = enabled;
        // Entering selection mode refills checkedStates with one false per track. Leaving it only
        // drops the pending row and keeps the old values.
        if (selectionMode) {
            // Enabling multiple deletions
            checkedStates.clear();
            for (int i = 0; i < tracks.size(); i++) {
                checkedStates.add(Boolean.FALSE);
            }
        } else {
            // Disabling multiple deletions
            pendingPosition = -1;
        }
        // Every row switches between the menu and the checkbox, so all rows must rebind.
        notifyDataSetChanged();
    }

    /**
     * Update attributes of project's flag
     *
     * @param isChecked New flag value for the checked projects
     */
    public void setSelectedFlags(boolean isChecked) {
        // A snapshot is taken before clearSelectionState, and it is used both for saving and for
        // the in-memory update.
        List<Scene> selected = getSelectedTracks();
        TaskExecutor.getInstance().execute(() -> setTrackFlags(selected, isChecked));
        for (Scene track : selected) {
            track.setEnabled(isChecked);
        }
        fragment.clearSelectionState();
    }

    private void setTrackFlags(List selected, boolean isChecked) {
        for (Scene track : (List<Scene>) selected) {
            settings.setProjectFlag(track.getSceneId(), isChecked ? 1 : 0);
        }
    }

    /**
     * Base for background tasks that carry a name; run is empty, so subclasses can call super.run.
     */
    static class NamedRunnable implements Runnable {
        protected String name;

        public NamedRunnable(String name) {
            this.name = name;
        }

        @Override
        public void run() {
        }

    }
}
