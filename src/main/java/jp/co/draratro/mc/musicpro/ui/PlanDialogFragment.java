/*
 * Shows the basic plan price in a scrolling dialog and starts account sign-in when the plan view
 * is tapped. On resume the price comes from a static cache if present. Otherwise the account is
 * checked first, and the result either shows the plan view or requests details from the billing
 * manager, whose callback fills the cache and the price text. A gradient frame over the content is
 * hidden once the scroll view reaches its bottom.
 */
package jp.co.draratro.mc.musicpro.ui;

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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;

import jp.co.draratro.mc.musicpro.R;
import jp.co.draratro.mc.musicpro.audio.cloud.GoogleAuthManager;
import jp.co.draratro.mc.musicpro.billing.PurchaseManager;
import jp.co.draratro.mc.musicpro.ui.view.EmphasizedClickableTextView;
import jp.co.draratro.mc.musicpro.util.AppUtils;
import jp.co.draratro.mc.musicpro.util.LogUtils;
import jp.co.draratro.mc.musicpro.util.ViewUtil;

/**
 * Dialog showing the basic plan price and plan details.
 */
public class PlanDialogFragment extends DialogFragment {
    View rootView;
    ScrollView scrollView;
    FrameLayout contentFrame;
    /**
     * Static, so a price fetched by any instance stays for later dialogs and lets onResume show it
     * without a request; it stays null until a non-null detail arrives.
     */
    static String basicPlanPrice;
    PurchaseManager billingManager;
    Handler mainHandler;

    ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    View.OnScrollChangeListener scrollListener;
    /**
     * The listeners are built once here so that onDestroyView can remove the same instances it
     * added.
     */
    public PlanDialogFragment() {
        layoutListener = () -> onLayoutChanged();
        scrollListener = (v, scrollX, scrollY, oldScrollX, oldScrollY) -> onScrollChanged(v, scrollX, scrollY, oldScrollX, oldScrollY);
    }

    /**
     * Static entry used by LoginCallback to reload the plan details of a given dialog.
     */
    static void requestPlanDetails(PlanDialogFragment fragment) {
        fragment.loadPlanDetails();
    }

    /**
     * Called on every global layout as well as every scroll, so the frame is right after the first
     * layout even if the user never scrolls.
     */
    private void updateFrameVisibility() {
        if (ViewUtil.isScrolledToBottom(scrollView)) {
            contentFrame.setVisibility(View.INVISIBLE);
        } else {
            contentFrame.setVisibility(View.VISIBLE);
        }
    }

    private void onLayoutChanged(){
        updateFrameVisibility();
    }

    private void onScrollChanged(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        updateFrameVisibility();
    }

    private void onPlanClicked(View aView) {
        GoogleAuthManager googleAuthManager = GoogleAuthManager.getInstance(getActivity());
        googleAuthManager.addAccountWithCallback(new LoginCallback(this));
    }

    /**
     * R.id.E and R.id.o5 are toggled as a pair: here E is gone and o5 visible, while
     * loadPlanDetails does the reverse.
     */
    private void showPriceHidden() {
        rootView.findViewById(R.id.E).setVisibility(View.GONE);
        rootView.findViewById(R.id.o5).setVisibility(View.VISIBLE);
    }

    private void retryPlanLoad() {
        loadPlanDetails();
    }

    /**
     * Both outcomes touch views, so each is posted to the main-looper handler.
     */
    private void handleLoginState(boolean aLoggedIn) {
        if (aLoggedIn) {
            mainHandler.post(() -> showPriceHidden());
        } else {
            mainHandler.post(() -> retryPlanLoad());
        }
    }

    private void showBasicPlanPrice(){
        ((TextView) rootView.findViewById(R.id.E)).setText(basicPlanPrice);
    }

    private void onPlanDetails(PurchaseManager.PriceInfo detail) {
        // On a null detail the cache is left unchanged; if it is still null, the next onResume
        // checks the account again.
        if (detail == null) {
            LogUtils.error("cannot get basic plan details");
            return;
        } else {
            basicPlanPrice = detail.formattedPrice;
        }
        LogUtils.debug("symbol = " + detail.currencySymbol
                + "\nname = " + detail.currencyName
                + "\nprice = " + detail.price
                + "\nprice_str = " + detail.priceText
                + "\nbasic plan price = " + basicPlanPrice);
        AppUtils.post(() -> showBasicPlanPrice());
    }

    /**
     * Shows the price view and hides the plan view, then asks the billing manager for details. The
     * callback may come later, and it only stores and posts the price text.
     */
    private void loadPlanDetails() {
        rootView.findViewById(R.id.E).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.o5).setVisibility(View.GONE);
        // Setup call back for when the price is received.
        billingManager.startPurchase(1,
                (price) -> onPlanDetails(price));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.g);
    }

    @Override
    public View onCreateView(LayoutInflater aInflater, ViewGroup aContainer, Bundle aSavedInstanceState) {
        // A restored instance is dismissed at once, but a view is still built and returned.
        if (aSavedInstanceState != null) {
            dismiss();
        }
        rootView = aInflater.inflate(R.layout.B1, aContainer, false);
        mainHandler = new Handler(Looper.getMainLooper());

        if (getActivity() != null) {
            billingManager = new PurchaseManager(requireActivity(),null);
        }

        // The period is passed as a string and the fee count as an int into their format
        // resources.
        int purchasePeriod = getResources().getInteger(R.integer.d);
        int purchaseFeeTimes = getResources().getInteger(R.integer.e);
        ((TextView) rootView.findViewById(R.id.B)).setText(getString(R.string.bi, String.valueOf(purchasePeriod)));
        ((TextView) rootView.findViewById(R.id.C)).setText(getString(R.string.Lb, purchaseFeeTimes));

        scrollView = (ScrollView) rootView.findViewById(R.id.v2);
        scrollView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        scrollView.setOnScrollChangeListener(scrollListener);

        contentFrame = (FrameLayout) rootView.findViewById(R.id.Y9);
        ViewUtil.setGradientBackgroundTopBottom(contentFrame, R.dimen.i);

        EmphasizedClickableTextView plan = (EmphasizedClickableTextView) rootView.findViewById(R.id.o5);
        plan.setEmphasizedClickedListener(aView -> onPlanClicked(aView));

        rootView.findViewById(R.id.w0).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removing the listeners added in onCreateView keeps the observer from calling into this
        // fragment after its view is gone.
        scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        scrollView.setOnScrollChangeListener(null);
        rootView = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Scroll back to top.
        scrollView.fullScroll(ScrollView.FOCUS_UP);
    }

    @Override
    public void onResume() {
        super.onResume();
        // With the price unknown, the account check decides between showing the plan view and
        // loading details.
        if (basicPlanPrice == null) {
            // Price not loaded yet; check the account state first.
            billingManager.checkGoogleAccount((loggedIn) -> handleLoginState(loggedIn));
        } else {
            // Show now.
            ((TextView) rootView.findViewById(R.id.E)).setText(basicPlanPrice);
        }
    }

    @Override
    public void onViewCreated(@NonNull View aView, @Nullable Bundle aSavedInstanceState) {
        super.onViewCreated(aView, aSavedInstanceState);
        ConstraintLayout rootLayout = aView.findViewById(R.id.T4);
        // Insets padding is applied only when the layout has this constraint root.
        if (rootLayout != null) {
            ViewUtil.applyInsetsPadding(getActivity(), rootLayout);
        }
    }
}
