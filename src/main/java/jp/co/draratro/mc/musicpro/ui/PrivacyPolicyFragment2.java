package jp.co.draratro.mc.musicpro.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import jp.co.draratro.mc.musicpro.R;
import jp.co.draratro.mc.musicpro.base.CoreFragment;
import jp.co.draratro.mc.musicpro.ui.view.FocusWebView;
import jp.co.draratro.mc.musicpro.util.LogUtils;
import jp.co.draratro.mc.musicpro.util.ViewUtil;
import jp.co.draratro.mc.musicpro.util.talkback.AccessibilityHelper;

/**
 * A fragment that displays the privacy policy in a WebView and falls back to a bundled
 * local copy when the online page is not found.
 */
public class PrivacyPolicyFragment2 extends CoreFragment {

    private static final String SMARTPHONES_URL = "https://www.vendor.example/Products/smartphones/";
    private static final String SMARTPHONES_URL_JP = "https://www.vendor-alt.example/en/Products/smartphones/";
    private static final String MUSIC_PRO_URL = SMARTPHONES_URL + "app/music_pro/";
    private static final String MUSIC_PRO_URL_JP = SMARTPHONES_URL_JP + "app/music_pro/";
    private static final String PRIVACY_POLICY_PATH = "music_pro/privacy-policy/";
    public static final String PRIVACY_POLICY_URL = SMARTPHONES_URL + PRIVACY_POLICY_PATH;
    private static final String PRIVACY_POLICY_LIST_URL = MUSIC_PRO_URL + "privacy-policy/list-lang.html";
    private static final String LOCAL_PRIVACY_POLICY_URL = "file:///android_asset/Music_Pro_PP_based_on_Template_Europe_v1.0.html";
    private static final int HTTP_NOT_FOUND = 404;

    private LayoutMode layoutMode;

    /**
     * Listener interface to be called when the privacy policy is scrolled to the end.
     */
    public interface ScrollEndListener {
        /**
         * Called when the privacy policy page is scrolled to the bottom.
         */
        void onScrollEnd();
    }

    /**
     * Header layout mode
     */
    public enum LayoutMode {
        /**
         * layout mode for narrow mode
         */
        NARROW,
        /**
         * layout mode for wide mode
         */
        WIDE,
    }

    /**
     * Listener notified of WebView loading errors.
     */
    public interface ErrorListener {
        /**
         * Notifies of loading error
         *
         * @param errorCode error code string
         */
        void onError(String errorCode);
    }

    private ScrollEndListener scrollEndListener;
    private ErrorListener errorListener;
    private boolean loading = true;
    View.OnScrollChangeListener scrollListener;
    private FocusWebView webView;
    private FrameLayout container;
    private boolean mirror;
    private int gradientColorId;
    private boolean showBanner;
    private String currentUrl = PRIVACY_POLICY_URL;

    /**
     * no-arg constructor to comply with fragment rules
     */
    @SuppressWarnings("unused")
    public PrivacyPolicyFragment2() {
        // No initialization. do not use this.
    }

    /**
     * The basic representation of privacy policy UX
     * @param l  listener that is attached to a scroll event.
     * @param mirrorMode  Use this for RTL.
     * @param mode layout mode
     * @param isBannerVisible whether banner should be displayed (wide mode only)
     * @param gradientColorId color resource of the bottom container's gradient background
     */
    public PrivacyPolicyFragment2(ScrollEndListener l, boolean mirrorMode, LayoutMode mode, boolean isBannerVisible, int gradientColorId) {
        initialize(l, null, mirrorMode, mode, isBannerVisible, gradientColorId);
    }

    /**
     * @param l  listener that is attached to a scroll event.
     * @param err error callback
     * @param mirrorMode  Use this for RTL.
     * @param mode layout mode
     * @param isBannerVisible whether banner should be displayed (wide mode only)
     * @param gradientColorId color resource of the bottom container's gradient background
     */
    public PrivacyPolicyFragment2(ScrollEndListener l, ErrorListener err, boolean mirrorMode, LayoutMode mode, boolean isBannerVisible, int gradientColorId) {
        initialize(l, err, mirrorMode, mode, isBannerVisible, gradientColorId);
    }

