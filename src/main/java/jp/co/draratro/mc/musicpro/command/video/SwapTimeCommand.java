/*
 * Moves one subtitle interval to another interval's start time and, when the track ids differ,
 * onto that interval's track. first is the interval being moved; second, cloned at construction,
 * holds the target track and start time. execute writes second's values. redo finds first's id in
 * first's track and moves it to second's position; undo finds it in second's track and moves it
 * back to first's. Each path ends with updateValues on the item it found.
 */
package jp.co.draratro.mc.musicpro.command.video;

import jp.co.draratro.mc.musicpro.ResourceIds;
import jp.co.draratro.mc.musicpro.data.model.SubtitleTrackEditor;
import jp.co.draratro.mc.musicpro.video.model.SubtitleInterval;
import jp.co.draratro.mc.musicpro.video.model.SubtitleTrack;

public class SwapTimeCommand extends VideoCommandBase {
    private SubtitleInterval first;
    private SubtitleInterval second;

    public SwapTimeCommand(SubtitleTrackEditor model, SubtitleInterval first,
                           SubtitleInterval second) {
        super(model);
        this.first = first;
        this.second = second.clone();
    }

    @Override
    public void execute() {
        model.updateValues(second.getId(), second.toContentValues());
        notifyChanged();
    }

    @Override
    public int getTitleId() {
        return ResourceIds.String.command_move;
    }

    @Override
    public void redo() {
        // redo works on the live item found by first's id, not on the stored objects, so the track
        // list and the saved values change together.
        long trackId1 = first.getIntervalId();
        long trackId2 = second.getIntervalId();
        SubtitleTrack track1 = model.findTrackById(trackId1);
        SubtitleInterval copy = null;

        // When the track ids differ, the item leaves track1's subtitle list and joins track2 with
        // the new start time; when they match, only the start time changes.
        if (trackId1 != trackId2) {
            SubtitleTrack track2 = model.findTrackById(trackId2);
            copy = model.findItemById(track1, first.getId());
            // If the item is not in track1, redo returns early without updating or notifying.
            if (copy == null) {
                return;
            }
            copy.setIntervalId(trackId2);
            copy.setStartTimeMs(second.getStartTimeMs());
            track1.getSubtitles().remove(copy);
            track2.addSubtitle(copy);
        } else {
            copy = model.findItemById(track1, first.getId());
            if (copy == null) {
                return;
            }
            copy.setStartTimeMs(second.getStartTimeMs());
        }
        model.updateValues(copy.getId(), copy.toContentValues());
        notifyChanged();
    }

    @Override
    public void undo() {
        long trackId1 = first.getIntervalId();
        long trackId2 = second.getIntervalId();
        SubtitleTrack track1 = model.findTrackById(trackId1);
        SubtitleInterval copy = null;

        if (trackId1 != trackId2) {
            SubtitleTrack track2 = model.findTrackById(trackId2);
            // undo looks in track2, because a cross-track redo left the item there.
            copy = model.findItemById(track2, first.getId());
            if (copy == null) {
                return;
            }
            copy.setIntervalId(trackId1);
            // For example, an item at 1000 ms on track 1 that redo moved to 5000 ms on track 2
            // goes back to track 1 at 1000 ms.
            copy.setStartTimeMs(first.getStartTimeMs());
            track2.getSubtitles().remove(copy);
            track1.addSubtitle(copy);
        } else {
            copy = model.findItemById(track1, first.getId());
            if (copy == null) {
                return;
            }
            copy.setStartTimeMs(first.getStartTimeMs());
        }

        model.updateValues(copy.getId(), copy.toContentValues());
        notifyChanged();
    }

    @Override
    public void notifyChanged() {
        if (callback != null) {
            callback.onTimesChanged();
        }
    }
}
