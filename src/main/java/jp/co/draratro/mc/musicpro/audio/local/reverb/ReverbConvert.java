/*
 * Binds Java to a native reverb library and hands out one shared instance through a lazily
 * initialized holder. effectInit returns an int handle that the other native methods take;
 * ReverbManager treats -1 as no handle and frees handles with effectDeinit.
 */
package jp.co.draratro.mc.musicpro.audio.local.reverb;

import java.nio.ByteBuffer;

public class ReverbConvert {
  public static final int TYPE_1 = 1;
  public static final int TYPE_2 = 2;
  public static final int TYPE_3 = 3;
  public static final int TYPE_4 = 4;
  public static final int TYPE_5 = 5;
  public static final int TYPE_6 = 6;

  public native int effectInit();

  public native int effectDeinit(int handle);

  public native void clearReverbBuffer(int handle);

  public native int reverbProcess(int handle, ByteBuffer in, ByteBuffer out, int mode);

  public native int reverbUpdateParams(int handle, int type);

  public static ReverbConvert getInstance() {
    return Holder.get();
  }

  private static class Holder {

    private static final ReverbConvert INSTANCE = new ReverbConvert();

    static ReverbConvert get() {
      return INSTANCE;
    }
  }

  static {
    // An UnsatisfiedLinkError here propagates out of class initialization, so none of the native
    // methods can be reached.
    System.loadLibrary("Reverb");
  }
}
