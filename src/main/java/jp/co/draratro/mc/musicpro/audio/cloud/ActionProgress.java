/*
 * Turns one JSON progress message from the cloud processing server into a snapshot. The
 * constructor maps the action text onto a ProcessStep, reads progress, ids and optional timing
 * fields, and decides whether the job has finished. Callers then query it through the getters,
 * hasRunningOperation and isSameTrack; setProgress is the only mutator and does not touch the
 * finished flag.
 */
package jp.co.draratro.mc.musicpro.audio.cloud;

import jp.co.draratro.mc.musicpro.setting.ProcessStep;
import jp.co.draratro.mc.musicpro.util.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ActionProgress {
    public static final String KEY_ACTION = "action";
    public static final String ACTION_EXIT = "exit";
    public static final String ACTION_INIT = "init";
    public static final String KEY_PROJECT_ID = "projectId";
    public static final String KEY_TRACK_ID = "trackId";
    public static final String KEY_START_TIME = "startTime";
    public static final String KEY_ESTIMATED_FINISH_TIME = "estimatedFinishTime";
    public static final String KEY_TOTAL_ESTIMATED_TIME = "totalEstimatedTime";

    private static final String KEY_ACTION_PROGRESS = "actionProgress";
    private static final String KEY_PROGRESS = "progress";
    private static final String KEY_ERROR_CODE = "errorCode";
    private static final String KEY_IS_SAME_DEVICE = "isSameDevice";
    private static final int NO_VALUE = -1;
    private static final int MAX_PROGRESS = 100;

    private ProcessStep actionType;
    private int actionProgress;
    private int progress;
    private boolean finished;
    private int projectId;
    private int trackId;
    private int errorCode;
    private boolean sameDevice;
    private long startTime;
    private long estimatedFinishTime;
    private long totalEstimatedTime;

    /**
     * A null message gives a null step, both progress values set to NO_VALUE and finished left
     * false, so hasRunningOperation reports nothing running. Any missing required key or wrong
     * type makes a getter throw, and the catch turns the whole message into a finished ERROR.
     */
    public ActionProgress(JSONObject result) {
        if (result == null) {
            this.actionType = null;
            this.actionProgress = NO_VALUE;
            this.progress = NO_VALUE;
            return;
        }
        try {
            // optString yields an empty string for a missing action, which matches no branch and
            // leaves the step null.
            String action = result.optString(KEY_ACTION);
            finished = false;
            if (action.equals(ACTION_EXIT)) {
                this.actionType = ProcessStep.EXIT;
                this.actionProgress = MAX_PROGRESS;
                this.progress = MAX_PROGRESS;
                finished = true;
            } else if (action.equals(ProcessStep.ERROR.getText())) {
                this.actionType = ProcessStep.ERROR;
                finished = true;
                this.errorCode = result.getInt(KEY_ERROR_CODE);
            } else if (action.equals(ProcessStep.NOISE_REDUCTION.getText())) {
                this.actionType = ProcessStep.NOISE_REDUCTION;
            } else if (action.equals(ProcessStep.DEREVERB.getText())) {
                this.actionType = ProcessStep.DEREVERB;
            } else if (action.equals(ProcessStep.MIC.getText())) {
                this.actionType = ProcessStep.MIC;
            } else if (action.equals(ProcessStep.STUDIO_SIMULATOR_VOCAL.getText())) {
                this.actionType = ProcessStep.STUDIO_SIMULATOR_VOCAL;
            } else if (action.equals(ProcessStep.STUDIO_SIMULATOR_GUITAR_OR_PIANO.getText())) {
                this.actionType = ProcessStep.STUDIO_SIMULATOR_GUITAR_OR_PIANO;
            } else if (action.equals(ProcessStep.SEPARATION.getText())) {
                this.actionType = ProcessStep.SEPARATION;
            } else {
                this.actionType = null;
            }
            // Read for every action, exit included, so the 100 set for exit is replaced by the
            // message's own numbers.
            this.actionProgress = result.getInt(KEY_ACTION_PROGRESS);
            this.progress = result.getInt(KEY_PROGRESS);
            // Progress alone can finish a job: for example a NOISE_REDUCTION message with progress
            // 100 and actionProgress 40 is finished, so hasRunningOperation returns false for it.
            if (this.progress >= MAX_PROGRESS) {
                finished = true;
            }
            this.sameDevice = result.getBoolean(KEY_IS_SAME_DEVICE);
            this.projectId = result.getInt(KEY_PROJECT_ID);
            this.trackId = result.getInt(KEY_TRACK_ID);
            // The three timing fields are optional; when absent they keep their default of 0.
            if (result.has(KEY_START_TIME)) {
                this.startTime = result.getLong(KEY_START_TIME);
            }
            if (result.has(KEY_ESTIMATED_FINISH_TIME)) {
                this.estimatedFinishTime = result.getLong(KEY_ESTIMATED_FINISH_TIME);
            }
            if (result.has(KEY_TOTAL_ESTIMATED_TIME)) {
                this.totalEstimatedTime = result.getLong(KEY_TOTAL_ESTIMATED_TIME);
            }
        } catch (JSONException e) {
            // result is non-null here, because the null case returned before the try.
            LogUtils.error("progress ret body: " + e);
            LogUtils.error("progress error msg: " + result.toString());
            // Fields read before the failing key keep their values; later ones stay at their
            // defaults.
            this.actionType = ProcessStep.ERROR;
            finished = true;
        }
    }

    public boolean isFinished() {
        return finished;
    }

    /**
     * Whether the message reports an action still running on the server.
     */
    public boolean hasRunningOperation() {
        return actionType != null && !finished;
    }

    public int getActionProgress() {
        return actionProgress;
    }

    public ProcessStep getActionType() {
        return actionType;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public long getEstimatedFinishTime() {
        return estimatedFinishTime;
    }

    public int getProgress() {
        return progress;
    }

    public int getProjectId() {
        return projectId;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getTotalEstimatedTime() {
        return totalEstimatedTime;
    }

    public int getTrackId() {
        return trackId;
    }

    public boolean isSameDevice() {
        return sameDevice;
    }

    /**
     * Matches only when both ids agree and the message came from this same device; a message from
     * another device never matches.
     */
    public boolean isSameTrack(int projectId, int trackId) {
        return (projectId == this.getProjectId()
                && trackId == this.getTrackId()
                && this.isSameDevice());
    }

    /**
     * Changes only the reported value; finished is not recomputed, so setting 100 here does not
     * make isFinished true.
     */
    public void setProgress(int progress) {
        this.progress = progress;
    }
}
