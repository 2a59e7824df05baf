/*
 * Runs the high-quality flow for one track on an edit page. startQualityFlow sets the busy flag
 * and prepares the track file in the background, and a server check then leads to checkCloudLogin.
 * That method builds a PurchaseFlow once and starts a purchase sized by the track file. A purchase
 * result either opens a PaymentDialog or, after an optional tips dialog and an offline check,
 * reaches showPage: list pages ask for a track type first, then billing is queried and a
 * HighQualityPopup is shown. busy blocks new flows until clearBusy runs, and four popup flags are
 * mirrored here so rebuilt popups keep their state.
 */
package jp.co.draratro.mc.musicpro.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.co.draratro.mc.musicpro.ResourceIds;
import jp.co.draratro.mc.musicpro.audio.cloud.AccountManager;
import jp.co.draratro.mc.musicpro.audio.cloud.CloudConfig;
import jp.co.draratro.mc.musicpro.base.BaseActivity;
import jp.co.draratro.mc.musicpro.billing.PaymentStatus;
import jp.co.draratro.mc.musicpro.billing.PurchaseManager;
import jp.co.draratro.mc.musicpro.data.Project;
import jp.co.draratro.mc.musicpro.data.ProjectManager;
import jp.co.draratro.mc.musicpro.data.Take;
import jp.co.draratro.mc.musicpro.idd.AnalyticsEvents;
import jp.co.draratro.mc.musicpro.library.MusicLibraryUtil;
import jp.co.draratro.mc.musicpro.setting.PreferenceStore;
import jp.co.draratro.mc.musicpro.setting.SettingsPreferences;
import jp.co.draratro.mc.musicpro.setting.TrackType2;
import jp.co.draratro.mc.musicpro.ui.AudioEditFragment;
import jp.co.draratro.mc.musicpro.ui.BackupUiHelper;
import jp.co.draratro.mc.musicpro.ui.GuideFragment;
import jp.co.draratro.mc.musicpro.ui.NoteTipsDialog;
import jp.co.draratro.mc.musicpro.ui.PrivacyPolicyFragment2;
import jp.co.draratro.mc.musicpro.ui.PrivacyPolicyHelper;
import jp.co.draratro.mc.musicpro.ui.PurchaseFlow;
import jp.co.draratro.mc.musicpro.ui.VideoEditFragment;
import jp.co.draratro.mc.musicpro.ui.dialog.PaymentDialog;
import jp.co.draratro.mc.musicpro.ui.dialog.ServerInfoDialogs;
import jp.co.draratro.mc.musicpro.ui.dialog.SimpleDialog;
import jp.co.draratro.mc.musicpro.ui.dialog.TrackTypePopup;
import jp.co.draratro.mc.musicpro.ui.view.HighQualityPopup;
import jp.co.draratro.mc.musicpro.ui.viewmodel.SessionViewModel;

public class HighQualityPageController {
    /**
     * Audio edit pages skip the type chooser, regenerate the track file and use "audio_edit_page"
     * as the analytics source.
     */
    public static final int TYPE_AUDIO_EDIT = 0;
    /**
     * List pages work on a clone of the track, show the type chooser first and copy the first take
     * when the track file is missing.
     */
    public static final int TYPE_LIST_CHOOSE = 1;
    TrackTypePopup listTypeDialog;
    PaymentDialog qualityDialog;
    HighQualityPopup qualityView;
    Callback callback;
    /**
     * Popup state flags. The popup reports changes through a ViewListener, and each new
     * HighQualityPopup receives the current values. showQualitySelect resets all four to false
     * before building its popup, while the rebuild after the guide reuses them.
     */
    boolean hasPendingPurchase;
    boolean listDialogShown;
    boolean playing;
    boolean dialogBusy;
    /**
     * Set by startQualityFlow and cleared by clearBusy; while it is set, new startQualityFlow
     * calls return at once.
     */
    boolean busy;
    final View rootView;
    final SessionViewModel viewModel;
    final int pageType;
    /**
     * Created by the first checkCloudLogin call and reused afterwards. showQualitySelect relies on
     * it existing, which holds because showPage is only called from the PurchaseFlow listener.
     */
    PurchaseFlow billingManager;
    Project currentTrack;
    View.OnClickListener guideListener;
    final Fragment fragment;
    public PaymentStatus purchaseInfo;
    /**
     * Screen name used as the analytics source and passed to dialogs; the constructor replaces it
     * for audio edit pages.
     */
    String pageName = "video_edit_page";
    /**
     * Millisecond timestamps used to log how long a screen was open. listOpenTime is set when the
     * type chooser appears; editOpenTime comes from startQualityFlow and is reset when a payment
     * dialog closes.
     */
    long listOpenTime = 0L;
    long editOpenTime = 0L;

