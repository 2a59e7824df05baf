/*
 * Serves the app's recording data from one SQLite database through a content provider, routing
 * each request URI to a table and running the query, insert, update or delete there. A static
 * UriMatcher maps collection paths, and for most tables a single-row path ending in a numeric id,
 * to integer codes. Each operation switches on that code to pick the table, and single-row codes
 * turn the id segment into an extra _id filter. Writes run in a transaction on the writable
 * database and, once marked successful, notify observers of the request URI, while queries
 * register that URI on the returned cursor. The nested helper builds the full schema on a fresh
 * install and, on an older database, applies every upgrade step newer than the stored version in
 * ascending order.
 */
package jp.co.draratro.mc.musicpro.provider;

import static jp.co.draratro.mc.musicpro.provider.MusicProContract.authority;

import android.annotation.SuppressLint;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

import jp.co.draratro.mc.musicpro.provider.MusicProContract.IddEventColumns;
import jp.co.draratro.mc.musicpro.setting.TrackType2;
import jp.co.draratro.mc.musicpro.util.LogUtils;

/**
 * The platform calls onCreate before routing any request here, and every operation reads
 * databaseHelper, so onCreate must keep assigning it before anything else can be served.
 */
public class RecordingProvider extends ContentProvider {
    private final static String logTag = "RecordingProvider";
    /**
     * Shared by all instances and filled once by the static block; match returns NO_MATCH, which
     * is -1, for any URI not registered there, and each operation's default branch handles that
     * case.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * The codes only need to differ from each other and from NO_MATCH; each plural name stands for
     * a whole table and each singular name for one row addressed by id.
     */
    private final static int projectsUriCode = 1;
    private final static int projectUriCode = 2;
    private final static int takesUriCode = 3;
    private final static int takeUriCode = 4;
    private final static int tracksUriCode = 5;
    private final static int trackUriCode = 6;
    private final static int micSimulatorTypesUriCode = 7;
    private final static int micSimulatorTypeUriCode = 8;
    private final static int studioSimulatorTypesUriCode = 9;
    private final static int studioSimulatorTypeUriCode = 10;
    private final static int metronomesUriCode = 11;
    private final static int metronomeUriCode = 12;
    private final static int takeEffectAreaUriCode = 13;
    private final static int takeEffectAreaItemUriCode = 14;
    private final static int regionsUriCode = 17;
    private final static int regionUriCode = 18;
    private final static int iddEventUriCode = 19;
    private final static int iddEventItemUriCode = 20;
    private final static int exportParameterUriCode = 21;
    private final static int exportParameterItemUriCode = 22;
    /**
     * The last three codes have only a collection route, so a URI with an id segment for
     * intervals, effects or subtitles never matches and takes the default branch.
     */
    private final static int intervalsUriCode = 23;
    private final static int effectsUriCode = 24;
    private final static int subtitlesUriCode = 25;

    /**
     * Passed unchanged as the flags argument of every ContentResolver.notifyChange call this
     * provider makes.
     */
    private static final int notifyChangeFlags = 32768;

