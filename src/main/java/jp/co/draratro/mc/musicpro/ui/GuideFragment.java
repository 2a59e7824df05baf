/*
 * Runs a four-page guide in a ViewPager2 hosted inside a frame that showGuide or
 * showGuideWithCompletion inflates into a caller's container before adding this fragment there
 * with a back-stack transaction. Each page change goes through one callback that logs time spent
 * per page, updates the previous/next/complete buttons and the indicator, and blocks forward
 * swiping on the third page until that page is scrolled to its end and calls unlockAllPages.
 * Static fields carry the page number, source name, completion listener, frame view and
 * orientation across instances and into the page fragments. Closing, completing, or confirming the
 * network error dialog replaces the container's content with an empty fragment.
 */
package jp.co.draratro.mc.musicpro.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import java.util.ArrayList;
import java.util.List;

import jp.co.draratro.mc.musicpro.ResourceIds;
import jp.co.draratro.mc.musicpro.base.BaseActivity;
import jp.co.draratro.mc.musicpro.base.BaseFragment;
import jp.co.draratro.mc.musicpro.idd.AnalyticsEvents;
import jp.co.draratro.mc.musicpro.ui.dialog.SimpleDialog;
import jp.co.draratro.mc.musicpro.ui.view.NonSwipeAbleConstraintLayout;
import jp.co.draratro.mc.musicpro.util.AppUtils;
import jp.co.draratro.mc.musicpro.util.NetworkUtils;
import jp.co.draratro.mc.musicpro.util.TouchAreaHelper;
import jp.co.draratro.mc.musicpro.util.ViewUtil;

public class GuideFragment extends Fragment {

    /**
     * The frame layout inflated by the showGuide methods; containerId is the view that receives
     * this fragment and is looked up to remove an earlier frame.
     */
    private static final int guideLayoutRes = ResourceIds.Mipmap.guide_frame;
    private static final int containerId = ResourceIds.Layout2.guide_frame_container;

    public interface CloseListener {
        void onClose();
    }

    /**
     * Last selected position, shared by all instances; it is compared with the new position to
     * decide whether a page change is logged.
     */
    public static int currentGuidePage = 0;

    public interface CompletionListener {
        void onComplete();
    }

    /**
     * Cleared by showGuide and set by showGuideWithCompletion; invoked by both the finish and
     * complete buttons.
     */
    public static CompletionListener completionListener;
    private CloseListener closeListener;

    /**
     * The frame inflated by the most recent showGuide call, returned by getGuideView.
     */
    public static View guideView;
    private View rootView;
    private ViewPager2 pager;
    private static final int PAGE_COUNT = 4;
    private static final int FIRST_PAGE = 0;
    private static final int SECOND_PAGE = 1;
    private static final int THIRD_PAGE = 2;

    private static final int LAST_PAGE = 3;
    /**
     * Mirrors the pager position; onPageSelected and the goTo methods both write it, and
     * onBackPressed reads it to find the current page.
     */
    private int pageIndex = 0;
    private FragmentStateAdapter adapter;
    /**
     * Radio buttons in page order, so a button's list index equals its page position; cleared and
     * nulled in onDestroyView.
     */
    private List<RadioButton> indicators = new ArrayList<>();
    private NonSwipeAbleConstraintLayout swipeLayout;
    /**
     * Set only by unlockAllPages; keeps next enabled when the user returns to the third page.
     */
    private boolean allPagesUnlocked = false;

    /**
     * Time the current page became visible, used to compute elapsed milliseconds for every
     * analytics event.
     */
    public long pageStartTime = 0;
    /**
     * Name passed to showGuide; reported as the destination screen whenever the guide is left.
     */
    private static String sourceName = "";
    /**
     * Written in onCreateView and read by PageOneFragment to decide whether its second scroll view
     * exists.
     */
    private static boolean landscape;

    /**
     * Helps to ensure that current page has focus.
     */
    public void setupPager() {
        // A limit of PAGE_COUNT + 1 (5) exceeds the four pages, so every page stays created and
        // the tag lookup in focusCurrentPage can find the current one; posting waits until pending
        // layout has run.
        pager.setOffscreenPageLimit(PAGE_COUNT + 1);
        pager.post(this::focusCurrentPage);
    }

