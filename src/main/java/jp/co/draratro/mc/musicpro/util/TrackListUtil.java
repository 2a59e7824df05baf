package jp.co.draratro.mc.musicpro.util;

import java.util.Iterator;
import java.util.List;

import jp.co.draratro.mc.musicpro.data.LibraryNode;
import jp.co.draratro.mc.musicpro.data.Project;

/**
 * Lookups over track lists. A null list gives null or 0.
 */
public class TrackListUtil {

    /**
     * Find track
     * @param id  track id
     * @param list track list
     * @return track object
     */
    public static Project findById(int id, List<Project> list) {
        if(list == null) return null;
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getId() == id) {
                return list.get(i);
            }
        }
        return null;
    }

    /**
     * Find track (for each能で見つかったモノを返す)
     * @param id  track id
     * @param list track list
     * @return track object
     */
    public static Project findByIdEach(int id, List<Project> list) {
        if(list == null) return null;
        for (Project t : list) {
            if (t.getId() == id) {
                return t;
            }
        }
        return null;
    }

    /**
     * Removes every Project whose isHidden() is true, leaves other node types in place, and
     * returns the number removed. Iterator.remove keeps the loop valid while deleting.
     */
    public static int removeMarkedTracks(List<LibraryNode> list) {
        if(list == null) return 0;
        int count = 0;
        Iterator<LibraryNode> i = list.iterator();
        while (i.hasNext()) {
            LibraryNode node = i.next();
            if (node instanceof Project) {
                Project t = (Project) node;
                if (t.isHidden()) {
                    count++;
                    i.remove();
                }
            }
        }
        return count;
    }
}
