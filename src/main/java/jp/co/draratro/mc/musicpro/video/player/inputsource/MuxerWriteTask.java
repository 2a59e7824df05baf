/*
 * Drains encoded output from a MediaCodec encoder into a MediaMuxer on whichever thread runs it.
 * It loops on dequeueOutputBuffer until the encoder reports its output format, then adds that
 * format as a muxer track. After that it writes each buffer with timestamps rebased on the
 * codec-config buffer's time, capped at maxTimeUs when that is positive, and skips buffers whose
 * time does not exceed the last written one. Interruption, an end-of-stream flag or a null output
 * buffer ends the loop, and onWriteFinished fires even after an exception. setMaxTimeUs and
 * setListener take effect only if called before run.
 */
package jp.co.draratro.mc.musicpro.video.player.inputsource;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.nio.ByteBuffer;

import jp.co.draratro.mc.musicpro.util.LogUtils;

/**
 * MediaMuxer への書き込みをバックグラウンドスレッドで行うタスク。
 * 1. まず出力フォーマット変更を待つ（dequeueOutputBuffer で -2 を受け取る）
 * 2. フォーマット確定後に MediaMuxer へトラックを追加しフレームを順次保存
 * 3. 各タイムスタンプを最大値でクランプする
 */
class MuxerWriteTask implements Runnable {
    private static final long startTimeUs = 0;
    /**
     * Each dequeue waits at most 100 ms, which bounds how long an interrupt can go unnoticed.
     */
    private static final long dequeueTimeoutUs = 100000L;
    private final MediaMuxer muxer;
    private final MediaCodec encoder;
    private MuxerListener listener;
    private long maxTimeUs; // 0 以下ならクランプしない

    public interface MuxerListener {
        void onFormatChanged(MediaFormat mediaFormat);
        void onSampleWritten(long timeUs);
        void onWriteFinished();
    }

    public MuxerWriteTask(MediaMuxer muxer, MediaCodec encoder) {
        this.muxer = muxer;
        this.encoder = encoder;
    }

    /**
     * Returns false only when the thread is interrupted before the format change arrives.
     */
    private boolean waitForFormatChange() {
        // フォーマットが変化するまでループ（dequeueOutputBuffer がタイムアウト時は -1）
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        while (!Thread.currentThread().isInterrupted()) {
            int outputBufferIndex = encoder.dequeueOutputBuffer(bufferInfo, dequeueTimeoutUs);
            if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                return true;
            }
        }
        return false;
    }

    private void writeSamples() {
        boolean formatChanged = waitForFormatChange();
        if (!formatChanged) {
            return;
        }
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        MediaFormat outputFormat = encoder.getOutputFormat();
        int trackIndex = muxer.addTrack(outputFormat);
        if (listener != null) {
            listener.onFormatChanged(outputFormat);
        }
        long bufferTimeUs = 0L;
        // The base time comes from the first codec-config buffer with a non-zero timestamp. The
        // last written time starts at -1 so that a first sample at rebased time 0 passes the
        // increasing check. Example: config at 1,000,000 and a sample at 1,033,333 gives a written
        // time of 33,333.
        long lastUsedBufferTimeUs = -1L;

        while (!Thread.currentThread().isInterrupted()) {
            int outputBufferIndex = encoder.dequeueOutputBuffer(bufferInfo, dequeueTimeoutUs);
            // On a timeout the loop keeps polling unless the thread was interrupted, in which case
            // control falls through to the break.
            if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!Thread.currentThread().isInterrupted()) {
                    continue;
                }
            } else if (outputBufferIndex >= 0){
                if (Thread.currentThread().isInterrupted()) {
                    // An interrupt marks the current buffer as the last one, so it is written with
                    // the end flag.
                    bufferInfo.flags |= MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                }

                ByteBuffer data = encoder.getOutputBuffer(outputBufferIndex);
                if (data == null) {
                    LogUtils.warnWithTag("VideoProjectExport", "mEncoder.getOutputBuffer == null, outputBufferIndex=" + outputBufferIndex);
                } else {
                    // Codec-config buffers are never written to the muxer; they only supply the
                    // base time.
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == MediaCodec.BUFFER_FLAG_CODEC_CONFIG) {
                        if (bufferTimeUs == 0L) {
                            // コーデック設定データの pts を基準時刻として保持
                            bufferTimeUs = bufferInfo.presentationTimeUs;
                        }
                    } else if (lastUsedBufferTimeUs < bufferInfo.presentationTimeUs - bufferTimeUs) {
                        // 以前のタイムスタンプより大きいものだけを採用
                        bufferInfo.presentationTimeUs = bufferInfo.presentationTimeUs - bufferTimeUs;
                        // Example: with maxTimeUs 5,000,000, a rebased time of 5,020,000 is
                        // written as 5,000,000. The increasing check uses the uncapped time, so
                        // later buffers are also written at the cap.
                        if (maxTimeUs > 0 && bufferInfo.presentationTimeUs > maxTimeUs) {
                            // 最大値を超えた場合は最大値に丸める
                            bufferInfo.presentationTimeUs = maxTimeUs;
                        }

                        muxer.writeSampleData(trackIndex, data, bufferInfo);
                        lastUsedBufferTimeUs = bufferInfo.presentationTimeUs;
                        if (listener != null) {
                            listener.onSampleWritten(lastUsedBufferTimeUs);
                        }
                    }

                    encoder.releaseOutputBuffer(outputBufferIndex, false);
                    // Without an interrupt, the loop continues until a buffer carries the end
                    // flag; at that point a zero-size sample is written, stamped maxTimeUs when
                    // positive and otherwise the last written time.
                    if (!Thread.currentThread().isInterrupted()) {
                        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
                            continue;
                        }
                        // 終端：空の終了サンプルを書き出す
                        if (maxTimeUs > 0) {
                            bufferInfo.presentationTimeUs = maxTimeUs;
                        } else {
                            bufferInfo.presentationTimeUs = lastUsedBufferTimeUs;
                        }
                        bufferInfo.size = 0;
                        muxer.writeSampleData(trackIndex, data, bufferInfo);
                    }
                }
            } else {
                // その他の負値は無視して次を待つ
                continue;
            }

            // Reached after an end-of-stream buffer, after an interrupt, or when getOutputBuffer
            // returned null.
            break;
        }
    }

    public void setMaxTimeUs(long maxTimeUs) {
        this.maxTimeUs = maxTimeUs;
    }

    public void setListener(MuxerListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        try {
            LogUtils.debugWithTag("VideoProjectPlayer", "EncodedDataWriteTask Started...");
            writeSamples();
        } catch (Throwable e) {
            LogUtils.errorWithTagAndThrowable("VideoProjectPlayer", "Unexpected fatal error.", e);
        } finally {
            LogUtils.debugWithTag("VideoProjectPlayer", "EncodedDataWriteTask Finished...");
            // Runs in finally, so the listener learns the writer stopped whether it ended
            // normally, was interrupted or threw.
            if (listener != null) {
                // 書き込み終了イベントを呼び出し元に伝達
                listener.onWriteFinished();
            }
        }
    }
}
