/*
 * Static helpers that build and show DialogNormal notices, confirmations and limit warnings, each
 * as a fresh builder chain per call. Some helpers also decide whether to show:
 * maybeShowLimitDialog and checkCommandLimit compare a track count with a limit, and
 * showIfExceedsLength checks an input's byte length, and each reports whether it showed a dialog.
 * Some dialogs have side effects: the data-broken and contact-support dialogs bump daily counters
 * in ProjectStore on TaskExecutor, and the retry and unavailable dialogs call a ProjectManager
 * marker when OK is pressed. Only showMessageDialog moves itself to the main thread.
 */
package jp.co.draratro.mc.musicpro.ui.dialog;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.util.concurrent.TimeUnit;

import jp.co.draratro.mc.musicpro.MusicProApp;
import jp.co.draratro.mc.musicpro.R;
import jp.co.draratro.mc.musicpro.command.Command;
import jp.co.draratro.mc.musicpro.command.CommandManager;
import jp.co.draratro.mc.musicpro.command.ToggleTrackCommand;
import jp.co.draratro.mc.musicpro.data.ProjectManager;
import jp.co.draratro.mc.musicpro.data.ProjectStore;
import jp.co.draratro.mc.musicpro.service.HighQualityServiceManager;
import jp.co.draratro.mc.musicpro.ui.monitor.MonitorHelper;
import jp.co.draratro.mc.musicpro.util.AppUtils;
import jp.co.draratro.mc.musicpro.util.ByteLengthFilter;
import jp.co.draratro.mc.musicpro.util.MainHandler;
import jp.co.draratro.mc.musicpro.util.NetworkUtils;
import jp.co.draratro.mc.musicpro.util.TaskExecutor;

public class CommonDialogs {

  /**
   * Used only as a format argument in messages, whereas DEFAULT_SHOW_LIMIT also sets the ceiling
   * in maybeShowLimitDialog.
   */
  public static final int MAX_SHOW_COUNT = 10;
  public static final int DEFAULT_SHOW_LIMIT = 10;
  /**
   * 60,000 ms, so TEN_MINUTES_MILLIS is 600,000 ms.
   */
  public static final int ONE_MINUTE_MILLIS = (int) TimeUnit.MINUTES.toMillis(1);
  public static final int TEN_MINUTES_MILLIS = ONE_MINUTE_MILLIS * 10;

  public static void showSimpleNotice() {
    new DialogNormal<>()
            .setMessage(R.string.simple_notice_message)
            .setOkButton(null)
            .show();
  }

  public static void showStorageWarning() {
    DialogNormal dialog = new DialogNormal<>();
    StringBuilder sb = new StringBuilder();

    sb.append(AppUtils.getFormattedString(R.string.storage_warning_message));
    sb.append("\n");
    sb.append(AppUtils.getFormattedString(R.string.storage_warning_detail));

    // The extra notice line is added only when the device is online.
    if (!NetworkUtils.isOffline(MusicProApp.getInstance())) {
      sb.append("\n");
      sb.append(AppUtils.getFormattedString(R.string.simple_notice_message));
    }
    dialog.setMessage(sb.toString())
            .setOkButton(null)
            .show();
  }

  /**
   * Not cancelable, so the dialog can only be left through one of its two buttons.
   */
  public static void showConfirmDialog(DialogNormal.ButtonClickListener onYesClickListener) {
    new DialogNormal<>()
            .setMessage(R.string.confirm_message)
            .setCancelButton(R.string.confirm_negative_button, null)
            .setOkButton(R.string.confirm_positive_button, onYesClickListener)
            .setCancelable(false)
            .show();
  }

  public static void showSimpleError() {
    new DialogNormal<>()
            .setMessage(R.string.error_message)
            .setOkButton(null)
            .show();
  }

  public static void showInfoDialog() {
    new DialogNormal<>()
            .setMessage(R.string.info_message)
            .setOkButton(null)
            .show();
  }

  public static void showMessageDialog(String message) {
    DialogNormal dialog = new DialogNormal<>();
    dialog.setTitle(R.string.message_dialog_title)
            .setMessage(message)
            .setOkButton(null);

    // Off the main thread the dialog is built here but shown through MainHandler, so it is safe to
    // call from background work.
    if (Looper.myLooper() != Looper.getMainLooper()) {
      // show on the main thread
      MainHandler.getInstance().post(() -> showDialog(dialog));
    } else {
      dialog.show();
    }
  }

  /**
   * The message receives MAX_SHOW_COUNT and then count, in that order.
   */
  public static void showCountDialog(int count) {
    new DialogNormal<>()
            .setMessage(R.string.count_dialog_message, MAX_SHOW_COUNT, count)
            .setOkButton(null)
            .show();
  }

