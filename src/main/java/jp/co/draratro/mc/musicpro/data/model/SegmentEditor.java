/*
 * Edits the timeline layout of take groups, their takes and their segments, and writes each change
 * both to the in-memory objects and through the inherited repository. moveTrack, moveSegment and
 * resizeSegment change positions and lengths. They then call shared helpers: shiftGroup and
 * clampToBounds adjust a group's contents, recomputeBounds tightens its range, and mergeNeighbors
 * or resolveOverlaps trim other groups or absorb them through mergeInto. A segment whose take id
 * is -1 is a fill-in region not tied to any take; several helpers create such segments or skip
 * them. Callers sort the project's groups by start time before working with indices, and
 * mergeNeighbors depends on that order.
 */
package jp.co.draratro.mc.musicpro.data.model;

import android.content.ContentValues;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import jp.co.draratro.mc.musicpro.base.RepositoryHolder;
import jp.co.draratro.mc.musicpro.data.MediaItem;
import jp.co.draratro.mc.musicpro.data.ProjectStore;
import jp.co.draratro.mc.musicpro.data.Project;
import jp.co.draratro.mc.musicpro.data.Segment;
import jp.co.draratro.mc.musicpro.data.Take;
import jp.co.draratro.mc.musicpro.data.TakeGroup;
import jp.co.draratro.mc.musicpro.library.MusicLibraryUtil;
import jp.co.draratro.mc.musicpro.setting.TrackType;
import jp.co.draratro.mc.musicpro.util.AppUtils;
import jp.co.draratro.mc.musicpro.util.AudioFileUtils;
import jp.co.draratro.mc.musicpro.util.LibraryUtils;
import jp.co.draratro.mc.musicpro.util.RecordingNameUtil;
import jp.co.draratro.mc.musicpro.util.TakeAreaUtils;
import jp.co.draratro.mc.musicpro.util.TakeNamer;

/**
 * Editing logic for take groups, their takes and segments.
 * Changes are applied to the in-memory objects and persisted through ProjectStore.
 */
public class SegmentEditor extends RepositoryHolder {

    private static final int SEGMENT_TYPE = 2;

    /**
     * The store is held by RepositoryHolder and is reached as repository by every method below.
     */
    public SegmentEditor(ProjectStore repository) {
        super(repository);
    }

    /**
     * Sorts takes by descending take id: for ids 3 and 5, compare(take3, take5) returns 5 - 3 = 2,
     * so take 5 comes first.
     */
    private static int compareByTakeIdDesc(Take mediaItem1, Take mediaItem2) {
        return mediaItem2.getTakeId() - mediaItem1.getTakeId();
    }

    /**
     * overlapSegments holds the left neighbor, the edited middle segment and the right neighbor,
     * and either neighbor may be null. The shrink path fixes the left side at splitInStartTime and
     * the other path fixes the right side at splitInEndTime. Any time left uncovered gets a
     * fill-in segment (take id -1) in the middle segment's layer.
     */
    private void splitOverlaps(Project currentProject, Segment[] overlapSegments, long splitInStartTime, long splitInEndTime, boolean isShrink) {

        Segment leftOverlap = overlapSegments[0];
        Segment middleSegment = overlapSegments[1];

        Segment rightOverlap = overlapSegments[2];

        // Shrink path: the left neighbor now ends at the split start, or earlier where its take's
        // audio ends earlier.
        if (isShrink) {
            if (leftOverlap != null) {
                Take takeForLeftOverlap = LibraryUtils.findTakeById(currentProject.getTakes(), leftOverlap.getTakeId());
                // If no take with this id is found, there is no audio end to respect, so the left
                // neighbor simply ends at the split start.
                if (takeForLeftOverlap == null) {
                    repository.updateMergeTimes(leftOverlap.getSequence(), leftOverlap.getStartTime(), splitInStartTime);
                } else {
                    // Offset plus start time is used as the point where the take's audio ends on
                    // the timeline.
                    int recordEndTime = takeForLeftOverlap.getOffset() + takeForLeftOverlap.getStartTime();
                    if (recordEndTime >= splitInStartTime) {
                        repository.updateMergeTimes(leftOverlap.getSequence(), leftOverlap.getStartTime(), splitInStartTime);
                    } else {
                        repository.updateMergeTimes(leftOverlap.getSequence(), leftOverlap.getStartTime(), recordEndTime);
                        // Example: the take ends at 300 and the split start is 400. The left
                        // neighbor ends at 300 and a fill-in segment covers 300–400, so the
                        // timeline has no hole.
                        repository.insertMergeRegion(-1, middleSegment.getLayer(), recordEndTime, splitInStartTime);
                    }
                }
            }
            // Without a left neighbor the gap runs from the middle segment's own start. Example:
            // middle 100–500 and split start 200 give a fill-in of 100–200.
            long minStartTime = leftOverlap == null ? middleSegment.getStartTime() : splitInStartTime;

            if (minStartTime != splitInStartTime) {
                repository.insertMergeRegion(-1, middleSegment.getLayer(), minStartTime, splitInStartTime);
            }
        } else {
            // Mirror path: the right neighbor now starts at the split end, or later where its take
            // starts later.
            if (rightOverlap != null) {
                Take takeForRightOverlap = LibraryUtils.findTakeById(currentProject.getTakes(), rightOverlap.getTakeId());
                if (takeForRightOverlap == null) {
                    repository.updateMergeTimes(rightOverlap.getSequence(), splitInEndTime, rightOverlap.getEndTime());
                } else {
                    int recordStartTime = takeForRightOverlap.getStartTime();
                    if (recordStartTime <= splitInEndTime) {
                        repository.updateMergeTimes(rightOverlap.getSequence(), splitInEndTime, rightOverlap.getEndTime());
                    } else {
                        repository.updateMergeTimes(rightOverlap.getSequence(), recordStartTime, rightOverlap.getEndTime());
                        // Example: the take starts at 700 and the split end is 600. The right
                        // neighbor starts at 700 and a fill-in segment covers 600–700.
                        repository.insertMergeRegion(-1, middleSegment.getLayer(), splitInEndTime, recordStartTime);
                    }
                }
            }
            // Without a right neighbor the tail from the split end to the middle segment's end
            // needs a fill-in. Example: middle 100–500 and split end 400 give a fill-in of
            // 400–500.
            long maxEndTime = rightOverlap == null ? splitInEndTime : middleSegment.getEndTime();
            if (maxEndTime != middleSegment.getEndTime()) {
                repository.insertMergeRegion(-1, middleSegment.getLayer(), maxEndTime, middleSegment.getEndTime());
            }
        }
    }

