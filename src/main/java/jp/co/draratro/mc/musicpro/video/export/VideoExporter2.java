/*
 * Runs one video export on the calling thread. run() holds a partial wake lock and calls
 * runExport. Whatever happens, it then releases the codecs, closes the output, clears the
 * MediaStore pending flag, removes leftovers and reports a status to the ExportListener. runExport
 * inserts a pending MediaStore video record and opens its descriptor. It starts an AVC encoder
 * that a VideoSequencerClient feeds through an input surface. If an audio format is set, it also
 * starts an AAC encoder that a FillAudioEncoderTask on the executor fills. An
 * EncoderControllerTask muxes the encoders into MP4. The calling thread renders frames until the
 * sequencer's end, signals end of stream, then waits until the controller calls onFinished.
 */
package jp.co.draratro.mc.musicpro.video.export;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.view.Surface;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import app.errors.ProcessingException;
import app.video.constants.VideoConstants;
import jp.co.draratro.mc.musicpro.MusicProApp;
import jp.co.draratro.mc.musicpro.setting.PreferenceStore;
import jp.co.draratro.mc.musicpro.util.LogUtils;
import jp.co.draratro.mc.musicpro.util.NamedThreadFactory;
import jp.co.draratro.mc.musicpro.util.StorageUtil;
import jp.co.draratro.mc.musicpro.video.interval.BaseTimeInterval;
import jp.co.draratro.mc.musicpro.video.interval.TimeInterval;
import jp.co.draratro.mc.musicpro.video.interval.TimePoint;
import jp.co.draratro.mc.musicpro.video.player.inputsource.AudioResampler;
import jp.co.draratro.mc.musicpro.video.player.inputsource.EncoderControllerTask;
import jp.co.draratro.mc.musicpro.video.player.inputsource.FillAudioEncoderTask;

public class VideoExporter2 implements Runnable, EncoderControllerTask.EncoderFinishedListener {
    /**
     * The wake lock is acquired with this timeout, so it lapses by itself if an export runs longer
     * than ten minutes.
     */
    private static final long LOCK_TIMEOUT_MS = TimeUnit.MINUTES.toMillis(10);
    private static final String TAG = "VideoProjectExport";
    /**
     * Negative values mark failures: -1 when publishing fails, -2 for ProcessingException and -3
     * for IOException. progressListener also overwrites this field with progress values.
     */
    private int resultCode;
    private ExportListener listener;
    private VideoSequencerClient sequencer;
    private SequencerSyncClient audioSequencer;
    private Future<?> audioFuture;
    private Future<?> videoFuture;
    private VideoSequencerClient.SequencerInputCreator videoInputCreator;
    private SequencerSyncClient.TrackSupplier audioInputCreator;
    private MediaFormat audioFormat;
    /**
     * Counted down once, by onFinished from the encoder controller. Because it is never reset, an
     * instance supports one export only.
     */
    private final CountDownLatch finishedLatch;
    /**
     * Gives a 14-digit timestamp, used both for the per-export subfolder and for the display name
     * markPublished sets.
     */
    private final DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
    private final String projectName;

    /**
     * Shared by the video and audio sequencers. Each progress report is stored in resultCode and
     * forwarded to the listener as onPrepared.
     */
    private final ProgressListener progressListener = new ProgressListener() {
        @Override
        public void onProgress(int progress) {
            resultCode = progress;
            if (listener != null) {
                listener.onPrepared();
            }
        }
    };

    public VideoExporter2(String displayName, String projectName) {
        this.displayName = displayName;
        this.projectName = projectName;
        this.finishedLatch = new CountDownLatch(1);
    }

    private ParcelFileDescriptor pfd;
    private final ExecutorService executor;
    private MediaCodec videoCodec;
    private MediaCodec audioCodec;
    private int videoWidth;
    private int videoHeight;
    private int videoBitrate;
    private float frameRate;
    private boolean pending;
    private Uri result_uri;
    private final String displayName;

    {
        // The instance initializer runs before the constructor body. It sets defaults that
        // setVideoParams and setFrameRate can later replace. The cached pool creates threads on
        // demand for the fill and controller tasks.
        this.executor = Executors.newCachedThreadPool(new NamedThreadFactory(this));
        this.pfd = null;
        this.audioFuture = null;
        this.videoFuture = null;
        this.resultCode = 0;
        this.videoWidth = 2160;
        this.videoHeight = 1920;
        this.videoBitrate = VideoConstants.VIDEO_BITRATE;
        this.frameRate = VideoConstants.EXPORT_FPS;
        this.videoCodec = null;
        this.audioCodec = null;
    }

