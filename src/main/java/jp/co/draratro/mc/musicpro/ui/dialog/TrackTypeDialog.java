/*
 * A dialog fragment that lists the track types the user can add and reports the one tapped. The
 * mode set at construction drives most branches. MODE_DEFAULT uses the default title, the listener
 * from setListener and hint pages before vocal types, and it logs analytics value 1. Any other
 * mode uses the alternate title and the fallback callback, shows no hints and logs value 2;
 * MODE_ALTERNATE also drops the orchestra type. A tap goes from the view holder to
 * chooseTrackType, then to dispatchSelection, which dismisses the dialog, queues the record and
 * notifies. While the tutorial is unfinished, the window and list are made to take no focus.
 */
package jp.co.draratro.mc.musicpro.ui.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import jp.co.draratro.mc.musicpro.R;
import jp.co.draratro.mc.musicpro.data.ProjectStore;
import jp.co.draratro.mc.musicpro.idd.AnalyticsEvents;
import jp.co.draratro.mc.musicpro.setting.PreferenceStore;
import jp.co.draratro.mc.musicpro.setting.TrackType2;
import jp.co.draratro.mc.musicpro.tutorial.TutorialHelper;
import jp.co.draratro.mc.musicpro.tutorial.TutorialManager;
import jp.co.draratro.mc.musicpro.util.AppUtils;
import jp.co.draratro.mc.musicpro.util.MainHandler;
import jp.co.draratro.mc.musicpro.util.TaskExecutor;

public class TrackTypeDialog extends BaseDialog {
    public static final String TAG = "d";
    private TrackTypeListener listener;
    private ProjectStore projectStore;
    /**
     * Filled from TrackType2 when the instance is created. onCreateDialog may remove an entry, and
     * the adapter reads the list by position.
     */
    private List<TrackType2> trackTypes = TrackType2.getTrackTypeForAdd();
    private RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;

    /**
     * The no-arg constructor keeps this default and sets no fallback callback, so a selection in
     * that state only reaches the listener.
     */
    private int mode = MODE_DEFAULT;

    private TrackTypeCallback fallbackCallback;
    /**
     * Set in onCreateDialog and handed to the tutorial layout observer when the vocal-guitar row
     * is bound.
     */
    private Window dialogWindow;

    public interface TrackTypeCallback {
        void onTrackTypeSelected(TrackType2 type);
    }

    public interface TrackTypeListener {
        void onTrackTypeSelected(TrackType2 trackType);
    }

    public static final int MODE_DEFAULT = 0;

    public static final int MODE_ALTERNATE = 1;

    public TrackTypeDialog() {
        this.mode = MODE_DEFAULT;
    }

    public TrackTypeDialog(int mode, TrackTypeCallback fallbackCallback) {
        this.mode = mode;
        this.fallbackCallback = fallbackCallback;
    }

    /**
     * 参照の解放
     */
    private void releaseReferences() {
        // After this call the daily count is skipped, and selections outside MODE_DEFAULT reach no
        // callback.
        projectStore = null;
        fallbackCallback = null;
    }


