package jp.co.draratro.mc.musicpro.ui.view;

import jp.co.draratro.mc.musicpro.data.Project;
import jp.co.draratro.mc.musicpro.data.Take;
import jp.co.draratro.mc.musicpro.setting.OnOffFlag;

public class TrackOnChecker {

    private Project project;

    public TrackOnChecker(Project project) {
        this.project = project;
    }

    /**
     * Returns true for every take while the track is muted (its tempo mode flag, stored as
     * mute_state, is on). Otherwise the first take with a matching id decides. An unknown id or a
     * missing project gives false.
     */
    public boolean isTakeMuted(int takeId) {
        if (isTrackMuted()) {
            return true;
        }

        if (project != null && project.getTakes() != null) {
            for (Take take : project.getTakes()) {
                if (take.getTakeId() == takeId) {
                    return take.getState() == OnOffFlag.ON.getValue();
                }
            }
        }
        return false;
    }

    public boolean isTrackMuted() {
        return project != null && project.getTempoMode() == OnOffFlag.ON.getValue();
    }
}
