/*
 * Shows a scrollable guide page for the basic plan, fills its texts from integer resources and
 * switches the bottom area between a price view and a purchase button. A gradient footer stays
 * visible until the scroll view reaches the bottom, and this is checked again on every layout pass
 * and scroll. On resume, a price already cached in a static field is shown directly. Otherwise the
 * Google account is checked: if an account is required, the purchase button replaces the price
 * view; if not, plan details are queried, and their formatted price is cached and displayed. The
 * purchase button starts account creation with CloudLoginCallback, which reloads the price after a
 * cancelled flow.
 */
package jp.co.draratro.mc.musicpro.ui;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import jp.co.draratro.mc.musicpro.R;
import jp.co.draratro.mc.musicpro.audio.cloud.GoogleAuthManager;
import jp.co.draratro.mc.musicpro.base.BaseFragment;
import jp.co.draratro.mc.musicpro.billing.PurchaseManager;
import jp.co.draratro.mc.musicpro.ui.view.EmphasizedClickableTextView;
import jp.co.draratro.mc.musicpro.util.AppUtils;
import jp.co.draratro.mc.musicpro.util.LogUtils;
import jp.co.draratro.mc.musicpro.util.ViewUtil;

public class HighQualityGuideFragment extends BaseFragment {

    /**
     * Main-looper handler created in onCreateView; the account check and CloudLoginCallback post
     * their view changes through it.
     */
    Handler handler;
    ScrollView scrollView;
    FrameLayout footer;
    View rootView;
    /**
     * Static, so the formatted price outlives this fragment and later instances show it without
     * another query; it stays null until plan details arrive.
     */
    static String basicPlanPrice;
    /**
     * Null when no activity was attached at view creation; onResume and the purchase flow call it
     * directly.
     */
    PurchaseManager billingManager;

    /**
     * Kept in fields so onDestroyView can unregister exactly the listener instances that were
     * registered.
     */
    final ViewTreeObserver.OnGlobalLayoutListener layoutListener = this::onGlobalLayout;
    final View.OnScrollChangeListener scrollListener =
        (view, scrollX, scrollY, oldScrollX, oldScrollY) ->
            onScrollChanged(view, scrollX, scrollY, oldScrollX, oldScrollY);

    /**
     * Static entry point that CloudLoginCallback uses to rerun the price load on a given fragment.
     */
    static void reloadPlan(HighQualityGuideFragment fragment) {
        fragment.loadPlanPrice();
    }