    public HighQualityPageController(Fragment fragment, View rootView,
                                     SessionViewModel viewModel, int type) {
        this.fragment = fragment;
        this.rootView = rootView;
        this.viewModel = viewModel;
        this.pageType = type;
        if (type == TYPE_AUDIO_EDIT) {
            pageName = "audio_edit_page";
        }
    }

    /**
     * Returns what dismissAndCancel(false) reports, or false when there is no popup. Dropping the
     * reference keeps isQualityViewShowing from asking a dismissed popup.
     */
    public boolean dismissQualityView() {
        if (qualityView == null) {
            return false;
        }
        boolean result = qualityView.dismissAndCancel(false);
        qualityView = null;
        return result;
    }

    /**
     * Returns true and shows a short network toast when the device is offline, so callers continue
     * to showPage only on false.
     */
    private boolean checkLoginRequired() {
        if (NetworkUtils.isOffline(AppUtils.getAppContext())) {
            ViewUtil.showShortToastRes(AppUtils.getAppContext(), ResourceIds.String.network_unavailable_message);
            return true;
        }

        return false;
    }

    /**
     * Builds the path from a leading slash plus the current track's file name and kind.
     * File.length gives 0 for a missing file, so a missing track yields a size of 0.
     */
    private long getTrackFileSize() {
        return MusicLibraryUtil.getTrackFile("/"
                + currentTrack.getFileName(), currentTrack.getKind()).length();
    }

    /**
     * Any retry message ends the busy state; the message itself is not inspected.
     */
    private boolean onRetryMessage(Message msg) {
        clearBusy();
        return false;
    }

    /**
     * Ends the busy state before showing the network error dialog, so a later startQualityFlow
     * call is not blocked.
     */
    private void showNetworkError(final SimpleDialog.SimpleDialogListener listener,
                                  Context ctx, String str) {
        clearBusy();
        BaseActivity.showCommonDialog(this.fragment.getActivity(),
                new SimpleDialog(
                        SimpleDialog.SimpleDialogType.SIMPLE_NETWORK_ERROR,
                        false,
                        listener,
                        ctx
                ),
                "network_error_dialog");
    }

    /**
     * Shows the wide privacy policy view over rootView. Acceptance goes through PolicyCallback
     * back into checkCloudLogin. The error callback shows the network error dialog with
     * NetworkErrorCallback, which removes the policy view.
     */
    private void showPrivacyPolicy() {
        Context ctx = fragment.requireContext();

        SimpleDialog.SimpleDialogListener listener = new NetworkErrorCallback(this);
        PrivacyPolicyHelper.showPrivacyPolicyFrom((AppCompatActivity) fragment.requireActivity(),
                new PolicyCallback(this),
                (s) -> this.showNetworkError(listener, ctx, s),
                this.rootView,
                true, PrivacyPolicyFragment2.LayoutMode.WIDE,
                pageName);
    }

