/*
 * Defines a full-screen quad as four vertices ordered top-left, top-right, bottom-left,
 * bottom-right, with texture coordinates paired to them index by index, and a helper that rotates
 * the texture mapping by reordering the vertex pairs.
 */
package jp.co.draratro.mc.musicpro.video.player.effects;

class TextureCoords {
    static final float[] textureCoords = new float[]{
            0.f, 1.f,
            1.f, 1.f,
            0.f, 0.f,
            1.f, 0.f,
    };

    static final float[] vertexCoords = new float[]{
            -1.f, 1.f,
            1.f, 1.f,
            -1.f, -1.f,
            1.f, -1.f,
    };

    /**
     * テクスチャ座標を回転させるクラス
     */
    abstract static class TexCoordRotator {
        /**
         * Expects eight floats, one x,y pair per vertex in the quad's order. For 90 each vertex
         * takes another vertex's pair, e.g. vertex 0 gets pair 2 (indices 4 and 5); 180 reverses
         * the pairs so that diagonal corners swap.
         */
        static float[] rotate(float[] texCoords, int degree) {
            float[] rotated;
            if (degree == 90) {
                rotated = new float[]{
                        texCoords[4], texCoords[5],
                        texCoords[0], texCoords[1],
                        texCoords[6], texCoords[7],
                        texCoords[2], texCoords[3],
                };
            } else if (degree == 180) {
                rotated = new float[]{
                        texCoords[6], texCoords[7],
                        texCoords[4], texCoords[5],
                        texCoords[2], texCoords[3],
                        texCoords[0], texCoords[1],
                };
            } else if (degree == 270) {
                rotated = new float[]{
                        texCoords[2], texCoords[3],
                        texCoords[6], texCoords[7],
                        texCoords[0], texCoords[1],
                        texCoords[4], texCoords[5],
                };
            } else {
                // Any other degree, including 0, returns the same array instance rather than a
                // copy.
                rotated = texCoords;
            }
            return rotated;
        }
    }
}