    /**
     * Sets button state per position: page 0 hides previous, page 2 disables next until
     * allPagesUnlocked, page 3 swaps next for complete. For example, position 2 before unlocking
     * shows previous, shows next disabled and hides complete.
     */
    private void updatePageButtons(int pageIndex) {
        final ImageButton onPrevButton = rootView.findViewById(ResourceIds.Layout2.guide_previous_button);
        final Button onNextButton = rootView.findViewById(ResourceIds.Layout2.guide_next_button);
        final Button completeButton= rootView.findViewById(ResourceIds.Layout2.guide_complete_button);

        switch (pageIndex) {
            case FIRST_PAGE :
                onPrevButton.setVisibility(View.GONE);
                onNextButton.setEnabled(true);
                onNextButton.setVisibility(View.VISIBLE);
                TouchAreaHelper.expandTouchArea(onNextButton);
                completeButton.setVisibility(View.GONE);
                break;

            case SECOND_PAGE :
                onPrevButton.setVisibility(View.VISIBLE);
                onNextButton.setEnabled(true);
                onNextButton.setVisibility(View.VISIBLE);
                TouchAreaHelper.expandTouchArea(onNextButton);
                completeButton.setVisibility(View.GONE);
                break;

            case THIRD_PAGE :
                onPrevButton.setVisibility(View.VISIBLE);
                // Only disables; once unlocked the earlier enabled state is kept.
                if(!allPagesUnlocked) onNextButton.setEnabled(false);
                onNextButton.setVisibility(View.VISIBLE);
                TouchAreaHelper.expandTouchArea(onNextButton);
                completeButton.setVisibility(View.GONE);
                break;

            case LAST_PAGE :
                onPrevButton.setVisibility(View.VISIBLE);
                onNextButton.setVisibility(View.GONE);
                completeButton.setVisibility(View.VISIBLE);
                TouchAreaHelper.expandTouchArea(completeButton);
                break;
        }

        // Sync indicators with pager
        RadioGroup indicatorGroup = rootView.findViewById(ResourceIds.Layout2.guide_indicator_group);
        // Position must be 0 to 3, since indicators holds exactly four buttons.
        indicatorGroup.check(indicators.get(pageIndex).getId());
    }

    /**
     * Runs on every page selection, so each page change while offline shows the network dialog
     * again.
     */
    private static void showErrorIfOffline(Context context, GuideFragment instance) {
        if (NetworkUtils.isOffline(context)) {
            showNetworkErrorDialog(context, instance);
        }
    }

    private void focusCurrentPage() {
        if (pager == null) return;

        // FragmentStateAdapter tags each page fragment "f" plus its item id, and the default item
        // id is the position, so the third page is found under "f2".
        final Fragment currentPage = getChildFragmentManager().findFragmentByTag("f" + adapter.getItemId(pager.getCurrentItem()));
        final ViewGroup pageRoot = currentPage == null ? null : (ViewGroup) currentPage.getView();
        // The page may not be created yet or its view may already be gone; focusing is skipped in
        // that case.
        if (pageRoot == null) return;

        final View mainScrollview = pageRoot.findViewById(ResourceIds.Layout2.guide_main_scroll_view);
        if (mainScrollview == null) return;

        // Making the scroll view focusable in touch mode lets requestFocus succeed while the user
        // is touching the screen.
        mainScrollview.setFocusable(true);
        mainScrollview.setFocusableInTouchMode(true);
        mainScrollview.requestFocus();
    }

    public void setCloseListener(CloseListener listener) {
        closeListener = listener;
    }

    public static View getGuideView() {
        return guideView;
    }

