/*
 * Carries one month of per-feature usage counts from the daily usage store to the analytics log.
 * ProjectStore.getDailyUsageStats returns an instance, and IddUpdateService then fills
 * projectStarCount, maxTrackCount and maxTakeCount with period counts from the same store.
 * AnalyticsEvents.logMonthlyData is then handed the record. Every value is a plain int with no
 * range check, so negative or overflowed counts pass through unchanged. Apart from the three
 * mutable fields, nothing changes after construction.
 */
package jp.co.draratro.mc.musicpro.idd;

/**
 * Holds one month of usage counts for logging. Most values are fixed at construction;
 * projectStarCount, maxTrackCount and maxTakeCount are filled in afterwards through their setters.
 */
public class MonthlyUsageRecord {

    /**
     * Declared first, but passed as the nineteenth constructor argument, right after
     * mixingReverbExportedVideoCount, so reading the fields top to bottom gives the wrong argument
     * position for it.
     */
    private final int videoReRecordCount;

    /**
     * Taken as the first constructor argument and returned unchanged by getProjectAudioCount; a
     * negative value from the store is kept as is.
     */
    private final int projectAudioCount;

    private final int projectVideoCount;

    /**
     * Not final: it is set through setMaxTrackCount and reads 0 until then.
     */
    private int maxTrackCount;

    /**
     * Not final: it is set through setMaxTakeCount and reads 0 until then.
     */
    private int maxTakeCount;

    private final int trackTypeCount;

    /**
     * The only final field whose name does not end in Count; it is still an int assigned once,
     * with no unit or range enforced here.
     */
    private final int metronomePoint;

    private final int micConnectCount;

    /**
     * freeTrialClickCount, basicPlanClickCount and dataChargeClickCount are arguments six to
     * eight, in the same order as these fields.
     */
    private final int freeTrialClickCount;

    private final int basicPlanClickCount;

    private final int dataChargeClickCount;

    private final int fileListClickCount;

    /**
     * Nothing in this class relates exportAudioCount or exportVideoCount to the mixing exported
     * counts; each is stored exactly as passed.
     */
    private final int exportAudioCount;

    private final int exportVideoCount;

    private final int helpOpenCount;

    /**
     * Sits after helpOpenCount in both field and assignment order, but arrives as the twentieth
     * argument, after videoReRecordCount. A caller that places it right after helpOpenCount, as
     * the fields do, shifts the values in between by one slot with no compile error.
     */
    private final int tutorialProjectOpenCount;

    private final int studioTuningClickAudioCount;

    private final int studioTuningClickVideoCount;

    /**
     * The mixing counts come in Audio and Video pairs that are adjacent in the argument list with
     * Audio first, so a swap inside a pair compiles and silently exchanges the two values.
     */
    private final int mixingReverbTabOpenedAudioCount;

    private final int mixingReverbTabOpenedVideoCount;

    private final int mixingReverbExportedAudioCount;

    private final int mixingReverbExportedVideoCount;

    /**
     * The show and click counts are independent fields. A click count above the show count is
     * stored as given.
     */
    private final int studioTuningCancelShowCount;

    private final int studioTuningCancelClickCount;

    private final int projectBackedUpCount;

    /**
     * projectRestoredCount to audioTakeTrimCount are all final and are set only by the constructor.
     */
    private final int projectRestoredCount;

    /**
     * The Eq, Comp and Pitch counts are taken as six tab-opened values followed by six exported
     * values, each Audio before Video, matching the field order here.
     */
    private final int mixingEqTabOpenedAudioCount;

    private final int mixingEqTabOpenedVideoCount;

    private final int mixingCompTabOpenedAudioCount;

    private final int mixingCompTabOpenedVideoCount;

    private final int mixingPitchTabOpenedAudioCount;

    private final int mixingPitchTabOpenedVideoCount;

    private final int mixingEqExportedAudioCount;

    private final int mixingEqExportedVideoCount;

    private final int mixingCompExportedAudioCount;

    private final int mixingCompExportedVideoCount;

    private final int mixingPitchExportedAudioCount;

    private final int mixingPitchExportedVideoCount;

    private final int unavailableDialogShowCount;

    private final int dataBrokenDialogShowCount;

    private final int projectDuplicateClickCount;

    private final int projectSelectClickCount;

    /**
     * From audioCutClickCount to audioTakeTrimCount, fields, arguments and assignments follow the
     * same order; only the getters are scattered.
     */
    private final int audioCutClickCount;

    private final int audioCopyClickCount;

