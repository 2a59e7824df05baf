/*
 * Loads and stores the records that make up project transfers, using the repository inherited from
 * RepositoryHolder. Loading copies each project row and its child rows (tracks, regions, takes,
 * take effect areas, intervals, effects, subtitles, export parameters, metronomes) column by
 * column into the ContentValues of transfer record objects. Insertion routes incoming values to a
 * table by entity type, and deletion removes a project together with all of its child rows. While
 * loading, the code also gathers the file paths that belong to the loaded projects into one shared
 * list. loadProjects clears that list before driving the per-table loaders, while loadTakes and
 * loadIntervals called directly append to what is already there.
 */
package jp.co.draratro.mc.musicpro.data.model;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.co.draratro.mc.musicpro.base.RepositoryHolder;
import jp.co.draratro.mc.musicpro.data.ProjectStore;
import jp.co.draratro.mc.musicpro.library.MusicLibraryUtil;
import jp.co.draratro.mc.musicpro.provider.MusicProContract;
import jp.co.draratro.mc.musicpro.transfer.EffectRecord;
import jp.co.draratro.mc.musicpro.transfer.ExportParameterRecord;
import jp.co.draratro.mc.musicpro.transfer.IntervalRecord;
import jp.co.draratro.mc.musicpro.transfer.MetronomeRecord;
import jp.co.draratro.mc.musicpro.transfer.ProjectData;
import jp.co.draratro.mc.musicpro.transfer.SubtitleData;
import jp.co.draratro.mc.musicpro.transfer.TakeEffectAreaRecord;
import jp.co.draratro.mc.musicpro.transfer.TakeRecord;
import jp.co.draratro.mc.musicpro.transfer.TrackData;
import jp.co.draratro.mc.musicpro.transfer.TrackRecord;
import jp.co.draratro.mc.musicpro.transfer.TransferEntityType;
import jp.co.draratro.mc.musicpro.transfer.TransferFilesUtil;
import jp.co.draratro.mc.musicpro.util.AppUtils;
import jp.co.draratro.mc.musicpro.util.LogUtils;
import jp.co.draratro.mc.musicpro.util.wave.WaveformLoader;

public class ProjectDataStore extends RepositoryHolder {
    /**
     * Shared, mutable list of file paths that loading has found for the projects. loadProjects
     * empties it, and loadTakes and loadIntervals add to it. It is exposed as-is through
     * getValidFilePaths.
     */
    List<String> mValidFilePaths = new ArrayList<>();

    public ProjectDataStore(ProjectStore projectStore) {
        super(projectStore);
    }

    /**
     * Copies the column at idx of the current cursor row into targetVal under the same column
     * name. The stored Java type follows the SQLite storage type of that cell, with one exception
     * for create_time. A cell whose type matches none of the branches is not put at all.
     */
    private void putCursorValue(Cursor cursor, int idx, ContentValues targetVal) {
        String columnName = cursor.getColumnName(idx);
        int cursorType = cursor.getType(idx);
        // create_time is read with getLong whatever its storage type, so a millisecond timestamp
        // such as 1700000000000 keeps all 64 bits instead of passing through the getInt branch
        // below.
        if (columnName.equals("create_time")) {
            long longValue = cursor.getLong(idx);
            targetVal.put(columnName, Long.valueOf(longValue));
        } else if (cursorType == 0) {
            targetVal.put(columnName, (String) null);
        } else if (cursorType == 1) {
            targetVal.put(columnName, Integer.valueOf(cursor.getInt(idx)));
        } else if (cursorType == 2) {
            targetVal.put(columnName, Float.valueOf(cursor.getFloat(idx)));
        } else if (cursorType == 3) {
            targetVal.put(columnName, cursor.getString(idx));
        } else if (cursorType == 4) {
            targetVal.put(columnName, cursor.getBlob(idx));
        }
    }