    /**
     * Receives the server info result. Only when it is false and the fragment is still attached
     * does it log the stored and bundled policy times, go on to checkCloudLogin and clear busy.
     * Otherwise it does nothing.
     */
    private void checkPrivacyPolicyUpdate(Boolean checked) {
        if (!checked && fragment.isAdded()) {
            long lastCheckedTime = getLastPrivacyCheck(fragment.requireContext());
            String ppUpdateStr = AppUtils.getResources().getString(ResourceIds.String.privacy_policy_update_time);
            String value = "user last pp check:" + lastCheckedTime
                    + ", latest pp update:" + Long.parseLong(ppUpdateStr);
            LogUtils.debug(value);
            checkCloudLogin(pageName);
            clearBusy();
        }
    }

    /**
     * Runs on TaskExecutor from startQualityFlow. The wait dialog is marked not cancelable and
     * shown before the file is prepared.
     */
    private void prepareTrack(Project track) {
        WaitDialogManager.getInstance().cancelable = false;
        WaitDialogManager.getInstance().show();

        File file = MusicLibraryUtil.getTrackFile(track.getFileName(), this.currentTrack.getKind());
        if (pageType == TYPE_AUDIO_EDIT) {
            TrackFileManager.generateTrackFile(track.getTrackId());
        } else {
            // Copy the first take when the track file does not exist yet
            if (!file.exists()) {
                // Needs at least one take: the first take's file is copied to the track's file
                // name so that a track file exists.
                Take take = this.currentTrack.getTakes().get(0);
                File lastFile = MusicLibraryUtil.getTrackFile(take.getFileName(),
                        this.currentTrack.getKind());
                AudioFileUtils.copyFile(lastFile, file);
            }
        }

        // The server check result goes to checkPrivacyPolicyUpdate, and the second callback clears
        // busy so a new flow can start.
        ServerInfoDialogs.checkServerInfoInStudio(b -> this.checkPrivacyPolicyUpdate(b),
                this::clearBusy);
    }

    private void scheduleShowPolicy() {
        AppUtils.post(this::showPrivacyPolicy);
    }

    /**
     * Opens the type chooser with the project's high-quality type. listOpenTime is stamped after
     * showAt, so the selection and cancel logs measure time spent in the chooser.
     */
    private void showListTypeChooser() {
        if (!fragment.isAdded()) {
            return;
        }

        int type = ProjectManager.getInstance().getHighQualityType();
        AnalyticsEvents.logScreenChanged(pageName, "high_quality_list_type_choose_page",
                System.currentTimeMillis() - this.editOpenTime);
        this.listTypeDialog = new TrackTypePopup(fragment.requireActivity(), fragment.getLayoutInflater(), new TrackTypePopup.SelectionListener() {
            @Override
            public void onSelected(TrackType2 obj) {
                // On list pages currentTrack came from track.clone(), so the type is set on that
                // clone, which showQualitySelect then hands to the view model.
                currentTrack.setTrackType(obj.getId());
                AnalyticsEvents.logScreenChanged("high_quality_list_type_choose_page",
                        "high_quality_select_page",
                        System.currentTimeMillis() - listOpenTime);
                showQualitySelect();
            }

            @Override
            public void cancel() {
                AnalyticsEvents.logScreenChanged("high_quality_list_type_choose_page", pageName,
                        System.currentTimeMillis() - listOpenTime);
                // Cancelling ends the flow: busy is cleared and the page is told it is active
                // again.
                clearBusy();

                callback.onActiveChanged(true);
            }
        }, type);
        this.listTypeDialog.showAt(this.rootView);
        this.listOpenTime = System.currentTimeMillis();
    }