    /**
     * Current schema of the project table; a fresh install gets every column here at once and
     * never runs onUpgrade, so a column added by an upgrade step must also be added to this
     * statement.
     */
    private static final String projectTableSql = "CREATE TABLE project (_id INTEGER PRIMARY KEY AUTOINCREMENT,project_name TEXT NOT NULL,type INTEGER DEFAULT 0,track_count INTEGER NOT NULL,tempo INTEGER,create_date INTEGER NOT NULL,update_date INTEGER NOT NULL,monitoring_enabled INTEGER NOT NULL,monitoring_volume REAL NOT NULL,monitoring_equalizer TEXT NOT NULL,monitoring_reverb TEXT NOT NULL,monitoring_reverb_volume INTEGER NOT NULL,flag INTEGER NOT NULL,create_time LONG NOT NULL,scale REAL NOT NULL DEFAULT 1,ruler INTEGER NOT NULL,maxtrack_dialog_donotshow INTEGER NOT NULL,reverb1_type INTEGER DEFAULT 1,reverb1_on INTEGER DEFAULT 0,reverb2_type INTEGER DEFAULT 1,reverb2_on INTEGER DEFAULT 0,extend_field TEXT,aspect_ratio INTEGER DEFAULT 0,record_camera INTEGER DEFAULT -1,video_gaptime INTEGER DEFAULT 0,record_fps_front INTEGER DEFAULT -1,record_fps_rear INTEGER DEFAULT -1,record_bitrate INTEGER DEFAULT -1,recoding_scale REAL NOT NULL DEFAULT -1,transfer_status INTEGER DEFAULT -1,musicpro_id TEXT,musicpro_exclusive INTEGER DEFAULT -1,pitch_on INTEGER DEFAULT 0,pitch_key INTEGER DEFAULT 1,pitch_scale INTEGER DEFAULT 1,pitch_freq REAL DEFAULT 440.0);";
    /**
     * Build.MODEL is concatenated in when the class loads, so device_model defaults to the model
     * of the device that created the table, and takes inserted without that column get that stored
     * text.
     */
    private static final String takeTableSql = "CREATE TABLE take (_id INTEGER PRIMARY KEY AUTOINCREMENT,take_name TEXT NOT NULL,project_id INTEGER NOT NULL,track_id INTEGER NOT NULL,region_id INTEGER NOT NULL,order_no INTEGER NOT NULL,take_file TEXT NOT NULL,take_time INTEGER NOT NULL,start_time INTEGER NOT NULL,trimming_front INTEGER NOT NULL,trimming_back INTEGER NOT NULL,take_volume REAL NOT NULL,create_time LONG NOT NULL,mute_state NUMERIC NOT NULL,device_exclusive INTEGER DEFAULT -1,device_model TEXT DEFAULT '"
            + Build.MODEL + "');";
    private static final String micSimulatorTypeTableSql = "CREATE TABLE mic_simulator_type (_id INTEGER PRIMARY KEY AUTOINCREMENT,mic_name TEXT NOT NULL);";
    private static final String studioSimulatorTypeTableSql = "CREATE TABLE studio_simulator_type (_id INTEGER PRIMARY KEY AUTOINCREMENT,studio_name TEXT NOT NULL);";
    private static final String metronomeTableSql = "CREATE TABLE metronome (_id INTEGER PRIMARY KEY AUTOINCREMENT,project_id INTEGER NOT NULL,metronome_state TEXT NOT NULL,accent_state TEXT NOT NULL,metronome_volume REAL NOT NULL,metronome_beat TEXT NOT NULL,metronome_mode TEXT NOT NULL,metronome_count_in INTEGER NOT NULL,metronome_bpm INTEGER NOT NULL,metronome_bpm_exists_point INTEGER NOT NULL);";
    /**
     * Defaults here fill any key missing from an insert's ContentValues, while NOT NULL columns
     * with no default, such as file_name or duration, make db.insert fail and return -1 when left
     * out.
     */
    private static final String trackTableSql = "CREATE TABLE track (_id INTEGER PRIMARY KEY AUTOINCREMENT,project_id INTEGER NOT NULL,track_type_id INTEGER NOT NULL,order_no INTEGER,track_name TEXT,artist TEXT,file_name TEXT NOT NULL,start_time INTEGER NOT NULL,duration INTEGER NOT NULL,track_volume REAL NOT NULL,mute_state NUMERIC NOT NULL,mic_simulator_id INTEGER,studio_simulator_id INTEGER,separation_required_state NUMERIC NOT NULL,dereverb_state NUMERIC NOT NULL,noise_reduction_state NUMERIC NOT NULL,mic_simulator_state NUMERIC NOT NULL,studio_simulator_state NUMERIC NOT NULL,separation_date INTEGER,dereverb_date INTEGER,noise_reduction_date INTEGER,mic_simulator_date INTEGER,studio_simulator_date INTEGER,hiding_status INTEGER DEFAULT 0,max_number INTEGER DEFAULT 0,max_gain FLOAT DEFAULT 0,create_time LONG NOT NULL,reverb1_volume FLOAT DEFAULT 0,reverb1_on INTEGER DEFAULT 1,reverb2_volume FLOAT DEFAULT 0,reverb2_on INTEGER DEFAULT 1,studio_tuning_num INTEGER DEFAULT 0,comp_on INTEGER DEFAULT 0,comp_preset INTEGER DEFAULT 1,equalizer_on INTEGER DEFAULT 0,equalizer_preset INTEGER DEFAULT 1,pitch_on INTEGER DEFAULT 1,pitch_depth FLOAT DEFAULT 70,pitch_speed FLOAT DEFAULT 30);";
    private static final String takeEffectAreaTableSql = "CREATE TABLE take_effect_area (_id INTEGER PRIMARY KEY AUTOINCREMENT,take_id INTEGER  NOT NULL,region_id INTEGER  NOT NULL,start_time INTEGER  NOT NULL,end_time INTEGER  NOT NULL,merge_count INTEGER DEFAULT 0,create_time INTEGER  NOT NULL);";
    private static final String regionTableSql = "CREATE TABLE region (_id INTEGER PRIMARY KEY AUTOINCREMENT,track_id INTEGER NOT NULL,project_id INTEGER NOT NULL,file_name TEXT,start_time INTEGER NOT NULL,end_time INTEGER NOT NULL,min_start_time INTEGER NOT NULL,max_end_time INTEGER NOT NULL,state INTEGER DEFAULT 0);";
    /**
     * Built by the contract class rather than spelled out here; idd_event starts with whatever
     * columns that method emits, and the upgrade steps below add more with ALTER TABLE.
     */
    private static final String iddEventTableSql = IddEventColumns.getCreateTableSql();
    /**
     * Package-visible accessor returning the same statement the helper runs in onCreate.
     */
    static final String getIddEventTableSql() {
        return iddEventTableSql;
    }
    /**
     * project_id is UNIQUE, so a second row for the same project makes db.insert return -1 and
     * insert return null, while rows with a null project_id do not collide.
     */
    private static final String exportParameterTableSql = "CREATE TABLE export_parameter (_id INTEGER PRIMARY KEY AUTOINCREMENT,project_id  INTEGER UNIQUE,output_type  INTEGER NOT NULL,gain_process  REAL NOT NULL,comp_preset  INTEGER DEFAULT 0,comp_release   FLOAT DEFAULT 1,channel_type  INTEGER NOT NULL,file_type  INTEGER NOT NULL,bit_type  INTEGER NOT NULL);";
    /**
     * Package-visible accessor for the take statement, which is also what the helper's onCreate
     * executes.
     */
    static final String getTakeTableSql() {
        return takeTableSql;
    }

    /**
     * No column here is NOT NULL, so an insert succeeds with any subset of values; the version-5
     * upgrade step runs this same string, so fresh and upgraded databases get an identical table.
     */
    private static final String intervalsTableSql = "CREATE TABLE intervals (_id INTEGER PRIMARY KEY AUTOINCREMENT,project_id  INTEGER, interval_type  INTEGER, path TEXT DEFAULT '', uri TEXT DEFAULT '', original_start_ms INTEGER, original_duration_ms INTEGER, clip_start_time_ms INTEGER, clip_duration_ms INTEGER, clip_start_us INTEGER, clip_duration_us INTEGER, speed DECIMAL(5, 2), volume INTEGER, fps FLOAT, bit_rate INTEGER );";
    /**
     * Also executed by the version-5 upgrade step, so the effects table matches between fresh and
     * upgraded databases.
     */
    private static final String effectsTableSql = "CREATE TABLE effects (_id INTEGER PRIMARY KEY AUTOINCREMENT,project_id  INTEGER,interval_id  INTEGER,effect_name  TEXT,start  INTEGER,duration  INTEGER,extra  TEXT);";
    /**
     * Also executed by the version-7 upgrade step, which keeps the subtitles table the same on
     * both paths.
     */
    private static final String subtitlesTableSql = "CREATE TABLE subtitles (_id INTEGER PRIMARY KEY AUTOINCREMENT,project_id  INTEGER,interval_id  INTEGER,start_ms  INTEGER,duration_ms  INTEGER,text  TEXT,render_info  TEXT);";

