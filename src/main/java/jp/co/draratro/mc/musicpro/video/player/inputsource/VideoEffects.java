/*
 * Holds the full-screen quad coordinates and the effect presets, each backed by a BaseEffect that
 * can set shader uniforms, rewrite shader source, overwrite vertices and transform bitmaps.
 * EffectPreset forwards its three calls to its effect. The one preset, SIMPLE, leaves everything
 * unchanged.
 */
package jp.co.draratro.mc.musicpro.video.player.inputsource;

import android.graphics.Bitmap;

import jp.co.draratro.mc.musicpro.video.effect.EffectUris;
import jp.co.draratro.mc.musicpro.video.player.effects.EffectStage;

/**
 * Used to manage all available video effects.
 */
public class VideoEffects {
    /**
     * Paired one-to-one with VERTEX_COORDS: the top-left vertex samples (0,1), so the t coordinate
     * runs upward on screen.
     */
    static final float[] TEXTURE_COORDS = new float[]{
            0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f,
    };

    /**
     * Corners in the order top-left, top-right, bottom-left, bottom-right, in normalized device
     * coordinates.
     */
    static final float[] VERTEX_COORDS = new float[]{
            -1f, 1f, 1f, 1f, -1f, -1f, 1f, -1f,
    };
    public enum EffectPreset {
        /**
         * Sets no uniforms, returns the shader as is and keeps the default vertices.
         */
        SIMPLE(new BaseEffect() {
            @Override
            public void applyEffect(int prog, int textureIndex, long currentTime, long duration, float aspect, float progress, int offset, int orientation, EffectUris.UriReader extras, int[] pixelGroup) {

            }

            @Override
            public String transformShader(String sourceShader, int index) {
                return sourceShader;
            }

            @Override
            boolean needsVertexOverwrite() {
                return false;
            }
        });

        private final BaseEffect mEffector;

        EffectPreset(BaseEffect mEffector) {
            this.mEffector = mEffector;
        }

        public void apply(int prog, int textureIndex, long currentTime, long duration, float aspect, float progress, int offset, int orientation, EffectUris.UriReader extras) {
            // The pixelGroup argument is always null here.
            mEffector.applyEffect(prog, textureIndex, currentTime, duration, aspect, progress, offset, orientation, extras, null);
        }

        public String getShaderCodeString(String sourceShader, int index) {
            // The index is passed on unchanged.
            return mEffector.transformShader(sourceShader, index);
        }

        public boolean overwritesVertices() {
            return mEffector.needsVertexOverwrite();
        }
    }

    abstract static class BaseEffect implements EffectStage {
        /**
         * Reorders the four coordinate pairs into a new array for 90, 180 and 270 degrees; any
         * other value returns the same array. With TEXTURE_COORDS, 90 gives (0,0), (0,1), (1,0),
         * (1,1).
         */
        static float[] rotateTexCoords(float[] original, int rotation) {
            if (rotation == 90) {
                return new float[] {
                        original[4], original[5],
                        original[0], original[1],
                        original[6], original[7],
                        original[2], original[3],
                };
            }
            if (rotation == 180) {
                return new float[] {
                        original[6], original[7],
                        original[4], original[5],
                        original[2], original[3],
                        original[0], original[1],
                };
            }
            if (rotation == 270) {
                return new float[] {
                        original[2], original[3],
                        original[6], original[7],
                        original[0], original[1],
                        original[4], original[5],
                };
            }

            return original;
        }

        abstract boolean needsVertexOverwrite();

        @Override
        public Bitmap applyBitmap(Bitmap bitmap, EffectUris.UriReader reader) {
            // Bitmaps pass through unchanged unless a subclass overrides this.
            return bitmap;
        }
    }
}
