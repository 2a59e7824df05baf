package jp.co.draratro.mc.musicpro.data;

import android.annotation.SuppressLint;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import jp.co.draratro.mc.musicpro.MusicProApp;
import jp.co.draratro.mc.musicpro.ResourceIds;
import jp.co.draratro.mc.musicpro.audio.cloud.HighQualitySettings;
import jp.co.draratro.mc.musicpro.setting.OnOffFlag;
import jp.co.draratro.mc.musicpro.setting.OnOffOption;
import jp.co.draratro.mc.musicpro.setting.TrackType2;
import jp.co.draratro.mc.musicpro.util.AudioFileUtils;
import jp.co.draratro.mc.musicpro.util.LogUtils;
import jp.co.draratro.mc.musicpro.library.MusicLibraryUtil;

/**
 * Turns separated audio stems (vocal, guitar, piano) into new tracks.
 * <p>
 * This class copies the stem files into the project and creates the
 * corresponding track records.
 */
public class StemSeparator {
    // Stem identifiers
    public static final String STEM_STUDIO = "studio";
    public static final String STEM_MIC = "mic";
    public static final String STEM_DEREVERB = "dereverb";
    public static final String STEM_NR = "nr";
    public static final String STEM_VOCAL = "vocal";
    public static final String STEM_GUITAR = "guitar";
    public static final String STEM_PIANO = "piano";
    public static final String WAV_EXTENSION_NAME = "wav";
    /**
     * Evaluates to ".wav".
     */
    public static final String WAV_SUFFIX = "." + WAV_EXTENSION_NAME;
    public static final String CONVERTED_SUFFIX = "-converted";
    public static final int MAX_TRACKS = 10;
    // Known stem names
    @SuppressLint("NewApi")
    public static final List<String> STEM_NAMES = List.of(STEM_STUDIO, STEM_MIC, STEM_DEREVERB, STEM_NR, STEM_VOCAL,
            STEM_GUITAR, STEM_PIANO, WAV_EXTENSION_NAME);
    // Suffixes appended to the song title for tuned tracks
    public static final String TUNED_SUFFIX = "(Tuned)";
    public static final String TUNED_VOCAL_SUFFIX = "(Tuned_Vo)";
    public static final String TUNED_GUITAR_SUFFIX = "(Tuned_Gt)";
    public static final String TUNED_PIANO_SUFFIX = "(Tuned_Pf)";
    private final File inputDir;
    private final File outputDir;
    // Audio parameters passed on to every created track
    private final int sampleRate;
    private final int bitDepth;

    /**
     * Creates a new stem separator with the given parameters.
     *
     * @param inputDir   Input directory
     * @param outputDir  Output directory
     * @param sampleRate Sample rate for created tracks
     * @param bitDepth   Bit depth for created tracks
     */
    public StemSeparator(File inputDir, File outputDir, int sampleRate, int bitDepth) {
        this.inputDir = inputDir;
        this.outputDir = outputDir;
        this.sampleRate = sampleRate;
        this.bitDepth = bitDepth;
    }

    /**
     * Adds a separated stem as a track.
     *
     * @param dstFile    The source audio file for this stem
     * @param trackName  The name to assign to this track
     * @param sampleRate Sample rate to use for this track
     * @param bitDepth   Bit depth to use for this track
     * @param trackId    The type of track to create
     * @param track      The parent track that this stem is derived from
     * @param mode       The sync mode; 1 places the stem like the track's first take
     * @return The ID of the created track, or -1 if creation failed
     * @throws IOException If there's an error accessing or processing the files
     */
    private int encodeAndSaveTrack(File dstFile, String trackName, int sampleRate, int bitDepth, int trackId,
                                   Project track, int mode) throws IOException {
        // Create the new track in the database
        OnOffOption[] switchStates = HighQualitySettings.getInstance().getSwitchStates();
        ProjectStore provider = ProjectStore.getInstance(MusicProApp.getAppContext());
        // switchStates needs at least five entries; indexes 0 to 4 are passed in order.
        int id = provider.insertTrackWithSettings(trackName, switchStates[0], switchStates[1], 
                switchStates[2], switchStates[3],switchStates[4], sampleRate, bitDepth, trackId, track);

        // Runs with the part count the caller has already incremented, before any file is copied.
        provider.setStudioTuningNum(track.getId(), track.getPartCount(), mode);
        // Create the destination file with the new track's ID
        String path = MusicLibraryUtil.getTrackPath(AudioFileUtils.trackFileName(id), track.getKind());
        File outputFile = new File(path);
        // createNewFile returns false when the file already exists. That case is only logged,
        // because the copy below replaces the file anyway.
        if (!outputFile.createNewFile()) {
            LogUtils.debug("No need to create a track file:" + outputFile.getName());
        }

        // Copy the audio file to the destination location
        Files.copy(dstFile.toPath(), outputFile.toPath(), StandardCopyOption.REPLACE_EXISTING);

        // Update the track record with the filename
        provider.setTrackFileName(outputFile.getName(), id);

        // Mode 1 reuses the first take's index, position and offset. If the track has no takes, no
        // take, group or region is created, but the new track ID is still returned.
        if (mode == 1) {
            // Place the new take like the track's first take

            List<Take> takes = provider.getTakesByTrack(track.getId());
            if (takes.size() > 0) {
                Take take = takes.get(0);
                // Create a new take group
                int startPos = track.getStartTime();
                // End is start plus offset; start 1000 and offset 500 give 1500.
                int endPos = track.getStartTime() + track.getOffset();
                int takeGroupId = provider.insertClipData(new TakeGroup(-1, track.getKind(), id, startPos,
                        endPos, take.getIndex(), take.getPosition(), 0, ""));

                // Add the take to the database
                int takeId = provider.insertTake(take.getOffset(), track.getKind(), dstFile.getName(), take.getIndex(), id,
                        dstFile.getName(), takeGroupId, 1);

                // Create a merge region for the take and its group
                provider.insertMergeRegion(takeId, takeGroupId, take.getStartOffset(), take.getPosition());
            }
        } else {
            // For other modes, create a clip spanning the track

            int clipId = provider.insertClip(track.getKind(), id, track.getStartTime(),
                    (track.getStartTime() + track.getOffset()));

            // Add the take to the database
            int takeId = provider.insertTake(track.getOffset(), track.getKind(), dstFile.getName(), track.getStartTime(), id,
                    dstFile.getName(), clipId, 1);
            // Create a merge region for the take and its clip
            provider.insertMergeRegion(takeId, clipId, track.getStartTime(), track.getStartTime() + track.getOffset());
        }
        return id;
    }