    /**
     * Applies the group's time range to its contents: all takes adopt the
     * group's start time and all segments adopt its start and end times.
     */
    public void applyRange(TakeGroup group) {
        for (Take recording : group.getTakes()) {
            recording.setStartTime(group.getStartTime());
            // Each take is written back by its id right after the in-memory change, so the store
            // and the objects hold the same start time.
            repository.setTakeStartTime(recording.getStartTime(), recording.getTakeId());
        }
        for (Segment mergeSegment : group.getSegments()) {
            long startTime = group.getStartTime();
            // The group's end is read from getSortOrder, which every method here treats as the end
            // time (setClipTimeRange receives it as the end).
            long endTime = group.getSortOrder();
            mergeSegment.setStartTime(startTime);
            mergeSegment.setEndTime(endTime);
            repository.setMergeTimeRange(mergeSegment.getSequence(), startTime, endTime);
        }
    }

    /**
     * Shifts the group's takes and segments on the timeline by a delta.
     */
    public void shiftGroup(TakeGroup group, int delta) {
        for (Take recording : group.getTakes()) {
            // delta may be negative to move left. Example: delta -50 moves a take starting at 200
            // to 150.
            recording.setStartTime(recording.getStartTime() + delta);
            repository.setTakeStartTime(recording.getStartTime(), recording.getTakeId());
        }
        // Segments keep their length. Example: delta -50 turns 200–300 into 150–250, persisted by
        // segment sequence.
        for (Segment mergeSegment : group.getSegments()) {
            long startTime = mergeSegment.getStartTime();
            long endTime = mergeSegment.getEndTime();
            startTime = startTime + delta;
            endTime = endTime + delta;
            mergeSegment.setStartTime(startTime);
            mergeSegment.setEndTime(endTime);
            repository.setMergeTimeRange(mergeSegment.getSequence(), startTime, endTime);
        }
    }

