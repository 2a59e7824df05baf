/*
 * Holds one ReverbMode's native handle and enabled flag for ReverbManager, plus a mode and a
 * parameter array that ReverbManager does not set.
 */
package jp.co.draratro.mc.musicpro.audio.local.reverb;

public class ReverbState {

  private int handle;
  private boolean enabled;
  private ReverbMode mode;
  private float[] params;

  public int getHandle() {
    return handle;
  }

  public ReverbMode getMode() {
    return mode;
  }

  @edu.umd.cs.findbugs.annotations.SuppressFBWarnings("EI_EXPOSE_REP")
  public float[] getParams() {
    return params;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void setHandle(int handle) {
    this.handle = handle;
  }

  public void setMode(ReverbMode mode) {
    this.mode = mode;
  }

  public void setParams(float[] params) {
    // Stores a copy, so later edits to the caller's array do not reach it, but getParams hands out
    // that copy itself. A null argument throws NullPointerException.
    this.params = params.clone();
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }
}
