/*
 * Shows a full-screen popup where the user turns studio-tuning options (noise reduction, dereverb,
 * mic simulator, studio simulator) on or off for the first track in the view model, then runs the
 * confirm chain. The chain is: network check, purchase check, track-count limit, progress request,
 * login, and finally building the option key/value arrays into the view model's session result.
 * The four public boolean flags are the shared state. The switch listeners write them, the confirm
 * button is enabled from them, and analytics and the upload parameters are built from them. The
 * constructor builds every view, so `show` only places the window and starts the timer used by the
 * close analytics.
 */
package jp.co.draratro.mc.musicpro.ui.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Layout;
import android.text.StaticLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.FragmentManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import jp.co.draratro.mc.musicpro.MusicProApp;
import jp.co.draratro.mc.musicpro.R;
import jp.co.draratro.mc.musicpro.audio.cloud.AccountManager;
import jp.co.draratro.mc.musicpro.audio.cloud.CloudConvertController;
import jp.co.draratro.mc.musicpro.audio.cloud.CloudTaskListener;
import jp.co.draratro.mc.musicpro.audio.cloud.GoogleAuthManager;
import jp.co.draratro.mc.musicpro.audio.cloud.HighQualitySettings;
import jp.co.draratro.mc.musicpro.billing.PaymentStatus;
import jp.co.draratro.mc.musicpro.data.Project;
import jp.co.draratro.mc.musicpro.data.ProjectStore;
import jp.co.draratro.mc.musicpro.data.Take;
import jp.co.draratro.mc.musicpro.data.TakeGroup;
import jp.co.draratro.mc.musicpro.idd.AnalyticsEvents;
import jp.co.draratro.mc.musicpro.service.HighQualityService;
import jp.co.draratro.mc.musicpro.service.HighQualityServiceManager;
import jp.co.draratro.mc.musicpro.setting.ErrorType;
import jp.co.draratro.mc.musicpro.setting.OnOffOption;
import jp.co.draratro.mc.musicpro.setting.ProcessStep;
import jp.co.draratro.mc.musicpro.setting.UpdateState;
import jp.co.draratro.mc.musicpro.ui.BackupUiHelper;
import jp.co.draratro.mc.musicpro.ui.dialog.CommonDialogs;
import jp.co.draratro.mc.musicpro.ui.dialog.DialogNormal;
import jp.co.draratro.mc.musicpro.ui.dialog.SimpleDialog;
import jp.co.draratro.mc.musicpro.ui.viewmodel.SessionViewModel;
import jp.co.draratro.mc.musicpro.base.BaseActivity;
import jp.co.draratro.mc.musicpro.util.AppUtils;
import jp.co.draratro.mc.musicpro.util.AudioFileUtils;
import jp.co.draratro.mc.musicpro.util.ErrorDialogHelper;
import jp.co.draratro.mc.musicpro.util.HighQualityPageController;
import jp.co.draratro.mc.musicpro.util.LibraryUtils;
import jp.co.draratro.mc.musicpro.util.LogUtils;
import jp.co.draratro.mc.musicpro.util.TaskExecutor;
import jp.co.draratro.mc.musicpro.util.ThreadHelper;
import jp.co.draratro.mc.musicpro.util.WaitDialogManager;
import jp.co.draratro.mc.musicpro.util.WebSocketClient;

/**
 * Also serves as the click listener for the four info labels, each of which opens a dialog with an
 * explanatory message.
 */
public class HighQualityPopup implements View.OnClickListener {
    /**
     * Set by `show` and subtracted from the current time when the popup closes, giving the time
     * spent on the selection page for analytics.
     */
    public long startTime = 0L;
    private Context context;
    private View contentView;
    private Button confirmButton;
    private PopupWindow popupWindow;
    private SessionViewModel viewModel;
    private PaymentStatus usageInfo;
    private FragmentManager fragmentManager;
    private GoogleAuthManager cloudSync;
    /**
     * Number of tracks about to be processed, compared against the upload limit in
     * `applyHighQuality`.
     */
    private int trackCount;
    /**
     * Zero selects the audio edit page, audio analytics values and the audio daily counter; any
     * other value selects the video equivalents.
     */
    private int mediaType;
    private HighQualityPageController.ViewListener selectionCallback;
    /**
     * Only the long constructor sets this; `onConfirmClick` checks it for null before use.
     */
    private View.OnClickListener clickListener;
    public ImageView helpIcon;
    private TextView titleText;
    private TextView subtitleText;
    private TextView sizeText;
    private SwitchCompat noiseReductionSwitch;
    private SwitchCompat dereverbSwitch;
    private SwitchCompat micSwitch;
    private SwitchCompat simulatorSwitch;
    /**
     * Guards `PopupCallback.onCancelled` so the parameters are uploaded at most once for this
     * popup.
     */
    private boolean notified;
    /**
     * True only while noise reduction is on for a vocal-accompaniment track, so it never holds
     * without `noiseReduction`; it adds the SEPARATION step and lowers the audio track limit to 8.
     */
    public boolean separation;
    public boolean noiseReduction;
    public boolean dereverb;
    public boolean mic;
    public boolean simulator;

