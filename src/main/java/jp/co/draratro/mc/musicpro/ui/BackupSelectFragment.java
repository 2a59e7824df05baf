/*
 * Lets the user pick projects from two lists, a project list and an external list, and export them
 * as a backup archive, with progress and completion dialogs. A caller first calls showIn, which
 * creates the view models and swaps this fragment in over the parent. onCreateView then observes
 * the file lists, binds views and listeners, starts an async reload and registers a media-eject
 * receiver. Each adapter reports its checked count and size into per-list fields, which
 * updateSummary totals to drive the size text, the count text, the next button and the select-all
 * box. Pressing next opens a space dialog whose callback starts the export, and backupRunning,
 * storageType and completePending carry state between the export listener, the eject receiver and
 * onResume.
 */
package jp.co.draratro.mc.musicpro.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import jp.co.draratro.mc.musicpro.R;
import jp.co.draratro.mc.musicpro.adapter.SelectableTrackAdapter;
import jp.co.draratro.mc.musicpro.base.CoreFragment;
import jp.co.draratro.mc.musicpro.base.ViewModelFactory;
import jp.co.draratro.mc.musicpro.data.Scene;
import jp.co.draratro.mc.musicpro.idd.AnalyticsEvents;
import jp.co.draratro.mc.musicpro.setting.PreferenceStore;
import jp.co.draratro.mc.musicpro.setting.SettingsPreferences;
import jp.co.draratro.mc.musicpro.transfer.TransferViewModel;
import jp.co.draratro.mc.musicpro.transfer.ZipTransfer;
import jp.co.draratro.mc.musicpro.tutorial.TutorialHelper;
import jp.co.draratro.mc.musicpro.ui.dialog.BackupSpaceDialog;
import jp.co.draratro.mc.musicpro.ui.dialog.DialogNormal;
import jp.co.draratro.mc.musicpro.ui.dialog.ViewDialog;
import jp.co.draratro.mc.musicpro.ui.viewmodel.ProjectFilesViewModel;
import jp.co.draratro.mc.musicpro.util.AppUtils;
import jp.co.draratro.mc.musicpro.util.LogUtils;
import jp.co.draratro.mc.musicpro.util.MainHandler;
import jp.co.draratro.mc.musicpro.util.TaskExecutor;

public class BackupSelectFragment extends CoreFragment {

