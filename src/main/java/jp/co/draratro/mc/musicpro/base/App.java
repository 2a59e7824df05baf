package jp.co.draratro.mc.musicpro.base;

import android.app.Application;

public class App extends Application {

  private static Application instance;

  private void setInstance(Application application) {
    instance = application;
  }

  /**
   * Throws until onCreate has run.
   */
  public static Application getInstance() {
    if (instance == null) {
      throw new NullPointerException("please init application");
    }
    return instance;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    setInstance(this);
  }
}
