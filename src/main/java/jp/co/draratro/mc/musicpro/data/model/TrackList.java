/*
 * Loads, creates, resizes and deletes the project's tracks (Project objects) together with their
 * clip groups and takes through the ProjectStore repository, keeping the last loaded set in lanes.
 * loadLanes and newLane build each track the same way: mode 1 for the orchestra type and 2
 * otherwise, groups from the clips of the track, and takes gathered from those groups with the
 * highest take id first. resizeLane and updateLaneBounds recompute time bounds and write them
 * back. The SegmentEditor receives the group bounds and relocates segments for groups that
 * applyLaneLayout inserts.
 */
package jp.co.draratro.mc.musicpro.data.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.co.draratro.mc.musicpro.base.RepositoryHolder;
import jp.co.draratro.mc.musicpro.data.ProjectStore;
import jp.co.draratro.mc.musicpro.data.Project;
import jp.co.draratro.mc.musicpro.data.Take;
import jp.co.draratro.mc.musicpro.data.TakeGroup;
import jp.co.draratro.mc.musicpro.setting.TrackType2;
import jp.co.draratro.mc.musicpro.util.TakeNamer;

public class TrackList extends RepositoryHolder {
  private final List<Project> lanes;
  private final SegmentEditor listener;

  public TrackList(ProjectStore repository, SegmentEditor listener) {
    super(repository);
    lanes = new ArrayList<>();
    this.listener = listener;
  }

  /**
   * Orders by take id, higher first.
   */
  private static int compareByTakeIdDesc(Take a, Take b) {
    return b.getTakeId() - a.getTakeId();
  }

  /**
   * Moves the first take's start (its rank) back by delta and makes the first group span that
   * take, clipped to 0..maxEndTimeMs; if clipping leaves the end before the start, the take's
   * position becomes the end. Example: rank 500, delta 800, position 4000 and maxEnd 3000 give
   * rank -300, group 0–3000 and track duration 3000.
   */
  public void resizeLane(Project project, int delta, int maxEndTimeMs) {
    TakeGroup group = project.getGroups().get(0);
    Take take = project.getTakes().get(0);

    take.setRank(take.getRank() - delta);
    repository.setTakeStartTime(take.getRank(), take.getTakeId());

    int groupStartMs = Math.max(take.getRank(), 0);
    int groupEndMs = Math.min(maxEndTimeMs, take.getPosition());
    if (groupEndMs < groupStartMs) {
      groupEndMs = take.getPosition();
    }

    repository.setMergeTimeRange(
      group.getSegments().get(0).getSequence(), groupStartMs, groupEndMs);

    group.setRank(groupStartMs);
    group.setSortOrder(groupEndMs);
    group.setLane(take.getRank());
    group.setLevel(take.getPosition());
    listener.persistBounds(group);

    repository.setTrackStartAndDuration(groupStartMs, groupEndMs - groupStartMs, project.getIndex());
  }

  /**
   * Both names are derived before the song title is replaced, so the file name uses the original
   * title while the song title is made unique among lanes. Returns the id of the inserted track;
   * for 0, no groups are inserted.
   */
  public int applyLaneLayout(Project track, int trackType) {
    String uniqueName = TakeNamer.uniqueName(track.getSongTitle(), lanes);
    String fileName = TakeNamer.withWavExtension(track.getSongTitle());
    track.setKind(trackType);
    track.setSongTitle(uniqueName);
    track.setTitle(fileName);
    int trackId = (int) repository.insertTrackData(track);
    if (trackId != 0) {
      for (TakeGroup group : track.getGroups()) {
        group.setKind(trackType);
        group.setIndex(trackId);
        int groupId = repository.insertClipData(group);
        group.getTakes().sort(Comparator.comparingInt(Take::getTakeId));
        listener.relocateSegments(group, trackType, trackId, groupId, 0,false, 0);
      }
      return trackId;
    }
    return trackId;
  }

  /**
   * Removes the track's merges, takes and clips before the track row itself.
   */
  public void clearLaneAt(int trackIndex) {
    repository.deleteMergesOfTrack(trackIndex);
    repository.deleteTakesByTrack(trackIndex);
    repository.deleteClipsByTrack(trackIndex);
    repository.deleteTrack(trackIndex);
  }

  /**
   * Builds one track the way loadLanes does, but leaves lanes unchanged.
   */
  public Project newLane(int trackIndex) {
    Project project = repository.getTrackById(trackIndex);

    project.setTrackMode(project.getTrackType() != TrackType2.TRACK_TYPE_ORCHESTRA.getId() ? 2 : 1);

    CopyOnWriteArrayList<TakeGroup> list = repository.getClipsByTrack(project.getIndex());
    project.setGroups(list);

    CopyOnWriteArrayList<Take> takes = new CopyOnWriteArrayList<>();
    for (TakeGroup group : list) {
      takes.addAll(group.getTakes());
    }
    takes.sort((Take a, Take b) ->compareByTakeIdDesc(a, b));
    project.setTakes(takes);

    return project;
  }

  public List<Project> getLanes() {
    return lanes;
  }
  
  /**
   * Tracks are ordered by getTempo ascending. lanes is cleared and refilled, and the returned list
   * is lanes itself.
   */
  public List<Project> loadLanes(long projectId) {
    List<Project> trackList = repository.getTracksByProject(projectId);
    trackList.sort(Comparator.comparingInt(Project::getTempo));
    for (Project track : trackList) {
      track.setTrackMode(track.getTrackType() != TrackType2.TRACK_TYPE_ORCHESTRA.getId() ? 2 : 1);
      CopyOnWriteArrayList<TakeGroup> list = repository.getClipsByTrack(track.getIndex());
      track.setGroups(list);
      CopyOnWriteArrayList<Take> takes = new CopyOnWriteArrayList<>();
      for (TakeGroup group : list) {
        takes.addAll(group.getTakes());
      }
      Collections.sort(takes, (a,b)-> compareByTakeIdDesc(a, b));
      track.setTakes(takes);
    }
    lanes.clear();
    lanes.addAll(trackList);
    return lanes;
  }

  public void saveLane(Project project) {
    repository.updateTrackOrderHidingMute(project);
  }

  /**
   * The track's start is the smallest group rank, and its offset is the span up to the largest
   * sort order. Example: groups 1000–3000 and 500–2000 give start 500 and offset 2500. A track
   * without groups is written as 0, 0.
   */
  public void updateLaneBounds(Project track) {
    if (track == null) {
      return;
    }
    int groupStartMs = 0;
    int groupEndMs = 0;
    List<TakeGroup> list = track.getGroups();
    if (list != null && list.size() > 0) {
      groupStartMs = list.get(0).getRank();
      groupEndMs = list.get(0).getSortOrder();
      for (int j = 1; j < list.size(); j++) {
        TakeGroup group = list.get(j);
        groupStartMs = Math.min(groupStartMs, group.getRank());
        groupEndMs = Math.max(groupEndMs, group.getSortOrder());
      }
      groupEndMs -= groupStartMs;
    }
    track.setRank(groupStartMs);
    track.setOffset(groupEndMs);
    repository.setTrackStartAndDuration(groupStartMs, groupEndMs, track.getIndex());
  }
}