    /**
     * Clips segments that exceed the group's time range and removes any
     * segments that become empty. Also inserts fill-in segments for gaps
     * between the group boundaries and the takes it contains.
     */
    public void clampToBounds(TakeGroup group) {
        List<Segment> segments = group.getSegments();
        Iterator<Segment> iterator = segments.iterator();
        // An explicit Iterator lets segments be removed during the walk; removing them from the
        // list inside a for-each loop would throw ConcurrentModificationException.
        while (iterator.hasNext()) {
            Segment mergeSegment = iterator.next();
            if (mergeSegment.getStartTime() < group.getStartTime() || mergeSegment.getEndTime() > group.getSortOrder()) {
                // Example with group 100–400: segment 50–150 is clipped to 100–150. Segment
                // 450–500 becomes start 450, end 400, and is deleted by the check below.
                mergeSegment.setStartTime(Math.max(group.getStartTime(), mergeSegment.getStartTime()));
                mergeSegment.setEndTime(Math.min(group.getSortOrder(), mergeSegment.getEndTime()));
                if (mergeSegment.getEndTime() <= mergeSegment.getStartTime()) {
                    repository.deleteMerge(mergeSegment);
                    iterator.remove();
                } else {
                    repository.setMergeTimeRange(mergeSegment.getSequence(), mergeSegment.getStartTime(), mergeSegment.getEndTime());
                }
            }
        }
        // getPosition is used as each take's end. The extremes start from the group's own bounds,
        // so they can only widen.
        int earliestStart = group.getStartTime();
        int latestEnd = group.getSortOrder();
        for (Take recording : group.getTakes()) {
            earliestStart = Math.min(recording.getStartTime(), earliestStart);
            latestEnd = Math.max(recording.getPosition(), latestEnd);
        }
        if (group.getStartTime() > earliestStart) {
            // The returned value becomes the new Segment's first constructor argument. The group's
            // own start is left unchanged; only a fill-in segment, with take id -1 and last
            // argument 2, is added. Example: group start 100 and earliest take start 60 give a
            // fill-in of 60–100.
            int nextMergeCount = repository.insertMergeWithCount(-1, group.getGroupId(), earliestStart, group.getStartTime(), 2);
            segments.add(new Segment(nextMergeCount, -1, group.getGroupId(), earliestStart, group.getStartTime(), System.currentTimeMillis(), 2));
        }
        // Same padding on the right. Example: group end 900 and latest take end 950 give a fill-in
        // of 900–950.
        if (group.getSortOrder() < latestEnd) {
            int nextMergeCount = repository.insertMergeWithCount(-1, group.getGroupId(), group.getSortOrder(), latestEnd, 2);
            segments.add(new Segment(nextMergeCount, -1, group.getGroupId(), group.getSortOrder(), latestEnd, System.currentTimeMillis(), 2));
        }
    }

    /**
     * Copies a group and its audio into targetProject so that the copy starts at pasteAtTime. The
     * copy then absorbs or trims any group it overlaps.
     */
    public void paste(TakeGroup trackToCopy, int pasteAtTime, Project targetProject) {

        int kind = targetProject.getKind();
        // The new end keeps the source length. Example: source 1000–3000 pasted at 5000 gives
        // 5000–7000, and timeDelta below is 4000.
        int offset = pasteAtTime + (trackToCopy.getSortOrder() - trackToCopy.getStartTime());
        // The returned id is the group id that every copied take and segment is filed under.
        int recordId = repository.insertClip(kind, targetProject.getId(), pasteAtTime, offset);

        int timeDelta = pasteAtTime - trackToCopy.getStartTime();
        // Copies are numbered in ascending take id order, because relocateSegments assigns numbers
        // in list order.
        trackToCopy.getTakes().sort(Comparator.comparingInt(Take::getTakeId));
        // relocateSegments increments before each use, so the first copy gets takeNumber + 1.
        int takeNumber = TakeNamer.nextTakeNumber(targetProject.getTakes(), targetProject.getMaxNumber());

        relocateSegments(trackToCopy, kind, targetProject.getId(), recordId, timeDelta, true, takeNumber);

        // Stores the last number handed out: the starting number plus the count of copied takes.
        targetProject.setDifficulty(takeNumber + trackToCopy.getTakes().size());
        repository.setMaxNumber(targetProject.getId(), targetProject.getMaxNumber());
        // The group is reloaded from the store, so the project receives objects built from the
        // inserted rows.
        TakeGroup copiedTrack = repository.getClipById(recordId);
        targetProject.getTakes().addAll(copiedTrack.getTakes());
        targetProject.getGroups().add(copiedTrack);
        // The pasted group is the one kept; other groups it overlaps are trimmed or merged into
        // it.
        resolveOverlaps(targetProject, recordId);
        // The project's take list ends up in descending take id order.
        Collections.sort(targetProject.getTakes(), (mi1, mi2) -> SegmentEditor.compareByTakeIdDesc(mi1,mi2));
    }

