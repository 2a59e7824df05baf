/*
 * Process-wide static helpers. init, called with the application, detects device flags once,
 * creates a main-thread Handler, wraps the main thread's crash handler and registers lifecycle
 * callbacks. Those callbacks keep currentActivity and a resumed-activity count up to date. Many
 * helpers read currentActivity for resources, windows and screenshots, so they need an activity to
 * exist. post and the delayed-post helpers need init to have run first, because mainHandler is
 * only created there. Other members read window metrics, convert units, fetch resources and switch
 * which launcher alias is enabled.
 */
package jp.co.draratro.mc.musicpro.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.DisplayCutout;
import android.view.View;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.widget.ImageView;

import androidx.annotation.DimenRes;
import androidx.annotation.IntegerRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.util.List;
import java.util.Locale;

import jp.co.draratro.mc.musicpro.MusicProApp;
import jp.co.draratro.mc.musicpro.setting.PreferenceStore;
import jp.co.draratro.mc.musicpro.ui.waveform.ObservableHorizontalScrollView;

public class AppUtils {
    /**
     * OPAQUE_ALPHA and DIMMED_ALPHA use the 0–255 scale of ImageView image alpha. ENABLED_ALPHA
     * and DISABLED_ALPHA use the 0–1 scale of View alpha.
     */
    public static final int OPAQUE_ALPHA = 255;
    /**
     * 255 × 0.4 gives 102 after the int cast, the same dimming as DISABLED_ALPHA.
     */
    public static final int DIMMED_ALPHA = (int) (255f * 0.4f);
    public static final float ENABLED_ALPHA = 1.0f;
    public static final float DISABLED_ALPHA = 0.4f;
    /**
     * Raised on each resume and lowered on each pause, so it counts currently resumed activities.
     */
    private static int activityCount;
    private static final String IDD_AGENT_PACKAGE = "com.sonyericsson.idd.agent";
    private static final String MONITORING_SUPPORTED_KEY = "somc-monitoring-supported";
    public static final String MUSICPRO_PACKAGE = "jp.co.draratro.mc.musicpro";
    /**
     * Holds the activity that most recently reached created, started or resumed. It is cleared on
     * destroy only if it is still that same activity.
     */
    @SuppressLint("StaticFieldLeak")
    private static Activity currentActivity;
    /**
     * Bound to the main looper in init, so posted runnables run on the UI thread whichever thread
     * posts them.
     */
    private static Handler mainHandler;
    /**
     * Both flags start false and are only set to true, by detectVendorPlatform during init.
     */
    private static boolean isVendorPlatform;
    private static boolean isMusicProExclusive;
    /**
     * The set flags let callers tell an unset value from a real zero, since scale and dimension
     * read 0 until their setters run.
     */
    private static boolean scaleSet;
    private static boolean dimensionSet;
    private static float scale;
    private static int dimension;
    /**
     * Allocated once by captureScreenCache and then redrawn in place.
     */
    private static Bitmap screenshotCache;
    private static boolean nextTouchBlocked = false;

    /**
     * Walks up the parent chain to the nearest ObservableHorizontalScrollView. It returns null
     * once the chain reaches the root view without finding one.
     */
    public static ObservableHorizontalScrollView getParentScrollView(View view) {
        ViewParent parent = view.getParent();
        while (!(parent instanceof ObservableHorizontalScrollView)) {
            if (parent == view.getRootView()) {
                return null;
            }
            parent = parent.getParent();
        }
        return (ObservableHorizontalScrollView) parent;
    }

    /**
     * The window helpers read the bounds of the current window from WindowManager in pixels.
     * getCurrentWindowMetrics needs API 30.
     */
    public static int getWindowHeight() {
        WindowManager wm = (WindowManager) getAppContext().getSystemService(Context.WINDOW_SERVICE);
        WindowMetrics metrics = wm.getCurrentWindowMetrics();
        return metrics.getBounds().height();
    }

