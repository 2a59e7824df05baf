/*
 * Builds export folders on internal or external storage and turns a list of tracks into WAV output
 * through WavExporter. The static path helpers resolve the storage root plus the Music or Movies
 * MusicPro folder, the project name and an optional date folder, creating any missing folders. The
 * static name helpers detect and replace characters from ILLEGAL_CHARS. An instance runs export(),
 * which in mix mode first configures the shared reverb, compressor, equalizer and pitch singletons
 * for the export target, then feeds each track to a new WavExporter and processes it. startTime
 * and formatWriter are set by export() and later read by getOutputPath() and cancelExport().
 */
package jp.co.draratro.mc.musicpro.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.draratro.mc.musicpro.MusicProApp;
import jp.co.draratro.mc.musicpro.audio.local.comp.CompManager;
import jp.co.draratro.mc.musicpro.audio.local.comp.CompUsage;
import jp.co.draratro.mc.musicpro.audio.local.equalizer.EqualizerManager;
import jp.co.draratro.mc.musicpro.audio.local.equalizer.EqualizerUsage;
import jp.co.draratro.mc.musicpro.audio.local.pitch.PitchManager;
import jp.co.draratro.mc.musicpro.audio.local.pitch.PitchTarget;
import jp.co.draratro.mc.musicpro.audio.local.reverb.ReverbManager;
import jp.co.draratro.mc.musicpro.audio.local.reverb.ReverbMode;
import jp.co.draratro.mc.musicpro.data.Project;
import jp.co.draratro.mc.musicpro.data.ProjectManager;
import jp.co.draratro.mc.musicpro.data.ProjectStore;
import jp.co.draratro.mc.musicpro.data.Scene;
import jp.co.draratro.mc.musicpro.data.Segment;
import jp.co.draratro.mc.musicpro.data.Take;
import jp.co.draratro.mc.musicpro.data.TakeGroup;
import jp.co.draratro.mc.musicpro.data.VocalParams;
import jp.co.draratro.mc.musicpro.format.WavExporter;
import jp.co.draratro.mc.musicpro.library.MusicLibraryUtil;
import jp.co.draratro.mc.musicpro.setting.ChannelMode;
import jp.co.draratro.mc.musicpro.setting.MixMode;
import jp.co.draratro.mc.musicpro.setting.PcmBitDepth;
import jp.co.draratro.mc.musicpro.setting.PreferenceStore;
import jp.co.draratro.mc.musicpro.setting.SampleRate;
import jp.co.draratro.mc.musicpro.setting.TrackType2;
import jp.co.draratro.mc.musicpro.setting.ValueRecord;
import jp.co.draratro.mc.musicpro.ui.view.ExportSettingView;

/**
 * Audio exporter.
 */
public class AudioExporter {

    public static final String TAG = "K";
    /**
     * Both folder constants start and end with '/', so they are concatenated directly between the
     * storage root and the project name.
     */
    public static final String MUSIC_DIR = "/Music/MusicPro/";
    public static final String MOVIES_DIR = "/Movies/MusicPro/";

    /**
     * 表示所有非法字符
     */
    public static final String ILLEGAL_CHARS = "[`~!@#$%^&*+=|{}':;'.,\\[\\]<>/?~\uff01@#\uffe5%\u2026\u2026&*\u2014\u2014+|{}\u3010\u3011\u2018\uff1b\uff1a\u201d\u201c\u2019\"\u3002\uff0c\u3001\uff1f\\\\\\\\]";

    /**
     * Bit-depth values used by the size estimate; 32 is the fallback when the bit type matches
     * none of the switch cases.
     */
    public static final int BIT_DEPTH_24 = 24;

    public static final int BIT_DEPTH_16 = 16;
    public static final int BIT_DEPTH_32 = 32;
    /**
     * Created anew by each export() call and kept afterwards, so cancelExport() acts on the latest
     * exporter; null until the first export.
     */
    private WavExporter formatWriter;
    private String fileName;
    /**
     * Wall-clock ms at the start of the last export(); 0 before any export, which makes
     * getOutputPath() return the folder without a date part.
     */
    private long startTime;
    /**
     * Recomputed by each export(): true only in mix mode when reverb is on and some track has
     * rhythm 1 with a positive balance, false otherwise.
     */
    public boolean pitchOn;
    /**
     * dirType codes for the path helpers; every helper treats any value other than DIR_TYPE_MUSIC
     * as Movies.
     */
    private static final int DIR_TYPE_MUSIC = 0;
    private static final int DIR_TYPE_MOVIES = 1;

