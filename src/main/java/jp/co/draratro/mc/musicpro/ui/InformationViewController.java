/*
 * Builds and tears down the about screen and its sub pages (EULA notice, two privacy policy pages,
 * open source licenses, crash report opt-in) as full-size layouts stacked into view containers,
 * with all state kept in static fields. showAboutScreen inflates the about layout into the
 * caller's container, wires each button to a show method that adds a sub layout on top of it, and
 * registers one lifecycle observer per activity. dismiss removes the topmost layer, so back
 * buttons, the network error dialog and activity destruction all close pages through it.
 * lastPageOpenTime is a shared timestamp: screen changes are logged with the milliseconds elapsed
 * since it, and it is reset after each open or close. A Google Play update check runs
 * asynchronously and may reveal a banner that opens a rate dialog.
 */
package jp.co.draratro.mc.musicpro.ui;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.UpdateAvailability;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import jp.co.draratro.mc.musicpro.MusicProApp;
import jp.co.draratro.mc.musicpro.R;
import jp.co.draratro.mc.musicpro.base.BaseActivity;
import jp.co.draratro.mc.musicpro.idd.AnalyticsEvents;
import jp.co.draratro.mc.musicpro.setting.PreferenceStore;
import jp.co.draratro.mc.musicpro.ui.dialog.RateAppDialog;
import jp.co.draratro.mc.musicpro.ui.dialog.ServerInfoDialogs;
import jp.co.draratro.mc.musicpro.ui.dialog.SimpleDialog;
import jp.co.draratro.mc.musicpro.ui.view.EmphasizedClickableTextView;
import jp.co.draratro.mc.musicpro.util.DeviceIdUtils;
import jp.co.draratro.mc.musicpro.util.NetworkUtils;
import jp.co.draratro.mc.musicpro.util.PackageInfoUtil;
import jp.co.draratro.mc.musicpro.util.AppUtils;
import jp.co.draratro.mc.musicpro.util.LogUtils;

public final class InformationViewController {
  private static final String TAG = "InformationViewController";
  public static final String EULA_URL = "https://www.sony.net/Products/smartphones/music_pro/eula/";
  private static final String ENCODING_UTF8 = "UTF-8";
  private static final String LICENSE_DIR = "licenses/";
  private static final String LICENSE_INTRO_FILE = "license_intro.txt";
  /**
   * Equals LICENSE_DIR + LICENSE_INTRO_FILE; showOssView reads the intro from here first, then
   * skips that file name when listing the directory.
   */
  private static final String LICENSE_INTRO_PATH = "licenses/license_intro.txt";
  /**
   * dismiss looks up only this tag, so the fragment added under the tag below is never found
   * there.
   */
  private static final String PRIVACY_POLICY_FRAGMENT_TAG = "information_privacy_policy_fragment";
  private static final String PRIVACY_POLICY_ANYANDROID_FRAGMENT_TAG = "FRAGMENT_PRIVACY_POLICY_ANYANDROID";
  /**
   * Epoch milliseconds of the last page transition; analytics durations are computed as now minus
   * this value. It is also reset on ON_RESUME, so time spent in the background is not counted.
   */
  public static long lastPageOpenTime;
  /**
   * Static, so it outlives a single activity; it stops a second observer from being added while
   * one is still attached.
   */
  private static boolean observerRegistered = false;
  private static LifecycleEventObserver lifecycleObserver = null;