    /**
     * For example, code -2 gives status 5 and -1 gives 4. Any other code gives 0 when a uri exists
     * and 6 when it does not.
     */
    private void notifyListener(int code, Uri uri, String filePath) {
        if (listener != null) {
            // maps the internal result code to the status reported to the listener
            int status;
            if (code == -2) {
                status = 5;
            } else if (code == -1) {
                status = 4;
            } else if (uri != null) {
                status = 0;
            } else {
                status = 6;
            }
            listener.onFinished(status, uri, filePath);
        }
    }

    /**
     * Fallback used by finishPending. It renames the item to the project name, an underscore and a
     * timestamp, and clears IS_PENDING. If that also throws IllegalStateException, it reports
     * failure to the listener directly.
     */
    private void markPublished() {
        try {
            ContentValues values = new ContentValues();
            String dateString = LocalDateTime.now().format(dateFormat);
            values.put(MediaStore.Video.Media.DISPLAY_NAME, projectName + "_" + dateString);
            values.put(MediaStore.Video.Media.IS_PENDING, 0);
            ContentResolver contentResolver = MusicProApp.getAppContext().getContentResolver();
            contentResolver.update(result_uri, values, null, null);
        } catch (IllegalStateException e) {
            resultCode = -1;
            notifyListener(resultCode, null, null);
        }
    }

    /**
     * An IOException on close is only logged, so the rest of the cleanup in run still happens.
     */
    private void closeOutputDescriptor() {
        if (pfd != null) {
            try {
                pfd.close();
            } catch (IOException e) {
                LogUtils.warnWithTag(TAG, e.getMessage());
            }
        }
    }

    /**
     * Throws ProcessingException when no AAC encoder exists, which run turns into result code -2.
     */
    private MediaCodec createAudioCodec(MediaFormat inputFormat) throws ProcessingException, IOException {
        MediaCodecInfo encoderInfo = MediaCodecUtil.findEncoder(MediaFormat.MIMETYPE_AUDIO_AAC);
        if (encoderInfo == null) {
            throw new ProcessingException();
        }

        MediaFormat aacFormat = AudioFormatFactory.toAacFormat(inputFormat);
        return MediaCodecUtil.createEncoder(encoderInfo, aacFormat);
    }

    /**
     * Identity mapping from 0 to audioEndUs, so the audio is as long as the video. For example, a
     * 5,000,000 µs video gets a 5,000,000 µs audio interval.
     */
    private TimeInterval createAudioInterval(long audioEndUs) {
        return new BaseTimeInterval(0, TimePoint.TimeMode.AUDIO_TIME, audioEndUs, TimePoint.TimeMode.AUDIO_TIME) {
            @Override
            public long toSourceTime(long audioTime) {
                return audioTime;
            }

            @Override
            public long toEditedTime(long audioTime) {
                return audioTime;
            }

            @Override
            public long getMappedLength() {
                return getEndPoint().time;
            }
        };
    }

    /**
     * Throws ProcessingException when no AVC encoder exists. The format is built from the given
     * size, bitrate and frame rate.
     */
    private MediaCodec createVideoCodec(int videoWidth, int videoHeight, int videoBitRate, float frameRate) throws ProcessingException, IOException {
        MediaCodecInfo encoderInfo = MediaCodecUtil.findEncoder(MediaFormat.MIMETYPE_VIDEO_AVC);
        if (encoderInfo == null) {
            throw new ProcessingException();
        }

        MediaFormat avcFormat = VideoFormatFactory.createAvcFormat(videoWidth, videoHeight, videoBitRate, frameRate);
        return MediaCodecUtil.createNamedEncoder(encoderInfo, avcFormat);
    }

    /**
     * Cancels with interruption. Nulling the fields keeps a later call from cancelling the same
     * future again.
     */
    private void cancelFutures() {
        if (videoFuture != null) {
            videoFuture.cancel(true);
            videoFuture = null;
        }
        if (audioFuture != null) {
            audioFuture.cancel(true);
            audioFuture = null;
        }
    }

