/*
 * Lists the user's audio or video projects as Scene entries, with two tabs, a stored sort order, a
 * multi-select mode for flagging or deleting entries, a dialog that creates a project, and a zip
 * restore shown with a progress dialog. Project lists arrive from ListViewModel's itemList
 * LiveData, pass to TrackListAdapter, and are sorted in place by SortOrder.sortAdapter using the
 * stored order. Work that touches the repository runs through ThreadHelper.runInBackgroundThen. An
 * AtomicReference carries the found Scene from the background step to the UI step, which inserts
 * it and starts the next activity. The tab, menu and activity-launch paths share
 * audioPageStartTime and videoPageStartTime to time screen views for AnalyticsEvents.
 */
package jp.co.draratro.mc.musicpro.ui;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import jp.co.draratro.mc.musicpro.MusicProApp;
import jp.co.draratro.mc.musicpro.ResourceIds;
import jp.co.draratro.mc.musicpro.adapter.TrackListAdapter;
import jp.co.draratro.mc.musicpro.base.BaseDataBindingFragment;
import jp.co.draratro.mc.musicpro.base.ViewModelFactory;
import jp.co.draratro.mc.musicpro.data.ContentPreferences;
import jp.co.draratro.mc.musicpro.data.ProjectManager;
import jp.co.draratro.mc.musicpro.data.ProjectStore;
import jp.co.draratro.mc.musicpro.data.Scene;
import jp.co.draratro.mc.musicpro.databinding.ListScreenBinding;
import jp.co.draratro.mc.musicpro.idd.AnalyticsEvents;
import jp.co.draratro.mc.musicpro.setting.PreferenceStore;
import jp.co.draratro.mc.musicpro.setting.SettingsPreferences;
import jp.co.draratro.mc.musicpro.transfer.TransferViewModel;
import jp.co.draratro.mc.musicpro.transfer.ZipTransfer;
import jp.co.draratro.mc.musicpro.tutorial.TutorialHelper;
import jp.co.draratro.mc.musicpro.ui.dialog.DialogNormal;
import jp.co.draratro.mc.musicpro.ui.dialog.TwoOptionDialog;
import jp.co.draratro.mc.musicpro.ui.dialog.ViewDialog;
import jp.co.draratro.mc.musicpro.ui.viewmodel.ListViewModel;
import jp.co.draratro.mc.musicpro.util.AppUtils;
import jp.co.draratro.mc.musicpro.util.AudioExporter;
import jp.co.draratro.mc.musicpro.util.LogUtils;
import jp.co.draratro.mc.musicpro.util.MainHandler;
import jp.co.draratro.mc.musicpro.util.TaskExecutor;
import jp.co.draratro.mc.musicpro.util.ThreadHelper;
import jp.co.draratro.mc.musicpro.util.ViewUtil;

public class ProjectManagerFragment extends BaseDataBindingFragment<ListScreenBinding, ListViewModel, ProjectManagerActivity> {
    private static final String TAG = "B3";

    /**
     * Holds the entries for the current tab. onProjectsChanged swaps in the view model's list and
     * hands it to the adapter, while openRecordingActivity and onTutorialProjectCreated insert at
     * index 0. Click positions reported by the adapter are used directly as indexes into this
     * list.
     */
    private List<Scene> projects;
    private ProjectManager projectRepository;
    private TrackListAdapter adapter;
    /**
     * Start of viewing the video tab in milliseconds, or 0 when that tab is not being timed.
     * trackPageTime starts it. trackPageTime, openVideoActivity and openRecordingActivity reset it
     * to 0 after logging a transition away from the video list.
     */
    private long videoPageStartTime = 0;
    /**
     * Same as the video timer for the audio tab. trackPageTime, openRecordingActivity and
     * openSelectedProject reset it to 0 after logging.
     */
    private long audioPageStartTime = 0;

    /**
     * View model that imports a zip in startRestore and stops it in cancelRestore.
     */
    private TransferViewModel projectRestorer;
    /**
     * Restore progress dialog. It is dismissed at 100 percent, on failure, on completion, on
     * cancel, and when removable media is ejected mid-restore.
     */
    private ViewDialog progressDialog;
    private TextView progressText;

    /**
     * Built on demand by showSourceDialog and dropped by clearSourceDialog after either option, so
     * each choice leads to a fresh dialog next time.
     */
    private TwoOptionDialog sourceDialog;
    private ProgressBar progressBar;
    /**
     * Mirrors the view model's visibility flag through onSelectionModeChanged, and is passed to
     * updateTabs so the tab buttons match selection mode.
     */
    private boolean selectionMode;
    /**
     * Number of selected entries, kept by onSelectionChanged and floored at 0. It is reset to 0 on
     * entering selection mode.
     */
    private int selectedCount;

    /**
     * Built once in setupObservers and given to each new source dialog. It reaches the fragment
     * only through a weak reference.
     */
    private TwoOptionDialog.OptionListener dialogListener;
    /**
     * TYPE_AUDIO or TYPE_VIDEO for the project about to be created. The source dialog options set
     * it. It is then read for the default name, the repository preparation, the lookup and the
     * choice of activity to start.
     */
    private int mediaType;

    /**
     * True when the restore URI path lacks the substring "primary". Together with restoring, it
     * arms mediaEjectReceiver.
     */
    private boolean restoringFromSdCard;
    /**
     * True from restoreProject until the import reports failure, completion or 100 percent, or an
     * eject stops it.
     */
    private boolean restoring;

    /**
     * Tab identifiers. These are also the values ContentPreferences stores as the current project
     * list type and the values passed to loadItemListInBackground.
     */
    public static final int TYPE_AUDIO = 0;
    public static final int TYPE_VIDEO = 1;

    /**
     * Dialog shown after a restore reaches 100 percent. The field is checked so the dialog is not
     * shown twice.
     */
    private ViewDialog restoreCompleteDialog;
    /**
     * Set true just before showRestoreCompleteDialog at 100 percent and cleared once that dialog
     * is actually shown, so onResume shows it if the state was saved at the time.
     */
    private boolean showCompleteOnResume;