  // Closes the topmost sub page if one is shown, otherwise the about screen itself.
  public static boolean dismiss(AppCompatActivity activity, View parentView) {
    if (activity == null || parentView == null) {
      return false;
    }

    // A false result tells the caller that nothing was closed, both here and when either argument
    // is null.
    View infoView = parentView.findViewById(R.id.home_contents);
    if (infoView == null) {
      return false;
    }

    // Sub pages are checked in the order EULA, privacy policy, OSS, crash report, and only the
    // first one found is removed per call.
    View eulaView = infoView.findViewById(R.id.eulaInfoLayout);
    if (eulaView != null) {
      trackCloseEvent("menu_about_end_user_license_agreement_guide_page");
      ((ViewGroup)infoView).removeView(eulaView);
      lastPageOpenTime = System.currentTimeMillis();
      return true;
    }

    View privacyPolicyView = infoView.findViewById(R.id.privacyPolicyLayout);
    if (privacyPolicyView != null) {
      // Both privacy policy show methods inflate the same layout resource, so they share this
      // branch. For the page opened by showPrivacyPolicyAnyAndroidView the lookup returns null,
      // and only the layout is removed.
      Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(PRIVACY_POLICY_FRAGMENT_TAG);
      if (fragment instanceof PrivacyPolicyFragment2) {
        // True means the fragment went back within its own content, so the page stays, nothing is
        // logged and the call ends. On false the fragment is removed, and then its layout is
        // removed below.
        if (!((PrivacyPolicyFragment2)fragment).goBackIfPossible()) {
          try {
            activity.getSupportFragmentManager().beginTransaction().remove(fragment).commit();
          } catch (IllegalStateException e2) {
            // Committing after the activity state was saved throws here; the error is logged and
            // the layout is still removed, so the back action still completes.
            LogUtils.errorWithThrowable("information view.Perhaps the screen was re-created by system.", e2);
          }
        } else {
          return true;
        }
      }
      // Picks the analytics id. For example, on a non-vendor platform with the page opened from
      // the second privacy button, the fragment is null, so "privacy_policy_anyandroid" is logged.
      if (AppUtils.isVendorPlatform() || fragment instanceof PrivacyPolicyFragment2) {
        trackCloseEvent("privacy_policy");
      } else {
        trackCloseEvent("privacy_policy_anyandroid");
      }
      ((ViewGroup)infoView).removeView(privacyPolicyView);
      lastPageOpenTime = System.currentTimeMillis();
      return true;
    }

    View ossview = infoView.findViewById(R.id.ossInfoLayout);
    if (ossview != null) {
      trackCloseEvent("menu_about_open_source_licenses_page");
      ((ViewGroup)infoView).removeView(ossview);
      lastPageOpenTime = System.currentTimeMillis();
      return true;
    }

    View crashReportView = infoView.findViewById(R.id.crashReportLayout);
    if (crashReportView != null) {
      trackCloseEvent("menu_about_crash_report_page");
      ((ViewGroup)infoView).removeView(crashReportView);
      lastPageOpenTime = System.currentTimeMillis();
      return true;
    }

    // Reached only when no sub page is open. If parentView is not a ViewGroup nothing is removed,
    // but true is still returned.
    if (parentView instanceof ViewGroup) {
      // The observer is detached only when the about screen itself closes. Clearing the flag lets
      // the next showAboutScreen register a new observer.
      if (lifecycleObserver != null) {
        activity.getLifecycle().removeObserver(lifecycleObserver);
        observerRegistered = false;
      }
      // Stops any outstanding request started for the server info view before the about layer goes
      // away.
      ServerInfoDialogs.cancelServerInfoRequest();
      // Logs the move from the about main page to the menu main page, then starts
      // MenuViewController's timer from this moment.
      trackPageOpen("menu_main_page");
      ((ViewGroup)parentView).removeView(infoView);
      MenuViewController.lastPageOpenTime = System.currentTimeMillis();
    }
    return true;
  }

  /**
   * Logs a move from the closed sub page back to the about main page. For example, if the page
   * opened at 10,000 ms and closed at 13,500 ms, the logged duration is 3,500 ms. Callers reset
   * the timestamp afterwards.
   */
  private static void trackCloseEvent(String closedScreenId) {
    AnalyticsEvents.logScreenChanged(
        closedScreenId, "menu_about_main_page", System.currentTimeMillis() - lastPageOpenTime);
  }

  /**
   * Does not reset lastPageOpenTime itself; the show methods or the button handlers do that after
   * the page is added.
   */
  public static void trackPageOpen(String newScreenId) {
    AnalyticsEvents.logScreenChanged(
        "menu_about_main_page", newScreenId, System.currentTimeMillis() - lastPageOpenTime);
  }

