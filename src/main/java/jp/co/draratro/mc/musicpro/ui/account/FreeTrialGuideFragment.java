/*
 * Shows a two-page guide in a ViewPager2 over the activity's content, with a radio-button
 * indicator, previous, next and finish buttons, and a title view that the pages share.
 * onCreateView inflates the layout and calls setUpViews, which sets the adapter, a page callback
 * and the click handlers. The page callback keeps the indicator, the buttons (through
 * updateButtons) and the analytics timing in step. currentPage and pageStartTime are shared by
 * that callback and by the close, finish and back paths, and each path logs the time spent on the
 * page being left. Each page builds its own body text and illustration, and writes its title into
 * the shared view when it resumes.
 */
package jp.co.draratro.mc.musicpro.ui.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import java.util.ArrayList;
import java.util.List;

import jp.co.draratro.mc.musicpro.ResourceIds;
import jp.co.draratro.mc.musicpro.base.CoreFragment;
import jp.co.draratro.mc.musicpro.idd.AnalyticsEvents;
import jp.co.draratro.mc.musicpro.util.AppUtils;
import jp.co.draratro.mc.musicpro.util.ViewUtil;

public class FreeTrialGuideFragment extends CoreFragment {
    /**
     * Inclusive bounds into the first page's body string array, so entries 13, 14 and 15 are the
     * ones setBodyText filters.
     */
    public static final int FIRST_SPECIAL_INDEX = 13;
    public static final int LAST_SPECIAL_INDEX = 15;
    private ViewPager2 pager;
    private View rootView;
    private RadioGroup pageSelector;
    /**
     * Zero-based page last recorded for analytics. It changes only in onPageSelected when the
     * position differs, and the close and finish paths add 1 to it to name the page.
     */
    private int currentPage = 0;
    /**
     * Wall-clock start of the time spent on currentPage. Each logged transition reports now minus
     * this value, and a page change resets it.
     */
    private long pageStartTime = 0;

    /**
     * Serves a fixed list of two page instances built once, so positions are only 0 and 1.
     * updateButtons and the page-click handlers rely on that.
     */
    private static class GuidePagerAdapter extends FragmentStateAdapter {

        List<Fragment> pages;

        public GuidePagerAdapter(@NonNull Fragment fragment, TextView textView) {
            super(fragment);
            pages = new ArrayList<>();
            // Both pages get the guide's title view so each can write its own title when it
            // resumes.
            pages.add(new GuidePageFragment(textView, "high_quality_free_trial_guide_page_1"));
            pages.add(new SecondGuidePageFragment(textView, "high_quality_free_trial_guide_page_2"));
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            // Returns the prebuilt instance for the position instead of constructing a new
            // fragment.
            return pages.get(position);
        }

        @Override
        public int getItemCount() {
            return pages.size();
        }
    }

    /**
     * One scrollable guide page holding body text, an optional illustration and a gradient hint
     * that stays visible until the text is scrolled to the end. Subclasses change the title, text
     * and illustration by overriding getTitleResId, setBodyText and setIllustration.
     */
    public static class GuidePageFragment extends CoreFragment {

        private ScrollView scrollView;
        private FrameLayout hintContainer;
        /**
         * Shared title view from the guide. It is null when the page was recreated with the no-arg
         * constructor, and onResume handles that case.
         */
        private TextView textView;
        /**
         * Inflated page root. It is assigned before setBodyText and setIllustration run, so
         * overrides can look up views in it.
         */
        protected View contentView;

        public GuidePageFragment() {
        }

        public GuidePageFragment(TextView textView, String pageName) {
            this.textView = textView;
        }

        /**
         * Hides the hint once the scroll view is at the bottom and shows it otherwise. It runs
         * once after the first layout on each resume and then on every scroll.
         */
        private void updateHintVisibility() {
            if (ViewUtil.isScrolledToBottom(scrollView)) {
                hintContainer.setVisibility(View.INVISIBLE);
            } else {
                hintContainer.setVisibility(View.VISIBLE);
            }
        }

        private void onScrollChanged(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
            updateHintVisibility();
        }

        public int getTitleResId() {
            return ResourceIds.string.hq_free_trial_menu_title_1;
        }

