/*
 * Maps the app's project database, reached only through the ContentResolver, to and from the model
 * objects Scene, Project, TakeGroup, Take, Segment, TempoSettings, VocalParams, ProjectInfo and
 * the video timeline types. Project, track, region (clip), take and merge-area rows are linked by
 * ids: tracks, regions and takes carry project_id, regions and takes carry track_id, and takes and
 * merge rows carry region_id, with merge rows also carrying take_id. Readers open a cursor, build
 * objects column by column and close it; writers fill ContentValues and call insert, update,
 * delete or bulkInsert. Several inserts learn the new id by querying rowid = last_insert_rowid()
 * straight afterwards, so no other insert may run between the two calls. Multi-table deletes must
 * remove merge rows before regions, because merge rows are found through the project's regions.
 */
package jp.co.draratro.mc.musicpro.data;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.net.Uri;
import android.os.Build;

import java.sql.Date;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import jp.co.draratro.mc.musicpro.MusicProApp;
import jp.co.draratro.mc.musicpro.audio.local.reverb.ReverbMode;
import jp.co.draratro.mc.musicpro.idd.MonthlyUsageRecord;
import jp.co.draratro.mc.musicpro.provider.MusicProContract.EffectColumns;
import jp.co.draratro.mc.musicpro.provider.MusicProContract.ExportParameterColumns;
import jp.co.draratro.mc.musicpro.provider.MusicProContract.IddEventColumns;
import jp.co.draratro.mc.musicpro.provider.MusicProContract.IntervalColumns;
import jp.co.draratro.mc.musicpro.provider.MusicProContract.MetronomeColumns;
import jp.co.draratro.mc.musicpro.provider.MusicProContract.MicSimulatorTypeColumns;
import jp.co.draratro.mc.musicpro.provider.MusicProContract.ProjectColumns;
import jp.co.draratro.mc.musicpro.provider.MusicProContract.RegionColumns;
import jp.co.draratro.mc.musicpro.provider.MusicProContract.StudioSimulatorTypeColumns;
import jp.co.draratro.mc.musicpro.provider.MusicProContract.SubtitleColumns;
import jp.co.draratro.mc.musicpro.provider.MusicProContract.TakeColumns;
import jp.co.draratro.mc.musicpro.provider.MusicProContract.TakeEffectAreaColumns;
import jp.co.draratro.mc.musicpro.provider.MusicProContract.TrackColumns;
import jp.co.draratro.mc.musicpro.setting.OnOffFlag;
import jp.co.draratro.mc.musicpro.setting.OnOffOption;
import jp.co.draratro.mc.musicpro.setting.TrackType2;
import jp.co.draratro.mc.musicpro.util.AppUtils;
import jp.co.draratro.mc.musicpro.util.DateUtil;
import jp.co.draratro.mc.musicpro.util.DecibelConverter;
import jp.co.draratro.mc.musicpro.util.LogUtils;
import jp.co.draratro.mc.musicpro.video.model.BgmInterval;
import jp.co.draratro.mc.musicpro.video.model.IntervalType;
import jp.co.draratro.mc.musicpro.video.model.SubtitleInterval;
import jp.co.draratro.mc.musicpro.video.model.SubtitleTrack;
import jp.co.draratro.mc.musicpro.video.model.TimelineItem;
import jp.co.draratro.mc.musicpro.video.model.VideoInterval;
import jp.co.draratro.mc.musicpro.video.subtitles.SubtitleStyleConverter;

/**
 * Main class for operating project data stored through the app's content provider.
 * <p>
 * Operations related to projects, tracks, regions, takes and merge results are here.
 * <p>
 * Clients do not have to keep an instance of this class, as this is singleton,
 * but simply call getInstance.
 */
@SuppressLint("Range")
public final class ProjectStore {
    /**
     * Length of each char buffer that hasSystemSharedLibrary decodes into. The last slot of a
     * buffer doubles as its character counter, and the slots before it hold the name.
     */
    private final static int BUFFER_SIZE = 64;
    /**
     * Packed word table in the layout hasSystemSharedLibrary reads, ending in a zero word that
     * stops the decoding loop.
     */
    private final static int[] ENCODED_LIBRARY_NAME = {778923875, 2037280627, 1986356270, -10132631, 0};
    /**
     * Log tag passed to LogUtils.errorWithTag on the insert and update failure paths below.
     */
    private final static String TAG = ProjectStore.class.getSimpleName();
    /**
     * The single shared store, created lazily by getInstance. Because the field is volatile, each
     * read goes to the shared field rather than to a thread-local copy.
     */
    @SuppressLint("StaticFieldLeak")
    private static volatile ProjectStore instance = null;
    /**
     * Taken from AppUtils.getAppContext() when the instance is built. Every resolver call in the
     * class goes through this context, and the Context handed to getInstance is not stored.
     */
    private final Context context = AppUtils.getAppContext();

    /**
     * Private, so the only instance comes from getInstance.
     */
    private ProjectStore() {
    }

    /**
     * Fills each region in place with its merge segments (newest create_time first) and its takes
     * (highest order_no first), then returns the same list object. Each region costs two resolver
     * queries, so three regions mean six extra queries on top of the region query.
     */
    private CopyOnWriteArrayList<TakeGroup> attachTakesAndRegions(CopyOnWriteArrayList<TakeGroup> clipList) {
        for (TakeGroup clip : clipList) {
            List<Segment> mergeList = getMergesByRegion(clip.getGroupId());
            clip.setSegments(mergeList);
            List<Take> takeList = getTakesByRegion(clip.getGroupId());
            clip.setTakes(takeList);
        }
        return clipList;
    }

    /**
     * Builds the store on the first call and returns that same object afterwards. The context
     * argument is not read, because the store always uses the context captured in its field.
     */
    public static ProjectStore getInstance(Context context) {
        if (instance == null) {
            instance = new ProjectStore();
        }
        return instance;
    }