    /**
     * Centres the dialog without dimming and hides the status and navigation bars each time the
     * dialog is shown. FLAG_NOT_FOCUSABLE keeps the window from taking key focus.
     */
    private void configureWindow(Dialog dialog, Window window) {
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.gravity = Gravity.CENTER;
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setAttributes(layoutParams);

        dialog.setOnShowListener(dialogInterface -> hideSystemBars(window, dialogInterface));

        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    /**
     * Hides the status and navigation bars.
     *
     * @param window The window to modify
     * @param dialogInterface The dialog interface
     */
    private static void hideSystemBars(Window window, DialogInterface dialogInterface) {
        // getInsetsController can return null; the bars are then left as they are.
        WindowInsetsController insetsController = window.getInsetsController();
        if (insetsController != null) {
            insetsController.hide(WindowInsets.Type.statusBars());
            insetsController.hide(WindowInsets.Type.navigationBars());
        }
    }

    private void recordSelection(TrackType2 trackType2) {
        // IDDログ送信: トラック種別選択
        if(isAdded()) {
            AnalyticsEvents.logTrackTypeUpdated(
                    AppUtils.getAppContext(),
                    mode == MODE_DEFAULT ? 1 : 2,
                    trackType2.getId());
        }

        if (projectStore != null) {
            projectStore.incrementDailyCount("track_type");
        }
    }

    private void dispatchSelection(TrackType2 trackType2) {
        dismiss();

        //[IDDログ送信定義対応]　目標 or 対象：トラック種別選択の数
        TaskExecutor.getInstance().execute(() -> recordSelection(trackType2));
        // Exactly one target is chosen: the listener in MODE_DEFAULT, the fallback callback in any
        // other mode. A null target is skipped.
        if (mode == MODE_DEFAULT) {
            // MODE_DEFAULTの場合の処理
            if (listener != null)
                listener.onTrackTypeSelected(trackType2);
        } else {
            if (fallbackCallback != null)
                fallbackCallback.onTrackTypeSelected(trackType2);
        }
    }

    @SuppressLint("InflateParams")
    public View createContentView() {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_track_type, null);

        // タイトルを変更
        TextView titleView = view.findViewById(R.id.title_view);

        titleView.setText(mode == MODE_DEFAULT ? getText(R.string.track_type_title) : getText(R.string.track_type_title_alternate));

        RecyclerView mRecyclerView = view.findViewById(R.id.recycler_view);

        // The list is made unfocusable and hidden from accessibility only while the tutorial is
        // available and the stored flag still equals the default passed here.
        String tutorialComplete = PreferenceStore.getString("IsTutorialComplete", "");
        if (TutorialHelper.isCurrentTutorialAvailable() && tutorialComplete.equals("")) {
            mRecyclerView.setFocusable(false);
            mRecyclerView.setFocusableInTouchMode(false);
            TutorialHelper.hideFromAccessibility(mRecyclerView);
        }

        LinearLayoutManager layoutManager = new LinearLayoutManager(view.getContext());
        mRecyclerView.setLayoutManager(layoutManager);

        // Builds one row per entry of trackTypes. Each row's click goes from the inner view holder
        // back to chooseTrackType on this fragment.
        adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {

            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                // Inflate the layout for each item
                View itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_track_type, parent, false);
                return new TrackTypeViewHolder(itemView);
            }

            @Override
            public int getItemCount() {
                return trackTypes.size();
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                TrackTypeViewHolder viewHolder = (TrackTypeViewHolder) holder;
                // tutorial
                if (TutorialHelper.isCurrentTutorialAvailable() && trackTypes.get(position) == TrackType2.TRACK_TYPE_VOCAL_GUITAR) {
                    View itemView = viewHolder.itemView;
                    TutorialManager.getInstance().observeTrackLayout(itemView, dialogWindow, true, "TUTORIAL_ADD_TRACK_VOCALS");
                }
                // Bind the data to the holder
                viewHolder.bind(trackTypes.get(position));
            }

             class TrackTypeViewHolder extends RecyclerView.ViewHolder {
                 TextView labelView;

                 public TrackTypeViewHolder(@NonNull View itemView) {
                     super(itemView);
                     labelView = itemView.findViewById(R.id.text);
                 }

                 private void onItemClick(TrackType2 trackType, View it) {
                     // Handle the click event
                     chooseTrackType(trackType);
                 }

