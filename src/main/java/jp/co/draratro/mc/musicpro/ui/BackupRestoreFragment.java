/*
 * Shows the backup-and-restore menu as an overlay on top of another fragment. It backs up through
 * a confirmation dialog that opens BackupSelectFragment, and restores through a confirmation
 * dialog and then the system document picker limited to zip files. show() adds this fragment to
 * the container and hides the caller, and dismissSelf() reverses that. A picked non-empty file
 * closes the screen and is handed to the FilePickedListener given to show(). Each exit logs a
 * screen-change analytics event with the time spent since the last onResume.
 */
package jp.co.draratro.mc.musicpro.ui;

import androidx.activity.result.contract.ActivityResultContracts;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.io.File;

import jp.co.draratro.mc.musicpro.R;
import jp.co.draratro.mc.musicpro.base.CoreFragment;
import jp.co.draratro.mc.musicpro.idd.AnalyticsEvents;
import jp.co.draratro.mc.musicpro.service.HighQualityServiceManager;
import jp.co.draratro.mc.musicpro.transfer.ZipTransfer;
import jp.co.draratro.mc.musicpro.ui.dialog.DialogNormal;
import jp.co.draratro.mc.musicpro.util.AppUtils;

public class BackupRestoreFragment extends CoreFragment {

    interface FilePickedListener {
        void onFilePicked(Uri uri);
    }

    /**
     * Minimum gap between two accepted restore confirmations; a confirmation is accepted only when
     * strictly more than 500 ms have passed since the last accepted one.
     */
    private static final long DEBOUNCE_MS = 500L;
    /**
     * Static, so every instance shares it and it outlives recreation. Starting at -1 means the
     * first confirmation always passes, because now minus -1 is far above 500.
     */
    private static long lastPickerClickTime = -1;

