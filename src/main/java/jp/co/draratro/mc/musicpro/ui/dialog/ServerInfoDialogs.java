/*
 * Fetches the server maintenance schedule and shows it as dialogs or as text. Each check registers
 * a listener with ServerMaintenanceManager under a fixed string key. The button flows also show
 * the shared wait dialog and set its dismiss listener to remove the same key, and a result or
 * error then dismisses the wait dialog and removes the key. Results go through
 * showServerInfoDialog, which picks a message from the current time and the window and reports
 * through onComplete and its return value. pendingDialog is static state set by the studio check
 * and called when a result dialog is dismissed.
 */
package jp.co.draratro.mc.musicpro.ui.dialog;

import android.view.View;
import android.widget.TextView;

import androidx.core.util.Consumer;

import java.util.Calendar;

import jp.co.draratro.mc.musicpro.MusicProApp;
import jp.co.draratro.mc.musicpro.ResourceIds;
import jp.co.draratro.mc.musicpro.setting.ErrorType;
import jp.co.draratro.mc.musicpro.setting.PreferenceStore;
import jp.co.draratro.mc.musicpro.util.AppUtils;
import jp.co.draratro.mc.musicpro.util.LogUtils;
import jp.co.draratro.mc.musicpro.util.NetworkUtils;
import jp.co.draratro.mc.musicpro.util.ServerMaintenanceManager;
import jp.co.draratro.mc.musicpro.util.WaitDialogManager;

public class ServerInfoDialogs {
    private static final String NEWLINE = "\n";

    /**
     * Callback from the latest checkServerInfoInStudio call; a later call replaces it, and both
     * result dialogs call it when they are dismissed.
     */
    private static DismissCallback pendingDialog;

    public interface DismissCallback {
        void dismiss();
    }

    /**
     * Package-level entry points that forward to the private builders; the listener classes below
     * call them.
     */
    static String getPeriodText(long startTimeMs, long endTimeMs) {
        return buildPeriodText(startTimeMs, endTimeMs);
    }

    static boolean handleServerInfoResult(boolean infoLoaded, long startTimeMs, long endTimeMs,
            boolean isStudio, Consumer<Boolean> onComplete) {
        return showServerInfoDialog(infoLoaded, startTimeMs, endTimeMs, isStudio, onComplete);
    }

    public static void cancelServerInfoRequest() {
        ServerMaintenanceManager.getInstance().reset();
    }

    /**
     * Menu flow: when a result arrives but no dialog was shown for it, a not-found message appears
     * instead, so a successful fetch always produces a dialog. An error only logs and closes the
     * wait dialog.
     */
    private static void runMenuServerCheck() {
        WaitDialogManager.getInstance().show();
        // Closing the wait dialog removes the listener registered below by its key.
        WaitDialogManager.getInstance().setDismissListener(ServerInfoDialogs::onMenuCheckDismissed);

        ServerMaintenanceManager.getInstance().fetchMaintenance(new ServerMaintenanceManager.MaintenanceListener() {
            @Override
            public void onError(String message) {
                LogUtils.warn("getMaintenanceTime failed. " + message);
                ServerMaintenanceManager.getInstance().removeCallback("checkServerInfoInMenu");
                WaitDialogManager.getInstance().dismissDelayed();
            }

            @Override
            public String getKey() {
                return "checkServerInfoInMenu";
            }

            @Override
            public void onMaintenanceInfo(boolean infoLoaded, long startTimeMs, long endTimeMs) {
                // Passing null for onComplete means this flow reports only through the return
                // value.
                boolean shown = handleServerInfoResult(infoLoaded, startTimeMs, endTimeMs, false, null);
                if (!shown) {
                    DialogNormal.showMessage(ResourceIds.string.X_alert_dialog_maintenance_not_found);
                }
                ServerMaintenanceManager.getInstance().removeCallback("checkServerInfoInMenu");
                WaitDialogManager.getInstance().dismissDelayed();
            }
        }, false);
    }

