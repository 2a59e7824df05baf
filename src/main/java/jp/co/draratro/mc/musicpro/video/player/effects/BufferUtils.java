/*
 * Copies floats into a direct native-order buffer, four bytes each, rewound to position 0 so
 * OpenGL reads from the first value.
 */
package jp.co.draratro.mc.musicpro.video.player.effects;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

class BufferUtils {
    static FloatBuffer toFloatBuffer(float[] coords) {
        ByteBuffer buffer = ByteBuffer.allocateDirect(coords.length * 4);
        buffer.order(ByteOrder.nativeOrder());
        FloatBuffer coordBuffer = buffer.asFloatBuffer();
        coordBuffer.put(coords);
        ((Buffer) coordBuffer).position(0);
        return coordBuffer;
    }
}