    /**
     * For each project id, deletes the project row and every child row keyed by project_id. It
     * then deletes take effect areas, which are keyed by take_id instead. An empty list deletes
     * nothing.
     */
    public void deleteByIds(List<Long> deleteIds) {
        for (Long id : deleteIds) {
            String projectId = String.valueOf(id.longValue());
            String whereClause = "_id = ?";
            String childWhere = "project_id = ?";
            String[] selectionArgs = {projectId};
            repository.deleteUri(MusicProContract.ProjectColumns.contentUri, whereClause, selectionArgs);
            repository.deleteUri(MusicProContract.TrackColumns.contentUri, childWhere, selectionArgs);
            repository.deleteUri(MusicProContract.MetronomeColumns.contentUri, childWhere, selectionArgs);
            repository.deleteUri(MusicProContract.IntervalColumns.contentUri, childWhere, selectionArgs);
            repository.deleteUri(MusicProContract.EffectColumns.contentUri, childWhere, selectionArgs);
            repository.deleteUri(MusicProContract.SubtitleColumns.contentUri, childWhere, selectionArgs);
            repository.deleteUri(MusicProContract.RegionColumns.contentUri, childWhere, selectionArgs);
            repository.deleteUri(MusicProContract.ExportParameterColumns.contentUri, childWhere, selectionArgs);
            // Take ids have to be collected before the take rows are deleted, because take effect
            // areas can only be found by take_id and nothing links them to the project once the
            // takes are gone.
            List<Long> takeIds = new ArrayList<>();
            Cursor takeCursor = repository.queryUri(MusicProContract.TakeColumns.contentUri, childWhere, selectionArgs);
            while (takeCursor.moveToNext()) {
                takeIds.add(Long.valueOf(takeCursor.getLong(takeCursor.getColumnIndexOrThrow("_id"))));
            }
            takeCursor.close();
            int result = repository.deleteUri(MusicProContract.TakeColumns.contentUri, childWhere, selectionArgs);
            // Take effect areas are removed only when the take delete did not report -1 from the
            // repository. Otherwise the collected ids are left unused.
            if (result != -1) {
                for (Long takeId : takeIds) {
                    String[] takeArgs = {String.valueOf(takeId.longValue())};
                    repository.deleteUri(MusicProContract.TakeEffectAreaColumns.contentUri, "take_id = ?", takeArgs);
                }
            }
        }
    }

    public List<String> getValidFilePaths() {
        return this.mValidFilePaths;
    }

    /**
     * Maps the entity type to its content URI and inserts the values there, returning the
     * repository's insert result.
     */
    public long insertRecord(TransferEntityType entityType, ContentValues values) {
        Uri uri = null;
        if (entityType == TransferEntityType.PROJECT) {
            uri = MusicProContract.ProjectColumns.contentUri;
        } else if (entityType == TransferEntityType.TRACK) {
            uri = MusicProContract.TrackColumns.contentUri;
        } else if (entityType == TransferEntityType.REGION) {
            uri = MusicProContract.RegionColumns.contentUri;
        } else if (entityType == TransferEntityType.TAKE) {
            uri = MusicProContract.TakeColumns.contentUri;
        } else if (entityType == TransferEntityType.TAKEEFFECTAREA) {
            uri = MusicProContract.TakeEffectAreaColumns.contentUri;
        } else if (entityType == TransferEntityType.INTERVALS) {
            uri = MusicProContract.IntervalColumns.contentUri;
        } else if (entityType == TransferEntityType.EFFECTS) {
            uri = MusicProContract.EffectColumns.contentUri;
        } else if (entityType == TransferEntityType.SUBTITLES) {
            uri = MusicProContract.SubtitleColumns.contentUri;
        } else if (entityType == TransferEntityType.EXPORTPARAMETER) {
            uri = MusicProContract.ExportParameterColumns.contentUri;
        } else if (entityType == TransferEntityType.METRONOME) {
            uri = MusicProContract.MetronomeColumns.contentUri;
        }
        // A type that matches none of the branches above inserts nothing and returns -1, so
        // callers can tell a rejected type by that value.
        if (uri == null) {
            LogUtils.debug("insert table error");
            return -1L;
        }
        return repository.insertRow(uri, values);
    }

