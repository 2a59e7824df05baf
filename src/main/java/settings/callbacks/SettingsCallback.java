/*
 * Declares four callbacks, one of which receives a ReverbType setting.
 */
package settings.callbacks;

import jp.co.draratro.mc.musicpro.setting.ReverbType;

public interface SettingsCallback {
  void onPrepare();

  void onStop();

  void onRelease();

  void onSettingChanged(ReverbType reverbType);
}
