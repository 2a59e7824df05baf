/*
 * Relays export progress to the editing screen. Each onProgress value is posted to the main
 * handler, where the text and bar are updated unless the fragment's binding is gone. An exact
 * value of 100 ends the export: the exporting flag is cleared, the progress dialog dismissed and
 * the exporter's output file handed to onExportFinished.
 */
package jp.co.draratro.mc.musicpro.ui;

import jp.co.draratro.mc.musicpro.R;
import jp.co.draratro.mc.musicpro.format.WavExporter;
import jp.co.draratro.mc.musicpro.util.MainHandler;

class ProgressCallback extends WavExporter.ProgressListener {
    final AudioEditFragment fragment;

    ProgressCallback(AudioEditFragment aFragment) {
        super();
        fragment = aFragment;
    }

    private void updateProgress(int progress) {
        if (fragment.binding == null) return;
        AudioEditFragment.getProgressText(fragment).setText(fragment.getString(R.string.x2, progress));
        AudioEditFragment.getProgressBar(fragment).setProgress(progress);
        if (progress == 100) {
            AudioEditFragment.setExporting(fragment, false);
            AudioEditFragment.getProgressDialog(fragment).dismissAllowingStateLoss();
            AudioEditFragment.onExportFinished(fragment, AudioEditFragment.getExporter(fragment).getOutputFile());
        }
    }

    @Override
    public void onProgress(int percent10) {
        MainHandler.getInstance().post(() -> updateProgress(percent10));
    }
}
