package settings.callbacks;

import android.view.MotionEvent;

import jp.co.draratro.mc.musicpro.data.TempoSettings;
import jp.co.draratro.mc.musicpro.setting.TimeSignature;

/**
 * Touch callbacks get the raw MotionEvent. onPopupDismissed passes the bpm text, its
 * length and the tempo settings together.
 */
public interface ControlListener {
  void onTimeSignatureChanged(TimeSignature timeSignature);

  void onVolumeChanged(int volumePercent);

  void onCountInChanged(int position);

  void onEnabledChanged(boolean enabled);

  void onMuteChanged(boolean muted);

  void onPopupDismissed(String bpmText, int length, TempoSettings item);

  void onRepeatChanged(boolean repeatMode);

  void onDecimalPointPresent(boolean allowFraction);

  void onPause();

  void onReset();

  void onMinusTouch(MotionEvent event);

  void onPlusTouch(MotionEvent event);

  void onBpmEntered(String bpmText, int length);

  void onClear();

  void onEnd();
}