    /**
     * Files a set of copied takes into a different kind, optionally
     * renaming them and shifting them on the timeline.
     */
    public void relocateSegments(TakeGroup group, int kind, int trackId, int region, int shiftMs, boolean shouldRename, int takeNumber) {
        // The takes and segments of the passed group are changed in place, so the caller's group
        // holds the new file names, kind, region and times afterwards.
        for (Take recording : group.getTakes()) {
            String destinationFileName = RecordingNameUtil.createFileName(TrackType.TRACK_FILE_TAKE, ".wav", kind);
            // The source file is resolved with the take's old kind before setKind overwrites it;
            // reversing these steps would point the copy at the wrong source.
            AudioFileUtils.copyFile(MusicLibraryUtil.getTrackFile(recording.getFileName(), recording.getKind()), MusicLibraryUtil.getTrackFile(destinationFileName, kind));
            recording.setTitle(destinationFileName);
            recording.setKind(kind);
            recording.setTrackIndex(trackId);
            recording.setBar(region);
            recording.setStartTime(recording.getStartTime() + shiftMs);
            if (shouldRename) {
                // Incrementing before naming means names and lanes start one past the passed
                // takeNumber.
                takeNumber++;
                recording.setName(TakeNamer.takeNameFor(takeNumber));
                recording.setLane(takeNumber);
            }
            // Segments that still carry this take's id are repointed to the id returned by the
            // insert, moved into the region and shifted by the same amount as the take.
            int takeId = (int) repository.insertTakeRecord(recording);
            for (Segment mergeSegment : group.getSegments()) {
                if (mergeSegment.getTakeId() == recording.getTakeId()) {
                    mergeSegment.setTakeId(takeId);
                    mergeSegment.setLayer(region);
                    mergeSegment.setStartTime(mergeSegment.getStartTime() + shiftMs);
                    mergeSegment.setEndTime(mergeSegment.getEndTime() + shiftMs);
                    repository.insertMerge(mergeSegment);
                }
            }
        }
        // Second pass for fill-in segments, which belong to no take and so were not handled above.
        // Example: with shiftMs 4000, 1000–1500 becomes 5000–5500.
        for (Segment mergeSegment : group.getSegments()) {
            if (mergeSegment.getTakeId() == -1) {
                mergeSegment.setLayer(region);
                mergeSegment.setStartTime(mergeSegment.getStartTime() + shiftMs);
                mergeSegment.setEndTime(mergeSegment.getEndTime() + shiftMs);
                repository.insertMerge(mergeSegment);
            }
        }
    }

    /**
     * Removes a group and all its takes from the project and database.
     */
    public void removeTrack(Project currentProject, TakeGroup groupToDelete) {
        // The group row, its takes and its segments are deleted from the store by group id before
        // the in-memory lists are updated.
        repository.deleteClip(groupToDelete.getGroupId());
        repository.deleteTakesByRegion(groupToDelete.getGroupId());
        repository.deleteMergesByRegion(groupToDelete.getGroupId());
        currentProject.getGroups().remove(groupToDelete);
        List<Take> takesToRemove = new ArrayList<>();
        // Takes are matched by id, not by object identity, so a project entry that is a distinct
        // object with the same id is also removed.
        for (Take recording : currentProject.getTakes()) {
            for (Take groupRecording : groupToDelete.getTakes()) {
                if (recording.getTakeId() == groupRecording.getTakeId()) {
                    takesToRemove.add(recording);
                }
            }
        }
        currentProject.getTakes().removeAll(takesToRemove);
    }

    /**
     * Removes a take from its group. If the group becomes empty the whole
     * group is removed. Otherwise either the group's bounds are recomputed
     * and fill-in segments are added, or its remaining takes are merged into
     * the closest group (the group is removed when there is none).
     */
    public void removeSegment(Project currentProject, TakeGroup targetGroup, Take takeToRemove) {
        // The take and its segments leave the store and both in-memory lists before any group
        // maintenance.
        repository.deleteTake(takeToRemove.getTakeId());
        repository.deleteMergesByTake(takeToRemove.getTakeId());
        currentProject.getTakes().remove(takeToRemove);
        targetGroup.getTakes().remove(takeToRemove);
        // Group maintenance continues only when LibraryUtils.overlapsTakeInGroup reports true for
        // the removed take id.
        if (!LibraryUtils.overlapsTakeInGroup(targetGroup, takeToRemove.getTakeId())) {
            return;
        }
        // A group left with no takes is dropped from the project and the store.
        if (targetGroup.getTakes().size() == 0) {
            currentProject.getGroups().remove(targetGroup);
            repository.deleteClip(targetGroup.getGroupId());
        } else if (LibraryUtils.hasMismatchedId(targetGroup, takeToRemove.getTakeId())) {
            // The bounds are tightened to the remaining take segments, then padded with fill-in
            // segments where remaining takes reach past them. Example: bounds 200–800 and a take
            // starting at 150 give a fill-in of 150–200.
            recomputeBounds(targetGroup);
            int minStartTime = targetGroup.getStartTime();
            int maxEndTime = targetGroup.getSortOrder();
            for (Take leftOverItem : targetGroup.getTakes()) {
                minStartTime = Math.min(minStartTime, leftOverItem.getStartTime());
                maxEndTime = Math.max(maxEndTime, leftOverItem.getPosition());
            }
            if (minStartTime < targetGroup.getStartTime()) {
                repository.insertMergeRegion(-1, targetGroup.getGroupId(), minStartTime, targetGroup.getStartTime());
            }
            if (maxEndTime > targetGroup.getSortOrder()) {
                repository.insertMergeRegion(-1, targetGroup.getGroupId(), targetGroup.getSortOrder(), maxEndTime);
            }
        } else {
            // The remaining takes move into the closest group, or the whole group is deleted when
            // none is found.
            TakeGroup closestGroup = LibraryUtils.findClosestGroup(currentProject, targetGroup);
            if (closestGroup != null) {
                mergeInto(targetGroup, closestGroup);
            } else {
                removeTrack(currentProject, targetGroup);
            }
            // After removeTrack this remove finds nothing, and List.remove then just returns
            // false.
            currentProject.getGroups().remove(targetGroup);
        }
    }