  public static void showExtraNotice() {
    new DialogNormal<>()
            .setMessage(R.string.extra_notice_message)
            .setOkButton(null)
            .show();
  }

  public static boolean maybeShowLimitDialog(int trackCount) {
    // a nonzero upload count can lower the limit below the default
    int limit = DEFAULT_SHOW_LIMIT;
    if (HighQualityServiceManager.getUploadCount() != 0) {
      limit = HighQualityServiceManager.getUploadCount();
    }

    // In effect the dialog appears once trackCount reaches the smaller of the two limits: an
    // upload count of 4 triggers at 5 tracks, while an upload count of 15 still triggers at 10.
    if (trackCount >= limit || trackCount >= DEFAULT_SHOW_LIMIT) {
      showBackLimitDialog();
      return true;
    }
    return false;
  }

  /**
   * Pending ToggleTrackCommands for the same track index count toward the limit, e.g. 8 tracks
   * plus 2 pending toggles for that index gives 10, which shows the dialog.
   */
  public static boolean checkCommandLimit(int currentTrackCount, long index) {
    int toggleCommandCount = 0;
    for (Command command : CommandManager.getPendingCommands()) {
      if (command instanceof ToggleTrackCommand) {
        if (((ToggleTrackCommand) command).getTrackIndex() == index) {
          toggleCommandCount++;
        }
      }
    }
    int limit = currentTrackCount + toggleCommandCount;
    return maybeShowLimitDialog(limit);
  }

  private static void incrementBrokenDialogCount() {
    ProjectStore.getInstance(AppUtils.getAppContext()).incrementDailyCount("data_broken_dialog_show_count");
  }

  /**
   * Used as the OK handler of the retry dialog; it records the gap hint and returns false, unlike
   * the contact-support handler, which returns true.
   */
  private static boolean onBrokenDialogClick(DialogNormal dlg, View v) {
    ProjectManager.getInstanceForContext(AppUtils.getAppContext()).markGapHint();
    return false;
  }

  /**
   * A main selector intent launches whichever app handles the email category; NEW_TASK is added
   * before starting, and the dialog is dismissed afterwards.
   */
  private static void openMailApp(DialogNormal dlg, View v) {
    Intent intent = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_EMAIL);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