    private final int audioPasteClickCount;

    private final int audioTrackMoveCount;

    private final int audioTakeMoveCount;

    private final int audioCompingCount;

    private final int audioTrackOrderSwapCount;

    private final int audioTrackTrimCount;

    private final int audioTakeTrimCount;

    /**
     * videoMovieTrimCount to trackDuplicateClickCount follow the same rule: final, and set once by
     * the constructor.
     */
    private final int videoMovieTrimCount;

    /**
     * The videoCaption counts run trim, add, layer add, split, copy, delete, move and edit text,
     * in the same order in the fields and in the arguments.
     */
    private final int videoCaptionTrimCount;

    private final int videoCaptionAddCount;

    private final int videoCaptionLayerAddCount;

    private final int videoCaptionSplitClickCount;

    private final int videoCaptionCopyClickCount;

    private final int videoCaptionDeleteClickCount;

    private final int videoCaptionMoveCount;

    private final int videoCaptionEditTextCount;

    /**
     * From here to videoImportReplaceClickCount, the arguments follow the field order, alternating
     * audio and video for undo/redo and left/right moves.
     */
    private final int audioUndoRedoClickCount;

    private final int videoUndoRedoClickCount;

    private final int audioMoveLeftRightClickCount;

    private final int videoMoveLeftRightClickCount;

    private final int videoImportClickCount;

    private final int videoImportReplaceClickCount;

    private final int exportTrackSelectionUpdateCount;

    private final int hideTracksUpdateCount;

    private final int trackNameChangeCount;

    /**
     * Last field and last constructor argument, the sixty-eighth.
     */
    private final int trackDuplicateClickCount;