    /**
     * Returns null when there is no uri (run clears it after a failed or interrupted export), when
     * no row matches, or when the DATA column is absent.
     */
    private String queryFilePath() {
        String filePath = null;
        if (result_uri == null) {
            return null;
        }
        String[] projection = {MediaStore.MediaColumns.DATA};
        ContentResolver contentResolver = MusicProApp.getAppContext().getContentResolver();
        try (Cursor cursor = contentResolver.query(result_uri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToNext()) {
                int columnIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                if (columnIndex >= 0) {
                    filePath = cursor.getString(columnIndex);
                }
            }
        }
        return filePath;
    }

    /**
     * For example, project "Song" gives Movies/MusicPro/Song/ followed by a 14-digit timestamp
     * folder, so exports in different seconds never share a folder.
     */
    private String buildRelativePath() {
        String subFolder = LocalDateTime.now().format(dateFormat);
        return Environment.DIRECTORY_MOVIES + "/MusicPro/" + projectName + '/' + subFolder + '/';
    }

    private Uri insertMediaRecord(ContentResolver contentResolver, String fileName) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DISPLAY_NAME, fileName);
        values.put(MediaStore.Video.Media.MIME_TYPE, VideoConstants.MIME_VIDEO_MP4);
        values.put(MediaStore.Video.Media.RELATIVE_PATH, buildRelativePath());
        // The record stays pending, and so hidden from other apps, until finishPending or
        // markPublished sets the flag back to 0.
        values.put(MediaStore.Video.Media.IS_PENDING, 1);

        Uri collection = StorageUtil.getVideoContentUri(isExternalVolume());
        LogUtils.debugWithTag(TAG, "result uri=" + collection);
        return contentResolver.insert(collection, values);
    }

    /**
     * Returns false when the insert gives no uri or the descriptor cannot be opened. pending is
     * set as soon as a record exists, so finishPending still clears it when opening fails.
     */
    private boolean openOutput(String fileName) {
        ContentResolver contentResolver = MusicProApp.getAppContext().getContentResolver();
        try {
            result_uri = insertMediaRecord(contentResolver, fileName);
            if (result_uri != null) {
                pending = true;
                pfd = contentResolver.openFileDescriptor(result_uri, "rw", null);
            }
        } catch (FileNotFoundException e) {
            LogUtils.errorWithTagAndThrowable(TAG, "openFileDescriptor failed.", e);
            return false;
        }

        if (pfd == null) {
            LogUtils.errorWithTag(TAG, "openFileDescriptor fd is null.");
            return false;
        }
        return true;
    }

    /**
     * stop runs before release. runExport nulls both fields before signalling end of stream and on
     * every return, so this only touches codecs when runExport threw before reaching that point.
     */
    private void releaseCodecs() {
        if (videoCodec != null) {
            videoCodec.stop();
            videoCodec.release();
            videoCodec = null;
        }
        if (audioCodec != null) {
            audioCodec.stop();
            audioCodec.release();
            audioCodec = null;
        }
    }

    /**
     * Runs at most once per export, because pending is reset whether or not the update succeeds.
     * An IllegalArgumentException is only logged, while an IllegalStateException falls back to
     * markPublished.
     */
    private void finishPending() {
        if (pending) {
            ContentResolver contentResolver;
            if (result_uri != null) {
                try {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Video.Media.IS_PENDING, 0);

                    contentResolver = MusicProApp.getAppContext().getContentResolver();
                    contentResolver.update(result_uri, values, null, null);
                } catch (IllegalArgumentException e) {
                    LogUtils.errorWithTagAndThrowable(TAG, "Failed update item: " + result_uri, e);
                } catch (IllegalStateException e) {
                    LogUtils.errorWithTag(TAG, "Failed update exception: " + e);
                    markPublished();
                }
            }
            pending = false;
        }
    }


    /**
     * When deleteOutput is true, the output record is removed first. Then it takes only the first
     * video row whose DATA contains "temp" and deletes the files in that row's directory whose
     * names start with ".pending".
     */
    private void cleanupPendingFiles(boolean deleteOutput) {
        ContentResolver contentResolver = MusicProApp.getAppContext().getContentResolver();
        if (deleteOutput && result_uri != null) {
            contentResolver.delete(result_uri, null);
        }

        String[] projection = new String[]{
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DATA
        };
        String selection = MediaStore.Video.Media.DATA + " like ?";
        String temp = "%temp%";
        String[] selectionArgs = {temp};
        try (Cursor fileCursor = contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null)) {
            if (fileCursor != null && fileCursor.moveToNext()) {
                String filePath = fileCursor.getString(fileCursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
                File file = new File(filePath);
                File parentDir = file.getParentFile();
                File[] children = (parentDir != null && parentDir.exists() && parentDir.isDirectory()) ? parentDir.listFiles() : null;
                if (children != null) {
                    for (File nameFile : children) {
                        if (nameFile.getName().startsWith(".pending")) {
                            nameFile.delete();
                        }
                    }
                }
            }
        }
    }


    /**
     * True only when the stored save position equals 2001. This selects which video collection
     * insertMediaRecord writes to.
     */
    private boolean isExternalVolume() {
        Context context = MusicProApp.getAppContext();
        PreferenceStore preferenceStore = new PreferenceStore(context);
        int settingSavedPath = preferenceStore.getExportSavePosition();
        return settingSavedPath == 2001;
    }

    /**
     * Called by the EncoderControllerTask this object registers with; it releases the wait near
     * the end of runExport.
     */
    @Override
    public void onFinished() {
        finishedLatch.countDown();
    }

    /**
     * Returns true when the export was interrupted or the output could not be opened, and run then
     * deletes the output. Throws IllegalStateException unless both input creators were set.
     */
    protected boolean runExport() throws ProcessingException, IOException, IllegalStateException {
        if (audioInputCreator == null || videoInputCreator == null) {
            throw new IllegalStateException("Both Audio/Video SequencerInputCreator must be set");
        }
        // Returning true here makes run delete any inserted record and clear result_uri, so the
        // listener gets status 6 unless a negative code was set.
        if (!openOutput(displayName)) {
            return true;
        }

        boolean interrupted = false;
        try {
            List<MediaCodec> codecs = new ArrayList<>();
            videoCodec = createVideoCodec(videoWidth, videoHeight, videoBitrate, frameRate);
            AtomicReference<Surface> surfaceRef = new AtomicReference<>();
            // MediaCodec requires the input surface to be created after configuration and before
            // start. The AtomicReference shares the surface with the controller task.
            surfaceRef.set(videoCodec.createInputSurface());
            MediaCodecUtil.startCodec(videoCodec);
            codecs.add(videoCodec);

            // Thread.interrupted clears the flag. The interrupt is recorded here and acted on only
            // after both tasks are submitted, so the catch below can cancel them.
            interrupted |= Thread.interrupted();
            // Building the client calls the video input creator, which produces the segments and
            // fixes the start and end times.
            sequencer = new VideoSequencerClient(surfaceRef.get(), videoInputCreator,
                    progressListener, videoWidth, videoHeight,
                    frameRate, 0);

            // This is a duration (end minus start), not an absolute time. It sets both the audio
            // interval length and the controller's max time.
            long videoEndUs = sequencer.getDurationUs();
            // Stays null for a video-only export, and the controller receives that null.
            CountDownLatch audioFinishedLatch = null;

            if (audioFormat != null) {
                audioFinishedLatch = new CountDownLatch(1);
                audioCodec = createAudioCodec(audioFormat);
                MediaCodecUtil.startCodec(audioCodec);
                codecs.add(audioCodec);

                FillAudioEncoderTask fillTask = new FillAudioEncoderTask(audioCodec,
                        createAudioInterval(videoEndUs),
                        new AudioResampler(),
                        audioFormat,
                        null,
                        audioFinishedLatch);
                // Connects the audio input creator to the fill task. It is started only after the
                // video sequencer is prepared.
                audioSequencer = new SequencerSyncClient(audioInputCreator, fillTask, progressListener);
                audioFuture = executor.submit(fillTask);
            }
            // The muxer writes to the MediaStore descriptor. codecs holds the video encoder first,
            // then the audio encoder when present.
            EncoderControllerTask encodingTask = new EncoderControllerTask(
                    MediaCodecUtil.createMuxer(pfd.getFileDescriptor(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4),
                    codecs, audioFinishedLatch, surfaceRef);
            encodingTask.setListener(this);
            // Limits the controller to the video duration.
            encodingTask.setMaxTimeUs(videoEndUs);
            videoFuture = executor.submit(encodingTask);

            sequencer.prepare();
            if (audioSequencer != null) {
                audioSequencer.start();
            }

            // Throwing here reaches the catch below, which cancels both submitted tasks.
            if (interrupted) {
                throw new InterruptedException("InterruptedException");
            }

            // Each advanceFrame blocks until the sequencer posts a frame token, renders at the
            // current time and moves on one frame. Progress is reported before rendering, as time
            // elapsed since the start.
            while (sequencer.getCurrentUs() < sequencer.getEndUs()) {
                if (listener != null) {
                    listener.onProgress(videoEndUs, sequencer.getElapsedUs());
                }
                sequencer.advanceFrame();
            }
            sequencer.advanceFrame();
            // the frame at the end is rendered too: the whole clip is done
            if (listener != null) {
                listener.onProgress(videoEndUs, videoEndUs);
            }

        } catch (InterruptedException e) {
            // Reached on an interruption while waiting for a frame, or on the deferred flag. End
            // of stream and the wait below are then skipped.
            LogUtils.debugWithTag(TAG, "Got interruption.");
            cancelFutures();
            interrupted = true;
        }

        // End of stream lets the controller drain and call onFinished. The fields are nulled first
        // so releaseCodecs does not stop these codecs, which the controller releases even when it
        // failed early and this call throws.
        if (!interrupted && videoCodec != null) {
            MediaCodec encodingCodec = videoCodec;
            videoCodec = null;
            audioCodec = null;
            encodingCodec.signalEndOfInputStream();
        }

        // wait until the encoder task reports that it has finished
        try {
            // Skipped after an interruption because end of stream was never signalled.
            if (!interrupted) {
                finishedLatch.await();
            }
        } catch (InterruptedException e) {
            LogUtils.debugWithTag(TAG, "Got interruption.");
            interrupted = true;

        }

        // Cleared on every path, so releaseCodecs in run never stops these codecs after this
        // method returns.
        videoCodec = null;
        audioCodec = null;

        return interrupted;
    }

    @Override
    public void run() {
        LogUtils.debugWithTag(TAG, "VideoSaver Start...");
        Context context = MusicProApp.getAppContext();
        PowerManager.WakeLock wakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE))
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, context.getPackageName());
        // stays true when the export fails, so that the incomplete output is deleted
        boolean interrupted = true;
        try {
            wakeLock.acquire(LOCK_TIMEOUT_MS);
            interrupted = runExport();
        } catch (ProcessingException e) {
            LogUtils.errorWithThrowable(TAG, e);
            // Mapped to listener status 5. Code -3 has no dedicated status and falls through to
            // the uri check.
            resultCode = -2;
        } catch (IOException e) {
            LogUtils.errorWithThrowable(TAG, e);
            resultCode = -3;
        } catch (Throwable e) {
            LogUtils.errorWithTagAndThrowable(TAG, "Unexpected fatal error.", e);
        } finally {
            LogUtils.debugWithTag(TAG, "VideoSaver complete; shutting down...");
            // Cleanup order: codecs, then the descriptor, then the pending flag, then leftovers.
            // The output record is deleted only when the export was interrupted or failed.
            releaseCodecs();
            closeOutputDescriptor();
            finishPending();
            cleanupPendingFiles(interrupted);
            if (interrupted) {
                // Without a uri, queryFilePath returns null and the listener gets no location.
                result_uri = null;
            }
            if (sequencer != null) {
                sequencer.release();
                sequencer = null;
            }
            if (audioSequencer != null) {
                audioSequencer.shutdown();
                audioSequencer = null;
            }
            // The executor is assigned in the initializer and so is never null here. shutdown lets
            // running tasks end but accepts no new ones.
            if (executor != null) {
                executor.shutdown();
            }
            LogUtils.debugWithTag(TAG, "VideoSaver Finish...");
            // Reported only after every release step, with the file path read back from
            // MediaStore.
            notifyListener(resultCode, result_uri, queryFilePath());
            wakeLock.release();
        }
    }

    /**
     * Leaving this null makes the export video-only.
     */
    public void setAudioFormat(MediaFormat audioFormat) {
        this.audioFormat = audioFormat;
    }

    public void setAudioInputCreator(SequencerSyncClient.TrackSupplier audioInputCreator) {
        this.audioInputCreator = audioInputCreator;
    }

    public void setFrameRate(float frameRate) {
        this.frameRate = frameRate;
    }

    public void setListener(ExportListener listener) {
        this.listener = listener;
    }

    public void setVideoInputCreator(VideoSequencerClient.SequencerInputCreator videoInputCreator) {
        this.videoInputCreator = videoInputCreator;
    }

    /**
     * Must be called before run. The factory calls it only when all the values are nonzero.
     */
    public void setVideoParams(int videoWidth, int videoHeight, int videoBitRate) {
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        this.videoBitrate = videoBitRate;
    }
}