        public void setBodyText(TextView bodyText) {
            // Builds the text by concatenation: each kept entry is followed by the string resource
            // apple_watch_store_listen_apple_yen, except entries that are exactly a newline. For
            // example, entries "A", "\n", "B" give A, that string, a newline, B, that string.
            // Outside the exclusive build, a 20-entry array keeps entries 0–12 and 16–19.
            String text[] = getResources().getStringArray(ResourceIds.array.X_analytics_free_trial_menu_content_1);
            StringBuilder result = new StringBuilder();
            for (int i = 0; i < text.length; i++) {
                // Lines FIRST_SPECIAL_INDEX..LAST_SPECIAL_INDEX are only shown when isMusicProExclusive()
                if (AppUtils.isMusicProExclusive() || i < FIRST_SPECIAL_INDEX || i > LAST_SPECIAL_INDEX) {
                    result.append(text[i]);
                    if (!text[i].equals("\n")) {
                        result.append(getResources().getString(ResourceIds.string.apple_watch_store_listen_apple_yen));
                    }
                }
            }
            bodyText.setText(result.toString());
        }

        public void setIllustration(ImageView illustration) {
            // A layout without guide_image skips the illustration; otherwise the first page's
            // image is shown.
            if (illustration == null) {
                return;
            }
            illustration.setVisibility(View.VISIBLE);
            illustration.setImageResource(ResourceIds.drawable.guide_item_1);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            contentView = inflater.inflate(ResourceIds.layout.fragment_free_trial_guide_page, container, false);
            mirrorForRtl(contentView);
            hintContainer = contentView.findViewById(ResourceIds.id.scroll_hint);
            TextView bodyText = contentView.findViewById(ResourceIds.id.guide_body_text);
            // Text and illustration are filled once per view creation through the overridable
            // methods, so a subclass only replaces those calls.
            setBodyText(bodyText);
            ImageView illustration = contentView.findViewById(ResourceIds.id.guide_image);
            setIllustration(illustration);
            scrollView = contentView.findViewById(ResourceIds.id.guide_scroll);
            // After the first layout, the scroll listener keeps the hint current; the one-shot
            // layout listener in onResume sets the initial state.
            scrollView.setOnScrollChangeListener((v, scrollX, scrollY, oldScrollX, oldScrollY)
                    -> onScrollChanged(v, scrollX, scrollY, oldScrollX, oldScrollY));
            ViewUtil.setGradientBackgroundTopBottom(hintContainer, ResourceIds.color.scroll_hint_background);
            return contentView;
        }

        @Override
        public void onPause() {
            super.onPause();
            // Scrolls back to the top on pause, so the page starts from the top when shown again;
            // onResume then recomputes the hint.
            scrollView.fullScroll(ScrollView.FOCUS_UP);
        }

        @Override
        public void onResume() {
            super.onResume();
            // Every page writes the shared title on resume. ViewPager2 resumes only the current
            // page, so the title follows the visible page. A page the system recreated with the
            // no-arg constructor takes the title view from the guide that holds it.
            if (textView == null) {
                textView = requireParentFragment().requireView().findViewById(ResourceIds.id.guide_title);
            }
            textView.setText(getTitleResId());
            // Hint visibility needs measured content, so it is computed on the next global layout.
            // The listener removes itself, so it runs once per resume.
            scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    updateHintVisibility();
                    scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        }
    }

    /**
     * Maps the checked button's id to its child index and shows that page, so the indicator's
     * children must be in page order.
     */
    private void onRadioChecked(RadioGroup radioGroup, int i) {
        View checkedView = radioGroup.findViewById(i);
        int page = radioGroup.indexOfChild(checkedView);
        pager.setCurrentItem(page);
    }

    /**
     * Logs the time on the current page as a move to the account info page, then finishes the host
     * activity. onFinishClicked does the same.
     */
    private void onCloseClicked(View view) {
        AnalyticsEvents.logScreenChanged("high_quality_free_trial_guide_page_" + (currentPage + 1),
                "menu_account_info_page", System.currentTimeMillis() - pageStartTime);
        requireActivity().finish();
    }

    /**
     * Bound to the previous button, which updateButtons shows only on page 1, so going back means
     * page 0.
     */
    private void onFirstPageClick(View view) {
        pager.setCurrentItem(0);
    }

    /**
     * Bound to the next button, which updateButtons shows only on page 0.
     */
    private void onSecondPageClick(View view) {
        pager.setCurrentItem(1);
    }

    private void onFinishClicked(View view) {
        AnalyticsEvents.logScreenChanged("high_quality_free_trial_guide_page_" + (currentPage + 1),
                "menu_account_info_page", System.currentTimeMillis() - pageStartTime);
        requireActivity().finish();
    }