    public static void checkServerInfoWithoutLogin(Consumer<Boolean> onComplete) {
        WaitDialogManager.getInstance().show();
        WaitDialogManager.getInstance().setDismissListener(ServerInfoDialogs::onWithoutLoginDismissed);

        ServerMaintenanceManager.getInstance().fetchMaintenance(new ServerMaintenanceManager.MaintenanceListener() {
            @Override
            public void onError(String message) {
                // A failed fetch still calls onComplete, with true.
                onComplete.accept(true);
                WaitDialogManager.getInstance().dismissDelayed();
                ServerMaintenanceManager.getInstance().removeCallback("checkServerInfoInMenuWithoutLogin");
            }

            @Override
            public String getKey() {
                return "checkServerInfoInMenuWithoutLogin";
            }

            @Override
            public void onMaintenanceInfo(boolean infoLoaded, long startTimeMs, long endTimeMs) {
                handleServerInfoResult(infoLoaded, startTimeMs, endTimeMs, false, onComplete);
                WaitDialogManager.getInstance().dismissDelayed();
                ServerMaintenanceManager.getInstance().removeCallback("checkServerInfoInMenuWithoutLogin");
            }
        }, false);
    }

    /**
     * Stores dismissCallback before fetching so the result dialog can call it. isStudio true
     * enables the do-not-show-again check for an active window.
     */
    public static void checkServerInfoInStudio(Consumer<Boolean> onComplete, DismissCallback dismissCallback) {
        pendingDialog = dismissCallback;
        WaitDialogManager.getInstance().show();
        WaitDialogManager.getInstance().setDismissListener(ServerInfoDialogs::onStudioDismissed);

        ServerMaintenanceManager.getInstance().fetchMaintenance(new ServerMaintenanceManager.MaintenanceListener() {
            @Override
            public void onError(String message) {
                onComplete.accept(true);
                WaitDialogManager.getInstance().dismissDelayed();
                ServerMaintenanceManager.getInstance().removeCallback("checkServerInfoInStudioOnPress");
            }

            @Override
            public String getKey() {
                return "checkServerInfoInStudioOnPress";
            }

            @Override
            public void onMaintenanceInfo(boolean infoLoaded, long startTimeMs, long endTimeMs) {
                handleServerInfoResult(infoLoaded, startTimeMs, endTimeMs, true, onComplete);
                WaitDialogManager.getInstance().dismissDelayed();
                ServerMaintenanceManager.getInstance().removeCallback("checkServerInfoInStudioOnPress");
            }
        }, false);
    }

    /**
     * Formats in the default time zone; Calendar.MONTH is zero-based, hence the +1, so a MONTH of
     * 2 prints as 3. An end time of 0 or less picks the six-value start-only pattern, otherwise
     * the twelve-value start-and-end pattern.
     */
    private static String buildPeriodText(long startTimeMs, long endTimeMs) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(startTimeMs);

        Calendar endCalendar = Calendar.getInstance();
        endCalendar.setTimeInMillis(endTimeMs);