    /**
     * Called by the host rather than by the framework. On the first page it logs the leave and
     * closes; otherwise the privacy page may consume the press through goBackIfPossible before
     * falling back to the previous page.
     */
    public void onBackPressed() {
        if (pageIndex == 0) {
            long elapsedMs = System.currentTimeMillis() - pageStartTime;
            AnalyticsEvents.logScreenChanged(
                    "high_quality_guide_page_" + (currentGuidePage + 1),
                    sourceName,
                    elapsedMs
            );
            removeGuideFragment();
        } else {
            final FragmentManager fm = getChildFragmentManager();

            if (adapter != null) {
                // Uses pageIndex instead of pager.getCurrentItem(); onPageSelected keeps the two
                // equal.
                final Fragment currentPage = fm.findFragmentByTag("f" + adapter.getItemId(pageIndex));

                if (currentPage instanceof PrivacyPolicyFragment2) {
                    PrivacyPolicyFragment2 policy = (PrivacyPolicyFragment2) currentPage;
                    if (policy.goBackIfPossible()) return;
                }
            }

            goToPreviousPage();
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState
    ) {
        // Starts timing the first page, which gets no page-change event of its own.
        pageStartTime = System.currentTimeMillis();
        rootView = inflater.inflate(ResourceIds.Mipmap.fragment_guide, container, false);
        swipeLayout = rootView.findViewById(ResourceIds.Layout2.guide_swipe_layout);
        pager = rootView.findViewById(ResourceIds.Layout2.guide_pager);
        adapter = new GuidePagerAdapter(this);
        pager.setAdapter(adapter);
        // The pager is mirrored under right-to-left layouts, and PageOneFragment and
        // PageThreeFragment mirror their own roots back so their content reads normally.
        rotateIfRtl(getResources(), pager);
        // Must be set before pages are created, because PageOneFragment reads it in its own
        // onCreateView.
        landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        rootView.findViewById(ResourceIds.Layout2.guide_close_button).setOnClickListener(this::onCloseClicked);
        rootView.findViewById(ResourceIds.Layout2.guide_next_button).setOnClickListener(this::onNextClicked);
        rootView.findViewById(ResourceIds.Layout2.guide_previous_button).setOnClickListener(this::onPreviousClicked);

        // Logs the leave from the current page before closing, then notifies the completion
        // listener.
        rootView.findViewById(ResourceIds.Layout2.guide_finish_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                long elapsedMs = System.currentTimeMillis() - pageStartTime;
                AnalyticsEvents.logScreenChanged(
                        "high_quality_guide_page_" + (currentGuidePage + 1),
                        sourceName,
                        elapsedMs
                );

                removeGuideFragment();
                if (completionListener != null) completionListener.onComplete();

            }
        });
        rootView.findViewById(ResourceIds.Layout2.guide_complete_button).setOnClickListener(this::onCompleteClicked);



        // Widens next immediately, before the first page callback calls updatePageButtons.
        TouchAreaHelper.expandTouchArea(rootView.findViewById(ResourceIds.Layout2.guide_next_button));

        // Page indicators
        indicators.add(rootView.findViewById(ResourceIds.Layout2.guide_indicator_1));
        indicators.add(rootView.findViewById(ResourceIds.Layout2.guide_indicator_2));
        indicators.add(rootView.findViewById(ResourceIds.Layout2.guide_indicator_3));
        indicators.add(rootView.findViewById(ResourceIds.Layout2.guide_indicator_4));

