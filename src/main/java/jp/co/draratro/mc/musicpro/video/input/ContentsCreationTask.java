/*
 * Runs on a worker thread to build a VideoProject and pass it to the callback. The constructor
 * that takes a metadata list wraps it into input clips and takes the create path, which also
 * inserts the new project through the IntervalEditor. The constructor without contents leaves the
 * list null, which selects the load path for an already stored project. run catches every
 * Throwable and only logs it, so a failure before the callback means the callback is never
 * invoked.
 */
package jp.co.draratro.mc.musicpro.video.input;

import java.util.ArrayList;
import java.util.List;

import jp.co.draratro.mc.musicpro.data.Scene;
import jp.co.draratro.mc.musicpro.data.model.IntervalEditor;
import jp.co.draratro.mc.musicpro.util.LogUtils;
import jp.co.draratro.mc.musicpro.video.model.Metadata;
import jp.co.draratro.mc.musicpro.video.model.VideoProject;

public class ContentsCreationTask implements Runnable {
    private static final String TAG = "SpecificContentsCreationTask";
    private final List<InputContent<?>> contents;
    private final Scene store;
    private final IntervalEditor config;
    private final VideoProjectCreator.ProjectCallback callback;


    /**
     * Wrapping happens at construction, so only video metadata survives and the task later sees
     * only whole-source InputVideo clips.
     */
    public ContentsCreationTask(Scene store, List<? extends Metadata> contents,
                                IntervalEditor config, VideoProjectCreator.ProjectCallback callback) {
        this.store = store;
        this.config = config;
        this.callback = callback;
        this.contents = wrapContents(contents);
    }

    public ContentsCreationTask(Scene scene, IntervalEditor config, VideoProjectCreator.ProjectCallback callback) {
        this.store = scene;
        this.config = config;
        this.callback = callback;
        // A null list, not an empty one, is what makes createProject load instead of create.
        this.contents = null;
    }

    /**
     * Create the final project.
     */
    private void createProject() {
        LogUtils.debugWithTag(TAG, TAG + " Start...");

        VideoProjectCreator videoProjectCreator = new VideoProjectCreator(contents);
        VideoProject newProject;
        // Any non-null list, even an empty one, goes down the create path.
        if (this.contents == null) {
            newProject = videoProjectCreator.load(store, config);
        } else {
            newProject = videoProjectCreator.create(store, config);
            if (newProject != null) {
                // A non-positive id is only logged, so the callback still receives the project
                // even when the insert failed.
                long projectId = newProject.insert(config);
                if (projectId <= 0) {
                    LogUtils.errorWithTag(TAG, "Insert project error");
                }
            }
        }
        if (null != callback) {
            callback.onProjectReady(newProject);
        }

        LogUtils.debugWithTag(TAG, TAG + " End...");
    }

    /**
     * Keeps input order but silently drops any entry that is not video metadata, so the result can
     * be shorter than the input.
     */
    private List<InputContent<?>> wrapContents(List<? extends Metadata> contents) {
        List<InputContent<?>> out = new ArrayList<>(contents.size());
        for (Metadata content : contents) {
            if (content instanceof Metadata.VideoMetadata) {
                out.add(InputVideo.fromWholeSource((Metadata.VideoMetadata) content));
            }
        }
        return out;
    }

    @Override
    public void run() {
        try {
            createProject();
        } catch (Throwable e) {
            LogUtils.errorWithThrowable(TAG, e);
        }
    }
}