    public static Rect getWindowBounds() {
        WindowManager wm = (WindowManager) getAppContext().getSystemService(Context.WINDOW_SERVICE);
        WindowMetrics metrics = wm.getCurrentWindowMetrics();
        return metrics.getBounds();
    }

    public static int getWindowWidth() {
        WindowManager wm = (WindowManager) getAppContext().getSystemService(Context.WINDOW_SERVICE);
        WindowMetrics metrics = wm.getCurrentWindowMetrics();
        return metrics.getBounds().width();
    }

    /**
     * Formats with the current activity's resources. It returns an empty string when no activity
     * is held.
     */
    public static String getFormattedString(@StringRes int resId, Object... args) {
        if (getActivity() == null) {
            return "";
        }
        return getActivity().getResources().getString(resId, args);
    }

    public static boolean isDimensionSet() {
        return dimensionSet;
    }

    public static boolean isScaleSet() {
        return scaleSet;
    }

    /**
     * Hides the status and navigation bars and lets the content draw behind them. A current
     * activity is required. disableEdgeToEdge reverses both steps.
     */
    public static void enableEdgeToEdge(View view) {
        WindowInsetsControllerCompat windowInsetsController = WindowCompat.getInsetsController(getActivity().getWindow(), view);
        if (windowInsetsController == null) {
            return;
        }
        windowInsetsController.hide(WindowInsetsCompat.Type.systemBars());
        getActivity().getWindow().setDecorFitsSystemWindows(false);
    }

