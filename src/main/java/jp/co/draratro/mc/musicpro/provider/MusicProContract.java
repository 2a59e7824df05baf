/*
 * Defines the content URIs, SQLite table names and column names as string constants, grouped in
 * one nested type per table, so SQL and content-provider code can share one set of names. A single
 * base URI is built when the class is first initialized, from the content scheme and the
 * authority. Each nested type appends its own path segment to that base URI to form its
 * contentUri. Where a type declares both, tableName is the name used in SQL and contentPath is the
 * URI segment, and several tables use different strings for the two. The event-counter table also
 * carries the SQL that creates it and the SQL that adds its two combined reverb columns to an
 * older table.
 */
package jp.co.draratro.mc.musicpro.provider;

import android.content.ContentResolver;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

/**
 * The class is final and has a private constructor, so it is only a namespace for constants and
 * nested column types. Every string here is matched exactly by SQLite or by URI code. Renaming a
 * value changes the column or table name that new SQL uses, while tables already on disk keep
 * their old names.
 */
public final class MusicProContract {

	public static final String devProviderPackage = "jp.co.draratro.mc.musicpro.c.provider";
	public static final String betaProviderPackage = "jp.co.draratro.mc.musicpro.beta.provider";
	public static final String providerPackage = "jp.co.draratro.mc.musicpro.provider";

	/**
	 * This field is public and not final, but baseUri reads it only once, in the static
	 * initializer. Every contentUri below is derived from baseUri, so all of them keep the
	 * authority that held when this class was initialized, whatever is assigned to this field
	 * later.
	 */
	public static String authority = providerPackage;

	/**
	 * This field is built once and shared by every nested contentUri. It is private, so other code
	 * reaches it only through getBaseUri, and code outside this class sees it only as part of the
	 * nested contentUri values.
	 */
	private static final Uri baseUri;
	static {
		// This logs providerPackage, not authority, at debug level under the tag RecordingBeta. It
		// runs once, when the class is initialized, and not on each access.
		Log.d("RecordingBeta", providerPackage);
		baseUri = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
				.authority(authority).build();
	}
	
	/**
	 * This accessor has package-private access, so only code in this package can read the base URI
	 * directly. Other callers get the per-table contentUri values instead.
	 */
	static Uri getBaseUri() {
		return baseUri;
	}

	/**
	 * This constructor stops instances from being created, since the class holds only static
	 * members.
	 */
	private MusicProContract() {
	}

	/**
	 * As an interface, this type makes every field implicitly public static final, and it inherits
	 * _ID ("_id") from BaseColumns. Its table name and URI segment are the same string.
	 */
	public interface SubtitleColumns extends BaseColumns {
		public static final String tableName = "subtitles";
		public static final String contentPath = "subtitles";
		/**
		 * This field is set when SubtitleColumns is first initialized. Reading baseUri first
		 * triggers initialization of the enclosing class, so the static block above has always run
		 * before this line, and baseUri is not null here.
		 */
		public static final Uri contentUri = Uri.withAppendedPath(baseUri,
				contentPath);
		
		/**
		 * IF EXISTS makes this statement succeed even when the table is absent, so it can run on a
		 * fresh database or an upgraded one. This type carries a drop statement but no create
		 * statement.
		 */
		public static final String dropTableSql= "DROP TABLE IF EXISTS " + tableName;
		
		/**
		 * The column names project_id and interval_id recur in other tables here. Any join must
		 * qualify them with the tableName constants to avoid ambiguous-column errors in SQLite.
		 */
		public static final String projectId = "project_id";
		public static final String intervalId= "interval_id";
		/**
		 * Both timing columns carry an _ms suffix in their stored names. The matching
		 * EffectColumns names, start and duration, carry no unit suffix.
		 */
		public static final String startMs = "start_ms";
		public static final String durationMs = "duration_ms";
		public static final String text = "text";
		public static final String renderInfo = "render_info";
	}
	
