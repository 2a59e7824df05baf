package settings.callbacks;

import android.view.MotionEvent;

import jp.co.draratro.mc.musicpro.data.TempoSettings;
import jp.co.draratro.mc.musicpro.setting.TimeSignature;

/**
 * Touch callbacks get the raw MotionEvent. onTrackSelected passes the name, id and tempo settings
 * together.
 */
public interface ControlListener {
  void onTimeSignatureChanged(TimeSignature timeSignature);

  void onVolumeChanged(int volumePercent);

  void onCountInChanged(int position);

  void onEnabledChanged(boolean enabled);

  void onMuteChanged(boolean muted);

  void onTrackSelected(String trackName, int trackId, TempoSettings item);

  void onRepeatChanged(boolean repeatMode);

  void onShuffleChanged(boolean shuffleMode);

  void onPause();

  void onReset();

  void onTouchDown(MotionEvent event);

  void onTouchUp(MotionEvent event);

  void onItemSelected(String itemName, int itemId);

  void onClear();

  void onEnd();
}
