/*
 * Edits the subtitle intervals of a video project in memory and writes finished edits to the
 * ProjectStore repository. The intervals are spread over at most MAX_TRACKS subtitle tracks held
 * in the tracks list. setTracks must run before the editing methods, which read tracks without a
 * null check; only findTrackById and indexOfTrack guard against a missing list. Adding, splitting,
 * duplicating and moving all use isRangeFree to keep the intervals on one track from overlapping.
 * Adding, duplicating and moving may also open a new track with id -1 at the front of the list.
 * Split and duplicated intervals carry id -1 until saveItem stores them, and commitTrack gives
 * intervals still at interval id -1 the saved track's id.
 */
package jp.co.draratro.mc.musicpro.data.model;

import android.content.ContentValues;

import java.util.List;

import jp.co.draratro.mc.musicpro.ResourceIds;
import jp.co.draratro.mc.musicpro.base.RepositoryHolder;
import jp.co.draratro.mc.musicpro.data.ImageGrid;
import jp.co.draratro.mc.musicpro.data.ProjectStore;
import jp.co.draratro.mc.musicpro.util.AppUtils;
import jp.co.draratro.mc.musicpro.util.ViewUtil;
import jp.co.draratro.mc.musicpro.video.model.SubtitleInterval;
import jp.co.draratro.mc.musicpro.video.model.SubtitleTrack;
import jp.co.draratro.mc.musicpro.video.model.TimelineItem;
import jp.co.draratro.mc.musicpro.video.subtitles.SubtitleItem;

public class SubtitleTrackEditor extends RepositoryHolder {
  /**
   * Upper bound on the number of tracks; once it is reached, moveItem, duplicateItem and addItem
   * stop creating new tracks.
   */
  public static final int MAX_TRACKS = 4;
  /**
   * Minimum gap in ms that a split point must keep from either end of the interval; splitItem
   * refuses a split inside it.
   */
  private static final int DEFAULT_PADDING = 2;

  private final IntervalEditor project;
  /**
   * Cap on the total number of intervals across all tracks, read from a resource; countItems is
   * compared against it before a split, duplicate or add.
   */
  private final int maxItems;
  private List<TimelineItem> tracks; // sorted by id, descending
  /**
   * Passed to createSubtitle for new intervals and to SubtitleTrack.save in commitTrack; set
   * through setDefaultTrackId.
   */
  private long defaultTrackId;
  /**
   * Its getSelectedIndex value serves as the end of the usable time range and as the duration of
   * new tracks; addItem also compares it with getRows.
   */
  public ImageGrid timeline;
  private int trackIndex;
  private String title;

  public SubtitleTrackEditor(ProjectStore repository, IntervalEditor project) {
    super(repository);
    timeline = project.getTimeRange();
    this.project = project;
    maxItems = AppUtils.getIntegerResource(ResourceIds.Menu.max_subtitle_items);
  }

