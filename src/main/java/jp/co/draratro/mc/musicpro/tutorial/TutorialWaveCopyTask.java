/*
 * Copies one bundled tutorial audio asset into the current project's storage on an AsyncTask
 * worker thread, with the integer type picking the asset name, the destination and how it is
 * written. Types 0, 1 and 4 write into the Track folder and convert the 16-bit samples to float,
 * keeping the 44-byte header. Types 2, 3 and 5 copy their .wave assets byte for byte into a
 * Tutorial folder. A destination that already exists is not rewritten. The static project id set
 * by the constructor is also what getTrackWaveFile reads.
 */
package jp.co.draratro.mc.musicpro.tutorial;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteOrder;
import java.util.Arrays;

import jp.co.draratro.mc.musicpro.library.MusicLibraryUtil;
import jp.co.draratro.mc.musicpro.setting.PcmBitDepth;
import jp.co.draratro.mc.musicpro.util.PcmConverter;
import jp.co.draratro.mc.musicpro.util.LogUtils;

/**
 * AsyncTask which is used to handle time-consumption task extract Tutorial wave file from assets.
 */
public class TutorialWaveCopyTask extends AsyncTask<Context, Void, Boolean> {

    private static final String logTag = "TutorialWaveDataTask";
    /**
     * Selects the asset and mode in doInBackground; only 0 to 5 are handled, and any other value
     * ends the task without copying.
     */
    private int fileType;
    private WaveCopyListener listener;
    /**
     * Static and overwritten by every constructor call, so getTrackWaveFile resolves against the
     * most recently constructed task's project.
     */
    private static long projectId;

    /**
     * Every call in this class passes true for isWavGet; a failed copy is reported only through
     * the task's Boolean result, never through this callback.
     */
    public interface WaveCopyListener {
        void onWaveCopied(boolean isWavGet, File waveFile);
    }

    /**
     * Constructor of TutorialWaveCopyTask.
     *
     * @param projectId the id of the current project
     * @param type    the type of wave file required, can be converted to wave file or raw pcm
     * @param listener WaveCopyListener, the callback to inform Tutorial UI whether wave file is extracted from assets folder
     */
    public TutorialWaveCopyTask(long projectId, int type, WaveCopyListener listener) {
        this.fileType = type;
        TutorialWaveCopyTask.projectId = projectId;
        this.listener = listener;
    }