    /**
     * Walks from the group at fromIndex towards earlier groups (isExtendLeft)
     * or later groups, trimming neighbors that partly overlap it and merging
     * those it covers, until a neighbor no longer overlaps.
     */
    public void mergeNeighbors(Project currentProject, int fromIndex, boolean isExtendLeft) {
        // fromIndex refers to the project's group list, which callers sort by start time so that
        // neighbors are adjacent.
        TakeGroup extensionGroup = currentProject.getGroups().get(fromIndex);
        List<TakeGroup> groupsToRemove = new ArrayList<>();
        int neighborIndex = isExtendLeft ? fromIndex - 1 : fromIndex + 1;
        while (neighborIndex >= 0 && neighborIndex < currentProject.getGroups().size()) {
            TakeGroup neighborGroup = currentProject.getGroups().get(neighborIndex);
            // The index advances before the checks, so a break simply ends the walk.
            neighborIndex = isExtendLeft ? neighborIndex - 1 : neighborIndex + 1;
            if (isExtendLeft) {
                // Walking left: a neighbor overlaps while its end is past the extension's start.
                if (neighborGroup.getSortOrder() > extensionGroup.getStartTime()) {
                    // A neighbor starting at or after the extension's start is absorbed. If it
                    // starts strictly later, the extension's end grows to cover the neighbor's
                    // end.
                    if (neighborGroup.getStartTime() >= extensionGroup.getStartTime()) {
                        if (neighborGroup.getStartTime() > extensionGroup.getStartTime()) {
                            extensionGroup.setSortOrder(Math.max(neighborGroup.getSortOrder(), extensionGroup.getSortOrder()));
                        }
                        groupsToRemove.add(neighborGroup);
                        mergeInto(neighborGroup, extensionGroup);
                    } else {
                        // A neighbor starting earlier is trimmed instead. Example: extension
                        // 500–900 and neighbor 300–600 leave the neighbor at 300–500.
                        neighborGroup.setSortOrder(extensionGroup.getStartTime());
                        repository.setClipTimeRange(neighborGroup.getGroupId(), neighborGroup.getStartTime(), neighborGroup.getSortOrder());
                    }
                } else {
                    break;
                }
            } else if (neighborGroup.getStartTime() < extensionGroup.getSortOrder()) {
                if (neighborGroup.getSortOrder() > extensionGroup.getSortOrder()) {
                    // Example: extension 500–900 and neighbor 800–1200 leave the neighbor at
                    // 900–1200.
                    neighborGroup.setStartTime(extensionGroup.getSortOrder());
                    repository.setClipTimeRange(neighborGroup.getGroupId(), neighborGroup.getStartTime(), neighborGroup.getSortOrder());
                } else {
                    // A neighbor ending at or before the extension's end is absorbed, and the
                    // extension's start may move earlier to cover it.
                    if (neighborGroup.getSortOrder() < extensionGroup.getSortOrder()) {
                        extensionGroup.setStartTime(Math.min(neighborGroup.getStartTime(), extensionGroup.getStartTime()));
                    }
                    groupsToRemove.add(neighborGroup);
                    mergeInto(neighborGroup, extensionGroup);
                }
            } else {
                break;
            }
        }
        // The extension's range is written once after the walk, with every widening included.
        repository.setClipTimeRange(extensionGroup.getGroupId(), extensionGroup.getStartTime(), extensionGroup.getSortOrder());
        // Absorbed groups are removed only after the loop, so the indices used during the walk
        // stay valid.
        currentProject.getGroups().removeAll(groupsToRemove);
        TakeAreaUtils.applyEffectAreas(AppUtils.getAppContext(), extensionGroup, -1);
    }

    /**
     * Merges the baseTrack group into the mergeTrackIn group. The segments
     * of baseTrack are reassigned to mergeTrackIn with an incremented merge
     * count, and baseTrack is deleted.
     */
    public void mergeInto(TakeGroup baseTrack, TakeGroup mergeTrackIn) {
        // Segments are read from the store by region, so persisted rows are reassigned even if the
        // in-memory list differs.
        List<Segment> mergeRecords = repository.getMergesByRegion(baseTrack.getGroupId());
        for (Segment mergeRecord : mergeRecords) {
            // Each moved segment's new count is its flags value plus one. Example: flags 2 gives a
            // count of 3.
            int nextMergeCount = mergeRecord.getFlags() + 1;
            repository.updateMergeCount(mergeRecord.getSequence(), mergeTrackIn.getGroupId(), nextMergeCount);
        }
        // Takes are refiled in the store first, then the group row is deleted, then the in-memory
        // takes follow with setBar and are appended to the receiving group.
        repository.setTakeRegion(baseTrack.getGroupId(), mergeTrackIn.getGroupId());
        repository.deleteClip(baseTrack.getGroupId());
        for (Take recording : baseTrack.getTakes()) {
            recording.setBar(mergeTrackIn.getGroupId());
        }
        mergeTrackIn.getTakes().addAll(baseTrack.getTakes());
    }