    /**
     * Marks the page inactive, puts the single current track into the view model and asks billing
     * for the purchase state before building the popup.
     */
    private void showQualitySelect() {
        if (callback != null) {
            callback.onActiveChanged(false);
        }

        List<Project> list = new ArrayList<>();
        list.add(currentTrack);
        viewModel.setTracks(list);
        guideListener = new GuideClickListener(this);
        billingManager.queryPurchase(new PurchaseManager.BillingInfoListener() {
            @Override
            public void onBillingInfo(PaymentStatus status) {
                // Stored so that ListDialogCallback can later rebuild the popup with the same
                // purchase info.
                purchaseInfo = status;
                clearBusy();

                // If the fragment is gone by the time billing answers, no popup is built; busy has
                // already been cleared above.
                if (!fragment.isAdded()) {
                    return;
                }

                // A fresh popup starts with every mirrored flag false, unlike the rebuild after
                // the guide, which reuses the current values.
                hasPendingPurchase = false;
                listDialogShown = false;
                playing = false;
                dialogBusy = false;

                dismissQualityView();
                final int mode = callback != null ? callback.getMode() : 1;

                // Writes the popup state back into the controller fields, so the flags passed to
                // later popups stay current.
                class SelectPopupListener implements ViewListener {

                    @Override
                    public void onReset() {
                        clearBusy();
                    }

                    @Override
                    public void onBusyChanged(boolean busy) {
                        dialogBusy = busy;
                    }

                    @Override
                    public void onListDialogChanged(boolean changed) {
                        listDialogShown = changed;
                    }

                    @Override
                    public void onPlayingChanged(boolean change) {
                        playing = change;
                    }

                    @Override
                    public void onPendingChanged(boolean pending) {
                        hasPendingPurchase = pending;
                    }
                }
                qualityView = new HighQualityPopup(fragment.requireActivity(),
                        viewModel,
                        fragment.getLayoutInflater(),
                        status,
                        fragment.getParentFragmentManager(),
                        mode,
                        pageType,
                        new SelectPopupListener(),
                        guideListener,
                        hasPendingPurchase,
                        listDialogShown,
                        playing,
                        dialogBusy);
                qualityView.show(rootView);

                // List pages already logged the move to the select page when a type was chosen, so
                // only audio edit pages log it here.
                if (pageType == TYPE_AUDIO_EDIT) {
                    AnalyticsEvents.logScreenChanged(pageName, "high_quality_select_page",
                            System.currentTimeMillis() - editOpenTime);
                }
            }
        });
    }

    /**
     * Chooses the next step by page type. It is called only from the PurchaseFlow listener, after
     * the purchase check.
     */
    private void showPage() {
        if (pageType == TYPE_LIST_CHOOSE) {
            showListTypeChooser();
        } else {
            showQualitySelect();
        }
    }

    /**
     * Hands the back press to a visible GuideFragment and returns true. Returns false when the
     * layout has no guide container, the fragment is detached or the container holds another
     * fragment, leaving the back press to the caller.
     */
    public boolean closeExistingFragment() {
        if (rootView.findViewById(ResourceIds.Layout2.guide_fragment_container) != null) {
            if (fragment.isAdded()) {
                Fragment fragment = this.fragment.getParentFragmentManager()
                        .findFragmentById(ResourceIds.Layout2.guide_fragment_container);
                if (fragment instanceof GuideFragment) {
                    ((GuideFragment) fragment).onBackPressed();
                    return true;
                }
            }
        }

        return false;
    }

    public void dismissListTypeDialog() {
        listTypeDialog.cancelSelection();
    }

    public boolean isHighQualityEnabled(Context ctx) {
        return SettingsPreferences.getInstance(ctx).isHighQualityExplanationAgain();
    }

    public HighQualityPopup getQualityViewInstance() {
        return qualityView;
    }

    /**
     * Reads startTime from the current popup, so a popup must exist.
     */
    public long getViewStartTime() {
        return qualityView.startTime;
    }

    public long getLastPrivacyCheck(Context ctx) {
        SettingsPreferences prefer = SettingsPreferences.getInstance(ctx);
        return prefer.getPrivacyPolicyLastCheckTime();
    }

    public long getListOpenTimeValue() {
        return listOpenTime;
    }

    public boolean isListDialogShowing() {
        if (listTypeDialog == null) {
            return false;
        }

        return listTypeDialog.isShowing();
    }