    /**
     * Optional target folder set through setOutputDir; when it is null, export() does not call
     * setOutputFile on the writer.
     */
    private File outputDir;

    /**
     * The name comes from the current project in ProjectManager, not from startTime; startTime
     * only selects the date-named subfolder.
     */
    public static File getProjectDir(Context context, long startTime, int dirType) {
        String projectName = ProjectManager.getInstanceForContext(context).getProjectName();
        return getExportDirectory(context, projectName, startTime, dirType);
    }

    /**
     * Get the export directory for a project by its name.
     */
    public static File getDirByName(Context context, String projectName, int dirType) {
        return getExportDirectory(context, projectName, -1, dirType);
    }

    /**
     * Builds <storage><Music or Movies dir><projectName>[/<formatted startTime>]. Any dirType
     * other than DIR_TYPE_MUSIC selects the Movies dir. The date part is added only when startTime
     * > 0.
     */
    public static File getExportDirectory(Context context, String projectName, long startTime, int dirType) {
        String subDir;
        if (dirType == DIR_TYPE_MUSIC) {
            subDir = MUSIC_DIR;
        } else {
            subDir = MOVIES_DIR;
        }
        // The save-position preference picks internal or external storage; the internal path is
        // built first so it remains the result when no external root is found.
        PreferenceStore preferenceStore = new PreferenceStore(context);
        int savePosition = preferenceStore.getExportSavePosition();
        String dirFullPath = StorageUtil.getStoragePath(context, false) + subDir + projectName;
        if (startTime > 0) {
            String name = DateUtil.formatDate(startTime);
            dirFullPath = dirFullPath + "/" + name;
        }
        File directory = new File(dirFullPath);
        // 2001: save to external storage, 2000: save to internal storage
        if (savePosition == 2001) {
            String extPath = StorageUtil.getStoragePath(context, true);
            if (TextUtils.isEmpty(extPath)) {
                // With no external root available, the preference is reset to internal (2000), so
                // later calls skip this branch.
                preferenceStore.setExportSavePosition(2000);
            } else {
                dirFullPath = extPath + subDir + projectName;
                if (startTime > 0) {
                    String name = DateUtil.formatDate(startTime);
                    dirFullPath = dirFullPath + "/" + name;
                }
                directory = new File(dirFullPath);
            }
        }
        // A failed mkdirs is not reported; the File is returned whether or not the folder now
        // exists.
        if (!directory.exists()) {
            boolean mkdirs = directory.mkdirs();
            if (mkdirs) {
                LogUtils.debug("dir created successful: " + directory.getAbsolutePath());
            }
        }
        return directory;
    }

    // Calc estimated file size (MB)
    public static long estimateSizeMb(List<Project> trackList, ExportSettingView exportSettingView) {
        // Calculate total length of all tracks
        long calculatedLength = 0;
        // The offset of each project is added to the total that is passed on as the duration.
        for (int i = 0; i < trackList.size(); i++) {
            calculatedLength += (long) trackList.get(i).getOffset();
        }

        // Starts at 32 so a bit type outside the three cases still yields a value.
        int bitDepth = BIT_DEPTH_32;
        switch (exportSettingView.getBitType()) {
            case PCM_16:
                bitDepth = BIT_DEPTH_16;
                break;
            case PCM_24:
                bitDepth = BIT_DEPTH_24;
                break;
            case PCM_32:
                bitDepth = BIT_DEPTH_32;
                break;
        }

        int numChannels;
        // Stem output is always sized as stereo regardless of the channel setting; mix output uses
        // stereo only for CHANNEL_STEREO and mono for anything else.
        if (exportSettingView.getOutputType() == MixMode.STEM) {
            numChannels = ChannelMode.CHANNEL_STEREO.getChannelCount();
        } else {
            numChannels = exportSettingView.getChannelType() == ChannelMode.CHANNEL_STEREO ? ChannelMode.CHANNEL_STEREO.getChannelCount() : ChannelMode.CHANNEL_MONO.getChannelCount();
        }

        // The default sample rate is used here, not a value from the export settings.
        final long bytes = AudioFileUtils.bytesForDuration(
                numChannels,
                SampleRate.getDefaultValue().getValue(),
                bitDepth,
                calculatedLength);
        // Integer division truncates to whole MB, e.g. 3,000,000 bytes gives 2.
        return bytes / (1024 * 1024);
    }

