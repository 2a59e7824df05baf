package jp.co.draratro.mc.musicpro.data;

import jp.co.draratro.mc.musicpro.base.BaseDataSource;
import jp.co.draratro.mc.musicpro.data.model.ClipModel;
import jp.co.draratro.mc.musicpro.data.model.DeviceModel;
import jp.co.draratro.mc.musicpro.data.model.IntervalEditor;
import jp.co.draratro.mc.musicpro.data.model.ProjectDataStore;
import jp.co.draratro.mc.musicpro.data.model.ProjectModel;
import jp.co.draratro.mc.musicpro.data.model.SegmentEditor;
import jp.co.draratro.mc.musicpro.data.model.SubtitleTrackEditor;
import jp.co.draratro.mc.musicpro.data.model.TrackList;
import jp.co.draratro.mc.musicpro.data.model.TrackModel;
import jp.co.draratro.mc.musicpro.data.model.WaveformEditor;
import jp.co.draratro.mc.musicpro.util.AppUtils;

/**
 * Holds the data models, all built on the shared project store.
 */
public class DataModels extends BaseDataSource {
    // The shared store every model is built on
    private final ProjectStore repository;

    /**
     * Field names follow the getter names, not the class names; statusLiveData, for example, holds
     * a TrackList.
     */
    private DeviceModel              settingsModel;
    private TrackModel               separationModel;
    private ProjectDataStore         trackGroupModel;
    private ProjectModel             mixModel;
    private ClipModel                projectInfoModel;
    private SubtitleTrackEditor      syncModel;
    private WaveformEditor           exportModel;
    private IntervalEditor           renderModel;
    private TrackList statusLiveData;
    private SegmentEditor            fileModel;

    /**
     * Constructs a new DataModels instance, connecting to the project store and
     * creating all models.
     */
    public DataModels() {
        // Every model below shares this single store instance.
        this.repository = ProjectStore.getInstance(AppUtils.getAppContext());
        initModels();
    }

    /**
     * Creates all models; later models receive the ones they depend on.
     */
    private void initModels() {
        // Models that only need the store
        this.settingsModel = new DeviceModel(repository);
        this.projectInfoModel = new ClipModel(repository);
        this.mixModel = new ProjectModel(repository);
        this.fileModel = new SegmentEditor(repository);

        // Models that depend on other models
        this.statusLiveData = new TrackList(repository, fileModel);
        this.separationModel = new TrackModel(repository, statusLiveData, fileModel);
        this.exportModel = new WaveformEditor(repository, statusLiveData, fileModel);
        this.renderModel = new IntervalEditor(repository, statusLiveData, fileModel);

        // Built from renderModel, so it must come after it.
        this.syncModel = new SubtitleTrackEditor(repository, renderModel);
        this.trackGroupModel = new ProjectDataStore(repository);
    }

    /**
     * Returns the settings model.
     *
     * @return The DeviceModel instance
     */
    public DeviceModel getSettingsModel() {
        return this.settingsModel;
    }

    /**
     * Returns the separation model.
     *
     * @return The TrackModel instance
     */
    public TrackModel getSeparationModel() {
        return this.separationModel;
    }

    /**
     * Returns the mix model.
     *
     * @return The ProjectModel instance
     */
    public ProjectModel getMixModel() {
        return this.mixModel;
    }

    /**
     * Returns the track group model.
     *
     * @return The ProjectDataStore instance
     */
    public ProjectDataStore getTrackGroupModel() {
        return this.trackGroupModel;
    }

    /**
     * Returns the project information model.
     *
     * @return The ClipModel instance
     */
    public ClipModel getProjectInfoModel() {
        return this.projectInfoModel;
    }

    /**
     * Returns the sync model.
     *
     * @return The SubtitleTrackEditor instance
     */
    public SubtitleTrackEditor getSyncModel() {
        return this.syncModel;
    }

    /**
     * Returns the status model.
     *
     * @return The TrackList instance
     */
    public TrackList getStatusLiveData() {
        return this.statusLiveData;
    }

    /**
     * Returns the render model.
     *
     * @return The IntervalEditor instance
     */
    public IntervalEditor getRenderModel() {
        return this.renderModel;
    }

    /**
     * Returns the export model.
     *
     * @return The WaveformEditor instance
     */
    public WaveformEditor getExportModel() {
        return this.exportModel;
    }
}
