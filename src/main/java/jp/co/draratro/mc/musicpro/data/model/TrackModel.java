/*
 * Edits the lanes of the open project and keeps stored rows in step with them. Each editing method
 * finds the lane in the list taken from TrackList, lets SegmentEditor apply the clip or segment
 * change, then calls TrackList.updateLaneBounds on that lane. Most return null when the lane is
 * not found. Lane order lives in each project's tempo field: renumberTracks rewrites it as 1-based
 * positions and stores each as the track order number, so every insert or removal here ends with a
 * renumber. mergeTrack inserts an incoming project or rewrites an existing one, both in the list
 * and in the repository.
 */
package jp.co.draratro.mc.musicpro.data.model;

import java.util.ArrayList;
import java.util.List;

import jp.co.draratro.mc.musicpro.base.RepositoryHolder;
import jp.co.draratro.mc.musicpro.data.Project;
import jp.co.draratro.mc.musicpro.data.ProjectStore;
import jp.co.draratro.mc.musicpro.data.Segment;
import jp.co.draratro.mc.musicpro.data.Take;
import jp.co.draratro.mc.musicpro.data.TakeGroup;
import jp.co.draratro.mc.musicpro.util.LibraryUtils;

public class TrackModel extends RepositoryHolder {
    private final TrackList trackList;
    private final SegmentEditor segmentEditor;
    /**
     * Holds the list trackList.getLanes() returned at construction; every lookup, insert and
     * removal below goes through this reference.
     */
    private final List<Project> lanes;

    public TrackModel(ProjectStore projectStore, TrackList trackList, SegmentEditor segmentEditor) {
        super(projectStore);
        this.trackList = trackList;
        this.segmentEditor = segmentEditor;
        this.lanes = trackList.getLanes();
    }

    /**
     * Returns null and leaves everything untouched when no lane has trackId; otherwise pastes the
     * clip into that lane and refreshes its bounds.
     */
    public Project placeClip(TakeGroup clip, int focusedLane, int trackId) {
        Project track = LibraryUtils.findProjectById(lanes, trackId);
        if (track == null) return null;
        segmentEditor.paste(clip, focusedLane, track);
        trackList.updateLaneBounds(track);
        return track;
    }

    /**
     * After renumberTracks each tempo is a 1-based position, so inserting at source.getTempo()
     * places the new lane right after the source: a source with tempo 2 sits at index 1 and the
     * new lane goes to index 2.
     */
    public Project duplicateTrack(Project source, int targetLane) {
        int newLaneIndex = trackList.applyLaneLayout(source.clone(), targetLane);
        Project newLane = trackList.newLane(newLaneIndex);
        lanes.add(source.getTempo(), newLane);
        renumberTracks();
        return newLane;
    }

    /**
     * The clip's id is used to find its lane and its group id to find the group; if either is
     * missing nothing changes, otherwise that group is removed from the lane and the bounds
     * refreshed.
     */
    public void moveClip(TakeGroup clip) {
        Project lane = LibraryUtils.findProjectById(lanes, clip.getId());
        if (lane == null) return;
        TakeGroup existing = LibraryUtils.findGroupById(lane.getGroups(), clip.getGroupId());
        if (existing == null) return;
        segmentEditor.removeTrack(lane, existing);
        trackList.updateLaneBounds(lane);
    }

    public Project updateRegion(Take region) {
        Project track = LibraryUtils.findProjectById(lanes, region.getTrackId());
        if (track == null) return null;
        TakeGroup group = LibraryUtils.findGroupById(track.getGroups(), region.getBar());
        Take take = LibraryUtils.findTakeById(track.getTakes(), region.getTakeId());
        // The track is returned even when the group or take is missing.
        if (group != null && take != null) {
            segmentEditor.removeSegment(track, group, take);
            trackList.updateLaneBounds(track);
        }
        return track;
    }

    /**
     * Renumbering afterwards closes the gap: removing the second of three lanes turns the third
     * lane's order number from 3 into 2.
     */
    public void removeTrack(int trackId) {
        Project track = LibraryUtils.findProjectById(lanes, trackId);
        lanes.remove(track);
        trackList.clearLaneAt(trackId);
        renumberTracks();
    }

    /** @return id of the last track, or -1 if there are none. */
    public int getLastTrackId() {
        return this.lanes.size() > 0 ? this.lanes.get(this.lanes.size() - 1).getId() : -1;
    }

    /**
     * The clip's id doubles as the lane id; the lane is returned so the caller can redraw it.
     */
    public Project setClipPosition(TakeGroup clip, int position) {
        int clipId = clip.getId();
        Project lane = LibraryUtils.findProjectById(lanes, clipId);
        if (lane == null) return null;
        segmentEditor.moveTrack(clip, lane, position);
        trackList.updateLaneBounds(lane);
        return lane;
    }

