/*
 * Exposes two native routines that work on FloatBuffers, from the Utility library loaded when the
 * class initializes, through one lazily created shared instance.
 */
package jp.co.draratro.mc.musicpro.audio.local.utility;

import java.nio.FloatBuffer;

public class Utility {

  public native int playDataGain(FloatBuffer in, FloatBuffer out, int size, float gain);


  public native int playDataMix(FloatBuffer[] in, FloatBuffer out, float gain);

  public static Utility getInstance() {
    return Holder.get();
  }

  private static class Holder {

    private static final Utility INSTANCE = new Utility();

    static Utility get() {
      return INSTANCE;
    }
  }

  static {
    System.loadLibrary("Utility");
  }
}