	/**
	 * This type has the same shape as SubtitleColumns: it is an interface, table name and URI
	 * segment are the same, and it has a drop statement and links by project_id and interval_id.
	 */
	public interface EffectColumns extends BaseColumns {
		public static final String tableName = "effects";
		public static final String contentPath = "effects";
		public static final Uri contentUri = Uri.withAppendedPath(baseUri,
				contentPath);
		
		/**
		 * This is the same IF EXISTS drop pattern as in SubtitleColumns. It names only the effects
		 * table.
		 */
		public static final String dropTableSql= "DROP TABLE IF EXISTS " + tableName;
		
		public static final String projectId = "project_id";
		public static final String intervalId= "interval_id";
		public static final String effectName = "effect_name";
		public static final String start = "start";
		public static final String duration = "duration";
		/**
		 * The extra column's content and format are not fixed anywhere in this contract.
		 */
		public static final String extra = "extra";
	}

	/**
	 * Unlike the two interfaces above, this one declares no dropTableSql. Its table name and URI
	 * segment are both "intervals".
	 */
	public interface IntervalColumns extends BaseColumns {
		public static final String tableName = "intervals";
		public static final String contentPath = "intervals";		
		public static final Uri contentUri = Uri.withAppendedPath(baseUri,
				contentPath);
		
		/** foreign key project.id */
		public static final String projectId = "project_id";
		public static final String path = "path";
		public static final String uri = "uri";
		public static final String intervalType = "interval_type";
		/**
		 * Stored names keep the original_ prefix and ms suffix exactly as written. Code reading a
		 * cursor must use these constants rather than retyped strings.
		 */
		public static final String originalStartMs = "original_start_ms";
		public static final String originalDurationMs = "original_duration_ms";
		/**
		 * The clip start and duration exist in both millisecond-named columns and
		 * microsecond-named columns. Nothing in this contract derives one pair from the other, so
		 * a writer that changes one pair leaves the other as it was.
		 */
		public static final String clipStartTimeMs = "clip_start_time_ms";
		public static final String clipDurationMs = "clip_duration_ms";
		public static final String clipStartUs = "clip_start_us";
		public static final String clipDurationUs = "clip_duration_us";
		
		
		//for audio
		public static final String speed = "speed";
		public static final String volume = "volume";
		/**
		 * Only the names of volume and bit_rate are declared here. Their SQL types and ranges come
		 * from wherever the intervals table is created.
		 */
		public static final String bitRate = "bit_rate";
		
		//for video
		public static final String fps = "fps";
	}
	
	/**
	 * Unlike the interfaces above, this is a class that implements BaseColumns, which makes _ID
	 * available through the class. It is the one type in this file that builds its own CREATE
	 * TABLE text.
	 */
	public static class IddEventColumns implements BaseColumns {
		public static final String tableName = "idd_event";
		public static final String contentPath = "idd_event";
		/**
		 * This MIME type is a plain constant with the same value in each class below. Nothing in
		 * this class attaches it to a URI.
		 */
		public static final String mimeType = "application/json";
		public static final Uri contentUri = Uri.withAppendedPath(baseUri,
				contentPath);
				
		/*for IDD Event*/
		public static final String projectCount = "project_count";
		public static final String trackType = "track_type";
		public static final String metronomePoint = "metronome_point";
		public static final String wiredMic = "wired_mic";
		public static final String countFreeTrial = "count_free_trial";
		public static final String countBasicPlan = "count_basic_plan";
		public static final String countDataCharge = "count_data_charge";
		public static final String fileList = "file_list";
		public static final String exportCount = "export_count";
		public static final String helpContent = "help_content";
		public static final String studioTuning = "studio_tuning";
		public static final String date = "date";
		
		/**
		 * These two combined reverb counters are created by getCreateTableSql and are also the
		 * only columns that addReverbColumns adds to an older table.
		 */
		public static final String mixingReverbTabOpenedCount = "mixing_reverb_tab_opened_count";
		public static final String mixingReverbExportedCount = "mixing_reverb_exported_count";
		/**
		 * From this point many counters come in audio and video pairs. Each member of a pair is
		 * its own column with its own default of zero.
		 */
		public static final String projectAudioCount = "project_audio_count";
		public static final String projectVideoCount = "project_video_count";
		public static final String exportAudioCount = "export_audio_count";
		public static final String exportVideoCount = "export_video_count";
		
