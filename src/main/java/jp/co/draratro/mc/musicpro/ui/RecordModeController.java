package jp.co.draratro.mc.musicpro.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import jp.co.draratro.mc.musicpro.R;

/**
 * The record modes of the recording screen: normal, loop, play-along and punch-in, chosen from a
 * popup on the mode button. It keeps the punch-in pass and tells the screen through its Callback
 * when the mode, its label, the punch state or the busy state change.
 */
class RecordModeController {
    static final int MODE_NORMAL = 0;
    static final int MODE_LOOP = 1;
    static final int MODE_PLAY_ALONG = 2;
    static final int MODE_PUNCH_IN = 3;
    /** Playback starts this long before the punch-in point, so the take is played into. */
    static final int PUNCH_IN_PRE_ROLL_MS = 2000;

    interface Callback {
        void onRefreshRequested();

        void onSeekRequested();

        void onModeLabelChanged();

        void onModeChanged(boolean modeOn);

        void onBusyChanged(boolean busy);

        void onPunchModeChanged(boolean punchMode);
    }

    private final Callback callback;
    private final Context context;
    private final MutableLiveData<Boolean> busyState = new MutableLiveData<>(false);
    private int mode;
    private boolean active;
    private boolean punchInActive;
    private boolean seeking;
    private boolean seekMoved;
    private int startPosition;
    PopupWindow modePopup;

    RecordModeController(LifecycleOwner owner, Callback callback, int mode, Lifecycle lifecycle,
            Context context, FragmentActivity activity, Button modeButton) {
        this.callback = callback;
        this.mode = mode;
        this.context = context;
        busyState.observe(owner, busy -> callback.onBusyChanged(busy));
    }

    boolean isLooping() {
        return mode == MODE_LOOP;
    }

    boolean isPlayAlong() {
        return mode == MODE_PLAY_ALONG;
    }

    boolean isPunchInMode() {
        return mode == MODE_PUNCH_IN;
    }

    boolean isPunchInActive() {
        return punchInActive;
    }

    LiveData<Boolean> getBusyState() {
        return busyState;
    }

    String getModeLabel() {
        return context.getResources().getStringArray(R.array.record_modes)[mode];
    }

    /** Where playback starts for a punch-in at position: the pre-roll before it, from 0 on. */
    int getPunchInStart(int position) {
        return Math.max(0, position - PUNCH_IN_PRE_ROLL_MS);
    }

    void setActive(boolean active) {
        this.active = active;
        if (!active) {
            dismissPopup();
        }
    }

    void setMode(int newMode) {
        if (mode == newMode) {
            return;
        }
        mode = newMode;
        reset();
        callback.onModeChanged(mode != MODE_NORMAL);
        callback.onModeLabelChanged();
    }

    /** The punch-in option on or off, as the view model reports it. */
    void onOptionChanged(Boolean enabled) {
        boolean on = enabled != null && enabled;
        if (punchInActive == on) {
            return;
        }
        punchInActive = on;
        callback.onPunchModeChanged(on);
    }

    /**
     * Whether a change of the play state ends the recording pass: playback stopping during a
     * punch-in does, unless it stopped for a seek.
     */
    boolean onPlayingChanged(boolean isPlaying) {
        return !isPlaying && punchInActive && !seeking;
    }

    void updateState(boolean busy, int startPosition, boolean recording) {
        this.startPosition = startPosition;
        busyState.setValue(busy || (recording && mode != MODE_NORMAL));
    }

    void punchOut() {
        endPunch(false);
    }

    void endPunch(boolean recording) {
        onOptionChanged(false);
        updateState(false, startPosition, recording);
        callback.onRefreshRequested();
    }

    void cancelPunch() {
        onOptionChanged(false);
    }

    /** Ends any pass and seek of the current mode; the mode itself stays. */
    void reset() {
        seeking = false;
        cancelPunch();
        busyState.setValue(false);
        dismissPopup();
    }

    void cancel() {
        reset();
        callback.onRefreshRequested();
    }

    void setSeeking(boolean seeking) {
        this.seeking = seeking;
    }

    void onSeekProgress(int position) {
        seekMoved = true;
    }

    /** After a seek that moved, a punch-in or loop takes the new seek bar position. */
    void syncAfterSeek() {
        if (seekMoved && (mode == MODE_PUNCH_IN || mode == MODE_LOOP)) {
            callback.onSeekRequested();
        }
        seekMoved = false;
    }

    void showModeMenu(View anchorView) {
        if (!active) {
            return;
        }
        dismissPopup();
        ListView list = new ListView(context);
        list.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1,
                context.getResources().getStringArray(R.array.record_modes)));
        list.setOnItemClickListener((parent, view, position, id) -> {
            dismissPopup();
            setMode(position);
        });
        modePopup = new PopupWindow(list, anchorView.getWidth() * 2, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        modePopup.showAsDropDown(anchorView);
    }

    /** Moves an open mode popup to the mode button after a layout change. */
    void anchorPopups(View modeButton, View menuButton) {
        if (modePopup != null && modePopup.isShowing()) {
            modePopup.update(modeButton, modePopup.getWidth(), modePopup.getHeight());
        }
    }

    void dismissPopup() {
        if (modePopup != null && modePopup.isShowing()) {
            modePopup.dismiss();
        }
        modePopup = null;
    }

    void resume() {
        callback.onModeLabelChanged();
    }

    void release() {
        dismissPopup();
        active = false;
    }
}
