/*
 * A row widget showing studio-tuning progress for one bound track: state text, icon, progress bar,
 * cancel button and error text. bind() supplies the adapter, fragment manager, track, position and
 * callback that the other methods read; reset() requires a non-null bound track. setState() turns
 * a numeric state code into which views are visible, the formatted progress text and, for error
 * codes, a clickable error view that opens a dialog. The "HighQualityTrack" preference is cleared
 * when its first two colon fields match this project and track. All touches on the widget are
 * consumed.
 */
package jp.co.draratro.mc.musicpro.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;

import jp.co.draratro.mc.musicpro.MusicProApp;
import jp.co.draratro.mc.musicpro.R;
import jp.co.draratro.mc.musicpro.audio.cloud.HighQualitySettings;
import jp.co.draratro.mc.musicpro.data.ProjectManager;
import jp.co.draratro.mc.musicpro.data.ProjectStore;
import jp.co.draratro.mc.musicpro.data.Project;
import jp.co.draratro.mc.musicpro.service.HighQualityService;
import jp.co.draratro.mc.musicpro.setting.ErrorType;
import jp.co.draratro.mc.musicpro.setting.PreferenceStore;
import jp.co.draratro.mc.musicpro.ui.DelayedClickQueue;
import jp.co.draratro.mc.musicpro.ui.waveform.adapter.BaseWaveformAdapter;
import jp.co.draratro.mc.musicpro.util.AppUtils;
import jp.co.draratro.mc.musicpro.util.ErrorDialogHelper;
import jp.co.draratro.mc.musicpro.util.LogUtils;
import jp.co.draratro.mc.musicpro.util.NotificationHelper;
import jp.co.draratro.mc.musicpro.util.TaskExecutor;
import jp.co.draratro.mc.musicpro.util.ViewUtil;

public class HighQualityProgressBar extends ConstraintLayout {

    private TextView stateIcon;
    private TextView stateText;
    private ProgressBar progressBar;
    private ImageButton cancelButton;
    private TextView errorView;
    private BaseWaveformAdapter adapter;
    private FragmentManager fragmentManager;
    private Project track;
    private int index;
    private View.OnClickListener cancelListener;
    private BaseWaveformAdapter.WaveformCallback callback;

    public HighQualityProgressBar(@NonNull Context context) {
        super(context);
        init(context);
    }