    /**
     * Like getExportDirectory but always on the internal root, with no date folder and no
     * preference lookup; returns the path string.
     */
    public static String getInternalDirPath(Context context, String projectName, int dirType) {
        String subDir;
        if (dirType == DIR_TYPE_MUSIC) {
            subDir = MUSIC_DIR;
        } else {
            subDir = MOVIES_DIR;
        }
        String dirFullPath = StorageUtil.getStoragePath(context, false) + subDir + projectName;
        File directory = new File(dirFullPath);

        if (!directory.exists()) {
            boolean mkdirs = directory.mkdirs();
            if (mkdirs) {
                LogUtils.debug("dir created successful: " + directory.getAbsolutePath());
            }
        }
        return directory.getPath();
    }

    /**
     * External-root counterpart of getInternalDirPath; the root is used exactly as StorageUtil
     * returns it.
     */
    public static String getExternalDirPath(Context context, String projectName, int dirType) {
        String subDir;
        if (dirType == DIR_TYPE_MUSIC) {
            subDir = MUSIC_DIR;
        } else {
            subDir = MOVIES_DIR;
        }
        String dirFullPath = StorageUtil.getStoragePath(context, true) + subDir + projectName;
        File directory = new File(dirFullPath);
        if (!directory.exists()) {
            boolean mkdirs = directory.mkdirs();
            if (mkdirs) {
                LogUtils.debug("dir created successful: " + directory.getAbsolutePath());
            }
        }
        return directory.getPath();
    }

    /**
     * Does nothing before the first export; afterwards it forwards to the most recent WavExporter.
     */
    public void cancelExport() {
        if (formatWriter != null) {
            formatWriter.cancel();
        }
    }


    /**
     * Resolves the current project's Music folder with the last export's startTime; it does not
     * consult outputDir.
     */
    public String getOutputPath() {
        return getProjectDir(MusicProApp.getAppContext(), startTime, DIR_TYPE_MUSIC).getAbsolutePath();
    }

    /**
     * 获取track的录音区段信息
     */
    private List<Pair<Long, Long>> getTrackRegions(Project track) {
        // Segments of every group are gathered first so a track with no segments at all returns
        // null rather than an empty list.
        List<Segment> allSegList = new ArrayList<>();
        for (TakeGroup section : track.getGroups()) {
            allSegList.addAll(section.getSegments());
        }
        if (allSegList.size() == 0) {
            return null;
        }
        List<Pair<Long, Long>> regions = new ArrayList<>();
        for (Segment segment : allSegList) {
            // Segments without a take (id -1) and segments whose take is switched off contribute
            // no region.
            if (segment.getTakeId() == -1) {
                continue;
            }
            Take take = LibraryUtils.findTakeById(track.getTakes(), segment.getTakeId());
            if (!take.isOn()) {
                continue;
            }
            try {
                // The segment is cloned so the clipping below never alters the track's stored
                // segment.
                Segment copy = segment.clone();
                TakeGroup section = LibraryUtils.findGroupById(track.getGroups(), segment.getLayer());
                // When the segment's layer names a group, its start is raised to the group's start
                // time and its end lowered to the group's getSortOrder value; e.g. segment
                // 500..9000 in a group starting at 1000 with value 8000 becomes 1000..8000.
                if (section != null) {
                    copy.setStartTime(Math.max(section.getStartTime(), copy.getStartTime()));
                    copy.setEndTime(Math.min(section.getSortOrder(), copy.getEndTime()));
                }

                regions.add(copy.getRangeMillis());
            } catch (CloneNotSupportedException e) {
                LogUtils.error(e.getMessage());
            }
        }
        return regions;
    }

