/*
 * Abstract dialog that shows fragments supplied by a subclass in a ViewPager2, with radio-button
 * page indicators and Prev, Next, Cancel and Finish buttons. onCreateView inflates the layout.
 * initPager builds the adapter, registers a page callback, adds one indicator per page, wires the
 * buttons and sets the initial button state. The page callback keeps currentPage in step with the
 * pager and refreshes the buttons and the checked indicator. Cancel and Finish both go through
 * dismissAndNotify, which dismisses the dialog and then calls the optional DismissListener.
 */
package jp.co.draratro.mc.musicpro.ui.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import java.util.List;

import jp.co.draratro.mc.musicpro.ResourceIds;
import jp.co.draratro.mc.musicpro.util.AppUtils;
import jp.co.draratro.mc.musicpro.util.ViewUtil;

public abstract class PagerDialog extends BaseDialog {

    /**
     * Last selected page, updated by the page callback and used as the base for Next and Prev.
     */
    private int currentPage = 0;
    private ViewPager2 pager;
    private RadioGroup indicators;
    private View rootView;
    private FragmentStateAdapter pagerAdapter;
    private DismissListener dismissListener;

    private void onCancelClick(View v) {
        dismissAndNotify();
    }

    private void onNextClick(View v) {
        // Clamped to the last page: with 3 pages, Next on page 2 computes min(2, 3) and stays on
        // page 2.
        currentPage = Math.min(pagerAdapter.getItemCount() - 1, currentPage + 1);
        pager.setCurrentItem(currentPage);
    }

    private void onPrevClick(View v) {
        currentPage = Math.max(0, currentPage - 1);
        pager.setCurrentItem(currentPage);
    }

    private void onFinishClick(View v) {
        dismissAndNotify();
    }

    private void onIndicatorClick(RadioButton indicatorButton, View v) {
        // The clicked button's position among the group's children is the page number; currentPage
        // follows through the page callback.
        int index = indicators.indexOfChild(indicatorButton);
        pager.setCurrentItem(index);
    }

    private void updateNavigationButtons(int position) {
        View selectedButton = indicators.getChildAt(position);
        if (selectedButton != null) {
            indicators.check(selectedButton.getId());
        }
        int pageCount = pagerAdapter.getItemCount();
        View prevButton = rootView.findViewById(ResourceIds.Id.pager_prev);
        View cancelButton = rootView.findViewById(ResourceIds.Id.pager_cancel);
        View nextButton = rootView.findViewById(ResourceIds.Id.pager_next);
        View finishButton = rootView.findViewById(ResourceIds.Id.pager_finish);
        // Button states: a single page shows only Finish and hides the indicators. The first page
        // shows Cancel and Next, the last shows Prev and Finish, and middle pages show Prev and
        // Next. INVISIBLE keeps each button's space in the layout.
        if (pageCount <= 1) {
            prevButton.setVisibility(View.INVISIBLE);
            cancelButton.setVisibility(View.INVISIBLE);
            nextButton.setVisibility(View.INVISIBLE);
            finishButton.setVisibility(View.VISIBLE);
            indicators.setVisibility(View.INVISIBLE);
            return;
        }
        if (position == 0) {
            prevButton.setVisibility(View.INVISIBLE);
            cancelButton.setVisibility(View.VISIBLE);
            nextButton.setVisibility(View.VISIBLE);
            finishButton.setVisibility(View.INVISIBLE);
            return;
        }
        if (position + 1 == pageCount) {
            prevButton.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.INVISIBLE);
            nextButton.setVisibility(View.INVISIBLE);
            finishButton.setVisibility(View.VISIBLE);
            return;
        }
        prevButton.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.INVISIBLE);
        nextButton.setVisibility(View.VISIBLE);
        finishButton.setVisibility(View.INVISIBLE);
    }

    public void bindNavigationButtons() {
        rootView.findViewById(ResourceIds.Id.pager_cancel).setOnClickListener(v -> {
            onCancelClick(v);
        });
        rootView.findViewById(ResourceIds.Id.pager_next).setOnClickListener(v -> {
            onNextClick(v);
        });
        rootView.findViewById(ResourceIds.Id.pager_prev).setOnClickListener(v -> {
            onPrevClick(v);
        });
        rootView.findViewById(ResourceIds.Id.pager_finish).setOnClickListener(v -> {
            onFinishClick(v);
        });
    }

    public void buildIndicators() {
        int count = pagerAdapter.getItemCount();
        // Existing indicators are removed first, so repeated calls do not add duplicates.
        indicators.removeAllViews();
        for (int i = 0; i < count; i++) {
            RadioButton indicator = (RadioButton) LayoutInflater
                    .from(rootView.getContext())
                    .inflate(ResourceIds.Layout.item_page_indicator, indicators, false);
            // Clearing the id before addView lets RadioGroup give each button its own generated
            // id, which check() in updateNavigationButtons relies on.
            indicator.setId(View.NO_ID);
            indicator.setChecked(false);
            indicators.addView(indicator);
            indicator.setOnClickListener(v -> {
                onIndicatorClick(indicator, v);
            });
        }
    }

    public abstract List<Fragment> createPageFragments();

    public void dismissAndNotify() {
        dismiss();
        // The listener runs after dismiss; closing the dialog any other way does not call it.
        if (dismissListener != null) {
            dismissListener.onDismiss();
        }
    }

    public void initPager() {
        List<Fragment> fragments = createPageFragments();
        pagerAdapter = new PageAdapter(this, fragments);
        pager.setAdapter(pagerAdapter);
        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                currentPage = position;
                updateNavigationButtons(position);
            }
        });
        // The adapter must exist before buildIndicators and updateNavigationButtons read its page
        // count, and the indicators must exist before updateNavigationButtons checks one of them.
        buildIndicators();
        bindNavigationButtons();
        updateNavigationButtons(currentPage);
    }

    public void setDismissListener(DismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        rootView = inflater.inflate(ResourceIds.Layout.dialog_pager, container, false);
        pager = rootView.findViewById(ResourceIds.Id.pager);
        indicators = (RadioGroup) rootView.findViewById(ResourceIds.Id.pager_indicators);
        if (ViewUtil.isRtl()) {
            // Mirrors the pager horizontally for right-to-left layouts; HintPageFragment turns its
            // pages back.
            pager.setRotationY(180);
        }
        initPager();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The size is set only while AppUtils reports a resumed activity; setWindowSize clamps the
        // dimensions to the display.
        if (AppUtils.hasResumedActivity()) {
            setWindowSize(AppUtils.getDimensionSizeRes(ResourceIds.Drawable2.pager_dialog_width), AppUtils.getDimensionSizeRes(ResourceIds.Drawable2.pager_dialog_height), true);
        }
    }

    public interface DismissListener {
        void onDismiss();
    }

    /**
     * Holds the fragments built once by createPageFragments and returns them by position; the page
     * count is the list size.
     */
    static private class PageAdapter extends FragmentStateAdapter {
        List<Fragment> pages;

        public PageAdapter(@NonNull Fragment fragment, List<Fragment> pages) {
            super(fragment);
            this.pages = pages;
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            return pages.get(position);
        }

        @Override
        public int getItemCount() {
            return pages.size();
        }
    }
}
