/*
 * Base for effect steps driven by one strength value: applyEffect reads it from the extras, maps
 * it through the subclass, clamps it into valueRange and hands it to setParameter. Shader text
 * comes from the fixed implementation and call snippets, and bitmaps pass through unchanged.
 */
package jp.co.draratro.mc.musicpro.video.player.effects;

import android.graphics.Bitmap;
import android.util.Range;

import jp.co.draratro.mc.musicpro.video.effect.EffectStrength;
import jp.co.draratro.mc.musicpro.video.effect.EffectUris;

public abstract class BaseEffect implements EffectStage{
    private String implCode;
    private String callCode;

    private Range<Float> valueRange;

    public BaseEffect(String implCode, String callCode, Range<Float> valueRange) {
        this.implCode = implCode;
        this.callCode = callCode;
        this.valueRange = valueRange;
    }

    @Override
    public void applyEffect(int prog, int textureIndex, long currentTime, long duration, float aspect, float progress, int offset, int orientation, EffectUris.UriReader extras, int[] pixelGroup){
        float val = EffectStrength.readStrength(extras);
        // Clamping comes after mapping, so mapParameter may return any value; with a range of 0 to
        // 1, a mapped 1.5 reaches setParameter as 1.
        setParameter(prog, valueRange.clamp(mapParameter(val)));
    }

    @Override
    public String transformShader(String shader, int index) {
        // Uses implCode at the implementation marker and callCode at the call marker. index is not
        // used.
        return MethodMarkers.ensureCallMethod(MethodMarkers.ensureImplMethod(shader, this.implCode), this.callCode);
    }

    @Override
    public Bitmap applyBitmap(Bitmap bitmap, EffectUris.UriReader extras) {
        return bitmap;
    }

    protected abstract void setParameter(int prog, float val);
    protected abstract float mapParameter(float val);
}
