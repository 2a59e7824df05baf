/*
 * Static lookups and checks over projects, take groups, takes and segments. The find-by-id and
 * index-of helpers scan lists linearly and return null or -1 when nothing matches. isPlayableTrack
 * combines findGroupById, hasMismatchedId and findClosestGroup. allFilesExist combines fileExists
 * with overlapsTakeInGroup and shows a broken-data dialog for the first missing file whose take
 * has a segment inside its group's range.
 */
package jp.co.draratro.mc.musicpro.util;

import android.text.TextUtils;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import jp.co.draratro.mc.musicpro.data.LibraryNode;
import jp.co.draratro.mc.musicpro.data.MediaItem;
import jp.co.draratro.mc.musicpro.data.Project;
import jp.co.draratro.mc.musicpro.data.Segment;
import jp.co.draratro.mc.musicpro.data.Take;
import jp.co.draratro.mc.musicpro.data.TakeGroup;
import jp.co.draratro.mc.musicpro.library.MusicLibraryUtil;
import jp.co.draratro.mc.musicpro.ui.dialog.CommonDialogs;

public class LibraryUtils {

    //check if specified take is playable
    public static boolean isPlayableTrack(Project project, Take take) {
        // The take's bar value is used as the group id.
        TakeGroup takeGroup = findGroupById(project.getGroups(), take.getBar());
        if (takeGroup == null) {
            return false;
        }
        boolean hasMismatchedId = hasMismatchedId(takeGroup, take.getTakeId());

        // A take is playable when a segment references another take, when the group has at most
        // one take, or when findClosestGroup finds another group.
        return hasMismatchedId || takeGroup.getTakes().size() <= 1
                || findClosestGroup(project, takeGroup) != null;
    }

    //check if file exists
    public static boolean fileExists(Take take) {
        // A null or empty file name counts as missing without touching the file system.
        if (TextUtils.isEmpty(take.getFileName())) {
            return false;
        }
        return MusicLibraryUtil.getTrackFile(take.getFileName(), take.getFileId()).exists();
    }

    //check files of all tracks of an album
    public static boolean allFilesExist(Project project, boolean isConnected) {
        // Returns at the first broken take, so the dialog is shown at most once per call; missing
        // files of takes with no segment in range are ignored.
        for (TakeGroup takeGroup : project.getGroups()) {
            for (Take take : takeGroup.getTakes()) {
                if (!fileExists(take)) {
                    //a missing file of a take used in its group means broken data
                    if (overlapsTakeInGroup(takeGroup, take.getTakeId())) {
                        CommonDialogs.showDataBrokenDialog(isConnected);
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Sorts the project's group list in place by start position, which reorders the list getGroups
     * returns. In that order, each group before the given one replaces the candidate, and the
     * first group after it is compared before the loop stops. If the group is not found, index is
     * -1 and the first other group is returned; if there is no other group, the result is null.
     */
    public static TakeGroup findClosestGroup(Project project, TakeGroup group) {
        final List<TakeGroup> groups = project.getGroups();
        groups.sort(Comparator.comparingInt(TakeGroup::getStartPosition));
        TakeGroup closest = null;
        int index = indexOfGroup(group.getGroupId(), groups);
        for (int i = 0; i < groups.size(); i++) {
            final TakeGroup item = groups.get(i);
            if (item.getGroupId() != group.getGroupId()) {
                // The next group's start minus the given group's sort order is weighed against the
                // given group's start minus the candidate's sort order.
                if (i < index || closest == null || (item.getStartPosition()
                        - group.getSortOrder()
                        < group.getStartPosition() - closest.getSortOrder())) {
                    closest = item;
                }
                if (i > index) {
                    break;
                }
            }
        }
        return closest;
    }

    public static TakeGroup findGroupById(List<TakeGroup> list, int groupId) {
        for (TakeGroup takeGroup : list) {
            if (takeGroup.getGroupId() == groupId) {
                return takeGroup;
            }
        }
        return null;
    }

    public static int indexOfGroup(int groupId, List<TakeGroup> groups) {
        for (int i = 0; i < groups.size(); i++) {
            if (groupId == groups.get(i).getGroupId()) {
                return i;
            }
        }
        return -1;
    }

    public static Take findTakeById(List<Take> list, int id) {
        if (list == null) {
            return null;
        }
        for (final Take track : list) {
            if (track.getTakeId() == id) {
                return track;
            }
        }
        return null;
    }

    /**
     * Keeps takes whose track id equals ownerId and keys them by take id; two kept takes with the
     * same take id make toMap throw IllegalStateException.
     */
    public static Map<Integer, Take> mapTakesById(int ownerId, List<Take> trackList) {
        return trackList.stream().filter(track -> matchesTrackId(ownerId, track))
                .collect(Collectors.toMap(Take::getTakeId, LibraryUtils::toTrack));
    }

    private static boolean matchesTrackId(int ownerId, Take it) {
        return it.getTrackId() == ownerId;
    }

    private static Take toTrack(Take it) {
        return it;
    }

    public static int indexOfTake(Project project, int takeId) {
        final List<Take> list = project.getTakes();
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).getTakeId() == takeId) {
                    return i;
                }
            }
        }
        return -1;
    }

    public static Project findProjectById(List<Project> list, int projectId) {
        if (list == null) {
            return null;
        }

        for (Project project : list) {
            if (project.getId() == projectId) {
                return project;
            }
        }
        return null;
    }

    /**
     * Entries that fail the Project instanceof test, such as null, are skipped.
     */
    public static Project findProjectInNodes(List<Project> nodes, int projectId) {
        for (LibraryNode node : nodes) {
            if (node instanceof Project) {
                Project project = (Project) node;
                if (project.getId() == projectId) {
                    return project;
                }
            }
        }
        return null;
    }

    public static int indexOfProject(List<Project> extras, int projectId) {
        for (int i = 0; i < extras.size(); i++) {
            if (projectId == extras.get(i).getId()) {
                return i;
            }
        }
        return -1;
    }

    //check if a segment of the group refers to a take other than the given one
    public static boolean hasMismatchedId(TakeGroup takeGroup, int newTakeId) {
        // A segment take id of -1 is not counted as a reference to any take.
        boolean hasMismatchedId = false;
        for (Segment segment : takeGroup.getSegments()) {
            if (segment.getTakeId() != -1 && segment.getTakeId() != newTakeId) {
                hasMismatchedId = true;
                break;
            }
        }
        return hasMismatchedId;
    }

    /**
     * True if a segment of the given take starts or ends within the
     * range of the group
     */
    public static boolean overlapsTakeInGroup(TakeGroup takeGroup, int takeId) {
        for (Segment segment : takeGroup.getSegments()) {
            // A segment counts when its start or end lies between the group's start position and
            // sort order, with both ends inclusive; with 100 and 200, a segment from 50 to 150
            // counts and one from 50 to 250 does not.
            boolean inGroup = (takeGroup.getStartPosition() <= segment.getStartTime() && segment.getStartTime() <= takeGroup.getSortOrder())
                    || (takeGroup.getStartPosition() <= segment.getEndTime() && segment.getEndTime() <= takeGroup.getSortOrder());
            if (segment.getTakeId() != -1 && segment.getTakeId() == takeId && inGroup) {
                return true;
            }
        }
        return false;
    }

}