    /**
     * 判断音轨名称是否包含非法字符
     *
     * @param fileName 音轨名称
     * @return true 包含  false 不包含
     */
    public static boolean containsIllegalChar(String fileName) {
        if (fileName == null || fileName.length() == 0) {
            return false;
        }
        // Each character of the pattern string is tested literally, so '[', ']' and '\' count as
        // illegal along with the listed punctuation; null or empty names return false.
        for (int i = 0; i < ILLEGAL_CHARS.length(); i++) {
            String illegalChar = "" + ILLEGAL_CHARS.charAt(i);
            if (fileName.contains(illegalChar)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 将音轨名称中的非法字符替换为空格
     */
    public static String sanitizeFileName(String filename) {
        if (TextUtils.isEmpty(filename)) {
            return "";
        }

        StringBuffer resultName = new StringBuffer();
        String suffixName = "";
        // Everything from the last '.' is kept unchanged as the extension; since '.' is in the
        // pattern, dots before it become spaces, e.g. "a.b?c.wav" becomes "a b c.wav".
        if (filename.contains(".")) {
            suffixName = filename.substring(filename.lastIndexOf("."));
            filename = filename.substring(0, filename.lastIndexOf("."));
        }
        // Each illegal character becomes one space and the result is not trimmed, so a name made
        // only of such characters turns into spaces.
        Pattern illegalPattern = Pattern.compile(ILLEGAL_CHARS);
        Matcher matcher = illegalPattern.matcher(filename);
        filename = matcher.replaceAll(" ");
        resultName.append(filename);
        if (!TextUtils.isEmpty(suffixName)) {
            resultName.append(suffixName);
        }
        return resultName.toString();
    }

    public void  export(List<Project> trackList,
                        float masterLineVolume,
                        MixMode outputType,
                        ChannelMode channelType,
                        String name,
                        PcmBitDepth bitDepth,
                        WavExporter.ProgressListener listener, int uidIndex) throws IOException {
        // An empty list returns before startTime or fileName change, so getOutputPath() still
        // reflects the previous export.
        if (trackList.isEmpty()) {
            return;
        }
        startTime = System.currentTimeMillis(); // in ms
        // An empty or null name is passed on as is instead of becoming ".wav".
        if (!TextUtils.isEmpty(name)) {
            fileName = name + ".wav";
        } else {
            fileName = name;
        }
        // Effects are configured only for MIX; other modes reach the writer with unit gains, zero
        // sanity and purchased false.
        final boolean mix = outputType == MixMode.MIX;
        pitchOn = false;
        boolean shouldReverb = true;
        float partGain = 1.0f;
        float fGain = 1.0f;
        int sanity = 0;
        boolean lockLrc = false;
        int latency = 0;
        boolean purchased = false;
        //add effect
        if (mix) {
            ProjectStore store = ProjectStore.getInstance(AppUtils.getAppContext());
            // Scene and export settings come from the first track's kind, so the whole list is
            // processed with that one scene.
            Scene scene = store.getProject(trackList.get(0).getKind());
            shouldReverb = scene.getDelay() == 1;
            for (Project project : trackList) {
                if (project.getRhythm() == 1 && project.getBalance() > 0) {
                    pitchOn = true;
                }
            }
            // Pitch is reported as on only when reverb is also enabled.
            pitchOn = pitchOn && shouldReverb;
            ReverbManager.getInstance().setEnabled(ReverbMode.EXPORT, shouldReverb);
            ReverbManager.getInstance().updateExportParams(scene.getReverb());
            if (shouldReverb) {
                // The export reverb buffer is cleared so no tail from an earlier run carries into
                // this one.
                ReverbManager.getInstance().clearBuffer(ReverbMode.EXPORT);
            }
            for (int i = 0; i < trackList.size(); i++) {
                Project project = trackList.get(i);
                CompManager.getInstance().toggleChannel(CompUsage.EXPORT, project.getId(), true);
                CompManager.getInstance().updateParams(project.getId(), project.getCompPreset(), 0, 0);
            }

            // A non-zero hop size selects unity master gain; only with hop size 0 or no settings
            // does masterLineVolume apply, and with hop size 0 partGain is converted from the
            // frame size through toLinearGain.
            VocalParams exportParams = store.getExportSettings(trackList.get(0).getKind());
            if (exportParams != null) {
                sanity = exportParams.getHopSize();
                if (sanity == 0) {
                    partGain = DecibelConverter.toLinearGain(exportParams.getFrameSize());
                }
            }
            if (sanity != 0) {
                fGain = 1.0f;
            } else {
                fGain = masterLineVolume;
            }

            for (int i = 0; i < trackList.size(); i++) {
                Project project = trackList.get(i);
                EqualizerManager.getInstance().toggleChannel(EqualizerUsage.EXPORT, project.getId(), true);
                EqualizerManager.getInstance().updateParams(project.getId(), project.getNoteCount());
            }
            // The pitch target is enabled and sized to the number of vocal tracks before any track
            // is assigned to it.
            PitchManager.getInstance().enableTarget(PitchTarget.EXPORT);
            int mVocalCount = PitchManager.getInstance().countVocalTracks(trackList);
            PitchManager.getInstance().initTargetInstances(PitchTarget.EXPORT, mVocalCount);

            if (scene.getChannel() == 1) {
                // purchased is evaluated only for scenes whose channel is 1 and stays false
                // otherwise.
                purchased = BillingStatusManager.getStatusRefreshed().equals(BillingStatusManager.hashWithTimestamp("in_contract"));
            }
            for (int i = 0; i < trackList.size(); i++) {
                Project project = trackList.get(i);
                // Every track is assigned to the export target, flagged as vocal when its type
                // matches TRACK_TYPE_VOCAL; only vocal tracks receive the scene bus, ratio, pan
                // and gain parameters.
                PitchManager.getInstance().assignTrack(PitchTarget.EXPORT, project.getId(), true, project.getTrackType() == TrackType2.TRACK_TYPE_VOCAL.getId());
                if (project.getTrackType() == TrackType2.TRACK_TYPE_VOCAL.getId()) {
                    PitchManager.getInstance().updatePitchParams(project.getId(),
                            scene.getOutputBus(),
                            scene.getInputBus(),
                            scene.getRatio(),
                            project.getPan(),
                            project.getGain(),
                            PitchTarget.EXPORT);
                }
                // lockLrc becomes true once any track has lyrics and the purchase check passed; it
                // is handed to the writer as bypass.
                if ((project.getLyricCount() > 0) && purchased) {
                    if (!lockLrc) {
                        lockLrc = true;
                    }
                }
                // Latency comes from the first track that reports a non-zero value; once set,
                // later tracks are not queried.
                if (latency == 0) {
                    latency = PitchManager.getInstance().getExportLatency(project.getId());
                }
            }
            // The target is released once configuration is done; after processing it is released
            // and enabled again.
            PitchManager.getInstance().releaseTarget(PitchTarget.EXPORT);
        }

        // The writer is built before any track is added; bypass, latency, output folder and
        // listener are set on it here, before process() runs.
        formatWriter = new WavExporter(fGain, sanity, channelType, bitDepth, mix, fileName, startTime, purchased, partGain);
        formatWriter.bypass = lockLrc;
        formatWriter.latency = latency;
        LogUtils.debugWithTag("EXPORT",
                "pitchOn " + lockLrc + " mLatency " + latency);

        if (outputDir != null) {
            formatWriter.setOutputFile(outputDir);
        }

        formatWriter.setProgressListener(listener);

        for (int i = 0; i < trackList.size(); i++) {
            Project project = trackList.get(i);
            final boolean orchestra = (project.getTrackType() == TrackType2.TRACK_TYPE_ORCHESTRA.getId());
            final File trackFile = MusicLibraryUtil.getTrackFileOf(project);
            String trackName;
            // A title that throws, such as a null title, skips the whole track, so it is neither
            // mixed nor exported; quotes become spaces and the ends are trimmed.
            try {
                trackName = project.getSongTitle().replace("\"", " ").trim();
            } catch (Exception e) {
                LogUtils.debug(TAG + "track" + i + ":" + e.getMessage());
                continue;
            }
            // In mix mode no per-track file is created; otherwise each track gets its own file
            // named from its title, startTime and uidIndex.
            final File exportFile = mix ? null : AudioFileUtils.createExportFile(trackName, startTime, uidIndex);
            // A track with offset 0 or less is given an empty path instead of its track file.
            final File audioFile = project.getOffset() <= 0 ? new File("") : trackFile;
            float gain;
            // Orchestra tracks start at gain 1 and others at 5; in mix mode this is multiplied by
            // the track volume's level, e.g. a level gain of 0.5 gives 2.5 for a non-orchestra
            // track.
            if (orchestra) {
                gain = 1;
            } else {
                gain = 5.0f;
            }

            if (mix) {
                ValueRecord level = DecibelConverter.toVolumeLevel(project.getTrackVolume());
                gain = gain * level.getGain();
            }
            List<Pair<Long, Long>> regions = mix ? getTrackRegions(project) : null;
            // Pan is the track's balance only when rhythm is 1; otherwise it is centred at 0.
            float pan = project.getRhythm() == 1 ? project.getBalance() : 0;
            formatWriter.addTrack(audioFile, exportFile, project.getStartTime(), gain, pan, regions, project.getId(), project.getLyricCount() != 0, project.getCompOn() != 0, project.getChordCount() != 0);
        }
        // The full list, including any skipped tracks, is attached before process(); afterwards
        // the writer is reset and the pitch target is released and re-enabled.
        formatWriter.tracks = trackList;
        formatWriter.process();
        formatWriter.reset();
        PitchManager.getInstance().releaseTarget(PitchTarget.EXPORT);
        PitchManager.getInstance().enableTarget(PitchTarget.EXPORT);
    }

    /**
     * 导出保存路径
     *
     * @param outPutDir @{@link File}
     */
    public void setOutputDir(File outPutDir) {
        // Takes effect at the next export(); a null value makes export() skip setOutputFile.
        outputDir = outPutDir;
    }

    /**
     * Returns the folder last passed to setOutputDir, or null if none was set.
     */
    public File getOutputFile() {
        return outputDir;
    }
}