  @SuppressLint("InflateParams")
  private static void showCrashReportView(AppCompatActivity activity, View infoView) {
    // Inflated without a parent, which is why the lint warning is suppressed, so explicit
    // MATCH_PARENT params are set to make the page cover the container.
    LinearLayout crashReportView =
            (LinearLayout) activity.getLayoutInflater().inflate(R.layout.crash_report_layout, null);
    crashReportView.setLayoutParams(new WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT));
    crashReportView
            .findViewById(R.id.backToInfoButton)
            .setOnClickListener(view -> onCrashReportBackClicked(activity, infoView, view));
    ((TextView) crashReportView.findViewById(R.id.crashReportExplainMessage)).setText(R.string.CRASH_REPORT_EXPLAIN);
    CheckBox crashReportCheckBox = crashReportView.findViewById(R.id.enableCrashReportCheckBox);
    // The preference is stored as a string; anything other than exactly "true", including the
    // "false" default when it was never set, shows the box unchecked.
    crashReportCheckBox.setChecked("true".equals(PreferenceStore.getString("PREFERENCE_CRASH_REPORT", "false")));
    // Attached after setChecked, so restoring the saved state does not write the preference back.
    crashReportCheckBox.setOnCheckedChangeListener(InformationViewController::onCrashReportToggled);
    ((ViewGroup) infoView).addView(crashReportView);
  }

  @SuppressLint("InflateParams")
  private static void showOssView(AppCompatActivity activity, View infoView) {
    ServerInfoDialogs.cancelServerInfoRequest();
    ConstraintLayout ossLayout =
        (ConstraintLayout) activity.getLayoutInflater().inflate(R.layout.oss_info_layout, null);
    ossLayout.setLayoutParams(new WindowManager.LayoutParams(
        WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT));

    ossLayout
        .findViewById(R.id.backToInfoButton)
        .setOnClickListener(view -> onOssBackClicked(activity, infoView, view));

    WebView ossWebView = ossLayout.findViewById(R.id.ossWebView);
    ossWebView.getSettings().setUseWideViewPort(true);

    // Builds one HTML document: the intro lines in bold, then each license file's first line as a
    // spaced heading and its remaining lines with URLs turned into links.
    StringBuffer ossText = new StringBuffer();
    try {
      BufferedReader parser =
          new BufferedReader(
              new InputStreamReader(activity.getAssets().open(LICENSE_INTRO_PATH), ENCODING_UTF8));
      String line;

      while ((line = parser.readLine()) != null) {
        ossText.append(formatLicenseLine(line, true, false));
      }
      parser.close();

      // File order is whatever the asset list returns. The intro is skipped because it was already
      // emitted above.
      String[] folderpath = activity.getAssets().list(LICENSE_DIR);
      for (String file : folderpath) {
        if (file.equals(LICENSE_INTRO_FILE)) {
          continue;
        }
        parser = new BufferedReader(new InputStreamReader(activity.getAssets().open(LICENSE_DIR + file), ENCODING_UTF8));
        ossText.append(formatLicenseLine(parser.readLine(), false, true));
        while ((line = parser.readLine()) != null) {
          ossText.append(formatLicenseLine(line, false, false));
        }
        ossText.append("</br>");
        parser.close();
      }
      // Three trailing breaks leave blank space after the last license before the HTML string is
      // handed to the WebView.
      ossWebView.loadData(ossText.append("</br></br></br>").toString(), "text/html", "UTF-8");
    } catch (IOException e) {
      LogUtils.error("InformationViewController.showOssView : " + e);
    }

    ((ViewGroup) infoView).addView(ossLayout);
  }

  @SuppressLint("InflateParams")
  private static void showPrivacyPolicyView(AppCompatActivity activity, View infoView) {
    if (activity == null || infoView == null) {
      return;
    }

    ServerInfoDialogs.cancelServerInfoRequest();

    // Offline: no page is added and the timestamp is not reset. The dialog's positive button calls
    // dismiss, which then closes the about screen itself, because it is the topmost layer.
    if (NetworkUtils.isOffline(activity)) {
      InformationViewController.showNetworkErrorDialog(activity, infoView, true);
      return;
    }

    ConstraintLayout anyandroidInfoLayout =
            (ConstraintLayout) activity.getLayoutInflater().inflate(R.layout.anyandroid_technologylisting_layout, null);
    anyandroidInfoLayout.setLayoutParams(new WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT));
    anyandroidInfoLayout.findViewById(R.id.backToInfoButton).setOnClickListener(view ->
        InformationViewController.onPrivacyPolicyBackClicked(activity, infoView, view)
    );

    // The error callback ignores the message and shows the network error dialog with duringLaunch
    // false. At that point the privacy page is topmost, so the dialog's dismiss closes that page.
    PrivacyPolicyFragment2 pp = new PrivacyPolicyFragment2(
            null,
            (e) -> InformationViewController.onPrivacyPolicyError(activity, infoView, e),
            false,
            null,
            false,
        R.color.privacyPolicyBackground);

    // privacyPolicyContainer lives inside the layout added just below. commit only schedules the
    // transaction, so the container is in the hierarchy by the time the transaction runs.
    activity.getSupportFragmentManager().beginTransaction()
        .replace(R.id.privacyPolicyContainer, pp, PRIVACY_POLICY_FRAGMENT_TAG).addToBackStack(null).commit();

    if (infoView instanceof ViewGroup) {
      ((ViewGroup) infoView).addView(anyandroidInfoLayout);
    }

    lastPageOpenTime = System.currentTimeMillis();
  }

  @SuppressLint("InflateParams")
  private static void showPrivacyPolicyAnyAndroidView(AppCompatActivity activity, View infoView) {
    if (activity == null || infoView == null) {
      return;
    }

    ConstraintLayout layout =
            (ConstraintLayout) activity.getLayoutInflater().inflate(R.layout.anyandroid_technologylisting_layout, null);
    layout.setLayoutParams(new WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT));
    layout.findViewById(R.id.backToInfoButton).setOnClickListener(view ->
        InformationViewController.onPrivacyPolicyAnyAndroidBackClicked(activity, infoView, view)
    );
    TextView textView = layout.findViewById(R.id.headerTextView);
    // The layout is shared with showPrivacyPolicyView, so the header text is replaced to tell the
    // two pages apart.
    textView.setText(R.string.PRIVACY_POLICY_ANYANDROID_TITLE);
    PrivacyPolicyFragment pp = new PrivacyPolicyFragment(PrivacyPolicyFragment.PolicyMode.MENU);

    activity.getSupportFragmentManager().beginTransaction()
        .replace(R.id.privacyPolicyContainer, pp, PRIVACY_POLICY_ANYANDROID_FRAGMENT_TAG).addToBackStack(null).commit();

    if (infoView instanceof ViewGroup) {
      ((ViewGroup)infoView).addView(layout);
    }
    lastPageOpenTime = System.currentTimeMillis();
  }

  @SuppressLint("InflateParams")
  private static void showEulaView(AppCompatActivity activity, View infoView) {
    ServerInfoDialogs.cancelServerInfoRequest();
    ConstraintLayout eulaLayout =
        (ConstraintLayout) activity.getLayoutInflater().inflate(R.layout.eula_layout, null);
    eulaLayout.setLayoutParams(new WindowManager.LayoutParams(
        WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT));
    eulaLayout
        .findViewById(R.id.backToInfoButton)
        .setOnClickListener(view -> onAboutBackClicked(activity, infoView, view));

    EmphasizedClickableTextView eula =
        eulaLayout.findViewById(R.id.eulaMessage);
    // Only the emphasized span in the message reacts to taps, opening the agreement in an external
    // viewer.
    eula.setEmphasizedClickedListener(view -> openEulaPage(activity, view));
    ((ViewGroup) infoView).addView(eulaLayout);
    lastPageOpenTime = System.currentTimeMillis();
  }

  @SuppressLint("InflateParams")
  public static void showAboutScreen(AppCompatActivity activity, View infoView)
      throws PackageManager.NameNotFoundException {
    ConstraintLayout aboutInfoLayout =
        (ConstraintLayout) activity.getLayoutInflater().inflate(R.layout.about_layout, null);
    aboutInfoLayout.setLayoutParams(new WindowManager.LayoutParams(
        WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT));
    TextView versionNumber = aboutInfoLayout.findViewById(R.id.version);
    String versionName = PackageInfoUtil.getVersionName(activity);
    versionNumber.setText(activity.getString(R.string.VERSION_INFO, versionName));

    // Runs asynchronously. The banner view is looked up inside aboutInfoLayout once the result
    // arrives.
    checkForUpdate(activity, aboutInfoLayout);

    TextView musicProIdTextView = aboutInfoLayout.findViewById(R.id.md5AndroidIdTextView);
    musicProIdTextView.setText(DeviceIdUtils.getHashedAndroidId());

    aboutInfoLayout
              .findViewById(R.id.hashIdGroup)
              .setOnClickListener(view -> onMusicProIdClicked(activity, view));
    aboutInfoLayout
        .findViewById(R.id.backToInfoButton)
        .setOnClickListener(view -> onMainBackClicked(activity, infoView, view));

    // Each sub page is added into aboutInfoLayout rather than the outer container, and their back
    // buttons pass that same layout to dismiss.
    aboutInfoLayout
        .findViewById(R.id.showEULAButton)
        .setOnClickListener(view -> onEulaButtonClicked(activity, aboutInfoLayout, view));
    aboutInfoLayout
        .findViewById(R.id.showPrivacyPolicyButton)
        .setOnClickListener(view -> onPrivacyPolicyButtonClicked(activity, aboutInfoLayout, view));
    aboutInfoLayout
        .findViewById(R.id.showOSSInfoButton)
        .setOnClickListener(view -> onOssButtonClicked(activity, aboutInfoLayout, view));
    aboutInfoLayout
        .findViewById(R.id.showCrashReportButton)
        .setOnClickListener(view -> onCrashReportButtonClicked(activity, aboutInfoLayout, view));
    aboutInfoLayout
        .findViewById(R.id.showAnyandroidPrivacyPolicyButton)
        .setOnClickListener(
            view -> onPrivacyPolicyAnyAndroidButtonClicked(activity, aboutInfoLayout, view));
    // The vendor platform hides the second privacy button. isHighQualityHidden hides the crash
    // report button, the audio player section and the first privacy button.
    if (AppUtils.isVendorPlatform()) {
      aboutInfoLayout.findViewById(R.id.showAnyandroidPrivacyPolicyButton).setVisibility(View.GONE);
    }
    if (MusicProApp.isHighQualityHidden()) {
      aboutInfoLayout.findViewById(R.id.showCrashReportButton).setVisibility(View.GONE);
      View audioPlayerLayout = aboutInfoLayout.findViewById(R.id.audioplayerLayout);
      View privacyPolicyLayout = aboutInfoLayout.findViewById(R.id.showPrivacyPolicyButton);
      audioPlayerLayout.setVisibility(View.GONE);
      privacyPolicyLayout.setVisibility(View.GONE);
    }

    ServerInfoDialogs.initServerInfoView(aboutInfoLayout);

    if (infoView instanceof ViewGroup) {
      ((ViewGroup) infoView).addView(aboutInfoLayout);
      ((ViewGroup) infoView).setMotionEventSplittingEnabled(false);
      aboutInfoLayout.setMotionEventSplittingEnabled(false);
    }
    // The observer captures this activity and infoView. On a later call with the flag still set,
    // no new observer is made for the new views.
    if (!observerRegistered) {
        lifecycleObserver = new LifecycleEventObserver() {
          @Override
          public void onStateChanged(@NonNull LifecycleOwner lifecycleOwner, @NonNull Lifecycle.Event event) {
            // Destroying the activity dismisses the current page and removes this observer.
            if (event == Lifecycle.Event.ON_DESTROY) {
              InformationViewController.dismiss(activity, infoView);
              lifecycleOwner.getLifecycle().removeObserver(this);
              observerRegistered = false;
            }
            if (event == Lifecycle.Event.ON_RESUME) {
              InformationViewController.lastPageOpenTime = System.currentTimeMillis();
            }
        }
      };
      activity.getLifecycle().addObserver(lifecycleObserver);
      observerRegistered = true;
    }

    aboutInfoLayout.setFocusableInTouchMode(true);
    aboutInfoLayout.requestFocus();
  }

  private static void checkForUpdate(AppCompatActivity activity, View aboutLayout) {
    LogUtils.debug("InformationViewController.checkLatestVersion");

    // Play Core task listeners are called on the main thread, so the banner can be changed
    // directly in the callback.
    AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(activity);

    Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();
    appUpdateInfoTask.addOnSuccessListener(appUpdateInfo -> onUpdateInfoReceived(activity, aboutLayout, appUpdateInfo));
    appUpdateInfoTask.addOnFailureListener(e -> onUpdateCheckFailed(e));
  }

  private static void onUpdateInfoReceived(AppCompatActivity activity, View aboutLayout, AppUpdateInfo appUpdateInfo) {
    int availability = appUpdateInfo.updateAvailability();
    LogUtils.debug("availability = " + availability);
    // Any other availability state, including an update already in progress, leaves the banner
    // hidden.
    if (availability != UpdateAvailability.UPDATE_AVAILABLE) {
      return;
    }

    long googlePlayVersion = appUpdateInfo.availableVersionCode();
    LogUtils.debug("version code in Google Play is: " + googlePlayVersion);
    long currentAppCode;
    try {
      currentAppCode = PackageInfoUtil.getVersionCode(activity);
      LogUtils.debug("currnt version code is: " + currentAppCode);
    } catch (PackageManager.NameNotFoundException e) {
      LogUtils.errorWithThrowable(e.getMessage(), e);
      return;
    }
    // The banner shows only when the store's version code is higher. The new-version flag is set
    // the first time a given higher code is seen. For example, with a stored value of 40 and a
    // store value of 42, the flag is set and 42 is stored; a later check that also finds 42 leaves
    // the flag untouched.
    if (currentAppCode < googlePlayVersion) {
      showUpdateBanner(activity, aboutLayout);
      PreferenceStore preferenceStore = new PreferenceStore(activity);
      if (preferenceStore.getServerLastCheck() < googlePlayVersion) {
        preferenceStore.setNewVersionShowNeeded(true);
      }
      preferenceStore.setServerLastCheck(googlePlayVersion);
    }
  }

  /**
   * A failed check is only logged, and the banner keeps whatever visibility the layout gives it.
   */
  private static void onUpdateCheckFailed(Exception e) {
    LogUtils.debug(e.getMessage());
  }

  private static void onOssBackClicked(AppCompatActivity activity, View infoView, View view) {
    dismiss(activity, infoView);
  }

  private static void onPrivacyPolicyBackClicked(AppCompatActivity activity, View infoView, View view) {
    dismiss(activity, infoView);
  }

  private static void onPrivacyPolicyError(AppCompatActivity activity, View infoView, String e) {
    InformationViewController.showNetworkErrorDialog(activity, infoView, false);
  }

  private static void onPrivacyPolicyAnyAndroidBackClicked(AppCompatActivity activity, View infoView, View view) {
    dismiss(activity, infoView);
  }

  private static void onAboutBackClicked(AppCompatActivity activity, View infoView, View view) {
    dismiss(activity, infoView);
  }

  private static void openEulaPage(AppCompatActivity activity, View view) {
    // Logs the move to the web page before starting the viewer. If no app can handle the intent,
    // the error is logged and the screen stays as it is.
    Uri uri = Uri.parse("https://www.sony.net/Products/smartphones/music_pro/eula/");
    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
    try {
      AnalyticsEvents.logScreenChanged(
          "menu_about_end_user_license_agreement_guide_page",
          "web_end_user_license_agreement_detail_page",
          System.currentTimeMillis() - lastPageOpenTime);
      activity.startActivity(intent);
    } catch (ActivityNotFoundException e) {
      LogUtils.error("InformationViewController.showTermsView " + e);
    }
  }

  private static void onMusicProIdClicked(AppCompatActivity activity, View view) {
    String hashedId = DeviceIdUtils.getHashedAndroidId();
    ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
    // Copies the same hashed id that is displayed, then confirms it with a toast built from the
    // application context.
    ClipData clip = ClipData.newPlainText("Music Pro ID", hashedId);
    clipboard.setPrimaryClip(clip);
    Toast.makeText(AppUtils.getAppContext(), AppUtils.getFormattedString(R.string.MUSIC_PRO_IDENTIFIER_COPIED, hashedId), Toast.LENGTH_SHORT).show();
  }

  private static void onMainBackClicked(AppCompatActivity activity, View infoView, View view) {
    dismiss(activity, infoView);
  }

  private static void onEulaButtonClicked(AppCompatActivity activity, ConstraintLayout infoLayout, View view) {
    trackPageOpen("menu_about_end_user_license_agreement_guide_page");
    InformationViewController.showEulaView(activity, infoLayout);
  }

  private static void onPrivacyPolicyButtonClicked(AppCompatActivity activity, ConstraintLayout infoLayout, View view) {
    trackPageOpen("privacy_policy");
    InformationViewController.showPrivacyPolicyView(activity, infoLayout);
    // Also resets the timestamp on the offline path, where showPrivacyPolicyView returns early
    // without doing so.
    lastPageOpenTime = System.currentTimeMillis();
  }

  private static void onOssButtonClicked(AppCompatActivity activity, ConstraintLayout infoLayout, View view) {
    trackPageOpen("menu_about_open_source_licenses_page");
    InformationViewController.showOssView(activity, infoLayout);
    // showOssView does not reset the timestamp itself, so the reset here starts timing for the
    // licenses page.
    lastPageOpenTime = System.currentTimeMillis();
  }

  private static void onCrashReportButtonClicked(AppCompatActivity activity, ConstraintLayout infoLayout, View view) {
    trackPageOpen("menu_about_crash_report_page");
    InformationViewController.showCrashReportView(activity, infoLayout);
    // showCrashReportView does not reset the timestamp, so the reset here starts timing for the
    // crash report page.
    lastPageOpenTime = System.currentTimeMillis();
  }

  private static void onPrivacyPolicyAnyAndroidButtonClicked(AppCompatActivity activity, ConstraintLayout infoLayout, View view) {
    trackPageOpen("privacy_policy_anyandroid");
    InformationViewController.showPrivacyPolicyAnyAndroidView(activity, infoLayout);
    lastPageOpenTime = System.currentTimeMillis();
  }

  private static String linkifyUrls(String line) {
    String urlRegex = line.contains("https") ? "https://[^\\s)]*" : "http://[^\\s)]*";
    return line.replaceAll(urlRegex, "<a href=\\\"$0\\\">$0</a>");
  }

  /**
   * The intro flag takes precedence over the title flag. Only plain body lines are linkified.
   */
  private static String formatLicenseLine(String line, boolean isLicenseIntro, boolean isFileTitle) {
    if (isLicenseIntro) {
      return "<b>" + line + "</b></br>";
    }
    if (isFileTitle) {
      return "</br></br><b>" + line + "</b></br></br>";
    }
    return linkifyUrls(line) + "</br>";
  }

  private static void showUpdateBanner(AppCompatActivity activity, View infoView) {
    if (activity == null || infoView == null) {
      return;
    }
    // Keeps the banner's existing text and makes it clickable; the banner is found inside the
    // about layout passed from checkForUpdate.
    EmphasizedClickableTextView ev = infoView.findViewById(R.id.menu_new_version);
    ev.setTextWithClickListener(ev.getText(), view -> InformationViewController.showUpdateDialog(activity, view));
    ev.setVisibility(View.VISIBLE);
  }

  /**
   * duringLaunch is passed through to SimpleDialog. Only the positive button acts, by closing the
   * topmost page through dismiss.
   */
  private static void showNetworkErrorDialog(AppCompatActivity activity, View infoView, boolean duringLaunch) {
    BaseActivity.showCommonDialog(
        activity,
        new SimpleDialog(
            SimpleDialog.SimpleDialogType.SIMPLE_NETWORK_ERROR,
            duringLaunch,
            new SimpleDialog.SimpleDialogListener() {
              @Override
              public void onPositive() {
                InformationViewController.dismiss(activity, infoView);
              }

              @Override
              public void onNegative() {}
            },
            activity),
        "network_error_dialog");
  }

  /**
   * The update banner opens the rate dialog; no in-app update flow is started here.
   */
  private static void showUpdateDialog(AppCompatActivity activity, View clicked) {
    RateAppDialog dialog = new RateAppDialog();

    dialog.show(activity.getSupportFragmentManager(), RateAppDialog.TAG);
  }


  private static void onCrashReportBackClicked(AppCompatActivity activity, View infoView, View view) {
    dismiss(activity, infoView);
  }

  private static void onCrashReportToggled(CompoundButton checkBox, boolean isChecked) {
    // Stored as the string "true" or "false", matching the exact "true" comparison used when the
    // page opens.
    PreferenceStore.putString("PREFERENCE_CRASH_REPORT", String.valueOf(isChecked));
  }

}