    /**
     * Resolves time overlaps between the group with id groupToBeKept and all
     * other groups, trimming or absorbing the others.
     */
    public void resolveOverlaps(Project currentProject, int groupToBeKept) {
        TakeGroup keepGroup = LibraryUtils.findGroupById(currentProject.getGroups(), groupToBeKept);
        // An unknown id leaves the project untouched.
        if (keepGroup == null) {
            return;
        }
        List<TakeGroup> groupsToMergeintoKeepGroup = new ArrayList<>();
        for (TakeGroup groupToBeChecked : currentProject.getGroups()) {
            if (groupToBeChecked.getGroupId() != keepGroup.getGroupId()) {
                // Only groups that touch or overlap the kept range are examined; a group ending
                // exactly at the kept start still passes this test.
                if (groupToBeChecked.getSortOrder() >= keepGroup.getStartTime() && groupToBeChecked.getStartTime() < keepGroup.getSortOrder()) {
                    // A group starting before the kept range and reaching into it is cut back.
                    // Example: kept 500–900 and other 300–700 leave the other at 300–500.
                    if (groupToBeChecked.getStartTime() < keepGroup.getStartTime() && groupToBeChecked.getSortOrder() > keepGroup.getStartTime()) {
                        groupToBeChecked.setSortOrder(keepGroup.getStartTime());
                        repository.setClipTimeRange(groupToBeChecked.getGroupId(), groupToBeChecked.getStartTime(), keepGroup.getStartTime());
                    } else if (groupToBeChecked.getStartTime() >= keepGroup.getSortOrder() || groupToBeChecked.getSortOrder() <= keepGroup.getSortOrder()) {
                        if (groupToBeChecked.getStartTime() >= keepGroup.getStartTime() && groupToBeChecked.getSortOrder() <= keepGroup.getSortOrder()) {
                            groupsToMergeintoKeepGroup.add(groupToBeChecked);
                            mergeInto(groupToBeChecked, keepGroup);
                        }
                    } else {
                        // The remaining case starts inside the kept range and ends after it.
                        // Example: kept 500–900 and other 700–1200 leave the other at 900–1200.
                        groupToBeChecked.setStartTime(keepGroup.getSortOrder());
                        repository.setClipTimeRange(groupToBeChecked.getGroupId(), groupToBeChecked.getStartTime(), groupToBeChecked.getSortOrder());
                    }
                }
            }
        }
        // Absorbed groups are removed after the for-each loop, because removing them during it
        // would throw ConcurrentModificationException.
        currentProject.getGroups().removeAll(groupsToMergeintoKeepGroup);
        TakeAreaUtils.applyEffectAreas(AppUtils.getAppContext(), keepGroup, -1);
    }

    public void moveTrack(TakeGroup targetGroup, Project project, int newStartTime) {
        // Sorting first makes list order match timeline order before the index lookup.
        project.getGroups().sort(Comparator.comparingInt(TakeGroup::getStartTime));
        int groupIndex = LibraryUtils.indexOfGroup(targetGroup.getGroupId(), project.getGroups());
        if (groupIndex < 0 || groupIndex >= project.getGroups().size()) {
            return;
        }
        // Example: a group at 1000–2000 moved to 700 gives a delta of -300, a new range of
        // 700–1700, and contents shifted by -300.
        int timeDelta = newStartTime - targetGroup.getStartTime();
        targetGroup.setStartTime(newStartTime);
        targetGroup.setSortOrder(targetGroup.getSortOrder() + timeDelta);
        shiftGroup(targetGroup, timeDelta);
        // The new start can change the group's place in the order, so the list is re-sorted and
        // the index looked up again.
        project.getGroups().sort(Comparator.comparingInt(TakeGroup::getStartTime));
        groupIndex = LibraryUtils.indexOfGroup(targetGroup.getGroupId(), project.getGroups());
        // A negative delta walks toward earlier groups; zero or positive walks toward later ones.
        mergeNeighbors(project, groupIndex, timeDelta < 0);
    }

