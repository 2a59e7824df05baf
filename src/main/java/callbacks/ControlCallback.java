package callbacks;

/**
 * Told by CountdownPopup when its count-in countdown has ended (the popup dismissed itself).
 */
public interface ControlCallback {
  void onLoadingEnded();
}
