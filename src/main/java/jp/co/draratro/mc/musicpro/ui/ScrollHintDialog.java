/*
 * Shows a tips dialog with scrolling content and a gradient overlay that stays visible until the
 * scroll view is at its bottom. The overlay is re-evaluated on every global layout pass and on
 * every scroll change, so it reappears when the user scrolls back up. The exclusive-feature
 * section is hidden unless AppUtils.isMusicProExclusive() reports true. Listeners are attached in
 * onCreateView and detached in onDestroyView, and pausing scrolls the content back to the top.
 */
package jp.co.draratro.mc.musicpro.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;

import jp.co.draratro.mc.musicpro.R;
import jp.co.draratro.mc.musicpro.util.AppUtils;
import jp.co.draratro.mc.musicpro.util.ViewUtil;

public class ScrollHintDialog extends DialogFragment {

    ScrollView scrollView;
    ScrollView contentScroll;
    FrameLayout hintLayout;
    FrameLayout overlayLayout;
    /**
     * Both listeners are stored in fields so that removeListeners can pass the same instances that
     * were registered. A fresh method reference would not match and would stay attached.
     */
    ViewTreeObserver.OnGlobalLayoutListener layoutListener = this::onGlobalLayout;
    View.OnScrollChangeListener scrollListener = this::onScrollChanged;

    private void onScrollChanged(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        updateHint();
    }

    private void updateHint() {
        updateHintVisibility(scrollView, hintLayout);
    }

    private void updateHintVisibility(ScrollView scrollView, FrameLayout hintLayout) {
        // The hint is shown or hidden only according to the current scroll position; no state is
        // kept between calls.
        boolean isAtBottom = ViewUtil.isScrolledToBottom(scrollView);
        if (isAtBottom) {
            hintLayout.setVisibility(View.INVISIBLE);
        } else {
            hintLayout.setVisibility(View.VISIBLE);
        }
    }

    private void removeListeners(ScrollView scrollView) {
        scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        scrollView.setOnScrollChangeListener(null);
    }

    /**
     * Besides attaching both listeners, this applies the top-to-bottom gradient to the hint
     * overlay so that it fades over the content.
     */
    private void addListeners(ScrollView scrollView, FrameLayout hintLayout) {
        scrollView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        scrollView.setOnScrollChangeListener(scrollListener);
        ViewUtil.setGradientBackgroundTopBottom(hintLayout, R.dimen.scroll_hint_gradient);
    }

    /**
     * Layout passes also update the hint. If the content fits without scrolling, the first layout
     * already counts as being at the bottom and hides the hint without any scroll event.
     */
    private void onGlobalLayout() {
        updateHint();
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A dialog restored from saved state closes itself instead of showing again.
        if (savedInstanceState != null) {
            dismiss();
        }
        setStyle(STYLE_NO_TITLE, R.style.TipsDialogTheme);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_scroll_hint, container, false);
        // For builds that are not exclusive, the title and text of the exclusive-feature section
        // are removed from layout with GONE, so they take no space.
        if(!AppUtils.isMusicProExclusive()){
            rootView.findViewById(R.id.exclusive_feature_title).setVisibility(View.GONE);
            rootView.findViewById(R.id.exclusive_feature_text).setVisibility(View.GONE);
        }
        TextView tipsTarget=rootView.findViewById(R.id.tips_target_text);
        // The target line is built from three string resources joined with no separator, so any
        // spacing must come from the resources themselves.
        tipsTarget.setText(getString(R.string.tips_target_prefix)+ getString(R.string.tips_target_name)+ getString(R.string.tips_target_suffix));
        scrollView = rootView.findViewById(R.id.scroll_hint_scroll);
        hintLayout = rootView.findViewById(R.id.scroll_hint_overlay);
        addListeners(scrollView, hintLayout);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        };
        View button = rootView.findViewById(R.id.scroll_hint_close_button);
        button.setOnClickListener(listener);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaches from the same scroll view captured in onCreateView, so callbacks stop once the
        // views are destroyed.
        removeListeners(scrollView);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The next resume starts at the top, and the next layout pass shows the hint again.
        scrollView.fullScroll(ScrollView.FOCUS_UP);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ConstraintLayout rootLayout = view.findViewById(R.id.scroll_hint_root);
        // Padding for window insets is applied only when the layout has the expected root
        // ConstraintLayout.
        if (rootLayout != null) {
            ViewUtil.applyInsetsPadding(getActivity(), rootLayout);
        }
    }
}
