/*
 * Shows a tips dialog whose confirm button becomes enabled only after the user has seen the end of
 * the scrolling content. A gradient overlay hints that there is more to read until then. The
 * static show() logs the screen change into the dialog and builds an instance whose listener
 * dismisses the dialog and logs the change back out. It then forwards the click to the caller's
 * listener. Confirming also records the "StudioTuningNoteTips" preference as "true". Once the end
 * has been reached, scrolledToEnd stays true, so later scrolling never disables confirm again.
 */
package jp.co.draratro.mc.musicpro.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import jp.co.draratro.mc.musicpro.R;
import jp.co.draratro.mc.musicpro.idd.AnalyticsEvents;
import jp.co.draratro.mc.musicpro.setting.PreferenceStore;
import jp.co.draratro.mc.musicpro.util.ViewUtil;
import jp.co.draratro.mc.musicpro.util.MainHandler;

public class NoteTipsDialog extends DialogFragment {
    /**
     * Holds the most recently shown dialog; handleButtonClick dismisses whatever this refers to at
     * click time.
     */
    private static NoteTipsDialog instance;
    private View.OnClickListener confirmListener;
    private ScrollView scrollView;
    private FrameLayout hintOverlay;
    private Button closeButton;
    private Button confirmButton;
    private View.OnScrollChangeListener scrollListener;
    private View rootView;
    /**
     * Latch set once the bottom is reached or the content fits. It is never cleared, so confirm
     * stays enabled even after onPause scrolls back to the top.
     */
    private boolean scrolledToEnd = false;

    /**
     * The listener is the wrapper built in show(). The close button receives it directly, and the
     * confirm button reaches it through onConfirmClicked.
     */
    public NoteTipsDialog(View.OnClickListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    public NoteTipsDialog() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A dialog restored from saved state has no listener, since only the constructor sets it,
        // so it closes itself.
        if (savedInstanceState != null) {
            dismiss();
        }
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.TipsDialogTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.dialog_note_tips, container, false);
        TextView contentTips = rootView.findViewById(R.id.note_tips_content);
        // The layout text holds three format specifiers, and each is filled with the value 10.
        contentTips.setText(String.format(contentTips.getText().toString(), 10, 10, 10));

        scrollView = rootView.findViewById(R.id.note_tips_scroll);
        hintOverlay = rootView.findViewById(R.id.note_tips_scroll_hint);
        ViewUtil.setGradientBackgroundTopBottom(hintOverlay, R.dimen.scroll_hint_gradient);

        closeButton = rootView.findViewById(R.id.note_tips_close_button);
        confirmButton = rootView.findViewById(R.id.note_tips_confirm_button);
        // Confirm starts disabled. Only checkScrollable or a scroll that reaches the bottom
        // enables it.
        confirmButton.setEnabled(false);

        // The check is delayed 50 ms so the scroll view and its child have been measured. Before
        // layout, both heights would read 0 and the content would count as fitting.
        MainHandler.getInstance().postDelayed(this::checkScrollable, 50);
        scrollListener = (v, scrollX, scrollY, oldScrollX, oldScrollY) -> onScrollChanged(v, scrollX, scrollY, oldScrollX, oldScrollY);
        scrollView.setOnScrollChangeListener(scrollListener);
        closeButton.setOnClickListener(confirmListener);
        confirmButton.setOnClickListener(this::onConfirmClicked);
        if (getDialog() != null && getDialog().isShowing()) {
            dismiss();
        }
        return rootView;
    }

    private void onConfirmClicked(View view) {
        // The preference is written only on confirm. Closing through the close button leaves it
        // unchanged.
        PreferenceStore.putString("StudioTuningNoteTips", "true");
        if (confirmListener != null) {
            confirmListener.onClick(view);
        }
    }

    private static void handleButtonClick(String page, long startTime, View.OnClickListener listener, View v) {
        // The close and confirm buttons take the same path: they dismiss the current instance and
        // log a transition from the dialog to page, timed from when show() created the dialog.
        if (v.getId() == R.id.note_tips_close_button){
            instance.dismiss();
            AnalyticsEvents.logScreenChanged("high_quality_free_note", page, System.currentTimeMillis() - startTime);
        }
        if (v.getId() == R.id.note_tips_confirm_button){
            instance.dismiss();
            AnalyticsEvents.logScreenChanged("high_quality_free_note", page, System.currentTimeMillis() - startTime);
        }
        // The caller's listener runs after the dismiss and the log, and it receives the clicked
        // view so it can tell the two buttons apart by id.
        if (listener != null) {
            listener.onClick(v);
        }
    }

    public static void show(FragmentManager fragmentManager, String page, long startTime, View.OnClickListener listener) {
        // Logs entering the dialog with the time spent on the caller's page since startTime. A new
        // start time is then taken for the later exit log.
        AnalyticsEvents.logScreenChanged(page,"high_quality_free_note",  System.currentTimeMillis() - startTime);
        long time =System.currentTimeMillis();
        instance = new NoteTipsDialog((v) -> handleButtonClick(page, time, listener, v));
        try {
            instance.show((FragmentManager) null, instance.getClass().getSimpleName());
        } catch (Exception ignored) {
        }
        // The dialog is attached by an ordinary add transaction under its simple class name as
        // tag.
        fragmentManager.beginTransaction().add(instance, instance.getClass().getSimpleName()).commit();
    }

    private void updateHintVisibility() {
        // Reaching the bottom sets the latch. Leaving it before the latch is set keeps the hint
        // visible and confirm disabled.
        if (ViewUtil.isScrolledToBottom(scrollView)) {
            hintOverlay.setVisibility(View.INVISIBLE);
            confirmButton.setEnabled(true);
            scrolledToEnd = true;
        } else {
            hintOverlay.setVisibility(View.VISIBLE);
            confirmButton.setEnabled(false);
        }
    }

    private void checkScrollable() {
        int visibleHeight = scrollView.getHeight();
        View child = scrollView.getChildAt(0);
        int contentHeight = child.getMeasuredHeight();
        // Example: a 600 px viewport with 900 px of content needs scrolling, so the hint shows.
        // With 500 px of content everything fits, so confirm is enabled and the latch is set
        // immediately.
        if (contentHeight > visibleHeight) {
            hintOverlay.setVisibility(View.VISIBLE);
            confirmButton.setEnabled(false);
        } else {
            hintOverlay.setVisibility(View.INVISIBLE);
            confirmButton.setEnabled(true);
            scrolledToEnd = true;
        }
    }

    private void onScrollChanged(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        // After the latch is set, scroll events are ignored, so the hint and the button keep their
        // enabled state.
        if (scrolledToEnd) return;
        updateHintVisibility();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaching the scroll listener stops callbacks into this dialog once its views are gone.
        scrollView.setOnScrollChangeListener(null);
        rootView = null;
        dismissAllowingStateLoss();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing returns the content to the top; because of the latch, this does not disable
        // confirm again.
        scrollView.fullScroll(ScrollView.FOCUS_UP);
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