    /** Sets the clip's start and end, stores them and lets the segment editor adjust the lane. */
    public Project trimClip(TakeGroup clip, int startTick, int endTick) {
        int trackId = clip.getId();
        Project lane = LibraryUtils.findProjectById(lanes, trackId);
        if (lane == null) return null;

        clip.setStartTime(startTick);
        // The end tick is stored in the clip's sort order field and is read back from it when the
        // range is written to the repository.
        clip.setSortOrder(endTick);
        repository.setClipTimeRange(clip.getGroupId(), clip.getLaneIndex(), clip.getSortOrder());
        // Overlaps are resolved only after the new range is stored, and the bounds are refreshed
        // last so they include the resolved result.
        segmentEditor.resolveOverlaps(lane, clip.getGroupId());
        trackList.updateLaneBounds(lane);
        return lane;
    }

    /**
     * Returns null if the take's track is not among the lanes; otherwise SegmentEditor moves the
     * take to the new position.
     */
    public Project setRegionLevel(Take item, int position) {
        int trackId = item.getTrackId();
        Project lane = LibraryUtils.findProjectById(lanes, trackId);
        if (lane == null) return null;

        segmentEditor.moveSegment(item, lane, position);
        trackList.updateLaneBounds(lane);
        return lane;
    }

    /**
     * Returns null if either the lane (found by the clip's id) or the region (found by regionId
     * among that lane's takes) is missing; the raw times and change flags go to
     * SegmentEditor.resizeSegment unchanged.
     */
    public Project setRegionEffects(int regionId, TakeGroup clip, Segment[] newMerges,
                                        long startRaw, long endRaw, boolean startChanged, boolean endChanged) {
        int trackId = clip.getId();
        Project lane = LibraryUtils.findProjectById(lanes, trackId);
        if (lane == null) return null;
        Take region = LibraryUtils.findTakeById(lane.getTakes(), regionId);
        if (region == null) return null;
        segmentEditor.resizeSegment(region, clip, lane, newMerges, startRaw, endRaw, startChanged, endChanged);
        trackList.updateLaneBounds(lane);
        return lane;
    }

    /** Inserts a copy of the project, or overwrites the one with the same id. */
    public void mergeTrack(Project incoming) {
        // The clone, not incoming itself, is what gets inserted into lanes or whose takes and
        // groups are handed over below.
        Project snapshot = incoming.clone();
        Project existing = LibraryUtils.findProjectById(lanes, incoming.getId());

        if (existing == null) {
            // No project with this id: insert a new row.
            repository.insertTrackRow(snapshot);

            // Converts the 1-based order number to a list index and clamps it: tempo 0 gives index
            // 0, and tempo 10 with three lanes gives index 3, the end of the list.
            int insertionIndex = snapshot.getTempo() - 1;
            if (insertionIndex < 0) insertionIndex = 0;
            if (insertionIndex > this.lanes.size()) insertionIndex = this.lanes.size();
            snapshot.setLoop(false);
            this.lanes.add(insertionIndex, snapshot);
            renumberTracks();
            existing = snapshot;
        } else {
            // Existing project: refresh its header fields from the snapshot.
            existing.setStart(snapshot.getStartTime());
            existing.setOffset(snapshot.getOffset());
            existing.setDifficulty(snapshot.getDifficulty());
            existing.setPlaybackRate(snapshot.getPlaybackRate());

            // Carry over each take's state from the existing project.
            for (Take local : snapshot.getTakes()) {
                Take take = LibraryUtils.findTakeById(existing.getTakes(), local.getTakeId());
                if (take != null) {
                    local.setState(take.getState());
                }
            }

            existing.setTakes(snapshot.getTakes());
            existing.setGroups(snapshot.getGroups());

            // Wipe the project's dependent data before rewriting it.
            repository.deleteMergesOfTrack(existing.getId());
            repository.deleteTakesByTrack(existing.getId());
            repository.deleteClipsByTrack(existing.getId());
            repository.updateTrackSettings(existing);
        }

        // Store the groups and takes, then all segments of the snapshot's groups.
        if (existing.getGroups().size() > 0) {
            repository.insertClips(existing.getGroups());
            repository.insertTakes(existing.getTakes());
            List<Segment> merges = new ArrayList<>();
            for (TakeGroup clip : snapshot.getGroups()) {
                merges.addAll(clip.getSegments());
            }
            if (merges.size() != 0) {
                repository.insertMerges(merges);
            }
        }
    }

    /**
     * Sets each lane's tempo to its 1-based position and stores it as the order number: lanes [A,
     * B, C] get 1, 2 and 3 in list order.
     */
    public void renumberTracks() {
        if (lanes.size() == 0) return;
        for (int index = 0; index < lanes.size(); index++) {
            Project track = lanes.get(index);
            int newTempo = index + 1;
            track.setTempo(newTempo);
            repository.setTrackOrderNo(newTempo, track.getId());
        }
    }
}