		public static final String studioTuningClickAudioCount = "studio_tuning_click_audio_count";
		public static final String studioTuningClickVideoCount = "studio_tuning_click_video_count";

		public static final String mixingReverbTabOpenedAudioCount = "mixing_reverb_tab_opened_audio_count";
		public static final String mixingReverbTabOpenedVideoCount = "mixing_reverb_tab_opened_video_count";

		public static final String mixingReverbExportedAudioCount = "mixing_reverb_exported_audio_count";
		public static final String mixingReverbExportedVideoCount = "mixing_reverb_exported_video_count";

		public static final String videoReRecordCount= "video_re_record_count";
		public static final String tutorialProjectOpenCount = "tutorial_project_open_count";

		public static final String studioTuningCancelShowCount = "studio_tuning_cancel_show_count";
		public static final String studioTuningCancelClickCount = "studio_tuning_cancel_click_count";

		public static final String projectBackedUpCount = "project_backed_up_count";
		public static final String projectRestoredCount = "project_restored_count";


		/**
		 * The EQ, compressor and pitch tab-open counters follow the same audio and video pairing
		 * as the reverb counters above.
		 */
		public static final String mixingEqTabOpenedAudioCount = "mixing_eq_tab_opened_audio_count";
		public static final String mixingEqTabOpenedVideoCount = "mixing_eq_tab_opened_video_count";

		public static final String mixingCompTabOpenedAudioCount = "mixing_comp_tab_opened_audio_count";
		public static final String mixingCompTabOpenedVideoCount = "mixing_comp_tab_opened_video_count";

		public static final String mixingPitchTabOpenedAudioCount = "mixing_pitch_tab_opened_audio_count";
		public static final String mixingPitchTabOpenedVideoCount = "mixing_pitch_tab_opened_video_count";


		/**
		 * The export counters for EQ, compressor and pitch mirror the tab-open counters, with one
		 * column per effect and media kind.
		 */
		public static final String mixingEqExportedAudioCount = "mixing_eq_exported_audio_count";
		public static final String mixingEqExportedVideoCount = "mixing_eq_exported_video_count";

		public static final String mixingCompExportedAudioCount = "mixing_comp_exported_audio_count";
		public static final String mixingCompExportedVideoCount = "mixing_comp_exported_video_count";

		public static final String mixingPitchExportedAudioCount = "mixing_pitch_exported_audio_count";
		public static final String mixingPitchExportedVideoCount = "mixing_pitch_exported_video_count";