        if (endTimeMs <= 0) {
            return AppUtils.getFormattedString(ResourceIds.string.X_alert_dialog_time_schedule_msg,
                    calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DATE),
                    calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
        } else {
            return AppUtils.getFormattedString(ResourceIds.string.X_alert_dialog_time_schedule_end_msg,
                    calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DATE),
                    calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND),
                    endCalendar.get(Calendar.YEAR), endCalendar.get(Calendar.MONTH) + 1, endCalendar.get(Calendar.DATE),
                    endCalendar.get(Calendar.HOUR_OF_DAY), endCalendar.get(Calendar.MINUTE), endCalendar.get(Calendar.SECOND));
        }
    }

    /**
     * Order: newline, header, newline, period, newline, retry text, and then one more newline and
     * the end-support text only when an end time greater than 0 is set.
     */
    private static String buildDetailText(long startTimeMs, long endTimeMs) {
        String timeText = buildPeriodText(startTimeMs, endTimeMs);
        StringBuilder sb = new StringBuilder();
        sb.append(NEWLINE);
        sb.append(AppUtils.getFormattedString(ResourceIds.string.X_server_info_maintenance_time_msg));
        sb.append(NEWLINE);
        sb.append(timeText);
        sb.append(NEWLINE);
        sb.append(AppUtils.getFormattedString(ResourceIds.string.X_server_info_retry_contact_support_msg));
        if (endTimeMs > 0) {
            sb.append(NEWLINE);
            sb.append(AppUtils.getFormattedString(ResourceIds.string.X_server_info_maintenance_end_support_msg));
        }
        return sb.toString();
    }

    /**
     * Wires the server info button and starts a fetch whose result fills server_info_text; an
     * error leaves the text unchanged.
     */
    public static void initServerInfoView(View view) {
        View serverInfoButton = view.findViewById(ResourceIds.id.server_info_button);
        serverInfoButton.setOnClickListener(ServerInfoDialogs::onServerInfoClick);

        TextView serverInfoText = view.findViewById(ResourceIds.id.server_info_text);
        ServerMaintenanceManager.getInstance().fetchMaintenance(new ServerMaintenanceManager.MaintenanceListener() {

            // One key serves both getKey and removeCallback, so the removal matches the
            // registration.
            private final String key = "initServerInfoInMenu";

            private static void showPeriodText(TextView textView, long startTimeMs, long endTimeMs) {
                textView.setText(getPeriodText(startTimeMs, endTimeMs));
            }

            private static void showNoInfoText(TextView textView) {
                textView.setText(ResourceIds.string.X_alert_dialog_maintenance_not_found);
            }

            @Override
            public void onError(String message) {
                LogUtils.warn("getMaintenanceTime failed. " + message);
                ServerMaintenanceManager.getInstance().removeCallback(key);
            }

            @Override
            public String getKey() {
                return key;
            }

            @Override
            public void onMaintenanceInfo(boolean infoLoaded, long startTimeMs, long endTimeMs) {
                // Shows not-found only when nothing was loaded and the end time has passed, which
                // always holds for an end of 0 or less with nothing loaded. The text is set
                // through post so it runs on the view's UI thread.
                if (!infoLoaded && System.currentTimeMillis() >= endTimeMs) {
                    serverInfoText.post(() -> showNoInfoText(serverInfoText));
                } else {
                    serverInfoText.post(() -> showPeriodText(serverInfoText, startTimeMs, endTimeMs));
                }
                ServerMaintenanceManager.getInstance().removeCallback(key);
            }
        }, false);
    }

    /**
     * Each wait-dialog dismiss listener removes its flow's listener using the key string that flow
     * registers.
     */
    private static void onMenuCheckDismissed(android.content.DialogInterface dialog) {
        ServerMaintenanceManager.getInstance().removeCallback("checkServerInfoInMenu");
    }

    private static void onWithoutLoginDismissed(android.content.DialogInterface dialog) {
        ServerMaintenanceManager.getInstance().removeCallback("checkServerInfoInMenuWithoutLogin");
    }

    private static void onStudioDismissed(android.content.DialogInterface dialog) {
        ServerMaintenanceManager.getInstance().removeCallback("checkServerInfoInStudioOnPress");
    }

    /**
     * When offline, shows the network error and makes the button clickable again instead of
     * fetching.
     */
    private static void onServerInfoClick(View view) {
        if (NetworkUtils.isOffline(MusicProApp.getAppContext())) {
            new ErrorDialog(ErrorType.ERROR_NET).show();
            view.setClickable(true);
            return;
        }
        runMenuServerCheck();
    }

    /**
     * Dismiss task of the studio do-not-show dialog; does nothing when no callback is stored.
     */
    private static void dismissPendingDialog() {
        if (pendingDialog != null) {
            pendingDialog.dismiss();
        }
    }

    /**
     * Dismiss task of the generic result dialog; like the one above, it does nothing when no
     * callback is stored.
     */
    private static void dismissCurrentDialog() {
        if (pendingDialog != null) {
            pendingDialog.dismiss();
        }
    }

    /**
     * OK handler of the generic dialog: passes infoLoaded to the caller when one was given, then
     * returns false.
     */
    private static boolean onDialogCancel(Consumer<Boolean> onComplete, boolean infoLoaded,
            DialogNormal dialog, android.view.View view) {
        if (onComplete != null) {
            onComplete.accept(infoLoaded);
        }
        return false;
    }

    /**
     * OK handler of the studio dialog. When the checkbox is ticked, it saves this exact start/end
     * pair, which isServerInfoDoNotShow checks on later results.
     */
    private static boolean onDialogConfirm(long startTimeMs, long endTimeMs,
            Consumer<Boolean> onComplete, boolean infoLoaded, DialogNormal dialog, android.view.View view) {
        if (dialog.isChecked()) {
            PreferenceStore preferenceStore = new PreferenceStore(MusicProApp.getAppContext());
            preferenceStore.setServerInfoDoNotShow(startTimeMs, endTimeMs);
        }
        if (onComplete != null) {
            onComplete.accept(infoLoaded);
        }
        return false;
    }

    /**
     * Returns true only when a dialog was shown. An active window (now before end) in the studio
     * shows the checkbox dialog unless suppressed; if suppressed, onComplete gets infoLoaded and
     * nothing shows. An active window elsewhere shows the generic dialog. A past or unset window
     * shows it only when infoLoaded; otherwise onComplete gets false. Example: end 0 with nothing
     * loaded gives no dialog and false.
     */
    private static boolean showServerInfoDialog(boolean infoLoaded, final long startTimeMs,
            final long endTimeMs, boolean isStudio, Consumer<Boolean> onComplete) {
        long now = System.currentTimeMillis();
        StringBuilder messageBuilder = new StringBuilder();
        String detailText = buildDetailText(startTimeMs, endTimeMs);
        // An end time of 0 or less is never active, since the current time is positive.
        boolean isActiveMaintenance = now < endTimeMs;

        if (isActiveMaintenance) {
            messageBuilder.append(AppUtils.getFormattedString(ResourceIds.string.X_alert_dialog_start_maintenance_msg));
            if (isStudio) {
                messageBuilder.append(detailText);
                PreferenceStore preferenceStore = new PreferenceStore(MusicProApp.getAppContext());
                boolean doNotShowAgain = preferenceStore.isServerInfoDoNotShow(startTimeMs, endTimeMs);
                if (!doNotShowAgain) {
                    new DialogNormal<>()
                            .setMessage(messageBuilder.toString())
                            .setDefaultCheckText()
                            .setOkButton((dialog, which) -> onDialogConfirm(startTimeMs, endTimeMs, onComplete, infoLoaded, dialog, which))
                            .setOnDismissTask(ServerInfoDialogs::dismissPendingDialog)
                            .show();
                    return true;
                } else {
                    if (onComplete != null) {
                        onComplete.accept(infoLoaded);
                    }
                    return false;
                }
            }
        } else if (endTimeMs < 0) {
            messageBuilder.append(AppUtils.getFormattedString(ResourceIds.string.X_alert_dialog_scheduled_maintenance_msg));
        } else {
            messageBuilder.append(AppUtils.getFormattedString(ResourceIds.string.X_alert_dialog_scheduled_maintenance_end_msg));
        }

        if (infoLoaded || isActiveMaintenance) {
            messageBuilder.append(detailText);
            new DialogNormal<>()
                    .setMessage(messageBuilder.toString())
                    .setOkButton((dialog, which) -> onDialogCancel(onComplete, infoLoaded, dialog, which))
                    .setOnDismissTask(ServerInfoDialogs::dismissCurrentDialog)
                    .show();
            return true;
        }
        if (onComplete != null) {
            onComplete.accept(false);
        }
        return false;
    }
}
