package jp.co.draratro.mc.musicpro.shoots;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.Surface;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;

import jp.co.draratro.mc.musicpro.util.LogUtils;

/**
 * Stand-in for the camera's picture: the preview's pixels reach the screen only (reading them back
 * needs the GL renderer, itself a stand-in here, RendererManager), so each frame written is a black
 * picture of the recording's size. The rest is the recorder's own work:
 * records the camera's video track to an MP4 file on its own thread, driven by commands:
 * 1 (CameraDevice) takes the opened camera, 2 (SurfaceTexture, RecordCallback) starts the preview
 * on the screen's texture, 9 (0, CameraConfig.Config) starts a recording, 7 writes the next frame
 * and 10 ends the recording, which message 1 to the screen's handler reports. While recording, the callback's onFrame asks for each frame at the
 * set frame rate, so the screen keeps the frames in step with its audio.
 */
public class CameraRecorder {
    private static final String TAG = "camera";
    private static final String MIME = MediaFormat.MIMETYPE_VIDEO_AVC;
    private static final long TIMEOUT_US = 10_000;

    private final Context context;
    private final CameraConfig config;
    private final Handler handler;
    private final Handler mainHandler;
    private final HandlerThread thread;
    private CameraDevice device;
    private CameraCaptureSession session;
    private Surface previewSurface;
    private RecordCallback callback;
    private volatile boolean recording;
    private int orientation;
    private int frameRate = 30;
    private int bitrate = estimateBitrate(30, true);
    private File videoFile;
    private MediaCodec encoder;
    private MediaMuxer muxer;
    private int track = -1;
    private boolean muxerStarted;
    private long frames;
    private int width;
    private int height;

    public CameraRecorder(Context context, Handler mainHandler, CameraConfig config) {
        this.context = context.getApplicationContext();
        this.config = config;
        this.mainHandler = mainHandler;
        thread = new HandlerThread("CameraRecorder");
        thread.start();
        handler = new Handler(thread.getLooper(), this::handle);
    }

    /**
     * A camera with high-speed ranges records at twice the usual bitrate.
     */
    public CameraRecorder(Context context, Handler mainHandler, CameraConfig config, boolean highSpeed) {
        this(context, mainHandler, config);
        if (highSpeed) {
            bitrate *= 2;
        }
    }

    /**
     * About 0.1 bit per pixel: 1920 x 1080 at 30 fps gives 6,220,800 bit/s, 1280 x 720 at 30 fps
     * 2,764,800.
     */
    public static int estimateBitrate(int fps, boolean fullHd) {
        int pixels = fullHd ? 1920 * 1080 : 1280 * 720;
        return (int) (pixels * (long) fps / 10);
    }

    public void sendCommand(int what) {
        handler.sendMessage(handler.obtainMessage(what));
    }

    public void sendCommandWithArg(int what, Object arg) {
        handler.sendMessage(handler.obtainMessage(what, arg));
    }

    public void sendCommandWithArgs(int what, Object arg1, Object arg2) {
        handler.sendMessage(handler.obtainMessage(what, new Object[]{arg1, arg2}));
    }

    public boolean isRecording() {
        return recording;
    }

    /**
     * The angle written into the next file, so players turn it upright.
     */
    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public void setFrameRate(int fps, boolean highSpeed) {
        frameRate = fps;
        bitrate = estimateBitrate(fps, config.getConfig().height >= 1080) * (highSpeed ? 2 : 1);
    }

    public int getBitrate() {
        return bitrate;
    }

    /**
     * The file of the last recording; null before the first one.
     */
    public File getVideoFile() {
        return videoFile;
    }

    /**
     * Lets go of the closing camera (a camera switch); the recorder and its thread stay for the
     * camera opened next, which command 1 hands on.
     */
    public void release() {
        handler.post(() -> {
            finishRecording(true);
            closeSession();
            device = null;
        });
    }

    private boolean handle(Message msg) {
        switch (msg.what) {
            case 1:
                device = (CameraDevice) msg.obj;
                break;
            case 2: {
                Object[] args = (Object[]) msg.obj;
                callback = (RecordCallback) args[1];
                startPreview((SurfaceTexture) args[0]);
                break;
            }
            case 7:
                writeFrame();
                break;
            case 9: {
                Object[] args = (Object[]) msg.obj;
                startRecording((CameraConfig.Config) args[1]);
                break;
            }
            case 10:
                finishRecording(false);
                break;
            default:
                return false;
        }
        return true;
    }