		/*for IDD Event*/
		public static final String unavailableDialogShowCount = "unavailable_dialog_show_count";
		/**
		 * Like the counters above, every counter from here to the end of the list is created as
		 * INTEGER DEFAULT 0 by getCreateTableSql.
		 */
		public static final String dataBrokenDialogShowCount = "data_broken_dialog_show_count";
		public static final String projectDuplicateClickCount = "project_duplicate_click_count";
		public static final String projectSelectClickCount = "project_select_click_count";
		public static final String audioCutClickCount = "audio_cut_click_count";
		public static final String audioCopyClickCount = "audio_copy_click_count";
		public static final String audioPasteClickCount = "audio_paste_click_count";
		public static final String audioTrackMoveCount = "audio_track_move_count";
		public static final String audioTakeMoveCount = "audio_take_move_count";
		public static final String audioCompingCount = "audio_comping_count";
		public static final String audioTrackOrderSwapCount = "audio_track_order_swap_count";
		public static final String audioTrackTrimCount = "audio_track_trim_count";
		public static final String audioTakeTrimCount = "audio_take_trim_count";
		public static final String videoMovieTrimCount = "video_movie_trim_count";
		public static final String videoCaptionTrimCount = "video_caption_trim_count";
		public static final String videoCaptionAddCount = "video_caption_add_count";
		public static final String videoCaptionLayerAddCount = "video_caption_layer_add_count";
		public static final String videoCaptionSplitClickCount = "video_caption_split_click_count";
		public static final String videoCaptionCopyClickCount = "video_caption_copy_click_count";
		public static final String videoCaptionDeleteClickCount = "video_caption_delete_click_count";
		public static final String videoCaptionMoveCount = "video_caption_move_count";
		public static final String videoCaptionEditTextCount = "video_caption_edit_text_count";
		public static final String audioUndoRedoClickCount = "audio_undo_redo_click_count";
		public static final String videoUndoRedoClickCount = "video_undo_redo_click_count";
		public static final String audioMoveLeftRightClickCount = "audio_move_left_right_click_count";
		public static final String videoMoveLeftRightClickCount = "video_move_left_right_click_count";
		public static final String videoImportClickCount = "video_import_click_count";
		public static final String videoImportReplaceClickCount = "video_import_replace_click_count";
		public static final String exportTrackSelectionUpdateCount = "export_track_selection_update_count";
		public static final String hideTracksUpdateCount = "hide_tracks_update_count";
		public static final String trackNameChangeCount = "track_name_change_count";
		/**
		 * This is the last counter, and it also ends the column list in getCreateTableSql. Any new
		 * column must be added to that statement as well.
		 */
		public static final String trackDuplicateClickCount = "track_duplicate_click_count";
		
				
		/**
		 * This method returns the full CREATE TABLE statement and builds the string again on each
		 * call. With no parameters, the text is the same every time. The _id column
		 * autoincrements. Every counter defaults to 0, so an insert that sets only date yields a
		 * row whose counters are all zero. The date column is NOT NULL with no default, so an
		 * insert that omits it fails the constraint. Plain CREATE TABLE, without IF NOT EXISTS,
		 * fails if the table already exists.
		 */
		public static String getCreateTableSql() {
			// Every column fragment ends with a comma except the last, which is followed directly
			// by ");". A new column added at the end needs a comma added to the line before it.
			// LONG is not one of SQLite's named types, and by SQLite's affinity rules it gives
			// date NUMERIC affinity, which still stores whole numbers as integers.
			String createSql = "CREATE TABLE "
					+ tableName
					+ " (" + BaseColumns._ID 	
					+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
					
					+ projectCount + "  INTEGER DEFAULT 0,"
					+ trackType + "  INTEGER DEFAULT 0,"
					+ metronomePoint + "  INTEGER DEFAULT 0,"
					+ wiredMic + "  INTEGER DEFAULT 0,"
					+ countFreeTrial + "  INTEGER DEFAULT 0,"
					+ countBasicPlan + "  INTEGER DEFAULT 0,"
					+ countDataCharge + "  INTEGER DEFAULT 0,"
					+ fileList + "  INTEGER DEFAULT 0,"
					+ exportCount + "  INTEGER DEFAULT 0,"
					
					+ helpContent + " INTEGER DEFAULT 0,"
					+ studioTuning + " INTEGER DEFAULT 0,"
					
					+ date + " LONG NOT NULL,"
							
					+ mixingReverbTabOpenedCount + " INTEGER DEFAULT 0,"
					+ mixingReverbExportedCount + " INTEGER DEFAULT 0,"
						
					+ projectAudioCount + " INTEGER DEFAULT 0,"
					+ projectVideoCount + " INTEGER DEFAULT 0,"
					+ exportAudioCount + " INTEGER DEFAULT 0,"
					+ exportVideoCount + " INTEGER DEFAULT 0,"
					+ studioTuningClickAudioCount + " INTEGER DEFAULT 0,"
					+ studioTuningClickVideoCount + " INTEGER DEFAULT 0,"
					
					+ mixingReverbTabOpenedAudioCount + " INTEGER DEFAULT 0,"
					+ mixingReverbTabOpenedVideoCount + " INTEGER DEFAULT 0,"
					
					+ mixingReverbExportedAudioCount + " INTEGER DEFAULT 0,"
					+ mixingReverbExportedVideoCount + " INTEGER DEFAULT 0,"
					
					+ videoReRecordCount + " INTEGER DEFAULT 0,"
					+ tutorialProjectOpenCount + " INTEGER DEFAULT 0,"

					+ studioTuningCancelShowCount + " INTEGER DEFAULT 0,"
					+ studioTuningCancelClickCount + " INTEGER DEFAULT 0,"

					+ projectBackedUpCount + " INTEGER DEFAULT 0,"
					+ projectRestoredCount + " INTEGER DEFAULT 0,"


					+ mixingEqTabOpenedAudioCount + " INTEGER DEFAULT 0,"
					+ mixingEqTabOpenedVideoCount + " INTEGER DEFAULT 0,"

					+ mixingCompTabOpenedAudioCount + " INTEGER DEFAULT 0,"
					+ mixingCompTabOpenedVideoCount + " INTEGER DEFAULT 0,"

					+ mixingPitchTabOpenedAudioCount + " INTEGER DEFAULT 0,"
					+ mixingPitchTabOpenedVideoCount + " INTEGER DEFAULT 0,"


					+ mixingEqExportedAudioCount + " INTEGER DEFAULT 0,"
					+ mixingEqExportedVideoCount + " INTEGER DEFAULT 0,"

					+ mixingCompExportedAudioCount + " INTEGER DEFAULT 0,"
					+ mixingCompExportedVideoCount + " INTEGER DEFAULT 0,"

					+ mixingPitchExportedAudioCount + " INTEGER DEFAULT 0,"
					+ mixingPitchExportedVideoCount + " INTEGER DEFAULT 0,"


					+ unavailableDialogShowCount + " INTEGER DEFAULT 0,"
					+ dataBrokenDialogShowCount + " INTEGER DEFAULT 0,"
					+ projectDuplicateClickCount + " INTEGER DEFAULT 0,"
					+ projectSelectClickCount + " INTEGER DEFAULT 0,"
					+ audioCutClickCount + " INTEGER DEFAULT 0,"
					+ audioCopyClickCount + " INTEGER DEFAULT 0,"
					+ audioPasteClickCount + " INTEGER DEFAULT 0,"
					+ audioTrackMoveCount + " INTEGER DEFAULT 0,"
					+ audioTakeMoveCount + " INTEGER DEFAULT 0,"
					+ audioCompingCount + " INTEGER DEFAULT 0,"
					+ audioTrackOrderSwapCount + " INTEGER DEFAULT 0,"
					+ audioTrackTrimCount + " INTEGER DEFAULT 0,"
					+ audioTakeTrimCount + " INTEGER DEFAULT 0,"
					+ videoMovieTrimCount + " INTEGER DEFAULT 0,"
					+ videoCaptionTrimCount + " INTEGER DEFAULT 0,"
					+ videoCaptionAddCount + " INTEGER DEFAULT 0,"
					+ videoCaptionLayerAddCount + " INTEGER DEFAULT 0,"
					+ videoCaptionSplitClickCount + " INTEGER DEFAULT 0,"
					+ videoCaptionCopyClickCount + " INTEGER DEFAULT 0,"
					+ videoCaptionDeleteClickCount + " INTEGER DEFAULT 0,"
					+ videoCaptionMoveCount + " INTEGER DEFAULT 0,"
					+ videoCaptionEditTextCount + " INTEGER DEFAULT 0,"
					+ audioUndoRedoClickCount + " INTEGER DEFAULT 0,"
					+ videoUndoRedoClickCount + " INTEGER DEFAULT 0,"
					+ audioMoveLeftRightClickCount + " INTEGER DEFAULT 0,"
					+ videoMoveLeftRightClickCount + " INTEGER DEFAULT 0,"
					+ videoImportClickCount + " INTEGER DEFAULT 0,"
					+ videoImportReplaceClickCount + " INTEGER DEFAULT 0,"
					+ exportTrackSelectionUpdateCount + " INTEGER DEFAULT 0,"
					+ hideTracksUpdateCount + " INTEGER DEFAULT 0,"
					+ trackNameChangeCount + " INTEGER DEFAULT 0,"
					+ trackDuplicateClickCount + " INTEGER DEFAULT 0"
					
					+ ");";
			
			return createSql;
		}
		
