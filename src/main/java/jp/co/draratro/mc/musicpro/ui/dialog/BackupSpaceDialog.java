/*
 * Lets the user pick a backup destination from two options by comparing the free space of each
 * with the size given to setBackupNeededSize, which must be set before the dialog is created.
 * onCreateDialog binds the views, fills in the internal free-space and needed-size texts, and then
 * calls refreshOptions. refreshOptions enables a checkbox only when its destination has room,
 * reconciles the choice stored in SettingsPreferences (2000 for the first box, 2001 for the
 * second), and shows a warning when neither destination fits. The checkboxes act as a radio pair
 * by rewriting that stored value, and confirming hands it to ZipTransfer before reporting success
 * through the callback. A mount/unmount receiver re-runs refreshOptions while the dialog is open.
 */
package jp.co.draratro.mc.musicpro.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.draratro.mc.musicpro.R;
import jp.co.draratro.mc.musicpro.library.MusicLibraryUtil;
import jp.co.draratro.mc.musicpro.setting.SettingsPreferences;
import jp.co.draratro.mc.musicpro.transfer.ZipTransfer;
import jp.co.draratro.mc.musicpro.ui.BackupUiHelper;
import jp.co.draratro.mc.musicpro.util.AppUtils;
import jp.co.draratro.mc.musicpro.util.LogUtils;
import jp.co.draratro.mc.musicpro.util.StorageUtil;

public class BackupSpaceDialog extends BaseDialog  {

  public static final String TAG = "O0";

  private View warningLayout;
  private View optionsContainer;

  private CheckBox option1CheckBox;
  private CheckBox option2CheckBox;
  private TextView freeSpaceText;
  private TextView cancelButton;
  private TextView okButton;
  private TextView timeText;
  private TextView neededSizeText;

  /**
   * Internal free space, truncated to whole MB in onCreateDialog; refreshOptions reuses this
   * figure on every media broadcast, so it is not re-measured while the dialog is open.
   */
  private int freeSpace;

