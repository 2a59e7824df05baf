package jp.co.draratro.mc.musicpro.video.player.inputsource;

import android.opengl.GLES20;
import android.opengl.Matrix;

import jp.co.draratro.mc.musicpro.video.effect.EffectUris;

/**
 * Vertex stages of the effect pipeline.
 */
public final class VertexShader {
    private VertexShader() {
    }

    public enum EffectPreset {
        /**
         * Leaves the template's code as it is and draws the frame unmoved: u_Matrix is the
         * identity.
         */
        SIMPLE;

        public void apply(int program, int index, long elapsed, long duration, float scale,
                          float progress, int rotationOffset, int orientation,
                          EffectUris.UriReader reader) {
            float[] matrix = new float[16];
            Matrix.setIdentityM(matrix, 0);
            GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "u_Matrix"), 1, false, matrix, 0);
        }

        public boolean overwritesVertices() {
            return false;
        }

        public String getShaderCodeString(String shader, int index) {
            return shader;
        }
    }
}