		/**
		 * This method upgrades an existing table by adding the two combined reverb counters.
		 * Existing rows read 0 in both columns through their DEFAULT. The table must exist and
		 * must lack both columns, because SQLite rejects ADD COLUMN for a name already present,
		 * and execSQL then throws. A table made by getCreateTableSql already has these columns.
		 * Added columns go at the end of the column order, so a table upgraded this way and a
		 * fresh table differ in column positions, and readers should look up columns by name.
		 */
		public static void addReverbColumns(SQLiteDatabase db) {
			String sql = "ALTER TABLE "+ tableName + " ADD COLUMN "
					+  mixingReverbTabOpenedCount + " INTEGER DEFAULT 0;";
			// Each ALTER runs in its own execSQL call, because execSQL runs only one statement. If
			// the second call throws, the first column stays added unless the caller wraps both
			// calls in a transaction.
			db.execSQL(sql);
			sql = "ALTER TABLE "+ tableName + " ADD COLUMN "
					+ mixingReverbExportedCount + " INTEGER DEFAULT 0;";
			db.execSQL(sql);
		}
	}
	
	
	/**
	 * The SQL table is "region" and the URI segment is "regions". SQL must use tableName and URI
	 * matching must use contentPath, and swapping them breaks one side or the other.
	 */
	public static class RegionColumns implements BaseColumns {
		public static final String tableName = "region";
		public static final String contentPath = "regions";
		public static final String mimeType = "application/json";
		public static final Uri contentUri = Uri.withAppendedPath(baseUri,
				contentPath);