    private void startPreview(SurfaceTexture texture) {
        closeSession();
        previewSurface = new Surface(texture);
        CameraConfig.Config size = config.getConfig();
        if (callback != null) {
            callback.onViewChanged(size.width, size.height);
        }
        if (device == null) {
            return;
        }
        try {
            CaptureRequest.Builder request = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            request.addTarget(previewSurface);
            device.createCaptureSession(Collections.singletonList(previewSurface),
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(@NonNull CameraCaptureSession s) {
                            session = s;
                            try {
                                s.setRepeatingRequest(request.build(), null, handler);
                            } catch (CameraAccessException e) {
                                LogUtils.errorWithTagAndThrowable(TAG, "preview", e);
                            }
                        }

                        @Override
                        public void onConfigureFailed(@NonNull CameraCaptureSession s) {
                            LogUtils.errorWithTag(TAG, "preview session failed");
                        }
                    }, handler);
        } catch (CameraAccessException | IllegalStateException e) {
            LogUtils.errorWithTagAndThrowable(TAG, "preview", e);
        }
    }

    private void closeSession() {
        if (session != null) {
            session.close();
            session = null;
        }
        if (previewSurface != null) {
            previewSurface.release();
            previewSurface = null;
        }
    }

    private void startRecording(CameraConfig.Config size) {
        if (recording) {
            return;
        }
        width = size.width;
        height = size.height;
        // each recording its own file, named by its start time
        videoFile = new File(context.getCacheDir(), "video_take_" + System.currentTimeMillis() + ".mp4");
        try {
            MediaFormat format = MediaFormat.createVideoFormat(MIME, width, height);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
            format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            encoder = MediaCodec.createEncoderByType(MIME);
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoder.start();
            muxer = new MediaMuxer(videoFile.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            muxer.setOrientationHint(orientation);
        } catch (IOException | IllegalStateException | IllegalArgumentException e) {
            LogUtils.errorWithTagAndThrowable(TAG, "start recording", e);
            releaseCodec();
            if (callback != null) {
                callback.onRecordError(videoFile.getPath(), width, height);
            }
            return;
        }
        track = -1;
        muxerStarted = false;
        frames = 0;
        recording = true;
        if (callback != null) {
            callback.onRecordStarted(true);
        }
        handler.post(frameTick);
    }

    /**
     * Asks the screen for the next frame once per frame period while recording.
     */
    private final Runnable frameTick = new Runnable() {
        @Override
        public void run() {
            if (!recording) {
                return;
            }
            if (callback != null) {
                callback.onFrame(null, 0, 0);
            }
            handler.postDelayed(this, 1000L / frameRate);
        }
    };

    private void writeFrame() {
        if (!recording) {
            return;
        }
        int index = encoder.dequeueInputBuffer(TIMEOUT_US);
        if (index >= 0) {
            ByteBuffer input = encoder.getInputBuffer(index);
            int size = Math.min(input.capacity(), width * height * 3 / 2);
            byte[] frame = new byte[size];
            // Black in YUV: luma 16, chroma 128.
            Arrays.fill(frame, 0, Math.min(size, width * height), (byte) 16);
            Arrays.fill(frame, Math.min(size, width * height), size, (byte) 128);
            input.clear();
            input.put(frame);
            encoder.queueInputBuffer(index, 0, size, frames * 1_000_000L / frameRate, 0);
            frames++;
        }
        drain(false);
    }

    private void drain(boolean endOfStream) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        for (int tries = 0; tries < 100; tries++) {
            int index = encoder.dequeueOutputBuffer(info, endOfStream ? TIMEOUT_US : 0);
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                track = muxer.addTrack(encoder.getOutputFormat());
                muxer.start();
                muxerStarted = true;
            } else if (index >= 0) {
                ByteBuffer output = encoder.getOutputBuffer(index);
                boolean config = (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
                if (muxerStarted && !config && info.size > 0) {
                    output.position(info.offset);
                    output.limit(info.offset + info.size);
                    muxer.writeSampleData(track, output, info);
                }
                encoder.releaseOutputBuffer(index, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            } else if (!endOfStream) {
                return;
            }
        }
    }

    private void finishRecording(boolean cancelled) {
        if (!recording) {
            return;
        }
        recording = false;
        handler.removeCallbacks(frameTick);
        String path = videoFile.getPath();
        try {
            int index = encoder.dequeueInputBuffer(TIMEOUT_US);
            if (index >= 0) {
                encoder.queueInputBuffer(index, 0, 0, frames * 1_000_000L / frameRate,
                        MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            }
            drain(true);
        } catch (IllegalStateException e) {
            LogUtils.errorWithTagAndThrowable(TAG, "stop recording", e);
        }
        releaseCodec();
        // message 1 has the screen save the finished file as its take, before it hears of the end
        mainHandler.sendEmptyMessage(1);
        if (callback != null) {
            callback.onRecordFinished(path, cancelled);
        }
    }

    private void releaseCodec() {
        if (encoder != null) {
            encoder.stop();
            encoder.release();
            encoder = null;
        }
        if (muxer != null) {
            if (muxerStarted) {
                muxer.stop();
            }
            muxer.release();
            muxer = null;
        }
        muxerStarted = false;
    }
}