	private ViewDialog progressDialog;
	private TextView progressText;
	private ProgressBar progressBar;
	private ViewDialog completeDialog;
	/**
	 * Set when the completion dialog is wanted and cleared only when it is actually shown; if the
	 * fragment manager had already saved state, the dialog is skipped and onResume shows it later.
	 */
	private boolean completePending;
	/**
	 * True from startBackup until the export fails, completes or is cancelled, or the medium is
	 * ejected; the eject receiver acts only while it is true.
	 */
	private boolean backupRunning;
	/**
	 * Backup destination setting, read when an export starts; the eject receiver acts only when it
	 * equals 2001.
	 */
	private int storageType;
	private Fragment parentFragment;
	private Context context;
	private TransferViewModel transferViewModel;
	private ProjectFilesViewModel projectViewModel;
	private List<Scene> projects;
	private List<Scene> externalProjects;
	/**
	 * Time in milliseconds of the last onResume; navigateBack reports the time elapsed since then.
	 */
	private long resumeTime = 0;
	// select ui
	private RecyclerView projectListView;
	private RecyclerView externalListView;
	private SelectableTrackAdapter projectAdapter;
	private SelectableTrackAdapter externalAdapter;
	private ImageButton menuButton;
	private CheckBox selectAllCheckBox;
	private TextView selectAllLabel;
	private TextView selectedCountText;
	private TextView sizeText;
	private Button nextButton;
	private View projectEmptyView;
	private View projectSectionView;
	private View projectHeaderView;
	private View externalEmptyView;
	private View externalSectionView;
	private View emptyStateView;
	/**
	 * Per-list selection totals written by each adapter's callback; updateSummary and
	 * onBackupClick add the project and external pairs together.
	 */
	private int selectedProjectCount = 0;
	private int selectedExternalCount = 0;
	private long selectedProjectSize = 0;
	private long selectedExternalSize = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// projectViewModel is set only by showIn, and observeProjects needs it, so a fragment
		// restored from saved state builds no view and removes itself instead.
		if (savedInstanceState != null) {
			navigateBack();
			return null;
		}
		View view = inflater.inflate(R.layout.fragment_backup_select, container, false);
		// The observer writes to views that bindViews assigns, which is safe because LiveData
		// delivers values only after the view lifecycle has started, after all these calls have
		// finished.
		observeProjects();
		bindViews(view);
		bindListeners();
		// Starts a reload; the results arrive through the takeFiles observer registered above.
		refreshViewModel();
		registerMediaReceiver();
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Removes the receiver that onCreateView registered, so the receiver lives only as long as
		// the view.
		unregisterMediaReceiver();
	}

	@Override
	public void onResume() {
		super.onResume();
		resumeTime = System.currentTimeMillis();
		// Shows a completion dialog that could not be shown earlier because the fragment manager
		// had saved its state.
		if (completePending) {
			completePending = false;
			showCompleteDialog();
		}
	}

	/**
	 * Logs the time shown since the last resume, then removes this fragment and reveals the parent
	 * that showIn hid; when parentFragment is null only the removal is committed.
	 */
	public void navigateBack() {
		long displayTime = System.currentTimeMillis() - resumeTime;
		AnalyticsEvents.logScreenChanged("backup_select_project_page",
				"backup_and_restore_page", displayTime);
		FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
		transaction.remove(this);
		if (parentFragment != null) {
			transaction.show(parentFragment);
		}
		transaction.commit();
	}

	/**
	 * Must be called before the fragment is attached, because it creates the view models that
	 * onCreateView observes. The add and the hide go in one transaction, so the parent is hidden
	 * as this fragment appears. The parent's context is kept here and later passed to the
	 * adapters.
	 */
	public void showIn(Fragment parent) {
		initViewModels();
		parentFragment = parent;
		context = parent.getContext();
		FragmentTransaction transaction = parent.getParentFragmentManager().beginTransaction();
		transaction.add(R.id.fragmentContainer, this);
		transaction.hide(parent);
		transaction.show(this).commit();
	}

	@Override
	public boolean shouldHandleBack() {
		navigateBack();
		return false;
	}

	private void registerMediaReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.MEDIA_EJECT");
		// MEDIA_EJECT broadcasts carry the volume as a file URI, so without a data scheme the
		// filter would match none of them.
		filter.addDataScheme("file");
		Context context = getContext();
		if (context != null) {
			context.registerReceiver(mediaEjectReceiver, filter);
		}
	}

	private void unregisterMediaReceiver() {
		// unregisterReceiver throws if the receiver was never registered, for example when
		// getContext returned null at registration time; that exception is logged and ignored
		// here.
		try {
			Context context = getContext();
			if (context != null) {
				context.unregisterReceiver(mediaEjectReceiver);
			}
		} catch (Exception e) {
			LogUtils.error(e.getMessage());
		}
	}

	private void refreshViewModel() {
		if (projectViewModel != null) {
			projectViewModel.loadFilesAsync();
		}
	}

	private void initViewModels() {
		ViewModelFactory factory = ViewModelFactory.getInstance(AppUtils.getActivity().getApplication());
		transferViewModel = factory.create(TransferViewModel.class);
		projectViewModel = factory.create(ProjectFilesViewModel.class);
	}

	private void observeProjects() {
		// takeFiles supplies the external list, and the project list is read from projectFiles at
		// the same moment. Both lists are sorted in place, and the project list also drops one
		// tutorial entry. An empty list hides its section; a non-empty list gets a fresh adapter
		// whose callback updates that list's pair of totals.
		projectViewModel.takeFiles.observe(getViewLifecycleOwner(), list -> {
			externalProjects = list;
			projects = projectViewModel.projectFiles.getValue();
			sortAndFilter(projects, 0);
			sortAndFilter(externalProjects, 1);
			if (projects.size() == 0) {
				projectSectionView.setVisibility(View.GONE);
				projectHeaderView.setVisibility(View.GONE);
			} else {
				projectAdapter = new SelectableTrackAdapter(projects, context, (count, size) -> {
					selectedProjectCount = count;
					selectedProjectSize = size;
					updateSummary();
				}, projectViewModel);
				// The project adapter shows a footer only when the external list is empty, and the
				// external adapter always shows one, so only the last list on the page carries a
				// footer.
				projectAdapter.setFooterEnabled(list.size() == 0);
				projectListView.setAdapter(projectAdapter);
			}

			if (list.size() == 0) {
				externalEmptyView.setVisibility(View.GONE);
				externalSectionView.setVisibility(View.GONE);
			} else {
				externalAdapter = new SelectableTrackAdapter(list, context, (count, size) -> {
					selectedExternalCount = count;
					selectedExternalSize = size;
					updateSummary();
				}, projectViewModel);
				externalAdapter.setFooterEnabled(true);
				externalListView.setAdapter(externalAdapter);
			}

			// With both lists empty, the page-wide empty view replaces the project empty view, and
			// the summary texts switch to the empty-state colour.
			if (projects.size() == 0 && list.size() == 0) {
				projectEmptyView.setVisibility(View.GONE);
				emptyStateView.setVisibility(View.VISIBLE);
				selectedCountText.setTextColor(getResources().getColor(R.color.empty_state_text, null));
				sizeText.setTextColor(getResources().getColor(R.color.empty_state_text, null));
			}
		});
	}

	private void bindListeners() {
		menuButton.setOnClickListener(this::onMenuClick);
		// A click listener reacts only to user taps, while the checked-change listener also fires
		// on updateSelection's programmatic setChecked. As a result, automatic updates change only
		// the label and never re-check every item.
		selectAllCheckBox.setOnClickListener(this::onSelectAllClick);
		nextButton.setOnClickListener(this::onBackupClick);
		selectAllCheckBox.setOnCheckedChangeListener(this::onSelectAllChanged);
	}

	private void bindViews(View view) {
		projectListView = view.findViewById(R.id.project_list_view);
		projectListView.setLayoutManager(new LinearLayoutManager(requireContext()));
		externalListView = view.findViewById(R.id.external_list_view);
		externalListView.setLayoutManager(new LinearLayoutManager(requireContext()));
		menuButton = view.findViewById(R.id.menu_button);
		selectAllCheckBox = view.findViewById(R.id.select_all_button);
		selectedCountText = view.findViewById(R.id.selected_track_count_text);
		// Initial summary for zero selections; updateSummary replaces it once an adapter reports.
		selectedCountText.setText(getResources().getQuantityString(R.plurals.selected_project_count, 0, 0));
		sizeText = view.findViewById(R.id.overall_space_text);
		nextButton = view.findViewById(R.id.next_button);
		selectAllLabel = view.findViewById(R.id.select_all_text);
		projectEmptyView = view.findViewById(R.id.empty_project_body);
		projectSectionView = view.findViewById(R.id.list_section_project);
		projectHeaderView = view.findViewById(R.id.section_project);
		externalEmptyView = view.findViewById(R.id.empty_external_body);
		externalSectionView = view.findViewById(R.id.list_section_external);
		emptyStateView = view.findViewById(R.id.empty_state_all);
		sizeText.setText("0 MB");
	}

	private void onMenuClick(View buttonView) {
		navigateBack();
	}

	private void onSelectAllClick(View buttonView) {
		// The checkbox has already toggled when onClick runs, so this reads the new state; each
		// adapter then reports its new totals through its callback.
		boolean isChecked = selectAllCheckBox.isChecked();
		if (projectAdapter != null && projectAdapter.getItemCount() > 0) {
			projectAdapter.setAllChecked(isChecked);
		}
		if (externalAdapter != null && externalAdapter.getItemCount() > 0) {
			externalAdapter.setAllChecked(isChecked);
		}
	}

	private void onSelectAllChanged(CompoundButton buttonView, boolean isChecked) {
		String label = isChecked ? AppUtils.getFormattedString(R.string.select_all_checked_label)
				: AppUtils.getFormattedString(R.string.select_all_unchecked_label);
		selectAllLabel.setText(label);
	}

	private void onBackupClick(View buttonView) {
		// Uses the same zero-size rule as updateSummary. For example, two selected empty projects
		// give 0 bytes, so "0.01" is used and the space dialog never receives zero.
		int totalSelected = selectedExternalCount + selectedProjectCount;
		long totalSize = selectedProjectSize + selectedExternalSize;
		String sizeStr;
		if (totalSize == 0 && totalSelected > 0) {
			sizeText.setText("0.01 MB"); // not allow 0 size
			sizeStr = "0.01";
			LogUtils.debug("empty project situation set to 0.01 MB");
		} else {
			// The formatted size is later parsed with Double.parseDouble, so formatSizeMb must
			// return a plain decimal string, such as "12.50", or the parse throws.
			sizeStr = projectViewModel.formatSizeMb(totalSize);
		}
		// The IDs are collected now and captured by the dialog callback, so changes to the
		// checkboxes after the dialog opens do not change this backup.
		List<Integer> selectedIds = new ArrayList<Integer>();
		if (projectAdapter != null && projectAdapter.getItemCount() > 0) {
			selectedIds.addAll(projectAdapter.getCheckedIds());
		}
		if (externalAdapter != null && externalAdapter.getItemCount() > 0) {
			selectedIds.addAll(externalAdapter.getCheckedIds());
		}
		BackupSpaceDialog dialog = new BackupSpaceDialog();
		dialog.setBackupNeededSize(Double.parseDouble(sizeStr));
		dialog.setCallback(result -> onBackupConfirmed(selectedIds, result));
		dialog.show(getParentFragmentManager(), BackupSpaceDialog.TAG);
	}

	/**
	 * Starts the export on the calling thread and sends the analytics event from the task
	 * executor.
	 */
	private void onBackupConfirmed(List<Integer> selectedIds, boolean success) {
		startBackup(selectedIds);
		TaskExecutor.getInstance().execute(() -> {
			logBackupStart();
		});
	}

	private void logBackupStart() {
		// A setting of 2000 is reported as path 1 and any other value as path 2, together with
		// whether select-all is checked.
		int backupPath = SettingsPreferences.getInstance(AppUtils.getAppContext()).getTransferBackupFilePath() == 2000 ? 1 : 2;
		boolean allSelected = selectAllCheckBox.isChecked();
		AnalyticsEvents.logProjectBackup(allSelected, backupPath);
	}

	private void startBackup(List<Integer> selectedIds) {
		// The progress dialog is created first because its views are where progress updates are
		// written. The paused flag is cleared because the eject receiver may have set it during an
		// earlier run. storageType is recorded so the eject receiver can check it.
		showBackupProgressDialog();
		ZipTransfer.setPaused(false);
		storageType = SettingsPreferences.getInstance(AppUtils.getAppContext()).getTransferBackupFilePath();
		backupRunning = true;
		transferViewModel.exportTracks(selectedIds, new TransferViewModel.TransferListener2() {
			@Override
			public void onProgress(int progress) {
				// Listener callbacks only post to the main handler; the view work happens in the
				// helper methods below.
				MainHandler.getInstance().post(() -> updateProgress(progress));
			}

			@Override
			public void onFailed() {
				backupRunning = false;
				MainHandler.getInstance().post(this::dismissOnFailed);
			}

			@Override
			public void onComplete() {
				backupRunning = false;
				MainHandler.getInstance().post(this::dismissOnComplete);
			}

			private void updateProgress(int progress) {
				progressText.setText(AppUtils.getFormattedString(R.string.backup_progress_percent, progress));
				progressBar.setProgress(progress);
				// At 100 percent the progress dialog closes and the completion dialog opens.
				// completePending is set first so that, if state has been saved, onResume shows
				// the dialog instead.
				if (progress == 100 && progressDialog != null) {
					completePending = true;
					progressDialog.dismissAllowingStateLoss();
					showCompleteDialog();
				}
			}

			private void dismissOnFailed() {
				if (progressDialog != null) {
					progressDialog.dismissAllowingStateLoss();
				}
			}

			private void dismissOnComplete() {
				if (progressDialog != null) {
					progressDialog.dismissAllowingStateLoss();
				}
			}
		});
	}

	private void showBackupProgressDialog() {
		// Keeps a second progress dialog from stacking on one that is still added.
		if (progressDialog != null && progressDialog.isAdded()) {
			LogUtils.warn("backup progress dialog is already showing");
			return;
		}
		AppCompatActivity activity = (AppCompatActivity) AppUtils.getActivity();
		FragmentManager fragmentManager = activity.getSupportFragmentManager();
		View dialogView = LayoutInflater.from(AppUtils.getActivity()).inflate(R.layout.backup_progress_dialog, null);
		TextView statusText = dialogView.findViewById(R.id.transferring_text);
		statusText.setText(AppUtils.getFormattedString(R.string.backup_progress_title));

		progressDialog = new ViewDialog(dialogView, R.drawable.transfer_dialog_bg, R.drawable.non_effect);
		progressDialog.setAltTheme(true);
		// When state has been saved, the dialog is not shown, but progressText and progressBar are
		// still bound to its view below, so later updates write to a view that is not displayed.
		if (!fragmentManager.isStateSaved()) {
			progressDialog.show(fragmentManager, ViewDialog.TAG);
		}

		progressText = dialogView.findViewById(R.id.zipProgressText);
		progressBar = dialogView.findViewById(R.id.zipProgressBar);
		dialogView.findViewById(R.id.cancel_button).setOnClickListener(this::onCancelBackup);
	}

	/**
	 * Clearing backupRunning makes the eject receiver ignore later ejects; the export is then
	 * stopped and ZipTransfer deletes its backup files.
	 */
	private void onCancelBackup(View buttonView) {
		backupRunning = false;
		progressDialog.dismissAllowingStateLoss();
		transferViewModel.stopBackup();
		ZipTransfer.deleteBackupFiles();
	}

	private void showCompleteDialog() {
		if (completeDialog != null && completeDialog.isAdded()) {
			LogUtils.warn("complete dialog is already showing");
			return;
		}
		View dialogView = LayoutInflater.from(AppUtils.getActivity()).inflate(R.layout.backup_complete_dialog, null);
		AppCompatActivity activity = (AppCompatActivity) AppUtils.getActivity();
		FragmentManager fragmentManager = activity.getSupportFragmentManager();
		completeDialog = new ViewDialog(dialogView, R.drawable.transfer_dialog_bg, R.drawable.transfer_warn_bg);
		completeDialog.setAltTheme(true);
		// completePending is cleared only when the dialog really shows, so a skipped show is
		// retried in onResume.
		if (!fragmentManager.isStateSaved()) {
			completePending = false;
			completeDialog.show(fragmentManager, ViewDialog.TAG);
		}
		TextView pathText = dialogView.findViewById(R.id.path_text);
		dialogView.findViewById(R.id.backup_okay_button).setOnClickListener(this::onCompleteDismiss);
		// The output path is read once and used for both the displayed text and the folder the
		// check button opens.
		String zipPath = ZipTransfer.getZipOutputPath();
		pathText.setText(zipPath);
		dialogView.findViewById(R.id.backup_check_button).setOnClickListener((view) -> {
			onCompleteNavigate(zipPath, view);
		});
	}

	private void onCompleteDismiss(View buttonView) {
		completeDialog.dismissAllowingStateLoss();
	}

	/**
	 * A setting of 2001 or 2000 chooses which folder opener to use; any other value only closes
	 * the dialog.
	 */
	private void onCompleteNavigate(String zipPath, View buttonView) {
		completeDialog.dismissAllowingStateLoss();
		int storagePath = SettingsPreferences.getInstance(AppUtils.getAppContext()).getTransferBackupFilePath();
		if (storagePath == 2001) {
			MenuViewController.openExternalFolder(getContext(), zipPath);
		} else if (storagePath == 2000) {
			MenuViewController.openPrimaryVolumeFolder(getContext(), zipPath);
		}
	}

	/**
	 * Sorts the passed list in place by the saved project sort; an unknown order leaves it as is.
	 * For filterType 0 it then removes at most one entry: the first scene that
	 * TutorialHelper.isStepAvailable accepts.
	 */
	private void sortAndFilter(List<Scene> projects, int filterType) {
		PreferenceStore store = new PreferenceStore(AppUtils.getActivity());
		ProjectManagerFragment.SortOrder sort = store.getProjectSort();
		if (sort == ProjectManagerFragment.SortOrder.DATE_NEW) {
			// The date orders actually compare scene IDs, so with IDs 3 and 7, DATE_NEW gives 7
			// then 3 and DATE_OLD gives 3 then 7.
			projects.sort((a, b) -> compareDateDesc(a, b));
		} else if (sort == ProjectManagerFragment.SortOrder.DATE_OLD) {
			projects.sort((a, b) -> compareDateAsc(a, b));
		} else if (sort == ProjectManagerFragment.SortOrder.NAME_AES) {
			projects.sort((a, b) -> compareNameAsc(a, b));
		} else if (sort == ProjectManagerFragment.SortOrder.NAME_DES) {
			projects.sort((a, b) -> compareNameDesc(a, b));
		}
		if (filterType == 0) { // project
			for (int i = 0; i < projects.size(); i++) {
				if (TutorialHelper.isStepAvailable(projects.get(i).getSceneId())) {
					// Breaking right after the removal means the shifted indexes are never
					// visited, so at most one scene is removed.
					projects.remove(i);
					break;
				}
			}
		}
	}

	private static int compareDateDesc(Scene a, Scene b) {
		return b.getSceneId() - a.getSceneId();
	}

	private static int compareDateAsc(Scene a, Scene b) {
		return a.getSceneId() - b.getSceneId();
	}

	private static int compareNameAsc(Scene a, Scene b) {
		// Both name orders use the same comparison, with the arguments swapped for descending
		// order.
		return ProjectManagerFragment.SortOrder.compareName(a.getTitle(), b.getTitle());
	}

	private static int compareNameDesc(Scene a, Scene b) {
		return ProjectManagerFragment.SortOrder.compareName(b.getTitle(), a.getTitle());
	}

	/**
	 * The next button is enabled whenever anything is checked. Select-all shows checked only when
	 * the count equals the size of both lists combined: for example, 3 projects and 2 external
	 * items with 5 checked.
	 */
	private void updateSelection(int totalCount) {
		if (totalCount > 0) {
			nextButton.setEnabled(true);
		} else {
			nextButton.setEnabled(false);
		}
		if (totalCount == projects.size() + externalProjects.size()) {
			selectAllCheckBox.setChecked(true);
		} else {
			selectAllCheckBox.setChecked(false);
		}
	}

	/**
	 * Called from both adapter callbacks. A non-empty selection totalling 0 bytes shows 0.01 MB;
	 * otherwise the size is formatted and given an MB suffix.
	 */
	private void updateSummary() {
		int totalCount = selectedExternalCount + selectedProjectCount;
		long totalSize = selectedProjectSize + selectedExternalSize;
		if (totalSize == 0 && totalCount > 0) {
			sizeText.setText("0.01 MB"); // not allow 0 size
			LogUtils.debug("empty project situation set to 0.01 MB");
		} else {
			String readableSize = projectViewModel.formatSizeMb(totalSize);
			sizeText.setText(readableSize + " MB");
		}
		updateSelection(totalCount);
		selectedCountText.setText(getResources().getQuantityString(R.plurals.selected_project_count, totalCount, totalCount));
	}

	private final BroadcastReceiver mediaEjectReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Acts only for an export to storage 2001 that is still running with a progress
			// dialog. It sets ZipTransfer's paused and stopped flags, closes the progress dialog
			// and shows the ejected message; the next startBackup clears the paused flag again.
			if (action != null && storageType == 2001 && progressDialog != null && backupRunning) {
				backupRunning = false;
				ZipTransfer.setPaused(true);
				ZipTransfer.setStopped(true);
				progressDialog.dismissAllowingStateLoss();
				new DialogNormal<>().setMessage(R.string.backup_media_ejected_message).setOkButton(null).show();
			}
		}
	};
}
