/*
 * Application subclass that keeps a static handle to itself and a few process-wide settings: the
 * locale, a JSON config and several flags that other code reads through static getters. onCreate
 * must run first, because it publishes the instance that getInstance, getAppContext and getContext
 * return. It then records the locale and starts AppUtils and the effect managers.
 */
package jp.co.draratro.mc.musicpro;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import java.util.Locale;

import org.json.JSONObject;

import jp.co.draratro.mc.musicpro.audio.local.comp.CompManager;
import jp.co.draratro.mc.musicpro.audio.local.equalizer.EqualizerManager;
import jp.co.draratro.mc.musicpro.audio.local.reverb.ReverbManager;
import jp.co.draratro.mc.musicpro.util.AppUtils;

public class MusicProApp extends Application {

  /**
   * Set once in onCreate and read by every static context getter.
   */
  private static MusicProApp instance;

  /**
   * Set by nothing in the app; while false, guests are not sent to the private-space hint.
   */
  public static boolean isGuestUser;

  /**
   * Backs both isHighQualityHidden and isHighQualityDisabled, so the two always agree.
   */
  private static boolean highQualityHidden;
  private static boolean dialogSuppressed;
  private static boolean demoMode;
  private static Locale appLocale;
  private static JSONObject appConfig;
  private static final Helper helper = new Helper();

  private void setInstance(MusicProApp application) {
    instance = application;
  }

  /**
   * Throws until onCreate has run.
   */
  public static MusicProApp getInstance() {
    if (instance == null) {
      throw new NullPointerException("please init application");
    }
    return instance;
  }

  public static Context getAppContext() {
    return getInstance();
  }

  public static Context getContext() {
    return getInstance();
  }

  public static Activity getCurrentActivity() {
    return AppUtils.getActivity();
  }

  public static boolean isHighQualityHidden() {
    return highQualityHidden;
  }

  public static boolean isHighQualityDisabled() {
    return highQualityHidden;
  }

  public static boolean isDialogSuppressed() {
    return dialogSuppressed;
  }

  public static boolean isDemoMode() {
    return demoMode;
  }

  public static Locale getAppLocale() {
    return appLocale;
  }

  public static void setAppLocale(Locale locale) {
    appLocale = locale;
  }

  public static JSONObject getAppConfig() {
    return appConfig;
  }

  public static void setAppConfig(JSONObject config) {
    appConfig = config;
  }

  public static Helper getHelper() {
    return helper;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Published before the init calls below, so anything they reach that calls getInstance finds
    // this object instead of throwing.
    setInstance(this);
    // The first entry of the configuration's locale list is the user's preferred locale;
    // setAppLocale may replace it later.
    appLocale = getResources().getConfiguration().getLocales().get(0);
    AppUtils.init(this);
    // The effect slots that playback and export assign tracks to.
    EqualizerManager.getInstance().initialize();
    CompManager.getInstance().initialize();
    ReverbManager.getInstance().init();
  }

  /**
   * Holds the task a screen leaves pending while it is shown.
   */
  public static final class Helper {
    /**
     * Only stored: each call replaces the previous task, with no queue kept.
     */
    private Runnable pendingTask;

    public void setPendingTask(Runnable task) {
      pendingTask = task;
    }
  }
}