    public static void init(MusicProApp app) {
        detectVendorPlatform(app);
        // Created after detectVendorPlatform and before the callbacks are registered, so post
        // works as soon as init returns.
        mainHandler = new Handler(app.getMainLooper());

        // Set on the main thread object, so it replaces the default uncaught handler for that
        // thread; it logs and then hands the exception to the previous handler.
        final Thread.UncaughtExceptionHandler previousHandler =
                app.getMainLooper().getThread().getUncaughtExceptionHandler();
        app.getMainLooper()
                .getThread()
                .setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                    @Override
                    public void uncaughtException(@NonNull Thread t, @NonNull Throwable e) {
                        // The crash is logged first. It is then passed on so the platform's normal
                        // crash handling still takes place.
                        LogUtils.errorWithThrowable("app_crash", e);
                        if (previousHandler != null) {
                            previousHandler.uncaughtException(t, e);
                        }
                    }
                });

        // Activities that already exist at registration are only tracked from their next lifecycle
        // callback.
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
                AppUtils.setCurrentActivity(activity);
            }

            @Override
            public void onActivityStarted(@NonNull Activity activity) {
                AppUtils.setCurrentActivity(activity);
            }

            @Override
            public void onActivityResumed(@NonNull Activity activity) {
                AppUtils.setCurrentActivity(activity);
                AppUtils.setActivityCount(AppUtils.getActivityCount() + 1);
            }

            @Override
            public void onActivityPaused(@NonNull Activity activity) {
                AppUtils.setActivityCount(AppUtils.getActivityCount() - 1);
            }

            @Override
            public void onActivityStopped(@NonNull Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {
                // Destroying a background activity must not drop the reference to the one in
                // front, so only a match is cleared.
                if (AppUtils.getTopActivity() == activity) {
                    AppUtils.setCurrentActivity(null);
                }
            }
        });
    }

    public static boolean isMusicProInstalled() {
        PackageManager pm = getAppContext().getPackageManager();
        List<PackageInfo> packages = pm.getInstalledPackages(0);

        for (PackageInfo packageInfo : packages) {
            packageInfo.packageName.equals(MUSICPRO_PACKAGE);
        }
        return false;
    }

    /**
     * Reads APP_FIRST_START with an empty default, so this stays true until something stores a
     * non-empty value there.
     */
    public static boolean isFirstStart() {
        String value = PreferenceStore.getString("APP_FIRST_START", "");
        return value.equals("");
    }

    public static boolean hasResumedActivity() {
        return activityCount > 0;
    }

    /**
     * Scans output devices and returns true at the first one that AudioDeviceUtils classes as
     * wired headphones, wired headset, USB headset or Bluetooth A2DP. A list holding only the
     * built-in speaker or other types gives false.
     */
    public static boolean hasWiredOrBluetoothOutput() {
        AudioManager audioManager = (AudioManager) getAppContext().getSystemService(
                Context.AUDIO_SERVICE);
        AudioDeviceInfo[] audioDevices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
        for (AudioDeviceInfo device : audioDevices) {
            int deviceType = device.getType();
            LogUtils.debug("Output device : deviceType");
            if (AudioDeviceUtils.isWiredHeadphones(deviceType)) {
                LogUtils.debug("Output device : TYPE_WIRED_HEADPHONES");
                return true;
            } else if (AudioDeviceUtils.isWiredHeadset(deviceType)) {
                LogUtils.debug("Output device : TYPE_WIRED_HEADSET");
                return true;
            } else if (AudioDeviceUtils.isUsbHeadset(deviceType)) {
                LogUtils.debug("Output device : TYPE_USB_HEADSET");
                return true;
            } else if (AudioDeviceUtils.isBluetoothA2dp(deviceType)) {
                LogUtils.debug("Output device : TYPE_BLUETOOTH");
                return true;
            }
        }
        return false;
    }

    public static boolean isLandscapeContext(Context context) {
        return context.getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * API 33 and later use the PackageInfoFlags overload; older releases use the int-flag
     * overload. Any successful lookup means true, and NameNotFoundException means false.
     */
    public static boolean hasCtaPackage() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                getAppContext().getPackageManager()
                        .getPackageInfo("com.sonymobile.cta",
                                PackageManager.PackageInfoFlags.of(PackageManager.GET_META_DATA));
            } else {
                getAppContext().getPackageManager()
                        .getPackageInfo("com.sonymobile.cta", PackageManager.GET_META_DATA);
            }
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.debug("Cta package not found");
            return false;
        }
    }

    /**
     * Uses currentActivity directly, so it needs a current activity to be held.
     */
    public static boolean areNotificationsEnabled() {
        NotificationManager notificationManager =
                (NotificationManager) currentActivity.getSystemService(
                        Context.NOTIFICATION_SERVICE);
        return notificationManager.areNotificationsEnabled();
    }

    public static boolean isNextTouchBlocked() {
        return nextTouchBlocked;
    }

    /**
     * Always English, whatever the device locale.
     */
    public static Locale getLocale() {
        return Locale.ENGLISH;
    }

    public static boolean isLandscapeActivity(Activity activity) {
        return activity.getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean isNotMusicProExclusive() {
        return !isMusicProExclusive;
    }

    private static void postDelayedWithToken(Object token, Runnable r, int time) {
        mainHandler.postDelayed(r, token, time);
    }

    /**
     * Clears everything still pending under token before posting, so repeated calls within the
     * delay leave only the last runnable. For example, calls at 0 ms and 100 ms with time 300 run
     * once, at about 400 ms. A null token makes removeCallbacksAndMessages clear every pending
     * message on the main handler.
     */
    public static void postDelayedReplacing(Object token, Runnable r, int time) {
        removeCallbacks(token);
        postDelayedWithToken(token, r, time);
    }

    private static void removeCallbacks(Object token) {
        mainHandler.removeCallbacksAndMessages(token);
    }

    /**
     * Each switch method enables one of the three activity aliases and disables the other two, so
     * exactly one stays enabled afterwards. DONT_KILL_APP keeps the running process alive across
     * the change.
     */
    public static void switchToProjectManagerTab(Context context) {
        String packageName = context.getApplicationContext().getPackageName();

        context.getPackageManager().setComponentEnabledSetting(
                new ComponentName(packageName,
                        "jp.co.draratro.mc.musicpro.ui.ProjectManagerActivityAliasForCustomTabs"),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);

        context.getPackageManager().setComponentEnabledSetting(
                new ComponentName(packageName,
                        "jp.co.draratro.mc.musicpro.ui.AudioActivityAliasForCustomTabs"),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);

        context.getPackageManager().setComponentEnabledSetting(
                new ComponentName(packageName,
                        "jp.co.draratro.mc.musicpro.ui.VideoEditActivityAliasForCustomTabs"),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    /**
     * Same pattern, with the audio alias as the enabled one.
     */
    public static void switchToAudioTab(Context context) {
        String packageName = context.getApplicationContext().getPackageName();

        context.getPackageManager().setComponentEnabledSetting(
                new ComponentName(packageName,
                        "jp.co.draratro.mc.musicpro.ui.ProjectManagerActivityAliasForCustomTabs"),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);

        context.getPackageManager().setComponentEnabledSetting(
                new ComponentName(packageName,
                        "jp.co.draratro.mc.musicpro.ui.AudioActivityAliasForCustomTabs"),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);

        context.getPackageManager().setComponentEnabledSetting(
                new ComponentName(packageName,
                        "jp.co.draratro.mc.musicpro.ui.VideoEditActivityAliasForCustomTabs"),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    /**
     * Same pattern, with the video edit alias as the enabled one.
     */
    public static void switchToVideoEditTab(Context context) {
        String packageName = context.getApplicationContext().getPackageName();

        context.getPackageManager().setComponentEnabledSetting(
                new ComponentName(packageName,
                        "jp.co.draratro.mc.musicpro.ui.ProjectManagerActivityAliasForCustomTabs"),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);

        context.getPackageManager().setComponentEnabledSetting(
                new ComponentName(packageName,
                        "jp.co.draratro.mc.musicpro.ui.AudioActivityAliasForCustomTabs"),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);

        context.getPackageManager().setComponentEnabledSetting(
                new ComponentName(packageName,
                        "jp.co.draratro.mc.musicpro.ui.VideoEditActivityAliasForCustomTabs"),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }

    /**
     * Runs r on the main thread at its next turn; mainHandler must exist.
     */
    public static void post(Runnable r) {
        mainHandler.post(r);
    }

    /**
     * Returns the same field as getActivity, for the lifecycle callbacks in this class.
     */
    static Activity getTopActivity() {
        return currentActivity;
    }

    public static void setCurrentActivity(Activity act) {
        currentActivity = act;
    }

    static int getActivityCount() {
        return activityCount;
    }

    public static void setDimension(int value) {
        dimension = value;
        dimensionSet = true;
    }

    static void setActivityCount(int count) {
        activityCount = count;
    }

    public static void setScale(float value) {
        scale = value;
        scaleSet = true;
    }

    /**
     * Sets isVendorPlatform when the package list contains IDD_AGENT_PACKAGE, stopping at the
     * first match. It then queries the audio parameter MONITORING_SUPPORTED_KEY and sets
     * isMusicProExclusive when the reply ends in "1". A null reply, or one ending in anything
     * else, leaves that flag false.
     */
    private static void detectVendorPlatform(Context context) {
        PackageManager pm = context.getPackageManager();
        List<PackageInfo> packages = pm.getInstalledPackages(0);

        for (PackageInfo packageInfo : packages) {
            if (IDD_AGENT_PACKAGE.equals(packageInfo.packageName)) {
                isVendorPlatform = true;
                LogUtils.debugWithTag("package", "mobile is acme platform");
                break;
            }
        }

        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        String result = audioManager.getParameters(MONITORING_SUPPORTED_KEY);
        LogUtils.debugWithTag("package", "result " + result);
        if (result != null && result.endsWith("1")) {
            isMusicProExclusive = true;
            LogUtils.debugWithTag("package", "musicpro exclusive");
        }
    }

    public static void setNextTouchBlocked(boolean blocked) {
        nextTouchBlocked = blocked;
    }

    /**
     * Multiplies by the current activity's density and adds 0.5 before truncating, which rounds to
     * nearest for non-negative input. For example, 3 dp at density 2.625 is 7.875, which becomes 8
     * rather than 7.
     */
    public static int dpToPx(double dp) {
        float scale = getActivity().getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5);
    }

    /**
     * ImageView changes only its drawable's alpha (102 or 255). Other views change their whole
     * alpha (0.4 or 1.0).
     */
    public static void setDimmed(View view, boolean isDimmed) {
        if (view instanceof ImageView) {
            ((ImageView) view).setImageAlpha(isDimmed ? DIMMED_ALPHA : OPAQUE_ALPHA);
        } else {
            view.setAlpha(isDimmed ? DISABLED_ALPHA : ENABLED_ALPHA);
        }
    }

    public static Activity getActivity() {
        return currentActivity;
    }

    public static void disableEdgeToEdge(View view) {
        WindowInsetsControllerCompat windowInsetsController = WindowCompat.getInsetsController(getActivity().getWindow(), view);
        if (windowInsetsController == null) {
            return;
        }
        windowInsetsController.show(WindowInsetsCompat.Type.systemBars());
        getActivity().getWindow().setDecorFitsSystemWindows(true);
    }

    /**
     * Returns null if the app's own package lookup fails.
     */
    public static String getAppVersionName(Context context) {
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * scaledDensity includes the user's font scale. For example, 14 sp at 3.0 gives 42.5, which
     * becomes 42.
     */
    public static int spToPx(double sp) {
        float scale = getActivity().getResources().getDisplayMetrics().scaledDensity;
        return (int) (sp * scale + 0.5);
    }

    /**
     * Prepares a MediaPlayer synchronously and returns its duration in milliseconds. The
     * descriptor is closed on both paths. Clearing mediaPlayer after release keeps the catch block
     * from releasing it twice if close() throws. Any failure is rethrown wrapped in a
     * RuntimeException.
     */
    public static int getMediaDuration(AssetFileDescriptor assetFileDescriptor) {
        int duration = 0;
        MediaPlayer mediaPlayer = null;
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(assetFileDescriptor.getFileDescriptor(),
                    assetFileDescriptor.getStartOffset(), assetFileDescriptor.getLength());
            mediaPlayer.prepare();
            duration = mediaPlayer.getDuration();
            mediaPlayer.release();
            mediaPlayer = null;
            assetFileDescriptor.close();
        } catch (Exception e) {
            LogUtils.error("getAudioOrVideoDuration Exception: " + e);
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
            try {
                assetFileDescriptor.close();
            } catch (Exception ignored) {
            }
            throw new RuntimeException(e);
        }
        return duration;
    }

    /**
     * The bitmap is sized once, with width set to the longer window side and height to the
     * shorter. Later calls redraw the decor view into that same bitmap without resizing it.
     */
    public static void captureScreenCache() {
        Window window = getActivity().getWindow();
        View decorView = window.getDecorView();
        if (screenshotCache == null) {
            screenshotCache = Bitmap.createBitmap(getScreenMaxDimension(), getScreenMinDimension(), Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(screenshotCache);
        canvas.drawColor(Color.TRANSPARENT);
        decorView.draw(canvas);
    }

    /**
     * Captures only when nothing is cached. Later calls return the last capture until
     * captureScreenCache is called again.
     */
    public static Bitmap getScreenshot() {
        if (screenshotCache == null) {
            captureScreenCache();
        }
        return screenshotCache;
    }

    public static int getColor(int resId) {
        return getAppContext().getColor(resId);
    }

    public static Context getAppContext() {
        return MusicProApp.getAppContext();
    }

    /**
     * Returns the left safe inset when isLeft is true and the top inset otherwise. It returns 0
     * when the decor view has no root insets yet or the display has no cutout.
     */
    public static int getDisplayCutoutInset(Window window, boolean isLeft) {
        WindowInsets windowInsets = window.getDecorView().getRootWindowInsets();
        if (windowInsets != null) {
            DisplayCutout displayCutout = windowInsets.getDisplayCutout();
            if (displayCutout != null) {
                return isLeft ? displayCutout.getSafeInsetLeft() : displayCutout.getSafeInsetTop();
            }
        }
        return 0;
    }

    public static int getDimension() {
        return dimension;
    }

    /**
     * getDimensionSizeRes returns the same rounded pixel size as an int.
     */
    public static float getDimensionSize(int resId) {
        return (float) getActivity().getResources().getDimensionPixelSize(resId);
    }

    public static int getDimensionSizeRes(@DimenRes int resourceId) {
        return getActivity().getResources().getDimensionPixelSize(resourceId);
    }

    public static Resources getResources() {
        return getAppContext().getResources();
    }

    /**
     * Sets the bounds to the intrinsic size so the drawable can be drawn without further setup. A
     * drawable with no intrinsic size reports -1 for it. A null lookup result is returned
     * unchanged.
     */
    public static Drawable getDrawableWithBounds(int resId) {
        Drawable drawable =
                ResourcesCompat.getDrawable(getResources(), resId, getAppContext().getTheme());
        if (drawable != null) {
            drawable.setBounds(new Rect(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()));
        }
        return drawable;
    }

    public static float getScale() {
        return scale;
    }

    /**
     * Returns 0 when no activity is held.
     */
    public static int getIntegerResource(@IntegerRes int id) {
        if (getActivity() == null) {
            return 0;
        }
        return getActivity().getResources().getInteger(id);
    }

    public static boolean isMusicProExclusive() {
        return isMusicProExclusive;
    }

    public static boolean isVendorPlatform() {
        return isVendorPlatform;
    }

    /**
     * The protocol page links the privacy policy, which the app ships itself (PrivacyPolicyHelper).
     */
    public static boolean isPrivacyPolicySupported() {
        return true;
    }

    /**
     * The low-latency (Oboe) audio path is used where the device declares low-latency audio.
     */
    public static boolean isOboeEnabled() {
        return getAppContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_AUDIO_LOW_LATENCY);
    }

    /**
     * Uses the 600 dp smallest-width cutoff, so rotating the device does not change the answer.
     */
    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * For example, a 1080 × 2400 window gives 2400 here and 1080 from getScreenMinDimension.
     */
    public static int getScreenMaxDimension() {
        WindowManager wm = (WindowManager) getAppContext().getSystemService(Context.WINDOW_SERVICE);
        WindowMetrics metrics = wm.getCurrentWindowMetrics();
        return Math.max(metrics.getBounds().width(), metrics.getBounds().height());
    }

    /**
     * Position within the window, not the screen. A null view gives (0, 0).
     */
    public static Point getViewLocation(View view) {
        Point location = new Point();
        if (view == null) {
            return location;
        }
        int[] coordinates = new int[2];
        view.getLocationInWindow(coordinates);
        location.x = coordinates[0];
        location.y = coordinates[1];
        return location;
    }

    /**
     * Allocates a new bitmap on each call, with the shorter window side as width. It does not
     * touch screenshotCache.
     */
    public static Bitmap captureScreenshot() {
        Window window = getActivity().getWindow();
        View decorView = window.getDecorView();
        Bitmap screenshot =
                Bitmap.createBitmap(getScreenMinDimension(), getScreenMaxDimension(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screenshot);
        canvas.drawColor(Color.TRANSPARENT);
        decorView.draw(canvas);
        return screenshot;
    }

    public static int getScreenMinDimension() {
        WindowManager wm = (WindowManager) getAppContext().getSystemService(Context.WINDOW_SERVICE);
        WindowMetrics metrics = wm.getCurrentWindowMetrics();
        return Math.min(metrics.getBounds().width(), metrics.getBounds().height());
    }
}