    /**
     * Retrieves a formatted string.
     *
     * @param format_id Resource ID
     * @param args      replacement string
     * @return String format result, or an empty string without an app context
     */
    private String getFormattedString(int format_id, Object... args) {
        // Without an app context this returns "", and that becomes the track name as is.
        if (MusicProApp.getAppContext() != null) {
            return MusicProApp.getAppContext().getResources().getString(format_id, args);
        }
        return "";
    }

    /**
     * Turns a single processed audio file into a track.
     *
     * @param idMap  Map receiving new track ID to source track ID
     * @param path   Path to the source audio file
     * @param sTrack The track being processed
     * @param mode   Sync mode; 0 names the track after the song title
     */
    private void separateSingle(HashMap<Integer, Integer> idMap, String path, Project sTrack, int mode) {
        try {
            // Copy the processed audio into the project as a take file
            String fileName = AudioFileUtils.generateTakeFileName();
            String filePath = MusicLibraryUtil.getTrackPath(fileName, sTrack.getKind());
            File tmpFile = new File(filePath);

            File dstFile = new File(path);
            // tmpFile is a project-local copy. encodeAndSaveTrack copies it once more into the
            // track's own file, and nothing shown here deletes tmpFile.
            Files.copy(dstFile.toPath(), tmpFile.toPath(), StandardCopyOption.REPLACE_EXISTING);

            String name;
            // The part count is raised before naming, so a track with 0 parts gets its first tuned
            // track numbered 1.
            int partCount = sTrack.getPartCount() + 1;
            sTrack.setPartCount(partCount);
            if (mode != 0) {
                name = getFormattedString(ResourceIds.String.tunedTrackName, sTrack.getPartCount());
            } else {
                name = sTrack.getSongTitle() + TUNED_SUFFIX;
            }
            // A single file keeps the source track's type, unlike the fixed types used in
            // separateMultiple.
            int trackId = encodeAndSaveTrack(tmpFile, name, sampleRate, bitDepth, sTrack.getTrackType(), sTrack,
                    mode);
            if (trackId != -1) {
                // Any IOException above is logged and rethrown unchecked. Records created before the
                // failure stay, and idMap simply lacks the entry.
                idMap.put(trackId, sTrack.getId());
            }
        } catch (IOException e) {
            e.printStackTrace();
            LogUtils.error(e.toString());
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Turns multiple stems into tracks: the vocal stem and either the guitar or
     * the piano stem.
     *
     * @param idMap  Map receiving new track ID to source track ID
     * @param files  Array of stem audio files to process
     * @param sTrack The track being processed
     * @param mode   Sync mode; 0 names the tracks after the song title
     */
    private void separateMultiple(HashMap<Integer, Integer> idMap, File[] files, Project sTrack, int mode) {
        try {
            // 1. Process vocal stem
            String path = findStemPath(sTrack, files, STEM_VOCAL);
            String fileName = AudioFileUtils.takeFileNameWithId(System.currentTimeMillis());
            String filePath = MusicLibraryUtil.getTrackPath(fileName, sTrack.getKind());
            File tmpFile = new File(filePath);
            File dstFile = new File(path);
            Files.copy(dstFile.toPath(), tmpFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            // The part count is raised once for both new tracks, so the vocal and the guitar or
            // piano track share the same number.
            int partCount = sTrack.getPartCount() + 1;
            sTrack.setPartCount(partCount);
            String name = mode != 0
                    ? getFormattedString(ResourceIds.String.tunedVocalTrackName, sTrack.getPartCount())
                    : sTrack.getSongTitle() + TUNED_VOCAL_SUFFIX;

            int id = encodeAndSaveTrack(tmpFile, name, sampleRate, bitDepth, TrackType2.TRACK_TYPE_VOCAL.getId(), sTrack,
                    mode);
            if (id != -1) {
                idMap.put(id, sTrack.getId());
            }

            // 2. Process guitar stem
            int trackType = TrackType2.TRACK_TYPE_GUITAR.getId();
            path = findStemPath(sTrack, files, STEM_GUITAR);
            String suffix;
            if (mode != 0) {
                suffix = getFormattedString(ResourceIds.String.tunedGuitarTrackName, sTrack.getPartCount());
            } else {
                suffix =  TUNED_GUITAR_SUFFIX;
            }

            // 3. Use the piano stem instead for vocal/piano tracks
            if (sTrack.isVocalPianoTrack()) {
                trackType = TrackType2.TRACK_TYPE_PIANO.getId();
                path = findStemPath(sTrack, files, STEM_PIANO);
                if (mode != 0) {
                    suffix = getFormattedString(ResourceIds.String.tunedPianoTrackName, sTrack.getPartCount());
                } else {
                    suffix =  TUNED_PIANO_SUFFIX;
                }
            }

            // The +1 makes this name differ from the vocal take's name even when both are made
            // within the same millisecond.
            fileName = AudioFileUtils.takeFileNameWithId((System.currentTimeMillis() + 1));
            filePath = MusicLibraryUtil.getTrackPath(fileName, sTrack.getKind());
            tmpFile = new File(filePath);
            dstFile = new File(path);
            Files.copy(dstFile.toPath(), tmpFile.toPath(), StandardCopyOption.REPLACE_EXISTING);

            // With mode not 0, the localized string is the whole name. With mode 0 the suffix is
            // appended to the song title, so "Song" gives "Song(Tuned_Gt)".
            if (mode != 0) {
                name = suffix;
            } else {
                name = sTrack.getSongTitle() + suffix;
            }

            id = encodeAndSaveTrack(tmpFile, name, sampleRate, bitDepth, trackType, sTrack, mode);
            if (id != -1) {
                idMap.put(id, sTrack.getId());
            }
        } catch (IOException e) {
            // A failure here stops the second stem, but the vocal track created before it stays.
            e.printStackTrace();
            LogUtils.error(e.toString());
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Finds the file path of a specific stem within a list of files.
     * <p>
     * The directory path is removed before looking for the stem name.
     *
     * @param sTrack   The track being processed
     * @param files    Array of files to search through
     * @param stemName Name of the stem to find
     * @return Path to the matching stem file, or an empty string if not found
     */
    public String findStemPath(Project sTrack, File[] files, String stemName) {
        // The first match in array order wins.
        for (File file : files) {
            // The prefix is quoted, so replaceFirst matches it literally. Stripping the prefix keeps
            // a stem name that appears in the directory path from matching every file.
            String removePath = file.getAbsolutePath().replaceFirst(Pattern.quote(file.getParent()), "");
            // contains matches the stem name anywhere in the remaining path, for example "piano"
            // inside "piano-converted.wav".
            if (removePath.contains(stemName)) {
                return file.getAbsolutePath();
            }
        }
        return "";
    }

    /**
     * Turns the given audio files into tracks of the last high-quality track
     * and deletes the files afterwards.
     *
     * @param files Array of audio files to process
     * @param mode  Sync mode; 0 also turns the track's tempo mode on
     * @return Map from each created track ID to the source track ID
     */
    public HashMap<Integer, Integer> separate( File[] files, int mode) {
        HashMap<Integer, Integer> idMap = new HashMap<>();
        try {
            // Use the last of the high-quality tracks
            Project[] sTracks = HighQualitySettings.getInstance().getTracks();
            // The loop keeps only the last track. An empty array leaves this null, and for
            // non-empty input the resulting exception is caught below.
            Project sTrackVal = null;
            for (Project sTrack : sTracks) {
                sTrackVal = sTrack;
            }

            // With mode 0, tempo mode is turned on before any track is created.
            if (mode == 0){
                sTrackVal.updateTempoMode(OnOffFlag.ON);
            }

            // Process the audio files based on how many were provided
            if (files.length == 1) {
                // Single file processing
                separateSingle(idMap, files[0].getPath(), sTrackVal, mode);
            } else if (files.length > 1) {
                // Multiple stems processing
                separateMultiple(idMap, files, sTrackVal, mode);
            }
            // Clean up the input files
            for (File file : files) {
                // Files are deleted only when the helpers finished without an IOException, which
                // they rethrow unchecked. The delete result is only logged.
                LogUtils.debug(file.delete() + "");
            }
        } catch (Exception ex) {
            // Any other exception ends processing. The map built so far is returned and the input
            // files are not deleted.
            ex.printStackTrace();
        }
        return idMap;
    }

}
