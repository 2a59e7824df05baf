/*
 * Defines one effect step in three parts: setting GL program parameters for a frame, rewriting
 * shader source for a slot index, and transforming a bitmap.
 */
package jp.co.draratro.mc.musicpro.video.player.effects;

import android.graphics.Bitmap;

import jp.co.draratro.mc.musicpro.video.effect.EffectUris;

public interface EffectStage {
    void applyEffect(int prog, int textureIndex, long currentTime, long duration, float aspect, float progress, int offset, int orientation, EffectUris.UriReader extras, int[] pixelGroup);

    String transformShader(String shader, int index);

    Bitmap applyBitmap(Bitmap bitmap, EffectUris.UriReader extras);
}