    public boolean isQualityViewShowing() {
        if (qualityView == null) {
            return false;
        }
        return qualityView.isPopupShowing();
    }

    /**
     * Entry to the purchase step, reached from checkPrivacyPolicyUpdate, PolicyCallback and the
     * guide. The PurchaseFlow and its listener are built only once, so the listener reads
     * controller fields such as pageName and editOpenTime when it runs.
     */
    public void checkCloudLogin(String trackerName) {
        if (billingManager == null) {
            billingManager = new PurchaseFlow(AppUtils.getActivity(), new PurchaseFlow.PopupWindowListener() {
                private void showOtherDeviceDialog() {
                    String string = AppUtils.getFormattedString(
                            ResourceIds.String.executed_on_other_device_message);
                    BaseActivity.showCommonDialog(AppUtils.getActivity(),
                            new SimpleDialog(true, null, null,
                                    string, AppUtils.getFormattedString(android.R.string.ok),
                                    null),
                            "executed_on_other_device_dialog");
                }

                // Positive button of the tips dialog; it continues to showPage only when the
                // device is online.
                private void onViewClicked(View v) {
                    if (v.getId() == ResourceIds.Layout2.guide_dialog_positive) {
                        if (!checkLoginRequired()) {
                            showPage();
                        }
                    }
                }

                private boolean onMessage(Message msg) {
                    clearBusy();
                    return false;
                }

                // Closes any open payment dialog first. Results 1 to 5 open a PaymentDialog and
                // log, for example, high_quality_payment_page_3 for result 3. Any other result
                // continues through showGuideOrDialog. A null fragment manager returns before the
                // log.
                private void showPaymentResult(int result, PaymentStatus status, long openTime) {
                    close();
                    switch (result) {
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                            qualityDialog = new PaymentDialog(result, billingManager, status, openTime, message -> onMessage(message), pageName);
                            if (fragment.isAdded()) {
                                FragmentManager manager = fragment.getParentFragmentManager();
                                if (manager == null) {
                                    return;
                                }
                                qualityDialog.show(manager, PaymentDialog.TAG);
                            }

                            AnalyticsEvents.logScreenChanged(pageName, "high_quality_payment_page_" + result,
                                    System.currentTimeMillis() - editOpenTime);
                            break;
                        default:
                            showGuideOrDialog();
                            break;
                    }
                }

                // Results that the backup helper reports as not ready are dropped, so nothing
                // further is shown for them.
                private void onResultReady(int result, long openTime, PaymentStatus status,
                                           boolean ready) {
                    if (!ready) {
                        return;
                    }

                    postResult(result, openTime, status);
                }

                private void postResult(int result, long openTime, PaymentStatus status) {
                    // Moves to the main looper, so the dialog and fragment work in
                    // showPaymentResult runs there whatever thread delivered the result.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(() -> showPaymentResult(result, status, openTime));
                }

                @Override
                public void onSubscriptionMissing() {
                    clearBusy();
                    MainHandler.getInstance().post(this::showOtherDeviceDialog);
                }

                @Override
                public void onResult(int result, long openTime, PaymentStatus status) {
                    // Any open payment dialog is closed before the backup helper decides whether
                    // the result goes on.
                    close();
                    BackupUiHelper.notifyPurchaseA(status,
                            (ready) -> onResultReady(result, openTime, status, ready));
                }

                @Override
                public void close() {
                    // Acts only when a payment dialog is attached. It then resets the host page's
                    // own timers and restarts editOpenTime, so later elapsed times count from this
                    // point.
                    if (qualityDialog != null && qualityDialog.isAdded()) {
                        qualityDialog.dismissAllowingStateLoss();
                        if (fragment instanceof AudioEditFragment) {
                            ((AudioEditFragment) fragment).resetResumeTime();
                        }

                        if (fragment instanceof VideoEditFragment) {
                            ((VideoEditFragment) fragment).resetStartTime();
                        }

                        editOpenTime = System.currentTimeMillis();
                    }
                }

                public void showGuideOrDialog() {
                    close();
                    // An empty StudioTuningNoteTips preference shows the tips dialog, whose
                    // positive button leads to showPage. Otherwise the flow goes straight to the
                    // offline check and showPage.
                    String noTipsStr = PreferenceStore.getString(
                            "StudioTuningNoteTips", "");
                    if (TextUtils.isEmpty(noTipsStr)) {
                        if (fragment.isAdded()) {
                            FragmentManager manager = fragment.getParentFragmentManager();
                            if (manager == null) {
                                return;
                            }
                            NoteTipsDialog.show(manager, pageName, editOpenTime, view -> onViewClicked(view));
                        }
                    } else {
                        if (!checkLoginRequired()) {
                            showPage();
                        }
                    }
                }
            });
        }

        // With no stored user id, the move to the login page is logged. From a thread other than
        // the main one, the log is posted through MainHandler.
        String id = AccountManager.getInstance(AppUtils.getAppContext()).getUserId();
        if (id == null || id.equals("")) {
            if (!Looper.getMainLooper().isCurrentThread()) {
                MainHandler.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        AnalyticsEvents.logScreenChanged(trackerName, "web_google_user_login_page",
                                System.currentTimeMillis() - editOpenTime);
                    }
                });
            } else {
                AnalyticsEvents.logScreenChanged(trackerName, "web_google_user_login_page",
                        System.currentTimeMillis() - editOpenTime);
            }
        }
        // Starts the purchase with the track file size, which is 0 if the file is missing. Retry
        // messages clear busy through onRetryMessage.
        billingManager.startPurchase(getTrackFileSize(), message -> onRetryMessage(message));
    }

    public void clearBusy() {
        busy = false;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Does nothing for a null track, when ErrorDialogHelper.canImport refuses, or while an earlier
     * flow still holds busy.
     */
    public void startQualityFlow(Project track, long startTime) {
        if (track == null) {
            return;
        }

        if (!ErrorDialogHelper.canImport(track, fragment.getParentFragmentManager())) {
            return;
        }

        if (busy) {
            return;
        }

        // Resets the shared CloudConfig.stopRequested flag before the new flow begins.
        CloudConfig.stopRequested = false;

        this.editOpenTime = startTime;
        if (this.pageType == TYPE_LIST_CHOOSE) {
            // List pages work on a clone, so the track type chosen later is set on the copy.
            this.currentTrack = track.clone();
        } else {
            this.currentTrack = track;
        }
        busy = true;
        if (callback != null) {
            callback.onTrackChanged(track);
        }

        int cancelId = SettingsPreferences.getInstance(fragment.getContext())
                .getStudioTuningCancelTrackId();
        // A stored cancel id equal to this track's id is cleared, so the new attempt starts
        // without it.
        if (currentTrack.getTrackId() == cancelId) {
            SettingsPreferences.getInstance(fragment.getContext())
                    .clearStudioTuningCancelTrackId();
        }
        // prepareTrack receives the original track, while currentTrack may be its clone.
        TaskExecutor.getInstance().execute(() -> prepareTrack(track));
    }

    /**
     * Reports popup state changes. Both implementations copy each value into the matching
     * controller field, and onReset clears busy.
     */
    public interface ViewListener {
        void onReset();

        void onBusyChanged(boolean busy);

        void onListDialogChanged(boolean changed);

        void onPlayingChanged(boolean playing);

        void onPendingChanged(boolean pending);
    }

    /**
     * Host page hooks: the track being processed, loading from the select button, whether the page
     * is active, and the popup mode, where a missing callback means mode 1.
     */
    public interface Callback {
        void onTrackChanged(Project track);

        void onLoadingChanged(boolean loading);

        void onActiveChanged(boolean active);

        int getMode();
    }
}