    static {
        // "#" matches only a numeric segment, so projects/7 maps to the single-row code while
        // projects/abc falls through to NO_MATCH.
        uriMatcher.addURI(authority, "projects", projectsUriCode);
        uriMatcher.addURI(authority, "projects/#", projectUriCode);
        uriMatcher.addURI(authority, "takes", takesUriCode);
        uriMatcher.addURI(authority, "takes/#", takeUriCode);
        uriMatcher.addURI(authority, "micSimulatorTypes", micSimulatorTypesUriCode);
        uriMatcher.addURI(authority, "micSimulatorTypes/#", micSimulatorTypeUriCode);
        uriMatcher.addURI(authority, "studioSimulatorTypes", studioSimulatorTypesUriCode);
        uriMatcher.addURI(authority, "studioSimulatorTypes/#", studioSimulatorTypeUriCode);
        uriMatcher.addURI(authority, "metronomes", metronomesUriCode);
        uriMatcher.addURI(authority, "metronomes/#", metronomeUriCode);
        uriMatcher.addURI(authority, "tracks", tracksUriCode);
        uriMatcher.addURI(authority, "tracks/#", trackUriCode);
        uriMatcher.addURI(authority, "take_effect_area", takeEffectAreaUriCode);
        uriMatcher.addURI(authority, "take_effect_area/#", takeEffectAreaItemUriCode);
        uriMatcher.addURI(authority, "regions", regionsUriCode);
        uriMatcher.addURI(authority, "regions/#", regionUriCode);
        uriMatcher.addURI(authority, "idd_event", iddEventUriCode);
        uriMatcher.addURI(authority, "idd_event/#", iddEventItemUriCode);
        uriMatcher.addURI(authority, "export_parameter", exportParameterUriCode);
        uriMatcher.addURI(authority, "export_parameter/#", exportParameterItemUriCode);
        uriMatcher.addURI(authority, "intervals", intervalsUriCode);
        uriMatcher.addURI(authority, "effects", effectsUriCode);
        uriMatcher.addURI(authority, "subtitles", subtitlesUriCode);
    }

    /**
     * Assigned in onCreate and reused by every call; the first getReadableDatabase or
     * getWritableDatabase call on it is what triggers the helper's onCreate or onUpgrade.
     */
    private DatabaseHelper databaseHelper;

    /**
     * Decides by path length, not by match code: a one-segment path returns the caller's selection
     * untouched, while a two-segment path puts an _id placeholder first and wraps any caller
     * selection in parentheses so its OR terms cannot escape the id filter. For projects/7 with
     * selection "type = ?" the result is "_id = ? AND (type = ?)"; with a null selection it is
     * just "_id = ?".
     */
    private String buildSelection(Uri uri, String selection) {
        if (uri.getPathSegments().size() == 1) {
            return selection;
        }
        return "_id = ?" + (selection == null ? "" : " AND (" + selection + ")");
    }