    /**
     * Keeps the bottom container visible while content remains below or a page is still loading.
     * Once the bottom is reached it hides the container and reports scroll end. This can happen on
     * every scroll event at the bottom, so the listener may be called more than once.
     */
    private void refreshContainerVisibility() {

        if (webView == null || container == null) {
            return;
        }
        // A zero height means the view has not been laid out yet. canScrollVertically would then
        // report false and wrongly signal the end.
        if (webView.getHeight() <= 0) {
            return;
        }
        if (webView.canScrollVertically(1) || loading) {
            container.setVisibility(View.VISIBLE);
        } else {
            if (scrollEndListener != null) {
                // The bottom of the language list page never counts as scroll end; only other
                // pages report it.
                if (!isOnLanguageListPage()) {
                    scrollEndListener.onScrollEnd();
                }
            }
            container.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Mirrors only when the device layout direction is RTL, so the mirror flag alone changes
     * nothing. A 180° Y rotation flips the whole view horizontally.
     */
    private void mirrorIfRtl(Resources res, View mirroredView) {
        if (res.getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            mirroredView.setRotationY(180f);
        }
    }

    private void initialize(ScrollEndListener l, ErrorListener err, boolean mirrorMode, LayoutMode mode, boolean isBannerVisible, int gradientColorId) {
        scrollEndListener = l;
        errorListener = err;
        mirror = mirrorMode;
        layoutMode = mode;
        // The banner flag is kept only in WIDE mode; in any other mode showBanner stays false and
        // the banner is hidden.
        if (mode == LayoutMode.WIDE) {
            showBanner = isBannerVisible;
        }
        this.gradientColorId = gradientColorId;
    }

    private void setupWebView(View view) {
        webView = view.findViewById(R.id.web_view);
        webView.setWebViewClient(new PrivacyWebViewClient());
        scrollListener = this::onScrollChanged;
        webView.setOnScrollChangeListener(scrollListener);

        final WebSettings webSettings = webView.getSettings();
        webSettings.setBuiltInZoomControls(true);
        // A cached copy is used even if stale; the network is used only when nothing is cached.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webSettings.setDisplayZoomControls(false);
        webSettings.setGeolocationEnabled(false);
        webSettings.setSupportZoom(false);
        // currentUrl is the online policy unless a 404 has already switched it to the bundled
        // asset.
        webView.loadUrl(currentUrl);
    }

    private boolean isOnLanguageListPage() {
        if (webView == null) {
            return false;
        }
        final String url = webView.getUrl();
        // Exact match only; any appended query or fragment makes this false.
        return url != null && url.equals(PRIVACY_POLICY_LIST_URL);
    }

    private void onScrollChanged(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        refreshContainerVisibility();
    }

    private class PrivacyWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            // loading becomes false only here, so the container stays visible until the first page
            // finishes.
            super.onPageFinished(view, url);
            // re-evaluate the container after a short delay, once the page has been laid out
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    loading = false;
                    refreshContainerVisibility();
                }
            }, 250L);
        }

        @Override
        public void onReceivedError(WebView v, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(v, request, error);
            final int errorCode = error.getErrorCode();
            LogUtils.error("request: " + request.toString() + " errorCode: " + errorCode);
            if (!request.isForMainFrame()) {
                return;
            }
            showLoadError(v, "onReceivedError " + errorCode);
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
            final int responseCode = errorResponse.getStatusCode();
            LogUtils.error("HttpError code " + responseCode);
            if (!request.isForMainFrame()) {
                return;
            }
            // Only a 404 falls back to the bundled copy; every other HTTP status is reported as an
            // error.
            if (responseCode == HTTP_NOT_FOUND) {
                redirectToLocalPage();
            } else {
                showLoadError(view, "onReceivedHttpError " + errorResponse.getStatusCode());
            }
        }

        private void showLoadError(WebView v, String msg) {
            // Without an error listener the failure is only logged and the page stays on screen.
            if (errorListener == null) {
                return;
            }
            v.setVisibility(View.INVISIBLE);
            errorListener.onError(msg);
            // The WebView cannot be used after destroy; it is hidden and the listener is notified
            // first.
            v.destroy();
            if (webView == v) {
                webView = null;
            }
        }

        private void redirectToLocalPage() {
            // Prevents reloading when several 404s arrive, so the local page is loaded only once.
            if (LOCAL_PRIVACY_POLICY_URL.equals(currentUrl)) {
                return;
            }
            LogUtils.debug("privacy policy: change to local file");
            currentUrl = LOCAL_PRIVACY_POLICY_URL;
            if (webView != null) {
                webView.loadUrl(currentUrl);
            }
        }
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            // Links under either app page prefix stay in the WebView. Everything else, including
            // links inside the local asset, is handed to an external app.
            if (url.startsWith(MUSIC_PRO_URL) || url.startsWith(MUSIC_PRO_URL_JP)) {
                return super.shouldOverrideUrlLoading(view, request);
            } else {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    LogUtils.errorWithThrowable("no activity to open link", e);
                }
                return true;
            }
        }
    }

    private void clearReferences() {
        scrollListener = null;
        webView = null;
        container = null;
    }

    /**
     * Back operation equivalent with the system's back operation.
     * @return whether back operation is consumed. false means we should close the screen.
     */
    @SuppressWarnings("unused")
    public boolean goBackIfPossible() {
        if (webView == null) {
            return false;
        }

        // Only the language list page navigates back inside the WebView.
        if (isOnLanguageListPage() && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle bundle) {
        final View v = inflater.inflate(R.layout.fragment_privacy_policy, parent, false);
        final View narrow = v.findViewById(R.id.header_narrow);
        final View wide = v.findViewById(R.id.header_wide);
        if (layoutMode == LayoutMode.NARROW) {
            narrow.setVisibility(View.VISIBLE);
            wide.setVisibility(View.GONE);
        } else if (layoutMode == LayoutMode.WIDE) {
            narrow.setVisibility(View.GONE);
            wide.setVisibility(View.VISIBLE);
        } else {
            narrow.setVisibility(View.GONE);
            wide.setVisibility(View.GONE);
        }

        if (showBanner) {
            v.findViewById(R.id.banner).setVisibility(View.VISIBLE);
        } else {
            v.findViewById(R.id.banner).setVisibility(View.GONE);
        }

        setupWebView(v);
        container = v.findViewById(R.id.gradient_container);

        if (mirror) {
            mirrorIfRtl(v.getResources(), v);
        }

        // A missing resource is logged instead of thrown, so the view is still returned.
        try {
            ViewUtil.setGradientBackgroundTopBottom(container, gradientColorId);
        } catch (Resources.NotFoundException e) {
            LogUtils.errorWithThrowable("privacy policy fragment. may be created with empty public constructor", e);
        }

        return v;
    }

    @Override
    public void onDestroyView() {
        clearReferences();
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (webView != null) {
            // Scrolls to the top, so the page starts from the top again after resume.
            webView.pageUp(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AccessibilityHelper.requestFocusDelayed(getView());
    }

    /**
     * Callback for pause and resume events.
     */
    public interface LifecycleListener {
        void onPause();

        void onResume();
    }

}