    public HighQualityProgressBar(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public HighQualityProgressBar(@NonNull Context context, @Nullable AttributeSet attrs,
            int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * A stored value "12:3:x" matches project 12 and track 3 and is cleared. A non-empty stored
     * value is expected to hold at least two colon-separated fields, and only those two are
     * compared.
     */
    private void clearSavedTrack() {
        String hqTrack = PreferenceStore.getString("HighQualityTrack", "");
        if (!hqTrack.equals("") && track != null) {
            long projectId = ProjectManager.getInstanceForContext(
                    AppUtils.getActivity()).getProjectId();
            String trInfo = projectId + ":" + track.getTrackId();
            String storeInfo = hqTrack.split(":")[0] + ":" + hqTrack.split(":")[1];
            if (storeInfo.equals(trInfo)) {
                PreferenceStore.putString("HighQualityTrack", "");
            }
        }
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.hq_progressbar, this);
        stateText = findViewById(R.id.studio_tuning_state_text);
        progressBar = findViewById(R.id.studio_tuning_progress);
        ViewUtil.mirrorProgressBar(progressBar);
        stateIcon = findViewById(R.id.studio_tuning_state_image);
        errorView = findViewById(R.id.studio_tuning_error_text);
        cancelButton = findViewById(R.id.studio_sound_cancel);

        // A cancel click is queued through DelayedClickQueue rather than run directly, and a daily
        // click counter is updated on a background executor.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            private static void logCancelClick() {
                ProjectStore.getInstance(AppUtils.getAppContext())
                        .incrementDailyCount("studio_tuning_cancel_click_count");
            }

            @Override
            public void onClick(View v) {
                // cancelListener is read at click time, so setCancelOnClickListener may be called
                // after init.
                DelayedClickQueue.PendingClick pendingClick =
                        new DelayedClickQueue.PendingClick(v, cancelListener);
                DelayedClickQueue.getInstance().enqueue(pendingClick);
                TaskExecutor.getInstance().execute(() -> logCancelClick());
            }
        });
    }

    /**
     * Nothing happens without a fragment manager. A callback position of 11 always opens the
     * storage error, whatever the state; state -1 clears all HighQualitySettings before the tuning
     * error dialog opens.
     */
    private void onStateClick(int curState, View view) {
        if (fragmentManager != null) {
            if (callback != null && callback.getPosition() == 11) {
                ErrorDialogHelper.showErrorDialogWithBar(ErrorType.ERROR_STORAGE, fragmentManager, this);
            } else {
                if (curState == -1) {
                    HighQualitySettings.getInstance().clearAll();
                }
                ErrorDialogHelper.showStudioTuningError(curState, fragmentManager, this);
            }
        }
    }

    /**
     * Returns true only with a bound track, a callback, an active service and a callback that
     * accepts the selection. The project id is narrowed to int for the callback.
     */
    public boolean canTune() {
        if (track == null) {
            return false;
        }
        int projectId = (int) ProjectManager.getInstanceForContext(
                MusicProApp.getAppContext()).getProjectId();
        int trackId = track.getTrackId();
        if (callback != null && HighQualityService.isServiceActive()) {
            return callback.onSelect(projectId, trackId, 0, null);
        }
        return false;
    }

    /**
     * Resets the start bar and shows the state views again. It re-enables the studio and notifies
     * onDismiss, clears the matching saved track, then calls onReset and refreshes the adapter.
     */
    @SuppressLint("NotifyDataSetChanged")
    public void reset() {
        track.setStartBar(0);
        setStateViewVisible(true);
        setStudioEnable(true);
        notifyCallback();
        clearSavedTrack();
        if (callback != null) {
            callback.onReset();
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            // Notifications are cancelled only when an adapter is bound.
            NotificationHelper.cancelAllNotifications();
        }
    }

    public void bind(BaseWaveformAdapter adapter, FragmentManager fragmentManager, Project track,
            int position, BaseWaveformAdapter.WaveformCallback callback) {
        this.adapter = adapter;
        this.fragmentManager = fragmentManager;
        this.track = track;
        index = position;
        this.callback = callback;
    }

    /**
     * States 4 and 9 have side effects before the switch: 4 clears the saved track, and 9 hides
     * the view and runs reset(), which needs a bound track, then reaches the default branch.
     */
    public void setState(int state, int progress) {
        LogUtils.debugWithTag("HighQuality", " mStateView text " + stateText.getText());
        if (state == 4) {
            clearSavedTrack();
        } else if (state == 9) {
            setVisibility(View.GONE);
            reset();
        }
        // Both views are hidden on every update, so a caller that wants the cancel button must
        // call setCancelVisible afterwards.
        cancelButton.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
        // Codes 1, 3 and 2 show upload, download and tuning text with the progress value; 0 and 4
        // hide the widget; -1 and 5 to 7 show the error view in place of the progress views.
        switch (state) {
            case 1:
                setStateViewVisible(true);
                setVisibility(View.VISIBLE);
                String uploading = getContext().getString(R.string.studio_tuning_uploading,
                        progress);
                LogUtils.debugWithTag("HighQuality", " ui setState " + state + " uploading " + uploading);
                stateText.setText(uploading);
                break;
            case 3:
                setStateViewVisible(true);
                setVisibility(View.VISIBLE);
                String downloading = getContext().getString(R.string.studio_tuning_downloading,
                        progress);
                LogUtils.debugWithTag("HighQuality", " ui setState " + state + " downloading " + downloading);
                stateText.setText(downloading);

                break;
            case 2:
                setStateViewVisible(true);
                setVisibility(View.VISIBLE);
                String tuning = getContext().getString(R.string.studio_tuning_tuning,
                        progress);
                LogUtils.debugWithTag("HighQuality", " ui setState " + state + " tuning " + tuning);
                stateText.setText(tuning);
                break;
            case 0:
            case 4:
                setVisibility(View.GONE);
                break;
            case -1:
            case 5:
            case 6:
            case 7:
                setVisibility(View.VISIBLE);
                errorView.setVisibility(View.VISIBLE);
                setStateViewVisible(false);
                // The listener captures this call's state, so a later click reports the error that
                // set it.
                errorView.setOnClickListener((view) -> onStateClick(state, view));
                break;
            default:
                break;
        }
        // The progress value is applied for every state, including hidden and error states.
        progressBar.setProgress(progress);
    }

    public void notifyCallback() {
        if (callback != null) {
            callback.onDismiss();
        }
    }

    public void setCancelVisible(int visibility) {
        if (cancelButton != null) {
            cancelButton.setVisibility(visibility);
        }
    }

    public int getCancelVisible() {
        return cancelButton.getVisibility();
    }

    /**
     * The callback's position is returned, and -1 when no callback is bound.
     */
    public int getErrorCode() {
        if (callback != null) {
            return callback.getPosition();
        }
        return -1;
    }

    public int getIndex() {
        return index;
    }

    public String getStudioTunningStateText() {
        return this.stateText.getText().toString();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return true;
    }

    public void setCancelOnClickListener(View.OnClickListener cancelListener) {
        this.cancelListener = cancelListener;
    }

    public void setStateErrorViewVisible(boolean visible) {
        errorView.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Showing the progress views also hides the error view; hiding them leaves the error view
     * unchanged.
     */
    public void setStateViewVisible(boolean visible) {
        stateText.setVisibility(visible ? VISIBLE : GONE);
        progressBar.setVisibility(visible ? VISIBLE : GONE);
        stateIcon.setVisibility(visible ? VISIBLE : GONE);
        if (visible) {
            setStateErrorViewVisible(false);
        }
    }

    public void setStudioEnable(boolean enable) {
        if (callback != null) {
            callback.onExpandedChanged(enable);
        }
    }

    public void setStudioTunningStateText(String text) {
        this.stateText.setText(text);
    }
}
