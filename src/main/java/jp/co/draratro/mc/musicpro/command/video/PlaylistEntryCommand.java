/*
 * Shifts a playlist's clip within an interval editor and records the affected projects before and
 * after, so both states can be restored. execute collects the relevant projects and clones them
 * into oldItems, runs shiftClip, then collects and clones again into newItems. undo and redo save
 * each project of the matching list back through saveInterval and report the playlist's group id.
 * Calling execute more than once appends to both lists.
 */
package jp.co.draratro.mc.musicpro.command.video;

import java.util.ArrayList;
import java.util.List;

import jp.co.draratro.mc.musicpro.ResourceIds;
import jp.co.draratro.mc.musicpro.data.Project;
import jp.co.draratro.mc.musicpro.data.TakeGroup;
import jp.co.draratro.mc.musicpro.data.model.IntervalEditor;
import jp.co.draratro.mc.musicpro.util.LibraryUtils;

public class PlaylistEntryCommand extends IntervalCommandBase {
    private TakeGroup playlist;
    private int index;

    protected List<Project> oldItems;
    protected List<Project> newItems;

    public PlaylistEntryCommand(IntervalEditor model, TakeGroup playlist, int index) {
        super(model);
        this.playlist = playlist;
        this.index = index;

        oldItems = new ArrayList<>();
        newItems = new ArrayList<>();
    }

    private void copyAll(List<Project> target, List<Project> source) {
        for (Project item : source) {
            // Clones each project, so later edits by the model do not alter the recorded state.
            target.add(item.clone());
        }
    }

    /**
     * Finds the playlist's project among the selected intervals by group id. An orchestra project
     * is captured alone; otherwise every non-orchestra interval is captured. If the project is not
     * selected, the list is empty and undo or redo restore nothing.
     */
    private List<Project> collectItems() {
        List<Project> items = new ArrayList<>();
        Project playlistItem = LibraryUtils.findProjectById(model.getSelectedIntervals(), playlist.getGroupId());

        if (playlistItem != null) {
            if (playlistItem.isOrchestra()) {
                items.add(playlistItem);
            } else {
                List<Project> subtitles = model.getIntervals();
                for (Project subtitle : subtitles) {
                    if (!subtitle.isOrchestra()) {
                        items.add(subtitle);
                    }
                }
            }
        }
        return items;
    }

    @Override
    public int getId() {
        // The group id also serves as this command's id, where the base class returns 0.
        return playlist.getGroupId();
    }

    @Override
    public void execute() {
        copyAll(oldItems, collectItems());
        model.shiftClip(playlist, index);
        copyAll(newItems, collectItems());
        notifyChanged();
    }

    @Override
    public int getTitleId() {
        return ResourceIds.String.command_move;
    }

    @Override
    public void redo() {
        for (Project videoItem : newItems) {
            model.saveInterval(videoItem);
        }
        notifyChanged();
    }

    @Override
    public void undo() {
        for (Project videoItem : oldItems) {
            model.saveInterval(videoItem);
        }
        notifyChanged();
    }

    @Override
    public void notifyChanged() {
        if (callback != null) {
            callback.onCommandCompleted(playlist.getGroupId());
        }
    }
}