    /**
     * Logs and swallows the close error so the finally block in doInBackground cannot throw and
     * replace the already chosen result; a null stream from a failed open is skipped.
     */
    private void closeInputStream(InputStream is) {
        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
                LogUtils.errorWithTagAndThrowable(logTag, "Failed to close stream.", e);
            }
        }
    }

    private void closeOutputStream(OutputStream outputStream) {
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException e) {
                LogUtils.errorWithTagAndThrowable(logTag, "Failed to close stream.", e);
            }
        }
    }

    /**
     * The first branch is used by types 2, 3 and 5, the second by types 0, 1 and 4.
     */
    private void copyWaveData(boolean isJustCopyData, InputStream is, OutputStream outputStream, File waveFile) throws IOException {

        if (isJustCopyData) {
            //copy wav file directly if no conversion required
            byte[] audioBuffer = new byte[1024];
            // read returns how many bytes it filled, so only that many are written and a short
            // last read adds no stale bytes.
            while (true) {
                int length = is.read(audioBuffer);
                if (length == -1) {
                    break;
                }
                outputStream.write(audioBuffer, 0, length);
            }
        } else {
            //read the wav header
            byte[] headerBuffer = new byte[44];
            // The first 44 bytes are treated as the header and passed through unconverted, so only
            // the bytes after them are converted as sample data.
            is.read(headerBuffer);
            //write the wav header unchanged
            outputStream.write(headerBuffer);
            //convert the 16 bit pcm data to float and write it to output file
            byte[] pcm_data = new byte[1024];
            int readLength;
            while ((readLength = is.read(pcm_data)) != -1) {
                // A full 1024-byte read reuses the buffer, while a short one, for example 300
                // bytes at the end, is trimmed to 300 bytes so the leftover tail of the previous
                // read is not converted.
                byte[] chunk = readLength == pcm_data.length ? pcm_data : Arrays.copyOf(pcm_data, readLength);
                byte[] conPcm = PcmConverter.convertPcm(chunk, PcmBitDepth.PCM_16, PcmBitDepth.PCM_FLOAT, 1.0f, ByteOrder.LITTLE_ENDIAN);
                outputStream.write(conPcm);
            }
        }

        // Runs on the worker thread after all data is written but before doInBackground closes the
        // streams in its finally block.
        listener.onWaveCopied(true, waveFile);
    }

    /**
     * Get the wave file from track folder.
     *
     * @param fileName the name of required audio file
     * @return the file in the tutorial folder of the track, it may not exist
     */
    public static File getTrackWaveFile(String fileName) {
        // Uses the static project id, so the result depends on which task was constructed last.
        File file = new File(MusicLibraryUtil.getTrackRootDir(projectId) + "/Tutorial/" + fileName);
        LogUtils.info("TutorialWaveDataTask getTrackWaveFile  " + file.getPath());
        return file;
    }

    @Override
    protected Boolean doInBackground(Context... params) {

        // Needs at least one Context, which supplies the asset manager.
        Context context = params[0];
        AssetManager assetManager = context.getAssets();
        InputStream is = null;
        FileOutputStream outputStream = null;
        // Type 0 keeps this default asset name; the other cases replace it.
        String assetsFileName = "Tutorial_Audio.wav";
        File waveFile;
        // Stays true for the .wave types 2, 3 and 5, and is cleared by the types that need
        // conversion.
        boolean isJustCopyData = true;

        //wav tracks are converted to float pcm keeping the wav header, .wave files are copied as they are
        File outputFolder =  new File(MusicLibraryUtil.getTrackRootDir(projectId) + "/Tutorial/");
        // The Tutorial folder is created only for types above 1, since only those write into it;
        // type 4 also creates it although it writes into the Track folder.
        if(!outputFolder.exists() && fileType > 1) {
            LogUtils.info("TutorialWaveDataTask  create wave data folder ");
            outputFolder.mkdirs();
        }


        // getTrackDir makes the Track folder that types 0, 1 and 4 write into when it is missing.
        String trackRootPath = MusicLibraryUtil.getTrackDir(projectId).getParent();
        switch (fileType) {
            case 0:
                waveFile = new File(trackRootPath + "/Track/Tutorial_Audio.wav");
                if (waveFile.exists()) {
                    LogUtils.info("TutorialWaveDataTask  wav file already get at: " + waveFile.getPath());
                    listener.onWaveCopied(true, waveFile);
                    return true;
                }
                isJustCopyData = false;
                break;
            case 1:
                assetsFileName = "Tutorial_Tuned_Vocal.wav";
                waveFile = new File(trackRootPath + TutorialConstants.TUNED_VOCAL_TRACK_PATH);
                if (waveFile.exists()) {
                    LogUtils.info("TutorialWaveDataTask  wav file already get at: " + waveFile.getPath());
                    listener.onWaveCopied(true, waveFile);
                    return true;
                }
                isJustCopyData = false;
                break;
            case 2:
                assetsFileName = "Tutorial_Audio.wav.wave";
                waveFile = new File(outputFolder.getPath() + "/Tutorial_Audio.wav.wave");
                LogUtils.info( "TutorialWaveDataTask deal wave file  " + waveFile);
                // Unlike types 0, 1 and 4, an existing .wave file returns without calling the
                // listener.
                if (waveFile.exists()) {
                    LogUtils.info("TutorialWaveDataTask  wave file already get at: " + waveFile.getPath());
                    return true;
                }
                break;
            case 3:
                assetsFileName = "Tutorial_Tuned_VOCAL.wav.wave";
                waveFile = new File(outputFolder.getPath() + "/Tutorial_Tuned_VOCAL.wav.wave");
                LogUtils.info( "TutorialWaveDataTask deal wave file  " + waveFile);
                if (waveFile.exists()) {
                    LogUtils.info("TutorialWaveDataTask  wave file already get at: " + waveFile.getPath());
                    return true;
                }
                break;
            case 4:
                assetsFileName = "Tutorial_Tuned_Guitar.wav";
                waveFile = new File(trackRootPath + TutorialConstants.TUNED_GUITAR_TRACK_PATH);
                if (waveFile.exists()) {
                    LogUtils.info("TutorialWaveDataTask  wav file already get at: " + waveFile.getPath());
                    listener.onWaveCopied(true, waveFile);
                    return true;
                }
                isJustCopyData = false;
                break;
            case 5:
                assetsFileName = "Tutorial_Tuned_Guitar.wav.wave";
                waveFile = new File(outputFolder.getPath() + "/Tutorial_Tuned_Guitar.wav.wave");
                LogUtils.info( "TutorialWaveDataTask deal wave file  " + waveFile);
                if (waveFile.exists()) {
                    LogUtils.info("TutorialWaveDataTask  wave file already get at: " + waveFile.getPath());
                    return true;
                }
                break;
            default:

                LogUtils.error( "TutorialWaveDataTask unknown mFileType " + fileType);
                isJustCopyData = false;
                waveFile = null;
        }

        // Reached only by an unknown type; the task still reports TRUE and the listener is not
        // called.
        if (waveFile == null) {
            LogUtils.error( "TutorialWaveDataTask outFile=null " + fileType);
            return Boolean.TRUE;
        }

        // If the asset cannot be opened, outputStream is still null, which closeOutputStream
        // accepts.
        try {
            is = assetManager.open(assetsFileName);
            outputStream = new FileOutputStream(waveFile);

            LogUtils.info("TutorialWaveDataTask  save wave file to: " + waveFile.getPath());

            copyWaveData(isJustCopyData, is, outputStream, waveFile);
            return Boolean.TRUE;
        } catch (IOException e) {
            LogUtils.errorWithTagAndThrowable(logTag, "  Failed to copy asset file: " + assetsFileName, e);
            return Boolean.FALSE;
        } finally {
            closeInputStream(is);
            closeOutputStream(outputStream);
        }
    }
}