    /**
     * Set only by show(). After the system recreates this fragment, this field and callback stay
     * null.
     */
    private Fragment parentFragment;
    private FilePickedListener callback;
    private final ActivityResultLauncher<Intent> filePickerLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), this::handlePickerResult);
    /**
     * Reset in every onResume, so the analytics durations count from the most recent resume, not
     * from the first display.
     */
    private long openedAtMillis = 0L;
    private Context context;

    private String getEmptyFileMessage() {
        return AppUtils.getFormattedString(R.string.restore_empty_file_message);
    }

    private void setupButtons(View view) {
        view.findViewById(R.id.backup_restore_back_button).setOnClickListener(this::onBackClick);
        view.findViewById(R.id.backup_item).setOnClickListener(this::onBackupClick);
        view.findViewById(R.id.restore_item).setOnClickListener(this::onRestoreClick);
    }

    private void onBackClick(View view) {
        AnalyticsEvents.logScreenChanged("backup_and_restore_page", "menu_main_page",
                System.currentTimeMillis() - openedAtMillis);
        dismissSelf();
    }

    private void onBackupClick(View view) {
        DialogNormal dialog = new DialogNormal<>();
        // During recovery the dialog only informs, and its OK button has no action, so backup
        // selection cannot start.
        if (HighQualityServiceManager.isRecovering()) {
            dialog.setMessage(R.string.backup_unavailable_message).setOkButton(null).show();
        } else {
            dialog.setMessage(R.string.backup_confirm_message).setOkButton(this::onProjectSelectConfirmed).show();
        }
    }

    private void onRestoreClick(View view) {
        new DialogNormal<>().setMessage(R.string.restore_confirm_message).setOkButton(this::onRestoreConfirmed).show();
    }

    private boolean onProjectSelectConfirmed(DialogNormal dialog, View view) {
        AnalyticsEvents.logScreenChanged("backup_and_restore_page", "backup_select_project_page",
                System.currentTimeMillis() - openedAtMillis);
        BackupSelectFragment selectFragment = new BackupSelectFragment();
        selectFragment.showIn(this);
        return false;
    }

    private boolean onRestoreConfirmed(DialogNormal dialog, View view) {
        long now = System.currentTimeMillis();
        // Example: accepted at t=1000, a second confirm at t=1300 gives 300, which is not above
        // 500 and is ignored; a confirm at t=1600 gives 600 and opens the picker.
        if (now - lastPickerClickTime > DEBOUNCE_MS) {
            lastPickerClickTime = now;
            openFilePicker();
        }
        return false;
    }

    private void handlePickerResult(ActivityResult result) {
        // A cancelled or dismissed picker returns no data Intent, so nothing happens and the
        // screen stays open.
        if (result.getData() == null) return;
        Uri uri = result.getData().getData();
        // With a null callback (the fragment was not opened through show), a picked file is
        // silently dropped.
        if (uri != null && callback != null) {
            long fileSize = ZipTransfer.getFileSizeByUri(uri);
            // A zero-byte zip shows a message and keeps this screen open so the user can pick
            // again.
            if (fileSize == 0L) {
                new DialogNormal<>()
                        .setMessage(getEmptyFileMessage())
                        .setOkButton(BackupRestoreFragment::onEmptyFileConfirmed)
                        .show();
            } else {
                AnalyticsEvents.logScreenChanged("backup_and_restore_page", "menu_main_page",
                        System.currentTimeMillis() - openedAtMillis);
                // The removal transaction is committed before the listener receives the uri, so
                // the parent is already scheduled to be shown again when it starts the restore.
                dismissSelf();
                callback.onFilePicked(uri);
            }
        }
    }

    /**
     * The OK button only closes the empty-file message. No extra work is needed because this
     * screen was never dismissed.
     */
    private static boolean onEmptyFileConfirmed(DialogNormal dialog, View view) {
        return false;
    }

    private void openFilePicker() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setType("application/zip");
        // Start in Documents, or in Documents/MusicPro when the transfer directory exists
        String initialUri = "content://com.android.externalstorage.documents/document/primary:%2fDocuments";
        File documentsFile = new File(ZipTransfer.documentsDir);
        // Only the existence of the local transfer directory decides whether the picker opens one
        // level deeper. The picker is not asked to verify that the folder exists on its side.
        if (documentsFile.exists()) {
            initialUri += "%2fMusicPro";
        }
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse(initialUri));
        filePickerLauncher.launch(intent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A restored instance has no parent or listener because show() was never called for it, so
        // it removes itself at once.
        if (savedInstanceState != null) {
            dismissSelf();
        }
        View view = inflater.inflate(R.layout.fragment_backup_restore, container, false);
        setupButtons(view);
        return view;
    }

    /**
     * Removes this fragment and re-shows the hidden caller in one transaction. If parentFragment
     * is null, only the removal happens.
     */
    public void dismissSelf() {
        FragmentTransaction transaction = getParentFragmentManager()
                .beginTransaction()
                .remove(this);
        if (parentFragment != null) {
            transaction.show(parentFragment);
        }
        transaction.commit();
    }

    /**
     * Must be called instead of adding the fragment directly, because it stores the parent,
     * listener and context that the dismiss and picker paths rely on. It also hides the caller in
     * the same transaction that adds this fragment.
     */
    public void show(Fragment fragment, FilePickedListener listener) {
        parentFragment = fragment;
        callback = listener;
        context = fragment.getContext();
        FragmentTransaction transaction = fragment.getParentFragmentManager().beginTransaction();
        transaction.add(R.id.fragmentContainer, this);
        transaction.hide(fragment);
        transaction.show(this).commit();
    }

    @Override
    public void onResume() {
        super.onResume();
        openedAtMillis = System.currentTimeMillis();
    }

    @Override
    public boolean shouldHandleBack() {
        // The system back action follows the same path as the back button: it logs the screen
        // change, then dismisses.
        AnalyticsEvents.logScreenChanged("backup_and_restore_page", "menu_main_page",
                System.currentTimeMillis() - openedAtMillis);
        dismissSelf();
        return false;
    }

}
