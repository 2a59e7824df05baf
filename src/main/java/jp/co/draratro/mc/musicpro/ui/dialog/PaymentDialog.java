/*
 * A DialogFragment that shows one of the payment steps, picked by mode; the mode selects the
 * layout, the texts, the billing product type and the analytics event. show() records the fragment
 * manager and openTime, onCreateView inflates the layout, creates billing and wires the buttons,
 * and onResume checks the account and then loads the price asynchronously. Confirm either hands
 * off to the external listener or starts an account request whose PaymentCallback calls back into
 * requestBasicPlan or requestDataCharge. Those call the plan manager and log on TaskExecutor,
 * timing screen-change events from openTime. onStop calls dismissCallback with a null message.
 */
package jp.co.draratro.mc.musicpro.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import jp.co.draratro.mc.musicpro.ResourceIds;
import jp.co.draratro.mc.musicpro.audio.cloud.GoogleAuthManager;
import jp.co.draratro.mc.musicpro.billing.PaymentStatus;
import jp.co.draratro.mc.musicpro.billing.PurchaseManager;
import jp.co.draratro.mc.musicpro.data.ProjectStore;
import jp.co.draratro.mc.musicpro.idd.AnalyticsEvents;
import jp.co.draratro.mc.musicpro.setting.ErrorType;
import jp.co.draratro.mc.musicpro.ui.BackupUiHelper;
import jp.co.draratro.mc.musicpro.ui.PlanDialogFragment;
import jp.co.draratro.mc.musicpro.ui.PurchaseFlow;
import jp.co.draratro.mc.musicpro.ui.ScrollHintDialog;
import jp.co.draratro.mc.musicpro.ui.view.EmphasizedMoreClickableTextView;
import jp.co.draratro.mc.musicpro.util.AppUtils;
import jp.co.draratro.mc.musicpro.util.AudioFileUtils;
import jp.co.draratro.mc.musicpro.util.ErrorDialogHelper;
import jp.co.draratro.mc.musicpro.util.LogUtils;
import jp.co.draratro.mc.musicpro.util.MainHandler;
import jp.co.draratro.mc.musicpro.util.TaskExecutor;
import jp.co.draratro.mc.musicpro.util.TouchAreaHelper;
import jp.co.draratro.mc.musicpro.util.ViewUtil;
import jp.co.draratro.mc.musicpro.util.WebSocketClient;

public class PaymentDialog extends DialogFragment {
    public static final int STEP_ONE = 1;
    public static final int STEP_TWO = 2;
    public static final int STEP_THREE = 3;
    public static final int STEP_FOUR = 4;
    public static final int STEP_FIVE =5;

    public static final int STEP_SIX = 6;

    public static final String TAG = "V";

    private static final int NO_MODE = 0;

    private static final int DEFAULT_MODE = 1;
    /**
     * check what step to show
     */
    private int mode;
    private View rootView;
    /**
     * Set by show() and reset by PaymentCallback just before a request; onDismiss and
     * openPaymentPage measure elapsed time from it.
     */
    private long openTime = 0;
    private long fileSize = 0;
    private ScrollView scrollView;
    private FrameLayout footer;
    private Button confirmButton;
    /**
     * Stays null until billing returns a price. Once set, onResume reuses it instead of querying
     * billing again.
     */
    private String price;
    private TextView descriptionView;
    private TextView messageView;
    private TextView priceView;
    private PurchaseFlow planManager;
    private PurchaseManager billing;
    private PaymentStatus purchaseInfo;
    private PaymentListener listener;
    /**
     * Invoked on every onStop, with a null message.
     */
    private Handler.Callback dismissCallback;
    /**
     * Only show() sets it. The span-click dialogs and PaymentCallback's tips dialog are shown
     * through it.
     */
    private FragmentManager fragmentManager;
    /**
     * An empty value turns off the screen-change event in onDismiss.
     */
    private String logAction = "";

    public interface PaymentListener {
        void next();

        void cancel();
    }

    /**
     * Leaves planManager, purchaseInfo and dismissCallback null. onCreate dismisses any instance
     * recreated from saved state.
     */
    public PaymentDialog() {

    }

