/*
 * Runs a project copy off the UI thread: it counts the duplicate click, derives a unique name from
 * the source title, copies the scene and stores the new project in the shared reference, which
 * TrackListAdapter's onDuplicateFinished reads.
 */
package jp.co.draratro.mc.musicpro.adapter;

import java.util.concurrent.atomic.AtomicReference;

import jp.co.draratro.mc.musicpro.data.ProjectManager;
import jp.co.draratro.mc.musicpro.data.ProjectStore;

class DuplicateTask extends TrackListAdapter.NamedRunnable {
    final TrackListAdapter adapter;
    final ProjectManager projectManager;
    /**
     * Shared with onDuplicateFinished, which adds no row while it holds null.
     */
    final AtomicReference reference;
    final int sceneId;

    DuplicateTask(TrackListAdapter adapter, String name, ProjectManager projectManager, AtomicReference reference, int sceneId) {
        super(name);
        this.adapter = adapter;
        this.projectManager = projectManager;
        this.reference = reference;
        this.sceneId = sceneId;
    }

    @Override
    public void run() {
        super.run();
        ProjectStore.getInstance(null).incrementDailyCount("project_duplicate_click_count");
        // name is the source project's title, passed through NamedRunnable.
        String newName = projectManager.makeUniqueProjectName(name);
        reference.set(projectManager.copyProject(sceneId, newName));
    }
}
