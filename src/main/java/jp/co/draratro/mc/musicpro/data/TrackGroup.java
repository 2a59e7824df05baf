package jp.co.draratro.mc.musicpro.data;

import java.util.List;

import jp.co.draratro.mc.musicpro.setting.FileType;
import jp.co.draratro.mc.musicpro.setting.PcmBitDepth;

/**
 * Groups a list of projects under a name with shared settings.
 */
public class TrackGroup {
	/**
	 * getSettings returns the PcmBitDepth held in config, while getSettingsProfile returns the
	 * FileType held in settings.
	 */
	private String           name;

	private FileType         settings;

	private PcmBitDepth config;

	private List<Project> tracks;

	/**
	 * Creates a new TrackGroup with the specified properties and tracks.
	 *
	 * @param name     Name of this group
	 * @param settings File type setting
	 * @param config   PCM bit depth setting
	 * @param tracks   The grouped projects
	 */
	public TrackGroup(String name, FileType settings, PcmBitDepth config, List<Project> tracks) {
		this.name = name;
		this.settings = settings;
		this.config = config;
		// The list is kept as passed, not copied, so later changes by the caller show through
		// getTracks.
		this.tracks = tracks;
	}

	/**
	 * Returns the PCM bit depth setting of this group.
	 *
	 * @return The PcmBitDepth for this group
	 */
	public PcmBitDepth getSettings() {
		return config;
	}

	/**
	 * Returns the name of this track group.
	 *
	 * @return The group name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns the file type setting of this group.
	 *
	 * @return The FileType for this group
	 */
	public FileType getSettingsProfile() {
		return settings;
	}

	/**
	 * Returns the list of projects in this group.
	 *
	 * @return The list of Project objects
	 */
	public List<Project> getTracks() {
		return tracks;
	}
}