		/**
		 * The name track_id also appears in TakeColumns, and project_id appears in most tables
		 * here. Joins need table-qualified names.
		 */
		public static final String trackId = "track_id";
		public static final String projectId = "project_id";
		public static final String fileName = "file_name";
		public static final String startTime = "start_time";
		public static final String endTime = "end_time";
		public static final String minStartTime = "min_start_time";
		public static final String maxEndTime = "max_end_time";
		public static final String state = "state";
	}
	
		
	/**
	 * The SQL table is "metronome" and the URI segment is "metronomes". As with RegionColumns, the
	 * two must not be interchanged.
	 */
	public static class MetronomeColumns implements BaseColumns {
		public static final String tableName = "metronome";
		public static final String contentPath = "metronomes";
		public static final String mimeType = "application/json";
		public static final Uri contentUri = Uri.withAppendedPath(baseUri,
				contentPath);

		public static final String projectId = "project_id";
		public static final String metronomeState = "metronome_state";
		public static final String accentState = "accent_state";
		public static final String metronomeVolume = "metronome_volume";
		public static final String metronomeBeat = "metronome_beat";
		public static final String metronomeMode = "metronome_mode";
		public static final String metronomeCountIn = "metronome_count_in";
		/**
		 * The bpm value and its exists_point flag are separate columns. Nothing here links them.
		 */
		public static final String metronomeBpm = "metronome_bpm";
		public static final String metronomeBpmExistsPoint = "metronome_bpm_exists_point";
		
	}

	/**
	 * The SQL table uses snake_case ("studio_simulator_type") while the URI segment uses camelCase
	 * ("studioSimulatorTypes"). URI matching is case-sensitive, so the path must be written
	 * exactly as given here.
	 */
	public static class StudioSimulatorTypeColumns implements BaseColumns {
		public static final String tableName = "studio_simulator_type";
		public static final String contentPath = "studioSimulatorTypes";
		public static final String mimeType = "application/json";
		public static final Uri contentUri = Uri.withAppendedPath(baseUri,
				contentPath);
		
		/**
		 * Apart from the inherited _ID, this is the one column this type names.
		 */
		public static final String studioName = "studio_name";
	}
	
	/**
	 * This type follows the same naming split as StudioSimulatorTypeColumns: a snake_case table
	 * and a camelCase URI segment ("micSimulatorTypes").
	 */
	public static class MicSimulatorTypeColumns implements BaseColumns {
		public static final String tableName = "mic_simulator_type";
		public static final String contentPath = "micSimulatorTypes";
		public static final String mimeType = "application/json";
		public static final Uri contentUri = Uri.withAppendedPath(baseUri,
				contentPath);
		
