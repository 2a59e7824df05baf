/*
 * Edits one subtitle interval's values and lets the edit be reverted. The edited interval is
 * cloned at construction, while the original is kept by reference. execute writes the clone's
 * content values under its id. redo saves the clone and undo saves the original back through the
 * model.
 */
package jp.co.draratro.mc.musicpro.command.video;

import jp.co.draratro.mc.musicpro.ResourceIds;
import jp.co.draratro.mc.musicpro.data.model.SubtitleTrackEditor;
import jp.co.draratro.mc.musicpro.video.model.SubtitleInterval;

public class ChangeVideoCommand extends VideoCommandBase {
    private final SubtitleInterval original;
    private final SubtitleInterval modified;

    public ChangeVideoCommand(SubtitleTrackEditor model, SubtitleInterval original,
                              SubtitleInterval video) {
        super(model);
        this.original = original;
        this.modified = video.clone();
    }

    @Override
    public void execute() {
        model.updateValues(modified.getId(), modified.toContentValues());
        notifyChanged();
    }

    @Override
    public int getTitleId() {
        // Equal style keys mean only the content changed, so the plain change title is used;
        // different keys give the style-change title.
        return original.renderInfo.getStyleKey().equals(modified.renderInfo.getStyleKey())
                ? ResourceIds.String.command_change_video : ResourceIds.String.command_change_video_style;
    }

    @Override
    public void redo() {
        model.saveItem(modified);
        notifyChanged();
    }

    @Override
    public void undo() {
        model.saveItem(original);
        notifyChanged();
    }

    @Override
    public void notifyChanged() {
        if (callback != null) {
            // Listeners get the original's interval id, meaning the track the interval was on
            // before the edit.
            callback.onTimesChanged(original.getIntervalId());
        }
    }
}