    /**
     * Hides the footer once the bottom is reached so it does not cover the last content; INVISIBLE
     * keeps its layout space, so nothing shifts.
     */
    private void updateFooterVisibility() {
        if (ViewUtil.isScrolledToBottom(scrollView)) {
            footer.setVisibility(View.INVISIBLE);
        } else {
            footer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Acts only for a right-to-left configuration; a left-to-right configuration keeps the
     * direction from the inflated layout.
     */
    private static void mirrorForRtl(Resources resources, View rootView) {
        if (resources.getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            // Setting the root layout direction mirrors the page layout for right-to-left
            // languages while text glyphs stay readable.
            rootView.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }
    }

    private void onGlobalLayout() {
        updateFooterVisibility();
    }

    private void onScrollChanged(View v, int x, int y, int oldX, int oldY) {
        updateFooterVisibility();
    }

    /**
     * Only starts account creation; the outcome arrives in CloudLoginCallback, not here.
     */
    private void onPurchaseClick(View v) {
        GoogleAuthManager.getInstance(getActivity())
                .addAccountWithCallback(new CloudLoginCallback(this));
    }

    /**
     * Hides the price view and shows the purchase button; loadPlanPrice makes the opposite switch.
     */
    private void showPurchaseButton() {
        rootView.findViewById(R.id.admax_ad).setVisibility(View.GONE);
        rootView.findViewById(R.id.purchase_button).setVisibility(View.VISIBLE);
    }

    private void retryLoadPlan() {
        loadPlanPrice();
    }

    /**
     * Result of the account check from onResume: true offers the purchase button, false queries
     * the plan price. Both change views, so both go through the main handler.
     */
    private void onAccountChecked(boolean requiredGoogleAccount) {
        if (requiredGoogleAccount) {
            handler.post(this::showPurchaseButton);
        } else {
            handler.post(this::retryLoadPlan);
        }
    }

    private void showPlanPrice() {
        // The posted task can run after onDestroyView has set rootView to null, and in that case
        // the text is not set.
        if (rootView != null) {
            TextView adTextView = rootView.findViewById(R.id.admax_ad);
            adTextView.setText(basicPlanPrice);
        }
    }

    private void onPlanDetailsLoaded(PurchaseManager.PriceInfo priceInfo) {
        // A null result leaves basicPlanPrice null, so the next onResume checks the account and
        // queries again.
        if (priceInfo == null) {
            LogUtils.error("cannot get basic plan details");
            return;
        }

        basicPlanPrice = priceInfo.formattedPrice;

        LogUtils.debug("symbol = " + priceInfo.currencySymbol
                + "\nname = " + priceInfo.currencyName
                + "\nprice = " + priceInfo.price
                + "\nprice_str = " + priceInfo.priceText
                + "\nbasic plan price = " + basicPlanPrice);

        // The text update runs as a separate posted task, which checks that the view still exists.
        AppUtils.post(this::showPlanPrice);
    }

    /**
     * Shows the price area and hides the purchase button before the query, so the price view is
     * the one in place when the details arrive.
     */
    private void loadPlanPrice() {
        rootView.findViewById(R.id.admax_ad).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.purchase_button).setVisibility(View.GONE);
        billingManager.startPurchase(1, this::onPlanDetailsLoaded);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_high_quality_guide, container, false);

        // Applied to the root right after inflation so that child views which inherit their layout
        // direction follow it.
        mirrorForRtl(getResources(), rootView);

        handler = new Handler(Looper.getMainLooper());
        Activity activity = getActivity();
        if (activity != null) {
            billingManager = new PurchaseManager(requireActivity(), null);
        }

        // The same port-length value fills both placeholders of the overview string, and the
        // detail string receives its number as text, not as an integer.
        int minPortLength = getResources().getInteger(R.integer.min_port_length);
        int minLength = getResources().getInteger(R.integer.min_land_length_desc);
        int maxRecordingSec = getResources().getInteger(R.integer.max_recording_sec);

        ((TextView) rootView.findViewById(R.id.description)).setText(
                getString(R.string.You_can_freely_record_up_to_n_hrs_in_desc, minPortLength));
        ((TextView) rootView.findViewById(R.id.plan_overview)).setText(
                getString(R.string.increase_the_cloud_storage_capacity_used_for_saving_to_n_gb, minPortLength,
                        minPortLength));
        ((TextView) rootView.findViewById(R.id.plan_detail)).setText(
                getString(R.string.bytes_per_sec_range_desc, String.valueOf(minLength)));

        ((TextView) rootView.findViewById(R.id.support_info)).setText(
                getString(R.string.You_can_sustain_a_continues_recording_of_up_to_hrs_if_you_join_the_service, maxRecordingSec));

        this.scrollView = (ScrollView) rootView.findViewById(R.id.scrollView);
        // Both a layout pass and a scroll can change whether the bottom is reached, so the footer
        // check is attached to each; onDestroyView removes both.
        scrollView.getViewTreeObserver().addOnGlobalLayoutListener(this.layoutListener);
        scrollView.setOnScrollChangeListener(this.scrollListener);

        int themeColorId = R.color.pager_tab_strip_indicator;
        this.footer = (FrameLayout) rootView.findViewById(R.id.intro_footer);
        ViewUtil.setGradientBackgroundTopBottom(footer, themeColorId);

        ((EmphasizedClickableTextView) rootView.findViewById(R.id.purchase_button))
                .setEmphasizedClickedListener(this::onPurchaseClick);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregistering keeps callbacks from touching the footer after the view is gone, and
        // clearing rootView makes pending showPlanPrice tasks skip their update.
        scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this.layoutListener);
        scrollView.setOnScrollChangeListener(null);
        rootView = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Scrolls back to the top when the page is left, so it starts from the top on return.
        scrollView.fullScroll(View.FOCUS_UP);
    }

    @Override
    public void onResume() {
        super.onResume();
        setLabel("high_quality_guide_page_2");
        // A cached price skips both the account check and the billing query.
        if (basicPlanPrice == null) {
            billingManager.checkGoogleAccount(this::onAccountChecked);
        } else {
            ((TextView) rootView.findViewById(R.id.admax_ad)).setText(basicPlanPrice);
        }
    }
}