    /**
     * Login callback that holds the popup weakly, so a pending cloud task does not keep the popup
     * and its views alive; every callback returns early once the popup has been collected.
     */
    private static class PopupCallback implements CloudTaskListener {
        private final WeakReference<HighQualityPopup> popupRef;

        public PopupCallback(HighQualityPopup popup) {
            popupRef = new WeakReference<>(popup);
        }

        @Override
        public void onProgressUpdate(String message, List<Integer> IDList) {
            LogUtils.error(message);
        }

        @Override
        public void onCancelled() {
            HighQualityPopup popup = popupRef.get();
            if (popup == null) return;
            // Upload the parameters only once per popup
            if (popup.notified) return;
            // The flag is set before the upload is scheduled, so a second cancel arriving during
            // the background work is ignored.
            popup.notified = true;
            popup.uploadAsync();
        }

        @Override
        public void onFinished() {
            HighQualityPopup popup = popupRef.get();
            if (popup == null) return;
            Runnable task = () -> refreshLoginState(popup);
            // Posting to the main looper makes `checkLoginState` run on the UI thread, whatever
            // thread delivers `onFinished`.
            new Handler(Looper.getMainLooper()).post(task);
        }

        private static void refreshLoginState(HighQualityPopup popup) {
            popup.cloudSync.checkLoginState();
        }
    }

    /**
     * Switch states come only from the first track's metadata (see `initSwitches`); the help-icon
     * listener stays null here.
     */
    public HighQualityPopup(Activity activity, SessionViewModel viewModel, LayoutInflater layoutInflater,
                            PaymentStatus paymentStatus, FragmentManager fragmentManager,
                            int trackCount, int mediaType, HighQualityPageController.ViewListener viewListener) {
        this.context = activity;
        this.cloudSync = GoogleAuthManager.getInstance(activity);
        this.viewModel = viewModel;
        this.usageInfo = paymentStatus;
        this.fragmentManager = fragmentManager;
        this.trackCount = trackCount;
        this.mediaType = mediaType;
        this.selectionCallback = viewListener;
        // `initView` reads `viewModel.getTracks().get(0)`, so the view model must already be
        // assigned and must hold at least one track.
        initView(layoutInflater);
    }

    public HighQualityPopup(Activity activity, SessionViewModel viewModel, LayoutInflater layoutInflater,
                            PaymentStatus paymentStatus, FragmentManager fragmentManager,
                            int trackCount, int mediaType, HighQualityPageController.ViewListener viewListener,
                            View.OnClickListener onClickListener, boolean showNoiseReduction, boolean showDereverb,
                            boolean showMic, boolean showSimulator) {
        this.context = activity;
        this.cloudSync = GoogleAuthManager.getInstance(activity);
        this.viewModel = viewModel;
        this.usageInfo = paymentStatus;
        this.fragmentManager = fragmentManager;
        this.trackCount = trackCount;
        this.mediaType = mediaType;
        this.selectionCallback = viewListener;
        // The help icon reads `clickListener` at click time, so assigning it after `initView`
        // still takes effect.
        initView(layoutInflater);
        this.clickListener = onClickListener;
        // These calls run after the listeners from `initSwitches` are attached. Any state change
        // therefore updates the flags and the selection callback, and turning noise reduction on
        // also runs the account dialog check. The mic switch only reacts through whichever
        // listener `initSwitches` chose for it.
        noiseReductionSwitch.setChecked(showNoiseReduction);
        dereverbSwitch.setChecked(showDereverb);
        micSwitch.setChecked(showMic);
        simulatorSwitch.setChecked(showSimulator);
    }

    /**
     * Returns true when the takes carry different labels, or when the first label is null or
     * empty. For example, labels A, A give false; A, B give true.
     */
    private boolean checkDeviceModel(List<Take> list) {
        if (list == null) {
            LogUtils.error("checkDeviceModel list null");
        }

        boolean hasMultipleModels = false;
        String baseModel = "";
        for (int i = 0; i < list.size(); i++) {
            String currentModel = list.get(i).getLabel();
            if (i == 0) {
                baseModel = currentModel;
            } else if (!currentModel.equals(baseModel)) {
                hasMultipleModels = true;
            }
        }

        // One shared, non-empty label is the only case treated as a single device model.
        if (!hasMultipleModels && baseModel != null && !baseModel.equals("")) {
            return false;
        }
        return true;
    }

