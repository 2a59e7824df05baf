/*
 * Shared base for the app's activities. Before any layout exists, attachBaseContext damps a large
 * font scale and display density and applies the app locale to the configuration. onCreate then
 * inflates the subclass layout, lets the subclass build its content and registers the activity
 * with AppActivityManager. Permission requests store a PermissionCallback that
 * onRequestPermissionsResult either runs or replaces with a LacksPermissionDialog, depending on
 * the request code. A dialog that cannot be shown right away is parked in pendingDialog and shown
 * on the next onResume. On API 33 and above, a locale broadcast receiver and a back callback are
 * registered in onCreate and unregistered in onDestroy.
 */
package jp.co.draratro.mc.musicpro.base;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.LocaleList;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.util.Arrays;
import java.util.Locale;

import jp.co.draratro.mc.musicpro.MusicProApp;
import jp.co.draratro.mc.musicpro.audio.cloud.GoogleAuthManager;
import jp.co.draratro.mc.musicpro.ui.account.AccountInfoFragment;
import jp.co.draratro.mc.musicpro.ui.dialog.LacksPermissionDialog;
import jp.co.draratro.mc.musicpro.ui.dialog.SimpleDialog;
import jp.co.draratro.mc.musicpro.util.AppActivityManager;
import jp.co.draratro.mc.musicpro.util.AppUtils;
import jp.co.draratro.mc.musicpro.util.LogUtils;