    public void moveSegment(Take takeToMove, Project project, int newStartTime) {
        project.getGroups().sort(Comparator.comparingInt(TakeGroup::getStartTime));
        // getBar holds the id of the group the take is filed under, the same value mergeInto and
        // relocateSegments set with setBar.
        int targetGroupIndex = LibraryUtils.indexOfGroup(takeToMove.getBar(), project.getGroups());
        if (targetGroupIndex < 0) {
            return;
        }
        int timeDelta = newStartTime - takeToMove.getStartTime();
        TakeGroup targetGroup = project.getGroups().get(targetGroupIndex);
        // When the take is alone in its group, moving it means moving the whole group.
        if (targetGroup.getTakes().size() == 1) {
            moveTrack(targetGroup, project, targetGroup.getStartTime() + timeDelta);
            return;
        }
        // The group is clamped and padded before its segments are shifted.
        clampToBounds(targetGroup);
        takeToMove.setStartTime(newStartTime);
        repository.setTakeStartTime(takeToMove.getStartTime(), takeToMove.getTakeId());
        if (timeDelta < 0) {
            // Long.MAX_VALUE means no segment of the take has been seen yet.
            long earliestNewSegmentStart = Long.MAX_VALUE;
            for (Segment mergeSegment : targetGroup.getSegments()) {
                if (mergeSegment.getTakeId() == takeToMove.getTakeId()) {
                    long newSegmentEnd = mergeSegment.getEndTime() + timeDelta;
                    long newSegStartTime = mergeSegment.getStartTime() + timeDelta;
                    // A start pushed below zero is pinned at 0 and the segment keeps its length.
                    // Example: 100–300 with a delta of -150 becomes 0–200.
                    if (newSegStartTime < 0) {
                        newSegmentEnd = mergeSegment.getEndTime() - mergeSegment.getStartTime();
                        newSegStartTime = 0;
                    }
                    // The vacated tail becomes a fill-in with count 1. Example: 400–600 moved by
                    // -100 becomes 300–500 with a fill-in of 500–600. A move past the whole
                    // length, such as -300, fills the entire old range 400–600.
                    repository.insertMergeWithCount(-1, targetGroup.getGroupId(), Math.max(newSegmentEnd, mergeSegment.getStartTime()), mergeSegment.getEndTime(), 1);
                    repository.updateMergeTimes(mergeSegment.getSequence(), newSegStartTime, newSegmentEnd);
                    earliestNewSegmentStart = Math.min(earliestNewSegmentStart, newSegStartTime);
                }
            }
            TakeAreaUtils.applyEffectAreas(AppUtils.getAppContext(), targetGroup, -1);
            List<Segment> groupSegments = targetGroup.getSegments();
            // The group's new end comes from the last take-bound segment in the in-memory list, so
            // the result depends on that list's order.
            for (int altSegmentIndex = groupSegments.size() - 1; altSegmentIndex >= 0; altSegmentIndex--) {
                if (groupSegments.get(altSegmentIndex).getTakeId() != -1) {
                    targetGroup.setSortOrder((int) groupSegments.get(altSegmentIndex).getEndTime());
                    break;
                }
            }
            // Only a start moved before the group's start widens the group and triggers a leftward
            // merge with earlier neighbors.
            if (targetGroup.getStartTime() > earliestNewSegmentStart) {
                targetGroup.setStartTime((int) earliestNewSegmentStart);
                mergeNeighbors(project, targetGroupIndex, true);
            }
        } else {
            // 0 marks that no segment of the take has been seen yet.
            long latestNewSegmentEnd = 0;
            for (Segment mergeSegment : targetGroup.getSegments()) {
                if (mergeSegment.getTakeId() == takeToMove.getTakeId()) {
                    long segmentEndTime = mergeSegment.getEndTime() + timeDelta;
                    long newSegStartTime = mergeSegment.getStartTime() + timeDelta;
                    if (newSegStartTime < 0) {
                        segmentEndTime = mergeSegment.getEndTime() - mergeSegment.getStartTime();
                        newSegStartTime = 0;
                    }
                    // A delta of zero reaches this branch but inserts no fill-in. Example: 400–600
                    // moved by +100 gives a fill-in of 400–500 and a segment of 500–700.
                    if (timeDelta > 0) {
                        repository.insertMergeWithCount(-1, targetGroup.getGroupId(), mergeSegment.getStartTime(), Math.min(newSegStartTime, mergeSegment.getEndTime()), 1);
                    }
                    repository.updateMergeTimes(mergeSegment.getSequence(), newSegStartTime, segmentEndTime);
                    latestNewSegmentEnd = (latestNewSegmentEnd == 0) ?
                            segmentEndTime : Math.max(segmentEndTime, latestNewSegmentEnd);
                }
            }
            TakeAreaUtils.applyEffectAreas(AppUtils.getAppContext(), targetGroup, -1);
            List<Segment> groupSegments = targetGroup.getSegments();
            // The group's new start comes from the first take-bound segment in the in-memory list.
            for (int altSegmentIndex = 0; altSegmentIndex < groupSegments.size(); altSegmentIndex++) {
                if (groupSegments.get(altSegmentIndex).getTakeId() != -1) {
                    targetGroup.setStartTime((int) groupSegments.get(altSegmentIndex).getStartTime());
                    break;
                }
            }
            // Only an end moved past the group's end widens the group and triggers a rightward
            // merge with later neighbors.
            if (targetGroup.getSortOrder() < latestNewSegmentEnd) {
                targetGroup.setSortOrder((int) latestNewSegmentEnd);
                mergeNeighbors(project, targetGroupIndex, false);
            }
        }
        repository.setClipTimeRange(targetGroup.getGroupId(), targetGroup.getStartTime(), targetGroup.getSortOrder());
    }