    private boolean isVocalTrack(Project project) {
        return project.isVocalTrack() || project.isVocalPianoTrack() || project.isVocalGuitarTrack();
    }

    /**
     * Returns whether a visible popup was actually dismissed, so callers can skip their cleanup
     * when nothing was showing. The screen-change event is logged only when the argument is false.
     */
    private boolean closePopupWindow(boolean animated) {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
            String pageName = mediaType == 0 ? "audio_edit_page" : "video_edit_page";
            if (!animated) {
                AnalyticsEvents.logScreenChanged("high_quality_select_page", pageName, System.currentTimeMillis() - startTime);
            }
            return true;
        }
        return false;
    }

    /**
     * Picks the message and the "do not show again" preference from the track type. No dialog
     * appears when no message matched (for example, a guitar-or-piano track that is neither guitar
     * nor piano) or when the user already opted out.
     */
    private void showGoogleAccountDialog(Project project) {
        int messageId = 0;
        boolean settingEnabled = false;
        Context context = MusicProApp.getAppContext();
        if (project.isVocalTrack()) {
            settingEnabled = viewModel.isVocalNoiseReductionDialogDoNotShow(context);
            messageId = R.string.gdrive_gcloud_required_vocal;
        } else if (project.isGuitarOrPianoTrack()) {
            settingEnabled = viewModel.isGuitarNoiseReductionDialogDoNotShow(context);
            if (project.isGuitarTrack()) {
                messageId = R.string.gdrive_gcloud_required_guitar;
            } else if (project.isPianoTrack()) {
                messageId = R.string.gdrive_gcloud_required_pian;
            }
        } else if (project.isVocalAccompanimentTrack()) {
            settingEnabled = viewModel.isVoiceGuitarNoiseReductionDialogDoNotShow(context);
            messageId = R.string.gdrive_gcloud_required_vocal2;
        }
        if (messageId != 0 && !settingEnabled) {
            DialogNormal<DialogNormal> dialog = new DialogNormal<>();
            dialog.setMessage(messageId);
            dialog.setDefaultCheckText();
            // The OK handler stores the opt-out when the dialog's checkbox was ticked.
            dialog.setOkButton((dialog1, view) -> onDialogResult(project, context, dialog1, view));
            dialog.show();
        }
    }

    private void applyHighQuality() {
        Project project = viewModel.getTracks().get(0);

        // Default upload limit is 9 tracks; audio edits of a vocal-accompaniment track with
        // separation allow only 8.
        int trackLimit = 9;
        if (mediaType == 0) {
            if (project.isVocalAccompanimentTrack() && separation) {
                trackLimit = 8;
            }
        }
        // The limit is saved first and reset to 0 below if it is exceeded. For example, 10 tracks
        // against a limit of 9 resets the count, clears the pending index and shows the count
        // dialog with 1.
        HighQualityServiceManager.saveUploadCount(trackLimit);

        if (trackCount > trackLimit) {
            HighQualityService.pendingIndex = -1;
            HighQualityServiceManager.saveUploadCount(0);
            CommonDialogs.showCountDialog(trackCount - trackLimit);
            return;
        }

        // Analytics are sent on the shared executor so logging does not delay the progress
        // request.
        Runnable logTask = () -> logStudioTuningClick(project);
        TaskExecutor.getInstance().execute(logTask);

        CloudConvertController cloudConvertController = new CloudConvertController(context);
        AccountManager accountManager = AccountManager.getInstance(context);
        // The callback reports whether processing is already running elsewhere;
        // `onSelectionChanged` passes that flag on to `handleConfirm`.
        cloudConvertController.requestProgress(accountManager.getUserId(), executedElsewhere -> onSelectionChanged(executedElsewhere));
    }

    private int getMessageResId() {
        return R.string.audio_export_unsupported_count;
    }

    /**
     * Groups whose take list is null are logged and skipped. Only takes for which
     * overlapsTakeInGroup holds are kept.
     */
    private List<Take> collectOkTakes(Project project) {
        List<TakeGroup> groups = project.getGroups();
        List<Take> takes = new ArrayList<>();
        for (int i = 0; i < groups.size(); i++) {
            List<Take> groupTakes = groups.get(i).getTakes();
            if (groupTakes == null) {
                LogUtils.warn("getOkTakeList list == null regionId " + groups.get(i).getGroupId());
            } else {
                for (int j = 0; j < groupTakes.size(); j++) {
                    Take currentTake = groupTakes.get(j);
                    int takeId = currentTake.getTakeId();
                    if (LibraryUtils.overlapsTakeInGroup(groups.get(i), takeId)) {
                        takes.add(currentTake);
                    }
                }
            }
        }
        return takes;
    }

    /**
     * Hides both the mic-simulator hint text and its switch.
     */
    private void hideMicSimulator() {
        contentView.findViewById(R.id.high_quality_hint_mic_simulator).setVisibility(View.GONE);
        micSwitch.setVisibility(View.GONE);
    }

    @SuppressLint({"InflateParams", "UseCompatLoadingForDrawables"})
    private void initView(LayoutInflater layoutInflater) {
        // Inflated without a parent because the popup window supplies the container.
        contentView = layoutInflater.inflate(R.layout.high_quality_detail_popup_full, null);
        confirmButton = contentView.findViewById(R.id.high_quality_detail_popup_ok);
        View cancelButton = contentView.findViewById(R.id.high_quality_detail_popup_cancel);

        cancelButton.setOnClickListener(v -> onCancelClick(v));
        confirmButton.setOnClickListener(v -> onConfirmClick(v));
        // Starts disabled because no option is selected yet. `confirmButton` must be assigned
        // before `initSwitches`, since switch listeners triggered there call
        // `updateConfirmButton`.
        confirmButton.setEnabled(false);
        // Indices are reset before the switches are set up, and `handleConfirm` later rebuilds
        // them with `updateTrackIndices`.
        viewModel.resetIndices();

        initSwitches();

        popupWindow = new PopupWindow(context);
        popupWindow.setContentView(contentView);
        // Neither outside touches nor focus dismiss the window; only the OK and cancel paths close
        // it.
        popupWindow.setOutsideTouchable(false);
        popupWindow.setFocusable(false);
        Drawable drawable = context.getDrawable(R.drawable.full_popup_bg);
        popupWindow.setBackgroundDrawable(drawable);
        popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);

        TextView licenseText = contentView.findViewById(R.id.studio_tuning_license_text);
        TextView informationText = contentView.findViewById(R.id.studio_tuning_info_text);
        TextView mixStudioText = contentView.findViewById(R.id.high_quality_hint_mic_simulator);
        TextView mixTrackText = contentView.findViewById(R.id.high_quality_hint_mixer_track);
        helpIcon = contentView.findViewById(R.id.high_quality_help_icon);

        // The help icon goes to the external listener, not to this class's `onClick`.
        helpIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickListener.onClick(view);
            }
        });
        // These four labels share this class's `onClick`, which picks the dialog text by view ID.
        informationText.setOnClickListener(this);
        licenseText.setOnClickListener(this);
        mixStudioText.setOnClickListener(this);
        mixTrackText.setOnClickListener(this);
    }

    private void initSwitches() {
        titleText = contentView.findViewById(R.id.high_quality_detail_popup_filename_text);
        subtitleText = contentView.findViewById(R.id.high_quality_detail_popup_title_text);
        sizeText = contentView.findViewById(R.id.high_quality_detail_popup_size_text);
        noiseReductionSwitch = contentView.findViewById(R.id.studio_noise_reduction_switch);
        dereverbSwitch = contentView.findViewById(R.id.derevelb_switch);
        micSwitch = contentView.findViewById(R.id.mic_simulator_switch);
        simulatorSwitch = contentView.findViewById(R.id.mix_studio_switch);
        // This is the same view `initView` later fetches as `informationText`; here its text is
        // chosen per track type.
        TextView dereverbInformationText = contentView.findViewById(R.id.studio_tuning_info_text);

        Project project = viewModel.getTracks().get(0);
        noiseReductionSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onNoiseReductionChecked(project, buttonView, isChecked));
        dereverbSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onDereverbChecked(buttonView, isChecked));
        simulatorSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onSimulatorChecked(buttonView, isChecked));
        dereverbInformationText.setText(context.getString(R.string.mix_studio_mixer_file_size));
        // Vocal-accompaniment tracks keep the switch states set by the caller and only get the
        // label layout adjustment below.
        if (project.isVocalAccompanimentTrack()) {
            dereverbInformationText.setText(context.getString(R.string.mixer_soundstage_info));
            noiseReductionSwitch.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Shrink the label to fit beside the switch and place the info icon after its widest line
                    int titleWidth = dereverbInformationText.getWidth();
                    int switchWidth = noiseReductionSwitch.getWidth();
                    int layoutWidth = contentView.findViewById(R.id.leftLayer).getWidth();
                    int measuredWidth = layoutWidth - switchWidth;
                    if (titleWidth > measuredWidth) {
                        ImageView infoView = contentView.findViewById(R.id.high_quality_switch_info);
                        ViewGroup.LayoutParams params = dereverbInformationText.getLayoutParams();
                        params.width = measuredWidth - infoView.getWidth();
                        dereverbInformationText.setLayoutParams(params);
                        String text = dereverbInformationText.getText().toString();
                        // Re-measures how the text wraps at the narrowed width so the widest line
                        // can be found.
                        StaticLayout layout = StaticLayout.Builder.obtain(text, 0, text.length(), dereverbInformationText.getPaint(), params.width)
                                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                                .setLineSpacing(0, 1)
                                .setIncludePad(false)
                                .build();
                        int maxLineWidth = 0;
                        for (int i = 0; i < layout.getLineCount(); i++) {
                            if (maxLineWidth < layout.getLineWidth(i)) {
                                maxLineWidth = (int) layout.getLineWidth(i);
                            }
                        }
                        // Only for left-to-right text with a measured line, the drawable inside
                        // the label is replaced by the separate info icon. A start margin then
                        // places that icon at the widest line's end, pulled back by a quarter of
                        // its own width.
                        if (maxLineWidth > 0 && dereverbInformationText.getLayoutDirection() == View.LAYOUT_DIRECTION_LTR) {
                            dereverbInformationText.setCompoundDrawables(null, null, null, null);
                            infoView.setVisibility(View.VISIBLE);
                            ConstraintSet constraintSet = new ConstraintSet();
                            constraintSet.clone((ConstraintLayout) infoView.getParent());
                            constraintSet.setMargin(infoView.getId(), ConstraintSet.START, maxLineWidth - infoView.getWidth() / 4);
                            constraintSet.applyTo((ConstraintLayout) infoView.getParent());
                        }
                    }
                    dereverbInformationText.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        } else if (project.isGuitarOrPianoTrack()) {
            // An option counts as on only when the stored metadata string equals the ON option
            // text; any other value, including null, leaves it off.
            noiseReduction = OnOffOption.ON.getText().equals(project.getArtist());
            noiseReductionSwitch.setEnabled(true);
            noiseReductionSwitch.setChecked(noiseReduction);

            // Guitar and piano tracks cannot use dereverb or the mic simulator, so both are forced
            // off, disabled and then hidden.
            dereverb = false;
            dereverbSwitch.setEnabled(false);
            dereverbSwitch.setChecked(dereverb);

            mic = false;
            micSwitch.setEnabled(false);
            micSwitch.setChecked(mic);

            simulator = OnOffOption.ON.getText().equals(project.getArranger());
            simulatorSwitch.setEnabled(true);
            simulatorSwitch.setChecked(simulator);
            hideSecondaryControls();
        } else {
            noiseReduction = OnOffOption.ON.getText().equals(project.getArtist());
            noiseReductionSwitch.setEnabled(true);
            noiseReductionSwitch.setChecked(noiseReduction);

            dereverb = OnOffOption.ON.getText().equals(project.getAlbum());
            dereverbSwitch.setEnabled(true);
            dereverbSwitch.setChecked(dereverb);

            mic = OnOffOption.ON.getText().equals(project.getLyricist());
            micSwitch.setEnabled(true);
            micSwitch.setChecked(mic);

            simulator = OnOffOption.ON.getText().equals(project.getArranger());
            simulatorSwitch.setEnabled(true);
            simulatorSwitch.setChecked(simulator);
        }

        // The first matching case decides the mic simulator. With no takes it only logs. It hides
        // the mic simulator when a take has a zero start offset or the track is not a vocal type.
        // It turns the switch into a dialog trigger when the takes come from several models;
        // otherwise it attaches the normal listener.
        List<Take> takes = collectOkTakes(project);
        if (takes.size() == 0) {
            LogUtils.warn(" no ok take ");
        } else if (!allFromExclusiveDevice(takes)) {
            LogUtils.debug(" not all takes is created by exclusive device, hide mic simulator");
            hideMicSimulator();
        } else if (!isVocalTrack(project)) {
            LogUtils.debug(" track is not vocal type, hide mic simulator");
            hideMicSimulator();
        } else if (checkDeviceModel(takes)) {
            LogUtils.debug("ok take recorded by multiple models of machines, show hint dialog");
            micSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // `isPressed` limits the dialog to the user's own taps. The programmatic
                    // `setChecked(false)` that follows passes false anyway, so it does not
                    // re-enter.
                    if (buttonView.isPressed() && isChecked) {
                        showFeatureDialog();
                        micSwitch.setChecked(false);
                    }
                }
            });
        } else {
            micSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onMicChecked(buttonView, isChecked));
            LogUtils.debug("all ok take recorded by one model of device");
        }
        // The file size is read on a background thread and shown once it is ready.
        loadTrackInfoAsync(project);
    }

    private void registerCloudCallback() {
        // A fresh callback is passed on each call, so its once-only upload guard lives in the
        // popup's `notified` field rather than in the callback.
        cloudSync.login(new HighQualityPopup.PopupCallback(this));
    }

    /**
     * `separation` is not checked because it can only be true while `noiseReduction` is true.
     */
    private boolean noneSelected() {
        return !noiseReduction && !dereverb && !mic && !simulator;
    }

    /**
     * The final else branch covers vocal-accompaniment tracks, the remaining type that shows the
     * account dialog.
     */
    private boolean onDialogResult(Project project, Context context, DialogNormal dialog, View view) {
        if (dialog.isChecked()) {
            if (project.isVocalTrack()) {
                viewModel.setVocalNoiseReductionDialogDoNotShow(context);
            } else if (project.isGuitarOrPianoTrack()) {
                viewModel.setGuitarNoiseReductionDialogDoNotShow(context);
            } else {
                viewModel.setVoiceGuitarNoiseReductionDialogDoNotShow(context);
            }
        }
        return false;
    }

    private void logStudioTuningClick(Project project) {
        // Selected options as a bit mask
        int option = 0;
        if (noiseReduction || separation) {
            option += 1;
        }
        if (dereverb) {
            option += 2;
        }
        if (mic) {
            option += 4;
        }
        if (simulator) {
            option += 8;
        }

        // Analytics encode audio as 1 and video as 2.
        int mediaType = this.mediaType != 0 ? 2 : 1;

        // Track type 7 is reported as 5; every other type is sent unchanged.
        int track = project.getTrackType() == 7 ? 5 : project.getTrackType();
        AnalyticsEvents.logStudioTuningClicked(context, mediaType, option, track);

        if (this.mediaType == 0) {
            ProjectStore.getInstance(context).incrementDailyCount("studio_tuning_click_audio_count");
        } else {
            ProjectStore.getInstance(context).incrementDailyCount("studio_tuning_click_video_count");
        }
    }

    private void onSelectionChanged(boolean executedElsewhere) {
        // Closes the wait dialog with a delay before acting on the progress result.
        WaitDialogManager.getInstance().dismissDelayed();
        handleConfirm(executedElsewhere);
    }

    private void onCancelClick(View view) {
        // Cancelling drops the socket connection before closing, and passing false also logs the
        // screen change.
        WebSocketClient.getInstance().disconnect();
        dismissAndCancel(false);
    }

    private void onCloudCheckResult(boolean purchased) {
        if (purchased) {
            applyHighQuality();
        }
    }

    /**
     * On a network error the popup stays open and only the error dialog appears. Otherwise the
     * popup closes first, then either the track order is saved with no options or the purchase
     * check starts.
     */
    private void onConfirmClick(View view) {
        if (ErrorDialogHelper.getNetworkError() != ErrorType.ERROR_NONE) {
            showNetworkError();
        } else {
            closePopupWindow(false);
            if (noneSelected()) {
                // The settings are cleared both before and after saving the track order.
                HighQualitySettings.getInstance().clearAll();
                viewModel.saveTrackOrder();
                HighQualitySettings.getInstance().clearAll();
            } else {
                if (clickListener != null) {
                    clickListener.onClick(view);
                }
                // The purchase check completes asynchronously; only a positive result proceeds to
                // the track limit and upload flow.
                BackupUiHelper.notifyPurchaseB(usageInfo, hasPurchased -> onCloudCheckResult(hasPurchased));
            }
        }
    }

    /**
     * Each switch handler follows the same order: notify the selection callback, store the flag,
     * then refresh the confirm button.
     */
    private void onMicChecked(CompoundButton buttonView, boolean isChecked) {
        selectionCallback.onPlayingChanged(isChecked);
        mic = isChecked;
        updateConfirmButton();
    }

    private void onNoiseReductionChecked(Project project, CompoundButton buttonView, boolean isChecked) {
        selectionCallback.onPendingChanged(isChecked);
        noiseReduction = isChecked;
        if (isChecked) {
            showGoogleAccountDialog(project);
        }

        if (project.isVocalAccompanimentTrack()) {
            // Separation follows noise reduction only on vocal-accompaniment tracks and is cleared
            // for every other type.
            separation = isChecked;
        } else {
            separation = false;
        }
        updateConfirmButton();
    }

    private void onDereverbChecked(CompoundButton buttonView, boolean isChecked) {
        selectionCallback.onListDialogChanged(isChecked);
        dereverb = isChecked;
        updateConfirmButton();
    }

    private void onSimulatorChecked(CompoundButton buttonView, boolean isChecked) {
        selectionCallback.onBusyChanged(isChecked);
        simulator = isChecked;
        updateConfirmButton();
    }

    /**
     * Runs on the background thread; the AtomicReference hands the formatted size to the UI step
     * that runs afterwards.
     */
    private void loadTrackFileSize(Project project, AtomicReference<String> holder) {
        long size = viewModel.getTrackFileSize(project);
        String sizeStr = AudioFileUtils.formatFileSize(context, size);
        holder.set(sizeStr);
    }

    private void updateTrackInfo(Project track, AtomicReference<String> sizeStr) {
        titleText.setText(track.getSongTitle());
        subtitleText.setText(sizeStr.get());
        // Remaining quota is the sum of every active plan. For example, an active trial with 100
        // plus basic with 50 and no charge gives 150; with no payment status the total is 0.
        long totalSize = 0;
        if (usageInfo != null) {
            if (usageInfo.trialActive) {
                totalSize = usageInfo.trialRestSize;
            }
            if (usageInfo.basic) {
                totalSize += usageInfo.basicRestSize;
            }
            if (usageInfo.charge) {
                totalSize += usageInfo.chargeRestSize;
            }
        }
        sizeText.setText(context.getResources().getString(
                R.string.common_upgrade_info_mbyte, AudioFileUtils.formatMegabytes(totalSize)));
    }

    private void showOtherDeviceDialog(String subtitle) {
        // The selection callback is reset before telling the user that processing already runs on
        // another device.
        selectionCallback.onReset();
        SimpleDialog dialog = new SimpleDialog(true, null, null, subtitle, context.getString(android.R.string.ok), null);
        BaseActivity.showCommonDialog(context, dialog, "executed_on_other_device_dialog");
    }

    private static boolean ignoreDialogResult(DialogNormal dialog, View view) {
        return false;
    }

    private void uploadParams() {
        SessionViewModel.SessionResult sessionResult = buildUploadParams();
        LogUtils.debug("upload params");
        // Publishing the result through the view model hands the selected steps and track list to
        // whatever observes `sessionResult`.
        viewModel.sessionResult.setValue(sessionResult);
    }

    /**
     * Hides the dereverb and mic-simulator rows, used for guitar and piano tracks.
     */
    private void hideSecondaryControls() {
        contentView.findViewById(R.id.high_quality_hint_mixer_track).setVisibility(View.GONE);
        dereverbSwitch.setVisibility(View.GONE);
        contentView.findViewById(R.id.high_quality_hint_mic_simulator).setVisibility(View.GONE);
        micSwitch.setVisibility(View.GONE);
    }

    /**
     * Enabled as soon as any of the four options is on, matching `noneSelected`.
     */
    private void updateConfirmButton() {
        if (!noiseReduction && !dereverb && !mic && !simulator) {
            confirmButton.setEnabled(false);
        } else {
            confirmButton.setEnabled(true);
        }
    }

    private void loadTrackInfoAsync(Project project) {
        // With no project there is no size to load, and the title and size texts stay as inflated.
        if (project != null) {
            AtomicReference<String> sizeHolder = new AtomicReference<>();
            ThreadHelper.runInBackgroundThen(
                    () -> loadTrackFileSize(project, sizeHolder),
                    () -> updateTrackInfo(project, sizeHolder)
            );
        }
    }

    private SessionViewModel.SessionResult buildUploadParams() {
        // Keys and values are parallel lists: each index holds one step name and its parameter.
        List<String> keys = new ArrayList<>();
        List<String> values = new ArrayList<>();
        if (separation) {
            keys.add(ProcessStep.SEPARATION.getText());
            values.add(UpdateState.NO_VALUE.getText());
        }
        if (noiseReduction) {
            keys.add(ProcessStep.NOISE_REDUCTION.getText());
            values.add(UpdateState.NO_VALUE.getText());
        }
        if (dereverb) {
            keys.add(ProcessStep.DEREVERB.getText());
            values.add(UpdateState.LATEST.getText());
        }
        // The mic adds two pairs: the first stored mic name (or a fallback string when none exist)
        // and the MIC_CANCEL step with this device's model.
        if (mic) {
            ProjectStore store = ProjectStore.getInstance(context);
            keys.add(ProcessStep.MIC.getText());
            List<String> micNames = store.getMicNames();
            if (micNames.size() > 0) {
                values.add(micNames.get(0));
            } else {
                values.add(context.getString(R.string.parameter_unnecessary));
            }
            keys.add(ProcessStep.MIC_CANCEL.getText());
            values.add(Build.MODEL);
        }
        // When the simulator is on, both the vocal and the guitar-or-piano simulator steps get the
        // first studio name, so at least one name must be stored. For example, noise reduction
        // plus simulator yields keys NOISE_REDUCTION, STUDIO_SIMULATOR_VOCAL,
        // STUDIO_SIMULATOR_GUITAR_OR_PIANO.
        List<String> studioNames = ProjectStore.getInstance(context).getStudioNames();
        if (simulator) {
            keys.add(ProcessStep.STUDIO_SIMULATOR_VOCAL.getText());
            values.add(studioNames.get(0));
        }
        if (simulator) {
            keys.add(ProcessStep.STUDIO_SIMULATOR_GUITAR_OR_PIANO.getText());
            values.add(studioNames.get(0));
        }
        String[] keysArray = keys.toArray(new String[0]);
        String[] valuesArray = values.toArray(new String[0]);
        return new SessionViewModel.SessionResult(viewModel.getTracks(), keysArray, valuesArray);
    }

    private void showNetworkError() {
        // Without a fragment manager the error is silently skipped.
        if (fragmentManager != null) {
            ErrorDialogHelper.showErrorDialog(ErrorType.ERROR_NET, fragmentManager);
        }
    }

    private void showFeatureDialog() {
        DialogNormal<DialogNormal> dialog = new DialogNormal<>();
        // Shown when mic-simulator takes come from several device models.
        dialog.setMessage(getMessageResId());
        dialog.setOkButton((dialog1, view) -> ignoreDialogResult(dialog1, view));
        dialog.show();
    }

    private void uploadAsync() {
        Runnable task = () -> uploadParams();
        // Parameter building reads the project store, so it is moved off the calling thread.
        ThreadHelper.executeBackground(task);
    }

    /**
     * Returns false when any take has a zero start offset; an empty list returns true.
     */
    private boolean allFromExclusiveDevice(List<Take> takes) {
        boolean result = true;
        for (int i = 0; i < takes.size(); i++) {
            if (takes.get(i).getStartOffset() == 0) {
                result = false;
            }
        }
        return result;
    }

    public boolean isPopupShowing() {
        if (popupWindow == null) {
            return false;
        }
        return popupWindow.isShowing();
    }

    /**
     * `startTime` is set before showing so the duration logged on close covers the whole visible
     * period.
     */
    public void show(View parentView) {
        startTime = System.currentTimeMillis();
        popupWindow.showAtLocation(parentView, Gravity.CENTER, 0, 0);
    }

    /**
     * When nothing runs elsewhere, the track indices are rebuilt and login starts, and its
     * callback later uploads the parameters. Otherwise the pending index is cleared and the
     * other-device dialog is posted to run later.
     */
    public void handleConfirm(boolean otherDeviceRunning) {
        String subtitle = AppUtils.getFormattedString(R.string.studio_tuning_denoise_executed_on_other_desc);
        if (!otherDeviceRunning) {
            viewModel.updateTrackIndices();
            registerCloudCallback();
        } else {
            HighQualityService.pendingIndex = -1;
            AppUtils.post(() -> showOtherDeviceDialog(subtitle));
        }
    }

    @Override
    public void onClick(View view) {
        String message = "";
        // Views without a matching ID still open a dialog, but its message is empty.
        if (view.getId() == R.id.studio_tuning_info_text) {
            Project project = viewModel.getTracks().get(0);
            if (project.isVocalAccompanimentTrack()) {
                message = context.getString(R.string.mixer_rvc_detail_denoise);
            } else {
                message = context.getString(R.string.mixer_studio_detail_denoise);
            }
        } else if (view.getId() == R.id.high_quality_hint_mixer_track) {
            message = context.getString(R.string.mixer_studio_detail_derevelb);
        } else if (view.getId() == R.id.high_quality_hint_mic_simulator) {
            message = context.getString(R.string.mixer_studio_detail_mic_simulator);
        } else if (view.getId() == R.id.studio_tuning_license_text) {
            message = context.getString(R.string.mixer_studio_detail_mixer_track);
        }

        DialogNormal<DialogNormal> dialog = new DialogNormal<>();
        dialog.setMessage(message);
        dialog.setOkButton(
                new DialogNormal.ButtonClickListener() {
                    @Override
                    public boolean onButtonClick(DialogNormal dialog, View view){
                        return false;
                    }
                });
        dialog.show();
    }

    /**
     * Settings and the completion value are cleared only when a visible popup was actually
     * dismissed; the return value tells the caller whether that happened.
     */
    public boolean dismissAndCancel(boolean popupShowing) {
        if (closePopupWindow(popupShowing)) {
            HighQualitySettings.getInstance().clearAll();
            viewModel.completed.clearValue();
            return true;
        }
        return false;
    }
}