    // Stops a running restore from removable storage when the media is ejected
    private final BroadcastReceiver mediaEjectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only ACTION_MEDIA_EJECT is registered, so any non-null action here is an eject of a
            // file-scheme volume.
            String action = intent.getAction();
            if(action == null) {
                return;
            }
            // Acts only while a restore from removable storage is running and its dialog exists.
            // Both static ZipTransfer flags are set to stop the copy, and clearing restoring makes
            // a repeated eject broadcast do nothing.
            if (restoringFromSdCard && progressDialog != null && restoring) {
                ZipTransfer.setPaused(true);
                ZipTransfer.setCancelled(true);
                restoring = false;
                progressDialog.dismissAllowingStateLoss();
                // The notice has a single OK button, and no click handler is passed for it.
                DialogNormal dialog = new DialogNormal();
                dialog.setMessage(ResourceIds.String.restoreInterrupted)
                        .setOkButton(null)
                        .show();

            }
        }
    };

    // Helper method to create an audio project
    private boolean createProjectFromDialog(DialogNormal dialog, View view) {
        // The returned flag stays false on every path. The project is opened later by the
        // UI-thread step, not through this value.
        boolean isVoiceRecOpened = false;
        // Repository preparation runs before the background lookup. For audio the next file number
        // goes to setMonitorVolumeStored; for video the recording file count goes to
        // setRecordingQuality.
        if (this.mediaType == TYPE_AUDIO) {
            int projectNumber = this.projectRepository.getNextFileNumber(true);

            projectRepository.setMonitorVolumeStored(projectNumber);
        } else {
            int recCount = this.projectRepository.getRecordingFileCount(true);

            projectRepository.setRecordingQuality(recCount);
        }

        // Carries the Scene from createProjectRecord on the background thread to
        // openRecordingActivity on the UI thread. It stays null if findProject returns null, and
        // openRecordingActivity then does nothing.
        AtomicReference<Scene> projectRef = new AtomicReference<>();
        ThreadHelper.runInBackgroundThen(
                // background thread
                () -> createProjectRecord(dialog, projectRef),

                // UI thread
                () -> openRecordingActivity(projectRef)
        );
        return isVoiceRecOpened;
    }

    private void dismissRestoreCompleteDialog(View v) {
        restoreCompleteDialog.dismissAllowingStateLoss();
    }

    /**
     * Closes the progress dialog before asking the view model to cancel the import.
     */
    private void cancelRestore(View v) {
        progressDialog.dismissAllowingStateLoss();
        projectRestorer.cancelRestore();
    }

    public static ProjectManagerFragment newInstance() {
        return new ProjectManagerFragment();
    }

    /**
     * Starts the timer for the shown tab if it is idle, and logs the time spent on the other tab
     * if that tab was being timed. Example: with videoPageStartTime at 2000 and the audio timer
     * idle, switching to audio at 5000 sets audioPageStartTime to 5000. It then logs
     * video_list_page to audio_list_page with 3000 ms and resets videoPageStartTime to 0. A repeat
     * call for the same tab changes nothing.
     */
    private void trackPageTime(int listType) {
        final boolean isAudio = listType == TYPE_AUDIO;

        if (isAudio) {
            if (audioPageStartTime == 0) {
                audioPageStartTime = System.currentTimeMillis();
            }
            if (videoPageStartTime != 0) {
                AnalyticsEvents.logScreenChanged("video_list_page", "audio_list_page", System.currentTimeMillis() - videoPageStartTime);
                videoPageStartTime = 0;
            }
        } else {
            if (videoPageStartTime == 0) {
                videoPageStartTime = System.currentTimeMillis();
            }
            if (audioPageStartTime != 0) {
                AnalyticsEvents.logScreenChanged("audio_list_page", "video_list_page", System.currentTimeMillis() - audioPageStartTime);
                audioPageStartTime = 0;
            }
        }
    }

    /**
     * The delete button follows enabled. When enabled, exactly one flag icon shows: firstImage if
     * any selected entry is unflagged, thirdImage if none are. Both icons are hidden when
     * disabled, for example when nothing is selected.
     */
    private void setControlsEnabled(boolean enabled) {
        binding.secondImage.setEnabled(enabled);

        boolean hasUnstarred = adapter.hasUnflaggedSelected();
        binding.firstImage.setVisibility(hasUnstarred && enabled ? View.VISIBLE : View.GONE);
        binding.thirdImage.setVisibility(!hasUnstarred && enabled ? View.VISIBLE : View.GONE);
    }

    /**
     * Sort orders are stored through PreferenceStore, and sortAdapter applies the stored one.
     */
    public enum SortOrder {
        DATE_NEW,
        DATE_OLD,
        NAME_AES,
        NAME_DES;

        // Case-insensitive order, ties broken case-sensitively
        public static int compareName(String first, String second) {
            // Example: "apple" and "Apple" tie when case is ignored, so compareTo decides and
            // "Apple" sorts first because 'A' precedes 'a'. Two identical titles return 0.
            int result = first.compareToIgnoreCase(second);
            return result == 0 ? first.compareTo(second) : result;
        }

        /**
         * Reads the stored value through a new PreferenceStore on each call.
         */
        public static SortOrder getOrder() {
            PreferenceStore store = new PreferenceStore(MusicProApp.getAppContext());
            return store.getProjectSort();
        }

        public static void setOrder(SortOrder order) {
            PreferenceStore store = new PreferenceStore(MusicProApp.getAppContext());
            store.setProjectSort(order);
        }

        /**
         * Sorts adapter.tracks in place by the stored order, pins the tutorial project first under
         * one condition, then refreshes the whole list. It returns quietly when the adapter or its
         * list is null. With isRedraw it also scrolls so the newest entry is visible in either
         * date order.
         */
        @SuppressLint("NotifyDataSetChanged")
        public static void sortAdapter(TrackListAdapter adapter, boolean isRedraw) {
            if (adapter == null) {
                return;
            }
            List<Scene> populars = new ArrayList<>();

            List<Scene> projects = adapter.tracks;
            if (projects == null) {
                return;
            }
            SortOrder order = getOrder();
            if (order == DATE_NEW) {
                // New - Old
                Collections.sort(projects, (o1, o2) -> {
                    // Higher scene id comes first, so ids 3, 7, 5 become 7, 5, 3. DATE_OLD
                    // reverses this.
                    return o2.getSceneId() - o1.getSceneId();
                });
            } else if (order == DATE_OLD) {
                // Old - New
                Collections.sort(projects, (o1, o2) -> {
                    return o1.getSceneId() - o2.getSceneId();
                });
            } else if (order == NAME_AES) {
                // A -> Z
                Collections.sort(projects, (o1, o2) -> {
                    // Uses compareName for A to Z. NAME_DES swaps the arguments to get Z to A.
                    return compareName(o1.getTitle(), o2.getTitle());
                });
            } else if (order == NAME_DES) {
                // Z -> A
                Collections.sort(projects, (o1, o2) -> {
                    return compareName(o2.getTitle(), o1.getTitle());
                });
            }
            // The pin runs only when there is more than one entry and the first sorted entry has
            // index 0. The first entry that ProjectManager reports as the tutorial moves to the
            // front, and the rest keep their sorted order: [A, T, B] with T the tutorial becomes
            // [T, A, B].
            if (projects.size() > 1 && (projects.get(0).getIndex() == 0)) {
                for (int i = 0; i < projects.size(); i++) { // move the tutorial project to the top
                    if (ProjectManager.getInstance().isTutorialProject(projects.get(i).getSceneId())) {
                        populars.add(projects.get(i));
                        projects.remove(i);
                        break;
                    }
                }
                for (int i = 0; i < projects.size(); i++) {
                    populars.add(projects.get(i));
                }
                // The list is refilled rather than replaced, so the same list object that the
                // adapter holds ends up reordered.
                projects.clear();
                projects.addAll(populars);
                populars.clear();
            }

            adapter.notifyDataSetChanged();

            // With DATE_NEW the newest entry is at position 0. With DATE_OLD it is last, hence the
            // scroll to getItemCount() - 1. Name orders leave the scroll position alone.
            if (isRedraw) {
                if (order == DATE_NEW) {
                    adapter.fragment.binding.itemList.scrollToPosition(0);
                } else if (order == DATE_OLD && adapter.getItemCount() > 0) {
                    adapter.fragment.binding.itemList.scrollToPosition(adapter.getItemCount() - 1);
                }
            }
        }

    }

    private void showRestoreCompleteDialog() {
        // Returns early if the dialog is already added, so a second call from onResume or from
        // progress does not stack another copy.
        if (restoreCompleteDialog != null && restoreCompleteDialog.isAdded()) {
            LogUtils.warn("restore complete dialog is already showing");
            return;
        }

        // The activity comes from AppUtils.getActivity and is cast to AppCompatActivity to get its
        // support FragmentManager.
        AppCompatActivity activity = (AppCompatActivity) AppUtils.getActivity();
        FragmentManager fm = activity.getSupportFragmentManager();
        View dialogView = LayoutInflater.from(AppUtils.getActivity()).inflate(ResourceIds.Mipmap.restoreCompleteDialog, null);
        restoreCompleteDialog = new ViewDialog(dialogView, ResourceIds.Drawable2.dialogWidth, ResourceIds.Drawable2.completeDialogHeight);
        restoreCompleteDialog.setAltTheme(true);
        // When fm.isStateSaved() is true the dialog is built but not shown, and showCompleteOnResume keeps
        // the value the caller set, so onResume tries again. The view setup below runs either way,
        // because it works on the inflated view, not on the shown dialog.
        if(!fm.isStateSaved()) {
            showCompleteOnResume = false;
            restoreCompleteDialog.show(fm, ViewDialog.TAG);
        }

        TextView title = dialogView.findViewById(ResourceIds.Layout2.completeTitle);
        TextView extra = dialogView.findViewById(ResourceIds.Layout2.completeMessage);
        // Both branches hide the extra header and footer. Only the exclusive branch keeps and
        // fills the message text, so the other branch leaves just the title and the OK button.
        if(AppUtils.isMusicProExclusive()) {
            dialogView.findViewById(ResourceIds.Layout2.completeExtraHeader).setVisibility(View.GONE);
            dialogView.findViewById(ResourceIds.Layout2.completeExtraFooter).setVisibility(View.GONE);
            extra.setText(AppUtils.getFormattedString(ResourceIds.String.restoreCompleteExtra));
        } else {
            dialogView.findViewById(ResourceIds.Layout2.completeExtraHeader).setVisibility(View.GONE);
            dialogView.findViewById(ResourceIds.Layout2.completeMessage).setVisibility(View.GONE);
            dialogView.findViewById(ResourceIds.Layout2.completeExtraFooter).setVisibility(View.GONE);
        }
        title.setText(AppUtils.getFormattedString(ResourceIds.String.restoreCompleteTitle));

        // OK only dismisses the dialog. The list was already reloaded when progress reached 100.
        dialogView.findViewById(ResourceIds.Layout2.completeOkButton).setOnClickListener(v -> dismissRestoreCompleteDialog(v));
    }

    /**
     * Callers pass the selection-mode flag as enabled. In selection mode only the current tab's
     * button stays enabled in the active colour, and the other is disabled and inactive. Otherwise
     * both buttons are enabled and active. Example: the video tab in selection mode disables
     * secondButton with tabInactive. The thick active bar goes under divider for audio or
     * footerView for video, and the other gets the thin inactive one. trackPageTime runs on every
     * call.
     */
    private void updateTabs(int listType, boolean enabled) {
        final boolean isAudio = listType == TYPE_AUDIO;
        final boolean isVideo = !isAudio;

        trackPageTime(listType);

        if (enabled) {
            binding.secondButton.setEnabled(isAudio);
            binding.secondButton.setTextColor(AppUtils.getColor(isAudio ? ResourceIds.Dimen.tabActive : ResourceIds.Dimen.tabInactive));
            binding.thirdButton.setEnabled(isVideo);
            binding.thirdButton.setTextColor(AppUtils.getColor(isVideo ? ResourceIds.Dimen.tabActive : ResourceIds.Dimen.tabInactive));
        } else {
            binding.secondButton.setEnabled(true);
            binding.secondButton.setTextColor(AppUtils.getColor(ResourceIds.Dimen.tabActive));
            binding.thirdButton.setEnabled(true);
            binding.thirdButton.setTextColor(AppUtils.getColor(ResourceIds.Dimen.tabActive));
        }
        int thinIndicatorHeight = getResources().getDimensionPixelSize(ResourceIds.Drawable2.tabIndicatorThin);
        int thickIndicatorHeight = getResources().getDimensionPixelSize(ResourceIds.Drawable2.tabIndicatorThick);
        binding.divider.setBackgroundResource(isAudio ? ResourceIds.Dimen.tabActive : ResourceIds.Dimen.tabInactive);
        ViewUtil.setViewHeight(binding.divider, isAudio ? thickIndicatorHeight : thinIndicatorHeight);

        binding.footerView.setBackgroundResource(isVideo ? ResourceIds.Dimen.tabActive : ResourceIds.Dimen.tabInactive);
        ViewUtil.setViewHeight(binding.footerView, isVideo ? thickIndicatorHeight : thinIndicatorHeight);
    }

    private void showSourceDialog() {
        if (sourceDialog == null) {
            sourceDialog = new TwoOptionDialog();
            sourceDialog.setListener(dialogListener);
            sourceDialog.setCancelable(true);
        }

        // Only when the dialog is not already added, any leftover instance is removed with a
        // commit that tolerates state loss, and then the dialog is shown.
        if (!sourceDialog.isAdded()) {

            getParentFragmentManager().beginTransaction()
                    .remove(sourceDialog)
                    .commitAllowingStateLoss();
            sourceDialog.show(getParentFragmentManager(), TwoOptionDialog.TAG);
        }
    }

    /**
     * Built like the complete dialog. When the FragmentManager has saved state, the dialog object
     * and its views are still set up but not shown.
     */
    private void showProgressDialog() {
        if (progressDialog != null && progressDialog.isAdded()) {
            LogUtils.warn("restore progress dialog is already showing");
            return;
        }

        AppCompatActivity activity = (AppCompatActivity) AppUtils.getActivity();
        FragmentManager fm = activity.getSupportFragmentManager();
        View dialogView = LayoutInflater.from(AppUtils.getActivity()).inflate(ResourceIds.Mipmap.restoreProgressDialog, null);
        ((TextView) dialogView.findViewById(ResourceIds.Layout2.progressTitle))
                .setText(AppUtils.getFormattedString(ResourceIds.String.restoreProgressTitle));

        progressDialog = new ViewDialog(dialogView, ResourceIds.Drawable2.dialogWidth, ResourceIds.Drawable2.progressDialogHeight);
        progressDialog.setAltTheme(true);
        if (!fm.isStateSaved()) {
            progressDialog.show(fm, ViewDialog.TAG);
        }

        // progressText and progressBar come from the inflated view, so onProgress can update them
        // whether or not the dialog was shown.
        progressText = dialogView.findViewById(ResourceIds.Layout2.progressText);
        progressBar = dialogView.findViewById(ResourceIds.Layout2.progressBar);

        dialogView.findViewById(ResourceIds.Layout2.progressCancelButton).setOnClickListener(v -> cancelRestore(v));
    }

    /**
     * Eject broadcasts carry a file-scheme data URI, so the filter needs the file scheme to match
     * them. The receiver is registered in onCreateView and unregistered in onDestroyView, and
     * nothing is registered when there is no context.
     */
    private void registerMediaReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_EJECT);

        filter.addDataScheme("file");

        Context context = getContext();
        if (context != null) {
            context.registerReceiver(mediaEjectReceiver, filter);
        }
    }

    private void unregisterMediaReceiver() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, for example when registration was skipped for lack of a context. The error
        // is logged and ignored.
        try {
            Context context = getContext();
            if (context != null) {
                context.unregisterReceiver(mediaEjectReceiver);
            }
        } catch (Exception e) {
            LogUtils.error(e.getMessage());
        }
    }

    private static void sendSortAnalytics(int type) {
        AnalyticsEvents.logProjectSortTypeChanged(type);
    }

    /**
     * The analytics call runs through TaskExecutor rather than directly on the caller.
     */
    private void logSortChange(int sortOrder) {
        TaskExecutor.getInstance().execute(() -> sendSortAnalytics(sortOrder));
    }

    @Override
    public int getLayoutId() {
        return ResourceIds.Mipmap.projectManagerFragment;
    }

    /**
     * When the fragment is recreated from saved state, the view model switches selection mode off.
     */
    @Override
    public void onPostBind(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            viewModel.setVisible(false);
        }
    }

    @Override
    public int getVariableId() {
        return 6;
    }

    /**
     * Defers showNewProjectDialog through TaskExecutor. createNew true forces the video type;
     * false keeps the mediaType that the source dialog set.
     */
    @SuppressLint("InflateParams")
    public void requestNewProjectDialog(final boolean createNew) {
        TaskExecutor.getInstance().execute(() -> showNewProjectDialog(createNew));
    }

    private void showNewProjectDialog(boolean createNew) {
        if (createNew) {
            this.mediaType = TYPE_VIDEO;
        }
        DialogNormal dialog = new DialogNormal();
        // The default name depends on mediaType, so mediaType must be set before this point.
        String defineName = this.projectRepository.buildTrackName(this.mediaType);
        // The watcher checks each edit, the show listener checks the default name once, and OK
        // hands the dialog to createProjectFromDialog. A null original title means any title match
        // counts as a clash.
        dialog.setTitle(ResourceIds.String.newProjectTitle)
                .setMessage(ResourceIds.String.newProjectMessage)
                .setInputText(defineName, createNameWatcher(dialog, null))
                .setOnShowListener((d, v) -> validateProjectName(dialog,
                        ProjectStore.getInstance(MusicProApp.getAppContext()).getAllProjects(),
                        defineName,
                        null))
                .setOkButton(null, (d, v) -> createProjectFromDialog(d, v))
                .setMaxInputLength(getResources().getInteger(ResourceIds.Menu.projectNameMaxLength))
                .setCancelButton(null)
                .showWithFragment(this);
    }

    /**
     * Titles are matched exactly and case-sensitively against the trimmed input, while the
     * illegal-character check uses the raw input. A clash disables OK and shows an error, unless
     * the input equals projectTitle, the title being edited. Either way the method then returns
     * before the illegal-character check. Example: with an existing "Song 1", the input "Song 1 "
     * and a null projectTitle disables OK. A null list skips the clash check. With no problem
     * found, the normal message text is restored.
     */
    private static void validateProjectName(DialogNormal<DialogNormal> dialog,
                                            List<Scene> mAllProjects, String inputString, String projectTitle) {
        if (mAllProjects != null) {
            boolean nameTaken = false;
            for (Scene project : mAllProjects) {
                if (project.getTitle().equals(inputString.trim())) {
                    nameTaken = true;
                }
            }
            if (nameTaken) {
                if (projectTitle != null && projectTitle.equals(inputString.trim())) {
                    // We do nothing OKButton is enable because project title doesn't change
                } else {
                    dialog.okButton.setEnabled(false);
                    dialog.showInputError(ResourceIds.String.projectNameExists);
                }
                return;
            }
        }

        if (AudioExporter.containsIllegalChar(inputString)) {
            dialog.okButton.setEnabled(false);
            dialog.showInputError(ResourceIds.String.projectNameInvalid);
        } else {
            dialog.messageView.setText(ResourceIds.String.newProjectMessage);
        }
    }

    /**
     * Dropping the reference makes showSourceDialog build a new dialog with the same listener next
     * time.
     */
    private void clearSourceDialog() {
        sourceDialog.dismiss();
        sourceDialog = null;
    }

    /**
     * The project list is read once when the watcher is made, so titles added later are not
     * checked. Only afterTextChanged does any work, validating the full text after each edit.
     */
    public static TextWatcher createNameWatcher(DialogNormal<DialogNormal> dialog,
                                                String origProjectTitle) {
        List<Scene> mAllProjects = ProjectStore.getInstance(MusicProApp.getAppContext()).getAllProjects();
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                validateProjectName(dialog, mAllProjects, s.toString(), origProjectTitle);
            }
        };
    }

    /**
     * Created on first use by toggleSortPopup and reused afterwards.
     */
    private PopupWindow sortPopup;

    /**
     * The content is measured with an unspecified size and the window gets that exact size, which
     * toggleSortPopup needs in order to right-align it. Each option stores its order, re-sorts,
     * dismisses the popup and logs.
     */
    @SuppressLint({"InflateParams", "NotifyDataSetChanged"})
    private void createSortPopup() {
        View popupView = LayoutInflater.from(requireContext()).inflate(ResourceIds.Mipmap.sortPopup, null);

        View viewNew = popupView.findViewById(ResourceIds.Layout2.sortDateNew);
        View viewOld = popupView.findViewById(ResourceIds.Layout2.sortDateOld);
        View viewAsc = popupView.findViewById(ResourceIds.Layout2.sortNameAsc);
        View viewDes = popupView.findViewById(ResourceIds.Layout2.sortNameDesc);

        viewNew.setOnClickListener(this::sortByDateNew);
        viewOld.setOnClickListener(this::sortByDateOld);
        viewAsc.setOnClickListener(this::sortByNameAsc);
        viewDes.setOnClickListener(this::sortByNameDesc);

        sortPopup = new PopupWindow(requireContext());
        sortPopup.setBackgroundDrawable(null);
        sortPopup.setContentView(popupView);
        sortPopup.setOutsideTouchable(true);
        sortPopup.setFocusable(true);

        popupView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int width = popupView.getMeasuredWidth();
        int height = popupView.getMeasuredHeight();

        sortPopup.setWidth(width);
        sortPopup.setHeight(height);
    }


    /**
     * Background step. It looks up the tutorial by its localized name with type 0, the value of
     * TYPE_AUDIO, and counts it toward the daily project_count.
     */
    private void createTutorialProject(AtomicReference<Scene> projectRef) {
        String projectTitle = AppUtils.getFormattedString(ResourceIds.String.tutorialProjectName);
        Scene project = this.projectRepository.findProject(projectTitle, 0);
        projectRef.set(project);
        viewModel.incrementDailyCountInBackground("project_count");
    }

    /**
     * Runs on the UI thread after createTutorialProject. It sets the same fade values that
     * openSelectedProject sets when resetting the tutorial. Then it makes the tutorial the
     * repository's current project and records it as created.
     */
    private void onTutorialProjectCreated(AtomicReference<Scene> projectRef) {
        Scene tutorial = projectRef.get();
        tutorial.setFadeOut(1);
        tutorial.setFadeIn(3);

        // The tutorial project is added at the front unless an entry already has the same index and
        // scene id, so it is not listed twice: a list loaded before it was marked holds it unpinned.
        if (projects.size() > 0) {
            if (projects.stream().noneMatch(p -> p.getIndex() == tutorial.getIndex() && p.getSceneId() == tutorial.getSceneId())) {
                projects.add(0, tutorial);
            }
        } else {
            projects.add(0, tutorial);
        }

        // The separator is refreshed only if it is visible at this point.
        if (binding.separator.getVisibility() == View.VISIBLE) {
            updateEmptyView();
        }

        this.projectRepository.setProjectId(tutorial.getSceneId());
        this.projectRepository.setCurrentProject(tutorial);
        projectRepository.markTutorialCreated(tutorial.getSceneId());
        LogUtils.info("addTutorialProject saveTutorialProjectCreated ...");
    }

    /**
     * The summary also becomes the list's content description, so accessibility services read the
     * same text.
     */
    private void setEmptyMessage(String summary) {
        TextView emptyText = binding.separator.findViewById(ResourceIds.Layout2.emptyText);
        emptyText.setText(summary);
        binding.itemList.setContentDescription(summary);
    }

    /**
     * Replaces the list reference, refreshes the separator, and sorts without scrolling. After
     * onDestroyView the adapter is null; the new list is kept and the missing adapter is only
     * logged.
     */
    private void onProjectsChanged(List<Scene> projects) {
        this.projects = projects;

        updateEmptyView();

        if (adapter == null) {
            LogUtils.errorWithTag("AndroidRuntime", "mAdapter == null");
        } else {
            adapter.setTracks(this.projects);
            SortOrder.sortAdapter(adapter, false);
        }
    }

    /**
     * Entering selection mode resets the count to 0, disables delete, hides both flag icons and
     * shows the count in the title. Leaving it only turns off the adapter's selection mode. Either
     * way updateTabs locks or unlocks tab switching to match.
     */
    private void onSelectionModeChanged(Boolean isSelectionMode) {
        ContentPreferences prefs = ContentPreferences.getInstance(AppUtils.getAppContext());

        if (isSelectionMode) {
            adapter.setSelectionMode(true);
            selectedCount = 0;
            setControlsEnabled(false);
            binding.titleText.setText(getResources().getQuantityString(ResourceIds.Plurals.selectedProjects, selectedCount, selectedCount));
            this.selectionMode = true;
        } else {
            adapter.setSelectionMode(false);
            this.selectionMode = false;
        }

        updateTabs(prefs.getCurrentProjectListType(), isSelectionMode);
    }

    /**
     * Observes enabledFlag, which openSelectedProject asks the view model to update for entries
     * whose index is not 0. True opens VideoEditActivity and false opens VideoActivity. The
     * duration is measured from videoPageStartTime, which is then reset so trackPageTime restarts
     * it when the list resumes.
     */
    private void openVideoActivity(Boolean isEdited) {
        final Intent videoIntent =
                isEdited ?
                        new Intent(getActivity(), VideoEditActivity.class) :
                        new Intent(getActivity(), VideoActivity.class);

        long now = System.currentTimeMillis();
        long duration = now - videoPageStartTime;

        String label = isEdited ? "video_edit_page" : "video_rec_page";

        AnalyticsEvents.logScreenChanged("video_list_page", label, duration);

        videoPageStartTime = 0;
        startActivity(videoIntent);
    }

    /**
     * Each sort handler stores its order, re-sorts with scrolling, closes the popup and logs its
     * own type code through TaskExecutor.
     */
    private void sortByDateNew(View view) {
        SortOrder.setOrder(SortOrder.DATE_NEW);
        SortOrder.sortAdapter(adapter, true);
        sortPopup.dismiss();
        logSortChange(0);
    }

    private void sortByDateOld(View view) {
        SortOrder.setOrder(SortOrder.DATE_OLD);
        SortOrder.sortAdapter(adapter, true);
        sortPopup.dismiss();
        logSortChange(1);
    }

    private void sortByNameAsc(View view) {
        SortOrder.setOrder(SortOrder.NAME_AES);
        SortOrder.sortAdapter(adapter, true);
        sortPopup.dismiss();
        logSortChange(3);
    }

    private void sortByNameDesc(View view) {
        SortOrder.setOrder(SortOrder.NAME_DES);
        SortOrder.sortAdapter(adapter, true);
        sortPopup.dismiss();
        logSortChange(2);
    }

    /**
     * Applies the flag to every selected entry and logs the change. disableSelectMode clears the
     * flag.
     */
    private void enableSelectMode(View view) {
        adapter.setSelectedFlags(true);
        AnalyticsEvents.logProjectStarUpdated(getContext(), 1);
    }

    private void disableSelectMode(View view) {
        adapter.setSelectedFlags(false);
        AnalyticsEvents.logProjectStarUpdated(getContext(), 2);
    }

    /**
     * The adapter shows its own delete dialog for its current selection.
     */
    private void showDeleteDialog(View view) {
        adapter.showDeleteDialog(view, adapter.getSelectedTracks());
    }

    /**
     * Clears ProjectManagerActivity.isForeground, logs the time on the current tab toward the main
     * menu without resetting its timer, and builds the menu inside bottomLayout. createMenuView
     * may throw NameNotFoundException, which is logged.
     */
    private void openMainMenu(View view) {
        try {
            ProjectManagerActivity.isForeground = false;
            final ContentPreferences contentPreferences = ContentPreferences.getInstance(AppUtils.getAppContext());
            final int listType = contentPreferences.getCurrentProjectListType();

            final long startTime = listType == TYPE_AUDIO ? audioPageStartTime : videoPageStartTime;
            final long duration = System.currentTimeMillis() - startTime;

            AnalyticsEvents.logScreenChanged(listType == TYPE_VIDEO ? "video_list_page" : "audio_list_page", "menu_main_page", duration);

            MenuViewController.createMenuView(binding.bottomLayout, this);
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.error("ProjectManagerFragment.MenuViewController.showView " + e);
        }
    }

    private void openSourceDialog(View view) {
        showSourceDialog();
    }

    /**
     * Also reached through performClick from onResume and from the source dialog. It loads the
     * audio list, stores the tab, and restyles the tabs for the current selection mode.
     */
    private void selectAudioTab(View view) {
        viewModel.loadItemListInBackground(TYPE_AUDIO);
        ContentPreferences.getInstance(AppUtils.getAppContext()).setCurrentProjectListType(TYPE_AUDIO);

        updateTabs(TYPE_AUDIO, selectionMode);
    }

    private void selectVideoTab(View view) {
        viewModel.loadItemListInBackground(TYPE_VIDEO);
        ContentPreferences.getInstance(AppUtils.getAppContext()).setCurrentProjectListType(TYPE_VIDEO);

        updateTabs(TYPE_VIDEO, selectionMode);
    }

    /**
     * Example: an anchor at x 900 and y 200 in the window, 100 wide and 50 tall, with a popup 300
     * wide, puts the popup at x 700, y 250, with right edges aligned. Tapping while the popup
     * shows does nothing here.
     */
    private void toggleSortPopup(View view) {
        if (sortPopup == null) {
            createSortPopup();
        }

        if (!sortPopup.isShowing()) {

            int[] location = new int[2];
            view.getLocationInWindow(location);

            // Align the popup's right edge with the anchor, just below it
            int x = location[0] + view.getMeasuredWidth() - sortPopup.getWidth();
            int y = location[1] + view.getMeasuredHeight();

            sortPopup.showAtLocation(view, Gravity.NO_GRAVITY, x, y);
        }
    }

    /**
     * Counts the click and enters selection mode by setting the view model flag that
     * onSelectionModeChanged observes.
     */
    private void onSelectAllClick(View view) {
        viewModel.incrementDailyCountInBackground("project_select_click_count");
        viewModel.setVisible(true);

    }

    private void onCancelSelectClick(View view) {
        viewModel.setVisible(false);
    }

    /**
     * Background step. It looks up the project by the trimmed input and mediaType, then bumps the
     * daily audio or video counter.
     */
    private void createProjectRecord(DialogNormal dialog, AtomicReference<Scene> projectRef) {
        Scene project = this.projectRepository.findProject(dialog.getInputText().trim(), mediaType);

        projectRef.set(project);
        if (mediaType == TYPE_AUDIO) {
            viewModel.incrementDailyCountInBackground("project_audio_count");
        } else {
            viewModel.incrementDailyCountInBackground("project_video_count");
        }
    }

    /**
     * UI step. The new entry goes to the front and is then re-sorted with scrolling, so its final
     * place follows the stored order. Audio projects also set showRecording before AudioActivity
     * starts. The tab's timer is logged toward the recording page and reset.
     */
    private void openRecordingActivity(AtomicReference<Scene> projectRef) {
        final Scene project = projectRef.get();
        if (project == null) {
            return;
        }

        this.projects.add(0, project);

        if (binding.separator.getVisibility() == View.VISIBLE) {
            updateEmptyView();
        }

        SortOrder.sortAdapter(adapter, true);

        this.projectRepository.setProjectId(project.getSceneId());
        this.projectRepository.setCurrentProject(project);

        Intent intent;
        if (mediaType == TYPE_AUDIO) {
            SettingsPreferences prefs = SettingsPreferences.getInstance(getContext());
            prefs.setShowRecording(true);
            intent = new Intent(getActivity(), AudioActivity.class);
        } else {
            intent = new Intent(getActivity(), VideoActivity.class);
        }

        final boolean isAudio = mediaType == TYPE_AUDIO;

        final long startTime = isAudio ? audioPageStartTime : videoPageStartTime;
        final long duration = System.currentTimeMillis() - startTime;

        AnalyticsEvents.logScreenChanged(
                isAudio ? "audio_list_page" : "video_list_page",
                mediaType == TYPE_AUDIO ? "audio_rec_page" : "video_rec_page", duration);

        if (isAudio) {
            audioPageStartTime = 0;
        } else {
            videoPageStartTime = 0;
        }

        startActivity(intent);
    }

    /**
     * The separator shows when the repository has projects and hides otherwise. binding is null
     * after onDestroyView, and that case is only logged.
     */
    public void updateEmptyView() {
        if (binding == null) {
            LogUtils.errorWithTag("AndroidRuntime", "mBinding == null");
        } else {
            if (this.projectRepository.hasProjects()) {
                binding.separator.setVisibility(View.VISIBLE);
            } else {
                binding.separator.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A URI path without the substring "primary" counts as removable storage and arms
     * mediaEjectReceiver. ZipTransfer's paused flag is cleared before the progress dialog opens
     * and the import starts.
     */
    public void restoreProject(Uri uri) {
        viewModel.incrementDailyCountInBackground("project_restored_count");

        restoringFromSdCard = !uri.getPath().contains("primary");
        restoring = true;
        ZipTransfer.setPaused(false);
        showProgressDialog();
        startRestore(uri, new TransferViewModel.TransferListener2() {
            @Override
            public void onProgress(int progress) {
                // Each progress value is posted to the main thread before any view is touched.
                MainHandler.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        progressText.setText(AppUtils.getFormattedString(ResourceIds.String.progressPercent, progress));
                        progressBar.setProgress(progress);
                        // At 100 the pending flag is set before showRestoreCompleteDialog, which
                        // clears it only if it can show the dialog. The list for the stored tab is
                        // reloaded so restored projects appear.
                        if (progress == 100 && progressDialog != null) {
                            showCompleteOnResume = true;
                            restoring = false;
                            progressDialog.dismissAllowingStateLoss();
                            showRestoreCompleteDialog();
                            final ContentPreferences contentPreferences = ContentPreferences.getInstance(AppUtils.getAppContext());
                            final int listType = contentPreferences.getCurrentProjectListType();
                            viewModel.loadItemListInBackground(listType);
                        }
                    }
                });
            }

            @Override
            public void onFailed() {
                // restoring is cleared on the callback's own thread; only the dismiss is posted.
                restoring = false;
                MainHandler.getInstance().post(() -> dismissOnFailure());
            }

            @Override
            public void onComplete() {
                restoring = false;
                MainHandler.getInstance().post(() -> dismissOnComplete());
            }

            private void dismissOnComplete() {
                if (progressDialog != null) {
                    progressDialog.dismissAllowingStateLoss();
                }
            }

            private void dismissOnFailure() {
                if (progressDialog != null) {
                    progressDialog.dismissAllowingStateLoss();
                }
            }
        });
    }

    /**
     * Skips when the stored TutorialProjectCreated value is "created". Otherwise the lookup runs
     * in the background and onTutorialProjectCreated adds the project on the UI thread.
     */
    public void addTutorialProjectIfNeeded() {
        String isTutorialProjectCreated = PreferenceStore.getString("TutorialProjectCreated", "");

        if (isTutorialProjectCreated.equals("created")) {
            LogUtils.info("addTutorialProject already created ...");
            return;
        }

        AtomicReference<Scene> tutorialProjRef = new AtomicReference<>();
        ThreadHelper.runInBackgroundThen(() -> createTutorialProject(tutorialProjRef),
                () -> onTutorialProjectCreated(tutorialProjRef)
        );
    }

    public void clearSelectionState() {
        viewModel.setVisible(false);
    }

    /**
     * Restarts both timers at the same moment. The next trackPageTime call then sees the other tab
     * as timed and logs a transition from it: selecting audio logs video_list_page to
     * audio_list_page and resets the video timer.
     */
    public void updatePageStartTimes() {
        LogUtils.info("updatePageStartTime");
        audioPageStartTime = System.currentTimeMillis();
        videoPageStartTime = System.currentTimeMillis();
    }

    /**
     * With splitting off for the window root and the list, later pointers of a gesture go to the
     * view that received the first one rather than to other items.
     */
    public void disableMotionSplitting() {
        View rootView = binding.itemList.getRootView();
        ((ViewGroup) rootView).setMotionEventSplittingEnabled(false);
        binding.itemList.setMotionEventSplittingEnabled(false);
    }

    public void startRestore(Uri uri, TransferViewModel.TransferListener2 listener) {
        projectRestorer.importFile(uri, listener);
    }

    public ListViewModel getProjectViewModel() {
        return viewModel;
    }

    @Override
    public ListViewModel getViewModelClass() {

        // projectRestorer is only assigned here as a side effect, so restoreProject and
        // clearAllRestoreProjects depend on this having run first.
        ViewModelFactory factory = ViewModelFactory.getInstance(activityRef.getApplication());
        projectRestorer = factory.create(TransferViewModel.class);
        return factory.create(ListViewModel.class);
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    /**
     * Background step of an item click. It runs before openSelectedProject so the repository's
     * project id is set first.
     */
    private void selectProjectInBackground(int position) {
        projectRepository.setProjectId(projects.get(position).getSceneId());
    }

    /**
     * Entries with index 0 open AudioActivity directly, after the tutorial step state is reset
     * when TutorialHelper allows it. Every other entry goes through
     * updateEnabledStateInBackground.
     */
    private void openSelectedProject(int position) {
        projectRepository.setCurrentProject(projects.get(position));
        if (projects.get(position).getIndex() == 0) {
            SettingsPreferences prefs = SettingsPreferences.getInstance(getContext());
            prefs.setShowRecording(true);

            if (TutorialHelper.isStepAvailable(projects.get(position).getSceneId())) {
                LogUtils.info("Tutorial reset steps to idle and complete flag ");
                projects.get(position).setFadeOut(1);
                projects.get(position).setFadeIn(3);
                // Tutorial progress restarts at step 0, and the complete flag is emptied.
                PreferenceStore.putString("TutorialCurrentStep", String.valueOf(0));
                PreferenceStore.putString("IsTutorialComplete", "");

                // Analytics
                viewModel.incrementDailyCountInBackground("tutorial_project_open_count");
                int totalMills = (int) System.currentTimeMillis();
                SettingsPreferences.getInstance(requireContext()).setTutorialStartTime(totalMills);
            }
            final Intent intent = new Intent(getActivity(), AudioActivity.class);

            final long startTime = audioPageStartTime;

            final long duration = System.currentTimeMillis() - startTime;
            String label = "audio_rec_page";

            AnalyticsEvents.logScreenChanged("audio_list_page", label, duration);

            audioPageStartTime = 0;
            startActivity(intent);
        } else {
            // The view model's enabledFlag is observed by openVideoActivity, which opens the video
            // screen for these entries.
            viewModel.updateEnabledStateInBackground(projects.get(position).getSceneId());
        }
    }

    public void updateSelectIcon() {
        Drawable icon = ViewUtil.getMirroredDrawable(ResourceIds.Fraction.sortIcon);
        binding.thirdImageButton.setImageDrawable(icon);
    }

    /**
     * The dialog holds this listener, and the weak reference keeps the listener from holding the
     * fragment. Callbacks do nothing once the fragment is gone.
     */
    private static class WeakDialogListener implements TwoOptionDialog.OptionListener {
        private final WeakReference<ProjectManagerFragment> fragmentRef;

        public WeakDialogListener(ProjectManagerFragment parentFrag) {
            fragmentRef = new WeakReference<>(parentFrag);
        }

        @Override
        public void onTopSelected() {
            ProjectManagerFragment parent = fragmentRef.get();
            if (parent == null) {
                return;
            }
            // The type is set before requestNewProjectDialog reads it to pick the default name. The
            // click replays the audio tab with its sound turned off.
            parent.mediaType = TYPE_AUDIO;
            parent.clearSourceDialog();
            parent.requestNewProjectDialog(false);

            parent.binding.secondButton.setSoundEffectsEnabled(false);
            parent.binding.secondButton.performClick();
            parent.binding.secondButton.setSoundEffectsEnabled(true);
        }

        @Override
        public void onBottomSelected() {
            ProjectManagerFragment parent = fragmentRef.get();
            if (parent == null) {
                return;
            }
            // Same sequence as onTopSelected, but for video, replaying the video tab click.
            parent.mediaType = TYPE_VIDEO;
            parent.clearSourceDialog();
            parent.requestNewProjectDialog(false);

            parent.binding.thirdButton.setSoundEffectsEnabled(false);
            parent.binding.thirdButton.performClick();
            parent.binding.thirdButton.setSoundEffectsEnabled(true);
        }
    }

    /**
     * Initializes fragment state and requests the initial view model data.
     */
    @Override
    public void setupObservers() {
        super.setupObservers();
        mediaType = TYPE_AUDIO;
        selectionMode = false;
        projects = new ArrayList<>();
        dialogListener = new WeakDialogListener(this);

        // Results of this view model work reach the fragment through the observers that setupViews
        // attaches.
        viewModel.buildSummaryText();
        viewModel.clearPendingEntriesInBackground();
    }

    /**
     * All four observers use the fragment as lifecycle owner: summaryText goes to setEmptyMessage,
     * itemList to onProjectsChanged, the visibility flag to onSelectionModeChanged, and
     * enabledFlag to openVideoActivity.
     */
    @Override
    public void setupViews() {
        ((ListViewModel) viewModel).summaryText.observe(this, this::setEmptyMessage);
        ((ListViewModel) viewModel).itemList.observe(this, this::onProjectsChanged);
        ((ListViewModel) viewModel).getVisibilityFlag().observe(this, this::onSelectionModeChanged);
        ((ListViewModel) viewModel).enabledFlag.observe(this, this::openVideoActivity);
    }

    /**
     * The receiver is registered before the base class creates the view.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        registerMediaReceiver();
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * binding and adapter are nulled, so later LiveData or callback updates reach the null checks
     * in updateEmptyView and onProjectsChanged.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        unregisterMediaReceiver();
        binding = null;
        adapter = null;
    }

    /**
     * Replays the stored tab's click with sound off, which reloads the list and resumes tab
     * timing. It then shows any complete dialog that could not be shown earlier.
     */
    @Override
    public void onResume() {
        super.onResume();

        ContentPreferences prefs = ContentPreferences.getInstance(AppUtils.getAppContext());

        if (prefs.getCurrentProjectListType() == TYPE_AUDIO) {
            binding.secondButton.setSoundEffectsEnabled(false);
            binding.secondButton.performClick();
            binding.secondButton.setSoundEffectsEnabled(true);
        } else {
            binding.thirdButton.setSoundEffectsEnabled(false);
            binding.thirdButton.performClick();
            binding.thirdButton.setSoundEffectsEnabled(true);
        }

        if (showCompleteOnResume) {
            showCompleteOnResume = false;
            showRestoreCompleteDialog();
        }
    }

    /**
     * The source dialog is closed on stop, tolerating saved state.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (sourceDialog != null && sourceDialog.isAdded()) {
            sourceDialog.dismissAllowingStateLoss();
        }
    }

    /**
     * projectRepository is fetched first because the tutorial step and updateEmptyView use it. The
     * adapter is built from the list that setupObservers created. projectRestorer, set in
     * getViewModelClass, then clears pending restore entries.
     */
    @Override
    public void setupListeners() {
        super.setupListeners();

        projectRepository = ProjectManager.getInstanceForContext(requireContext());

        // Create the tutorial project once
        if (!MusicProApp.isHighQualityHidden()) {
            addTutorialProjectIfNeeded();
        }

        updateEmptyView();

        // Set RecyclerView
        RecyclerView itemList = binding.itemList;
        // Set layout manager to position the items
        itemList.setLayoutManager(new LinearLayoutManager(requireContext()));
        disableMotionSplitting();

        // Create an adapter and supply the projects to be displayed.
        adapter = new TrackListAdapter(this, projects);

        // Connect the adapter with the RecyclerView
        itemList.setAdapter(adapter);

        viewModel.loadItemListInBackground(ContentPreferences.getInstance(AppUtils.getAppContext()).getCurrentProjectListType());

        projectRestorer.clearAllRestoreProjects();

        updateTabs(ContentPreferences.getInstance(AppUtils.getAppContext()).getCurrentProjectListType(), selectionMode);

        adapter.setSelectionListener(new TrackListAdapter.SelectionListener() {
            @Override
            public void onItemClicked(final int position) {
                // The project id is set in the background before the UI step opens the entry.
                ThreadHelper.runInBackgroundThen(
                        () -> selectProjectInBackground(position),
                        () -> openSelectedProject(position)
                );
            }

            @Override
            public void onSelectionChanged(int countDelta, boolean isSelected) {
                // Example: a count of 1 and a deselection with delta 2 gives -1, which is floored
                // to 0, so the title reads zero and the controls are disabled.
                if (isSelected) {
                    selectedCount = selectedCount + countDelta;
                } else {
                    selectedCount = selectedCount - countDelta;
                }
                selectedCount = selectedCount < 0 ? 0 : selectedCount;
                binding.titleText.setText(getResources().getQuantityString(ResourceIds.Plurals.selectedProjects, selectedCount, selectedCount));
                setControlsEnabled(selectedCount > 0);
            }
        });

        // firstButton opens the audio or video source dialog. The tab, sort, selection and menu
        // controls are wired after it.
        binding.firstButton.setOnClickListener(this::openSourceDialog);
        binding.secondButton.setOnClickListener(this::selectAudioTab);
        binding.thirdButton.setOnClickListener(this::selectVideoTab);
        binding.thirdImageButton.setOnClickListener(this::toggleSortPopup);
        binding.statusText.setOnClickListener(this::onSelectAllClick);
        binding.secondImageButton.setOnClickListener(this::onCancelSelectClick);

        binding.firstImage.setOnClickListener(this::enableSelectMode);
        binding.thirdImage.setOnClickListener(this::disableSelectMode);
        binding.secondImage.setOnClickListener(this::showDeleteDialog);
        binding.firstImageButton.setOnClickListener(this::openMainMenu);

        updateSelectIcon();
    }

}