    /**
     * Opens the guide over the current activity's content.
     */
    public void show() {
        // AppUtils.getActivity() must return a FragmentActivity or the cast fails. Adding to
        // android.R.id.content places the guide over the whole content area, and the back-stack
        // entry lets back remove it. commitAllowingStateLoss commits even after the activity has
        // saved its state, and then the transaction is lost on restore.
        FragmentActivity activity = (FragmentActivity) AppUtils.getActivity();
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, this)
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }

    /**
     * Needs rootView, pager and pageSelector already assigned, which onCreateView does before
     * calling it. The indicator's first button is checked and updateButtons runs before the
     * handlers are bound, so the screen opens in the page 0 state.
     */
    public void setUpViews() {
        GuidePagerAdapter pagerAdapter = new GuidePagerAdapter(this, rootView.findViewById(ResourceIds.id.guide_title));
        pager.setAdapter(pagerAdapter);
        mirrorForRtl(pager);
        // Starts timing the first page.
        pageStartTime = System.currentTimeMillis();
        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                // Keeps the indicator in step with swipes by addressing its children by position.
                pageSelector.check(pageSelector.getChildAt(position).getId());
                updateButtons();
                // Re-selecting the same page logs nothing. A move from page 0 to 1 logs
                // high_quality_free_trial_guide_page_1 to high_quality_free_trial_guide_page_2
                // with the elapsed time, then restarts timing for the new page.
                if (currentPage != position) {
                    AnalyticsEvents.logScreenChanged("high_quality_free_trial_guide_page_" + (currentPage + 1),
                            "high_quality_free_trial_guide_page_" + (position + 1),
                            System.currentTimeMillis() - pageStartTime);
                    pageStartTime = System.currentTimeMillis();
                    currentPage = position;
                }
            }
        });
        pageSelector.setOnCheckedChangeListener(this::onRadioChecked);
        pageSelector.check(pageSelector.getChildAt(0).getId());
        updateButtons();
        rootView.findViewById(ResourceIds.id.close_button).setOnClickListener(this::onCloseClicked);
        rootView.findViewById(ResourceIds.id.prev_button).setOnClickListener(this::onFirstPageClick);
        rootView.findViewById(ResourceIds.id.next_button).setOnClickListener(this::onSecondPageClick);
        rootView.findViewById(ResourceIds.id.finish_button).setOnClickListener(this::onFinishClicked);
    }

    /**
     * Switches the controls by page: page 0 shows only next, and page 1 shows previous and the
     * finish area. In a landscape activity it also reattaches content_area's start edge, to
     * side_area's end on page 0 and to the parent's start on page 1. rootView must be a
     * ConstraintLayout for the clone and apply.
     */
    public void updateButtons() {
        int currentItem = pager.getCurrentItem();
        ImageButton prevButton = rootView.findViewById(ResourceIds.id.prev_button);
        Button nextButton = rootView.findViewById(ResourceIds.id.next_button);
        ConstraintLayout finishLayout = rootView.findViewById(ResourceIds.id.finish_layout);
        boolean isLandscapeActivity = false;
        FragmentActivity activity = getActivity();
        if (activity != null && AppUtils.isLandscapeActivity(activity)) {
            isLandscapeActivity = true;
        }
        ConstraintSet set = new ConstraintSet();
        set.clone((ConstraintLayout) rootView);
        if (currentItem == 0) {
            prevButton.setVisibility(View.GONE);
            nextButton.setVisibility(View.VISIBLE);
            finishLayout.setVisibility(View.GONE);
            if (isLandscapeActivity) {
                set.connect(ResourceIds.id.content_area, ConstraintSet.START, ResourceIds.id.side_area, ConstraintSet.END);
            }
        }
        if (currentItem == 1) {
            prevButton.setVisibility(View.VISIBLE);
            nextButton.setVisibility(View.GONE);
            finishLayout.setVisibility(View.VISIBLE);
            if (isLandscapeActivity) {
                set.connect(ResourceIds.id.content_area, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START);
            }
        }
        set.applyTo((ConstraintLayout) rootView);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        // A restored instance (argument isRestore) asks the activity to finish, but the view is
        // still built below so this method returns a view.
        if (args != null && args.getBoolean("isRestore")) {
            requireActivity().finish();
        }
        rootView = inflater.inflate(ResourceIds.layout.fragment_free_trial_guide, container, false);
        pager = rootView.findViewById(ResourceIds.id.guide_pager);
        pageSelector = rootView.findViewById(ResourceIds.id.page_indicator);
        setUpViews();
        return rootView;
    }

    @Override
    public boolean shouldHandleBack() {
        // Names the page being left from the pager's current item, not from currentPage. On the
        // second page it logs and returns true without consulting the base class; on the first it
        // logs and defers to CoreFragment.shouldHandleBack.
        if (pager.getCurrentItem() == 1) {
            AnalyticsEvents.logScreenChanged("high_quality_free_trial_guide_page_2",
                    "menu_account_info_page", System.currentTimeMillis() - pageStartTime);
            return true;
        }
        AnalyticsEvents.logScreenChanged("high_quality_free_trial_guide_page_1",
                "menu_account_info_page", System.currentTimeMillis() - pageStartTime);
        return super.shouldHandleBack();
    }
}