    /**
     * Must be paired with buildSelection: the id from the second path segment goes first because
     * the _id placeholder comes first. For projects/7 with arguments {"1"} the result is
     * {"7","1"}; with null or empty arguments it is {"7"}; a one-segment path returns the caller's
     * array as given, null included.
     */
    private String[] buildSelectionArgs(Uri uri, String[] selectionArgs) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() == 1) {
            return selectionArgs;
        }
        if (selectionArgs == null || selectionArgs.length == 0) {
            return new String[]{segments.get(1)};
        }
        // One extra slot at the front holds the id, and the caller's arguments shift right by one
        // so they keep their order behind it.
        String[] newSelectionArgs = new String[selectionArgs.length + 1];
        newSelectionArgs[0] = segments.get(1);
        System.arraycopy(selectionArgs, 0, newSelectionArgs, 1, selectionArgs.length);
        return newSelectionArgs;
    }

    /**
     * Notifies observers of the exact URI the caller used, with a null observer so none is
     * excluded; the flag value is a raw int, which is why lint's constant check is suppressed.
     */
    @SuppressLint("WrongConstant")
    private void notifyChange(int uriCode, Uri uri) {
        ContentResolver contentResolver = getContext().getContentResolver();
        contentResolver.notifyChange(uri, null, notifyChangeFlags);
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        // The transaction starts before matching, so every path, including the early return in the
        // default branch, reaches endTransaction in the finally block.
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        db.beginTransaction();
        int uriCode = uriMatcher.match(uri);
        // Starts at -1 so that only a branch that ran a delete can pass the success check below;
        // SQLiteDatabase.delete returns the number of rows removed, zero included.
        int count = -1;
        try {
            switch (uriCode) {
                case projectsUriCode:
                    // Collection URIs pass the caller's selection through as given, so a null
                    // selection removes every row in the table.
                    count = db.delete("project", selection, selectionArgs);
                    break;
                case projectUriCode:
                    // Single-row URIs narrow the delete to the id in the path, so projects/7 with
                    // no selection removes at most row 7.
                    count = db.delete("project", buildSelection(uri, selection), buildSelectionArgs(uri, selectionArgs));
                    break;
                case takesUriCode:
                    count = db.delete("take", selection, selectionArgs);
                    break;
                case takeUriCode:
                    count = db.delete("take", buildSelection(uri, selection), buildSelectionArgs(uri, selectionArgs));
                    break;
                case micSimulatorTypesUriCode:
                    count = db.delete("mic_simulator_type", selection, selectionArgs);
                    break;
                case micSimulatorTypeUriCode:
                    count = db.delete("mic_simulator_type", buildSelection(uri, selection), buildSelectionArgs(uri, selectionArgs));
                    break;
                case studioSimulatorTypesUriCode:
                    count = db.delete("studio_simulator_type", selection, selectionArgs);
                    break;
                case studioSimulatorTypeUriCode:
                    count = db.delete("studio_simulator_type", buildSelection(uri, selection), buildSelectionArgs(uri, selectionArgs));
                    break;
                case metronomesUriCode:
                    count = db.delete("metronome", selection, selectionArgs);
                    break;
                case metronomeUriCode:
                    count = db.delete("metronome", buildSelection(uri, selection), buildSelectionArgs(uri, selectionArgs));
                    break;
                case tracksUriCode:
                    count = db.delete("track", selection, selectionArgs);
                    break;
                case trackUriCode:
                    count = db.delete("track", buildSelection(uri, selection), buildSelectionArgs(uri, selectionArgs));
                    break;
                case takeEffectAreaUriCode:
                    count = db.delete("take_effect_area", selection, selectionArgs);
                    break;
                case takeEffectAreaItemUriCode:
                    count = db.delete("take_effect_area", buildSelection(uri, selection), buildSelectionArgs(uri, selectionArgs));
                    break;
                case regionsUriCode:
                    count = db.delete("region", selection, selectionArgs);
                    break;
                case regionUriCode:
                    count = db.delete("region", buildSelection(uri, selection), buildSelectionArgs(uri, selectionArgs));
                    break;
                case iddEventUriCode:
                    count = db.delete("idd_event", selection, selectionArgs);
                    break;
                case iddEventItemUriCode:
                    count = db.delete("idd_event", buildSelection(uri, selection), buildSelectionArgs(uri, selectionArgs));
                    break;
                case exportParameterUriCode:
                    count = db.delete("export_parameter", selection, selectionArgs);
                    break;
                case exportParameterItemUriCode:
                    count = db.delete("export_parameter", buildSelection(uri, selection), buildSelectionArgs(uri, selectionArgs));
                    break;
                case intervalsUriCode:
                    // These tables have no id route, so buildSelection only ever sees a
                    // one-segment path here and hands back the caller's selection and arguments
                    // unchanged.
                    count = db.delete("intervals", buildSelection(uri, selection), buildSelectionArgs(uri, selectionArgs));
                    break;
                case effectsUriCode:
                    count = db.delete("effects", buildSelection(uri, selection), buildSelectionArgs(uri, selectionArgs));
                    break;
                case subtitlesUriCode:
                    count = db.delete("subtitles", buildSelection(uri, selection), buildSelectionArgs(uri, selectionArgs));
                    break;
                default:
                    // An unmatched URI is logged and reported as zero rows; returning here skips
                    // setTransactionSuccessful, so the finally block ends the transaction without
                    // committing.
                    LogUtils.error("delete: Uri " + uri + " is not valid for deletion.");
                    return 0;
            }

            // Zero removed rows still passes this check, so observers are notified even when
            // nothing matched the selection.
            if (count >= 0) {
                db.setTransactionSuccessful();
                notifyChange(uriCode, uri);
            }
        } finally {
            // Commits when the transaction was marked successful and rolls back otherwise; an
            // exception from a delete reaches the caller only after this has run.
            db.endTransaction();
        }
        return count;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        // Every registered code returns the same MIME string whatever the table or whether the URI
        // names one row or many; an unregistered URI throws instead of returning null.
        switch (uriMatcher.match(uri)) {
            case projectsUriCode:
            case projectUriCode:
            case takesUriCode:
            case takeUriCode:
            case tracksUriCode:
            case trackUriCode:
            case micSimulatorTypesUriCode:
            case micSimulatorTypeUriCode:
            case studioSimulatorTypesUriCode:
            case studioSimulatorTypeUriCode:
            case metronomesUriCode:
            case metronomeUriCode:
            case takeEffectAreaUriCode:
            case takeEffectAreaItemUriCode:
            case regionsUriCode:
            case regionUriCode:
            case iddEventUriCode:
            case iddEventItemUriCode:
            case exportParameterUriCode:
            case exportParameterItemUriCode:
            case intervalsUriCode:
            case effectsUriCode:
            case subtitlesUriCode:
                return "application/json";
            default:
                throw new IllegalArgumentException("getType: Unknown uri " + uri);
        }
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        // Same transaction shape as delete: begin before matching, mark successful only for a
        // valid row id, end in finally.
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        db.beginTransaction();
        int uriCode = uriMatcher.match(uri);
        // SQLiteDatabase.insert returns -1 when the row could not be written, for example when a
        // NOT NULL column without a default is missing, so -1 also serves as the failure marker.
        long id = -1;
        Uri insertedUri = null;
        try {
            switch (uriCode) {
                // The collection and single-row codes insert into the same table; the id in a
                // single-row path plays no part in the insert, and SQLite assigns _id unless the
                // values carry one.
                case projectsUriCode:
                case projectUriCode:
                    id = db.insert("project", null, values);
                    break;
                case takesUriCode:
                case takeUriCode:
                    id = db.insert("take", null, values);
                    break;
                case micSimulatorTypesUriCode:
                case micSimulatorTypeUriCode:
                    id = db.insert("mic_simulator_type", null, values);
                    break;
                case metronomesUriCode:
                case metronomeUriCode:
                    id = db.insert("metronome", null, values);
                    break;
                case studioSimulatorTypesUriCode:
                case studioSimulatorTypeUriCode:
                    id = db.insert("studio_simulator_type", null, values);
                    break;
                case tracksUriCode:
                case trackUriCode:
                    id = db.insert("track", null, values);
                    break;
                case takeEffectAreaUriCode:
                case takeEffectAreaItemUriCode:
                    id = db.insert("take_effect_area", null, values);
                    break;
                case regionsUriCode:
                case regionUriCode:
                    id = db.insert("region", null, values);
                    break;
                case iddEventUriCode:
                case iddEventItemUriCode:
                    id = db.insert("idd_event", null, values);
                    break;
                case exportParameterUriCode:
                case exportParameterItemUriCode:
                    id = db.insert("export_parameter", null, values);
                    break;
                // intervals, effects and subtitles accept inserts only through their collection
                // URI, since no id route exists for them.
                case intervalsUriCode:
                    id = db.insert("intervals", null, values);
                    break;
                case effectsUriCode:
                    id = db.insert("effects", null, values);
                    break;
                case subtitlesUriCode:
                    id = db.insert("subtitles", null, values);
                    break;
                default:
                    LogUtils.error("insert: Uri " + uri + " is not valid for insertion.");
                    // Unmatched URIs yield null without writing anything, and the finally block
                    // still ends the transaction.
                    return null;
            }

            if (id >= 0) {
                db.setTransactionSuccessful();
                // Appends the new row id to the request URI, so an insert through the projects
                // collection URI that produced id 5 returns that URI with /5 added, which query
                // then resolves to that single row.
                insertedUri = ContentUris.withAppendedId(uri, id);
                // Observers are notified on the request URI rather than on the new row's URI.
                if (insertedUri != null)
                    notifyChange(uriCode, uri);
            }
        } finally {
            db.endTransaction();
        }
        // Null covers both an unmatched URI and a failed insert, so a caller cannot tell the two
        // apart from the result alone.
        return insertedUri;
    }

    @Override
    public boolean onCreate() {
        // Only constructs the helper; SQLiteOpenHelper does not open or create the file until the
        // first database request, so schema creation or upgrade runs on the first call rather than
        // at provider start.
        databaseHelper = new DatabaseHelper(getContext());
        // Returning true reports that the provider loaded.
        return true;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        // Queries run without a transaction and never trigger change notifications.
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        Cursor cursor;
        switch (uriMatcher.match(uri)) {
            case projectsUriCode:
                // The two nulls are groupBy and having, which no route uses; projection, selection
                // and sortOrder go straight to SQLite.
                cursor = db.query("project", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case projectUriCode:
                // The id from projects/7 becomes the first bound argument, so the cursor holds at
                // most one row.
                cursor = db.query("project", projection, buildSelection(uri, selection), buildSelectionArgs(uri, selectionArgs), null, null, sortOrder);
                break;
            case takesUriCode:
                cursor = db.query("take", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case takeUriCode:
                cursor = db.query("take", projection, buildSelection(uri, selection), buildSelectionArgs(uri, selectionArgs), null, null, sortOrder);
                break;
            case micSimulatorTypesUriCode:
                cursor = db.query("mic_simulator_type", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case micSimulatorTypeUriCode:
                cursor = db.query("mic_simulator_type", projection, buildSelection(uri, selection), buildSelectionArgs(uri, selectionArgs), null, null, sortOrder);
                break;
            case studioSimulatorTypesUriCode:
                cursor = db.query("studio_simulator_type", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case studioSimulatorTypeUriCode:
                cursor = db.query("studio_simulator_type", projection, buildSelection(uri, selection), buildSelectionArgs(uri, selectionArgs), null, null, sortOrder);
                break;
            case metronomesUriCode:
                cursor = db.query("metronome", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case metronomeUriCode:
                cursor = db.query("metronome", projection, buildSelection(uri, selection), buildSelectionArgs(uri, selectionArgs), null, null, sortOrder);
                break;
            case tracksUriCode:
                cursor = db.query("track", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case trackUriCode:
                cursor = db.query("track", projection, buildSelection(uri, selection), buildSelectionArgs(uri, selectionArgs), null, null, sortOrder);
                break;
            case takeEffectAreaUriCode:
                cursor = db.query("take_effect_area", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case takeEffectAreaItemUriCode:
                cursor = db.query("take_effect_area", projection, buildSelection(uri, selection), buildSelectionArgs(uri, selectionArgs), null, null, sortOrder);
                break;
            case regionsUriCode:
                cursor = db.query("region", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case regionUriCode:
                cursor = db.query("region", projection, buildSelection(uri, selection), buildSelectionArgs(uri, selectionArgs), null, null, sortOrder);
                break;
            case iddEventUriCode:
                cursor = db.query("idd_event", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case iddEventItemUriCode:
                cursor = db.query("idd_event", projection, buildSelection(uri, selection), buildSelectionArgs(uri, selectionArgs), null, null, sortOrder);
                break;
            case exportParameterUriCode:
                cursor = db.query("export_parameter", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case exportParameterItemUriCode:
                cursor = db.query("export_parameter", projection, buildSelection(uri, selection), buildSelectionArgs(uri, selectionArgs), null, null, sortOrder);
                break;
            case intervalsUriCode:
                // Like the other routes without an id form, the selection and arguments come back
                // from buildSelection unchanged because the path has one segment.
                cursor = db.query("intervals", projection, buildSelection(uri, selection), buildSelectionArgs(uri, selectionArgs), null, null, sortOrder);
                break;
            case effectsUriCode:
                cursor = db.query("effects", projection, buildSelection(uri, selection), buildSelectionArgs(uri, selectionArgs), null, null, sortOrder);
                break;
            case subtitlesUriCode:
                cursor = db.query("subtitles", projection, buildSelection(uri, selection), buildSelectionArgs(uri, selectionArgs), null, null, sortOrder);
                break;
            default:
                LogUtils.error("delete: Uri " + uri + " is not valid for deletion.");
                // Unmatched URIs return null rather than throwing, unlike getType.
                return null;
        }

        if (null != cursor) {
            // Registering the request URI lets a later notifyChange on that same URI, sent by
            // insert, update or delete, reach observers of this cursor.
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return cursor;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
        // Same transaction shape as delete: begin before matching, commit and notify only when a
        // branch ran, end in finally.
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        db.beginTransaction();
        int uriCode = uriMatcher.match(uri);
        int count = -1;
        try {
            switch (uriCode) {
                case projectsUriCode:
                    // Collection URIs update every row matching the caller's selection, or every
                    // row in the table when the selection is null.
                    count = db.update("project", values, selection, selectionArgs);
                    break;
                case projectUriCode:
                    // The id in the path is bound first and any caller selection is ANDed after
                    // it, so at most one row changes.
                    count = db.update("project", values, buildSelection(uri, selection), buildSelectionArgs(uri, selectionArgs));
                    break;
                case takesUriCode:
                    count = db.update("take", values, selection, selectionArgs);
                    break;
                case takeUriCode:
                    count = db.update("take", values, buildSelection(uri, selection), buildSelectionArgs(uri, selectionArgs));
                    break;
                case micSimulatorTypesUriCode:
                    count = db.update("mic_simulator_type", values, selection, selectionArgs);
                    break;
                case micSimulatorTypeUriCode:
                    count = db.update("mic_simulator_type", values, buildSelection(uri, selection), buildSelectionArgs(uri, selectionArgs));
                    break;
                case studioSimulatorTypesUriCode:
                    count = db.update("studio_simulator_type", values, selection, selectionArgs);
                    break;
                case studioSimulatorTypeUriCode:
                    count = db.update("studio_simulator_type", values, buildSelection(uri, selection), buildSelectionArgs(uri, selectionArgs));
                    break;
                case metronomesUriCode:
                    count = db.update("metronome", values, selection, selectionArgs);
                    break;
                case metronomeUriCode:
                    count = db.update("metronome", values, buildSelection(uri, selection), buildSelectionArgs(uri, selectionArgs));
                    break;
                case tracksUriCode:
                    count = db.update("track", values, selection, selectionArgs);
                    break;
                case trackUriCode:
                    count = db.update("track", values, buildSelection(uri, selection), buildSelectionArgs(uri, selectionArgs));
                    break;
                case takeEffectAreaUriCode:
                    count = db.update("take_effect_area", values, selection, selectionArgs);
                    break;
                case takeEffectAreaItemUriCode:
                    count = db.update("take_effect_area", values, buildSelection(uri, selection), buildSelectionArgs(uri, selectionArgs));
                    break;
                case regionsUriCode:
                    count = db.update("region", values, selection, selectionArgs);
                    break;
                case regionUriCode:
                    count = db.update("region", values, buildSelection(uri, selection), buildSelectionArgs(uri, selectionArgs));
                    break;
                case iddEventUriCode:
                    count = db.update("idd_event", values, selection, selectionArgs);
                    break;
                case iddEventItemUriCode:
                    count = db.update("idd_event", values, buildSelection(uri, selection), buildSelectionArgs(uri, selectionArgs));
                    break;
                case exportParameterUriCode:
                    count = db.update("export_parameter", values, selection, selectionArgs);
                    break;
                case exportParameterItemUriCode:
                    count = db.update("export_parameter", values, buildSelection(uri, selection), buildSelectionArgs(uri, selectionArgs));
                    break;
                case intervalsUriCode:
                    // These tables only match one-segment URIs, so passing the raw selection here
                    // gives the same filter buildSelection would produce.
                    count = db.update("intervals", values, selection, selectionArgs);
                    break;
                case effectsUriCode:
                    count = db.update("effects", values, selection, selectionArgs);
                    break;
                case subtitlesUriCode:
                    count = db.update("subtitles", values, selection, selectionArgs);
                    break;
                default:
                    LogUtils.error("update: Uri " + uri + " is not valid for updates.");
                    // Unmatched URIs report zero rows; the early return skips the success mark, so
                    // the transaction rolls back empty.
                    return 0;
            }

            // Zero changed rows still commits and notifies, since only the initial -1 fails this
            // check.
            if (count >= 0) {
                db.setTransactionSuccessful();
                notifyChange(uriCode, uri);
            }
        } finally {
            db.endTransaction();
        }
        return count;
    }

    /**
     * Owns the data.db file: onCreate builds the current schema directly, while onUpgrade replays
     * numbered migration steps starting from the version stored in the file.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        private static final String databaseName = "data.db";
        /**
         * Matches the last check in onUpgrade; a new step needs this number raised by one, a new
         * oldVersion check, and the same column or table added to the create statements. Opening a
         * file whose stored version is higher throws, since no downgrade handling is defined here.
         */
        private static final int databaseVersion = 12;

        DatabaseHelper(Context context) {
            super(context, databaseName, null, databaseVersion);
        }

        /**
         * Used by the version-11 step to decide whether a rename is possible without colliding
         * with an existing table.
         */
        private boolean tableExists(SQLiteDatabase db, String tableName) {
            Cursor c = null;
            try {
                // The name is bound as an argument and compared literally; moveToFirst is true
                // exactly when sqlite_master holds a table row of that name.
                c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?", new String[]{tableName});
                return c.moveToFirst();
            } finally {
                // rawQuery can throw before assigning c, hence the null check before closing.
                if (c != null) {
                    c.close();
                }
            }
        }

        /**
         * Version-10 step adding eighteen counters to idd_event, each defaulting to 0 so existing
         * rows read zero. SQLite rejects ADD COLUMN for a name that already exists, so this must
         * run only on databases older than 10.
         */
        private void addStudioTuningCounters(SQLiteDatabase db) {
            db.execSQL("ALTER TABLE idd_event ADD COLUMN studio_tuning_cancel_show_count INTEGER DEFAULT 0;");
            db.execSQL("ALTER TABLE idd_event ADD COLUMN studio_tuning_cancel_click_count INTEGER DEFAULT 0;");
            db.execSQL("ALTER TABLE idd_event ADD COLUMN project_backed_up_count INTEGER DEFAULT 0;");
            db.execSQL("ALTER TABLE idd_event ADD COLUMN project_restored_count INTEGER DEFAULT 0;");
            db.execSQL("ALTER TABLE idd_event ADD COLUMN mixing_eq_tab_opened_audio_count INTEGER DEFAULT 0;");
            db.execSQL("ALTER TABLE idd_event ADD COLUMN mixing_eq_tab_opened_video_count INTEGER DEFAULT 0;");
            db.execSQL("ALTER TABLE idd_event ADD COLUMN mixing_comp_tab_opened_audio_count INTEGER DEFAULT 0;");
            db.execSQL("ALTER TABLE idd_event ADD COLUMN mixing_comp_tab_opened_video_count INTEGER DEFAULT 0;");
            db.execSQL("ALTER TABLE idd_event ADD COLUMN mixing_pitch_tab_opened_audio_count INTEGER DEFAULT 0;");
            db.execSQL("ALTER TABLE idd_event ADD COLUMN mixing_pitch_tab_opened_video_count INTEGER DEFAULT 0;");
            db.execSQL("ALTER TABLE idd_event ADD COLUMN mixing_eq_exported_audio_count INTEGER DEFAULT 0;");
            db.execSQL("ALTER TABLE idd_event ADD COLUMN mixing_eq_exported_video_count INTEGER DEFAULT 0;");
            db.execSQL("ALTER TABLE idd_event ADD COLUMN mixing_comp_exported_audio_count INTEGER DEFAULT 0;");
            db.execSQL("ALTER TABLE idd_event ADD COLUMN mixing_comp_exported_video_count INTEGER DEFAULT 0;");
            db.execSQL("ALTER TABLE idd_event ADD COLUMN mixing_pitch_exported_audio_count INTEGER DEFAULT 0;");
            db.execSQL("ALTER TABLE idd_event ADD COLUMN mixing_pitch_exported_video_count INTEGER DEFAULT 0;");
            db.execSQL("ALTER TABLE idd_event ADD COLUMN unavailable_dialog_show_count INTEGER DEFAULT 0;");
            db.execSQL("ALTER TABLE idd_event ADD COLUMN data_broken_dialog_show_count INTEGER DEFAULT 0;");
        }

        /**
         * Version-11 step: when a table named _project exists it becomes the project table, and
         * any current project table is first renamed to project_1 so the two names do not collide;
         * that renamed table stays in the database. Without _project the step changes nothing.
         */
        private void renameProjectTable(SQLiteDatabase db) {
            if (tableExists(db, "_project")) {
                if (tableExists(db, "project")) {
                    db.execSQL("ALTER TABLE project RENAME TO project_1");
                }
                db.execSQL("ALTER TABLE _project RENAME TO project");
            }
        }

        /**
         * Version-12 step adding thirty counters to idd_event, each defaulting to 0; like every
         * ALTER TABLE step it throws if run on a table that already has these columns.
         */
        private void addClickCounters(SQLiteDatabase db) {
            db.execSQL("ALTER TABLE idd_event ADD COLUMN project_duplicate_click_count INTEGER DEFAULT 0;");
            db.execSQL("ALTER TABLE idd_event ADD COLUMN project_select_click_count INTEGER DEFAULT 0;");
            db.execSQL("ALTER TABLE idd_event ADD COLUMN audio_cut_click_count INTEGER DEFAULT 0;");
            db.execSQL("ALTER TABLE idd_event ADD COLUMN audio_copy_click_count INTEGER DEFAULT 0;");
            db.execSQL("ALTER TABLE idd_event ADD COLUMN audio_paste_click_count INTEGER DEFAULT 0;");
            db.execSQL("ALTER TABLE idd_event ADD COLUMN audio_track_move_count INTEGER DEFAULT 0;");
            db.execSQL("ALTER TABLE idd_event ADD COLUMN audio_take_move_count INTEGER DEFAULT 0;");
            db.execSQL("ALTER TABLE idd_event ADD COLUMN audio_comping_count INTEGER DEFAULT 0;");
            db.execSQL("ALTER TABLE idd_event ADD COLUMN audio_track_order_swap_count INTEGER DEFAULT 0;");
            db.execSQL("ALTER TABLE idd_event ADD COLUMN audio_track_trim_count INTEGER DEFAULT 0;");
            db.execSQL("ALTER TABLE idd_event ADD COLUMN audio_take_trim_count INTEGER DEFAULT 0;");
            db.execSQL("ALTER TABLE idd_event ADD COLUMN video_movie_trim_count INTEGER DEFAULT 0;");
            db.execSQL("ALTER TABLE idd_event ADD COLUMN video_caption_trim_count INTEGER DEFAULT 0;");
            db.execSQL("ALTER TABLE idd_event ADD COLUMN video_caption_add_count INTEGER DEFAULT 0;");
            db.execSQL("ALTER TABLE idd_event ADD COLUMN video_caption_layer_add_count INTEGER DEFAULT 0;");
            db.execSQL("ALTER TABLE idd_event ADD COLUMN video_caption_split_click_count INTEGER DEFAULT 0;");
            db.execSQL("ALTER TABLE idd_event ADD COLUMN video_caption_copy_click_count INTEGER DEFAULT 0;");
            db.execSQL("ALTER TABLE idd_event ADD COLUMN video_caption_delete_click_count INTEGER DEFAULT 0;");
            db.execSQL("ALTER TABLE idd_event ADD COLUMN video_caption_move_count INTEGER DEFAULT 0;");
            db.execSQL("ALTER TABLE idd_event ADD COLUMN video_caption_edit_text_count INTEGER DEFAULT 0;");
            db.execSQL("ALTER TABLE idd_event ADD COLUMN audio_undo_redo_click_count INTEGER DEFAULT 0;");
            db.execSQL("ALTER TABLE idd_event ADD COLUMN video_undo_redo_click_count INTEGER DEFAULT 0;");
            db.execSQL("ALTER TABLE idd_event ADD COLUMN audio_move_left_right_click_count INTEGER DEFAULT 0;");
            db.execSQL("ALTER TABLE idd_event ADD COLUMN video_move_left_right_click_count INTEGER DEFAULT 0;");
            db.execSQL("ALTER TABLE idd_event ADD COLUMN video_import_click_count INTEGER DEFAULT 0;");
            db.execSQL("ALTER TABLE idd_event ADD COLUMN video_import_replace_click_count INTEGER DEFAULT 0;");
            db.execSQL("ALTER TABLE idd_event ADD COLUMN export_track_selection_update_count INTEGER DEFAULT 0;");
            db.execSQL("ALTER TABLE idd_event ADD COLUMN hide_tracks_update_count INTEGER DEFAULT 0;");
            db.execSQL("ALTER TABLE idd_event ADD COLUMN track_name_change_count INTEGER DEFAULT 0;");
            db.execSQL("ALTER TABLE idd_event ADD COLUMN track_duplicate_click_count INTEGER DEFAULT 0;");
        }

        /**
         * Version-2 step: adds reverb type and switch columns to project and per-track reverb
         * volume and switch columns to track. ALTER TABLE fills existing rows with the column
         * default, so every existing track starts with both switches at 1 before the update below
         * changes some of them. The idd_event reverb columns are added by the contract class.
         */
        private void addReverbColumns(SQLiteDatabase db) {
            db.execSQL("ALTER TABLE project ADD COLUMN reverb1_type INTEGER DEFAULT 1;");
            db.execSQL("ALTER TABLE project ADD COLUMN reverb1_on INTEGER DEFAULT 1");
            db.execSQL("ALTER TABLE project ADD COLUMN reverb2_type INTEGER DEFAULT 1;");
            db.execSQL("ALTER TABLE project ADD COLUMN reverb2_on INTEGER DEFAULT 1");
            db.execSQL("ALTER TABLE track ADD COLUMN reverb1_volume FLOAT DEFAULT 0");
            db.execSQL("ALTER TABLE track ADD COLUMN reverb1_on INTEGER DEFAULT 1");
            db.execSQL("ALTER TABLE track ADD COLUMN reverb2_volume FLOAT DEFAULT 0");
            db.execSQL("ALTER TABLE track ADD COLUMN reverb2_on INTEGER DEFAULT 1");
            // existing orchestra tracks get both reverbs switched off
            db.execSQL("UPDATE track SET reverb1_on = 0,reverb2_on = 0 WHERE track_type_id = " + TrackType2.TRACK_TYPE_ORCHESTRA.getId());
            IddEventColumns.addReverbColumns(db);
        }

        /**
         * Version-3 step; SQLite accepts ADD COLUMN with NOT NULL only when a non-null default is
         * given, so existing metronome rows read 'ON'.
         */
        private void addAccentStateColumn(SQLiteDatabase db) {
            db.execSQL("ALTER TABLE metronome ADD COLUMN accent_state TEXT NOT NULL DEFAULT 'ON';");
        }

        /**
         * Version-4 step; the column is nullable with no default, so existing projects read null
         * for it.
         */
        private void addExtendFieldColumn(SQLiteDatabase db) {
            db.execSQL("ALTER TABLE project ADD COLUMN extend_field TEXT");
        }

        /**
         * Version-5 step: adds project video settings, track studio_tuning_num and export
         * compressor columns, then creates intervals and effects with the statements onCreate
         * uses. CREATE TABLE without IF NOT EXISTS fails if either table is already present.
         */
        private void addProjectAndExportColumns(SQLiteDatabase db) {
            db.execSQL("ALTER TABLE project ADD COLUMN type INTEGER DEFAULT 0;");
            db.execSQL("ALTER TABLE track ADD COLUMN studio_tuning_num INTEGER DEFAULT 0;");
            db.execSQL("ALTER TABLE project ADD COLUMN video_gaptime INTEGER DEFAULT 0;");
            db.execSQL("ALTER TABLE project ADD COLUMN aspect_ratio INTEGER DEFAULT 0;");
            db.execSQL("ALTER TABLE project ADD COLUMN record_camera INTEGER DEFAULT -1;");
            db.execSQL("ALTER TABLE project ADD COLUMN record_fps_front INTEGER DEFAULT -1;");
            db.execSQL("ALTER TABLE project ADD COLUMN record_fps_rear INTEGER DEFAULT -1;");
            db.execSQL("ALTER TABLE project ADD COLUMN record_bitrate INTEGER DEFAULT -1;");
            db.execSQL("ALTER TABLE export_parameter ADD COLUMN comp_preset INTEGER DEFAULT 0;");
            db.execSQL("ALTER TABLE export_parameter ADD COLUMN comp_release FLOAT DEFAULT 1;");
            db.execSQL(intervalsTableSql);
            db.execSQL(effectsTableSql);
        }

        /**
         * Version-6 step adding eleven counters to idd_event, all defaulting to 0.
         */
        private void addMixingReverbCounters(SQLiteDatabase db) {
            db.execSQL("ALTER TABLE idd_event ADD COLUMN project_audio_count INTEGER DEFAULT 0;");
            db.execSQL("ALTER TABLE idd_event ADD COLUMN project_video_count INTEGER DEFAULT 0;");
            db.execSQL("ALTER TABLE idd_event ADD COLUMN studio_tuning_click_audio_count INTEGER DEFAULT 0;");
            db.execSQL("ALTER TABLE idd_event ADD COLUMN studio_tuning_click_video_count INTEGER DEFAULT 0;");
            db.execSQL("ALTER TABLE idd_event ADD COLUMN export_audio_count INTEGER DEFAULT 0;");
            db.execSQL("ALTER TABLE idd_event ADD COLUMN export_video_count INTEGER DEFAULT 0;");
            db.execSQL("ALTER TABLE idd_event ADD COLUMN mixing_reverb_tab_opened_audio_count INTEGER DEFAULT 0;");
            db.execSQL("ALTER TABLE idd_event ADD COLUMN mixing_reverb_tab_opened_video_count INTEGER DEFAULT 0;");
            db.execSQL("ALTER TABLE idd_event ADD COLUMN mixing_reverb_exported_audio_count INTEGER DEFAULT 0;");
            db.execSQL("ALTER TABLE idd_event ADD COLUMN mixing_reverb_exported_video_count INTEGER DEFAULT 0;");
            db.execSQL("ALTER TABLE idd_event ADD COLUMN video_re_record_count INTEGER DEFAULT 0;");
        }

        /**
         * Version-7 step: creates subtitles with the same statement as onCreate and adds
         * recoding_scale, whose NOT NULL needs the -1 default for SQLite to accept it on a table
         * with rows.
         */
        private void createSubtitlesAndRecodingScale(SQLiteDatabase db) {
            db.execSQL(subtitlesTableSql);
            db.execSQL("ALTER TABLE project ADD COLUMN recoding_scale  REAL NOT NULL DEFAULT -1;");
        }

        /**
         * Version-8 step; the device_model default is built from Build.MODEL at upgrade time, so
         * existing takes report the model of the device that ran the upgrade.
         */
        private void addTransferAndMusicproColumns(SQLiteDatabase db) {
            db.execSQL("ALTER TABLE project ADD COLUMN transfer_status INTEGER DEFAULT -1;");
            db.execSQL("ALTER TABLE project ADD COLUMN musicpro_id TEXT;");
            db.execSQL("ALTER TABLE project ADD COLUMN musicpro_exclusive INTEGER DEFAULT -1;");
            db.execSQL("ALTER TABLE idd_event ADD COLUMN tutorial_project_open_count INTEGER DEFAULT 0;");
            db.execSQL("ALTER TABLE take ADD COLUMN device_model TEXT DEFAULT '" + Build.MODEL + "';");
            db.execSQL("ALTER TABLE take ADD COLUMN device_exclusive INTEGER DEFAULT -1;");
            db.execSQL("ALTER TABLE track ADD COLUMN comp_on INTEGER DEFAULT 0;");
            db.execSQL("ALTER TABLE track ADD COLUMN comp_preset INTEGER DEFAULT 1;");
            db.execSQL("ALTER TABLE track ADD COLUMN equalizer_on INTEGER DEFAULT 0;");
            db.execSQL("ALTER TABLE track ADD COLUMN equalizer_preset INTEGER DEFAULT 1;");
        }

        /**
         * Version-9 step adding pitch settings to project and track; existing rows take the listed
         * defaults, such as 440.0 for pitch_freq.
         */
        private void addPitchColumns(SQLiteDatabase db) {
            db.execSQL("ALTER TABLE project ADD COLUMN pitch_on INTEGER DEFAULT 0;");
            db.execSQL("ALTER TABLE project ADD COLUMN pitch_freq REAL DEFAULT 440.0;");
            db.execSQL("ALTER TABLE project ADD COLUMN pitch_key INTEGER DEFAULT 1;");
            db.execSQL("ALTER TABLE project ADD COLUMN pitch_scale INTEGER DEFAULT 1;");
            db.execSQL("ALTER TABLE track ADD COLUMN pitch_on INTEGER DEFAULT 1;");
            db.execSQL("ALTER TABLE track ADD COLUMN pitch_speed INTEGER DEFAULT 30;");
            db.execSQL("ALTER TABLE track ADD COLUMN pitch_depth INTEGER DEFAULT 70;");
        }

        /**
         * Runs only when data.db has no stored version yet and creates all thirteen tables in
         * their current form, so a fresh install never runs onUpgrade.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            super.onOpen(db);
            db.execSQL(projectTableSql);
            db.execSQL(getTakeTableSql());
            db.execSQL(micSimulatorTypeTableSql);
            db.execSQL(studioSimulatorTypeTableSql);
            db.execSQL(metronomeTableSql);
            db.execSQL(trackTableSql);
            db.execSQL(takeEffectAreaTableSql);
            db.execSQL(regionTableSql);
            db.execSQL(getIddEventTableSql());
            db.execSQL(exportParameterTableSql);
            db.execSQL(intervalsTableSql);
            db.execSQL(effectsTableSql);
            db.execSQL(subtitlesTableSql);
        }

        /**
         * Each check is a separate if, not else-if, so steps accumulate in ascending order: a
         * database at version 9 runs the steps for 10, 11 and 12, and one at version 1 runs all
         * eleven. SQLiteOpenHelper runs this inside a transaction, so a failing step leaves the
         * stored version unchanged and the upgrade is attempted again on the next open.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            LogUtils.debug("onUpgrade from " + oldVersion + " to " + newVersion);
            if (oldVersion < 2) {
                addReverbColumns(db);
            }
            if (oldVersion < 3) {
                addAccentStateColumn(db);
            }
            if (oldVersion < 4) {
                addExtendFieldColumn(db);
            }
            if (oldVersion < 5) {
                addProjectAndExportColumns(db);
            }
            if (oldVersion < 6) {
                addMixingReverbCounters(db);
            }
            if (oldVersion < 7) {
                createSubtitlesAndRecodingScale(db);
            }
            if (oldVersion < 8) {
                addTransferAndMusicproColumns(db);
            }
            if (oldVersion < 9) {
                addPitchColumns(db);
            }
            if (oldVersion < 10) {
                addStudioTuningCounters(db);
            }
            if (oldVersion < 11) {
                renameProjectTable(db);
            }
            if (oldVersion < 12) {
                addClickCounters(db);
            }
            // Records the target version, which is databaseVersion, 12, on the database.
            db.setVersion(newVersion);
        }
    }
}