  private BackupUiHelper.ResultCallback callback;
  /**
   * Compared directly with the MB values from MusicLibraryUtil, so callers must pass it in the
   * same unit.
   */
  private double backupNeededSize;
  /**
   * Any broadcast with an action (a mount or unmount) clears the second option before refreshing,
   * so a destination that may have vanished is never left checked.
   */
  private final BroadcastReceiver mediaReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent.getAction() != null) {
        option2CheckBox.setChecked(false);
        refreshOptions();
      }
    }
  };

  /**
   * A click on a CheckBox toggles it, so when the first option is already the stored choice the
   * box is forced back to checked; otherwise the selection moves here and OK is enabled.
   */
  private void onOption1Click(View v) {
    if (SettingsPreferences.getInstance(AppUtils.getAppContext()).getTransferBackupFilePath() == 2000) {
      option1CheckBox.setChecked(true);
    } else {
      option2CheckBox.setChecked(false);
      okButton.setEnabled(true);
      SettingsPreferences.getInstance(AppUtils.getAppContext()).setTransferBackupFilePath(2000);
    }
  }

  private void onOption2Click(View v) {
    if (SettingsPreferences.getInstance(AppUtils.getAppContext()).getTransferBackupFilePath() == 2001) {
      option2CheckBox.setChecked(true);
    } else {
      option1CheckBox.setChecked(false);
      okButton.setEnabled(true);
      SettingsPreferences.getInstance(AppUtils.getAppContext()).setTransferBackupFilePath(2001);
    }
  }

  private void onCancelClick(View v) {
    dismiss();
  }

  /**
   * Does nothing, and keeps the dialog open, when no callback is set or no destination is stored
   * (-1); otherwise it passes true to ZipTransfer only when the second option (2001) is chosen.
   */
  private void onConfirmClick(View v) {
    int filePath = SettingsPreferences.getInstance(AppUtils.getAppContext()).getTransferBackupFilePath();
    if (callback != null && filePath != -1) {
      dismiss();
      ZipTransfer.updateDocumentsDir(filePath != 2000);
      callback.onResult(true);
    }
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // A restored instance is closed at once, and the receiver registration below is skipped for
    // it.
    if (savedInstanceState != null) {
      dismiss();
    }

    LayoutInflater inflater = LayoutInflater.from(getActivity());
    View layout = inflater.inflate(R.layout.layout_dialog_backup_space_warning, null);
    freeSpaceText = layout.findViewById(R.id.internal_storage_free_space);
    cancelButton = layout.findViewById(R.id.cancel_button);
    okButton = layout.findViewById(R.id.ok_button);
    timeText = layout.findViewById(R.id.external_storage_free_space);
    neededSizeText = layout.findViewById(R.id.backup_size_needed);
    option1CheckBox = layout.findViewById(R.id.internal_storage_radio_button);
    option2CheckBox = layout.findViewById(R.id.external_storage_radio_button);
    warningLayout = layout.findViewById(R.id.layout_warning);
    optionsContainer = layout.findViewById(R.id.layout_options);

    // Fractional MB are dropped, e.g. 512.9 becomes 512.
    freeSpace = (int) MusicLibraryUtil.getInternalAvailableMb();
    String freeStr = getString(R.string.az_menu_missing_backup_dialog_message_local);
    String freeSpaceStr = getString(R.string.dp_num_mb_short, freeSpace);
    freeSpaceText.setText(freeStr + " " +freeSpaceStr);
    LogUtils.debug("mBackupNeededSize " + backupNeededSize);
    neededSizeText.setText(getString(R.string.dp_space_needed_text, (float) backupNeededSize));

    refreshOptions();

    option1CheckBox.setOnClickListener(this::onOption1Click);
    option2CheckBox.setOnClickListener(this::onOption2Click);
    cancelButton.setOnClickListener(this::onCancelClick);
    okButton.setOnClickListener(this::onConfirmClick);

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);
    builder.setView(layout);

    if (savedInstanceState == null) {
      registerMediaReceiver();
    }

    return builder.create();
  }

  private void refreshOptions() {
    okButton.setEnabled(true);
    long externalAvailableSpace= MusicLibraryUtil.getExternalAvailableMb();
    StringBuilder sb = new StringBuilder();
    sb.append(AppUtils.getFormattedString(R.string.dp_internal_label));

    String externalPath = StorageUtil.getStoragePath(AppUtils.getActivity(), true);

    if (!TextUtils.isEmpty(externalPath) ) {
      sb.append(" ");
      sb.append(AppUtils.getFormattedString(R.string.dp_num_mb_short, externalAvailableSpace));
    }

    timeText.setText(sb.toString());
    // An option is disabled when the backup does not fit or the space reads as zero, e.g. needed
    // 350.5 against 300 MB available disables the second option.
    if (backupNeededSize > externalAvailableSpace || externalAvailableSpace == 0) {
      option2CheckBox.setEnabled(false);
      timeText.setEnabled(false);
    } else {
      option2CheckBox.setEnabled(true);
      timeText.setEnabled(true);
    }
    if (backupNeededSize > freeSpace || freeSpace == 0) {
      option1CheckBox.setEnabled(false);
      freeSpaceText.setEnabled(false);
    }

    // If the stored choice's box is disabled, the other box is checked when it is enabled and the
    // stored value is switched to match.
    int destinationOption = SettingsPreferences.getInstance(AppUtils.getAppContext()).getTransferBackupFilePath();
    if (destinationOption == 2001) {
      if (option2CheckBox.isEnabled()) {
        option2CheckBox.setChecked(true);
      } else if (option1CheckBox.isEnabled()) {
        option1CheckBox.setChecked(true);
        SettingsPreferences.getInstance(AppUtils.getAppContext()).setTransferBackupFilePath(2000);
      }
    } else if (destinationOption == 2000) {
      if (option1CheckBox.isEnabled()) {
        option1CheckBox.setChecked(true);
      } else if (option2CheckBox.isEnabled()) {
        option2CheckBox.setChecked(true);
        SettingsPreferences.getInstance(AppUtils.getAppContext()).setTransferBackupFilePath(2001);
      }
    } else {
      // With no stored choice and both options open, OK stays disabled until the user picks one;
      // if only one option is open, it is selected automatically.
      if (option1CheckBox.isEnabled() && option2CheckBox.isEnabled()) {
        okButton.setEnabled(false);
      } else if (option1CheckBox.isEnabled()) {
        SettingsPreferences.getInstance(AppUtils.getAppContext()).setTransferBackupFilePath(2000);
        option1CheckBox.setChecked(true);
      } else if (option2CheckBox.isEnabled()) {
        SettingsPreferences.getInstance(AppUtils.getAppContext()).setTransferBackupFilePath(2001);
        option2CheckBox.setChecked(true);
      }
    }
    // The warning appears only when the backup exceeds both destinations; it adjusts the options'
    // top margin and blocks OK, whatever the earlier steps did.
    if (backupNeededSize > freeSpace && backupNeededSize > externalAvailableSpace) {
      warningLayout.setVisibility(View.VISIBLE);
      LinearLayout.LayoutParams optionsContainerParams = (LinearLayout.LayoutParams) optionsContainer.getLayoutParams();
      optionsContainerParams.topMargin = AppUtils.getDimensionSizeRes(R.dimen.dp_backup_missing_options_container_top_margin_without_warning);
      optionsContainer.setLayoutParams(optionsContainerParams);
      okButton.setEnabled(false);
    } else {
      warningLayout.setVisibility(View.GONE);
      LinearLayout.LayoutParams optionsContainerParams = (LinearLayout.LayoutParams) optionsContainer.getLayoutParams();
      optionsContainerParams.topMargin = AppUtils.getDimensionSizeRes(R.dimen.dp_backup_missing_options_container_top_margin_default);
      optionsContainer.setLayoutParams(optionsContainerParams);
    }
  }

  /**
   * The "file" data scheme is needed because media broadcasts carry the mount point as a file URI,
   * and a filter without a scheme would not match them.
   */
  private void registerMediaReceiver() {
    IntentFilter intent = new IntentFilter();
    intent.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
    intent.addAction(Intent.ACTION_MEDIA_MOUNTED);
    intent.addDataScheme("file");
    Context context = getContext();
    if (context != null)
      context.registerReceiver(mediaReceiver, intent);
  }

  /**
   * Both dismiss and onDismiss call this, and unregistering a receiver that is no longer
   * registered throws IllegalArgumentException, so the exception is caught and logged.
   */
  private void unregisterMediaReceiver() {
    try {
      Context context = getContext();
      if (context != null) {
        context.unregisterReceiver(mediaReceiver);
      }
    } catch (Exception e) {
      LogUtils.error(e.getMessage());
    }
  }

  public void setBackupNeededSize(double backupNeededSize) {
    this.backupNeededSize = backupNeededSize;
  }

  public void setCallback(BackupUiHelper.ResultCallback callback) {
    this.callback = callback;
  }

  @Override
  public void dismiss() {
    unregisterMediaReceiver();
    super.dismiss();
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    unregisterMediaReceiver();
    super.onDismiss(dialog);
  }
}