    AppUtils.getActivity().startActivity(intent);
    // close dialog
    dlg.dismiss();
  }

  private static void incrementUnavailableDialogCount() {
    ProjectStore.getInstance(AppUtils.getAppContext()).incrementDailyCount("unavailable_dialog_show_count");
  }

  private static boolean onUnavailableClick(DialogNormal dlg, View v) {
    ProjectManager.getInstanceForContext(AppUtils.getAppContext()).markMonitorVolume();
    return false;
  }

  /**
   * Lets showMessageDialog post the show call as a lambda.
   */
  private static void showDialog(DialogNormal dlg) {
    dlg.show();
  }

  /**
   * The check is >=, so input exactly at the configured byte maximum already counts as too long
   * and shows the message.
   */
  public static boolean showIfExceedsLength(String strCharSequence, int stringResId) {
    if (ByteLengthFilter.byteLength(strCharSequence) >= AppUtils.getResources().getInteger(R.integer.max_input_byte_length)) {
      new DialogNormal<>()
              .setMessage(stringResId)
              .setOkButton(null)
              .show();
      return true;
    } else {
      return false;
    }
  }

  /**
   * The override guard is switched on before the dialog is built, and nothing here switches it off
   * again.
   */
  public static void showMonitorWarning() {
    // Set monitor override guard
    MonitorHelper.setOverrideEnabled(true);

    new DialogNormal<>()
            .setMessage(AppUtils.getFormattedString(R.string.monitor_warning_message) + "\n\n" + AppUtils.getFormattedString(R.string.monitor_warning_detail))
            .setOkButton(null)
            .show();

  }

  public static void showGeneralNotice() {
    new DialogNormal<>()
            .setMessage(R.string.general_notice_message)
            .setOkButton(null)
            .show();
  }

  public static void showDataBrokenDialog(boolean titleOnly) {
    DialogNormal dataBrokenDialog = new DialogNormal<>();

    // With titleOnly, the title text becomes the whole message; otherwise four paragraphs are
    // joined with blank lines under the title.
    if (!titleOnly) {
      String text1 = AppUtils.getFormattedString(R.string.data_broken_message_1);
      String text2 = AppUtils.getFormattedString(R.string.data_broken_message_2);
      String text3 = AppUtils.getFormattedString(R.string.data_broken_message_3);
      String text4 = AppUtils.getFormattedString(R.string.data_broken_message_4);
      String text = text1 + "\n\n" + text2 + "\n\n" + text3 + "\n\n" + text4;

      dataBrokenDialog.setTitle(R.string.data_broken_title)
              .setMessage(text);
    } else {
      dataBrokenDialog.setMessage(R.string.data_broken_title);
    }
    dataBrokenDialog.setOkButton(null)
            .showOnce(AppUtils.getActivity(), "DataBrokenDialog");

    // The counter is incremented on every call, on the executor rather than the caller's thread,
    // with no condition attached here.
    TaskExecutor.getInstance().execute(CommonDialogs::incrementBrokenDialogCount);
  }

  public static void showRetryDialog() {
    new DialogNormal<>()
            .setMessage(R.string.retry_message)
            .setOkButton(CommonDialogs::onBrokenDialogClick)
            .setCancelable(false)
            .show();
  }

  /**
   * The cancel-button slot carries the contact action; its handler opens the mail app and returns
   * true, and the OK button has no listener.
   */
  public static void showContactSupportDialog() {
    DialogNormal dlg = new DialogNormal<>();
    dlg
        .setTitle(R.string.contact_support_title)
        .setCancelButton(R.string.contact_support_button, (d, view) -> { openMailApp(dlg, view); return true; })
        .setOkButton(null)
        .show();

    TaskExecutor.getInstance().execute(CommonDialogs::incrementUnavailableDialogCount);
  }

  public static void showErrorDetailDialog() {
    new DialogNormal<>()
            .setTitle(R.string.error_message)
            .setMessage(R.string.error_detail_message)
            .setOkButton(null)
            .show();
  }

  /**
   * The message always shows DEFAULT_SHOW_LIMIT, even when maybeShowLimitDialog triggered at a
   * lower upload-count limit.
   */
  public static void showBackLimitDialog() {
    new DialogNormal<>()
            .setMessage(R.string.back_limit_message, DEFAULT_SHOW_LIMIT)
            .setOkButton(null)
            .show();
  }

  public static void showLimitWarning() {
    new DialogNormal<>()
            .setMessage(R.string.limit_warning_message, MAX_SHOW_COUNT)
            .setOkButton(null)
            .show();
  }

  /**
   * The first part is formatted with MAX_SHOW_COUNT and joined to the detail by a single newline.
   */
  public static void showCombinedNotice() {
    new DialogNormal<>()
            .setMessage(AppUtils.getFormattedString(R.string.combined_notice_message, MAX_SHOW_COUNT) + "\n" +  AppUtils.getFormattedString(R.string.combined_notice_detail))
            .setOkButton(null)
            .show();
  }

  public static void showLimitNotice() {
    new DialogNormal<>()
            .setMessage(R.string.limit_notice_message, MAX_SHOW_COUNT)
            .setOkButton(null)
            .show();
  }

  public static void showUnavailableDialog() {
    new DialogNormal<>()
            .setMessage(R.string.unavailable_message)
            .setOkButton(CommonDialogs::onUnavailableClick)
            .setCancelable(false)
            .show();
  }

  /**
   * Shared body for the plain one-button notices below, which differ only in their message
   * resource.
   */
  private static void showNotice(int msgId) {
    new DialogNormal<>()
            .setMessage(msgId)
            .setOkButton(null)
            .show();
  }

  /** Imported media whose metadata cannot be read. */
  public static void showMediaUnreadableNotice() {
    showNotice(R.string.media_unreadable_message);
  }

  /** Imported media longer than TEN_MINUTES_MILLIS. */
  public static void showDurationLimitNotice() {
    showNotice(R.string.duration_limit_message);
  }

  /** An edit that would end past TEN_MINUTES_MILLIS. */
  public static void showLengthLimitWarning() {
    showNotice(R.string.length_limit_warning_message);
  }

  /** Billing result code 305397761. */
  public static void showR3Info() {
    showNotice(R.string.billing_info_message);
  }

  public static void showTakeHint() {
    showNotice(R.string.take_hint_message);
  }

  /** Recording asked to start at or past TEN_MINUTES_MILLIS. */
  public static void showMaxLengthReached() {
    showNotice(R.string.max_length_reached_message);
  }

  /** Punch-in with less than 600 ms left before TEN_MINUTES_MILLIS. */
  public static void showNotEnoughTime() {
    showNotice(R.string.not_enough_time_message);
  }

  public static void showPurchaseRequestFailed() {
    showNotice(R.string.purchase_request_failed_message);
  }

  public static void showPurchaseUnavailable() {
    showNotice(R.string.purchase_unavailable_message);
  }

  /** Sign-out refused while a high-quality recovery runs. */
  public static void showRecoveryInProgressNotice() {
    showNotice(R.string.recovery_in_progress_message);
  }
}