    /**
     * Arguments are positional and not in field order: videoReRecordCount comes after
     * mixingReverbExportedVideoCount, followed by tutorialProjectOpenCount, and projectStarCount,
     * maxTrackCount and maxTakeCount are not taken here at all. Every argument is an int, so a
     * swapped pair still compiles; check each caller against this exact order.
     */
    public MonthlyUsageRecord(int projectAudioCount, int projectVideoCount, int trackTypeCount,
                              int metronomePoint, int micConnectCount, int freeTrialClickCount,
                              int basicPlanClickCount, int dataChargeClickCount,
                              int fileListClickCount, int exportAudioCount, int exportVideoCount,
                              int helpOpenCount, int studioTuningClickAudioCount,
                              int studioTuningClickVideoCount, int mixingReverbTabOpenedAudioCount,
                              int mixingReverbTabOpenedVideoCount,
                              int mixingReverbExportedAudioCount,
                              int mixingReverbExportedVideoCount, int videoReRecordCount,
                              int tutorialProjectOpenCount, int studioTuningCancelShowCount,
                              int studioTuningCancelClickCount, int projectBackedUpCount,
                              int projectRestoredCount, int mixingEqTabOpenedAudioCount,
                              int mixingEqTabOpenedVideoCount, int mixingCompTabOpenedAudioCount,
                              int mixingCompTabOpenedVideoCount, int mixingPitchTabOpenedAudioCount,
                              int mixingPitchTabOpenedVideoCount, int mixingEqExportedAudioCount,
                              int mixingEqExportedVideoCount, int mixingCompExportedAudioCount,
                              int mixingCompExportedVideoCount, int mixingPitchExportedAudioCount,
                              int mixingPitchExportedVideoCount, int unavailableDialogShowCount,
                              int dataBrokenDialogShowCount, int projectDuplicateClickCount,
                              int projectSelectClickCount, int audioCutClickCount,
                              int audioCopyClickCount, int audioPasteClickCount,
                              int audioTrackMoveCount, int audioTakeMoveCount,
                              int audioCompingCount, int audioTrackOrderSwapCount,
                              int audioTrackTrimCount, int audioTakeTrimCount,
                              int videoMovieTrimCount, int videoCaptionTrimCount,
                              int videoCaptionAddCount, int videoCaptionLayerAddCount,
                              int videoCaptionSplitClickCount, int videoCaptionCopyClickCount,
                              int videoCaptionDeleteClickCount, int videoCaptionMoveCount,
                              int videoCaptionEditTextCount, int audioUndoRedoClickCount,
                              int videoUndoRedoClickCount, int audioMoveLeftRightClickCount,
                              int videoMoveLeftRightClickCount, int videoImportClickCount,
                              int videoImportReplaceClickCount, int exportTrackSelectionUpdateCount,
                              int hideTracksUpdateCount, int trackNameChangeCount,
                              int trackDuplicateClickCount) {
        // Assignment order has no effect because each assignment is independent. Because the
        // fields are final, the compiler rejects a constructor that leaves one unassigned or
        // assigns it twice, so adding a final field forces an assignment here. The three mutable
        // fields are not touched and keep Java's default 0.
        this.videoReRecordCount = videoReRecordCount;
        this.projectAudioCount = projectAudioCount;
        this.projectVideoCount = projectVideoCount;
        this.trackTypeCount = trackTypeCount;
        this.metronomePoint = metronomePoint;
        this.micConnectCount = micConnectCount;
        this.freeTrialClickCount = freeTrialClickCount;
        this.basicPlanClickCount = basicPlanClickCount;
        this.dataChargeClickCount = dataChargeClickCount;
        this.fileListClickCount = fileListClickCount;
        this.exportAudioCount = exportAudioCount;
        this.exportVideoCount = exportVideoCount;
        this.helpOpenCount = helpOpenCount;
        // Assigned in field position, not argument position. Only the parameter order decides
        // which caller value lands here.
        this.tutorialProjectOpenCount = tutorialProjectOpenCount;
        this.studioTuningClickAudioCount = studioTuningClickAudioCount;
        this.studioTuningClickVideoCount = studioTuningClickVideoCount;
        this.mixingReverbTabOpenedAudioCount = mixingReverbTabOpenedAudioCount;
        this.mixingReverbTabOpenedVideoCount = mixingReverbTabOpenedVideoCount;
        this.mixingReverbExportedAudioCount = mixingReverbExportedAudioCount;
        this.mixingReverbExportedVideoCount = mixingReverbExportedVideoCount;
        this.studioTuningCancelShowCount = studioTuningCancelShowCount;
        this.studioTuningCancelClickCount = studioTuningCancelClickCount;
        this.projectBackedUpCount = projectBackedUpCount;
        this.projectRestoredCount = projectRestoredCount;
        this.mixingEqTabOpenedAudioCount = mixingEqTabOpenedAudioCount;
        this.mixingEqTabOpenedVideoCount = mixingEqTabOpenedVideoCount;
        this.mixingCompTabOpenedAudioCount = mixingCompTabOpenedAudioCount;
        this.mixingCompTabOpenedVideoCount = mixingCompTabOpenedVideoCount;
        this.mixingPitchTabOpenedAudioCount = mixingPitchTabOpenedAudioCount;
        this.mixingPitchTabOpenedVideoCount = mixingPitchTabOpenedVideoCount;
        this.mixingEqExportedAudioCount = mixingEqExportedAudioCount;
        this.mixingEqExportedVideoCount = mixingEqExportedVideoCount;
        this.mixingCompExportedAudioCount = mixingCompExportedAudioCount;
        this.mixingCompExportedVideoCount = mixingCompExportedVideoCount;
        this.mixingPitchExportedAudioCount = mixingPitchExportedAudioCount;
        this.mixingPitchExportedVideoCount = mixingPitchExportedVideoCount;
        this.unavailableDialogShowCount = unavailableDialogShowCount;
        this.dataBrokenDialogShowCount = dataBrokenDialogShowCount;
        this.projectDuplicateClickCount = projectDuplicateClickCount;
        this.projectSelectClickCount = projectSelectClickCount;
        this.audioCutClickCount = audioCutClickCount;
        this.audioCopyClickCount = audioCopyClickCount;
        this.audioPasteClickCount = audioPasteClickCount;
        this.audioTrackMoveCount = audioTrackMoveCount;
        this.audioTakeMoveCount = audioTakeMoveCount;
        this.audioCompingCount = audioCompingCount;
        this.audioTrackOrderSwapCount = audioTrackOrderSwapCount;
        this.audioTrackTrimCount = audioTrackTrimCount;
        this.audioTakeTrimCount = audioTakeTrimCount;
        this.videoMovieTrimCount = videoMovieTrimCount;
        this.videoCaptionTrimCount = videoCaptionTrimCount;
        this.videoCaptionAddCount = videoCaptionAddCount;
        this.videoCaptionLayerAddCount = videoCaptionLayerAddCount;
        this.videoCaptionSplitClickCount = videoCaptionSplitClickCount;
        this.videoCaptionCopyClickCount = videoCaptionCopyClickCount;
        this.videoCaptionDeleteClickCount = videoCaptionDeleteClickCount;
        this.videoCaptionMoveCount = videoCaptionMoveCount;
        this.videoCaptionEditTextCount = videoCaptionEditTextCount;
        this.audioUndoRedoClickCount = audioUndoRedoClickCount;
        this.videoUndoRedoClickCount = videoUndoRedoClickCount;
        this.audioMoveLeftRightClickCount = audioMoveLeftRightClickCount;
        this.videoMoveLeftRightClickCount = videoMoveLeftRightClickCount;
        this.videoImportClickCount = videoImportClickCount;
        this.videoImportReplaceClickCount = videoImportReplaceClickCount;
        this.exportTrackSelectionUpdateCount = exportTrackSelectionUpdateCount;
        this.hideTracksUpdateCount = hideTracksUpdateCount;
        this.trackNameChangeCount = trackNameChangeCount;
        this.trackDuplicateClickCount = trackDuplicateClickCount;
    }