    /**
     * overlaps[1] is the take's current segment, and overlaps[0] and overlaps[2] are its
     * neighbors. Collapsing removes the segment's span at one edge; otherwise the range becomes
     * newStartTime–newEndTime.
     */
    public void resizeSegment(Take mergeTake, TakeGroup group, Project currentProject, Segment[] overlaps, long newStartTime, long newEndTime, boolean isSnapToStart, boolean isCollapse) {
        if (isCollapse) {
            if (isSnapToStart) {
                // Collapsing toward the start runs the shrink path with both split points at the
                // segment's end, so the left neighbor stretches up to that end.
                splitOverlaps(currentProject, overlaps, overlaps[1].getEndTime(), overlaps[1].getEndTime(), true);
            } else {
                splitOverlaps(currentProject, overlaps, overlaps[1].getStartTime(), overlaps[1].getStartTime(), false);
            }
        } else {
            // The split is needed only when the new range is narrower than the current segment on
            // at least one side.
            if (overlaps[1] != null && (newStartTime > overlaps[1].getStartTime() || newEndTime < overlaps[1].getEndTime())) {
                splitOverlaps(currentProject, overlaps, newStartTime, newEndTime, isSnapToStart);
            }
            // An empty or inverted range inserts no segment.
            if (newEndTime > newStartTime) {
                repository.insertMergeRegion(mergeTake.getTakeId(), group.getGroupId(), newStartTime, newEndTime);
            }
        }
        // The bounds are captured before applyEffectAreas runs, and the check below compares
        // against these saved values.
        int previousGroupStartTime = group.getStartTime();
        int previousGroupEndTime = group.getSortOrder();
        TakeAreaUtils.applyEffectAreas(AppUtils.getAppContext(), group, -1);
        // The group widens to cover the new range, and other groups are trimmed or absorbed, only
        // when the range spills past the old bounds.
        if (newStartTime < previousGroupStartTime || newEndTime > previousGroupEndTime) {
            group.setStartTime(Math.min((int) newStartTime, group.getStartTime()));
            group.setSortOrder(Math.max((int) newEndTime, group.getSortOrder()));
            resolveOverlaps(currentProject, group.getGroupId());
        }
        // Tightening and then clamping trims the bounds to take segments, removes segments outside
        // them and pads gaps with fill-ins.
        recomputeBounds(group);
        clampToBounds(group);
    }

    /**
     * Persists start, end and bound values of the group to the database.
     */
    public void persistBounds(TakeGroup group) {
        ContentValues values = new ContentValues();
        // getLane is stored as min_start_time and getLevel as max_end_time, while start and end
        // come from getStartTime and getSortOrder as elsewhere.
        values.put("min_start_time", group.getLane());
        values.put("max_end_time", group.getLevel());
        values.put("start_time", group.getStartTime());
        values.put("end_time", group.getSortOrder());
        repository.updateClip(group.getGroupId(), values);
    }

    /**
     * Recomputes the start and end of a group from its segments that belong
     * to a take, never widening the current bounds. If there are no such
     * segments the group is deleted.
     */
    public void recomputeBounds(TakeGroup group) {
        // Segments are read from the store, so the bounds reflect persisted rows rather than the
        // in-memory segment list.
        List<Segment> mergeRecords = repository.getMergesByRegion(group.getGroupId());
        List<Segment> recordsToFilter = new ArrayList<>();
        for (Segment mergeRecord : mergeRecords) {
            // Fill-in segments are collected and removed afterwards, because they must not define
            // the group's bounds.
            if (mergeRecord.getTakeId() == -1) {
                recordsToFilter.add(mergeRecord);
            }
        }
        mergeRecords.removeAll(recordsToFilter);
        if (mergeRecords.size() > 0) {
            long newStart = mergeRecords.get(0).getStartTime();
            long newEnd = mergeRecords.get(0).getEndTime();
            for (int ctr = 1; ctr < mergeRecords.size(); ctr++) {
                newStart = Math.min(newStart, mergeRecords.get(ctr).getStartTime());
                newEnd = Math.max(newEnd, mergeRecords.get(ctr).getEndTime());
            }
            // Example: group 100–900 with take segments 150–400 and 300–1000 yields 150–1000,
            // clamped to 150–900.
            newStart = Math.max(group.getStartTime(), newStart);
            newEnd = Math.min(group.getSortOrder(), newEnd);
            group.setStartTime((int) newStart);
            group.setSortOrder((int) newEnd);
            repository.setClipTimeRange(group.getGroupId(), group.getStartTime(), group.getSortOrder());
        } else {
            // This zeroes the in-memory group and deletes its row; it does not remove the group
            // from the project's group list.
            group.setStartTime(0);
            group.setSortOrder(0);
            repository.deleteClip(group.getGroupId());
        }
    }
}