		public static final String micName = "mic_name";
	}

	/**
	 * Here the table name and URI segment are the same string, "take_effect_area". A row names
	 * both a take and a region through take_id and region_id.
	 */
	public static class TakeEffectAreaColumns implements BaseColumns {
		public static final String tableName = "take_effect_area";
		public static final String contentPath = "take_effect_area";
		public static final String mimeType = "application/json";
		public static final Uri contentUri = Uri.withAppendedPath(baseUri,
				contentPath);
		
		public static final String takeId = "take_id";
		public static final String regionId = "region_id";
		public static final String startTime = "start_time";
		public static final String endTime = "end_time";
		public static final String createTime = "create_time";
		/**
		 * merge_count and the time columns are declared only by name here, and their types come
		 * from the table's creator.
		 */
		public static final String mergeCount = "merge_count";
	}
	
	/**
	 * The SQL table is "take" and the URI segment is "takes". A take row carries project_id,
	 * track_id and region_id, each as its own column.
	 */
	public static class TakeColumns implements BaseColumns {
		public static final String tableName = "take";
		public static final String contentPath = "takes";
		public static final String mimeType = "application/json";
		public static final Uri contentUri = Uri.withAppendedPath(baseUri,
				contentPath);
		
		public static final String takeName = "take_name";
		public static final String projectId = "project_id";
		public static final String trackId = "track_id";
		public static final String regionId = "region_id";
		/**
		 * The name order_no is shared with TrackColumns, so queries that join takes and tracks
		 * must qualify it.
		 */
		public static final String orderNo = "order_no";
		public static final String takeFile = "take_file";
		public static final String takeTime = "take_time";
		public static final String startTime = "start_time";
		public static final String trimmingFront = "trimming_front";
		public static final String trimmingBack = "trimming_back";
		public static final String takeVolume = "take_volume";
		public static final String muteState = "mute_state";
		public static final String createTime = "create_time";
		public static final String deviceModel = "device_model";
		public static final String deviceExclusive = "device_exclusive";
	}
	
	/**
	 * The SQL table is "track" and the URI segment is "tracks". Several processing features each
	 * get a *_state column and a matching *_date column, and nothing here keeps the two of a pair
	 * in step.
	 */
	public static class TrackColumns implements BaseColumns {
		public static final String tableName = "track";
		public static final String contentPath = "tracks";
		public static final String mimeType = "application/json";
		public static final Uri contentUri = Uri.withAppendedPath(baseUri,
				contentPath);
		
		public static final String projectId = "project_id";
		public static final String trackTypeId = "track_type_id";
		public static final String orderNo = "order_no";
		public static final String trackName = "track_name";
		public static final String artist = "artist";
		public static final String fileName = "file_name";
		public static final String duration = "duration";
		public static final String startTime = "start_time";
		public static final String trackVolume = "track_volume";
		public static final String muteState = "mute_state";
		/**
		 * The stored names mic_simulator_id and studio_simulator_id match the simulator-type
		 * tables only by naming. This contract declares no foreign key.
		 */
		public static final String micSimulatorId = "mic_simulator_id";
		public static final String studioSimulatorId = "studio_simulator_id";
		public static final String separationRequiredState = "separation_required_state";
	    public static final String noiseReductionState = "noise_reduction_state";
	    public static final String dereverbState = "dereverb_state";
	    public static final String micSimulatorState = "mic_simulator_state";
	    public static final String studioSimulatorState = "studio_simulator_state";
	    public static final String separationDate = "separation_date";
	    public static final String noiseReductionDate = "noise_reduction_date";
	    public static final String dereverbDate = "dereverb_date";
	    public static final String micSimulatorDate = "mic_simulator_date";
	    public static final String studioSimulatorDate = "studio_simulator_date";
		public static final String hidingStatus = "hiding_status";
		public static final String maxNumber = "max_number";
		public static final String maxGain = "max_gain";
		public static final String createTime = "create_time";	
		

