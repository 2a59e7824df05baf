/*
 * Exports the given projects' mixed audio to a WAV file named by the current time in milliseconds,
 * in the external cache directory, and passes progress on to an ExportListener. exportVideo reuses
 * or creates an AudioExporter and requests a stereo, float, mixed export. It treats progress 100
 * as completion. cancel stops a running export and drops the exporter, so the next export creates
 * a new one.
 */
package jp.co.draratro.mc.musicpro.util;

import java.io.File;
import java.io.IOException;
import java.util.List;

import jp.co.draratro.mc.musicpro.data.Project;
import jp.co.draratro.mc.musicpro.data.ProjectManager;
import jp.co.draratro.mc.musicpro.setting.ChannelMode;
import jp.co.draratro.mc.musicpro.setting.MixMode;
import jp.co.draratro.mc.musicpro.setting.PcmBitDepth;

public class VideoProjectExport {

  private static final int EXPORT_MODE = 1;
  private AudioExporter exporter;
  /**
   * Set true on an IOException and on completion. It is cleared at the start of each exportVideo
   * call and makes cancel do nothing while it is true.
   */
  private boolean failed;
  private ExportListener listener;

  public void cancel() {
    if (this.exporter == null || this.failed) {
      return;
    }
    LogUtils.debugWithTag("VideoProjectExport", "Cancel the video's audio export progress");
    this.exporter.cancelExport();
    this.exporter = null;
  }

  public void exportVideo(List<Project> list, float masterVolume) {
    try {
      this.failed = false;
      if (this.exporter == null) {
        this.exporter = new AudioExporter();
      }
      File file = new File(AppUtils.getAppContext().getExternalCacheDir(), System.currentTimeMillis() + ".wav");
      // createNewFile returns false when the file already exists, and the export goes ahead either
      // way.
      if (file.createNewFile()) {
        LogUtils.debug("targetFile created successful: " + file.getAbsolutePath());
      }
      this.exporter.setOutputDir(file);
      this.exporter.export(list, masterVolume, MixMode.MIX, ChannelMode.CHANNEL_STEREO, ProjectManager.getInstance().getProjectName(), PcmBitDepth.PCM_FLOAT, new jp.co.draratro.mc.musicpro.format.WavExporter.ProgressListener() {
        @Override
        public void onProgress(int progress) {
          // With no listener set, progress and completion are both dropped, and failed stays false
          // at 100.
          if (listener != null) {
            listener.onProgress(progress);
            // Progress 100 counts as completion. Setting failed here also makes cancel() return
            // early until the next export starts.
            if (progress == 100) {
              failed = true;
              listener.onExported(file.getAbsolutePath());
            }
          }
        }
      }, 1);
    } catch (IOException e) {
      LogUtils.errorWithTagAndThrowable("VideoProjectExport", "exported failed", e);
      // onFailed is reached only for an IOException in this try block, such as when creating the
      // file fails.
      this.failed = true;
      ExportListener exportListener = this.listener;
      if (exportListener != null) {
        exportListener.onFailed();
      }
    }
  }

  public void setListener(ExportListener exportListener) {
    this.listener = exportListener;
  }

  public interface ExportListener {
    void onProgress(int progress);

    void onFailed();

    void onExported(String path);
  }
}