  /**
   * Reports whether [startTimeMs, endTimeMs) overlaps no interval on the track other than the one
   * whose id equals excludeId. Ranges are end-exclusive, so touching is allowed. With an existing
   * 1000–2000 interval, 1500–2500 fails the first test (1000 <= 1500 and 2000 > 1500), while
   * 2000–3000 passes both tests. Callers with no interval to skip pass Long.MIN_VALUE.
   */
  private boolean isRangeFree(SubtitleTrack track, int startTimeMs, int endTimeMs, long excludeId) {
    for (SubtitleInterval si : track.getSubtitles()) {
      if (si.getId() == excludeId) {
        continue;
      }
      int intvlStartMs = si.getStartTimeMs();
      int intvlEndMs = intvlStartMs + si.getDurationMs();
      if ((intvlStartMs <= startTimeMs && intvlEndMs > startTimeMs)
          || (intvlStartMs >= startTimeMs && endTimeMs > intvlStartMs)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Cuts si in two at splitTime: si keeps the first part, and a clone with id -1 and no border
   * takes the rest on the same track. Returns null when the item cap is reached or when the cut
   * lies within DEFAULT_PADDING of either end. Example: start 1000, duration 500 and split 1200
   * leave si at 1000 for 200 ms and the new interval at 1200 for 300 ms.
   */
  public SubtitleInterval splitItem(SubtitleInterval si, int splitTime) {
    if (countItems() >= maxItems) {
      return null;
    }

    int defDurationMs = si.getDurationMs();
    // The end is taken before si's duration is shortened below, because the new part's length is
    // computed from it.
    int srcEndTimeMs = si.getStartTimeMs() + defDurationMs;
    if (splitTime <= si.getStartTimeMs() + DEFAULT_PADDING) {
      // Cannot split because the split time is too close to the start of interval.
      return null;
    }
    if (splitTime >= srcEndTimeMs - DEFAULT_PADDING) {
      // Cannot split because the split time is too close to the end of interval.
      return null;
    }

    // The clone's border is cleared so that pollDirtyItem doesn't report the new half.
    SubtitleInterval siNew = si.clone();
    siNew.getRenderInfo().setShowBorder(false);

    si.setDurationMs(splitTime - si.getStartTimeMs());

    // -1 marks the interval as not yet stored, which removeItem checks before deleting a row.
    siNew.setId(-1);
    siNew.setStartTimeMs(splitTime);
    siNew.setDurationMs(srcEndTimeMs - splitTime);

    // The track is looked up by si's interval id, which the clone shares, so both halves end up on
    // the same track.
    SubtitleTrack track = findTrackById(si.getIntervalId());
    track.addSubtitle(siNew);

    return siNew;
  }

  /**
   * Writes cv straight to the stored subtitle row; no in-memory interval is touched.
   */
  public void updateValues(long id, ContentValues cv) {
    repository.updateSubtitle(id, cv);
  }

  /**
   * Moves si to [startTimeMs, endTimeMs), trying in order its own track, the tracks before it in
   * the list, a new track at index 0 if fewer than MAX_TRACKS exist, and then the tracks after it.
   * The first free slot wins. Returns false if si's track isn't found or no slot is free. On a
   * track change, si is taken off its source track and gets the destination's id, or -1 for a new
   * track.
   */
  public boolean moveItem(int startTimeMs, int endTimeMs, SubtitleInterval si) {
    int trackIndex = indexOfTrack(si.getIntervalId());
    if (trackIndex == -1) {
      return false;
    }
    SubtitleTrack srcTrack = (SubtitleTrack) tracks.get(trackIndex);

    // si's own id is excluded so that its current position doesn't block the move.
    if (isRangeFree(srcTrack, startTimeMs, endTimeMs, si.getId())) {
      si.setStartTimeMs(startTimeMs);
      si.setDurationMs(endTimeMs - startTimeMs);
      return true;
    }
    for (int i = trackIndex - 1; i >= 0; i --) {
      SubtitleTrack track = (SubtitleTrack) tracks.get(i);
      if (isRangeFree(track, startTimeMs, endTimeMs, si.getId())) {
        si.setStartTimeMs(startTimeMs);
        si.setDurationMs(endTimeMs - startTimeMs);
        si.setIntervalId(track.getId());
        srcTrack.getSubtitles().remove(si);
        track.addSubtitle(si);
        return true;
      }
    }

    if (tracks.size() < MAX_TRACKS) {
      // A new track gets id -1 and the duration from timeline.getSelectedIndex(); commitTrack
      // later saves it and copies its id onto the intervals left at -1.
      SubtitleTrack destTrack = new SubtitleTrack(-1, 0, timeline.getSelectedIndex());
      si.setStartTimeMs(startTimeMs);
      si.setDurationMs(endTimeMs - startTimeMs);
      si.setIntervalId(-1);
      srcTrack.getSubtitles().remove(si);
      destTrack.addSubtitle(si);
      tracks.add(0, destTrack);
      return true;
    }

    for (int i = trackIndex + 1; i < tracks.size(); i++) {
      SubtitleTrack track = (SubtitleTrack) tracks.get(i);
      if (isRangeFree(track, startTimeMs, endTimeMs, si.getId())) {
        si.setStartTimeMs(startTimeMs);
        si.setDurationMs(endTimeMs - startTimeMs);
        si.setIntervalId(track.getId());
        srcTrack.getSubtitles().remove(si);
        track.addSubtitle(si);
        return true;
      }
    }

    return false;
  }

  /**
   * Returns the first interval, in list order, whose border flag is set, and clears that flag.
   * Repeated calls therefore yield each flagged interval once, and null when none is left.
   */
  public SubtitleInterval pollDirtyItem() {
    for (TimelineItem item : this.tracks) {
      SubtitleTrack track = (SubtitleTrack) item;
      for (SubtitleInterval si : track.getSubtitles()) {
        if (si.renderInfo.isShowBorder()) {
          si.renderInfo.setShowBorder(false);
          return si;
        }
      }
    }
    return null;
  }

  /**
   * Places a copy of si immediately after it with the same length, trying tracks in the same order
   * as moveItem. Example: start 1000 and duration 500 give a copy at 1500–2000. Shows a toast and
   * returns null when the item cap is reached, when the copy would end past the track's duration,
   * or when no track has room. Returns null without a toast when si's track isn't found.
   */
  public SubtitleInterval duplicateItem(SubtitleInterval si) {
    if (countItems() >= maxItems) {
      ViewUtil.showShortToastRes(AppUtils.getActivity(), ResourceIds.String.subtitle_duplicate_failed);
      return null;
    }

    int trackIndex = indexOfTrack(si.getIntervalId());
    if (trackIndex == -1) {
      return null;
    }

    int newStartTimeMs = si.getStartTimeMs() + si.getDurationMs();
    int newEndTimeMs = newStartTimeMs + si.getDurationMs();
    SubtitleInterval newItem = si.clone();
    newItem.getRenderInfo().setShowBorder(false);
    newItem.setId(-1);
    newItem.setStartTimeMs(newStartTimeMs);

    SubtitleTrack track = (SubtitleTrack) tracks.get(trackIndex);
    // The range is checked against the source track's duration, even when the copy later lands on
    // another track.
    if (newEndTimeMs > track.getDurationMs()) {
      ViewUtil.showShortToastRes(AppUtils.getActivity(), ResourceIds.String.subtitle_duplicate_out_of_range);
      return null;
    }
    // Long.MIN_VALUE is passed so that no existing interval is skipped; the copy isn't on any
    // track yet.
    if (isRangeFree(track, newStartTimeMs, newEndTimeMs, Long.MIN_VALUE)) {
      // The copy keeps si's interval id from the clone, and that id already names this track.
      track.addSubtitle(newItem);
      return newItem;
    }
    for (int i = trackIndex - 1; i >= 0; i --) {
      track = (SubtitleTrack) tracks.get(i);
      if (isRangeFree(track, newStartTimeMs, newEndTimeMs, Long.MIN_VALUE)) {
        newItem.setIntervalId(track.getId());
        track.addSubtitle(newItem);
        return newItem;
      }
    }

    if (tracks.size() < MAX_TRACKS) {
      SubtitleTrack destTrack = new SubtitleTrack(-1, 0, timeline.getSelectedIndex());
      newItem.setIntervalId(-1);
      destTrack.addSubtitle(newItem);
      tracks.add(0, destTrack);
      return newItem;
    }

    for (int i = trackIndex + 1; i < tracks.size(); i++) {
      track = (SubtitleTrack) tracks.get(i);
      if (isRangeFree(track, newStartTimeMs, newEndTimeMs, Long.MIN_VALUE)) {
        newItem.setIntervalId(track.getId());
        track.addSubtitle(newItem);
        return newItem;
      }
    }

    ViewUtil.showShortToastRes(AppUtils.getActivity(), ResourceIds.String.subtitle_duplicate_failed);
    return null;
  }

  /**
   * Orders tracks by id, higher first.
   */
  private static int compareByIdDesc(TimelineItem a, TimelineItem b) {
    return (int) (b.getId() - a.getId());
  }

  /**
   * Creates an interval at startTimeMs whose length is the subtitle_default_length dimension
   * divided by scale, so the same dimension covers more time at a smaller scale. Example: a
   * dimension of 300 and scale 0.5 give 600 ms. Each refusal shows a toast and returns null.
   */
  public SubtitleInterval addItem(int startTimeMs, double scale, SubtitleItem item) {
    if (countItems() >= maxItems) {
      ViewUtil.showShortToastRes(AppUtils.getActivity(), ResourceIds.String.subtitle_add_failed);
      return null;
    }
    int defDurationMs = (int)(AppUtils.getDimensionSizeRes(ResourceIds.Drawable2.subtitle_default_length) / scale);
    int endTimeMs = startTimeMs + defDurationMs;
    // The new interval must end by timeline.getSelectedIndex().
    if (endTimeMs > timeline.getSelectedIndex()) {
      ViewUtil.showShortToastRes(AppUtils.getActivity(), ResourceIds.String.subtitle_add_failed);
      return null;
    }
    // When getSelectedIndex() exceeds getRows(), at least the subtitle_min_length dimension
    // divided by scale must remain between startTimeMs and getRows().
    if (timeline.getSelectedIndex() > timeline.getRows()) {
      int leftSpace = timeline.getRows() - startTimeMs;
      int padding = (int)(AppUtils.getDimensionSizeRes(ResourceIds.Drawable2.subtitle_min_length) / scale);
      if (leftSpace < padding) {
        ViewUtil.showShortToastRes(AppUtils.getActivity(), ResourceIds.String.subtitle_add_failed);
        return null;
      }
    }

    SubtitleTrack track = null;
    // Scans from the end of the list, which is the lowest id in the sorted order, and takes the
    // first track with room.
    for (int i = tracks.size() -1; i >= 0; i--) {
      SubtitleTrack s = (SubtitleTrack) tracks.get(i);
      if (isRangeFree(s, startTimeMs, endTimeMs, Long.MIN_VALUE)) {
        track = s;
        break;
      }
    }
    if (track == null && tracks.size() == MAX_TRACKS) {
      ViewUtil.showShortToastRes(AppUtils.getActivity(), ResourceIds.String.subtitle_tracks_full);
      return null;
    }
    // No free track but room for another one: the new track goes to the front of the list, like
    // those that moveItem creates.
    if (track == null) {
      track = new SubtitleTrack(-1, 0, timeline.getSelectedIndex());
      tracks.add(0, track);
    }

    // Marks the render info with a border before the interval is created from it.
    item.setShowBorder(true);
    return track.createSubtitle(
        startTimeMs, defDurationMs, AppUtils.getFormattedString(ResourceIds.String.subtitle_default_text), item, defaultTrackId);
  }

  /**
   * Deletes the stored row when the item has been saved (id not -1), then drops the matching
   * interval from its in-memory track. The match is by identity, or by id for saved items, because
   * the list may hold a different object than item; saveItem, for one, adds clones. The removed
   * interval's interval id is reset to -1.
   */
  public void removeItem(SubtitleInterval item) {
    if (item.getId() != -1) {
      repository.deleteSubtitle(item.getId());
    }

    SubtitleTrack track = findTrackById(item.getIntervalId());
    if (null != track) {
      SubtitleInterval subtitleInterval = null;
      for (SubtitleInterval si : track.getSubtitles()) {
        if (si == item || (item.getId() != -1 && si.getId() == item.getId())) {
          si.setIntervalId(-1);
          subtitleInterval = si;
          break;
        }
      }
      track.getSubtitles().remove(subtitleInterval);
    }
  }

  public int getTrackIndex() {
    return trackIndex;
  }

  public String getTitle() {
    return title;
  }

  /**
   * Returns the number of tracks from the first one holding an interval to the end of the list, or
   * 0 when the list is empty or every track is empty. Example: interval counts [0, 0, 3, 1] give
   * first index 2 and a result of 2.
   */
  public int countLeadingFreeTracks() {
    boolean isFound = false;
    int firstFreeIndex = 0;
    for (int i = 0; i < tracks.size(); i++) {
      if (((SubtitleTrack) tracks.get(i)).getSubtitles().size() > 0) {
        isFound = true;
        firstFreeIndex = i;
        break;
      }
    }
    // With no non-empty track, the index is set to the size so that the result is 0 rather than
    // the whole list.
    if (!isFound && tracks.size() > 0) {
      firstFreeIndex = tracks.size();
    }
    return tracks.size() - firstFreeIndex;
  }

  /**
   * Gives the same count as countLeadingFreeTracks, plus one when that count is neither 0 nor at
   * least MAX_TRACKS. Example: [0, 0, 3, 1] counts 2, which is below 4, so the index moves to 1
   * and the result is 3; four non-empty tracks give 4.
   */
  public int countTrailingFreeTracks() {
    boolean isFound = false;
    int lastFreeIndex = 0;
    for (int i = 0; i < tracks.size(); i++) {
      if (((SubtitleTrack) tracks.get(i)).getSubtitles().size() > 0) {
        isFound = true;
        lastFreeIndex = i;
        break;
      }
    }
    if (!isFound && tracks.size() > 0) {
      lastFreeIndex = tracks.size();
    }

    int freeTracks = tracks.size() - lastFreeIndex;
    if (freeTracks == 0) {
      return 0;
    }
    if (freeTracks < MAX_TRACKS) {
      lastFreeIndex -= 1;
    }
    return tracks.size() - lastFreeIndex;
  }

  public int countTracksWithItems() {
    int count = 0;
    for (int i = 0; i < tracks.size(); i++) {
      if (((SubtitleTrack) tracks.get(i)).getSubtitles().size() > 0) {
        count++;
      }
    }
    return count;
  }

  /**
   * Total number of intervals across all tracks, compared with maxItems before each split,
   * duplicate or add.
   */
  public int countItems() {
    int count = 0;
    for (int i = 0; i < tracks.size(); i++) {
      count += ((SubtitleTrack) tracks.get(i)).getSubtitles().size();
    }
    return count;
  }

  public SubtitleInterval findItemById(SubtitleTrack track, long id) {
    for (SubtitleInterval si : track.getSubtitles()) {
      if (si.getId() == id) {
        return si;
      }
    }
    return null;
  }

  /**
   * Returns null both before setTracks has run and when no track has the id.
   */
  public SubtitleTrack findTrackById(long id) {
    if (tracks == null) {
      return null;
    }
    for (TimelineItem item : tracks) {
      if (item.getId() == id) {
        return (SubtitleTrack) item;
      }
    }
    return null;
  }

  /**
   * Returns -1 both before setTracks has run and when the id is absent; moveItem and duplicateItem
   * treat -1 as failure.
   */
  public int indexOfTrack(long trackId) {
    if (tracks == null) {
      return -1;
    }
    for (int i = 0; i < tracks.size(); i++) {
      if (tracks.get(i).getId() == trackId) {
        return i;
      }
    }
    return -1;
  }

  public ImageGrid getTimeline() {
    return timeline;
  }

  /**
   * Moves item by deltaTime onto the track trackId, keeping its duration and clamping it into
   * 0..timeline.getSelectedIndex(). The start is floored at 0, the end is capped, and the start is
   * then recomputed from the end, so a clamp at the end pulls the start back. Example: cap 10000,
   * start 7000, duration 2000 and delta 2000 give end 10000 and start 8000. Returns false if the
   * start doesn't change, even for a different trackId, or if the range is taken.
   */
  public boolean shiftItemToTrack(SubtitleInterval item, int deltaTime, long trackId) {
    SubtitleTrack track = findTrackById(trackId);
    int startTimeMs = item.getStartTimeMs() + deltaTime;
    startTimeMs = Math.max(0, startTimeMs);
    int maxTimeMs = timeline.getSelectedIndex();
    int endTimeMs = startTimeMs + item.getDurationMs();
    endTimeMs = Math.min(endTimeMs, maxTimeMs);
    startTimeMs = endTimeMs - item.getDurationMs();

    if (startTimeMs == item.getStartTimeMs()) {
      return false;
    }

    // item's own id is excluded so that its old slot doesn't block a shift along the same track.
    if (isRangeFree(track, startTimeMs, endTimeMs, item.getId())) {
      item.setStartTimeMs(startTimeMs);
      if (item.getIntervalId() != trackId) {
        // move between tracks
        SubtitleTrack srcTrack = findTrackById(item.getIntervalId());
        srcTrack.getSubtitles().remove(item);
        item.setIntervalId(trackId);
        track.addSubtitle(item);
      }
      return true;
    }
    return false;
  }

  public void setTrackIndex(int trackIndex) {
    this.trackIndex = trackIndex;
  }

  public void setTitle(String name) {
    title = name;
  }

  public void setDefaultTrackId(long trackId) {
    defaultTrackId = trackId;
  }

  public void setTracks(List<TimelineItem> tracks) {
    this.tracks = tracks;
    this.tracks.sort((a, b) -> compareByIdDesc(a, b));
  }

  /**
   * Writes an edited item into the track named by its interval id. An interval not found there by
   * id is inserted as a clone, with its id put explicitly under _id, and added to the track.
   * Otherwise the stored interval takes item's timing, track, text and the listed render fields,
   * and its row is updated. Returns without effect when that track isn't loaded.
   */
  public void saveItem(SubtitleInterval item) {
    SubtitleTrack track = findTrackById(item.getIntervalId());
    if (null == track) {
      return;
    }
    SubtitleInterval si = findItemById(track, item.getId());

    if (null == si) {
      // A clone is stored so that later changes to item don't reach the track's interval.
      SubtitleInterval copy = item.clone();
      ContentValues cv = copy.toContentValues();
      cv.put("_id", copy.getId());
      repository.insertSubtitle(cv);
      track.addSubtitle(copy);
    } else {
      si.setStartTimeMs(item.getStartTimeMs());
      si.setDurationMs(item.getDurationMs());
      si.setIntervalId(item.getIntervalId());

      si.setText(item.getText());

      SubtitleItem source = item.getRenderInfo();
      SubtitleItem target = si.getRenderInfo();
      target.setFontName(source.getFontName());
      target.setColor(source.getTextColor());
      target.setTextSize(source.getTextSize());
      target.setRotation(source.getRotation());
      target.setPosition(source.getPosition());
      target.setOffsetX(source.getOffsetX());
      target.setOffsetY(source.getOffsetY());

      updateValues(si.getId(), si.toContentValues());
    }
  }


  /**
   * trackId names the track where the in-memory interval with item's id currently sits. When it
   * differs from item's interval id, that interval moves to the track item names. Its start and
   * duration then take item's values, and the row is updated from item. Returns early if no
   * interval with item's id is found.
   */
  public void moveItemToTrackId(SubtitleInterval item, long trackId) {
    SubtitleTrack srcTrack = findTrackById(item.getIntervalId());

    SubtitleInterval srcItem;
    if (item.getIntervalId() != trackId) {
      // move between tracks
      SubtitleTrack destTrack = findTrackById(trackId);
      srcItem = findItemById(destTrack, item.getId());
      if (null == srcItem) {
        return;
      }
      destTrack.getSubtitles().remove(srcItem);
      // The interval gets the id of the track it is added to, keeping its interval id and its
      // containing track in step.
      srcItem.setIntervalId(item.getIntervalId());
      srcTrack.getSubtitles().add(srcItem);
    } else {
      srcItem = findItemById(srcTrack, item.getId());
    }

    if (null == srcItem) {
      return;
    }
    srcItem.setStartTimeMs(item.getStartTimeMs());
    srcItem.setDurationMs(item.getDurationMs());

    updateValues(item.getId(), item.toContentValues());
  }

  /**
   * Saves the track with changedTrackId and returns the id it has after the save, or -1 if that
   * track isn't loaded. Intervals still at interval id -1, such as those on a new track, take that
   * id.
   */
  public long commitTrack(long changedTrackId) {
    SubtitleTrack track = findTrackById(changedTrackId);
    if (null != track) {
      track.save(defaultTrackId, project, false);
      // The id is read after save rather than before, since the intervals are linked to whatever
      // id the track has at that point.
      long newTrackId = track.getId();
      List<SubtitleInterval> subtitles = track.getSubtitles();
      for (SubtitleInterval sub : subtitles) {
        if (sub.getIntervalId() == -1) {
          sub.setIntervalId(newTrackId);
        }
      }
      return newTrackId;
    }
    return -1;
  }
}