		/**
		 * The names reverb1_on and reverb2_on also exist in ProjectColumns, and pitch_on also
		 * appears there. Reading both tables in one query needs qualified names or aliases.
		 */
		public static final String reverb1On = "reverb1_on";
		public static final String reverb1Volume = "reverb1_volume";
		public static final String reverb2On = "reverb2_on";
		public static final String reverb2Volume = "reverb2_volume";		

		public static final String studioTuningNum= "studio_tuning_num";
		public static final String compOn = "comp_on";
		public static final String compPreset = "comp_preset";
		public static final String equalizerOn = "equalizer_on";
		public static final String equalizerPreset = "equalizer_preset";
		public static final String pitchOn = "pitch_on";
		public static final String pitchDepth = "pitch_depth";
		public static final String pitchSpeed = "pitch_speed";		
	}
	
	/**
	 * The SQL table and URI segment are both "export_parameter". The column comp_preset shares its
	 * stored name with TrackColumns.compPreset.
	 */
	public static class ExportParameterColumns implements BaseColumns {
		public static final String tableName = "export_parameter";
		public static final String contentPath = "export_parameter";
		public static final String mimeType = "application/json";
		public static final Uri contentUri = Uri.withAppendedPath(baseUri,
				contentPath);
		
		public static final String projectId = "project_id";
		public static final String outputType = "output_type";
		public static final String channelType = "channel_type";
		public static final String fileType = "file_type";
		public static final String bitType = "bit_type";
		
		public static final String gainProcess = "gain_process";
		public static final String compPreset = "comp_preset";
		public static final String compRelease = "comp_release";
	}
	
	
	
	/**
	 * The SQL table is "project" and the URI segment is "projects". Other tables point at project
	 * rows through their own project_id columns, which this contract declares only by name.
	 */
	public static class ProjectColumns implements BaseColumns {
		public static final String tableName = "project";
		public static final String contentPath = "projects";
		public static final String mimeType = "application/json";
		public static final Uri contentUri = Uri.withAppendedPath(baseUri,
				contentPath);
		
		public static final String projectName = "project_name";
		public static final String type = "type";
		public static final String trackCount = "track_count";
		public static final String tempo = "tempo";
		public static final String createDate = "create_date";
		public static final String updateDate = "update_date";
		public static final String monitoringEnabled = "monitoring_enabled";
		public static final String monitoringVolume = "monitoring_volume";
		public static final String monitoringEqualizer = "monitoring_equalizer";
		public static final String monitoringReverb = "monitoring_reverb";
		public static final String monitoringReverbVolume = "monitoring_reverb_volume";
		public static final String flag = "flag";
		public static final String createTime = "create_time";
		public static final String scale = "scale";
		public static final String ruler = "ruler";
		/**
		 * This name and value keep the exact spelling "maxtrack_dialog_donotshow". SQL matches
		 * column names by their exact string.
		 */
		public static final String maxtrackDialogDonotshow = "maxtrack_dialog_donotshow";
		public static final String reverb1Type = "reverb1_type";
		public static final String reverb1On = "reverb1_on";
		public static final String reverb2Type = "reverb2_type";
		public static final String reverb2On = "reverb2_on";
		public static final String extendField = "extend_field";
		public static final String aspectRatio = "aspect_ratio";
		public static final String recordCamera = "record_camera";
		public static final String videoGaptime = "video_gaptime";
		public static final String recordFpsFront = "record_fps_front";
		public static final String recordFpsRear = "record_fps_rear";
		public static final String recordBitrate = "record_bitrate";
		/**
		 * The constant name and its value both read "recoding". Renaming the value here alone
		 * would stop it matching the column in tables already created.
		 */
		public static final String recodingScale = "recoding_scale";
		public static final String transferStatus = "transfer_status";
		/**
		 * The stored names musicpro_id and musicpro_exclusive are used exactly as written.
		 * TakeColumns has a separate device_exclusive column.
		 */
		public static final String musicproId = "musicpro_id";
		public static final String musicproExclusive = "musicpro_exclusive";
		public static final String pitchOn = "pitch_on";
		public static final String pitchKey = "pitch_key";
		public static final String pitchScale= "pitch_scale";
		public static final String pitchFreq = "pitch_freq";
	}
	
	
}