    /**
     * The getters follow neither field nor argument order. Each returns its field unchanged and
     * none derives a value, so a getter has to be found by name.
     */
    public int getMixingCompTabOpenedVideoCount() {
        return mixingCompTabOpenedVideoCount;
    }

    public int getMixingEqExportedAudioCount() {
        return mixingEqExportedAudioCount;
    }

    public int getMixingEqExportedVideoCount() {
        return mixingEqExportedVideoCount;
    }

    public int getMixingEqTabOpenedAudioCount() {
        return mixingEqTabOpenedAudioCount;
    }

    public int getMixingEqTabOpenedVideoCount() {
        return mixingEqTabOpenedVideoCount;
    }

    public int getMixingPitchExportedAudioCount() {
        return mixingPitchExportedAudioCount;
    }

    public int getMixingPitchExportedVideoCount() {
        return mixingPitchExportedVideoCount;
    }

    public int getMixingPitchTabOpenedAudioCount() {
        return mixingPitchTabOpenedAudioCount;
    }

    public int getMixingPitchTabOpenedVideoCount() {
        return mixingPitchTabOpenedVideoCount;
    }

    public int getMixingReverbExportedAudioCount() {
        return mixingReverbExportedAudioCount;
    }

    public int getMixingReverbExportedVideoCount() {
        return mixingReverbExportedVideoCount;
    }

    public int getMixingReverbTabOpenedAudioCount() {
        return mixingReverbTabOpenedAudioCount;
    }

    public int getMixingReverbTabOpenedVideoCount() {
        return mixingReverbTabOpenedVideoCount;
    }

    public int getProjectBackedUpCount() {
        return projectBackedUpCount;
    }

    public int getProjectAudioCount() {
        return projectAudioCount;
    }

    public int getProjectVideoCount() {
        return projectVideoCount;
    }

    public int getProjectDuplicateClickCount() {
        return projectDuplicateClickCount;
    }

    public int getProjectRestoredCount() {
        return projectRestoredCount;
    }

    public int getProjectSelectClickCount() {
        return projectSelectClickCount;
    }

    public int getStudioTuningCancelClickCount() {
        return studioTuningCancelClickCount;
    }

    public int getStudioTuningCancelShowCount() {
        return studioTuningCancelShowCount;
    }

    public int getStudioTuningClickAudioCount() {
        return studioTuningClickAudioCount;
    }

    public int getStudioTuningClickVideoCount() {
        return studioTuningClickVideoCount;
    }

    /**
     * Returns 0 until setMaxTakeCount is called. In IddUpdateService it carries countTakesInPeriod
     * for the month; no maximum is computed in this class.
     */
    public int getMaxTakeCount() {
        return maxTakeCount;
    }

    /**
     * Returns 0 until setMaxTrackCount is called. In IddUpdateService it carries
     * countTracksInPeriod for the month, stored as given.
     */
    public int getMaxTrackCount() {
        return maxTrackCount;
    }

    public int getTrackDuplicateClickCount() {
        return trackDuplicateClickCount;
    }

    public int getAudioCompingCount() {
        return audioCompingCount;
    }

    public int getTrackNameChangeCount() {
        return trackNameChangeCount;
    }

    public int getAudioCopyClickCount() {
        return audioCopyClickCount;
    }

    public int getTrackTypeCount() {
        return trackTypeCount;
    }

    public int getTutorialProjectOpenCount() {
        return tutorialProjectOpenCount;
    }

    public int getAudioMoveLeftRightClickCount() {
        return audioMoveLeftRightClickCount;
    }

    public int getAudioCutClickCount() {
        return audioCutClickCount;
    }

    public int getUnavailableDialogShowCount() {
        return unavailableDialogShowCount;
    }

    public int getAudioPasteClickCount() {
        return audioPasteClickCount;
    }