        // Attach click listeners to indicators
        for (RadioButton rb : indicators) {
            // Jumps straight to the indicator's position; the last one is disabled below so the
            // privacy page cannot be reached before the third page is unlocked.
            rb.setOnClickListener(v -> onIndicatorClicked(rb, v));
        }
        indicators.get(LAST_PAGE).setEnabled(false);

        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {

                // Equivalent to currentGuidePage != position. Moving from position 0 to 1 logs
                // "high_quality_guide_page_1" to "high_quality_guide_page_2" with the time spent,
                // then restarts the timer; the initial selection of 0 logs nothing.
                if(currentGuidePage + 1 != position + 1) {
                    long elapsedMs = System.currentTimeMillis() - pageStartTime;
                    AnalyticsEvents.logScreenChanged(
                            "high_quality_guide_page_" + (currentGuidePage + 1),
                            "high_quality_guide_page_" + (position + 1),
                            elapsedMs
                    );

                    pageStartTime = System.currentTimeMillis();
                }

                currentGuidePage = position;

                showErrorIfOffline(getContext(), GuideFragment.this);

                pageIndex = position;
                updatePageButtons(pageIndex);

                // On the third page, forward swiping follows the next button, so it opens only
                // after unlocking; every other page allows it.
                if(pageIndex == THIRD_PAGE) {
                    swipeLayout.setSwipeEnabledRightToLeft(
                            rootView.findViewById(ResourceIds.Layout2.guide_next_button).isEnabled()
                    );
                } else {
                    swipeLayout.setSwipeEnabledRightToLeft(true);
                }

                // Focus is requested again because the newly selected page needs its scroll view
                // focused.
                setupPager();
            }
        });

        setupPager();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Detaching the adapter lets the pager drop its page fragments; rootView becomes null,
        // which unlockAllPages checks before touching views.
        super.onDestroyView();
        rootView = null;
        pager.setAdapter(null);
        pager = null;
        indicators.clear();
        indicators = null;
    }

    /**
     * Inflates a full-size frame, removes any view with containerId found under the window root so
     * frames do not pile up, attaches the new frame to the container, then adds a fresh
     * GuideFragment into it. If container is not a ViewGroup, the frame is not attached.
     */
    public static void showGuide(
            Activity activity,
            FragmentManager fm,
            View container,
            CloseListener listener,
            String name
    ) {
        sourceName = name;
        // Cleared so a listener left by showGuideWithCompletion does not fire for this guide.
        completionListener = null;
        final View guideSnippet = activity.getLayoutInflater().inflate(guideLayoutRes, null);
        guideSnippet.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        if (container instanceof ViewGroup) {
            // Remove a previously shown guide frame before adding the new one
            final View oldFrame = container.getRootView().findViewById(containerId);
            if (oldFrame != null) ((ViewGroup) oldFrame.getParent()).removeView(oldFrame);
            ((ViewGroup) container).addView(guideSnippet);
        }

        final GuideFragment fragment = new GuideFragment();
        fragment.setCloseListener(listener);
        // The transaction is not executed immediately, so the frame added above is attached before
        // the fragment looks for containerId; allowing state loss avoids an exception after state
        // is saved.
        fm.beginTransaction().add(containerId, fragment).addToBackStack(null).commitAllowingStateLoss();
        guideView = guideSnippet;
    }

    /**
     * Same steps as showGuide, but also stores a listener run when the guide is finished or
     * completed.
     */
    public static void showGuideWithCompletion(
            Activity activity,
            FragmentManager fm,
            View container,
            CloseListener listener,
            String name,
            CompletionListener completionLis
    ) {
        sourceName = name;
        final View guideSnippet = activity.getLayoutInflater().inflate(guideLayoutRes, null);
        guideSnippet.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        if (container instanceof ViewGroup) {

            final View oldFrame = container.getRootView().findViewById(containerId);
            if (oldFrame != null) ((ViewGroup) oldFrame.getParent()).removeView(oldFrame);
            ((ViewGroup) container).addView(guideSnippet);
        }

        final GuideFragment fragment = new GuideFragment();
        fragment.setCloseListener(listener);
        fm.beginTransaction().add(containerId, fragment).addToBackStack(null).commitAllowingStateLoss();

        // Stored after commit; the queued transaction has not yet created the fragment's buttons,
        // so the listener is in place before any can be clicked.
        completionListener = completionLis;

        guideView = guideSnippet;
    }

    // Event handlers
    private void onCloseClicked(View v) {
        removeGuideFragment();
    }

    private void onNextClicked(View v) {
        goToNextPage();
    }

    private void onPreviousClicked(View v) {
        goToPreviousPage();
    }

    /**
     * Closes and notifies first, then logs the leave from the last page shown to sourceName.
     */
    private void onCompleteClicked(View v) {
        removeGuideFragment();

        if (completionListener != null) completionListener.onComplete();

        long elapsedMs = System.currentTimeMillis() - pageStartTime;
        AnalyticsEvents.logScreenChanged(
                "high_quality_guide_page_" + (currentGuidePage + 1),
                sourceName,
                elapsedMs
        );
    }

    private void onIndicatorClicked(RadioButton indicator, View v) {
        // The indicator's list index is its page position.
        pager.setCurrentItem(indicators.indexOf(indicator));
    }

    private static void showNetworkErrorDialog(Context context, GuideFragment instance) {
        // Taken before the null check, so the host must still be attached when this runs.
        final FragmentManager fragmentManager = instance.getParentFragmentManager();
        if (context == null) return;
        final SimpleDialog networkErrorDialog = new SimpleDialog(SimpleDialog.SimpleDialogType.SIMPLE_NETWORK_ERROR, false,
                new SimpleDialog.SimpleDialogListener() {
                    @Override
                    public void onPositive() {
                        // Confirming closes the whole guide, then dismisses every SimpleDialog in
                        // the same manager, including this one.
                        instance.removeGuideFragment();

                        // Dismiss dialogs in this screen
                        for (Fragment f : fragmentManager.getFragments()) {
                            if (f instanceof SimpleDialog) {
                                ((SimpleDialog) f).dismissAllowingStateLoss();
                            }
                        }
                    }

                    @Override
                    public void onNegative() {
                    }
                }, context
        );
        // Shown through the activity's shared dialog helper under a fixed tag.
        BaseActivity.showCommonDialog(instance.getActivity(), networkErrorDialog, "network_error_dialog");
    }

    private void removeGuideFragment() {
        // Replaces the guide with an empty fragment instead of popping the back stack; the
        // inflated frame stays in the container.
        getParentFragmentManager()
                .beginTransaction()
                .replace(containerId, new Fragment()) // Empty placeholder fragment
                .commitAllowingStateLoss();
    }

    /**
     * A 180 degree Y rotation mirrors the view horizontally, reversing the pager's swipe direction
     * under right-to-left layouts.
     */
    private static void rotateIfRtl(Resources res, View pager) {
        final int layoutDirection = res.getConfiguration().getLayoutDirection();
        if (layoutDirection == View.LAYOUT_DIRECTION_RTL) {
            pager.setRotationY(180f);
        }
    }

    private void goToNextPage() {
        // At the last page min(3, 4) keeps 3, so extra clicks do nothing; onPageSelected sets
        // pageIndex again once the pager moves.
        pageIndex = Math.min(LAST_PAGE, pageIndex + 1); // Clamp
        pager.setCurrentItem(pageIndex);
    }

    private void goToPreviousPage() {
        // At the first page max(0, -1) keeps 0.
        pageIndex = Math.max(0, pageIndex - 1); // Clamp
        pager.setCurrentItem(pageIndex);
    }

    /**
     * First page: hides two views unless the exclusive flag is set, and fades an overlay over one
     * scroll view (two in landscape) that disappears once the content is scrolled to the bottom.
     */
    public static class PageOneFragment extends BaseFragment {
        ScrollView firstScrollView, secondScrollView;
        FrameLayout firstOverlay, secondOverlay;

        /**
         * Kept as fields so the same listener objects can be removed later; a new method reference
         * would be a different object and removal would do nothing.
         */
        ViewTreeObserver.OnGlobalLayoutListener layoutListener = this::onLayoutChanged;
        View.OnScrollChangeListener scrollListener = this::onScrollChanged;

        private void updateOverlays() {
            updateOverlay(firstScrollView, firstOverlay);
            // The second scroll view is set only in landscape, so every use is guarded by the same
            // flag.
            if (landscape) updateOverlay(secondScrollView, secondOverlay);
        }

        private void updateOverlay(ScrollView scrollView, FrameLayout overlay) {
            // INVISIBLE hides the overlay while keeping its layout space; it stays visible while
            // content remains below.
            final int overlayVisibility = ViewUtil.isScrolledToBottom(scrollView) ?
                    View.INVISIBLE : View.VISIBLE;
            overlay.setVisibility(overlayVisibility);
        }

        private void onLayoutChanged() {
            updateOverlays();
        }

        private void detachScrollListeners(ScrollView scrollView) {
            scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            scrollView.setOnScrollChangeListener(null);
        }

        private void attachScrollListeners(ScrollView scrollView, FrameLayout overlay) {
            scrollView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
            scrollView.setOnScrollChangeListener(scrollListener);
            // The gradient is applied once, when the overlay is first wired up.
            ViewUtil.setGradientBackgroundTopBottom(overlay, ResourceIds.Dimen.guide_overlay_gradient);
        }

        private void onScrollChanged(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
            updateOverlays();
        }

        @Override
        @SuppressLint("SetTextI18n")
        public View onCreateView(
                LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState
        ) {
            View v = inflater.inflate(ResourceIds.Mipmap.fragment_guide_page_one, container, false);
            rotateIfRtl(getResources(), v);

            if(!AppUtils.isMusicProExclusive()){
                v.findViewById(ResourceIds.Layout2.guide_exclusive_view_1).setVisibility(View.GONE);
                v.findViewById(ResourceIds.Layout2.guide_exclusive_view_2).setVisibility(View.GONE);
            }

            TextView boldText = v.findViewById(ResourceIds.Layout2.guide_bold_text);
            // Joins the prefix, body and suffix resources into one string.
            String boldString = getString(ResourceIds.String.guide_bold_text_prefix)+getString(ResourceIds.String.guide_bold_text_body)+getString(ResourceIds.String.guide_bold_text_suffix);
            boldText.setText(boldString);

            firstScrollView = v.findViewById(ResourceIds.Layout2.guide_scroll_view_first);
            firstOverlay = v.findViewById(ResourceIds.Layout2.guide_scroll_overlay_first);
            attachScrollListeners(firstScrollView, firstOverlay);

            if (landscape) {
                secondScrollView = v.findViewById(ResourceIds.Layout2.guide_scroll_view);
                secondOverlay = v.findViewById(ResourceIds.Layout2.guide_scroll_overlay);
                attachScrollListeners(secondScrollView, secondOverlay);
            }

            return v;
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            detachScrollListeners(firstScrollView);
            if (landscape) detachScrollListeners(secondScrollView);
        }

        @Override
        public void onPause() {
            super.onPause();
            // ViewPager2 pauses pages that are not current, so a page the user leaves returns
            // scrolled to the top.
            firstScrollView.fullScroll(View.FOCUS_UP);
            if (landscape) secondScrollView.fullScroll(View.FOCUS_UP);
        }

        @Override
        public void onResume() {
            super.onResume();
            // Uses the same name pattern as the host's analytics events for page 1.
            setLabel("high_quality_guide_page_" + (1));
        }
    }

    /**
     * Third page: reaching the end of its scroll view hides the overlay and calls endListener,
     * which unlocks the remaining pages.
     */
    public static class PageThreeFragment extends BaseFragment {
        View root;
        ScrollView scrollView;
        FrameLayout overlay;
        ViewTreeObserver.OnGlobalLayoutListener layoutListener;
        View.OnScrollChangeListener scrollListener;
        OnEndReachedListener endListener;

        interface OnEndReachedListener {
            void onEndReached();
        }

        /**
         * The framework recreates fragments through the no-argument constructor, so this version
         * reaches the host through getParentFragment instead of a passed callback.
         */
        public PageThreeFragment() {
            layoutListener = this::onLayoutChanged;
            scrollListener = this::onScrollChanged;
            endListener = () -> {
                if (getParentFragment() instanceof GuideFragment) ((GuideFragment) getParentFragment()).unlockAllPages();
            };
        }

        /**
         * Used by the adapter, which passes its own unlockAllPages.
         */
        public PageThreeFragment(OnEndReachedListener endListener) {
            this.endListener = endListener;

            layoutListener = this::onLayoutChanged;
            scrollListener = this::onScrollChanged;
        }

        private void updateOverlay() {
            // Runs on every layout pass and scroll, so endListener can fire many times;
            // unlockAllPages gives the same result each time.
            if (ViewUtil.isScrolledToBottom(scrollView)) {
                endListener.onEndReached();
                overlay.setVisibility(View.INVISIBLE);
            } else {
                overlay.setVisibility(View.VISIBLE);
            }
        }

        private void onLayoutChanged() {
            updateOverlay();
        }

        private void onScrollChanged(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
            updateOverlay();
        }

        @Override
        public View onCreateView(
                LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState
        ) {
            root = inflater.inflate(ResourceIds.Mipmap.fragment_guide_page_three, container, false);
            rotateIfRtl(getResources(), root);

            TextView textView = root.findViewById(ResourceIds.Layout2.guide_page_three_text);
            // The layout text is a format template that must take three arguments, each filled
            // with 10.
            textView.setText(String.format(textView.getText().toString(),10,10,10));

            scrollView = root.findViewById(ResourceIds.Layout2.guide_scroll_view);
            scrollView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
            scrollView.setOnScrollChangeListener(scrollListener);

            overlay = root.findViewById(ResourceIds.Layout2.guide_scroll_overlay);
            ViewUtil.setGradientBackgroundTopBottom(overlay, ResourceIds.Dimen.guide_overlay_gradient);

            return root;
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            // Removes the same listener objects added in onCreateView.
            scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            scrollView.setOnScrollChangeListener(null);
            root = null;
        }

        @Override
        public void onPause() {
            super.onPause();
            // Scrolls to the top when the page is paused, so it starts at the top when revisited.
            scrollView.fullScroll(View.FOCUS_UP);
        }

        @Override
        public void onResume() {
            super.onResume();
            setLabel("high_quality_guide_page_" + (3));

        }
    }

    /**
     * Non-static so its callbacks can reach the host's rootView and methods.
     */
    private class GuidePagerAdapter extends FragmentStateAdapter {
        public GuidePagerAdapter(@NonNull Fragment fragment) {
            super(fragment);
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {

            switch (position) {
                case FIRST_PAGE:
                    return new PageOneFragment();
                case SECOND_PAGE:
                    return new HighQualityGuideFragment();
                case THIRD_PAGE:
                    // Passing the unlock method lets the third page enable forward navigation
                    // directly.
                    return new PageThreeFragment(this::unlockAllPages);
                case LAST_PAGE:
                    // The privacy page enables the complete button through enableCompleteButton and
                    // asks for the network dialog through retryNetwork.
                    return new PrivacyPolicyFragment2(
                            this::enableCompleteButton,
                            this::retryNetwork,
                            true,
                            PrivacyPolicyFragment2.LayoutMode.WIDE,
                            false,
                            ResourceIds.Dimen.guide_privacy_policy_size
                    );
            }
            // Reached only for positions outside 0 to 3, which getItemCount never produces.
            return new Fragment();
        }

        @Override
        public int getItemCount() {
            return PAGE_COUNT;
        }

        private void enableCompleteButton() {
            // Reads rootView, so it relies on the host view still existing.
            rootView.findViewById(ResourceIds.Layout2.guide_complete_button).setEnabled(true);
        }

        private void
        retryNetwork(String ignoredErrorCode) {
            showNetworkErrorDialog(getContext(), GuideFragment.this);
        }

        private void unlockAllPages() {
            GuideFragment.this.unlockAllPages();
        }
    }

    /**
     * Reached from the third page's scroll callbacks, which may run after the host view is gone,
     * hence the guard below.
     */
    private void unlockAllPages() {
        if (swipeLayout == null || rootView == null) return; // Skip when the view is not created or already destroyed

        allPagesUnlocked = true;

        // Opens forward swiping immediately, without waiting for the next page selection.
        swipeLayout.setSwipeEnabledRightToLeft(true);

        rootView.findViewById(ResourceIds.Layout2.guide_next_button).setEnabled(true);

        // Lets the indicator jump straight to the privacy page from now on.
        indicators.get(LAST_PAGE).setEnabled(true);
    }

}