    /**
     * Finds the id of the row just inserted by filtering on rowid = last_insert_rowid() within the
     * track. SQLite keeps that value per database connection and updates it on the latest insert
     * into any table. This lookup therefore only works right after insertClipData's insert, on the
     * same provider connection. If the latest insert went to another table or another track, no
     * row matches and 0 is returned.
     */
    private int lastInsertedClipIdForTrack(int trackId) {
        String selection = "track_id = ? AND rowid = last_insert_rowid();";
        String[] selectionArgs = {String.valueOf(trackId)};
        int cacheId = 0;
        Cursor cursor = context.getContentResolver().query(RegionColumns.contentUri, null, selection, selectionArgs, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    cacheId = cursor.getInt(cursor.getColumnIndex("_id"));
                }
            } catch (NullPointerException | CursorIndexOutOfBoundsException e) {
                e.printStackTrace();
            } finally {
                // The finally block closes the cursor on every path, including after a caught
                // exception.
                cursor.close();
            }
        }
        return cacheId;
    }

    /**
     * Same last_insert_rowid() lookup as lastInsertedClipIdForTrack, but on the merge-area table
     * with no extra filter. insertMergeWithCount uses it, and it returns 0 when the latest insert
     * on the connection was not a merge row.
     */
    private int lastInsertedMergeId() {
        String selection = "rowid = last_insert_rowid();";
        int cacheId = 0;
        Cursor cursor = context.getContentResolver().query(TakeEffectAreaColumns.contentUri, null, selection, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    cacheId = cursor.getInt(cursor.getColumnIndex("_id"));
                }
            } catch (NullPointerException | CursorIndexOutOfBoundsException e) {
                e.printStackTrace();
            } finally {
                cursor.close();
            }
        }
        return cacheId;
    }

    /**
     * Builds a Scene from the cursor's current row without moving the cursor, so callers must
     * position it first. The flag, maxtrack_dialog_donotshow and ruler columns become booleans by
     * comparing with 1, so any other stored value, such as 0 or 2, reads as false. The argument
     * order must match the Scene constructor exactly, because every value is positional.
     */
    private Scene readProject(Cursor cursor) {
        return new Scene(
                cursor.getInt(cursor.getColumnIndex("_id")),
                cursor.getString(cursor.getColumnIndex("project_name")),
                cursor.getInt(cursor.getColumnIndex("type")),
                cursor.getInt(cursor.getColumnIndex("track_count")),
                cursor.getInt(cursor.getColumnIndex("tempo")),
                cursor.getInt(cursor.getColumnIndex("create_date")),
                cursor.getInt(cursor.getColumnIndex("update_date")),
                cursor.getInt(cursor.getColumnIndex("monitoring_enabled")),
                cursor.getFloat(cursor.getColumnIndex("monitoring_volume")),
                cursor.getString(cursor.getColumnIndex("monitoring_equalizer")),
                cursor.getString(cursor.getColumnIndex("monitoring_reverb")),
                cursor.getInt(cursor.getColumnIndex("monitoring_reverb_volume")),
                cursor.getInt(cursor.getColumnIndex("flag")) == 1,
                cursor.getFloat(cursor.getColumnIndex("scale")),
                cursor.getInt(cursor.getColumnIndex("maxtrack_dialog_donotshow")) == 1,
                cursor.getInt(cursor.getColumnIndex("reverb1_type")),
                cursor.getInt(cursor.getColumnIndex("reverb1_on")),
                cursor.getInt(cursor.getColumnIndex("reverb2_type")),
                cursor.getInt(cursor.getColumnIndex("reverb2_on")),
                cursor.getInt(cursor.getColumnIndex("ruler")) == 1,
                cursor.getInt(cursor.getColumnIndex("record_camera")),
                cursor.getInt(cursor.getColumnIndex("record_fps_front")),
                cursor.getInt(cursor.getColumnIndex("record_fps_rear")),
                cursor.getInt(cursor.getColumnIndex("record_bitrate")),
                cursor.getFloat(cursor.getColumnIndex("recoding_scale")),
                cursor.getInt(cursor.getColumnIndex("pitch_on")),
                cursor.getInt(cursor.getColumnIndex("pitch_key")),
                cursor.getInt(cursor.getColumnIndex("pitch_scale")),
                cursor.getFloat(cursor.getColumnIndex("pitch_freq")));
    }

    /**
     * Removes every merge-area row of one take, in whichever regions the take appears.
     */
    public void deleteMergesByTake(int takeId) {
        String selection = "take_id = ?";
        String[] selectionArgs = {String.valueOf(takeId)};
        context.getContentResolver().delete(TakeEffectAreaColumns.contentUri, selection, selectionArgs);
    }

    /**
     * Returns the projects of one type whose transfer_status is anything but 1, which pairs with
     * getPendingTransferProjects. In SQL, a NULL transfer_status fails the != test, so such rows
     * appear in neither list.
     */
    public List<Scene> getUntransferredProjectsByType(int type) {
        String selection = "type = ? AND transfer_status != ?";
        String[] selectionArgs = {
                String.valueOf(type),
                String.valueOf(1)
        };
        Cursor cursor = context.getContentResolver().query(ProjectColumns.contentUri, null, selection, selectionArgs, null);

        // This first moveToFirst only positions the cursor. The if below calls it again and does
        // the real empty check, so when no rows match, the list comes back empty.
        cursor.moveToFirst();

        // The list is sized to the row count up front, so it does not grow while rows are added.
        List<Scene> projects = new ArrayList<>(cursor.getCount());
        if (cursor.moveToFirst()) {
            do {
                projects.add(readProject(cursor));
            } while (cursor.moveToNext());
        }

        cursor.close();
        return projects;
    }

    /**
     * Stores caller-defined text in extend_field unchanged. getProjectExtendField returns it as
     * written.
     */
    public void setProjectExtendField(long projectId, String extendField) {
        String selection = "_id = ?";
        String[] selectionArgs = {String.valueOf(projectId)};
        ContentValues values = new ContentValues();
        values.put("extend_field", extendField);
        context.getContentResolver().update(ProjectColumns.contentUri, values, selection, selectionArgs);
    }

    /**
     * Writes file_name on the region row. The region readers pass this column as the last
     * TakeGroup constructor argument, and insertClips fills it from getTitle.
     */
    public void setClipFileName(String fileName, int clipId) {
        String selection = "_id = ?";
        String[] selectionArgs = {String.valueOf(clipId)};
        ContentValues values = new ContentValues();
        values.put("file_name", fileName);
        context.getContentResolver().update(RegionColumns.contentUri, values, selection, selectionArgs);
    }

    /**
     * Merge rows have no project_id, so they are found through the project's regions:
     * getClipsByProject supplies the region ids, and each id gets one deleteMergesByRegion call.
     * The regions must still exist when this runs, which is why deleteProject and
     * resetProjectTracks call it before deleting regions. A project with 4 regions costs one query
     * plus 4 deletes.
     */
    public void deleteMergesOfProject(long projectId) {
        List<TakeGroup> clips = getClipsByProject(projectId);
        List<Integer> regionIds = clips.stream().map(TakeGroup::getGroupId).collect(Collectors.toList());
        regionIds.forEach(this::deleteMergesByRegion);
    }

    /**
     * countProjectsInPeriod filters on flag = 1 when isSaved is true, and readProject turns the
     * same column into a boolean by comparing with 1.
     */
    public void setProjectFlag(long projectId, int flag) {
        String selection = "_id = ?";
        String[] selectionArgs = {String.valueOf(projectId)};
        ContentValues values = new ContentValues();
        values.put("flag", flag);
        context.getContentResolver().update(ProjectColumns.contentUri, values, selection, selectionArgs);
    }

    /**
     * Changes only start_time and end_time. The min_start_time and max_end_time bounds that
     * insertClip set stay as they were.
     */
    public void setClipTimeRange(int clipId, int startTime, int endTime) {
        String selection = "_id = ?";
        String[] selectionArgs = {String.valueOf(clipId)};
        ContentValues values = new ContentValues();
        values.put("start_time", startTime);
        values.put("end_time", endTime);
        context.getContentResolver().update(RegionColumns.contentUri, values, selection, selectionArgs);
    }

    /**
     * Collects the region id of every take on the track and deletes the merge rows region by
     * region. A region holding three takes appears three times, and the second and third deletes
     * match nothing. A region with no takes on this track is never reached.
     */
    public void deleteMergesOfTrack(int trackId) {
        List<Take> takes = getTakesByTrack(trackId);
        List<Integer> regionIds = takes.stream().map(Take::getGroupId).collect(Collectors.toList());
        regionIds.forEach(this::deleteMergesByRegion);
    }

    /**
     * Returns only SUBTITLE rows, which queryVideoIntervals turns into SubtitleTrack items. The
     * _id DESC order puts the most recently inserted layer first.
     */
    public List<TimelineItem> getSubtitleIntervals(long projectId) {
        String selection = "project_id = ? AND interval_type = ?";
        String[] selectionArgs = {String.valueOf(projectId), String.valueOf(IntervalType.SUBTITLE.getValue())};
        return queryVideoIntervals(selection, selectionArgs, "_id DESC");
    }

    /**
     * Stored as 1 or 0, because isMonitoringEnabled and readProject only treat a stored 1 as
     * enabled.
     */
    public void setProjectMonitoringEnabled(long projectId, boolean flag) {
        String selection = "_id = ?";
        String[] selectionArgs = {String.valueOf(projectId)};
        ContentValues values = new ContentValues();
        values.put("monitoring_enabled", flag ? 1 : 0);
        context.getContentResolver().update(ProjectColumns.contentUri, values, selection, selectionArgs);
    }

    /**
     * The new simulator id comes first and the track id second, which is the reverse of
     * setTrackDereverbState's value-then-track pattern only in meaning, not in position.
     */
    public void setTrackStudioSimulatorId(int id, int trackId) {
        String selection = "_id = ?";
        String[] selectionArgs = {String.valueOf(trackId)};
        ContentValues values = new ContentValues();
        values.put("studio_simulator_id", id);
        context.getContentResolver().update(TrackColumns.contentUri, values, selection, selectionArgs);
    }

    /**
     * Deletes only the track row. Its takes, regions and merge rows stay unless the caller removes
     * them separately, as resetProjectTracks does.
     */
    public void deleteTrack(int trackId) {
        String selection = "_id = ?";
        String[] selectionArgs = {String.valueOf(trackId)};
        context.getContentResolver().delete(TrackColumns.contentUri, selection, selectionArgs);
    }

    /**
     * Count the number of takes created in a period.
     *
     * @param start start time (millisecond)
     * @param end   end time (millisecond)
     * @return number of takes created
     */
    public int countTakesInPeriod(long start, long end) {
        // Both bounds are exclusive. With start 1000 and end 2000, takes created at exactly 1000
        // or 2000 are not counted, while one created at 1500 is.
        String selection = "create_time > ? AND create_time < ?";
        String[] selectionArgs = {String.valueOf(start), String.valueOf(end)};
        Cursor cursor = context.getContentResolver().query(
                TakeColumns.contentUri,
                new String[]{"_id"},
                selection,
                selectionArgs,
                null);

        // Only _id is fetched, because the number of rows alone is the answer.
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Stores the JSON text as given, and getMonitoringEqualizer returns it unchanged. The text is
     * not validated here.
     */
    public void setProjectMonitoringEqualizer(long projectId, String json) {
        String selection = "_id = ?";
        String[] selectionArgs = {String.valueOf(projectId)};
        ContentValues values = new ContentValues();
        values.put("monitoring_equalizer", json);
        context.getContentResolver().update(ProjectColumns.contentUri, values, selection, selectionArgs);
    }

    /**
     * Expects the text form of a state, like the OnOffOption.getText() values written at insert
     * time. countTracksWithEffectsOn matches that text exactly, so any other spelling is never
     * counted as on.
     */
    public void setTrackStudioSimulatorState(String state, int trackId) {
        String selection = "_id = ?";
        String[] selectionArgs = {String.valueOf(trackId)};
        ContentValues values = new ContentValues();
        values.put("studio_simulator_state", state);
        context.getContentResolver().update(TrackColumns.contentUri, values, selection, selectionArgs);
    }

    /**
     * Issues the same delete as removeClipsByTrack. Merge rows and takes that point at these
     * regions are left in place.
     */
    public void deleteClipsByTrack(int trackId) {
        String selection = "track_id = ?";
        String[] selectionArgs = {String.valueOf(trackId)};
        context.getContentResolver().delete(RegionColumns.contentUri, selection, selectionArgs);
    }

    /**
     * Returns null when no take has this id or the cursor is null. A caught read failure also
     * leaves null. The Take constructor takes 16 positional values, read in its exact parameter
     * order.
     */
    public Take getTakeById(long takeId) {
        String selection = "_id = ?";
        String[] selectionArgs = {String.valueOf(takeId)};
        Take take = null;
        Cursor cursor = context.getContentResolver().query(TakeColumns.contentUri, null, selection, selectionArgs, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    take = new Take(cursor.getInt(cursor.getColumnIndex("_id")),
                            cursor.getInt(cursor.getColumnIndex("project_id")),
                            cursor.getInt(cursor.getColumnIndex("track_id")),
                            cursor.getInt(cursor.getColumnIndex("region_id")),
                            cursor.getInt(cursor.getColumnIndex("order_no")),
                            cursor.getString(cursor.getColumnIndex("take_file")),
                            cursor.getString(cursor.getColumnIndex("take_name")),
                            cursor.getInt(cursor.getColumnIndex("take_time")),
                            cursor.getInt(cursor.getColumnIndex("start_time")),
                            cursor.getInt(cursor.getColumnIndex("trimming_front")),
                            cursor.getInt(cursor.getColumnIndex("trimming_back")),
                            cursor.getFloat(cursor.getColumnIndex("take_volume")),
                            cursor.getInt(cursor.getColumnIndex("mute_state")),
                            cursor.getLong(cursor.getColumnIndex("create_time")),
                            cursor.getInt(cursor.getColumnIndex("device_exclusive")),
                            cursor.getString(cursor.getColumnIndex("device_model")));
                }
            } catch (NullPointerException | CursorIndexOutOfBoundsException e) {
                e.printStackTrace();
            } finally {
                cursor.close();
            }
        }
        return take;
    }

    /**
     * Stores the reverb text as given, and getMonitoringReverb reads it back unchanged.
     */
    public void setProjectMonitoringReverb(long projectId, String reverb) {
        String selection = "_id = ?";
        String[] selectionArgs = {String.valueOf(projectId)};
        ContentValues values = new ContentValues();
        values.put("monitoring_reverb", reverb);
        context.getContentResolver().update(ProjectColumns.contentUri, values, selection, selectionArgs);
    }

    /**
     * Returns the number of updated subtitle rows. When nothing changed, the result is logged and
     * clamped to 0, so callers can simply test for a result greater than 0.
     */
    public int updateSubtitle(long id, ContentValues values) {
        int result = 0;
        String selection = "_id = ?";
        String[] selectionArgs = {String.valueOf(id)};
        result = context.getContentResolver().update(SubtitleColumns.contentUri, values, selection, selectionArgs);
        if (result <= 0) {
            LogUtils.errorWithTag(TAG, "Cannot update the subtitle.");
            result = 0;
        }
        return result;
    }

    /**
     * Deletes every take row of the track. Merge rows that reference these takes are not touched
     * here, so deleteMergesOfTrack has to run first if they should go too.
     */
    public void deleteTakesByTrack(int trackId) {
        String selection = "track_id = ?";
        String[] selectionArgs = {String.valueOf(trackId)};
        context.getContentResolver().delete(TakeColumns.contentUri, selection, selectionArgs);
    }

    /**
     * A count(*) projection always yields exactly one row, so moveToFirst succeeds even when the
     * project has no takes, and the result is then 0.
     */
    public long countTakesOfProject(long projectId) {
        long takeCount = 0;
        String selection = "project_id = ?";
        String[] selectionArgs = {String.valueOf(projectId)};
        String[] projection = {"count(*) AS count"};
        Cursor cursor = context.getContentResolver().query(TakeColumns.contentUri, projection, selection, selectionArgs, null);
        cursor.moveToFirst();
        takeCount = cursor.getLong(0);
        cursor.close();
        return takeCount;
    }

    /**
     * Writes an int, while readProject reads monitoring_volume as a float and getMonitoringVolume
     * reads it as an int. The same stored number serves both readers.
     */
    public void setProjectMonitoringVolume(long projectId, int volume) {
        String selection = "_id = ?";
        String[] selectionArgs = {String.valueOf(projectId)};
        ContentValues values = new ContentValues();
        values.put("monitoring_volume", volume);
        context.getContentResolver().update(ProjectColumns.contentUri, values, selection, selectionArgs);
    }

    /**
     * Generic update for callers that build their own URI and selection. The affected-row count
     * the resolver returns is dropped.
     */
    public void updateUri(Uri uri, String selection, String[] selectionArgs, ContentValues values) {
        context.getContentResolver().update(uri, values, selection, selectionArgs);
    }

    /**
     * Matches mic_name exactly through a count(*) projection, so the cursor always has one row.
     * addMicNameIfAbsent calls this before inserting.
     */
    public boolean hasMicName(String micName) {
        boolean flag = false;
        String selection = "mic_name = ?";
        String[] selectionArgs = {micName};
        String[] projection = {"count(*) AS count"};
        Cursor cursor = context.getContentResolver().query(MicSimulatorTypeColumns.contentUri, projection, selection, selectionArgs, null);
        cursor.moveToFirst();
        flag = cursor.getLong(0) != 0;
        cursor.close();
        return flag;
    }

    /**
     * Falls back to the orchestra type id when no track has this id, so callers cannot tell a
     * missing track from an orchestra track.
     */
    public int getTrackTypeId(int trackId) {
        String selection = "_id = ?";
        String[] selectionArgs = {String.valueOf(trackId)};
        Cursor cursor = context.getContentResolver().query(TrackColumns.contentUri, null, selection, selectionArgs, null);
        int trackType = TrackType2.TRACK_TYPE_ORCHESTRA.getId();
        if (cursor.moveToFirst()) {
            trackType = cursor.getInt(cursor.getColumnIndex("track_type_id"));
        }
        cursor.close();
        return trackType;
    }

    /**
     * Performs no uniqueness check. Callers that need one use hasProjectName first.
     */
    public void setProjectName(long id, String name) {
        String selection = "_id = ?";
        String[] selectionArgs = {String.valueOf(id)};
        ContentValues values = new ContentValues();
        values.put("project_name", name);
        context.getContentResolver().update(ProjectColumns.contentUri, values, selection, selectionArgs);
    }

    /**
     * Besides setting merge_count, this also reassigns the merge row to clipId, so a single call
     * can move the row to another region.
     */
    public void updateMergeCount(int id, int clipId, int mergeCount) {
        String selection = "_id = ?";
        String[] selectionArgs = {String.valueOf(id)};
        ContentValues values = new ContentValues();
        values.put("merge_count", mergeCount);
        values.put("region_id", clipId);
        context.getContentResolver().update(TakeEffectAreaColumns.contentUri, values, selection, selectionArgs);
    }

    /**
     * Matches studio_name exactly through count(*). addStudioNameIfAbsent uses it to avoid
     * inserting a name twice.
     */
    public boolean hasStudioName(String studioName) {
        boolean flag = false;
        String selection = "studio_name = ?";
        String[] selectionArgs = {studioName};
        String[] projection = {"count(*) AS count"};
        Cursor cursor = context.getContentResolver().query(StudioSimulatorTypeColumns.contentUri, projection, selection, selectionArgs, null);
        cursor.moveToFirst();
        flag = cursor.getLong(0) != 0;
        cursor.close();
        return flag;
    }

    /**
     * Reads the 33 columns of the Project constructor, in its exact parameter order, and returns
     * null when no row matches. The same column list is repeated in lastInsertedTrack,
     * getOrchestraTracks, getTracksWithDuration and getTracksByProject, so a schema change must
     * update all five. The five *_date columns written at insert time are not read back.
     */
    public Project getTrackById(int trackId) {
        String selection = "_id = ?";
        String[] selectionArgs = {String.valueOf(trackId)};
        Project track = null;
        Cursor cursor = context.getContentResolver().query(TrackColumns.contentUri, null, selection, selectionArgs, null);
        if (cursor.moveToFirst()) {
            track = new Project(
                    cursor.getInt(cursor.getColumnIndex("_id")),
                    cursor.getInt(cursor.getColumnIndex("project_id")),
                    cursor.getInt(cursor.getColumnIndex("order_no")),
                    cursor.getInt(cursor.getColumnIndex("track_type_id")),
                    cursor.getString(cursor.getColumnIndex("track_name")),
                    cursor.getString(cursor.getColumnIndex("file_name")),
                    cursor.getString(cursor.getColumnIndex("artist")),
                    cursor.getFloat(cursor.getColumnIndex("track_volume")),
                    cursor.getInt(cursor.getColumnIndex("mute_state")),
                    cursor.getInt(cursor.getColumnIndex("duration")),
                    cursor.getInt(cursor.getColumnIndex("start_time")),
                    cursor.getInt(cursor.getColumnIndex("mic_simulator_id")),
                    cursor.getInt(cursor.getColumnIndex("studio_simulator_id")),
                    cursor.getString(cursor.getColumnIndex("separation_required_state")),
                    cursor.getString(cursor.getColumnIndex("noise_reduction_state")),
                    cursor.getString(cursor.getColumnIndex("dereverb_state")),
                    cursor.getString(cursor.getColumnIndex("mic_simulator_state")),
                    cursor.getString(cursor.getColumnIndex("studio_simulator_state")),
                    cursor.getInt(cursor.getColumnIndex("hiding_status")),
                    cursor.getInt(cursor.getColumnIndex("max_number")),
                    cursor.getFloat(cursor.getColumnIndex("max_gain")),
                    cursor.getFloat(cursor.getColumnIndex("reverb1_volume")),
                    cursor.getInt(cursor.getColumnIndex("reverb1_on")),
                    cursor.getFloat(cursor.getColumnIndex("reverb2_volume")),
                    cursor.getInt(cursor.getColumnIndex("reverb2_on")),
                    cursor.getInt(cursor.getColumnIndex("studio_tuning_num")),
                    cursor.getInt(cursor.getColumnIndex("comp_on")),
                    cursor.getInt(cursor.getColumnIndex("comp_preset")),
                    cursor.getInt(cursor.getColumnIndex("equalizer_on")),
                    cursor.getInt(cursor.getColumnIndex("equalizer_preset")),
                    cursor.getInt(cursor.getColumnIndex("pitch_on")),
                    cursor.getFloat(cursor.getColumnIndex("pitch_depth")),
                    cursor.getFloat(cursor.getColumnIndex("pitch_speed")));
        }
        cursor.close();
        return track;
    }

    /**
     * Writes the project-level pitch_freq, which readProject passes as the last Scene field.
     */
    public void setPitchFrequency(long projectId, float frequency) {
        String selection = "_id = ?";
        String[] selectionArgs = {String.valueOf(projectId)};
        ContentValues values = new ContentValues();
        values.put("pitch_freq", Float.valueOf(frequency));
        context.getContentResolver().update(ProjectColumns.contentUri, values, selection, selectionArgs);
    }

    /**
     * Sets both times as given. Unlike updateMergeTimes, it neither checks that start is before
     * end nor resets merge_count or create_time.
     */
    public void setMergeTimeRange(int mergeId, long startTime, long endTime) {
        String selection = "_id = ?";
        String[] selectionArgs = {String.valueOf(mergeId)};
        ContentValues values = new ContentValues();
        values.put("start_time", startTime);
        values.put("end_time", endTime);
        context.getContentResolver().update(TakeEffectAreaColumns.contentUri, values, selection, selectionArgs);
    }

    /**
     * Loads one region, then attaches its takes (highest order_no first) and its merge segments
     * (newest first) with two more queries. When the id is not found, it returns null and skips
     * those queries.
     */
    public TakeGroup getClipById(int clipId) {
        TakeGroup clip = null;
        String selection = "_id = ? ";
        String[] selectionArgs = {String.valueOf(clipId)};
        Cursor cursor = context.getContentResolver().query(RegionColumns.contentUri, null, selection, selectionArgs, null);
        if (cursor.moveToFirst()) {
            clip = new TakeGroup(
                    cursor.getInt(cursor.getColumnIndex("_id")),
                    cursor.getInt(cursor.getColumnIndex("project_id")),
                    cursor.getInt(cursor.getColumnIndex("track_id")),
                    cursor.getInt(cursor.getColumnIndex("start_time")),
                    cursor.getInt(cursor.getColumnIndex("end_time")),
                    cursor.getInt(cursor.getColumnIndex("min_start_time")),
                    cursor.getInt(cursor.getColumnIndex("max_end_time")),
                    cursor.getInt(cursor.getColumnIndex("state")),
                    cursor.getString(cursor.getColumnIndex("file_name"))
            );
        }
        cursor.close();
        if (clip != null) {
            List<Take> takeList = getTakesByRegion(clip.getGroupId());
            clip.setTakes(takeList);
            List<Segment> mergeList = getMergesByRegion(clip.getGroupId());
            clip.setSegments(mergeList);
        }
        return clip;
    }

    /**
     * Count the number of tracks created in a period.
     *
     * @param start start time (millisecond)
     * @param end   end time (millisecond)
     * @return number of tracks created
     */
    public int countTracksInPeriod(long start, long end) {
        // Bounds are exclusive, as in countTakesInPeriod. A track created exactly at start or end
        // is not counted.
        String selection = "create_time > ? AND create_time < ?";
        String[] selectionArgs = {String.valueOf(start), String.valueOf(end)};
        Cursor cursor = context.getContentResolver().query(
                TrackColumns.contentUri,
                new String[]{"_id"},
                selection,
                selectionArgs,
                null);

        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Updates only the project row whose _id matches. An unknown id changes no rows.
     */
    public void setPitchKey(long projectId, int key) {
        String selection = "_id = ?";
        String[] selectionArgs = {String.valueOf(projectId)};
        ContentValues values = new ContentValues();
        values.put("pitch_key", key);
        context.getContentResolver().update(ProjectColumns.contentUri, values, selection, selectionArgs);
    }

    /**
     * A valid range rewrites start, end and create_time (set to now) and resets merge_count to 0,
     * so the row moves to the front of getMergesByRegion's newest-first order. An empty or
     * inverted range deletes the row instead, unless id is -1. For example, updateMergeTimes(5,
     * 300, 200) deletes merge 5, updateMergeTimes(5, 300, 300) also deletes it, and
     * updateMergeTimes(-1, 300, 200) does nothing.
     */
    public void updateMergeTimes(int id, long start, long end) {
        if (start < end) {
            String selection = "_id = ?";
            String[] selectionArgs = {String.valueOf(id)};
            ContentValues values = new ContentValues();
            values.put("start_time", start);
            values.put("end_time", end);
            values.put("create_time", System.currentTimeMillis());
            values.put("merge_count", 0);
            context.getContentResolver().update(TakeEffectAreaColumns.contentUri, values, selection, selectionArgs);
        } else if (id != -1) {
            deleteMergeById(id);
        }
    }

    public boolean existsTake(int id) {
        boolean flag = false;
        String selection = "_id = ? ";
        String[] selectionArgs = {String.valueOf(id)};
        Cursor cursor = context.getContentResolver().query(RegionColumns.contentUri, null, selection, selectionArgs, null);
        flag = cursor.moveToFirst();
        cursor.close();
        return flag;
    }

    /**
     * Returns the highest order_no among the project's tracks, plus one. Orders 1, 2 and 4 give 5,
     * so gaps are never filled and a new track always sorts last. createTrack and
     * insertImportedTrack use this value.
     */
    public long getNextTrackOrder(long projectId) {
        long maxOrderNo = 0;
        String selection = "project_id = ? ";
        String[] projection = {"max(order_no) as max_order"};
        String[] selectionArgs = {String.valueOf(projectId)};
        Cursor cursor = context.getContentResolver().query(TrackColumns.contentUri, projection, selection, selectionArgs, null);
        cursor.moveToFirst();
        maxOrderNo = cursor.getLong(0);
        cursor.close();

        return ++maxOrderNo;
    }

    /**
     * Project-level pitch switch, read back by readProject. The track-level switch is
     * setTrackPitchOn.
     */
    public void setProjectPitchOn(long projectId, int on) {
        String selection = "_id = ?";
        String[] selectionArgs = {String.valueOf(projectId)};
        ContentValues values = new ContentValues();
        values.put("pitch_on", on);
        context.getContentResolver().update(ProjectColumns.contentUri, values, selection, selectionArgs);
    }

    /**
     * Replaces the file name stored on the take. The file itself is not touched.
     */
    public void setTakeFile(String filename, int takeId) {
        String selection = "_id = ?";
        String[] selectionArgs = {String.valueOf(takeId)};
        ContentValues values = new ContentValues();
        values.put("take_file", filename);
        context.getContentResolver().update(TakeColumns.contentUri, values, selection, selectionArgs);
    }

    /**
     * Returns bare regions, without takes or segments attached. deleteMergesOfProject needs only
     * their ids, so the extra queries are skipped.
     */
    public List<TakeGroup> getClipsByProject(long projectId) {
        String selection = "project_id = ? ";
        String[] selectionArgs = {String.valueOf(projectId)};
        Cursor cursor = context.getContentResolver().query(RegionColumns.contentUri, null, selection, selectionArgs, null);
        List<TakeGroup> clips = new ArrayList<>(cursor.getCount());
        if (cursor.moveToFirst()) {
            do {
                clips.add(new TakeGroup(
                        cursor.getInt(cursor.getColumnIndex("_id")),
                        cursor.getInt(cursor.getColumnIndex("project_id")),
                        cursor.getInt(cursor.getColumnIndex("track_id")),
                        cursor.getInt(cursor.getColumnIndex("start_time")),
                        cursor.getInt(cursor.getColumnIndex("end_time")),
                        cursor.getInt(cursor.getColumnIndex("min_start_time")),
                        cursor.getInt(cursor.getColumnIndex("max_end_time")),
                        cursor.getInt(cursor.getColumnIndex("state")),
                        cursor.getString(cursor.getColumnIndex("file_name"))
                ));
            } while (cursor.moveToNext());
        }

        cursor.close();
        return clips;
    }

    /**
     * Returns the projects with transfer_status exactly 1. getUntransferredProjectsByType takes
     * the != 1 side within one type.
     */
    public List<Scene> getPendingTransferProjects() {
        String selection = "transfer_status = ?";
        String[] selectionArgs = {
                String.valueOf(1)
        };
        Cursor cursor = context.getContentResolver()
                .query(ProjectColumns.contentUri, null, selection, selectionArgs, null);

        cursor.moveToFirst();

        List<Scene> projects = new ArrayList<>(cursor.getCount());
        if (cursor.moveToFirst()) {
            do {
                projects.add(readProject(cursor));
            } while (cursor.moveToNext());
        }

        cursor.close();
        return projects;
    }

    /**
     * Stores the pitch scale index that readProject passes to Scene alongside pitch_key.
     */
    public void setPitchScale(long projectId, int scale) {
        String selection = "_id = ?";
        String[] selectionArgs = {String.valueOf(projectId)};
        ContentValues values = new ContentValues();
        values.put("pitch_scale", scale);
        context.getContentResolver().update(ProjectColumns.contentUri, values, selection, selectionArgs);
    }

    /**
     * The mute value comes first and the take id second.
     */
    public void setTakeMuteState(int mute, int takeId) {
        String selection = "_id = ?";
        String[] selectionArgs = {String.valueOf(takeId)};
        ContentValues values = new ContentValues();
        values.put("mute_state", mute);
        context.getContentResolver().update(TakeColumns.contentUri, values, selection, selectionArgs);
    }

    /**
     * Each region gets its takes and segments through attachTakesAndRegions, so N regions cost 1 +
     * 2N queries. The copy-on-write list lets callers iterate while another thread adds or removes
     * entries without a ConcurrentModificationException.
     */
    public CopyOnWriteArrayList<TakeGroup> getClipsByTrack(int trackId) {
        String selection = "track_id = ? ";
        String[] selectionArgs = {String.valueOf(trackId)};
        Cursor cursor = context.getContentResolver().query(RegionColumns.contentUri, null, selection, selectionArgs, null);
        CopyOnWriteArrayList<TakeGroup> clips = new CopyOnWriteArrayList<>();

        if (cursor.moveToFirst()) {
            do {
                clips.add(new TakeGroup(
                        cursor.getInt(cursor.getColumnIndex("_id")),
                        cursor.getInt(cursor.getColumnIndex("project_id")),
                        cursor.getInt(cursor.getColumnIndex("track_id")),
                        cursor.getInt(cursor.getColumnIndex("start_time")),
                        cursor.getInt(cursor.getColumnIndex("end_time")),
                        cursor.getInt(cursor.getColumnIndex("min_start_time")),
                        cursor.getInt(cursor.getColumnIndex("max_end_time")),
                        cursor.getInt(cursor.getColumnIndex("state")),
                        cursor.getString(cursor.getColumnIndex("file_name"))
                ));
            } while (cursor.moveToNext());
        }

        cursor.close();
        return attachTakesAndRegions(clips);
    }

    /**
     * Returns the path of the first VIDEO interval the provider returns, or an empty string when
     * the project has none. try-with-resources closes the cursor, and the null check lets a null
     * cursor fall through to the empty default.
     */
    public String getVideoPath(long projectId) {
        String path = "";
        String selection = "project_id =? AND interval_type = ?";
        String[] selectionArgs = new String[2];
        selectionArgs[0] = String.valueOf(projectId);
        selectionArgs[1] = String.valueOf(IntervalType.VIDEO.getValue());
        try (Cursor cursor = context.getContentResolver().query(IntervalColumns.contentUri, null, selection, selectionArgs, null)) {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    path = cursor.getString(cursor.getColumnIndex("path"));
                }
            }
        }
        return path;
    }

    /**
     * Updates only the project with this _id; getRecordBitrate reads the same column back.
     */
    public void setRecordBitrate(long projectId, int bitrate) {
        String selection = "_id = ?";
        String[] selectionArgs = {String.valueOf(projectId)};
        ContentValues values = new ContentValues();
        values.put("record_bitrate", bitrate);
        context.getContentResolver().update(ProjectColumns.contentUri, values, selection, selectionArgs);
    }

    /**
     * The first argument is matched against region_id, not _id, so every take in that region moves
     * to clipId. For example, setTakeRegion(7, 12) moves all takes of region 7 into region 12 and
     * leaves region 7 with none.
     */
    public void setTakeRegion(int id, int clipId) {
        String selection = "region_id = ?";
        String[] selectionArgs = {String.valueOf(id)};
        ContentValues values = new ContentValues();
        values.put("region_id", clipId);
        context.getContentResolver().update(TakeColumns.contentUri, values, selection, selectionArgs);
    }

    /**
     * Works like getClipsByTrack but attaches only merge segments, leaving takes unset. That costs
     * 1 + N queries instead of 1 + 2N.
     */
    public List<TakeGroup> getClipsForTrack(int trackId) {
        String selection = "track_id = ? ";
        String[] selectionArgs = {String.valueOf(trackId)};
        Cursor cursor = context.getContentResolver().query(RegionColumns.contentUri, null, selection, selectionArgs, null);
        List<TakeGroup> clips = new CopyOnWriteArrayList<TakeGroup>();

        if (cursor.moveToFirst()) {
            do {
                clips.add(new TakeGroup(
                        cursor.getInt(cursor.getColumnIndex("_id")),
                        cursor.getInt(cursor.getColumnIndex("project_id")),
                        cursor.getInt(cursor.getColumnIndex("track_id")),
                        cursor.getInt(cursor.getColumnIndex("start_time")),
                        cursor.getInt(cursor.getColumnIndex("end_time")),
                        cursor.getInt(cursor.getColumnIndex("min_start_time")),
                        cursor.getInt(cursor.getColumnIndex("max_end_time")),
                        cursor.getInt(cursor.getColumnIndex("state")),
                        cursor.getString(cursor.getColumnIndex("file_name"))
                ));
            } while (cursor.moveToNext());
        }

        cursor.close();
        for (TakeGroup clip : clips) {
            List<Segment> mergeList = getMergesByRegion(clip.getGroupId());
            clip.setSegments(mergeList);
        }
        return clips;
    }

    /**
     * Builds a track row from the given settings plus values taken from scene, which is a Project
     * here: project_id comes from getKind and order_no is getTempo() minus one. For example,
     * getTempo() 3 gives order_no 2. The name first goes through
     * ProjectManager.makeUniqueNameInProject for that project. A null insert URI is logged and
     * thrown as IllegalArgumentException; otherwise the id is parsed from the URI's last path
     * segment.
     */
    public int insertTrackWithSettings(String trackName, OnOffOption separationRequired, OnOffOption noiseReduction,
                                       OnOffOption dereverb, OnOffOption micSimulator, OnOffOption studioSimulator,
                                       int micSimulatorId, int studioSimulatorId,
                                       int trackTypeId, Project scene) {
        int cacheId = 0;
        String uniqueName = ProjectManager.getInstanceForContext(MusicProApp.getInstance()).makeUniqueNameInProject(trackName, scene.getKind());
        ContentValues values = new ContentValues();
        values.put("project_id", scene.getKind());
        values.put("track_name", uniqueName);
        values.put("track_type_id", trackTypeId);
        values.put("mic_simulator_id", micSimulatorId);
        values.put("studio_simulator_id", studioSimulatorId);
        values.put("order_no", scene.getTempo() - 1);
        values.put("file_name", "");
        values.put("artist", "");
        values.put("duration", scene.getOffset());
        values.put("start_time", scene.getStartTime());
        values.put("track_volume", scene.getTrackVolume());
        values.put("separation_required_state", separationRequired.getText());
        values.put("noise_reduction_state", noiseReduction.getText());
        values.put("dereverb_state", dereverb.getText());
        values.put("mic_simulator_state", micSimulator.getText());
        values.put("studio_simulator_state", studioSimulator.getText());
        // New tracks start unmuted, whatever scene's own mute state is.
        values.put("mute_state", OnOffFlag.OFF.getValue());
        values.put("create_time", System.currentTimeMillis());
        values.put("reverb1_volume", scene.getVolume());
        values.put("reverb1_on", scene.getAccentLevel());
        values.put("reverb2_volume", scene.getBalance());
        values.put("reverb2_on", scene.getRhythm());
        values.put("studio_tuning_num", scene.getPartCount());
        values.put("comp_on", scene.getCompOn());
        values.put("comp_preset", scene.getCompPreset());
        values.put("equalizer_on", scene.getChordCount());
        values.put("equalizer_preset", scene.getNoteCount());
        values.put("pitch_on", scene.getLyricCount());
        values.put("pitch_depth", scene.getGain());
        values.put("pitch_speed", scene.getPan());
        Uri uri = context.getContentResolver().insert(TrackColumns.contentUri, values);
        if (uri == null) {
            LogUtils.errorWithTag(TAG, "Cannot insert the data");
            throw new IllegalArgumentException("Cannot insert the data");
        }
        // Integer.parseInt throws NumberFormatException if the provider's last path segment is not
        // a number.
        cacheId = Integer.parseInt(uri.getLastPathSegment());
        return cacheId;
    }

    /**
     * Stores the camera choice that getRecordCamera returns and readProject passes to Scene.
     */
    public void setRecordCamera(long projectId, int camera) {
        String selection = "_id = ?";
        String[] selectionArgs = {String.valueOf(projectId)};
        ContentValues values = new ContentValues();
        values.put("record_camera", camera);
        context.getContentResolver().update(ProjectColumns.contentUri, values, selection, selectionArgs);
    }

    /**
     * Moves only start_time. trimming_front and trimming_back, which insertTake sets relative to
     * the start, keep their values.
     */
    public void setTakeStartTime(long startTime, int takeId) {
        String selection = "_id = ?";
        String[] selectionArgs = {String.valueOf(takeId)};
        ContentValues values = new ContentValues();
        values.put("start_time", startTime);
        context.getContentResolver().update(TakeColumns.contentUri, values, selection, selectionArgs);
    }

    /**
     * Sorted by order_no descending, so the highest-ranked take comes first in the list.
     */
    public List<Take> getTakesByRegion(long clipId) {
        String selection = "region_id = ? ";
        String[] selectionArgs = {String.valueOf(clipId)};
        Cursor cursor = context.getContentResolver().query(TakeColumns.contentUri, null, selection, selectionArgs, "order_no DESC");
        List<Take> takes = new ArrayList<>(cursor.getCount());
        if (cursor.moveToFirst()) {
            do {
                takes.add(new Take(
                        cursor.getInt(cursor.getColumnIndex("_id")),
                        cursor.getInt(cursor.getColumnIndex("project_id")),
                        cursor.getInt(cursor.getColumnIndex("track_id")),
                        cursor.getInt(cursor.getColumnIndex("region_id")),
                        cursor.getInt(cursor.getColumnIndex("order_no")),
                        cursor.getString(cursor.getColumnIndex("take_file")),
                        cursor.getString(cursor.getColumnIndex("take_name")),
                        cursor.getInt(cursor.getColumnIndex("take_time")),
                        cursor.getInt(cursor.getColumnIndex("start_time")),
                        cursor.getInt(cursor.getColumnIndex("trimming_front")),
                        cursor.getInt(cursor.getColumnIndex("trimming_back")),
                        cursor.getFloat(cursor.getColumnIndex("take_volume")),
                        cursor.getInt(cursor.getColumnIndex("mute_state")),
                        cursor.getLong(cursor.getColumnIndex("create_time")),
                        cursor.getInt(cursor.getColumnIndex("device_exclusive")),
                        cursor.getString(cursor.getColumnIndex("device_model"))
                ));
            } while (cursor.moveToNext());
        }

        cursor.close();
        return takes;
    }

    /**
     * Returns the new effect row id, or 0 when the provider returns no URI. The values are
     * inserted as given.
     */
    public long insertEffectRow(ContentValues values) {
        long sortOrder = 0;
        Uri uri = context.getContentResolver().insert(EffectColumns.contentUri, values);
        if (uri == null) {
            LogUtils.errorWithTag(TAG, "Cannot insert the data");
            return sortOrder;
        }
        return Long.parseLong(uri.getLastPathSegment());
    }

    /**
     * A value of -1 for either camera leaves that column unchanged. For example, setRecordFps(id,
     * 30, -1) updates only record_fps_front.
     */
    public void setRecordFps(long projectId, int fpsFront, int fpsRear) {
        String selection = "_id = ?";
        String[] selectionArgs = {String.valueOf(projectId)};
        ContentValues values = new ContentValues();
        if (fpsFront != -1) {
            values.put("record_fps_front", fpsFront);
        }
        if (fpsRear != -1) {
            values.put("record_fps_rear", fpsRear);
        }
        context.getContentResolver().update(ProjectColumns.contentUri, values, selection, selectionArgs);
    }

    /**
     * Sets start and length together, without adjusting the trimming bounds.
     */
    public void setTakeStartAndTakeTime(int takeId, int start, int time) {
        String selection = "_id = ?";
        String[] selectionArgs = {String.valueOf(takeId)};
        ContentValues values = new ContentValues();
        values.put("start_time", start);
        values.put("take_time", time);
        context.getContentResolver().update(TakeColumns.contentUri, values, selection, selectionArgs);
    }

    /**
     * Picks the first track, in provider row order, whose isOrchestra() is true, and returns null
     * when none is. The whole track list is loaded before the search starts.
     */
    public Project findSelectedTrack(long projectId) {
        List<Project> TrackDataList = getTracksByProject(projectId);
        Project selectedTrack = null;
        for (Project t : TrackDataList) {
            if (t.isOrchestra()) {
                return t;
            }
        }
        return selectedTrack;
    }

    /**
     * Maps ProjectInfo getters to effect columns: getId to project_id, getCreatedAt to
     * interval_id, getUpdatedAt to start, getSortOrder to duration and getPath to extra.
     * findEffects applies the reverse mapping, so a round trip keeps every field. Returns the new
     * id, or 0 on failure.
     */
    public long insertEffectInfo(ProjectInfo effect) {
        long sortOrder = 0;
        ContentValues values = new ContentValues();
        values.put("project_id", effect.getId());
        values.put("interval_id", effect.getCreatedAt());
        values.put("effect_name", effect.getName());
        values.put("start", effect.getUpdatedAt());
        values.put("duration", effect.getSortOrder());
        values.put("extra", effect.getPath());
        Uri uri = context.getContentResolver().insert(EffectColumns.contentUri, values);
        if (uri == null) {
            LogUtils.errorWithTag(TAG, "Cannot insert the data");
            return sortOrder;
        }
        return Long.parseLong(uri.getLastPathSegment());
    }

    /**
     * ReverbMode.PLAYER writes reverb1_on, and every other mode writes reverb2_on, on the project
     * row.
     */
    public void setProjectReverbOn(ReverbMode mode, long projectId, int on) {
        String selection = "_id = ?";
        String[] selectionArgs = {String.valueOf(projectId)};
        ContentValues values = new ContentValues();
        if (mode == ReverbMode.PLAYER) {
            values.put("reverb1_on", on);
        } else {
            values.put("reverb2_on", on);
        }
        context.getContentResolver().update(ProjectColumns.contentUri, values, selection, selectionArgs);
    }

    /**
     * Sets the front and back trim points of one take. No check that front is not after back.
     */
    public void setTakeTrimming(int takeId, int front, int back) {
        String selection = "_id = ?";
        String[] selectionArgs = {String.valueOf(takeId)};
        ContentValues values = new ContentValues();
        values.put("trimming_front", front);
        values.put("trimming_back", back);
        context.getContentResolver().update(TakeColumns.contentUri, values, selection, selectionArgs);
    }

    /**
     * Filters to VIDEO_BGM rows in SQL. getVideoBgmIntervalsByQuery also checks the type of each
     * row.
     */
    public List<BgmInterval> getVideoBgmIntervals(long projectId) {
        String selection = "project_id =?  AND interval_type =?";
        String[] selectionArgs = {
                String.valueOf(projectId),
                String.valueOf(IntervalType.VIDEO_BGM.getValue())
        };
        return getVideoBgmIntervalsByQuery(selection, selectionArgs);
    }

    /**
     * Returns the new interval id, or 0 when the provider returns no URI. getLastIntervalId can
     * also find the highest id afterwards.
     */
    public long insertInterval(ContentValues values) {
        long sortOrder = 0;
        Uri uri = context.getContentResolver().insert(IntervalColumns.contentUri, values);
        if (uri == null) {
            LogUtils.errorWithTag(TAG, "Cannot insert the data");
            return sortOrder;
        }
        return Long.parseLong(uri.getLastPathSegment());
    }

    /**
     * ReverbMode.PLAYER writes reverb1_type, and every other mode writes reverb2_type.
     */
    public void setProjectReverbType(ReverbMode mode, long projectId, int type) {
        String selection = "_id = ?";
        String[] selectionArgs = {String.valueOf(projectId)};
        ContentValues values = new ContentValues();
        if (mode == ReverbMode.PLAYER) {
            values.put("reverb1_type", type);
        } else {
            values.put("reverb2_type", type);
        }
        context.getContentResolver().update(ProjectColumns.contentUri, values, selection, selectionArgs);
    }

    /**
     * Sets the take's float volume, which the Take readers pass through from take_volume.
     */
    public void setTakeVolume(float volume, int takeId) {
        String selection = "_id = ?";
        String[] selectionArgs = {String.valueOf(takeId)};
        ContentValues values = new ContentValues();
        values.put("take_volume", volume);
        context.getContentResolver().update(TakeColumns.contentUri, values, selection, selectionArgs);
    }

    /**
     * Count the number of tracks with any audio effect turned on.
     *
     * @return number of tracks with any audio effect turned on
     */
    public long countTracksWithEffectsOn() {
        // Counts each track once when any of its five states equals the ON text, so a track with
        // three effects on adds 1, not 3. Tracks in every project are counted, since there is no
        // project filter.
        String selection = "separation_required_state = ? OR noise_reduction_state = ? OR dereverb_state = ? OR mic_simulator_state = ? OR studio_simulator_state = ?";
        // The same ON text fills all five placeholders, one per OR clause.
        String[] selectionArgs = {
                OnOffOption.ON.getText(),
                OnOffOption.ON.getText(),
                OnOffOption.ON.getText(),
                OnOffOption.ON.getText(),
                OnOffOption.ON.getText(),
        };
        String[] projection = {"count(*) AS count"};
        Cursor cursor = context.getContentResolver().query(
                TrackColumns.contentUri,
                projection,
                selection,
                selectionArgs,
                null);

        // count(*) always returns a single row, so the read below has a row to read.
        cursor.moveToFirst();
        long count = cursor.getLong(0);
        cursor.close();

        return count;
    }

    /**
     * The check and the insert are separate resolver calls, so the name is only absent-checked at
     * the moment of the query.
     */
    public void addMicNameIfAbsent(String micName) {
        if (!hasMicName(micName)) {
            ContentValues values = new ContentValues();
            values.put("mic_name", micName);
            context.getContentResolver().insert(MicSimulatorTypeColumns.contentUri, values);
        }
    }

    /**
     * Stores the reverb volume that getMonitoringReverbVolume and readProject read back as an int.
     */
    public void setMonitoringReverbVolume(long projectId, int volume) {
        String selection = "_id = ?";
        String[] selectionArgs = {String.valueOf(projectId)};
        ContentValues values = new ContentValues();
        values.put("monitoring_reverb_volume", volume);
        context.getContentResolver().update(ProjectColumns.contentUri, values, selection, selectionArgs);
    }

    /**
     * Writes four fields from the Project: getStartTime, getOffset into duration, getPlaybackRate
     * into max_gain, and getMaxNumber. insertTrackData and insertTrackRow use the same
     * getter-to-column pairs.
     */
    public void updateTrackSettings(Project trackData) {
        String selection = "_id = ?";
        String[] selectionArgs = {String.valueOf(trackData.getId())};
        ContentValues values = new ContentValues();
        values.put("start_time", trackData.getStartTime());
        values.put("duration", trackData.getOffset());
        values.put("max_gain", trackData.getPlaybackRate());
        values.put("max_number", trackData.getMaxNumber());
        context.getContentResolver().update(TrackColumns.contentUri, values, selection, selectionArgs);
    }

    /**
     * Looks up effect rows by their own _id, so the list holds at most one entry, and is empty
     * when the id is unknown.
     */
    public List<ProjectInfo> getProjectInfoById(int id) {
        String selection = "_id = ?";
        String[] selectionArgs = {String.valueOf(id)};
        return findEffects(selection, selectionArgs);
    }

    /**
     * Deleting and then inserting keeps one export row per project key, and getSampleRate supplies
     * that key for both calls. If the insert fails after the delete, the project has no row, and
     * getExportSettings returns null.
     */
    public void replaceExportSettings(VocalParams exParam) {
        String selection = "project_id = ?";
        String[] selectionArgs = {String.valueOf(exParam.getSampleRate())};
        context.getContentResolver().delete(ExportParameterColumns.contentUri, selection, selectionArgs);

        ContentValues values = new ContentValues();
        values.put("project_id", exParam.getSampleRate());
        values.put("output_type", exParam.getChannels());
        values.put("gain_process", exParam.getFrameSize());
        values.put("comp_preset", exParam.getHopSize());
        values.put("comp_release", exParam.getGain());
        values.put("channel_type", exParam.getThreshold());
        values.put("file_type", exParam.getOffset());
        values.put("bit_type", exParam.getQuality());
        context.getContentResolver().insert(ExportParameterColumns.contentUri, values);
    }

    /**
     * isRulerOn and readProject treat only a stored 1 as on.
     */
    public void setRuler(long projectId, boolean flag) {
        String selection = "_id = ?";
        String[] selectionArgs = {String.valueOf(projectId)};
        ContentValues values = new ContentValues();
        values.put("ruler", flag);
        context.getContentResolver().update(ProjectColumns.contentUri, values, selection, selectionArgs);
    }

    /**
     * Replaces the file name stored on the track; the file itself is not renamed.
     */
    public void setTrackFileName(String filename, int trackId) {
        String selection = "_id = ?";
        String[] selectionArgs = {String.valueOf(trackId)};
        ContentValues values = new ContentValues();
        values.put("file_name", filename);
        context.getContentResolver().update(TrackColumns.contentUri, values, selection, selectionArgs);
    }

    /**
     * Runs any selection on the effect table and rebuilds ProjectInfo objects with the reverse of
     * insertEffectInfo's mapping. No match gives an empty, modifiable list.
     */
    public List<ProjectInfo> findEffects(String selection, String[] selectionArgs) {
        Cursor cursor = context.getContentResolver().query(EffectColumns.contentUri, null, selection, selectionArgs, null);
        List<ProjectInfo> effects = new ArrayList<>();
        if (cursor.moveToFirst()) {
            do {
                ProjectInfo effect = new ProjectInfo();
                effect.setId(cursor.getLong(cursor.getColumnIndex("project_id")));
                effect.setCreatedAt(cursor.getLong(cursor.getColumnIndex("interval_id")));
                effect.setName(cursor.getString(cursor.getColumnIndex("effect_name")));
                effect.setUpdatedAt(cursor.getLong(cursor.getColumnIndex("start")));
                effect.setSortOrder(cursor.getLong(cursor.getColumnIndex("duration")));
                effect.setPath(cursor.getString(cursor.getColumnIndex("extra")));
                effects.add(effect);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return effects;
    }

    /**
     * Placed after the highest existing order_no. Returns the id of the inserted row, or -1 when the
     * insert fails.
     */
    public int insertImportedTrack(int duration, long projectId, String fileName, String trackName, String artist) {
        // The track volume starts at the HALF_POWER_LEVEL index, while createTrack starts at
        // UNITY_LEVEL.
        int volume = DecibelConverter.HALF_POWER_LEVEL.getIndex();
        long newOrderNo = getNextTrackOrder(projectId);
        ContentValues values = new ContentValues();
        values.put("project_id", projectId);
        values.put("track_name", trackName);
        values.put("track_type_id", TrackType2.TRACK_TYPE_ORCHESTRA.getId());
        // A value of -1 marks no mic simulator selected, as in createTrack.
        values.put("mic_simulator_id", -1);
        values.put("order_no", newOrderNo);
        values.put("file_name", fileName);
        values.put("artist", artist);
        values.put("duration", duration);
        values.put("start_time", 0);
        values.put("track_volume", volume);
        values.put("separation_required_state", OnOffOption.OFF.getText());
        values.put("dereverb_state", OnOffOption.OFF.getText());
        values.put("noise_reduction_state", OnOffOption.OFF.getText());
        values.put("mic_simulator_state", OnOffOption.OFF.getText());
        values.put("studio_simulator_state", OnOffOption.OFF.getText());
        values.put("mute_state", OnOffFlag.OFF.getValue());
        values.put("create_time", System.currentTimeMillis());
        values.put("reverb1_on", 0);
        values.put("pitch_on", 0);
        Uri uri = context.getContentResolver().insert(TrackColumns.contentUri, values);
        return uri == null ? -1 : (int) ContentUris.parseId(uri);
    }

    /**
     * isRecordMode chooses recoding_scale; otherwise the plain scale column is written.
     * resetProjectTracks uses the false branch to set the scale back to 1.
     */
    public void setScale(long projectId, float scale, boolean isRecordMode) {
        String selection = "_id = ?";
        String[] selectionArgs = {String.valueOf(projectId)};
        ContentValues values = new ContentValues();
        if (isRecordMode) {
            values.put("recoding_scale", scale);
        } else {
            values.put("scale", scale);
        }
        context.getContentResolver().update(ProjectColumns.contentUri, values, selection, selectionArgs);
    }

    /**
     * order_no takes getTempo, hiding_status takes isHidden and mute_state takes getTempoMode, as
     * in insertTrackRow.
     */
    public void updateTrackOrderHidingMute(Project trackData) {
        String selection = "_id = ?";
        String[] selectionArgs = {String.valueOf(trackData.getId())};
        ContentValues values = new ContentValues();
        values.put("order_no", trackData.getTempo());
        // isHidden() is written as a boolean here, while insertTrackRow converts it to 1 or 0
        // itself.
        values.put("hiding_status", trackData.isHidden());
        values.put("mute_state", trackData.getTempoMode());
        context.getContentResolver().update(TrackColumns.contentUri, values, selection, selectionArgs);
    }

    /**
     * Returns every effect attached to one interval, using findEffects' mapping.
     */
    public List<ProjectInfo> getEffectsByInterval(long intervalId) {
        String selection = "interval_id = ?";
        String[] selectionArgs = {String.valueOf(intervalId)};
        return findEffects(selection, selectionArgs);
    }

    /**
     * Applies arbitrary project columns to one row, the same call as updateProjectRow.
     */
    public void updateProjectValues(long projectId, ContentValues values) {
        String selection = "_id = ?";
        String[] selectionArgs = {String.valueOf(projectId)};
        context.getContentResolver().update(ProjectColumns.contentUri, values, selection, selectionArgs);
    }

    /**
     * track_count is stored on the project row and is not recomputed from the track table, so
     * callers keep it in step.
     */
    public void setTrackCount(long projectId, int trackCount) {
        String selection = "_id = ?";
        String[] selectionArgs = {String.valueOf(projectId)};
        ContentValues values = new ContentValues();
        values.put("track_count", trackCount);
        context.getContentResolver().update(ProjectColumns.contentUri, values, selection, selectionArgs);
    }

    /**
     * Stored as 1 or 0, so readers that compare with 1 see true only for a hidden track.
     */
    public void setHidingStatus(boolean status, int trackId) {
        String selection = "_id = ?";
        String[] selectionArgs = {String.valueOf(trackId)};
        ContentValues values = new ContentValues();
        values.put("hiding_status", status ? 1 : 0);
        context.getContentResolver().update(TrackColumns.contentUri, values, selection, selectionArgs);
    }

    /**
     * Returns the first export row for the project, or null when there is none.
     * replaceExportSettings deletes older rows for the key before inserting.
     */
    public VocalParams getExportSettings(int projectId) {
        String selection = "project_id = ?";
        String[] selectionArgs = {String.valueOf(projectId)};
        Cursor cursor = context.getContentResolver().query(ExportParameterColumns.contentUri, null, selection, selectionArgs, null);
        VocalParams exParam = null;
        if (cursor.moveToFirst()) {
            exParam = new VocalParams(
                    cursor.getInt(cursor.getColumnIndex("project_id")),
                    cursor.getInt(cursor.getColumnIndex("output_type")),
                    cursor.getInt(cursor.getColumnIndex("gain_process")),
                    cursor.getInt(cursor.getColumnIndex("comp_preset")),
                    cursor.getFloat(cursor.getColumnIndex("comp_release")),
                    cursor.getInt(cursor.getColumnIndex("channel_type")),
                    cursor.getInt(cursor.getColumnIndex("file_type")),
                    cursor.getInt(cursor.getColumnIndex("bit_type"))
            );
        }
        cursor.close();
        return exParam;
    }

    /**
     * Creates a fresh project row with track_count 0 and flag 0. Both date columns get today's
     * eight-digit yyyyMMdd string in the default locale, and create_time gets epoch milliseconds.
     * ruler starts on only for type 1, and isManager is stored as maxtrack_dialog_donotshow.
     * Returns the new id, or 0 when the provider returns no URI.
     */
    public long insertProjectRow(String title, int type, boolean monitoringEnabled, int monitoringVolume,
                                 String monitoringEqualizer, String monitoringReverb, int monitoringReverbVolume, boolean isManager) {
        long cacheId = 0;
        DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        // java.sql.Date, the imported type, extends java.util.Date, so SimpleDateFormat formats it
        // from the same millisecond value.
        Date dateFormatNow = new Date(System.currentTimeMillis());
        ContentValues values = new ContentValues();
        values.put("project_name", title);
        values.put("type", type);
        values.put("track_count", 0);
        values.put("create_date", dateFormat.format(dateFormatNow));
        values.put("update_date", dateFormat.format(dateFormatNow));
        values.put("monitoring_enabled", monitoringEnabled ? 1 : 0);
        values.put("monitoring_volume", monitoringVolume);
        values.put("monitoring_equalizer", monitoringEqualizer);
        values.put("monitoring_reverb", monitoringReverb);
        values.put("monitoring_reverb_volume", monitoringReverbVolume);
        values.put("flag", 0);
        values.put("ruler", type == 1 ? 1 : 0);
        values.put("create_time", System.currentTimeMillis());
        values.put("maxtrack_dialog_donotshow", isManager ? 1 : 0);
        values.put("reverb1_on", 0);
        values.put("reverb2_on", 0);

        Uri uri = context.getContentResolver().insert(ProjectColumns.contentUri, values);
        if (uri == null) {
            LogUtils.errorWithTag(TAG, "Cannot insert the data");
            return cacheId;
        }
        cacheId = Long.parseLong(uri.getLastPathSegment());
        return cacheId;
    }

    /**
     * Writes the yyyyMMdd form that insertProjectRow uses, so readProject reads it as an int.
     */
    public void touchUpdateDate(long projectId) {
        String selection = "_id = ?";
        String[] selectionArgs = {String.valueOf(projectId)};
        ContentValues values = new ContentValues();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        // java.util.Date is written out in full because the imported Date in this file is
        // java.sql.Date.
        String updateDate = sdf.format(new java.util.Date(System.currentTimeMillis()));
        values.put("update_date", updateDate);

        context.getContentResolver().update(ProjectColumns.contentUri, values, selection, selectionArgs);
    }

    /**
     * Stores the track's max_gain, the same column updateTrackSettings fills from getPlaybackRate.
     */
    public void setTrackMaxGain(int trackId, float gain) {
        String selection = "_id = ?";
        String[] selectionArgs = {String.valueOf(trackId)};
        ContentValues values = new ContentValues();
        values.put("max_gain", gain);
        context.getContentResolver().update(TrackColumns.contentUri, values, selection, selectionArgs);
    }

    /**
     * Reads one day's counter row, keyed by the same date value incrementDailyCount writes, into a
     * MonthlyUsageRecord in its exact constructor order. Returns null when that day has no row.
     * Each of the many columns is passed positionally, so adding a counter means changing both the
     * table and this list in step.
     */
    public MonthlyUsageRecord getDailyUsageStats(long dateId) {
        String selection = "date = ?";
        String[] selectionArgs = {String.valueOf(dateId)};
        MonthlyUsageRecord dailyUsage = null;
        Cursor cursor = context.getContentResolver().query(IddEventColumns.contentUri, null, selection, selectionArgs, null);
        if (cursor.moveToFirst()) {
            dailyUsage = new MonthlyUsageRecord(
                    cursor.getInt(cursor.getColumnIndex("project_audio_count")),
                    cursor.getInt(cursor.getColumnIndex("project_video_count")),
                    cursor.getInt(cursor.getColumnIndex("track_type")),
                    cursor.getInt(cursor.getColumnIndex("metronome_point")),
                    cursor.getInt(cursor.getColumnIndex("wired_mic")),
                    cursor.getInt(cursor.getColumnIndex("count_free_trial")),
                    cursor.getInt(cursor.getColumnIndex("count_basic_plan")),
                    cursor.getInt(cursor.getColumnIndex("count_data_charge")),
                    cursor.getInt(cursor.getColumnIndex("file_list")),
                    cursor.getInt(cursor.getColumnIndex("export_audio_count")),
                    cursor.getInt(cursor.getColumnIndex("export_video_count")),
                    cursor.getInt(cursor.getColumnIndex("help_content")),
                    cursor.getInt(cursor.getColumnIndex("studio_tuning_click_audio_count")),
                    cursor.getInt(cursor.getColumnIndex("studio_tuning_click_video_count")),
                    cursor.getInt(cursor.getColumnIndex("mixing_reverb_tab_opened_audio_count")),
                    cursor.getInt(cursor.getColumnIndex("mixing_reverb_tab_opened_video_count")),
                    cursor.getInt(cursor.getColumnIndex("mixing_reverb_exported_audio_count")),
                    cursor.getInt(cursor.getColumnIndex("mixing_reverb_exported_video_count")),
                    cursor.getInt(cursor.getColumnIndex("video_re_record_count")),
                    cursor.getInt(cursor.getColumnIndex("tutorial_project_open_count")),
                    cursor.getInt(cursor.getColumnIndex("studio_tuning_cancel_show_count")),
                    cursor.getInt(cursor.getColumnIndex("studio_tuning_cancel_click_count")),
                    cursor.getInt(cursor.getColumnIndex("project_backed_up_count")),
                    cursor.getInt(cursor.getColumnIndex("project_restored_count")),
                    cursor.getInt(cursor.getColumnIndex("mixing_eq_tab_opened_audio_count")),
                    cursor.getInt(cursor.getColumnIndex("mixing_eq_tab_opened_video_count")),
                    cursor.getInt(cursor.getColumnIndex("mixing_comp_tab_opened_audio_count")),
                    cursor.getInt(cursor.getColumnIndex("mixing_comp_tab_opened_video_count")),
                    cursor.getInt(cursor.getColumnIndex("mixing_pitch_tab_opened_audio_count")),
                    cursor.getInt(cursor.getColumnIndex("mixing_pitch_tab_opened_video_count")),
                    cursor.getInt(cursor.getColumnIndex("mixing_eq_exported_audio_count")),
                    cursor.getInt(cursor.getColumnIndex("mixing_eq_exported_video_count")),
                    cursor.getInt(cursor.getColumnIndex("mixing_comp_exported_audio_count")),
                    cursor.getInt(cursor.getColumnIndex("mixing_comp_exported_video_count")),
                    cursor.getInt(cursor.getColumnIndex("mixing_pitch_exported_audio_count")),
                    cursor.getInt(cursor.getColumnIndex("mixing_pitch_exported_video_count")),
                    cursor.getInt(cursor.getColumnIndex("unavailable_dialog_show_count")),
                    cursor.getInt(cursor.getColumnIndex("data_broken_dialog_show_count")),
                    cursor.getInt(cursor.getColumnIndex("project_duplicate_click_count")),
                    cursor.getInt(cursor.getColumnIndex("project_select_click_count")),
                    cursor.getInt(cursor.getColumnIndex("audio_cut_click_count")),
                    cursor.getInt(cursor.getColumnIndex("audio_copy_click_count")),
                    cursor.getInt(cursor.getColumnIndex("audio_paste_click_count")),
                    cursor.getInt(cursor.getColumnIndex("audio_track_move_count")),
                    cursor.getInt(cursor.getColumnIndex("audio_take_move_count")),
                    cursor.getInt(cursor.getColumnIndex("audio_comping_count")),
                    cursor.getInt(cursor.getColumnIndex("audio_track_order_swap_count")),
                    cursor.getInt(cursor.getColumnIndex("audio_track_trim_count")),
                    cursor.getInt(cursor.getColumnIndex("audio_take_trim_count")),
                    cursor.getInt(cursor.getColumnIndex("video_movie_trim_count")),
                    cursor.getInt(cursor.getColumnIndex("video_caption_trim_count")),
                    cursor.getInt(cursor.getColumnIndex("video_caption_add_count")),
                    cursor.getInt(cursor.getColumnIndex("video_caption_layer_add_count")),
                    cursor.getInt(cursor.getColumnIndex("video_caption_split_click_count")),
                    cursor.getInt(cursor.getColumnIndex("video_caption_copy_click_count")),
                    cursor.getInt(cursor.getColumnIndex("video_caption_delete_click_count")),
                    cursor.getInt(cursor.getColumnIndex("video_caption_move_count")),
                    cursor.getInt(cursor.getColumnIndex("video_caption_edit_text_count")),
                    cursor.getInt(cursor.getColumnIndex("audio_undo_redo_click_count")),
                    cursor.getInt(cursor.getColumnIndex("video_undo_redo_click_count")),
                    cursor.getInt(cursor.getColumnIndex("audio_move_left_right_click_count")),
                    cursor.getInt(cursor.getColumnIndex("video_move_left_right_click_count")),
                    cursor.getInt(cursor.getColumnIndex("video_import_click_count")),
                    cursor.getInt(cursor.getColumnIndex("video_import_replace_click_count")),
                    cursor.getInt(cursor.getColumnIndex("export_track_selection_update_count")),
                    cursor.getInt(cursor.getColumnIndex("hide_tracks_update_count")),
                    cursor.getInt(cursor.getColumnIndex("track_name_change_count")),
                    cursor.getInt(cursor.getColumnIndex("track_duplicate_click_count"))
            );
        }

        cursor.close();
        return dailyUsage;
    }

    public long insertProject(Scene scene) {
        long cacheId = 0;
        // A null scene is logged and rethrown as NullPointerException before any database access.
        if (scene == null) {
            LogUtils.errorWithTag(TAG, "Cannot insert the project");
            throw new NullPointerException("Cannot insert the project");
        }

        // aspect_ratio, ruler and video_gaptime are not taken from the Scene. They are read from
        // the stored project with id getSceneId(), and default to 0, false and 0 when that row is
        // absent.
        int aspectRatio = getAspectRatio(scene.getSceneId());

        // Each column is filled from a Scene getter in a fixed pairing, for example getIndex into
        // type and getLength into track_count. Changing a getter's meaning changes what lands in
        // that column.
        ContentValues values = new ContentValues();
        values.put("project_name", scene.getTitle());
        values.put("type", scene.getIndex());
        values.put("track_count", scene.getLength());
        values.put("create_date", scene.getPan());
        values.put("update_date", scene.getTempo());
        values.put("monitoring_enabled", scene.getMonitoringEnabled());
        values.put("monitoring_volume", scene.getSpeed());
        values.put("monitoring_equalizer", scene.getArtist());
        values.put("monitoring_reverb", scene.getAlbum());
        values.put("monitoring_reverb_volume", scene.getRating());
        values.put("flag", scene.isEnabled() ? 1 : 0);
        values.put("ruler", isRulerOn(scene.getSceneId()));
        values.put("create_time", System.currentTimeMillis());
        values.put("scale", scene.getGain());
        values.put("maxtrack_dialog_donotshow", scene.isMuted());
        values.put("reverb1_type", scene.getReverbType());
        values.put("reverb1_on", scene.getFadeOut());
        values.put("reverb2_type", scene.getReverb());
        values.put("reverb2_on", scene.getReverb2On());
        values.put("aspect_ratio", aspectRatio);
        values.put("record_camera", scene.getStartFrame());
        values.put("video_gaptime", getVideoGapTime(scene.getSceneId()));
        values.put("record_fps_front", scene.getEndFrame());
        values.put("record_fps_rear", scene.getLoopStart());
        values.put("record_bitrate", scene.getLoopEnd());
        values.put("recoding_scale", scene.getStretch());
        values.put("pitch_on", scene.getChannel());
        values.put("pitch_key", scene.getOutputBus());
        values.put("pitch_scale", scene.getInputBus());
        values.put("pitch_freq", scene.getPitchFreq());

        Uri uri = context.getContentResolver().insert(ProjectColumns.contentUri, values);
        // A failed insert is thrown as IllegalArgumentException, unlike insertProjectRow, which
        // returns 0.
        if (uri == null) {
            LogUtils.errorWithTag(TAG, "Cannot insert the data");
            throw new IllegalArgumentException("Cannot insert the data");
        }
        cacheId = Long.parseLong(uri.getLastPathSegment());
        return cacheId;
    }

    public void setTrackCompOn(long projectId, int on) {
        String selection = "_id = ?";
        String[] selectionArgs = {String.valueOf(projectId)};
        ContentValues values = new ContentValues();
        values.put("comp_on", on);
        context.getContentResolver().update(TrackColumns.contentUri, values, selection, selectionArgs);
    }

    /**
     * Stores max_number on the track row, which updateTrackSettings also writes.
     */
    public void setMaxNumber(int id, int num) {
        String selection = "_id = ?";
        String[] selectionArgs = {String.valueOf(id)};
        ContentValues values = new ContentValues();
        values.put("max_number", num);
        context.getContentResolver().update(TrackColumns.contentUri, values, selection, selectionArgs);
    }

    /**
     * Inserts the TempoSettings.createDefault() values for a project. The metronome setters below
     * update by project_id only, so they change nothing until this row or insertMetronome's row
     * exists. getMetronome returns the same defaults when the row is absent, so reads look
     * identical either way.
     */
    public void insertDefaultMetronome(long projectId) {
        TempoSettings defaultMetronomeData = TempoSettings.createDefault();
        ContentValues values = new ContentValues();
        values.put("project_id", projectId);
        values.put("metronome_state", defaultMetronomeData.getTitle());
        values.put("accent_state", defaultMetronomeData.getLabel());
        values.put("metronome_volume", defaultMetronomeData.getVolume());
        values.put("metronome_beat", defaultMetronomeData.getBeatTypeKey());
        values.put("metronome_mode", defaultMetronomeData.getDescription());
        values.put("metronome_count_in", defaultMetronomeData.getBeatsPerMeasure());
        values.put("metronome_bpm", defaultMetronomeData.getBpm());
        values.put("metronome_bpm_exists_point", defaultMetronomeData.getPosition());
        context.getContentResolver().insert(MetronomeColumns.contentUri, values);
    }

    public void setTrackCompPreset(long projectId, int preset) {
        String selection = "_id = ?";
        String[] selectionArgs = {String.valueOf(projectId)};
        ContentValues values = new ContentValues();
        values.put("comp_preset", preset);
        context.getContentResolver().update(TrackColumns.contentUri, values, selection, selectionArgs);
    }

    /**
     * The mute value comes first and the track id second.
     */
    public void setTrackMuteState(int muteState, int trackId) {
        String selection = "_id = ?";
        String[] selectionArgs = {String.valueOf(trackId)};
        ContentValues values = new ContentValues();
        values.put("mute_state", muteState);
        context.getContentResolver().update(TrackColumns.contentUri, values, selection, selectionArgs);
    }

    /**
     * Returns only VIDEO rows, as VideoInterval items, in provider order since no sort is given.
     */
    public List<TimelineItem> getVideoIntervals(long projectId) {
        String selection = "project_id =?  AND interval_type =?";
        String[] selectionArgs = {
                String.valueOf(projectId),
                String.valueOf(IntervalType.VIDEO.getValue())
        };
        return queryVideoIntervals(selection, selectionArgs, null);
    }

    /**
     * Uses the same column mapping as insertDefaultMetronome, with project_id taken from getId().
     * A null argument is logged and thrown as NullPointerException.
     */
    public void insertMetronome(TempoSettings metronome) {
        if (metronome == null) {
            LogUtils.errorWithTag(TAG, "Cannot insert the metronomeData");
            throw new NullPointerException("Cannot insert the metronomeData");
        }
        ContentValues values = new ContentValues();
        values.put("project_id", metronome.getId());
        values.put("metronome_state", metronome.getTitle());
        values.put("accent_state", metronome.getLabel());
        values.put("metronome_volume", metronome.getVolume());
        values.put("metronome_beat", metronome.getBeatTypeKey());
        values.put("metronome_mode", metronome.getDescription());
        values.put("metronome_count_in", metronome.getBeatsPerMeasure());
        values.put("metronome_bpm", metronome.getBpm());
        values.put("metronome_bpm_exists_point", metronome.getPosition());
        context.getContentResolver().insert(MetronomeColumns.contentUri, values);
    }

    public void setEqualizerOn(long projectId, int on) {
        String selection = "_id = ?";
        String[] selectionArgs = {String.valueOf(projectId)};
        ContentValues values = new ContentValues();
        values.put("equalizer_on", on);
        context.getContentResolver().update(TrackColumns.contentUri, values, selection, selectionArgs);
    }

    /**
     * Performs no uniqueness check; hasTrackName checks within one project.
     */
    public void setTrackName(String trackName, int trackId) {
        String selection = "_id = ?";
        String[] selectionArgs = {String.valueOf(trackId)};
        ContentValues values = new ContentValues();
        values.put("track_name", trackName);
        context.getContentResolver().update(TrackColumns.contentUri, values, selection, selectionArgs);
    }

    /**
     * Inserts a full track row and lets the database assign _id, then reads the row back with
     * lastInsertedTrack to learn that id. Returns 0 when the read-back finds nothing, which
     * happens when another insert ran on the connection in between. A null argument is logged and
     * thrown as NullPointerException.
     */
    public long insertTrackData(Project data) {
        if (data == null) {
            LogUtils.errorWithTag(TAG, "Cannot insert the TrackData");
            throw new NullPointerException("Cannot insert the TrackData");
        }
        ContentValues values = new ContentValues();
        values.put("project_id", data.getKind());
        values.put("track_type_id", data.getTrackType());
        values.put("order_no", data.getTempo());
        values.put("track_name", data.getSongTitle());
        values.put("artist", data.getComposer());
        values.put("file_name", data.getFileName());
        values.put("start_time", data.getStartTime());
        values.put("duration", data.getOffset());
        values.put("track_volume", data.getTrackVolume());
        values.put("mute_state", data.getTempoMode());
        values.put("mic_simulator_id", data.getLastBar());
        values.put("studio_simulator_id", data.getSectionCount());
        values.put("separation_required_state", data.getGenre());
        values.put("dereverb_state", data.getAlbum());
        values.put("noise_reduction_state", data.getArtist());
        values.put("mic_simulator_state", data.getLyricist());
        values.put("studio_simulator_state", data.getArranger());
        values.put("separation_date", data.getKey());
        values.put("dereverb_date", data.getDenominator());
        values.put("noise_reduction_date", data.getNumerator());
        values.put("mic_simulator_date", data.getPitchShift());
        values.put("studio_simulator_date", data.getOctave());
        values.put("hiding_status", data.isHidden() ? 1 : 0);
        values.put("max_number", data.getMaxNumber());
        values.put("max_gain", data.getPlaybackRate());
        values.put("create_time", System.currentTimeMillis());
        values.put("reverb1_volume", data.getVolume());
        values.put("reverb1_on", data.getAccentLevel());
        values.put("reverb2_volume", data.getBalance());
        values.put("reverb2_on", data.getRhythm());
        values.put("studio_tuning_num", data.getPartCount());
        values.put("comp_on", data.getCompOn());
        values.put("comp_preset", data.getCompPreset());
        values.put("equalizer_on", data.getChordCount());
        values.put("equalizer_preset", data.getNoteCount());
        values.put("pitch_on", data.getLyricCount());
        values.put("pitch_depth", data.getGain());
        values.put("pitch_speed", data.getPan());

        context.getContentResolver().insert(TrackColumns.contentUri, values);
        Project lastInsertedData = lastInsertedTrack(data.getKind());
        if (lastInsertedData == null) {
            return 0L;
        }
        return lastInsertedData.getId();
    }

    public void setEqualizerPreset(long projectId, int preset) {
        String selection = "_id = ?";
        String[] selectionArgs = {String.valueOf(projectId)};
        ContentValues values = new ContentValues();
        values.put("equalizer_preset", preset);
        context.getContentResolver().update(TrackColumns.contentUri, values, selection, selectionArgs);
    }

    /**
     * Sets one track's position. Other tracks are not renumbered, so two tracks can end up sharing
     * an order.
     */
    public void setTrackOrderNo(int orderNo, int trackId) {
        String selection = "_id = ?";
        String[] selectionArgs = {String.valueOf(trackId)};
        ContentValues values = new ContentValues();
        values.put("order_no", orderNo);
        context.getContentResolver().update(TrackColumns.contentUri, values, selection, selectionArgs);
    }

    /**
     * Creates an untrimmed take that starts at startTime: trimming_front equals startTime and
     * trimming_back is startTime + duration. For example, startTime 2000 and duration 3000 give
     * 2000 and 5000. rank becomes order_no, the volume starts at UNITY_LEVEL's index, and the
     * device model and an exclusive flag of 1 or 0 are recorded. The id is parsed from the
     * returned URI.
     */
    public int insertTake(int duration, long projectId, String name, int startTime, int trackId, String takeFile,
                          int clipId, int rank) {
        int takeId = 0;
        Uri uri;
        // The exclusive flag is fixed at insert time from the current device and is kept by
        // insertTakes and insertTakeRecord when copied.
        int deviceExclusive = AppUtils.isMusicProExclusive() ? 1 : 0;
        ContentValues values = new ContentValues();
        values.put("project_id", projectId);
        values.put("take_name", name);
        values.put("track_id", trackId);
        values.put("order_no", rank);
        values.put("take_file", takeFile);
        values.put("take_time", duration);
        values.put("start_time", startTime);
        values.put("trimming_front", startTime);
        values.put("trimming_back", startTime + duration);
        values.put("take_volume", DecibelConverter.UNITY_LEVEL.getIndex());
        values.put("create_time", System.currentTimeMillis());
        values.put("mute_state", OnOffFlag.OFF.getValue());
        values.put("region_id", clipId);
        values.put("device_model", Build.MODEL);
        values.put("device_exclusive", deviceExclusive);
        uri = context.getContentResolver().insert(TakeColumns.contentUri, values);
        takeId = (int) ContentUris.parseId(uri);
        return takeId;
    }

    /**
     * Writes the track-level pitch_depth, read back as the float the Project constructor takes.
     */
    public void setPitchDepth(long projectId, float depth) {
        String selection = "_id = ?";
        String[] selectionArgs = {String.valueOf(projectId)};
        ContentValues values = new ContentValues();
        values.put("pitch_depth", depth);
        context.getContentResolver().update(TrackColumns.contentUri, values, selection, selectionArgs);
    }

    /**
     * revealPlugin 1 also sets hiding_status; any other value leaves that column as it is.
     */
    public void setStudioTuningNum(int id, int num, int revealPlugin) {
        String selection = "_id = ?";
        String[] selectionArgs = {String.valueOf(id)};
        ContentValues values = new ContentValues();
        values.put("studio_tuning_num", num);
        if (revealPlugin == 1) {
            values.put("hiding_status", true);
        }
        context.getContentResolver().update(TrackColumns.contentUri, values, selection, selectionArgs);
    }

    /**
     * Bulk-inserts regions with their existing _id values, so the ids stay stable and still match
     * takes and merge rows inserted the same way by insertTakes and insertMerges. TakeGroup
     * getters map getLane to min_start_time, getLevel to max_end_time, getSortOrder to end_time
     * and getOffset to state, as in insertClipData. An empty list sends an empty array.
     */
    public void insertClips(List<TakeGroup> clips) {
        List<ContentValues> contentValuesListList = new ArrayList<>();

        for (TakeGroup clip : clips) {
            ContentValues values = new ContentValues();
            values.put("_id", clip.getGroupId());
            values.put("track_id", clip.getTrackId());
            values.put("project_id", clip.getProjectId());
            values.put("file_name", clip.getTitle());
            values.put("start_time", clip.getStartTime());
            values.put("min_start_time", clip.getLane());
            values.put("max_end_time", clip.getLevel());
            values.put("end_time", clip.getSortOrder());
            values.put("state", clip.getOffset());
            contentValuesListList.add(values);
        }

        ContentValues[] pinsValuesArray = contentValuesListList.toArray(new ContentValues[0]);
        context.getContentResolver().bulkInsert(RegionColumns.contentUri, pinsValuesArray);
    }

    /**
     * Obtain the last inserted take ID for a project.
     *
     * @return the take ID, or -1 if none is found
     */
    public int lastInsertedTakeIdForProject(long projectId) {
        // Same last_insert_rowid() lookup as lastInsertedClipIdForTrack, scoped to the project. It
        // only finds the take if the latest insert on the connection created that take.
        String selection = "project_id = ? AND rowid = last_insert_rowid();";
        String[] selectionArgs = {String.valueOf(projectId)};
        int cacheId = -1;
        Cursor cursor = context.getContentResolver().query(TakeColumns.contentUri, null, selection, selectionArgs, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    cacheId = cursor.getInt(cursor.getColumnIndex("_id"));
                }
            } catch (NullPointerException | CursorIndexOutOfBoundsException e) {
                e.printStackTrace();
            } finally {
                cursor.close();
            }
        }
        return cacheId;
    }

    /**
     * min_start_time and max_end_time start out equal to the region's start and end. Returns the
     * id of the inserted row, or 0 when the insert fails.
     */
    public int insertClip(long projectId, int trackId, int startTime, int endTime) {
        ContentValues values = new ContentValues();
        values.put("project_id", projectId);
        values.put("track_id", trackId);
        values.put("start_time", startTime);
        values.put("end_time", endTime);
        // The outer bounds start equal to the region's own edges.
        values.put("min_start_time", startTime);
        values.put("max_end_time", endTime);
        Uri uri = context.getContentResolver().insert(RegionColumns.contentUri, values);
        return uri == null ? 0 : (int) ContentUris.parseId(uri);
    }

    /**
     * Track-level pitch switch, separate from the project-level setProjectPitchOn.
     */
    public void setTrackPitchOn(long trackId, int on) {
        String selection = "_id = ?";
        String[] selectionArgs = {String.valueOf(trackId)};
        ContentValues values = new ContentValues();
        values.put("pitch_on", on);
        context.getContentResolver().update(TrackColumns.contentUri, values, selection, selectionArgs);
    }

    /**
     * Changes the track type id. getTrackTypeId and isOrchestra-based lookups then classify the
     * track by the new value.
     */
    public void setTrackType(int trackId, int type) {
        String selection = "_id = ?";
        String[] selectionArgs = {String.valueOf(trackId)};
        ContentValues values = new ContentValues();
        values.put("track_type_id", type);
        context.getContentResolver().update(TrackColumns.contentUri, values, selection, selectionArgs);
    }

    /**
     * Bulk-inserts takes with their _id kept. The Take getters map as follows: getGroupId to
     * region_id, getLane to order_no, getOffset to take_time, getVolume to trimming_front,
     * getPitch to trimming_back, getState to mute_state, getStartOffset to device_exclusive and
     * getLabel to device_model. insertTakeRecord uses the same mapping.
     */
    public void insertTakes(List<Take> takes) {
        List<ContentValues> contentValuesListList = new ArrayList<>();

        for (Take take : takes) {
            ContentValues values = new ContentValues();
            values.put("_id", take.getTakeId());
            values.put("take_name", take.getName());
            values.put("project_id", take.getProjectId());
            values.put("track_id", take.getTrackId());
            values.put("region_id", take.getGroupId());
            values.put("order_no", take.getLane());
            values.put("take_file", take.getTakeFile());
            values.put("take_time", take.getOffset());
            values.put("start_time", take.getStartTime());
            values.put("trimming_front", take.getVolume());
            values.put("trimming_back", take.getPitch());
            values.put("take_volume", take.getTakeVolume());
            values.put("create_time", take.getCreateTime());
            values.put("mute_state", take.getState());
            values.put("device_exclusive", take.getStartOffset());
            values.put("device_model", take.getLabel());
            contentValuesListList.add(values);
        }

        ContentValues[] pinsValuesArray = contentValuesListList.toArray(new ContentValues[0]);
        context.getContentResolver().bulkInsert(TakeColumns.contentUri, pinsValuesArray);
    }

    /**
     * Returns the full track created by the latest insert on the connection if it belongs to
     * projectId, otherwise null. insertTrackData calls it right after its own insert for that
     * reason.
     */
    public Project lastInsertedTrack(long projectId) {
        String selection = "project_id = ? AND rowid = last_insert_rowid();";
        String[] selectionArgs = {String.valueOf(projectId)};
        Project track = null;
        Cursor cursor = context.getContentResolver().query(TrackColumns.contentUri, null, selection, selectionArgs, null);
        if (cursor.moveToFirst()) {
            track = new Project(
                    cursor.getInt(cursor.getColumnIndex("_id")),
                    cursor.getInt(cursor.getColumnIndex("project_id")),
                    cursor.getInt(cursor.getColumnIndex("order_no")),
                    cursor.getInt(cursor.getColumnIndex("track_type_id")),
                    cursor.getString(cursor.getColumnIndex("track_name")),
                    cursor.getString(cursor.getColumnIndex("file_name")),
                    cursor.getString(cursor.getColumnIndex("artist")),
                    cursor.getFloat(cursor.getColumnIndex("track_volume")),
                    cursor.getInt(cursor.getColumnIndex("mute_state")),
                    cursor.getInt(cursor.getColumnIndex("duration")),
                    cursor.getInt(cursor.getColumnIndex("start_time")),
                    cursor.getInt(cursor.getColumnIndex("mic_simulator_id")),
                    cursor.getInt(cursor.getColumnIndex("studio_simulator_id")),
                    cursor.getString(cursor.getColumnIndex("separation_required_state")),
                    cursor.getString(cursor.getColumnIndex("noise_reduction_state")),
                    cursor.getString(cursor.getColumnIndex("dereverb_state")),
                    cursor.getString(cursor.getColumnIndex("mic_simulator_state")),
                    cursor.getString(cursor.getColumnIndex("studio_simulator_state")),
                    cursor.getInt(cursor.getColumnIndex("hiding_status")),
                    cursor.getInt(cursor.getColumnIndex("max_number")),
                    cursor.getFloat(cursor.getColumnIndex("max_gain")),
                    cursor.getFloat(cursor.getColumnIndex("reverb1_volume")),
                    cursor.getInt(cursor.getColumnIndex("reverb1_on")),
                    cursor.getFloat(cursor.getColumnIndex("reverb2_volume")),
                    cursor.getInt(cursor.getColumnIndex("reverb2_on")),
                    cursor.getInt(cursor.getColumnIndex("studio_tuning_num")),
                    cursor.getInt(cursor.getColumnIndex("comp_on")),
                    cursor.getInt(cursor.getColumnIndex("comp_preset")),
                    cursor.getInt(cursor.getColumnIndex("equalizer_on")),
                    cursor.getInt(cursor.getColumnIndex("equalizer_preset")),
                    cursor.getInt(cursor.getColumnIndex("pitch_on")),
                    cursor.getFloat(cursor.getColumnIndex("pitch_depth")),
                    cursor.getFloat(cursor.getColumnIndex("pitch_speed")));
        }
        cursor.close();
        return track;
    }

    /**
     * Inserts a region with a database-assigned id and returns that id through
     * lastInsertedClipIdForTrack, or 0 when the lookup finds nothing. The getter-to-column mapping
     * matches insertClips.
     */
    public int insertClipData(TakeGroup clip) {
        ContentValues values = new ContentValues();
        values.put("project_id", clip.getProjectId());
        values.put("track_id", clip.getTrackId());
        values.put("start_time", clip.getStartTime());
        values.put("end_time", clip.getSortOrder());
        values.put("min_start_time", clip.getLane());
        values.put("max_end_time", clip.getLevel());
        values.put("file_name", clip.getTitle());
        values.put("state", clip.getOffset());
        context.getContentResolver().insert(RegionColumns.contentUri, values);
        return lastInsertedClipIdForTrack(clip.getTrackId());
    }

    /**
     * Writes pitch_speed on the track row, the last value the Project constructor reads.
     */
    public void setPitchSpeed(long trackId, float speed) {
        String selection = "_id = ?";
        String[] selectionArgs = {String.valueOf(trackId)};
        ContentValues values = new ContentValues();
        values.put("pitch_speed", speed);
        context.getContentResolver().update(TrackColumns.contentUri, values, selection, selectionArgs);
    }

    /**
     * Sets the track's float volume.
     */
    public void setTrackVolume(float volume, int trackId) {
        String selection = "_id = ?";
        String[] selectionArgs = {String.valueOf(trackId)};
        ContentValues values = new ContentValues();
        values.put("track_volume", volume);
        context.getContentResolver().update(TrackColumns.contentUri, values, selection, selectionArgs);
    }

    /**
     * getSequence becomes _id and getLayer becomes region_id, the same fields deleteMerge matches
     * on. Keeping the ids lets restored merges be deleted by id later.
     */
    public void insertMerges(List<Segment> mergeList) {
        List<ContentValues> contentValuesListList = new ArrayList<>();

        for (Segment merge : mergeList) {
            ContentValues values = new ContentValues();
            values.put("_id", merge.getSequence());
            values.put("take_id", merge.getTakeId());
            values.put("region_id", merge.getLayer());
            values.put("start_time", merge.getStartTime());
            values.put("end_time", merge.getEndTime());
            values.put("merge_count", merge.getFlags());
            values.put("create_time", merge.getCreateTime());
            contentValuesListList.add(values);
        }

        ContentValues[] pinsValuesArray = contentValuesListList.toArray(new ContentValues[0]);
        context.getContentResolver().bulkInsert(TakeEffectAreaColumns.contentUri, pinsValuesArray);
    }

    /**
     * Id-only form of lastInsertedTrack. Returns -1 instead of null when the last insert was not a
     * track of this project.
     */
    public int lastInsertedTrackIdForProject(long projectId) {
        String selection = "project_id = ? AND rowid = last_insert_rowid();";
        String[] selectionArgs = {String.valueOf(projectId)};

        int cacheId = -1;
        Cursor cursor = context.getContentResolver().query(TrackColumns.contentUri, null, selection, selectionArgs, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    cacheId = cursor.getInt(cursor.getColumnIndex("_id"));
                }
            } catch (NullPointerException | CursorIndexOutOfBoundsException e) {
                e.printStackTrace();
            } finally {
                cursor.close();
            }
        }
        return cacheId;
    }

    /**
     * Check and insert are two resolver calls, as in addMicNameIfAbsent.
     */
    public void addStudioNameIfAbsent(String studioName) {
        if (!hasStudioName(studioName)) {
            ContentValues values = new ContentValues();
            values.put("studio_name", studioName);
            context.getContentResolver().insert(StudioSimulatorTypeColumns.contentUri, values);
        }
    }

    /**
     * ReverbMode.PLAYER writes reverb1_on, and every other mode writes reverb2_on, on the track
     * row.
     */
    public void setTrackReverbOn(ReverbMode mode, long trackId, int on) {
        String selection = "_id = ?";
        String[] selectionArgs = {String.valueOf(trackId)};
        ContentValues values = new ContentValues();
        if (mode == ReverbMode.PLAYER) {
            values.put("reverb1_on", on);
        } else {
            values.put("reverb2_on", on);
        }
        context.getContentResolver().update(TrackColumns.contentUri, values, selection, selectionArgs);
    }

    /**
     * Rewrites order, hiding, mute, track type and the five effect states in one update, using
     * insertTrackRow's getter mapping: getAlbum to dereverb_state, getArtist to
     * noise_reduction_state, getArranger to studio_simulator_state, getLyricist to
     * mic_simulator_state and getGenre to separation_required_state.
     */
    public void updateTrackFields(Project Data) {
        String selection = "_id = ?";
        String[] selectionArgs = {String.valueOf(Data.getId())};
        ContentValues values = new ContentValues();
        values.put("order_no", Data.getTempo());
        values.put("hiding_status", Data.isHidden());
        values.put("mute_state", Data.getTempoMode());
        values.put("dereverb_state", Data.getAlbum());
        values.put("noise_reduction_state", Data.getArtist());
        values.put("studio_simulator_state", Data.getArranger());
        values.put("track_type_id", Data.getTrackType());
        values.put("mic_simulator_state", Data.getLyricist());
        values.put("separation_required_state", Data.getGenre());

        context.getContentResolver().update(TrackColumns.contentUri, values, selection, selectionArgs);
    }

    /**
     * Returns false when the cursor is null or has no row.
     */
    public boolean hasProject(long projectId) {
        boolean flag = false;
        String selection = "_id = ?";
        String[] selectionArgs = {String.valueOf(projectId)};
        Cursor cursor = context.getContentResolver().query(ProjectColumns.contentUri, null, selection, selectionArgs, null);
        if (cursor != null) {
            flag = cursor.moveToFirst();
            cursor.close();
        }
        return flag;
    }

    /**
     * Returns the highest interval _id in the table, across all projects, by sorting _id DESC and
     * reading only the first row. Returns -1 when the table is empty.
     */
    public int getLastIntervalId() {
        int cacheId = -1;
        String sortOrder = "_id DESC";
        String[] projection = {"_id"};
        Cursor cursor = context.getContentResolver().query(IntervalColumns.contentUri, projection, null, null, sortOrder);
        if (cursor != null && cursor.moveToFirst()) {
            cacheId = cursor.getInt(cursor.getColumnIndex("_id"));
        }
        cursor.close();
        return cacheId;
    }

    /**
     * Returns the new subtitle id, or 0 when the provider returns no URI.
     */
    public long insertSubtitle(ContentValues values) {
        long sortOrder = 0;
        Uri uri = context.getContentResolver().insert(SubtitleColumns.contentUri, values);
        if (uri == null) {
            LogUtils.errorWithTag(TAG, "insert subtitles error.");
            return sortOrder;
        }
        return Long.parseLong(uri.getLastPathSegment());
    }

    /**
     * ReverbMode.PLAYER writes reverb1_volume, and every other mode writes reverb2_volume.
     */
    public void setTrackReverbVolume(ReverbMode mode, long trackId, float volume) {
        String selection = "_id = ?";
        String[] selectionArgs = {String.valueOf(trackId)};
        ContentValues values = new ContentValues();
        if (mode == ReverbMode.PLAYER) {
            values.put("reverb1_volume", volume);
        } else {
            values.put("reverb2_volume", volume);
        }
        context.getContentResolver().update(TrackColumns.contentUri, values, selection, selectionArgs);
    }

    /**
     * Clears a project's edits. Subtitles, merge rows, intervals and effects are removed, and the
     * timeline scale returns to 1. Then each track is handled by kind: locked and other tracks are
     * deleted, vocal tracks are emptied, and orchestra tracks are rebuilt from one take. Merge
     * rows are deleted first because deleteMergesOfProject finds them through the regions that the
     * loop deletes.
     */
    public void resetProjectTracks(long projectId) {
        deleteSubtitlesByProject(projectId);
        setScale(projectId, 1f, false);
        deleteMergesOfProject(projectId);
        deleteIntervalsByProject(projectId);
        deleteEffectsByProject(projectId);

        // The track list is read once, before the loop, so deleting and re-inserting rows inside
        // the loop does not change what is iterated.
        List<Project> allTracks = getTracksByProject(projectId);
        for (Project track : allTracks) {
            // The locked check comes first, so a locked vocal or orchestra track is removed
            // completely rather than reset.
            if (track.isLocked()) {
                deleteTakesByTrack(track.getId());
                deleteTrack(track.getId());
                removeClipsByTrack(track.getId());
            } else if (track.getTrackType() == TrackType2.TRACK_TYPE_VOCAL.getId()) {
                // vocal track: drop its takes and clips and store the track again without content
                List<Take> takes = getTakesByTrack(track.getId());
                // takes was read just above, before this delete, so it still lists the removed
                // takes.
                deleteTakesByTrack(track.getId());
                removeClipsByTrack(track.getId());
                // The reset fields are set on the in-memory track. The row is then deleted and
                // re-inserted under its old _id by insertTrackRow, which also stamps a new
                // create_time.
                track.setDuration(0);
                track.setOffset(0);
                track.setHidden(false);
                track.setPartCount(0);
                track.setMuteState(OnOffFlag.OFF.getValue());
                deleteTrack(track.getId());
                insertTrackRow(track);
                if (takes.size() > 0) {
                    deleteTake(takes.get(0).getTakeId());
                }
            } else if (track.isOrchestra()) {
                // accompaniment track: re-add its first listed take as a single clip from the start
                List<Take> takes = getTakesByTrack(track.getId());
                deleteTakesByTrack(track.getId());
                removeClipsByTrack(track.getId());
                if (takes.size() > 0) {
                    // getTakesByTrack sorts by order_no descending, so index 0 is the
                    // highest-ranked take.
                    Take orgTake = takes.get(0);
                    // The id is kept so the new region and take point at the same track row after
                    // insertTrackRow re-creates it under that id.
                    int trackId = track.getId();
                    int takeDuration = orgTake.getOffset();
                    track.setDuration(0);
                    // insertTrackRow writes getOffset into the duration column, so setting the
                    // offset to the take length makes the stored track duration equal that length.
                    track.setOffset(takeDuration);
                    track.setDifficulty(0);
                    track.setHidden(false);
                    deleteTrack(track.getId());
                    insertTrackRow(track);
                    // With a 5000 ms take, this produces a region from 0 to 5000, a take of rank 1
                    // starting at 0 and trimmed from 0 to 5000, and one merge from 0 to 5000 with
                    // count 0 linking them.
                    int clipId = insertClip(projectId, trackId, 0, takeDuration);
                    deleteTake(orgTake.getTakeId());
                    int takeId = insertTake(takeDuration, projectId, orgTake.getName(), 0, trackId, orgTake.getTakeFile(), clipId, 1);
                    insertMergeRegion(takeId, clipId, 0L, takeDuration);
                }
            } else {
                // Any track that is neither locked, vocal nor orchestra is removed together with
                // its takes and regions.
                deleteTakesByTrack(track.getId());
                deleteTrack(track.getId());
                removeClipsByTrack(track.getId());
            }
        }
    }

    /**
     * Requires the project row to exist. On an empty cursor, moveToFirst leaves the position
     * before the first row, and the getInt below throws CursorIndexOutOfBoundsException.
     */
    public boolean isMaxtrackDialogDonotShow(long projectId) {
        int dialogState = 0;
        String selection = "_id = ?";
        String[] selectionArgs = {String.valueOf(projectId)};

        Cursor cursor = context.getContentResolver().query(ProjectColumns.contentUri, null, selection, selectionArgs, null);
        cursor.moveToFirst();
        dialogState = cursor.getInt(cursor.getColumnIndex("maxtrack_dialog_donotshow"));
        cursor.close();
        return dialogState == 1;
    }

    /**
     * Inserts into any URI and returns the new id, or 0 when the provider returns no URI.
     */
    public long insertRow(Uri uri, ContentValues values) {
        long sortOrder = 0;
        Uri resultUri = context.getContentResolver().insert(uri, values);
        if (resultUri == null) {
            LogUtils.errorWithTag(TAG, "insert table error.");
            return sortOrder;
        }
        return Long.parseLong(resultUri.getLastPathSegment());
    }

    /**
     * Reports whether any take of the project already uses this exact file name, using count(*).
     */
    public boolean hasTakeFile(long projectId, String takeFile) {
        String selection = "project_id = ? AND take_file = ?";
        String[] selectionArgs = {String.valueOf(projectId), takeFile};
        String[] projection = {"count(*) AS count"};
        Cursor cursor = context.getContentResolver().query(TakeColumns.contentUri, projection, selection, selectionArgs, null);
        cursor.moveToFirst();
        boolean flag = cursor.getLong(0) != 0;
        cursor.close();
        return flag;
    }

    /**
     * Deletes one effect row by its own id.
     */
    public void deleteEffect(long effectId) {
        String selection = "_id = ?";
        String[] selectionArgs = {String.valueOf(effectId)};
        context.getContentResolver().delete(EffectColumns.contentUri, selection, selectionArgs);
    }

    /**
     * Searches tracks of every project, not just one, using the same 33-column read as
     * getTrackById.
     */
    public List<Project> getOrchestraTracks() {
        String selection = "track_type_id = ?";
        String[] selectionArgs = {String.valueOf(TrackType2.TRACK_TYPE_ORCHESTRA.getId())};
        Cursor cursor = context.getContentResolver().query(TrackColumns.contentUri, null, selection, selectionArgs, null);
        List<Project> accompTracks = new ArrayList<Project>(cursor.getCount());
        if (cursor.moveToFirst()) {
            do {
                accompTracks.add(new Project(
                        cursor.getInt(cursor.getColumnIndex("_id")),
                        cursor.getInt(cursor.getColumnIndex("project_id")),
                        cursor.getInt(cursor.getColumnIndex("order_no")),
                        cursor.getInt(cursor.getColumnIndex("track_type_id")),
                        cursor.getString(cursor.getColumnIndex("track_name")),
                        cursor.getString(cursor.getColumnIndex("file_name")),
                        cursor.getString(cursor.getColumnIndex("artist")),
                        cursor.getFloat(cursor.getColumnIndex("track_volume")),
                        cursor.getInt(cursor.getColumnIndex("mute_state")),
                        cursor.getInt(cursor.getColumnIndex("duration")),
                        cursor.getInt(cursor.getColumnIndex("start_time")),
                        cursor.getInt(cursor.getColumnIndex("mic_simulator_id")),
                        cursor.getInt(cursor.getColumnIndex("studio_simulator_id")),
                        cursor.getString(cursor.getColumnIndex("separation_required_state")),
                        cursor.getString(cursor.getColumnIndex("noise_reduction_state")),
                        cursor.getString(cursor.getColumnIndex("dereverb_state")),
                        cursor.getString(cursor.getColumnIndex("mic_simulator_state")),
                        cursor.getString(cursor.getColumnIndex("studio_simulator_state")),
                        cursor.getInt(cursor.getColumnIndex("hiding_status")),
                        cursor.getInt(cursor.getColumnIndex("max_number")),
                        cursor.getFloat(cursor.getColumnIndex("max_gain")),
                        cursor.getFloat(cursor.getColumnIndex("reverb1_volume")),
                        cursor.getInt(cursor.getColumnIndex("reverb1_on")),
                        cursor.getFloat(cursor.getColumnIndex("reverb2_volume")),
                        cursor.getInt(cursor.getColumnIndex("reverb2_on")),
                        cursor.getInt(cursor.getColumnIndex("studio_tuning_num")),
                        cursor.getInt(cursor.getColumnIndex("comp_on")),
                        cursor.getInt(cursor.getColumnIndex("comp_preset")),
                        cursor.getInt(cursor.getColumnIndex("equalizer_on")),
                        cursor.getInt(cursor.getColumnIndex("equalizer_preset")),
                        cursor.getInt(cursor.getColumnIndex("pitch_on")),
                        cursor.getFloat(cursor.getColumnIndex("pitch_depth")),
                        cursor.getFloat(cursor.getColumnIndex("pitch_speed"))
                ));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return accompTracks;
    }

    /**
     * Inserts with merge_count 0 and returns -1 for an empty or inverted range, as
     * insertMergeWithCount does.
     */
    public int insertMergeRegion(int takeId, int clipId, long start, long end) {
        return insertMergeWithCount(takeId, clipId, start, end, 0);
    }

    /**
     * Matches the exact name within one project only; the same name in another project does not
     * count.
     */
    public boolean hasTrackName(long projectId, String userName) {
        String selection = "project_id = ? AND track_name = ?";
        String[] selectionArgs = {
                String.valueOf(projectId),
                userName
        };
        String[] projection = {"count(*) AS count"};
        Cursor cursor = context.getContentResolver().query(TrackColumns.contentUri, projection, selection, selectionArgs, null);
        cursor.moveToFirst();
        boolean flag = cursor.getLong(0) != 0;
        cursor.close();
        return flag;
    }

    /**
     * Deletes effect rows matching any caller-built selection.
     */
    public void deleteEffects(String selection, String[] selectionArgs) {
        context.getContentResolver().delete(EffectColumns.contentUri, selection, selectionArgs);
    }

    /**
     * Returns 0 when no row matches or the cursor is null. insertProject copies this value into
     * the new row.
     */
    public int getAspectRatio(long projectId) {
        int list = 0;
        String selection = "_id = ?";
        String[] selectionArgs = {String.valueOf(projectId)};

        try (Cursor cursor = context.getContentResolver().query(ProjectColumns.contentUri, null, selection, selectionArgs, null)) {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    list = cursor.getInt(cursor.getColumnIndex("aspect_ratio"));
                }
            }
        }
        return list;
    }

    /**
     * Rejects empty or inverted ranges before touching the database, so start 1000 and end 1000
     * return -1. Otherwise it inserts with create_time set to now, which puts the row first in
     * getMergesByRegion, and reads the id back with lastInsertedMergeId, giving 0 if that lookup
     * fails.
     */
    public int insertMergeWithCount(int takeId, int clipId, long start, long end, int count) {
        if (end <= start) {
            return -1;
        }
        ContentValues values = new ContentValues();
        values.put("take_id", takeId);
        values.put("region_id", clipId);
        values.put("start_time", start);
        values.put("end_time", end);
        values.put("merge_count", count);
        values.put("create_time", System.currentTimeMillis());

        context.getContentResolver().insert(TakeEffectAreaColumns.contentUri, values);
        return lastInsertedMergeId();
    }

    /**
     * Expects the same OnOffOption text form that countTracksWithEffectsOn matches on.
     */
    public void setTrackDereverbState(String state, int trackId) {
        String selection = "_id = ?";
        String[] selectionArgs = {String.valueOf(trackId)};
        ContentValues values = new ContentValues();
        values.put("dereverb_state", state);
        context.getContentResolver().update(TrackColumns.contentUri, values, selection, selectionArgs);
    }

    /**
     * Removes every effect of the project, whatever interval each belongs to.
     */
    public void deleteEffectsByProject(long projectId) {
        String selection = "project_id = ?";
        String[] selectionArgs = {String.valueOf(projectId)};
        context.getContentResolver().delete(EffectColumns.contentUri, selection, selectionArgs);
    }

    /**
     * Count the number of projects created in a period, optionally only those whose flag is 1.
     *
     * @param start    start time (millisecond)
     * @param end      end time (millisecond)
     * @param isSaved  true if only projects with flag 1 are to be counted
     * @return number of projects found
     */
    public int countProjectsInPeriod(long start, long end, boolean isSaved) {
        // The flag clause is appended to the SQL text rather than bound, so selectionArgs keeps
        // two entries either way. Bounds are exclusive, as in countTakesInPeriod.
        String selection = "create_time > ? AND create_time < ?";
        if (isSaved) {
            selection += " AND flag = 1";
        }
        String[] selectionArgs = {String.valueOf(start), String.valueOf(end)};
        Cursor cursor = context.getContentResolver().query(
                ProjectColumns.contentUri,
                new String[]{"_id"},
                selection,
                selectionArgs,
                null);

        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Inserts a Segment as given, keeping its create_time and flags, but lets the database choose
     * _id, because getSequence is not written here, unlike in insertMerges.
     */
    public void insertMerge(Segment mergeRegion) {
        ContentValues values = new ContentValues();
        values.put("take_id", mergeRegion.getTakeId());
        values.put("region_id", mergeRegion.getLayer());
        values.put("start_time", mergeRegion.getStartTime());
        values.put("end_time", mergeRegion.getEndTime());
        values.put("create_time", mergeRegion.getCreateTime());
        values.put("merge_count", mergeRegion.getFlags());
        context.getContentResolver().insert(TakeEffectAreaColumns.contentUri, values);
    }

    /**
     * Updates one effect row by id with caller-chosen columns. The row count is dropped.
     */
    public void updateEffect(int id, ContentValues values) {
        String selection = "_id = ?";
        String[] selectionArgs = {String.valueOf(id)};
        context.getContentResolver().update(EffectColumns.contentUri, values, selection, selectionArgs);
    }

    /**
     * Removes one day's counter row, after which incrementDailyCount starts that day again at 1.
     */
    public void deleteDailyUsage(long dateId) {
        String selection = "date = ?";
        String[] selectionArgs = {String.valueOf(dateId)};
        context.getContentResolver().delete(IddEventColumns.contentUri, selection, selectionArgs);
    }

    /**
     * Returns the yyyyMMdd text as stored. The project row must exist, because the read follows
     * moveToFirst without a check.
     */
    public String getProjectCreateDate(long projectId) {
        String selection = "_id = ?";
        String[] selectionArgs = {String.valueOf(projectId)};
        Cursor cursor = context.getContentResolver().query(ProjectColumns.contentUri, null, selection, selectionArgs, null);
        cursor.moveToFirst();
        String createDate = cursor.getString(cursor.getColumnIndex("create_date"));
        cursor.close();
        return createDate;
    }

    /**
     * Inserts one take with a database-assigned id, using the same mapping as insertTakes but
     * without _id. Returns the id from lastInsertedTakeIdForProject, or -1 if that lookup fails.
     */
    public long insertTakeRecord(Take take) {
        ContentValues values = new ContentValues();
        values.put("project_id", take.getProjectId());
        values.put("track_id", take.getTrackId());
        values.put("region_id", take.getGroupId());
        values.put("order_no", take.getLane());
        values.put("take_file", take.getTakeFile());
        values.put("take_name", take.getName());
        values.put("take_time", take.getOffset());
        values.put("start_time", take.getStartTime());
        values.put("trimming_front", take.getVolume());
        values.put("trimming_back", take.getPitch());
        values.put("take_volume", take.getTakeVolume());
        values.put("mute_state", take.getState());
        values.put("create_time", take.getCreateTime());
        values.put("device_exclusive", take.getStartOffset());
        values.put("device_model", take.getLabel());

        context.getContentResolver().insert(TakeColumns.contentUri, values);
        return lastInsertedTakeIdForProject(take.getProjectId());
    }

    /**
     * Decodes a library name packed four bytes per int (0xFF ends a name, a zero word ends the data)
     * and checks it against the system shared libraries.
     *
     * @return true if the decoded library is not among the system shared libraries
     */
    public boolean hasSystemSharedLibrary(Context context, int[] encodedName) {
        // The first word is read before the loop. i then walks the following words, and a zero
        // word ends the loop.
        int length = encodedName[0];
        // Two name buffers. The last slot of each counts the characters stored, and only name[0]
        // is turned into a String below.
        char[][] name = new char[2][BUFFER_SIZE];
        name[0][name[0].length - 1] = 0;
        int nameIndex = 0;
        int arrayIndex = 0;
        int i = 1;
        while (length != 0) {
            // Each word yields four bytes, lowest first, because the value is shifted right by
            // eight bits after each byte.
            for (int len = 0; len < 4; len++) {
                char ch = (char) (length & 0xFF);
                length >>= 8;
                // A 0xFF byte writes a terminator in place. When it is the fourth byte of a word,
                // decoding switches to the second buffer and resets that buffer's counter.
                if (ch == 0xFF) {
                    name[arrayIndex][nameIndex++] = 0;
                    if (len == 3) {
                        arrayIndex++;
                        name[arrayIndex][name[arrayIndex].length - 1] = 0;
                        nameIndex = 0;
                    }
                } else {
                    name[arrayIndex][nameIndex] = ch;
                    // The counter in the last slot grows by one per stored character, and it later
                    // gives the String length.
                    name[arrayIndex][name[arrayIndex].length - 1]++;
                    nameIndex++;
                }
            }
            length = encodedName[i];
            i++;
        }
        // Takes as many chars from the start of name[0] as its counter holds.
        String nameString = String.valueOf(name[0], 0, name[0][name[0].length - 1]);
        boolean result = true;
        String[] libraries;
        // A null result from getSystemSharedLibraryNames skips the loop and leaves the result
        // true.
        if ((libraries = context.getPackageManager().getSystemSharedLibraryNames()) != null) {
            for (String lib : libraries) {
                if (lib.equals(nameString)) {
                    result = false;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Deletes one interval row. Subtitles and effects attached to it are left in place.
     */
    public void deleteIntervalById(long intervalId) {
        String selection = "_id = ?";
        String[] selectionArgs = {String.valueOf(intervalId)};
        context.getContentResolver().delete(IntervalColumns.contentUri, selection, selectionArgs);
    }

    /**
     * The project row must exist, since the column is read after an unchecked moveToFirst.
     */
    public String getProjectExtendField(long projectId) {
        String selection = "_id = ?";
        String[] selectionArgs = {String.valueOf(projectId)};
        Cursor cursor = context.getContentResolver().query(ProjectColumns.contentUri, null, selection, selectionArgs, null);
        cursor.moveToFirst();
        String extendField = cursor.getString(cursor.getColumnIndex("extend_field"));
        cursor.close();
        return extendField;
    }

    /**
     * file_name is the track name plus ".wav", and order_no follows the highest existing order.
     * Returns the inserted track, or null when the insert fails.
     */
    public Project createTrack(long projectId, String name, TrackType2 trackType) {
        long newOrderNo = getNextTrackOrder(projectId);
        ContentValues values = new ContentValues();
        values.put("project_id", projectId);
        values.put("track_type_id", trackType.getId());
        values.put("separation_required_state", OnOffOption.OFF.getText());
        values.put("order_no", newOrderNo);
        values.put("track_name", name);
        // The volume starts at the unity index, unlike insertImportedTrack's half-power level.
        values.put("track_volume", DecibelConverter.UNITY_LEVEL.getIndex());
        values.put("mute_state", OnOffFlag.OFF.getValue());
        values.put("artist", "");
        values.put("file_name", name + ".wav");
        values.put("duration", 0);
        values.put("start_time", 0);
        values.put("mic_simulator_id", -1);
        values.put("dereverb_state", OnOffOption.OFF.getText());
        values.put("noise_reduction_state", OnOffOption.OFF.getText());
        values.put("mic_simulator_state", OnOffOption.OFF.getText());
        values.put("studio_simulator_state", OnOffOption.OFF.getText());
        // All five effect timestamps start at 0.
        values.put("separation_date", 0);
        values.put("dereverb_date", 0);
        values.put("noise_reduction_date", 0);
        values.put("mic_simulator_date", 0);
        values.put("studio_simulator_date", 0);
        values.put("create_time", System.currentTimeMillis());
        Uri uri = context.getContentResolver().insert(TrackColumns.contentUri, values);
        // The stored row is read back by id, so the returned Project reflects any defaults the
        // table itself applied.
        return uri == null ? null : getTrackById((int) ContentUris.parseId(uri));
    }

    /**
     * Keeps one counter row per day key from DateUtil.getTodayKey(). The first event of a day
     * inserts the row with the column at 1 plus the date. Later events read the current value and
     * write it plus one, so 4 becomes 5. columnName is used as-is in the projection and the
     * ContentValues, so it must be a real column. The read and the write are separate resolver
     * calls.
     */
    public void incrementDailyCount(String columnName) {
        String selection = "date = ?";
        long dateKey = DateUtil.getTodayKey();
        String[] selectionArgs = {String.valueOf(dateKey)};
        String[] projection = {columnName};
        Cursor cursor = context.getContentResolver().query(IddEventColumns.contentUri, projection, selection, selectionArgs, null);
        if (cursor.moveToFirst()) {
            int count = cursor.getInt(cursor.getColumnIndex(columnName));
            ContentValues values = new ContentValues();
            values.put(columnName, count + 1);
            context.getContentResolver().update(IddEventColumns.contentUri, values, selection, selectionArgs);
        } else {
            ContentValues values = new ContentValues();
            values.put(columnName, 1);
            values.put("date", dateKey);
            context.getContentResolver().insert(IddEventColumns.contentUri, values);
        }
        cursor.close();
    }

    /**
     * Deletes interval rows matching any caller-built selection.
     */
    public void deleteIntervals(String selection, String[] selectionArgs) {
        context.getContentResolver().delete(IntervalColumns.contentUri, selection, selectionArgs);
    }

    /**
     * Writes a track back under its own _id, so ids the caller already holds stay valid.
     * resetProjectTracks uses it to re-create a track it has just deleted. The field mapping
     * mirrors insertTrackData, but create_time is set to now rather than kept.
     */
    public void insertTrackRow(Project track) {
        ContentValues values = new ContentValues();
        values.put("_id", track.getId());
        values.put("project_id", track.getKind());
        values.put("track_type_id", track.getTrackType());
        values.put("separation_required_state", track.getGenre());
        values.put("order_no", track.getTempo());
        values.put("track_name", track.getSongTitle());
        values.put("track_volume", track.getTrackVolume());
        values.put("mute_state", track.getTempoMode());
        values.put("artist", track.getComposer());
        values.put("file_name", track.getFileName());
        values.put("duration", track.getOffset());
        values.put("start_time", track.getStartTime());
        values.put("mic_simulator_id", track.getLastBar());
        values.put("dereverb_state", track.getAlbum());
        values.put("noise_reduction_state", track.getArtist());
        values.put("mic_simulator_state", track.getLyricist());
        values.put("studio_simulator_state", track.getArranger());
        values.put("separation_date", track.getKey());
        values.put("dereverb_date", track.getDenominator());
        values.put("noise_reduction_date", track.getNumerator());
        values.put("mic_simulator_date", track.getPitchShift());
        values.put("studio_simulator_date", track.getOctave());
        values.put("create_time", System.currentTimeMillis());
        values.put("max_gain", track.getPlaybackRate());
        values.put("max_number", track.getMaxNumber());
        values.put("hiding_status", track.isHidden() ? 1 : 0);
        values.put("studio_simulator_id", track.getSectionCount());
        values.put("studio_simulator_id", track.getSectionCount());
        values.put("reverb1_on", track.getAccentLevel());
        values.put("reverb1_volume", track.getVolume());
        values.put("reverb2_on", track.getRhythm());
        values.put("reverb2_volume", track.getBalance());
        values.put("studio_tuning_num", track.getPartCount());
        values.put("comp_on", track.getCompOn());
        values.put("comp_preset", track.getCompPreset());
        values.put("equalizer_on", track.getChordCount());
        values.put("equalizer_preset", track.getNoteCount());
        values.put("pitch_on", track.getLyricCount());
        values.put("pitch_depth", track.getGain());
        values.put("pitch_speed", track.getPan());
        context.getContentResolver().insert(TrackColumns.contentUri, values);
    }

    /**
     * Returns the number of updated interval rows. When nothing changed, the result is logged and
     * clamped to 0.
     */
    public int updateInterval(long id, ContentValues values) {
        int result = 0;
        String selection = "_id = ?";
        String[] selectionArgs = {String.valueOf(id)};
        result = context.getContentResolver().update(IntervalColumns.contentUri, values, selection, selectionArgs);
        if (result <= 0) {
            LogUtils.errorWithTag(TAG, "Cannot update the interval.");
            result = 0;
        }
        return result;
    }

    /**
     * Removes all intervals of the project, video, BGM and subtitle layers alike.
     */
    public void deleteIntervalsByProject(long projectId) {
        String selection = "project_id = ?";
        String[] selectionArgs = {String.valueOf(projectId)};
        context.getContentResolver().delete(IntervalColumns.contentUri, selection, selectionArgs);
    }

    /**
     * Returns 0 when no row matches or the cursor is null. insertProject copies this value into
     * video_gaptime.
     */
    public int getVideoGapTime(long projectId) {
        int list = 0;
        String selection = "_id = ?";
        String[] selectionArgs = {String.valueOf(projectId)};
        try (Cursor cursor = context.getContentResolver().query(ProjectColumns.contentUri, null, selection, selectionArgs, null)) {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    list = cursor.getInt(cursor.getColumnIndex("video_gaptime"));
                }
            }
        }
        return list;
    }

    /**
     * @return true when no project is stored
     */
    public boolean hasAnyProject() {
        // Reads every project row into a Scene before checking whether the list is empty.
        Cursor cursor = context.getContentResolver().query(ProjectColumns.contentUri, null, null, null, null);
        cursor.moveToFirst();
        List<Scene> projects = new ArrayList<>(cursor.getCount());
        if (cursor.moveToFirst()) {
            do {
                projects.add(readProject(cursor));
            } while (cursor.moveToNext());
        }

        cursor.close();
        return projects.isEmpty();
    }

    /**
     * Same update as updateInterval, but without checking or returning the row count.
     */
    public void updateIntervalRow(long intervalId, ContentValues values) {
        String selection = "_id = ?";
        String[] selectionArgs = {String.valueOf(intervalId)};
        context.getContentResolver().update(IntervalColumns.contentUri, values, selection, selectionArgs);
    }

    /**
     * Removes the project row first, then its dependents. deleteMergesOfProject has to run before
     * deleteClipsByProject, because it finds merge rows through the project's regions; once the
     * regions are gone, those rows can no longer be reached by project. Subtitles and the
     * metronome row are not deleted here.
     */
    public void deleteProject(long projectId) {
        String selection = "_id = ?";
        String[] selectionArgs = {String.valueOf(projectId)};
        context.getContentResolver().delete(ProjectColumns.contentUri, selection, selectionArgs);
        deleteMergesOfProject(projectId);
        deleteTakesByProject(projectId);
        deleteClipsByProject(projectId);
        deleteTracksByProject(projectId);
        deleteIntervalsByProject(projectId);
        deleteEffectsByProject(projectId);
    }

    /**
     * Returns null when no project has this id.
     */
    public Scene getProject(long projectId) {
        String selection = "_id = ?";
        String[] selectionArgs = {String.valueOf(projectId)};
        Cursor cursor = context.getContentResolver().query(ProjectColumns.contentUri, null, selection, selectionArgs, null);
        cursor.moveToFirst();
        Scene scene = null;
        if (cursor.moveToFirst()) {
            scene = readProject(cursor);
        }
        cursor.close();
        return scene;
    }

    /**
     * Compares the exact name across all projects. A null cursor gives false.
     */
    public boolean hasProjectName(String userName) {
        boolean flag = false;
        String selection = "project_name = ?";
        String[] selectionArgs = {userName};
        Cursor cursor = context.getContentResolver().query(ProjectColumns.contentUri, null, selection, selectionArgs, null);
        if (cursor != null) {
            try {
                if (cursor.getCount() > 0) {
                    flag = true;
                }
            } catch (CursorIndexOutOfBoundsException e) {
                e.printStackTrace();
            } finally {
                cursor.close();
            }
        }
        return flag;
    }

    /**
     * The mic simulator id comes first and the track id second. A value of -1 marks none, as
     * written by createTrack.
     */
    public void setMicSimulatorId(int type, int trackId) {
        String selection = "_id = ?";
        String[] selectionArgs = {String.valueOf(trackId)};
        ContentValues values = new ContentValues();
        values.put("mic_simulator_id", type);
        context.getContentResolver().update(TrackColumns.contentUri, values, selection, selectionArgs);
    }

    /**
     * Deletes every region of the project. Merge rows that point at them must be removed before
     * this, through deleteMergesOfProject.
     */
    public void deleteClipsByProject(long projectId) {
        String selection = "project_id = ?";
        String[] selectionArgs = {String.valueOf(projectId)};
        context.getContentResolver().delete(RegionColumns.contentUri, selection, selectionArgs);
    }

    /**
     * Falls back to TempoSettings.createDefault() when the project has no metronome row, so both
     * branches produce an object.
     */
    public TempoSettings getMetronome(long projectId) {
        String selection = "project_id = ?";
        String[] selectionArgs = {String.valueOf(projectId)};
        Cursor cursor = context.getContentResolver().query(MetronomeColumns.contentUri, null, selection, selectionArgs, null);
        TempoSettings metronome = null;
        if (cursor.moveToFirst()) {
            metronome = new TempoSettings(
                    cursor.getInt(cursor.getColumnIndex("project_id")),
                    cursor.getString(cursor.getColumnIndex("metronome_state")),
                    cursor.getString(cursor.getColumnIndex("accent_state")),
                    cursor.getFloat(cursor.getColumnIndex("metronome_volume")),
                    cursor.getString(cursor.getColumnIndex("metronome_beat")),
                    cursor.getString(cursor.getColumnIndex("metronome_mode")),
                    cursor.getInt(cursor.getColumnIndex("metronome_count_in")),
                    cursor.getDouble(cursor.getColumnIndex("metronome_bpm")),
                    cursor.getInt(cursor.getColumnIndex("metronome_bpm_exists_point"))
            );
        } else {
            metronome = TempoSettings.createDefault();
        }

        cursor.close();
        return metronome;
    }

    /**
     * Runs any interval query and keeps only VIDEO_BGM rows, as BgmInterval items. When no row
     * matches or the cursor is null, it returns the immutable Collections.emptyList(), so callers
     * must not add to that result.
     */
    public List<BgmInterval> getVideoBgmIntervalsByQuery(String selection, String[] selectionArgs) {
        try (Cursor cursor = context.getContentResolver().query(IntervalColumns.contentUri, null, selection, selectionArgs, null)) {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    List<BgmInterval> clips = new ArrayList<>();
                    do {
                        long intervalId = cursor.getLong(cursor.getColumnIndex("_id"));
                        String uriString = cursor.getString(cursor.getColumnIndex("uri"));
                        if (!uriString.isEmpty()) {
                            Uri.parse(uriString);
                        }

                        String path = cursor.getString(cursor.getColumnIndex("path"));
                        int startTime = cursor.getInt(cursor.getColumnIndex("clip_start_time_ms"));
                        int duration = cursor.getInt(cursor.getColumnIndex("clip_duration_ms"));
                        int inPoint = cursor.getInt(cursor.getColumnIndex("original_start_ms"));
                        int outPoint = cursor.getInt(cursor.getColumnIndex("original_duration_ms"));
                        long startTimeUs = cursor.getLong(cursor.getColumnIndex("clip_start_us"));
                        long durationUs = cursor.getLong(cursor.getColumnIndex("clip_duration_us"));
                        int volume = cursor.getInt(cursor.getColumnIndex("volume"));
                        float speed = cursor.getFloat(cursor.getColumnIndex("speed"));

                        // The type is checked on each row because the selection comes from the
                        // caller and may match other interval types.
                        IntervalType intervalType = IntervalType.getType(cursor.getInt(cursor.getColumnIndex("interval_type")));
                        if (intervalType == IntervalType.VIDEO_BGM)
                            clips.add(new BgmInterval(intervalId, path, startTime, duration, inPoint, outPoint, startTimeUs, durationUs, volume, speed));
                    } while (cursor.moveToNext());
                    return clips;
                }
            }
        }
        return Collections.emptyList();
    }

    /**
     * Expects the OnOffOption text form, like the other effect-state setters.
     */
    public void setMicSimulatorState(String state, int trackId) {
        String selection = "_id = ?";
        String[] selectionArgs = {String.valueOf(trackId)};
        ContentValues values = new ContentValues();
        values.put("mic_simulator_state", state);
        context.getContentResolver().update(TrackColumns.contentUri, values, selection, selectionArgs);
    }

    /**
     * Deletes all takes of the project. Their merge rows are reached separately through regions.
     */
    public void deleteTakesByProject(long projectId) {
        String selection = "project_id = ?";
        String[] selectionArgs = {String.valueOf(projectId)};
        context.getContentResolver().delete(TakeColumns.contentUri, selection, selectionArgs);
    }

    /**
     * The project row must exist. Only a stored 1 counts as enabled.
     */
    public boolean isMonitoringEnabled(long projectId) {
        String selection = "_id = ?";
        String[] selectionArgs = {String.valueOf(projectId)};
        Cursor cursor = context.getContentResolver().query(ProjectColumns.contentUri, null, selection, selectionArgs, null);
        cursor.moveToFirst();
        int flag = cursor.getInt(cursor.getColumnIndex("monitoring_enabled"));
        cursor.close();
        return flag == 1;
    }

    /**
     * Turns interval rows into timeline items. VIDEO rows become VideoInterval, with timing in
     * both milliseconds and microseconds plus volume, speed, fps and bit rate. SUBTITLE rows
     * become SubtitleTrack, with only id, start and duration. Rows of any other type are dropped.
     * When nothing matches, it returns the immutable Collections.emptyList().
     */
    public List<TimelineItem> queryVideoIntervals(String selection, String[] selectionArgs, String sortOrder) {
        try (Cursor cursor = context.getContentResolver().query(IntervalColumns.contentUri, null, selection, selectionArgs, sortOrder)) {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    List<TimelineItem> clips = new ArrayList<>();
                    do {
                        long intervalId = cursor.getLong(cursor.getColumnIndex("_id"));
                        String uriString = cursor.getString(cursor.getColumnIndex("uri"));
                        // An empty uri string maps to a null Uri rather than being parsed.
                        Uri uri = uriString.isEmpty() ? null : Uri.parse(uriString);
                        String path = cursor.getString(cursor.getColumnIndex("path"));
                        int startTime = cursor.getInt(cursor.getColumnIndex("clip_start_time_ms"));
                        int duration = cursor.getInt(cursor.getColumnIndex("clip_duration_ms"));
                        int inPoint = cursor.getInt(cursor.getColumnIndex("original_start_ms"));
                        int outPoint = cursor.getInt(cursor.getColumnIndex("original_duration_ms"));
                        long startTimeUs = cursor.getLong(cursor.getColumnIndex("clip_start_us"));
                        long durationUs = cursor.getLong(cursor.getColumnIndex("clip_duration_us"));
                        int volume = cursor.getInt(cursor.getColumnIndex("volume"));
                        float speed = cursor.getFloat(cursor.getColumnIndex("speed"));
                        float fps = cursor.getFloat(cursor.getColumnIndex("fps"));
                        int bitRate = cursor.getInt(cursor.getColumnIndex("bit_rate"));

                        IntervalType intervalType = IntervalType.getType(cursor.getInt(cursor.getColumnIndex("interval_type")));
                        TimelineItem clip;
                        if (intervalType == IntervalType.VIDEO) {
                            clip = new VideoInterval(intervalId, uri, path, startTime, duration, inPoint, outPoint, startTimeUs, durationUs, volume, speed, fps, bitRate);
                        } else if (intervalType == IntervalType.SUBTITLE) {
                            clip = new SubtitleTrack(intervalId, startTime, duration);
                        } else {
                            clip = null;
                        }

                        if (clip != null) {
                            clips.add(clip);
                        }
                    } while (cursor.moveToNext());
                    return clips;
                }
            }
        }
        return Collections.emptyList();
    }

    /**
     * Expects the OnOffOption text form, like the other effect-state setters.
     */
    public void setNoiseReductionState(String state, int trackId) {
        String selection = "_id = ?";
        String[] selectionArgs = {String.valueOf(trackId)};
        ContentValues values = new ContentValues();
        values.put("noise_reduction_state", state);
        context.getContentResolver().update(TrackColumns.contentUri, values, selection, selectionArgs);
    }

    /**
     * Deletes every track row of the project, with no per-track cleanup of takes or regions.
     */
    public void deleteTracksByProject(long projectId) {
        String selection = "project_id = ?";
        String[] selectionArgs = {String.valueOf(projectId)};
        context.getContentResolver().delete(TrackColumns.contentUri, selection, selectionArgs);
    }

    /**
     * The project row must exist. Returns the stored JSON text unchanged.
     */
    public String getMonitoringEqualizer(long projectId) {
        String selection = "_id = ?";
        String[] selectionArgs = {String.valueOf(projectId)};
        Cursor cursor = context.getContentResolver().query(ProjectColumns.contentUri, null, selection, selectionArgs, null);
        cursor.moveToFirst();
        String json = cursor.getString(cursor.getColumnIndex("monitoring_equalizer"));
        cursor.close();
        return json;
    }

    /**
     * Returns the subtitles of one interval, with each render_info text turned into a style object
     * by SubtitleStyleConverter.fromText; a new converter is built for each row. When nothing
     * matches, it returns the immutable empty list.
     */
    public List<SubtitleInterval> getSubtitles(long projectId, long intervalId) {
        String selection = "project_id = ? AND interval_id =?";
        String[] selectionArgs = {String.valueOf(projectId), String.valueOf(intervalId)};
        try (Cursor cursor = context.getContentResolver().query(SubtitleColumns.contentUri, null, selection, selectionArgs, null)) {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    List<SubtitleInterval> clips = new ArrayList<>();
                    do {
                        long subtitleId = cursor.getLong(cursor.getColumnIndex("_id"));
                        int startTime = cursor.getInt(cursor.getColumnIndex("start_ms"));
                        int duration = cursor.getInt(cursor.getColumnIndex("duration_ms"));
                        String text = cursor.getString(cursor.getColumnIndex("text"));
                        String subtitleStyleString = cursor.getString(cursor.getColumnIndex("render_info"));
                        SubtitleStyleConverter converter = new SubtitleStyleConverter();
                        clips.add(new SubtitleInterval(subtitleId, projectId, intervalId, duration, startTime, text, converter.fromText(subtitleStyleString)));
                    } while (cursor.moveToNext());
                    return clips;
                }
            }
        }
        return Collections.emptyList();
    }

    /**
     * Moves only the track's start, leaving its duration unchanged.
     */
    public void setTrackStartTime(long trackStartTime, int trackId) {
        String selection = "_id = ?";
        String[] selectionArgs = {String.valueOf(trackId)};
        ContentValues values = new ContentValues();
        values.put("start_time", trackStartTime);
        context.getContentResolver().update(TrackColumns.contentUri, values, selection, selectionArgs);
    }

    /**
     * Deletes one region row. Its takes and merge rows remain until deleteTakesByRegion and
     * deleteMergesByRegion remove them.
     */
    public void deleteClip(int clipId) {
        String selection = "_id = ?";
        String[] selectionArgs = {String.valueOf(clipId)};
        context.getContentResolver().delete(RegionColumns.contentUri, selection, selectionArgs);
    }

    /**
     * The project row must exist. Returns the stored reverb text unchanged.
     */
    public String getMonitoringReverb(long projectId) {
        String selection = "_id = ?";
        String[] selectionArgs = {String.valueOf(projectId)};
        Cursor cursor = context.getContentResolver().query(ProjectColumns.contentUri, null, selection, selectionArgs, null);
        cursor.moveToFirst();
        String json = cursor.getString(cursor.getColumnIndex("monitoring_reverb"));
        cursor.close();
        return json;
    }

    /**
     * Returns the open cursor, which the caller has to close.
     */
    public Cursor queryUri(Uri uri, String selection, String[] selectionArgs) {
        return context.getContentResolver().query(uri, null, selection, selectionArgs, null);
    }

    /**
     * Sets a track's start and duration together in a single update.
     */
    public void setTrackStartAndDuration(long trackStartTime, long trackDuration, int trackId) {
        String selection = "_id = ?";
        String[] selectionArgs = {String.valueOf(trackId)};
        ContentValues values = new ContentValues();
        values.put("start_time", trackStartTime);
        values.put("duration", trackDuration);
        context.getContentResolver().update(TrackColumns.contentUri, values, selection, selectionArgs);
    }

    /**
     * Deletes every region of the track. resetProjectTracks calls it after the track's takes are
     * gone.
     */
    public void removeClipsByTrack(int trackId) {
        String selection = "track_id = ?";
        String[] selectionArgs = {String.valueOf(trackId)};
        context.getContentResolver().delete(RegionColumns.contentUri, selection, selectionArgs);
    }

    /**
     * The project row must exist, because the value is read after an unchecked moveToFirst.
     */
    public int getMonitoringVolume(long projectId) {
        String selection = "_id = ?";
        String[] selectionArgs = {String.valueOf(projectId)};
        Cursor cursor = context.getContentResolver().query(ProjectColumns.contentUri, null, selection, selectionArgs, null);
        cursor.moveToFirst();
        int value = cursor.getInt(cursor.getColumnIndex("monitoring_volume"));
        cursor.close();
        return value;
    }

    /**
     * Returns every stored mic name in provider order, including names added by
     * addMicNameIfAbsent.
     */
    public List<String> getMicNames() {
        Cursor cursor = context.getContentResolver().query(MicSimulatorTypeColumns.contentUri, null, null, null, null);
        List<String> micNames = new ArrayList<>(cursor.getCount());
        if (cursor.moveToFirst()) {
            do {
                micNames.add(cursor.getString(cursor.getColumnIndex("mic_name")));
            } while (cursor.moveToNext());
        }

        cursor.close();
        return micNames;
    }

    /**
     * Metronome setters address the row by project_id, so they change nothing until
     * insertDefaultMetronome or insertMetronome has created that row.
     */
    public void setAccentState(long projectId, String accentState) {
        String selection = "project_id = ?";
        String[] selectionArgs = {String.valueOf(projectId)};
        ContentValues values = new ContentValues();
        values.put("accent_state", accentState);
        context.getContentResolver().update(MetronomeColumns.contentUri, values, selection, selectionArgs);
    }

    /**
     * Removes every take in one region, for example after deleteClip removes the region.
     */
    public void deleteTakesByRegion(int clipId) {
        String selection = "region_id = ?";
        String[] selectionArgs = {String.valueOf(clipId)};
        context.getContentResolver().delete(TakeColumns.contentUri, selection, selectionArgs);
    }

    /**
     * Returns an empty string when the project is missing or the cursor is null, unlike the
     * getters above that assume the row exists.
     */
    public String getProjectName(long projectId) {
        String selection = "_id = ?";
        String[] selectionArgs = {String.valueOf(projectId)};
        String name = "";
        Cursor cursor = context.getContentResolver().query(ProjectColumns.contentUri, null, selection, selectionArgs, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                name = cursor.getString(cursor.getColumnIndex("project_name"));
            }
            cursor.close();
        }
        return name;
    }

    /**
     * Keeps only tracks whose duration is not 0, passing "0" as the bound argument.
     */
    public List<Project> getTracksWithDuration(long projectId) {
        String selection = "project_id = ? AND duration != ? ";
        String[] selectionArgs = {
                String.valueOf(projectId),
                "0"
        };
        Cursor cursor = context.getContentResolver().query(TrackColumns.contentUri, null, selection, selectionArgs, null);

        List<Project> TrackDataList = new ArrayList<Project>(cursor.getCount());
        if (cursor.moveToFirst()) {
            do {
                TrackDataList.add(new Project(
                        cursor.getInt(cursor.getColumnIndex("_id")),
                        cursor.getInt(cursor.getColumnIndex("project_id")),
                        cursor.getInt(cursor.getColumnIndex("order_no")),
                        cursor.getInt(cursor.getColumnIndex("track_type_id")),
                        cursor.getString(cursor.getColumnIndex("track_name")),
                        cursor.getString(cursor.getColumnIndex("file_name")),
                        cursor.getString(cursor.getColumnIndex("artist")),
                        cursor.getFloat(cursor.getColumnIndex("track_volume")),
                        cursor.getInt(cursor.getColumnIndex("mute_state")),
                        cursor.getInt(cursor.getColumnIndex("duration")),
                        cursor.getInt(cursor.getColumnIndex("start_time")),
                        cursor.getInt(cursor.getColumnIndex("mic_simulator_id")),
                        cursor.getInt(cursor.getColumnIndex("studio_simulator_id")),
                        cursor.getString(cursor.getColumnIndex("separation_required_state")),
                        cursor.getString(cursor.getColumnIndex("noise_reduction_state")),
                        cursor.getString(cursor.getColumnIndex("dereverb_state")),
                        cursor.getString(cursor.getColumnIndex("mic_simulator_state")),
                        cursor.getString(cursor.getColumnIndex("studio_simulator_state")),
                        cursor.getInt(cursor.getColumnIndex("hiding_status")),
                        cursor.getInt(cursor.getColumnIndex("max_number")),
                        cursor.getFloat(cursor.getColumnIndex("max_gain")),
                        cursor.getFloat(cursor.getColumnIndex("reverb1_volume")),
                        cursor.getInt(cursor.getColumnIndex("reverb1_on")),
                        cursor.getFloat(cursor.getColumnIndex("reverb2_volume")),
                        cursor.getInt(cursor.getColumnIndex("reverb2_on")),
                        cursor.getInt(cursor.getColumnIndex("studio_tuning_num")),
                        cursor.getInt(cursor.getColumnIndex("comp_on")),
                        cursor.getInt(cursor.getColumnIndex("comp_preset")),
                        cursor.getInt(cursor.getColumnIndex("equalizer_on")),
                        cursor.getInt(cursor.getColumnIndex("equalizer_preset")),
                        cursor.getInt(cursor.getColumnIndex("pitch_on")),
                        cursor.getFloat(cursor.getColumnIndex("pitch_depth")),
                        cursor.getFloat(cursor.getColumnIndex("pitch_speed"))
                ));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return TrackDataList;
    }

    /**
     * Updates the beat text on the project's metronome row, if that row exists.
     */
    public void setMetronomeBeat(long projectId, String beat) {
        String selection = "project_id = ?";
        String[] selectionArgs = {String.valueOf(projectId)};
        ContentValues values = new ContentValues();
        values.put("metronome_beat", beat);
        context.getContentResolver().update(MetronomeColumns.contentUri, values, selection, selectionArgs);
    }

    /**
     * Deletes one subtitle by its own id.
     */
    public void deleteSubtitle(long id) {
        String selection = "_id = ?";
        String[] selectionArgs = {String.valueOf(id)};
        context.getContentResolver().delete(SubtitleColumns.contentUri, selection, selectionArgs);
    }

    /**
     * The project row must exist, because the value is read after an unchecked moveToFirst.
     */
    public int getRecordBitrate(long projectId) {
        String selection = "_id = ?";
        String[] selectionArgs = {String.valueOf(projectId)};
        Cursor cursor = context.getContentResolver().query(ProjectColumns.contentUri, null, selection, selectionArgs, null);
        cursor.moveToFirst();
        int value = cursor.getInt(cursor.getColumnIndex("record_bitrate"));
        cursor.close();
        return value;
    }

    /**
     * Returns every stored studio name in provider order.
     */
    public List<String> getStudioNames() {
        Cursor cursor = context.getContentResolver().query(StudioSimulatorTypeColumns.contentUri, null, null, null, null);
        List<String> studioNames = new ArrayList<>(cursor.getCount());
        if (cursor.moveToFirst()) {
            do {
                studioNames.add(cursor.getString(cursor.getColumnIndex("studio_name")));
            } while (cursor.moveToNext());
        }

        cursor.close();
        return studioNames;
    }

    /**
     * Writes the tempo as a double together with its position, matching the double that
     * getMetronome reads back.
     */
    public void setMetronomeBpm(long projectId, double bpm, int bpmExistsPoint) {
        String selection = "project_id = ?";
        String[] selectionArgs = {String.valueOf(projectId)};
        ContentValues values = new ContentValues();
        values.put("metronome_bpm", bpm);
        values.put("metronome_bpm_exists_point", bpmExistsPoint);
        context.getContentResolver().update(MetronomeColumns.contentUri, values, selection, selectionArgs);
    }

    /**
     * resetProjectTracks calls this first, so it removes the subtitles of every interval in the
     * project.
     */
    public void deleteSubtitlesByProject(long projectId) {
        String selection = "project_id = ?";
        String[] selectionArgs = {String.valueOf(projectId)};
        context.getContentResolver().delete(SubtitleColumns.contentUri, selection, selectionArgs);
    }

    /**
     * The project row must exist, because the value is read after an unchecked moveToFirst.
     */
    public int getRecordCamera(long projectId) {
        String selection = "_id = ?";
        String[] selectionArgs = {String.valueOf(projectId)};
        Cursor cursor = context.getContentResolver().query(ProjectColumns.contentUri, null, selection, selectionArgs, null);
        cursor.moveToFirst();
        int cameraInfo = cursor.getInt(cursor.getColumnIndex("record_camera"));
        cursor.close();
        return cameraInfo;
    }

    /**
     * Returns all takes of a project, in provider order, since no sort is given here.
     */
    public List<Take> getTakesByProject(long projectId) {
        String selection = "project_id = ? ";
        String[] selectionArgs = {String.valueOf(projectId)};
        Cursor cursor = context.getContentResolver().query(TakeColumns.contentUri, null, selection, selectionArgs, null);

        List<Take> takes = new ArrayList<>(cursor.getCount());
        if (cursor.moveToFirst()) {
            do {
                takes.add(new Take(
                        cursor.getInt(cursor.getColumnIndex("_id")),
                        cursor.getInt(cursor.getColumnIndex("project_id")),
                        cursor.getInt(cursor.getColumnIndex("track_id")),
                        cursor.getInt(cursor.getColumnIndex("region_id")),
                        cursor.getInt(cursor.getColumnIndex("order_no")),
                        cursor.getString(cursor.getColumnIndex("take_file")),
                        cursor.getString(cursor.getColumnIndex("take_name")),
                        cursor.getInt(cursor.getColumnIndex("take_time")),
                        cursor.getInt(cursor.getColumnIndex("start_time")),
                        cursor.getInt(cursor.getColumnIndex("trimming_front")),
                        cursor.getInt(cursor.getColumnIndex("trimming_back")),
                        cursor.getFloat(cursor.getColumnIndex("take_volume")),
                        cursor.getInt(cursor.getColumnIndex("mute_state")),
                        cursor.getLong(cursor.getColumnIndex("create_time")),
                        cursor.getInt(cursor.getColumnIndex("device_exclusive")),
                        cursor.getString(cursor.getColumnIndex("device_model"))
                ));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return takes;
    }

    /**
     * Updates the count-in on the project's metronome row, if that row exists.
     */
    public void setMetronomeCountIn(long projectId, int countIn) {
        String selection = "project_id = ?";
        String[] selectionArgs = {String.valueOf(projectId)};
        ContentValues values = new ContentValues();
        values.put("metronome_count_in", countIn);
        context.getContentResolver().update(MetronomeColumns.contentUri, values, selection, selectionArgs);
    }

    /**
     * Deletes from any URI and returns the affected-row count the resolver reports.
     */
    public int deleteUri(Uri uri, String selection, String[] selectionArgs) {
        return context.getContentResolver().delete(uri, selection, selectionArgs);
    }

    /**
     * The project row must exist, because the value is read after an unchecked moveToFirst.
     */
    public int getMonitoringReverbVolume(long projectId) {
        String selection = "_id = ?";
        String[] selectionArgs = {String.valueOf(projectId)};
        Cursor cursor = context.getContentResolver().query(ProjectColumns.contentUri, null, selection, selectionArgs, null);
        cursor.moveToFirst();
        int value = cursor.getInt(cursor.getColumnIndex("monitoring_reverb_volume"));
        cursor.close();
        return value;
    }

    /**
     * Sorted by order_no descending, so index 0 is the highest-ranked take, which
     * resetProjectTracks relies on. The copy-on-write list can be iterated while other code
     * changes it.
     */
    public CopyOnWriteArrayList<Take> getTakesByTrack(int trackId) {
        String selection = "track_id = ?";
        String[] selectionArgs = {String.valueOf(trackId)};
        Cursor cursor = context.getContentResolver().query(TakeColumns.contentUri, null, selection, selectionArgs, "order_no DESC");
        CopyOnWriteArrayList<Take> takes = new CopyOnWriteArrayList<>();

        if (cursor.moveToFirst()) {
            do {
                takes.add(new Take(
                        cursor.getInt(cursor.getColumnIndex("_id")),
                        cursor.getInt(cursor.getColumnIndex("project_id")),
                        cursor.getInt(cursor.getColumnIndex("track_id")),
                        cursor.getInt(cursor.getColumnIndex("region_id")),
                        cursor.getInt(cursor.getColumnIndex("order_no")),
                        cursor.getString(cursor.getColumnIndex("take_file")),
                        cursor.getString(cursor.getColumnIndex("take_name")),
                        cursor.getInt(cursor.getColumnIndex("take_time")),
                        cursor.getInt(cursor.getColumnIndex("start_time")),
                        cursor.getInt(cursor.getColumnIndex("trimming_front")),
                        cursor.getInt(cursor.getColumnIndex("trimming_back")),
                        cursor.getFloat(cursor.getColumnIndex("take_volume")),
                        cursor.getInt(cursor.getColumnIndex("mute_state")),
                        cursor.getLong(cursor.getColumnIndex("create_time")),
                        cursor.getInt(cursor.getColumnIndex("device_exclusive")),
                        cursor.getString(cursor.getColumnIndex("device_model"))
                ));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return takes;
    }

    /**
     * Updates the mode text on the project's metronome row, if that row exists.
     */
    public void setMetronomeMode(long projectId, String mode) {
        String selection = "project_id = ?";
        String[] selectionArgs = {String.valueOf(projectId)};
        ContentValues values = new ContentValues();
        values.put("metronome_mode", mode);
        context.getContentResolver().update(MetronomeColumns.contentUri, values, selection, selectionArgs);
    }

    /**
     * Deletes one take row. Its merge rows stay until deleteMergesByTake removes them.
     */
    public void deleteTake(int takeId) {
        String selection = "_id = ?";
        String[] selectionArgs = {String.valueOf(takeId)};
        context.getContentResolver().delete(TakeColumns.contentUri, selection, selectionArgs);
    }

    /**
     * Returns false when the row is missing, the ruler column is absent or a read fails, and true
     * only for a stored 1. The early returns inside try still run the finally block, so the cursor
     * is closed on every path.
     */
    public boolean isRulerOn(long projectId) {
        String selection = "_id = ?";
        String[] selectionArgs = {String.valueOf(projectId)};
        Cursor cursor = context.getContentResolver().query(ProjectColumns.contentUri, null, selection, selectionArgs, null);

        int rulerType = 0;
        if (cursor != null) {
            try {
                if (cursor.getCount() < 1) {
                    LogUtils.error("getProjectRulerType : records num < 1");
                    return false;
                }
                cursor.moveToFirst();
                int index = cursor.getColumnIndex("ruler");
                if (index < 0) {
                    LogUtils.error("getProjectRulerType : ruler column is not found");
                    return false;
                }
                rulerType = cursor.getInt(index);
            } catch (NullPointerException | CursorIndexOutOfBoundsException e) {
                e.printStackTrace();
            } finally {
                cursor.close();
            }
        }

        return rulerType == 1;
    }

    /**
     * Sorted newest create_time first. updateMergeTimes and insertMergeWithCount stamp create_time
     * with the current time, so an edited or new merge moves to the front.
     */
    public List<Segment> getMergesByRegion(int clipId) {
        String selection = "region_id = ?";
        String[] selectionArgs = {String.valueOf(clipId)};
        Cursor cursor = context.getContentResolver().query(TakeEffectAreaColumns.contentUri, null, selection, selectionArgs, "create_time DESC");

        List<Segment> mergeRegions = new ArrayList<>(cursor.getCount());
        if (cursor.moveToFirst()) {
            do {
                mergeRegions.add(new Segment(
                        cursor.getInt(cursor.getColumnIndex("_id")),
                        cursor.getInt(cursor.getColumnIndex("take_id")),
                        cursor.getInt(cursor.getColumnIndex("region_id")),
                        cursor.getInt(cursor.getColumnIndex("start_time")),
                        cursor.getInt(cursor.getColumnIndex("end_time")),
                        cursor.getLong(cursor.getColumnIndex("create_time")),
                        cursor.getInt(cursor.getColumnIndex("merge_count"))
                ));
            } while (cursor.moveToNext());
        }

        cursor.close();
        return mergeRegions;
    }

    /**
     * Updates the state text on the project's metronome row, if that row exists.
     */
    public void setMetronomeState(long projectId, String state) {
        String selection = "project_id = ?";
        String[] selectionArgs = {String.valueOf(projectId)};
        ContentValues values = new ContentValues();
        values.put("metronome_state", state);
        context.getContentResolver().update(MetronomeColumns.contentUri, values, selection, selectionArgs);
    }

    /**
     * A sequence of 0 or less means the segment has no stored id, so the row is matched on take,
     * region and both times instead; any row sharing all four values is deleted. A positive
     * sequence deletes exactly that row by id.
     */
    public void deleteMerge(Segment segment) {
        if (segment.getSequence() <= 0) {
            String selection = "take_id =? AND region_id = ? AND start_time = ? AND end_time = ?";
            String[] selectionArgs = {
                    String.valueOf(segment.getTakeId()),
                    String.valueOf(segment.getLayer()),
                    String.valueOf(segment.getStartTime()),
                    String.valueOf(segment.getEndTime())
            };
            context.getContentResolver().delete(TakeEffectAreaColumns.contentUri, selection, selectionArgs);
        } else {
            deleteMergeById(segment.getSequence());
        }
    }

    /**
     * The project row must exist. Returns the stored track_count, not a live count of tracks.
     */
    public int getTrackCount(long projectId) {
        String selection = "_id = ?";
        String[] selectionArgs = {String.valueOf(projectId)};
        Cursor cursor = context.getContentResolver().query(ProjectColumns.contentUri, null, selection, selectionArgs, null);
        cursor.moveToFirst();
        int value = cursor.getInt(cursor.getColumnIndex("track_count"));
        cursor.close();
        return value;
    }

    /**
     * Sorted newest create_time first, like getMergesByRegion, but across every region the take
     * appears in.
     */
    public List<Segment> getMergesByTake(int takeId) {
        String selection = "take_id = ?";
        String[] selectionArgs = {String.valueOf(takeId)};
        Cursor cursor = context.getContentResolver().query(TakeEffectAreaColumns.contentUri, null, selection, selectionArgs, "create_time DESC");

        List<Segment> mergeRegions = new ArrayList<>(cursor.getCount());
        if (cursor.moveToFirst()) {
            do {
                mergeRegions.add(new Segment(
                        cursor.getInt(cursor.getColumnIndex("_id")),
                        cursor.getInt(cursor.getColumnIndex("take_id")),
                        cursor.getInt(cursor.getColumnIndex("region_id")),
                        cursor.getInt(cursor.getColumnIndex("start_time")),
                        cursor.getInt(cursor.getColumnIndex("end_time")),
                        cursor.getLong(cursor.getColumnIndex("create_time")),
                        cursor.getInt(cursor.getColumnIndex("merge_count"))
                ));
            } while (cursor.moveToNext());
        }

        cursor.close();
        return mergeRegions;
    }

    /**
     * Updates the volume on the project's metronome row, if that row exists.
     */
    public void setMetronomeVolume(long projectId, float volume) {
        String selection = "project_id = ?";
        String[] selectionArgs = {String.valueOf(projectId)};
        ContentValues values = new ContentValues();
        values.put("metronome_volume", volume);
        context.getContentResolver().update(MetronomeColumns.contentUri, values, selection, selectionArgs);
    }

    /**
     * Deletes one merge row by its id. updateMergeTimes and deleteMerge route here.
     */
    public void deleteMergeById(int mergeId) {
        String selection = "_id = ?";
        String[] selectionArgs = {String.valueOf(mergeId)};
        context.getContentResolver().delete(TakeEffectAreaColumns.contentUri, selection, selectionArgs);
    }

    /**
     * Returns the yyyyMMdd text written by insertProjectRow or touchUpdateDate. The row must
     * exist.
     */
    public String getUpdateDate(long projectId) {
        String selection = "_id = ?";
        String[] selectionArgs = {String.valueOf(projectId)};
        Cursor cursor = context.getContentResolver().query(ProjectColumns.contentUri, null, selection, selectionArgs, null);
        cursor.moveToFirst();
        String updateDate = cursor.getString(cursor.getColumnIndex("update_date"));
        cursor.close();
        return updateDate;
    }

    /**
     * Returns all tracks of one project in provider order, with hidden tracks included, since
     * there is no hiding_status filter.
     */
    public List<Project> getTracksByProject(long projectId) {
        String selection = "project_id = ? ";
        String[] selectionArgs = {String.valueOf(projectId)};
        Cursor cursor = context.getContentResolver().query(TrackColumns.contentUri, null, selection, selectionArgs, null);

        List<Project> TrackDataList = new ArrayList<Project>(cursor.getCount());
        if (cursor.moveToFirst()) {
            do {
                TrackDataList.add(new Project(
                        cursor.getInt(cursor.getColumnIndex("_id")),
                        cursor.getInt(cursor.getColumnIndex("project_id")),
                        cursor.getInt(cursor.getColumnIndex("order_no")),
                        cursor.getInt(cursor.getColumnIndex("track_type_id")),
                        cursor.getString(cursor.getColumnIndex("track_name")),
                        cursor.getString(cursor.getColumnIndex("file_name")),
                        cursor.getString(cursor.getColumnIndex("artist")),
                        cursor.getFloat(cursor.getColumnIndex("track_volume")),
                        cursor.getInt(cursor.getColumnIndex("mute_state")),
                        cursor.getInt(cursor.getColumnIndex("duration")),
                        cursor.getInt(cursor.getColumnIndex("start_time")),
                        cursor.getInt(cursor.getColumnIndex("mic_simulator_id")),
                        cursor.getInt(cursor.getColumnIndex("studio_simulator_id")),
                        cursor.getString(cursor.getColumnIndex("separation_required_state")),
                        cursor.getString(cursor.getColumnIndex("noise_reduction_state")),
                        cursor.getString(cursor.getColumnIndex("dereverb_state")),
                        cursor.getString(cursor.getColumnIndex("mic_simulator_state")),
                        cursor.getString(cursor.getColumnIndex("studio_simulator_state")),
                        cursor.getInt(cursor.getColumnIndex("hiding_status")),
                        cursor.getInt(cursor.getColumnIndex("max_number")),
                        cursor.getFloat(cursor.getColumnIndex("max_gain")),
                        cursor.getFloat(cursor.getColumnIndex("reverb1_volume")),
                        cursor.getInt(cursor.getColumnIndex("reverb1_on")),
                        cursor.getFloat(cursor.getColumnIndex("reverb2_volume")),
                        cursor.getInt(cursor.getColumnIndex("reverb2_on")),
                        cursor.getInt(cursor.getColumnIndex("studio_tuning_num")),
                        cursor.getInt(cursor.getColumnIndex("comp_on")),
                        cursor.getInt(cursor.getColumnIndex("comp_preset")),
                        cursor.getInt(cursor.getColumnIndex("equalizer_on")),
                        cursor.getInt(cursor.getColumnIndex("equalizer_preset")),
                        cursor.getInt(cursor.getColumnIndex("pitch_on")),
                        cursor.getFloat(cursor.getColumnIndex("pitch_depth")),
                        cursor.getFloat(cursor.getColumnIndex("pitch_speed"))
                ));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return TrackDataList;
    }

    /**
     * Applies arbitrary project columns to one row, the same call as updateProjectValues.
     */
    public void updateProjectRow(long projectId, ContentValues values) {
        String selection = "_id = ?";
        String[] selectionArgs = {String.valueOf(projectId)};
        context.getContentResolver().update(ProjectColumns.contentUri, values, selection, selectionArgs);
    }

    /**
     * Removes all merge rows of one region. deleteMergesOfProject and deleteMergesOfTrack call it
     * once per region id.
     */
    public void deleteMergesByRegion(int clipId) {
        String selection = "region_id = ?";
        String[] selectionArgs = {String.valueOf(clipId)};
        context.getContentResolver().delete(TakeEffectAreaColumns.contentUri, selection, selectionArgs);
    }

    /**
     * Reads every project row into a Scene, in provider order.
     */
    public List<Scene> getAllProjects() {
        Cursor cursor = context.getContentResolver().query(ProjectColumns.contentUri, null, null, null, null);
        cursor.moveToFirst();

        List<Scene> projects = new ArrayList<>(cursor.getCount());
        if (cursor.moveToFirst()) {
            do {
                projects.add(readProject(cursor));
            } while (cursor.moveToNext());
        }

        cursor.close();
        return projects;
    }

    /**
     * Stored as 1 or 0, and isMaxtrackDialogDonotShow treats only 1 as set.
     */
    public void setMaxtrackDialogDonotShow(long projectId, boolean flag) {
        String selection = "_id = ?";
        String[] selectionArgs = {String.valueOf(projectId)};
        ContentValues values = new ContentValues();
        values.put("maxtrack_dialog_donotshow", flag ? 1 : 0);
        context.getContentResolver().update(ProjectColumns.contentUri, values, selection, selectionArgs);
    }

    /**
     * Updates one region by id with caller-chosen columns. The row count is dropped.
     */
    public void updateClip(int clipId, ContentValues values) {
        String selection = "_id = ?";
        String[] selectionArgs = {String.valueOf(clipId)};
        context.getContentResolver().update(RegionColumns.contentUri, values, selection, selectionArgs);
    }
}