    public int getVideoCaptionAddCount() {
        return videoCaptionAddCount;
    }

    public int getAudioTakeMoveCount() {
        return audioTakeMoveCount;
    }

    public int getVideoCaptionCopyClickCount() {
        return videoCaptionCopyClickCount;
    }

    public int getAudioTakeTrimCount() {
        return audioTakeTrimCount;
    }

    public int getVideoCaptionDeleteClickCount() {
        return videoCaptionDeleteClickCount;
    }

    public int getAudioTrackMoveCount() {
        return audioTrackMoveCount;
    }

    public int getVideoCaptionEditTextCount() {
        return videoCaptionEditTextCount;
    }

    public int getAudioTrackOrderSwapCount() {
        return audioTrackOrderSwapCount;
    }

    public int getVideoCaptionLayerAddCount() {
        return videoCaptionLayerAddCount;
    }

    public int getAudioTrackTrimCount() {
        return audioTrackTrimCount;
    }

    public int getVideoCaptionMoveCount() {
        return videoCaptionMoveCount;
    }

    public int getAudioUndoRedoClickCount() {
        return audioUndoRedoClickCount;
    }

    public int getVideoCaptionSplitClickCount() {
        return videoCaptionSplitClickCount;
    }

    public int getBasicPlanClickCount() {
        return basicPlanClickCount;
    }

    public int getVideoCaptionTrimCount() {
        return videoCaptionTrimCount;
    }

    public int getDataChargeClickCount() {
        return dataChargeClickCount;
    }

    public int getVideoImportClickCount() {
        return videoImportClickCount;
    }

    public int getFreeTrialClickCount() {
        return freeTrialClickCount;
    }

    public int getVideoImportReplaceClickCount() {
        return videoImportReplaceClickCount;
    }

    public int getDataBrokenDialogShowCount() {
        return dataBrokenDialogShowCount;
    }

    public int getVideoMoveLeftRightClickCount() {
        return videoMoveLeftRightClickCount;
    }

    public int getExportAudioCount() {
        return exportAudioCount;
    }

    public int getVideoMovieTrimCount() {
        return videoMovieTrimCount;
    }

    public int getExportVideoCount() {
        return exportVideoCount;
    }

    public int getExportTrackSelectionUpdateCount() {
        return exportTrackSelectionUpdateCount;
    }

    /**
     * Returns the nineteenth constructor argument, although the field is declared first.
     */
    public int getVideoReRecordCount() {
        return videoReRecordCount;
    }

    public int getVideoUndoRedoClickCount() {
        return videoUndoRedoClickCount;
    }

    public int getFileListClickCount() {
        return fileListClickCount;
    }

    public int getMicConnectCount() {
        return micConnectCount;
    }

    /**
     * Returns 0 until setProjectStarCount is called. IddUpdateService sets it from
     * countProjectsInPeriod(monthStart, monthEnd, true), so a record that skips that call reports
     * 0.
     */
    public int getProjectStarCount() {
        return projectStarCount;
    }

    public int getHelpOpenCount() {
        return helpOpenCount;
    }

    public int getHideTracksUpdateCount() {
        return hideTracksUpdateCount;
    }

    public int getMetronomePoint() {
        return metronomePoint;
    }

    public int getMixingCompExportedAudioCount() {
        return mixingCompExportedAudioCount;
    }

    public int getMixingCompExportedVideoCount() {
        return mixingCompExportedVideoCount;
    }

    public int getMixingCompTabOpenedAudioCount() {
        return mixingCompTabOpenedAudioCount;
    }

    /**
     * Overwrites without checks, and a second call replaces the earlier value. IddUpdateService
     * calls all three setters before logging, so logging before them would report zeros for these
     * fields.
     */
    public void setProjectStarCount(int projectStarCount) {
        this.projectStarCount = projectStarCount;
    }

    /**
     * IddUpdateService passes countTakesInPeriod here; the value is stored as given, even if
     * negative.
     */
    public void setMaxTakeCount(int maxTakeCount) {
        this.maxTakeCount = maxTakeCount;
    }

    /**
     * IddUpdateService passes countTracksInPeriod here; the value is stored as given, even if
     * negative.
     */
    public void setMaxTrackCount(int maxTrackCount) {
        this.maxTrackCount = maxTrackCount;
    }

    /**
     * Declared here rather than with the other fields. Like maxTrackCount and maxTakeCount it is
     * mutable and reads 0 until setProjectStarCount is called.
     */
    private int projectStarCount;


}