    public List<EffectRecord> loadEffects(long projectId) {
        List<EffectRecord> list = new ArrayList<>();
        String[] args = {String.valueOf(projectId)};
        Cursor cursor = repository.queryUri(MusicProContract.EffectColumns.contentUri, "project_id = ?", args);
        while (cursor.moveToNext()) {
            EffectRecord effectRecord = new EffectRecord();
            ContentValues values = effectRecord.getValues();
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                String columnName = cursor.getColumnName(i);
                // start and duration are read as long here, before the generic copy, which would
                // read an integer cell through getInt.
                if (columnName.equals("start") || columnName.equals("duration")) {
                    values.put(columnName, Long.valueOf(cursor.getLong(i)));
                } else {
                    putCursorValue(cursor, i, values);
                }
            }
            list.add(effectRecord);
        }
        cursor.close();
        return list;
    }

    public List<ExportParameterRecord> loadExportParameters(long projectId) {
        List<ExportParameterRecord> list = new ArrayList<>();
        String[] args = {String.valueOf(projectId)};
        Cursor cursor = repository.queryUri(MusicProContract.ExportParameterColumns.contentUri, "project_id = ?", args);
        while (cursor.moveToNext()) {
            ExportParameterRecord exportParameterRecord = new ExportParameterRecord();
            ContentValues values = exportParameterRecord.getValues();
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                putCursorValue(cursor, i, values);
            }
            list.add(exportParameterRecord);
        }
        cursor.close();
        return list;
    }

    public List<IntervalRecord> loadIntervals(long projectId) {
        List<IntervalRecord> list = new ArrayList<>();
        String[] args = {String.valueOf(projectId)};
        Cursor cursor = repository.queryUri(MusicProContract.IntervalColumns.contentUri, "project_id = ?", args);
        while (cursor.moveToNext()) {
            IntervalRecord intervalRecord = new IntervalRecord();
            ContentValues values = intervalRecord.getValues();
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                String columnName = cursor.getColumnName(i);
                // The microsecond clip bounds are read as long, because values above about 2147
                // seconds in microseconds do not fit an int.
                if (columnName.equals("clip_start_us") || columnName.equals("clip_duration_us")) {
                    values.put(columnName, Long.valueOf(cursor.getLong(i)));
                } else {
                    putCursorValue(cursor, i, values);
                }
            }
            // Each interval's path column is recorded as a file the project uses. It is appended
            // without a contains check, unlike the take paths.
            String payPath = intervalRecord.getValues().getAsString("path");
            this.mValidFilePaths.add(payPath);
            list.add(intervalRecord);
        }
        cursor.close();
        return list;
    }

    public List<MetronomeRecord> loadMetronomes(long projectId) {
        List<MetronomeRecord> list = new ArrayList<>();
        String[] args = {String.valueOf(projectId)};
        Cursor cursor = repository.queryUri(MusicProContract.MetronomeColumns.contentUri, "project_id = ?", args);
        while (cursor.moveToNext()) {
            MetronomeRecord metronomeRecord = new MetronomeRecord();
            ContentValues values = metronomeRecord.getValues();
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                putCursorValue(cursor, i, values);
            }
            list.add(metronomeRecord);
        }
        cursor.close();
        return list;
    }

    /**
     * For each id, reads the project row and all of its child tables into one ProjectData. Ids
     * with no matching row are skipped, so the result can be shorter than projectIds.
     */
    @SuppressLint("Range")
    public List<ProjectData> loadProjects(List<Integer> projectIds) {
        List<ProjectData> projects = new ArrayList<>();
        // Clearing here makes the path list describe only the projects of this call. The loaders
        // below then refill it.
        this.mValidFilePaths.clear();
        for (Integer id : projectIds) {
            String[] args = {String.valueOf(id.intValue())};
            Cursor cursor = repository.queryUri(MusicProContract.ProjectColumns.contentUri, "_id = ?", args);
            // The cursor is null-checked here, unlike in the child loaders, and copyCursorRow
            // needs it positioned on the row by moveToFirst.
            if (cursor != null && cursor.moveToFirst()) {
                ProjectData project = new ProjectData();
                ContentValues values = project.getValues();
                copyCursorRow(cursor, values);
                // The id read back from the row is used for every child query, rather than the
                // loop variable.
                long projectId = values.getAsInteger("_id").intValue();
                project.addTracks(loadTracks(projectId));
                project.addRegions(loadRegions(projectId));
                List<TakeRecord> takes = loadTakes(projectId);
                project.addTakes(takes);
                // Take effect areas hang off takes, so they are loaded once per take id after the
                // takes, and all of them are added to the same project.
                for (TakeRecord take : takes) {
                    project.addTakeEffectAreas(loadTakeEffectAreas(take.getId()));
                }
                project.addIntervals(loadIntervals(projectId));
                project.addEffects(loadEffects(projectId));
                project.addSubtitles(loadSubtitles(projectId));
                project.addExportParameters(loadExportParameters(projectId));
                project.addMetronomes(loadMetronomes(projectId));
                projects.add(project);
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return projects;
    }

    /**
     * Region rows are returned as TrackData objects, with each column copied by storage type.
     */
    public List<TrackData> loadRegions(long projectId) {
        List<TrackData> list = new ArrayList<>();
        String[] args = {String.valueOf(projectId)};
        Cursor cursor = repository.queryUri(MusicProContract.RegionColumns.contentUri, "project_id = ?", args);
        while (cursor.moveToNext()) {
            TrackData trackData = new TrackData();
            ContentValues values = trackData.getValues();
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                putCursorValue(cursor, i, values);
            }
            list.add(trackData);
        }
        cursor.close();
        return list;
    }

    public List<SubtitleData> loadSubtitles(long projectId) {
        List<SubtitleData> list = new ArrayList<>();
        String[] args = {String.valueOf(projectId)};
        Cursor cursor = repository.queryUri(MusicProContract.SubtitleColumns.contentUri, "project_id = ?", args);
        while (cursor.moveToNext()) {
            SubtitleData subtitleData = new SubtitleData();
            ContentValues values = subtitleData.getValues();
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                putCursorValue(cursor, i, values);
            }
            list.add(subtitleData);
        }
        cursor.close();
        return list;
    }

    /**
     * Unlike the other loaders, this one filters on take_id, so it is called once per take rather
     * than once per project.
     */
    public List<TakeEffectAreaRecord> loadTakeEffectAreas(long takeId) {
        List<TakeEffectAreaRecord> list = new ArrayList<>();
        String[] args = {String.valueOf(takeId)};
        Cursor cursor = repository.queryUri(MusicProContract.TakeEffectAreaColumns.contentUri, "take_id = ?", args);
        while (cursor.moveToNext()) {
            TakeEffectAreaRecord takeEffectAreaRecord = new TakeEffectAreaRecord();
            ContentValues values = takeEffectAreaRecord.getValues();
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                putCursorValue(cursor, i, values);
            }
            list.add(takeEffectAreaRecord);
        }
        cursor.close();
        return list;
    }

    /**
     * Loads the project's takes and records the files each take depends on: the take file, its
     * waveform cache key and the path built from takeFileName.
     */
    public List<TakeRecord> loadTakes(long projectId) {
        // These two transfer file paths are appended on every call without a contains check, so
        // loading several projects lists them once per project.
        this.mValidFilePaths.add(TransferFilesUtil.dataFilePath);
        this.mValidFilePaths.add(TransferFilesUtil.integrityFilePath);
        List<TakeRecord> list = new ArrayList<>();
        String[] args = {String.valueOf(projectId)};
        Cursor cursor = repository.queryUri(MusicProContract.TakeColumns.contentUri, "project_id = ?", args);
        while (cursor.moveToNext()) {
            TakeRecord takeRecord = new TakeRecord();
            ContentValues values = takeRecord.getValues();
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                putCursorValue(cursor, i, values);
            }
            // Missing or unset (-1) device_exclusive falls back to this device's setting
            boolean isConditionPass = values.containsKey("device_exclusive")
                    && (takeRecord.getValues().getAsInteger("device_exclusive").intValue() != -1);
            // When the check fails, isConditionPass is false and false XOR x equals x. A missing
            // or -1 value therefore becomes 1 when AppUtils.isMusicProExclusive() is true and 0
            // when it is false. A stored 0 or 1 is kept unchanged.
            if (!isConditionPass) {
                values.put("device_exclusive", (isConditionPass ^ AppUtils.isMusicProExclusive()) ? 1 : 0);
            }
            // The take_file name is resolved to a File for this project. Its path and the waveform
            // cache key derived from it are each added only if not already in the list.
            File takeFile = MusicLibraryUtil.getTrackFile(takeRecord.getValues().getAsString("take_file"), projectId);
            String waveformCacheKey = WaveformLoader.cacheKey(takeFile);
            if (!this.mValidFilePaths.contains(takeFile.getPath())) {
                this.mValidFilePaths.add(takeFile.getPath());
                LogUtils.debug("add addTakeFile PID: " + projectId + " file:" + takeFile.getPath());
            }
            if (!this.mValidFilePaths.contains(waveformCacheKey)) {
                this.mValidFilePaths.add(waveformCacheKey);
            }
            // This path depends only on takeFileName and projectId, so it is the same for every
            // take of a project, and the contains check keeps it in the list once.
            String wavHeaderPath = MusicLibraryUtil.getTrackFile(TransferFilesUtil.takeFileName, projectId).getPath();
            if (!wavHeaderPath.isEmpty() && !this.mValidFilePaths.contains(wavHeaderPath)) {
                LogUtils.debug("add wavHeaderPath " + wavHeaderPath);
                this.mValidFilePaths.add(wavHeaderPath);
            }
            list.add(takeRecord);
        }
        cursor.close();
        LogUtils.info("mValidFiLePathList size " + this.mValidFilePaths.size());
        return list;
    }

    @SuppressLint("Range")
    public List<TrackRecord> loadTracks(long projectId) {
        List<TrackRecord> list = new ArrayList<>();
        String[] args = {String.valueOf(projectId)};
        Cursor cursor = repository.queryUri(MusicProContract.TrackColumns.contentUri, "project_id = ?", args);
        while (cursor.moveToNext()) {
            // The outer moveToNext positions the cursor on the first row, and the do-while then
            // handles that row and each later one. When the inner loop ends, the cursor is past
            // the last row, so the outer loop stops after one pass, and every row is read exactly
            // once.
            do {
                TrackRecord trackData = new TrackRecord();
                ContentValues values = trackData.getValues();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    putCursorValue(cursor, i, values);
                }
                list.add(trackData);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return list;
    }

    /**
     * Copies every column of the cursor's current row. The caller must already have moved the
     * cursor onto a row.
     */
    public void copyCursorRow(Cursor cursor, ContentValues targetVal) {
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            putCursorValue(cursor, i, targetVal);
        }
    }

    /**
     * Sets only the transfer_status column of the project row with this _id. All other columns and
     * the child tables are left untouched.
     */
    public void updateTransferStatus(long projectId, int transferStatus) {
        Uri uri = MusicProContract.ProjectColumns.contentUri;
        String[] args = {String.valueOf(projectId)};
        ContentValues values = new ContentValues();
        values.put("transfer_status", Integer.valueOf(transferStatus));
        repository.updateUri(uri, "_id = ?", args, values);
    }
}
