/*
 * Keeps one native reverb handle per ReverbMode, PLAYER and EXPORT, in a single shared instance.
 * init asks ReverbConvert for a handle for each mode and then notifies the listener. The update,
 * process and clear methods look up the handle and do nothing when the mode has none, which
 * getHandle reports as -1. requestClear only sets a flag, and the next processPlayer call clears
 * the player buffer before it processes. release deinitializes every handle and empties the map,
 * so init must run again before processing resumes.
 */
package jp.co.draratro.mc.musicpro.audio.local.reverb;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.draratro.mc.musicpro.util.LogUtils;

public final class ReverbManager {

  /**
   * Filled only by createState and emptied by release; a missing entry makes getHandle return -1.
   */
  private Map<ReverbMode, ReverbState> states = new HashMap<>();
  private List<ReverbMode> modes = new ArrayList<>();
  private Listener listener;
  public static final int FLAG_1 = 1;
  public static final int FLAG_2 = 2;
  public boolean clearPending = false;

  public interface Listener {

    void onInitialized();
  }

  /**
   * This order, PLAYER then EXPORT, is the order in which init creates handles and release frees
   * them.
   */
  private ReverbManager() {
    modes.add(ReverbMode.PLAYER);
    modes.add(ReverbMode.EXPORT);
  }

  public void setListener(Listener listener) {
    this.listener = listener;
  }

  private void createState(ReverbMode mode, int handle) {
    // A mode that already has a state keeps its original handle; the handle just returned by
    // effectInit is not stored and is deinitialized.
    if (states.get(mode) == null) {
      ReverbState state = new ReverbState();
      state.setHandle(handle);
      states.put(mode, state);
    } else if (handle != -1) {
      ReverbConvert.getInstance().effectDeinit(handle);
    }
  }

  public void init() {
    for (ReverbMode mode : modes) {
      // Whatever effectInit returns is stored, even -1; a mode holding -1 is then skipped by every
      // later update, process, clear and release call.
      createState(mode, ReverbConvert.getInstance().effectInit());
    }
    // Called after both modes have states, on the thread that called init.
    if (listener != null) {
      listener.onInitialized();
    }
  }

  public void setEnabled(ReverbMode mode, boolean enabled) {
    ReverbState state = states.get(mode);
    if (state != null) {
      state.setEnabled(enabled);
    }
  }

  public int getHandle(ReverbMode mode) {
    ReverbState state = states.get(mode);
    if (state == null) {
      return -1;
    }
    return state.getHandle();
  }

  public boolean isEnabled(ReverbMode mode) {
    ReverbState state = states.get(mode);
    if (state == null) {
      return false;
    }
    return state.isEnabled();
  }

  public void updatePlayerParams(int effect) {
    int handle = getHandle(ReverbMode.PLAYER);
    if (handle == -1) {
      return;
    }
    ReverbConvert.getInstance().reverbUpdateParams(handle, effect);
  }

  public void updateExportParams(int effect) {
    int handle = getHandle(ReverbMode.EXPORT);
    if (handle == -1) {
      return;
    }
    ReverbConvert.getInstance().reverbUpdateParams(handle, effect);
  }

  public void processExport(ByteBuffer inb, ByteBuffer outb) {
    int handle = getHandle(ReverbMode.EXPORT);
    if (handle == -1) {
      return;
    }
    ReverbConvert.getInstance().reverbProcess(handle, inb, outb, FLAG_2);
  }

  public void processPlayer(ByteBuffer inb, ByteBuffer outb) {
    // The pending clear runs here, just before processing and on the same thread, instead of
    // inside requestClear.
    if (clearPending) {
      clearBuffer(ReverbMode.PLAYER);
    }
    int handle = getHandle(ReverbMode.PLAYER);
    if (handle == -1) {
      return;
    }
    ReverbConvert.getInstance().reverbProcess(handle, inb, outb, FLAG_2);
  }

  public void requestClear() {
    clearPending = true;
  }

  public void clearBuffer(ReverbMode mode) {
    LogUtils.debug("clearBuffer");
    // The flag is reset even when the mode has no handle, so that request is dropped and not kept
    // for later.
    clearPending = false;
    int handle = getHandle(mode);
    if (handle == -1) {
      return;
    }
    ReverbConvert.getInstance().clearReverbBuffer(handle);
  }

  public void release() {
    for (ReverbMode mode : modes) {
      int handle = getHandle(mode);
      if (handle != -1) {
        ReverbConvert.getInstance().effectDeinit(handle);
      }
    }
    states.clear();
  }

  private static class Holder {

    private static final ReverbManager INSTANCE = new ReverbManager();

    static ReverbManager get() {
      return INSTANCE;
    }
  }

  public static ReverbManager getInstance() {
    return Holder.get();
  }
}
