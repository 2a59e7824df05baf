/*
 * Single-method callback that turns a chunk of PCM bytes, with its format, buffer info and
 * interval, into new bytes.
 */
package jp.co.draratro.mc.musicpro.video.player.inputsource;

import android.media.MediaCodec;
import android.media.MediaFormat;

import jp.co.draratro.mc.musicpro.video.interval.TimeInterval;

public interface PcmTransformer {
    byte[] transform(byte[] data, MediaFormat format, MediaCodec.BufferInfo backingInfo, TimeInterval intervalInfo);
}