    /**
     * create PaymentDialog instance
     */
    public PaymentDialog(int mode, PurchaseFlow planManager, PaymentStatus purchaseInfo, long fileSize, Handler.Callback dismissCallback, String logAction) {
        // purchaseInfo must be non-null, since onCreateView and setupViews read getTotalRestSize
        // from it. mode picks the layout and the texts.
        this.mode = mode;
        this.planManager = planManager;
        this.purchaseInfo = purchaseInfo;
        this.fileSize = fileSize;
        this.dismissCallback = dismissCallback;
        this.logAction = logAction;
    }

    /**
     * set payment listener
     */
    public void setListener(PaymentListener listener) {
        this.listener = listener;
    }

    FragmentManager getHostFragmentManager() {
        return fragmentManager;
    }

    long getOpenTime() {
        return openTime;
    }

    void setOpenTime(long openTime) {
        this.openTime = openTime;
    }

    PurchaseFlow getPlanManager() {
        return planManager;
    }

    int getMode() {
        return mode;
    }

    long getFileSize() {
        return fileSize;
    }

    /**
     * in landscape, resizes the confirm button when it would overlap the cancel button
     */
    private void adjustButtonLayout() {
        // Orientation is read once, when the listener is registered, not at each layout pass.
        final int orientation = getResources().getConfiguration().orientation;
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Button cancelBtn = rootView.findViewById(ResourceIds.Layout2.cancel_button);
                int[] cancelLocationOnScreen = new int[2];
                cancelBtn.getLocationOnScreen(cancelLocationOnScreen);
                int cancelX = cancelLocationOnScreen[0] + cancelBtn.getWidth();

                Button confirmBtn = rootView.findViewById(ResourceIds.Layout2.confirm_button);
                int[] confirmLocationOnScreen = new int[2];
                confirmBtn.getLocationOnScreen(confirmLocationOnScreen);
                int confirmX = confirmLocationOnScreen[0];

                int btnPadding = AppUtils.getDimensionSizeRes(ResourceIds.Drawable2.button_gap) + AppUtils.getDimensionSizeRes(ResourceIds.Drawable2.button_margin);
                // Resizes only in landscape and only when the padded right edge of cancel passes
                // the left edge of confirm. Example: screen max dimension 2000, cancelX 880,
                // padding 20, confirmX 850 gives a new width of (1000 - 900) * 2 = 200, twice the
                // distance from the padded cancel edge to the screen midpoint.
                if (orientation == Configuration.ORIENTATION_LANDSCAPE && cancelX + btnPadding > confirmX) {
                    int newWidth = (AppUtils.getScreenMaxDimension() / 2 - (cancelX + btnPadding)) * 2;
                    ViewUtil.setViewWidthIfChanged(confirmBtn, newWidth);
                }
                // The listener removes itself, so the check runs on the first layout pass only.
                rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    private void setupScrollListener() {
        scrollView = rootView.findViewById(ResourceIds.Layout2.scroll_view);
        scrollView.setOnScrollChangeListener((View.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) -> onScrollChanged(v, scrollX, scrollY, oldScrollX, oldScrollY));
    }

    private void updateFooterVisibility() {
        // The footer shows while the content can still scroll down (direction 1) or when there is
        // no scroll view, and hides once the bottom is reached.
        if (scrollView == null || scrollView.canScrollVertically(1)) {
            footer.setVisibility(View.VISIBLE);
        } else {
            footer.setVisibility(View.GONE);
        }
    }

    private int getLayoutId() {
        int layoutId;
        switch (mode) {
            case STEP_ONE:
                layoutId = ResourceIds.Mipmap.dialog_payment_step_one;
                break;
            case STEP_TWO:
                layoutId = ResourceIds.Mipmap.dialog_payment_step_two;
                break;
            case STEP_THREE:
                layoutId = ResourceIds.Mipmap.dialog_payment_step_three;
                break;
            case STEP_FOUR:
                layoutId = ResourceIds.Mipmap.dialog_payment_step_four;
                break;
            case STEP_FIVE:
                layoutId = ResourceIds.Mipmap.dialog_payment_step_five;
                break;
            // STEP_SIX and any other value fall back to the step-one layout.
            default:
                layoutId = ResourceIds.Mipmap.dialog_payment_step_one;
                break;
        }
        return layoutId;
    }

    private void onScrollChanged(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        updateFooterVisibility();
    }

    private void onConfirmClick(ProjectStore store, View v) {
        // With an external listener, that listener owns the flow and the click is logged as action
        // 1. Without one, a pending network error shows the error dialog instead of starting the
        // account request, and no click event is logged here.
        if (listener != null) {
            trackAction(1);
            listener.next();
        } else {
            if (ErrorDialogHelper.getNetworkError() != ErrorType.ERROR_NONE) {
                ErrorDialogHelper.showErrorDialog(ErrorType.ERROR_NET, getParentFragmentManager());
            } else {
                GoogleAuthManager.getInstance(getActivity()).addAccountWithCallback(new PaymentCallback(this, store));
            }
        }
    }

    /**
     * Disconnects the socket client and dismisses before logging action 0, then tells the
     * listener.
     */
    private void onCancelClick(View v) {
        WebSocketClient.getInstance().disconnect();
        dismiss();
        trackAction(0);
        if (listener != null) {
            listener.cancel();
        }
    }

    private void hidePrice() {
        if (priceView != null) {
            priceView.setVisibility(View.GONE);
        }
    }

    private void refreshPrice() {
        loadPrice(mode);
    }

    private void updatePriceVisibility(boolean result) {
        // true hides the price and false loads it. Both are posted to the main handler, so the
        // views are changed there.
        if(result){
            MainHandler.getInstance().post(()->hidePrice());
        }else{
            MainHandler.getInstance().post(()-> refreshPrice());
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A dialog recreated from saved state lacks its constructor arguments, so it is dismissed
        // at once.
        if (savedInstanceState != null) {
            dismiss();
        }
        setStyle(DialogFragment.STYLE_NO_TITLE, ResourceIds.Style.payment_dialog);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        if (window != null) {
            // Hides the navigation bar for the dialog's window.
            window.getDecorView().getWindowInsetsController().hide(WindowInsets.Type.navigationBars());
        }
        return dialog;
    }

    private static void trackFirstEvent(int a, int b) {
        AnalyticsEvents.logDataChargeClicked(a, b);
    }

    private static void trackSecondEvent(int a, int b) {
        AnalyticsEvents.logBasicPlanClicked(a, b);
    }

    private static void trackThirdEvent(int a, int b) {
        AnalyticsEvents.logFreeTrialClicked(a, b);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout depends on mode, so mode must be set before the view is created.
        rootView = inflater.inflate(getLayoutId(), container, false);

        if (getActivity() != null) {
            // Billing is created only while the fragment is attached to an activity; onResume
            // calls it.
            billing = new PurchaseManager(requireActivity(), null);
        }
        priceView = rootView.findViewById(ResourceIds.Layout2.price_text);
        confirmButton = rootView.findViewById(ResourceIds.Layout2.confirm_button);
        confirmButton.setEnabled(true);
        setupScrollListener();
        setupViews();
        ProjectStore store = ProjectStore.getInstance(getContext());
        // The store is fetched once here, and the confirm handler keeps it for PaymentCallback.
        confirmButton.setOnClickListener(v ->  onConfirmClick(store, v));
        TouchAreaHelper.expandTouchArea(confirmButton);

        View cancelBtn = rootView.findViewById(ResourceIds.Layout2.cancel_button);
        cancelBtn.setOnClickListener(v -> onCancelClick(v));

        footer = rootView.findViewById(ResourceIds.Layout2.footer_layout);
        ViewUtil.setGradientBackgroundTopBottom(footer, ResourceIds.Dimen.footer_gradient);

        LogUtils.debug("FileSize: " + fileSize + ", RestSize: " + purchaseInfo.getTotalRestSize());
        return rootView;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // No event when logAction is empty. Example: shown at 10,000 ms and dismissed at 13,500 ms
        // logs a relative time of 3,500.
        if (!logAction.equals("")) {
            long relativeTime = System.currentTimeMillis() - openTime;
            AnalyticsEvents.logScreenChanged("high_quality_payment_page_" + mode, logAction, relativeTime);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // With no cached price, the account check decides whether to hide the price or load it;
        // later resumes reuse the cached text.
        if (price == null) {
            billing.checkGoogleAccount(result -> updatePriceVisibility(result));
        } else {
            if (priceView != null) {
                priceView.setText(price);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (this.dismissCallback != null) {
            // onStop also runs when the host goes to the background, so the callback can fire
            // without a dismissal.
            this.dismissCallback.handleMessage(null);
        }
    }

    @Override
    public void show(@NonNull FragmentManager manager, @Nullable String tag) {
        fragmentManager = manager;
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(this, tag);
        ft.commit();
        openTime = System.currentTimeMillis();
    }

    /**
     * Steps 2, 3 and 5 log the basic-plan event, step 4 the data-charge event, and the rest the
     * free-trial event; i is the action (1 confirm, 0 cancel). Example: with a listener set,
     * cancelling at step 4 logs data charge as (2, 0).
     */
    private void trackAction(int i) {
        // 2 when an external listener handles the flow, 1 otherwise
        int pa = (listener != null) ? 2 : 1;
        if (mode == STEP_TWO || mode == STEP_THREE) {
            int finalPa = pa;
            TaskExecutor.getInstance().execute(() -> trackSecondEvent(finalPa, i));
        } else if (mode == STEP_FOUR) {
            int finalPa1 = pa;
            TaskExecutor.getInstance().execute(() -> trackFirstEvent(finalPa1, i));
        } else if (mode == STEP_FIVE) {
            int finalPa2 = pa;
            TaskExecutor.getInstance().execute(() -> trackSecondEvent(finalPa2, i));
        } else {
            int finalPa3 = pa;
            TaskExecutor.getInstance().execute(() -> trackThirdEvent(finalPa3, i));
        }
    }

    private void openPaymentPage(String action) {
        final String screen = "high_quality_payment_page_" + mode;
        // Called from TaskExecutor workers by the log helpers, so off the main thread the event is
        // posted to the main handler. The elapsed time is computed when the event actually runs.
        if (!Looper.getMainLooper().isCurrentThread()) {
            MainHandler.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    long relativeTime = System.currentTimeMillis() - openTime;
                    AnalyticsEvents.logScreenChanged(screen, action, relativeTime);
                }
            });
        } else {
            long relativeTime = System.currentTimeMillis() - openTime;
            AnalyticsEvents.logScreenChanged(screen, action, relativeTime);
        }
    }

    private void setupViews() {
        adjustButtonLayout();
        messageView = rootView.findViewById(ResourceIds.Layout2.message_text);
        descriptionView = rootView.findViewById(ResourceIds.Layout2.description_text);
        switch (mode) {
            case STEP_TWO:
            case STEP_THREE:
                // The basic-plan limit resource fills both the message and the first description
                // line.
                int column = getResources().getInteger(ResourceIds.Menu.basic_plan_limit);
                messageView.setText(getString(ResourceIds.String.payment_message, String.valueOf(column)));
                descriptionView.setText(getString(ResourceIds.String.payment_description_first, column) + "\n" + getString(ResourceIds.String.payment_description_second) + "\n" + getString(ResourceIds.String.payment_description_third));

                if (mode == STEP_THREE) {
                    TextView fileName = rootView.findViewById(ResourceIds.Layout2.excess_size_text);
                    TextView maxSize = rootView.findViewById(ResourceIds.Layout2.file_size_text);
                    TextView purchaseSize = rootView.findViewById(ResourceIds.Layout2.rest_size_text);
                    // Shows how far the file exceeds the remaining size. Example: a 120 MB file
                    // with 80 MB remaining shows 40 MB here, 120 MB as the file size and 80 MB as
                    // the rest.
                    fileName.setText(AudioFileUtils.formatFileSize(getContext(), (fileSize - purchaseInfo.getTotalRestSize())));
                    maxSize.setText(AudioFileUtils.formatFileSize(getContext(), fileSize));
                    purchaseSize.setText(AudioFileUtils.formatFileSize(getContext(), purchaseInfo.getTotalRestSize()));
                }
                break;
            case STEP_FOUR:
                // Step four takes its count from BackupUiHelper and binds it together with
                // purchaseInfo.counter.
                int column2 = BackupUiHelper.getColumnCount();
                BackupUiHelper.bindCount(rootView, column2, purchaseInfo.counter);
                messageView.setText(getString(ResourceIds.String.payment_message, String.valueOf(column2)));
                TextView fileName = rootView.findViewById(ResourceIds.Layout2.excess_size_text);
                TextView maxSize = rootView.findViewById(ResourceIds.Layout2.file_size_text);
                TextView purchaseSize = rootView.findViewById(ResourceIds.Layout2.rest_size_text);
                fileName.setText(AudioFileUtils.formatFileSize(getContext(), (fileSize - purchaseInfo.getTotalRestSize())));
                maxSize.setText(AudioFileUtils.formatFileSize(getContext(), fileSize));
                purchaseSize.setText(AudioFileUtils.formatFileSize(getContext(), purchaseInfo.getTotalRestSize()));
                break;
            case STEP_FIVE:
                int column1 = getResources().getInteger(ResourceIds.Menu.basic_plan_limit);
                messageView.setText(getString(ResourceIds.String.payment_message, String.valueOf(column1)));
                descriptionView.setText(getString(ResourceIds.String.payment_description_first, column1) + "\n" + getString(ResourceIds.String.payment_description_second) + "\n" + getString(ResourceIds.String.payment_description_third));
                break;
            default:
                // Covers step one and every mode not listed above, using the free-trial limit.
                int column3 = getResources().getInteger(ResourceIds.Menu.free_trial_limit);
                BackupUiHelper.notifyCountNoopD(rootView, column3);
                messageView.setText(getString(ResourceIds.String.payment_message, String.valueOf(column3)));
                break;
        }

        // Only mode 1 gets the clickable spans, and the cast needs description_text in the
        // step-one layout to be an EmphasizedMoreClickableTextView. Span 0 opens the plan dialog
        // and span 1 the scroll hint, both through the manager recorded by show().
        if (mode == STEP_ONE) {
            EmphasizedMoreClickableTextView emphasizedTextView = rootView.findViewById(ResourceIds.Layout2.description_text);
            ((EmphasizedMoreClickableTextView) descriptionView).setIntValue(getResources().getInteger(ResourceIds.Menu.free_trial_limit));
            emphasizedTextView.setEmphasizedClickedListener(new EmphasizedMoreClickableTextView.OnSpanClickListener() {
                @Override
                public void onSpanClick(View v, int index) {
                    switch (index) {
                        case 0:
                            PlanDialogFragment dialog = new PlanDialogFragment();
                            dialog.show(fragmentManager, PlanDialogFragment.class.getSimpleName());
                            break;
                        case 1:
                            ScrollHintDialog scrollHintDialog = new ScrollHintDialog();
                            scrollHintDialog.show(fragmentManager, ScrollHintDialog.class.getSimpleName());
                            break;
                        default:
                            break;
                    }
                }
            });
        }
    }

    private void loadPrice(int mode) {
        // Step four asks for product type 2 and steps 2, 3 and 5 for type 1. Any other mode
        // returns before the price view is made visible, so no price is loaded.
        int type = 0;
        if (mode == STEP_FOUR) {
            type = 2;
        } else if (mode == STEP_FIVE || mode == STEP_TWO || mode == STEP_THREE) {
            type = 1;
        } else {
            return;
        }
        if (priceView != null) {
            priceView.setVisibility(View.VISIBLE);
        }
        // The result arrives through onPriceLoaded.
        billing.startPurchase(type, priceInfo -> onPriceLoaded(priceInfo));
    }

    private void showPrice() {
        if (priceView != null) {
            priceView.setText(price);
        }
    }

    private void onPriceLoaded(PurchaseManager.PriceInfo priceInfo) {
        // A null result leaves price null, so the next onResume queries again.
        if (priceInfo == null) {
            LogUtils.error("cannot get price details");
            return;
        }
        price = priceInfo.formattedPrice;
        LogUtils.debugWithTag(TAG, "price: " + price);
        // The text is set through AppUtils.post, not inside the billing callback.
        AppUtils.post(() -> showPrice());
    }

    void requestBasicPlan(ProjectStore store) {
        // Requests the basic plan for the whole file size, then logs the click, bumps the daily
        // basic-plan counter and sends the subscribe-page event on a worker.
        planManager.purchaseSize(fileSize);
        TaskExecutor.getInstance().execute(() -> logBasicPlanSubscribe(store));
    }

    private void logBasicPlanSubscribe(ProjectStore store) {
        AnalyticsEvents.logBasicPlanClicked(1, 1);
        store.incrementDailyCount("count_basic_plan");
        openPaymentPage("high_quality_basic_plan_subscribe_page");
    }

    void requestDataCharge(ProjectStore store) {
        // Requests a data charge for the file size, then logs the data-charge click, counter and
        // page event on a worker.
        planManager.consumeSize(fileSize);
        TaskExecutor.getInstance().execute(() ->logDataCharge(store));
    }

    private void logDataCharge(ProjectStore store) {
        AnalyticsEvents.logDataChargeClicked(1, 1);
        store.incrementDailyCount("count_data_charge");
        openPaymentPage("high_quality_data_charge_page");
    }
}