                 public void bind(TrackType2 trackType) {
                     labelView.setText(trackType.getTypeText());
                     labelView.setContentDescription(trackType.getContentDescriptionStr());
                     Drawable drawable = ResourcesCompat.getDrawable(AppUtils.getResources(), trackType.getTrackTypeDialogDrawableId(), AppUtils.getAppContext().getTheme());

                     // resize the icon
                     if (drawable != null) {
                         // Scales the icon to a square. For example, a 24.6-pixel dimension
                         // truncates to 24 and gives bounds from 0,0 to 24,24. This is needed
                         // because setCompoundDrawablesRelative uses the drawable's current
                         // bounds.
                         int iconSize = (int) TrackTypeDialog.this.getResources().getDimension(R.dimen.track_type_icon_size);
                         drawable.setBounds(new Rect(0, 0, iconSize, iconSize));
                     }

                     labelView.setCompoundDrawablesRelative(drawable, null, null, null);
                     labelView.setOnClickListener(v -> {
                         onItemClick(trackType, v);
                     });
                 }

             }
        };

        mRecyclerView.setAdapter(adapter);
        return view;
    }

    /**
     * Dismisses first. In MODE_DEFAULT the three vocal types open their hint pages and leave
     * dispatch to onComplete; every other type, and every type in other modes, is dispatched at
     * once.
     */
    public void chooseTrackType(TrackType2 trackType) {
        dismiss();
        if (mode == MODE_DEFAULT) {
            Runnable onComplete = new Runnable() {
                @Override
                public void run() {
                    dispatchSelection(trackType);
                }
            };
            if (trackType == TrackType2.TRACK_TYPE_VOCAL) {
                HintPagerDialog.showVocalHint(this, onComplete);
                return;
            } else if (trackType == TrackType2.TRACK_TYPE_VOCAL_GUITAR) {
                HintPagerDialog.showVocalGuitarHint(this, onComplete);
                return;
            } else if (trackType == TrackType2.TRACK_TYPE_VOCAL_PIANO) {
                HintPagerDialog.showVocalPianoHint(this, onComplete);
                return;
            }
        }
        dispatchSelection(trackType);
    }

    public void setListener(TrackTypeListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Assigned here, so recordSelection only counts selections made after the dialog has been
        // created.
        projectStore = ProjectStore.getInstance(AppUtils.getAppContext());
        if (this.mode == TrackTypeDialog.MODE_ALTERNATE) {
            // The list must be changed before createContentView builds the adapter; if orchestra
            // is absent, remove leaves the list unchanged.
            trackTypes.remove(TrackType2.TRACK_TYPE_ORCHESTRA);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme);
        builder.setView(createContentView());

        AlertDialog dialog = builder.create();

        Window window = dialog.getWindow();

        // tutorial
        String tutorialComplete = PreferenceStore.getString("IsTutorialComplete", "");
        // The tutorial window changes need both a window and an unfinished tutorial; otherwise the
        // dialog keeps its centred, dimmed default.
        if (window != null && TutorialHelper.isCurrentTutorialAvailable() && tutorialComplete.isEmpty()) {
            configureWindow(dialog, window);
        }
        this.dialogWindow = dialog.getWindow();

        if (dialogWindow != null) {
            WindowManager.LayoutParams layoutParams = dialogWindow.getAttributes();
            // Applied to every dialog. With FLAG_NOT_TOUCH_MODAL cleared the window is
            // touch-modal, so touches outside it are not passed to windows behind.
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
            dialogWindow.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
            dialogWindow.setAttributes(layoutParams);

        }

        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The width comes from a dimension resource and the height wraps the list; both are
        // applied again on each resume.
        int width = getResources().getDimensionPixelSize(R.dimen.track_type_dialog_width);
        setWindowSize(width, ViewGroup.LayoutParams.WRAP_CONTENT, true);

        // 50msec 後に更新を実行する
        if (getDialog() != null && getDialog().isShowing() && adapter != null) {
            // After 50 ms the adapter is told to rebind every row, which runs onBindViewHolder
            // again, including the tutorial registration. This is only posted while the dialog is
            // showing and the adapter exists.
            MainHandler.getInstance().postDelayed(new Runnable() {
                @SuppressLint("NotifyDataSetChanged")
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            }, 50);
        }
    }
}