public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Request code used by requestPermissionsOrCallback; its branch in onRequestPermissionsResult
     * only inspects POST_NOTIFICATIONS among the returned permissions.
     */
    private static final int REQUEST_CODE_NOTIFICATION = 1001;
    /**
     * Request code for the combined RECORD_AUDIO and CAMERA request; the result handler needs both
     * granted before it runs the stored callback.
     */
    protected static final int REQUEST_CODE_PERMISSIONS = 1000;
    /**
     * Damping factor applied to font scale and display density above their defaults.
     */
    private static final float FONT_SCALE_FACTOR = 0.4f;
    /**
     * Fully qualified class names of activity-alias components in this package;
     * disableLauncherAliases turns them into ComponentNames with getPackageName().
     */
    public static final String PROJECT_MANAGER_ALIAS = "jp.co.draratro.mc.musicpro.ui.ProjectManagerActivityAliasForCustomTabs";
    public static final String AUDIO_ALIAS = "jp.co.draratro.mc.musicpro.ui.AudioActivityAliasForCustomTabs";
    public static final String VIDEO_RECORDING_ALIAS = "jp.co.draratro.mc.musicpro.ui.VideoRecordingActivityAliasForCustomTabs";
    public static final String VIDEO_EDIT_ALIAS = "jp.co.draratro.mc.musicpro.ui.VideoEditActivityAliasForCustomTabs";

    /**
     * RECORD_AUDIO and CAMERA; hasMissingRequiredPermission checks them, and
     * requestRequiredPermissions requests them together in one call.
     */
    @SuppressLint("InlinedApi")
    private static final String[] REQUIRED_PERMISSIONS = new String[]{
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA
    };
    /**
     * Assigned only on API 33+ in onCreate; onDestroy unregisters this same instance under the
     * same version check.
     */
    protected OnBackInvokedCallback backCallback;

    /**
     * Callback invoked when all required permissions are granted.
     * Implementations should execute the action that requires permissions.
     */
    public interface PermissionCallback {
        void onGranted();
    }
    /**
     * Layout resource that onCreate passes to setContentView before initContent runs.
     */
    public abstract int getLayoutResId();
    /**
     * Called from onCreate right after setContentView, with the saved-state bundle, so views from
     * the layout already exist.
     */
    public abstract void initContent(@Nullable Bundle arg0);
    /**
     * Shared by both request methods; each new request overwrites it, so only the most recent
     * caller is notified by onRequestPermissionsResult.
     */
    protected PermissionCallback permissionCallback;

    /**
     * Hides the keyboard if touch is outside the given EditText view.
     */
    private void hideKeyboardIfOutside(MotionEvent ev, View view, Context context){
        // getCurrentFocus can return null or a view that is not an EditText; the instanceof check
        // turns both into a no-op.
        if (view instanceof EditText){
            int[] location = new int[]{0, 0};
            view.getLocationOnScreen(location);
            int left = location[0];
            int top = location[1];
            int right = left + view.getWidth();
            int bottom = top + view.getHeight();
            // Bounds are inclusive, so a touch exactly on an edge counts as inside and keeps the
            // keyboard. Example: left 100 and width 200 give right 300; rawX 301 hides the
            // keyboard, rawX 300 does not.
            if (ev.getRawX() < left || ev.getRawX() > right
                    || ev.getRawY() < top || ev.getRawY() > bottom){
                IBinder windowToken = view.getWindowToken();
                InputMethodManager inputMethodManager = (InputMethodManager)
                        context.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(windowToken, InputMethodManager.HIDE_NOT_ALWAYS);
                view.clearFocus();
            }
        }
    }

    /**
     * Checks if ADB is enabled on the device.
     */
    private boolean isAdbEnabled() {
        // Reads ADB_ENABLED through Settings.Secure with a default of 0, so a missing setting
        // counts as disabled.
        return Settings.Secure.getInt(getContentResolver(), Settings.Global.ADB_ENABLED, 0) > 0;
    }

    /**
     * Handles back navigation.
     */
    private void goBack() {
        // Serves as the body of the OnBackInvokedCallback, so system back on API 33+ still goes
        // through onBackPressed.
        onBackPressed();
    }

    /**
     * Resets the custom-tabs activity aliases to the state declared in the manifest.
     */
    private void disableLauncherAliases() {
        String pkg = getPackageName();
        String[] aliases = {
            PROJECT_MANAGER_ALIAS,
            AUDIO_ALIAS,
            VIDEO_EDIT_ALIAS
        };
        // Each alias is set back to COMPONENT_ENABLED_STATE_DEFAULT; DONT_KILL_APP keeps the
        // package manager from killing the running app for the change.
        for (String alias : Arrays.asList(aliases)) {
            ComponentName componentName = new ComponentName(pkg, alias);
            getPackageManager().setComponentEnabledSetting(componentName,
                    PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
                    PackageManager.DONT_KILL_APP);
        }
    }

    /**
     * Shows a common dialog if the context is a BaseActivity, otherwise logs a debug message.
     */
    public static void showCommonDialog(Context ctx, SimpleDialog dialog, String tag) {
        // Only a BaseActivity context can show or defer the dialog; for any other context the call
        // just logs and the dialog is not shown.
        if (ctx instanceof BaseActivity) {
            ((BaseActivity) ctx).showDialogOrDefer(dialog, tag);
        } else {
            LogUtils.debug("BaseActivity.showCommonSimpleDialog : not BaseActivity");
        }
    }

    /**
     * Holds a single deferred dialog; a second failure before onResume replaces the first.
     */
    private SimpleDialog pendingDialog;

    /**
     * Attempts to show the dialog immediately. If that fails, keeps it so that it is
     * handled again in onResume().
     */
    private void showDialogOrDefer(SimpleDialog dialog, String tag) {
        // When showWithTag returns false, the dialog is kept for onResume instead of being
        // dropped.
        if (!dialog.showWithTag(getSupportFragmentManager(), tag)) {
            pendingDialog = dialog;
        }
    }

    /**
     * Shows a dialog that could not be shown earlier.
     */
    private void dismissPendingDialog() {
        // Shows the dialog through showInManager, then clears the slot so it is shown once.
        if (pendingDialog != null) {
            pendingDialog.showInManager(getSupportFragmentManager());
            pendingDialog = null;
        }
    }


    @SuppressLint("AppBundleLocaleChanges")
    @Override
    protected void attachBaseContext(Context base) {

        Resources res = base.getResources();
        Configuration configuration = res.getConfiguration();

        // The damped scale is cached in AppUtils and is recomputed only on first use or when the
        // incoming fontScale differs from the cached value.
        if (!AppUtils.isScaleSet() || configuration.fontScale != AppUtils.getScale()) {
            // Scale fontScale at FONT_SCALE_FACTOR if it exceeds 1.0
            float scale;
            if (res.getConfiguration().fontScale > 1.0f) {
                // Only the part above 1.0 is damped. Example: fontScale 1.3 gives 1.0 + 0.3 * 0.4
                // = 1.12, while fontScale 0.9 stays 0.9.
                scale = 1.0f + ((res.getConfiguration().fontScale - 1.0f) * FONT_SCALE_FACTOR);
            } else {
                // Otherwise, keep scale
                scale = res.getConfiguration().fontScale;
            }

            AppUtils.setScale(scale);
        }

        if (!AppUtils.isDimensionSet() || configuration.densityDpi != AppUtils.getDimension()) {
            int normalDensityDpi = DisplayMetrics.DENSITY_DEVICE_STABLE;
            int currentDensityDpi = configuration.densityDpi;
            // Density above the device's stable density is damped by the same factor and truncated
            // by the int cast. Example: stable 420 and current 480 give 420 + 60 * 0.4 = 444.
            int densityDpi = currentDensityDpi > normalDensityDpi
                    ? (int) (normalDensityDpi
                    + ((currentDensityDpi - normalDensityDpi) * FONT_SCALE_FACTOR))
                    : currentDensityDpi;
            AppUtils.setDimension(densityDpi);
        }

        // The cached values are written into the base context's Configuration object in place
        // before super.attachBaseContext, so the activity is created with them.
        configuration.fontScale = AppUtils.getScale();
        configuration.densityDpi = AppUtils.getDimension();

        // On API 33+, both the JVM default locale and the configuration take the locale held by
        // MusicProApp.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Locale.setDefault(MusicProApp.getAppLocale());
            configuration.setLocale(MusicProApp.getAppLocale());
        }
        super.attachBaseContext(base);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only ACTION_DOWN is checked, so the keyboard is hidden at the start of a touch; every
        // event is still dispatched normally afterwards.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            hideKeyboardIfOutside(ev, getCurrentFocus(), this);
        }
        return super.dispatchTouchEvent(ev);
    }


    /**
     * Requests mic and camera permissions if not already granted.
     */
    public void requestRequiredPermissions(PermissionCallback callback) {
        // The callback is stored before requesting so the result handler can run it later; when
        // nothing is missing, it runs synchronously here instead.
        permissionCallback = callback;
        if (hasMissingRequiredPermission()) {
            ActivityCompat.requestPermissions(this, REQUIRED_PERMISSIONS, REQUEST_CODE_PERMISSIONS);
        } else if (permissionCallback != null) {
            permissionCallback.onGranted();
        }
    }

    /**
     * Requests the given permissions if not already granted.
     *
     * @param callback callback to invoke when permissions are granted and the action can proceed
     */
    public void requestPermissionsOrCallback(String[] permissions,
                                             PermissionCallback callback) {
        // One denied entry is enough to request the whole array; the stored callback then waits
        // for onRequestPermissionsResult.
        for (String perm : permissions) {
            if (isPermissionDenied(perm)) {
                // The result handler invokes the stored callback once the permission is granted
                permissionCallback = callback;
                ActivityCompat.requestPermissions(this, permissions, REQUEST_CODE_NOTIFICATION);
                return;
            }
        }
        // Every permission is already granted here, so the callback runs directly; unlike the
        // stored-callback paths, there is no null check, so callback must be non-null.
        callback.onGranted();
    }

    /**
     * Enables edge-to-edge insets handling for the decor view.
     */
    protected void applyInsets() {
        AppUtils.enableEdgeToEdge(getWindow().getDecorView());
    }

    /**
     * Handles activity results.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Every result is also forwarded to GoogleAuthManager with the same arguments, after the
        // superclass has dispatched it.
        GoogleAuthManager.getInstance(this).onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isAdbEnabled();
        // The layout must be set before initContent so subclasses can look up views in it.
        setContentView(getLayoutResId());
        initContent(savedInstanceState);
        // Paired with removeActivity in onDestroy.
        AppActivityManager.getInstance().pushActivity(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_LOCALE_CHANGED);
            // The receiver and the back callback are registered only on API 33+, matching the
            // checks in onDestroy.
            registerReceiver(localeReceiver, filter);
            backCallback = () -> goBack();
            // PRIORITY_OVERLAY places this callback ahead of default-priority callbacks, so back
            // events reach goBack.
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_OVERLAY, backCallback);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppActivityManager.getInstance().removeActivity(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            unregisterReceiver(localeReceiver);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(backCallback);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            // Intents delivered to an already running instance are passed to GoogleAuthManager
            // through handleRedirect.
            GoogleAuthManager.getInstance(this).handleRedirect(intent);
        }
    }

    /**
     * Sets the app locale from a locale-change broadcast, falling back to the system's first
     * locale when the extra is missing or empty.
     */
    BroadcastReceiver localeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Build.VERSION.SDK_INT >= 33) {
                LocaleList localeList = intent.getParcelableExtra(Intent.EXTRA_LOCALE_LIST, LocaleList.class);
                Locale systemLanguage = Resources.getSystem().getConfiguration().getLocales().get(0);
                // A null list sets the system locale and returns before the recreate check, so the
                // activity is not recreated on this path.
                if (localeList == null) {
                    MusicProApp.setAppLocale(systemLanguage);
                    return;
                }
                if (localeList.size() == 0) {
                    MusicProApp.setAppLocale(systemLanguage);
                } else {
                    MusicProApp.setAppLocale(localeList.get(0));
                }
                // Recreates only when the app locale now equals the system's first locale.
                // Example: an empty list sets the app locale to the system locale, so the activity
                // is recreated.
                if (systemLanguage.equals(MusicProApp.getAppLocale())) {
                    recreate();
                }
            }
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE_PERMISSIONS) {
            // An interrupted request delivers empty arrays; this branch then returns without
            // calling back or showing a dialog.
            if (grantResults.length == 0) {
                return;
            }
            boolean audio = false;
            boolean camera = false;
            // Results are matched by permission name rather than position, so the order of the
            // returned arrays does not matter.
            for (int i = 0; i < grantResults.length; i++) {
                if (permissions[i].equals(Manifest.permission.RECORD_AUDIO)) {
                    audio = grantResults[i] == PackageManager.PERMISSION_GRANTED;
                }
                if (permissions[i].equals(Manifest.permission.CAMERA)) {
                    camera = grantResults[i] == PackageManager.PERMISSION_GRANTED;
                }
            }
            // Both must be granted; otherwise LacksPermissionDialog receives which of the two were
            // granted.
            if (audio && camera) {
                if (permissionCallback != null) {
                    permissionCallback.onGranted();
                }
            } else {
                new LacksPermissionDialog(audio, camera, true).
                        show(getSupportFragmentManager(), LacksPermissionDialog.TAG);
            }
        } else if (requestCode == REQUEST_CODE_NOTIFICATION) {
            // An empty result is not skipped here: notification stays false and the dialog is
            // shown.
            boolean notification = false;
            for (int i = 0; i < grantResults.length; i++) {
                if (permissions[i].equals(Manifest.permission.POST_NOTIFICATIONS)) {
                    notification = grantResults[i] == PackageManager.PERMISSION_GRANTED;
                }
            }
            if (!notification) {
                new LacksPermissionDialog(notification).
                        show(getSupportFragmentManager(), LacksPermissionDialog.TAG);
            } else {
                if (permissionCallback != null) {
                    permissionCallback.onGranted();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A dialog that failed to show earlier is shown once the activity has resumed.
        dismissPendingDialog();
        // The aliases are reset on every resume, except while the account page fragment is shown.
        if (!AccountInfoFragment.isAccountPageShown(getSupportFragmentManager())) {
            disableLauncherAliases();
        }
    }

    /**
     * Checks if the given permission is denied.
     */
    public boolean isPermissionDenied(String permission) {
        // Asks the PackageManager about this package and compares the answer with
        // PERMISSION_DENIED.
        return (getPackageManager().checkPermission(permission, getPackageName())
                == PackageManager.PERMISSION_DENIED);
    }

    /**
     * Checks if any required permission is missing.
     */
    protected boolean hasMissingRequiredPermission() {
        // Returns true at the first denied entry of REQUIRED_PERMISSIONS.
        for (String perm : REQUIRED_PERMISSIONS) {
            if (isPermissionDenied(perm)) return true;
        }
        return false;
    }
}
