/*
 * Holds the settings of one track, its takes and its take groups, and answers whether a mixdown or
 * a high-quality pass applies. Many fields serve two names: the column-named accessors near the
 * end read and write the same fields as the others. For example, getOrder shares tempo with
 * getTempo, getName shares songTitle with getSongTitle, and rank, offset and tempoMode are shared
 * the same way. The takes and groups lists are transient and filled through setTakes and
 * setGroups, and clone rebuilds both so a copy can be edited apart from the original.
 * updateTempoMode changes the field at once and writes the mute state through ProjectStore on
 * TaskExecutor.
 */
package jp.co.draratro.mc.musicpro.data;

import androidx.annotation.NonNull;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.co.draratro.mc.musicpro.service.HighQualityService;
import jp.co.draratro.mc.musicpro.setting.OnOffFlag;
import jp.co.draratro.mc.musicpro.setting.OnOffOption;
import jp.co.draratro.mc.musicpro.setting.TrackType2;
import jp.co.draratro.mc.musicpro.util.AppUtils;
import jp.co.draratro.mc.musicpro.util.LibraryUtils;
import jp.co.draratro.mc.musicpro.util.LogUtils;
import jp.co.draratro.mc.musicpro.util.TaskExecutor;

public class Project extends MediaItem implements Cloneable {

	/** タイトル */
	private String songTitle;
	/**
	 * Besides the tempo, this field is the order number: getOrder and setOrder read and write it.
	 */
	private int tempo;
	/** 調 */
	private int key;
	/**
	 * key, octave and pitchShift are not set by the constructor and stay 0 until their setters
	 * run.
	 */
	private int octave;
	private int pitchShift;
	/**
	 * Also the mute state: setMuteState writes it, and isTempoOn compares it with OnOffFlag.ON,
	 * which makes isAllTakesOn return true.
	 */
	private int tempoMode;
	private String genre;
	private String artist;
	private String album;
	private String lyricist;
	private String composer;
	private String arranger;
	/**
	 * Compared with TrackType2 ids by the is...Track checks; getTrackTypeId and setTrackTypeId use
	 * the same field.
	 */
	private int trackType;
	private int numerator;
	private int denominator;
	/**
	 * Also the duration (setDuration), so getTotalPosition adds it to the start kept in rank.
	 */
	private int offset;
	private int lastBar;
	private int sectionCount;
	private int partCount;
	private boolean hidden;
	/** 難易度 */
	private int difficulty;
	/** 再生速度 */
	private float playbackRate;
	/**
	 * Read again as the send level by getSendLevel, and accentLevel likewise as the send mode.
	 */
	private float volume;
	private int accentLevel;
	private float balance;
	private int rhythm;
	/**
	 * startPos and endPos double as the comp on flag and the comp preset (getCompOn,
	 * getCompPreset, setCompPreset).
	 */
	private int startPos;
	private int endPos;
	private int chordCount;
	private int noteCount;
	/**
	 * lyricCount, gain and pan are overwritten by setTuneMode, setTuneTarget and setTuneSpeed.
	 */
	private int lyricCount;
	private float gain;
	private float pan;
	private long updatedAt;
	private String remark;

	private boolean pinned;

	private boolean muted;
	private boolean locked;

	/**
	 * Starts as an empty list, so getTakes returns null only after setTakes passes null; being
	 * transient, Java serialization and Gson skip it.
	 */
	private transient CopyOnWriteArrayList<Take> takes = new CopyOnWriteArrayList<>();
	/**
	 * Unlike takes, starts as null; clone treats null as no groups and gives the copy an empty
	 * list.
	 */
	private transient CopyOnWriteArrayList<TakeGroup> groups;

	/** バー数 */
	private int barCount;

	/** ループ */
	private boolean loop;

	/**
	 * 0 counts as not set; isStartBarSet also treats -1 and 4 as not set.
	 */
	private int startBar = 0;

	/**
	 * The slot is stored in index, so getSlot, getId and getTrackId all return it. Velocity
	 * arrives as a float and is truncated, e.g. 0.9 becomes 0. Fields with no parameter, such as
	 * numerator, denominator, barCount, loop and remark, keep their defaults.
	 */
	public Project(int slot, int kind, int tempo, int trackType, String songTitle, String title, String composer,
				   float velocity, int tempoMode, int offset, int rank, int lastBar, int sectionCount, String genre, String artist,
				   String album, String lyricist, String arranger, int hidden, int difficulty, float playbackRate,
				   float volume, int accentLevel, float balance, int rhythm, int partCount, int startPos, int endPos,
				   int chordCount, int noteCount, int lyricCount, float gain, float pan) {
		this.kind = kind;
		this.index = slot;
		this.tempo = tempo;
		this.trackType = trackType;
		this.songTitle = songTitle;
		this.title = title;
		this.composer = composer;
		this.velocity = (int) velocity;
		this.tempoMode = tempoMode;
		this.offset = offset;
		this.rank = rank;
		this.lastBar = lastBar;
		this.sectionCount = sectionCount;
		this.genre = genre;
		this.artist = artist;
		this.album = album;
		this.lyricist = lyricist;
		this.arranger = arranger;
		// Any positive value hides the track; 0 and negative values show it.
		this.hidden = hidden > 0 ? true : false;
		this.difficulty = difficulty;
		this.playbackRate = playbackRate;
		this.volume = volume;
		this.accentLevel = accentLevel;
		this.balance = balance;
		this.rhythm = rhythm;
		this.partCount = partCount;
		this.startPos = startPos;
		this.endPos = endPos;
		this.chordCount = chordCount;
		this.noteCount = noteCount;
		this.lyricCount = lyricCount;
		this.gain = gain;
		this.pan = pan;
	}

	/** 再生速度 */
	public float getPlaybackRate() {
		return playbackRate;
	}

	/** 再生速度 */
	public void setPlaybackRate(float playbackRate) {
		this.playbackRate = playbackRate;
	}

	/** ボリューム */
	public float getVolume() {
		return volume;
	}

	/** ボリューム */
	public void setVolume(float volume) {
		this.volume = volume;
	}

	/** アクセントレベル */
	public int getAccentLevel() {
		return accentLevel;
	}

	/** アクセントレベル */
	public void setAccentLevel(int accentLevel) {
		this.accentLevel = accentLevel;
	}

	/** バランス */
	public float getBalance() {
		return balance;
	}

	/** バランス */
	public void setBalance(float balance) {
		this.balance = balance;
	}

	/** リズム */
	public int getRhythm() {
		return rhythm;
	}

	/** リズム */
	public void setRhythm(int rhythm) {
		this.rhythm = rhythm;
	}

	/** 難易度 */
	public int getDifficulty() {
		return difficulty;
	}

	/** 難易度 */
	public void setDifficulty(int difficulty) {
		this.difficulty = difficulty;
	}

	/** スロット */
	public int getSlot() {
		return index;
	}

	/** タイトル */
	public String getSongTitle() {
		return songTitle;
	}

	/** テンポ */
	public int getTempo() {
		return tempo;
	}

	/** キー */
	public int getKey() {
		return key;
	}

	/** オクターブ */
	public int getOctave() {
		return octave;
	}

	/** 移調 */
	public int getPitchShift() {
		return pitchShift;
	}

	/** テンポモード */
	public int getTempoMode() {
		return tempoMode;
	}

	/** ジャンル */
	public String getGenre() {
		return genre;
	}

	/** アーティスト */
	public String getArtist() {
		return artist;
	}

	/** Album */
	public String getAlbum() {
		return album;
	}

	/** 作詞者 */
	public String getLyricist() {
		return lyricist;
	}

	/** 作曲者 */
	public String getComposer() {
		return composer;
	}

	/** 編曲者 */
	public String getArranger() {
		return arranger;
	}

	/** 分子 */
	public int getNumerator() {
		return numerator;
	}

	/** 分母 */
	public int getDenominator() {
		return denominator;
	}

	/** オフセット */
	public int getOffset() {
		return offset;
	}

	/** 最終バー */
	public int getLastBar() {
		return lastBar;
	}

	/** 項目数 */
	public int getSectionCount() {
		return sectionCount;
	}

	/** パート数 */
	public int getPartCount() {
		return partCount;
	}

	/** パート数 */
	public void setPartCount(int partCount) {
		this.partCount = partCount;
	}

	/** 開始位置 */
	public int getStartPosition() {
		return startPos;
	}

	/** 開始位置 */
	public void setStartPosition(int startPos) {
		this.startPos = startPos;
	}

	/** 終了位置 */
	public int getEndPosition() {
		return endPos;
	}

	/** 終了位置 */
	public void setEndPosition(int endPos) {
		this.endPos = endPos;
	}

	public int getChordCount() {
		return chordCount;
	}

	public void setChordCount(int chordCount) {
		this.chordCount = chordCount;
	}

	public int getNoteCount() {
		return noteCount;
	}

	public void setNoteCount(int noteCount) {
		this.noteCount = noteCount;
	}

	public int getLyricCount() {
		return lyricCount;
	}

	public void setLyricCount(int lyricCount) {
		this.lyricCount = lyricCount;
	}

	public float getGain() {
		return gain;
	}

	public void setGain(float gain) {
		this.gain = gain;
	}

	public float getPan() {
		return pan;
	}

	public void setPan(float pan) {
		this.pan = pan;
	}

	/** いずれかの項目がONか */
	public boolean isOnPreset() {
		// True when any of genre, artist, album, lyricist or arranger holds the ON text; composer
		// is not checked, and a null field just fails its comparison.
		return OnOffOption.ON.getText().equals(getGenre()) || OnOffOption.ON.getText().equals(getArtist())
				|| OnOffOption.ON.getText().equals(getAlbum()) || OnOffOption.ON.getText().equals(getLyricist())
				|| OnOffOption.ON.getText().equals(getArranger());
	}

	/** バー数 */
	public int getBarCount() {
		return barCount;
	}

	/** ループ */
	public boolean isLoop() {
		return loop;
	}

	public int getStartBar() {
		return startBar;
	}

	/** タイトル */
	public void setSongTitle(String songTitle) {
		this.songTitle = songTitle;
	}

	/** テンポ */
	public void setTempo(int tempo) {
		this.tempo = tempo;
	}

	/** キー */
	public void setKey(int key) {
		this.key = key;
	}

	/** オクターブ */
	public void setOctave(int octave) {
		this.octave = octave;
	}

	/** 移調 */
	public void setPitchShift(int pitchShift) {
		this.pitchShift = pitchShift;
	}

	/** テンポモード */
	public void setTempoMode(int tempoMode) {
		this.tempoMode = tempoMode;
	}

	/** ジャンル */
	public void setGenre(String genre) {
		this.genre = genre;
	}

	/** アーティスト */
	public void setArtist(String artist) {
		this.artist = artist;
	}

	/** Album */
	public void setAlbum(String album) {
		this.album = album;
	}

	/** 作詞者 */
	public void setLyricist(String lyricist) {
		this.lyricist = lyricist;
	}

	/** 編曲者 */
	public void setArranger(String arranger) {
		this.arranger = arranger;
	}

	/** 分子 */
	public void setNumerator(int numerator) {
		this.numerator = numerator;
	}

	/** 分母 */
	public void setDenominator(int denominator) {
		this.denominator = denominator;
	}

	/** オフセット */
	public void setOffset(int offset) {
		this.offset = offset;
	}

	/** 最終バー */
	public void setLastBar(int lastBar) {
		this.lastBar = lastBar;
	}

	/** 項目数 */
	public void setSectionCount(int sectionCount) {
		this.sectionCount = sectionCount;
	}

	/** バー数 */
	public void setBarCount(int barCount) {
		this.barCount = barCount;
	}

	/** ループ */
	public void setLoop(boolean loop) {
		this.loop = loop;
	}

	public void setStartBar(int startBar) {
		this.startBar = startBar;
	}

	public boolean isStartBarSet() {
		// For example, startBar 8 gives true, while -1, 0 (the default) and 4 give false.
		return !(getStartBar() == -1 || getStartBar() == 0 || getStartBar() == 4);
	}

	/**
	 * rank + offset
	 */
	public int getTotalPosition() {
		// With 1000 in rank as the start and 500 in offset as the duration, the result is 1500.
		return rank + offset;
	}

	/**
	 * タイトルと区切り文字
	 */
	public String getDescriptionPrefix() {
		// A null songTitle gives the text "null, ".
		StringBuilder sbPrefix = new StringBuilder();
		sbPrefix.append(getSongTitle() + ", ");
		return sbPrefix.toString();
	}

	/** タイトル */
	@Override
	public void setTitle(String title) {
		this.title = title;
	}

	@Override
	public int getKind() {
		return kind;
	}

	/** 備考 */
	public String getRemark() {
		return remark;
	}

	/** 更新日時 */
	public long getUpdatedAt() {
		return updatedAt;
	}

	/** ロック */
	public boolean isLocked() {
		return locked;
	}

	/** ピン留め */
	public boolean isPinned() {
		return pinned;
	}

	/** 区間 */
	public CopyOnWriteArrayList<Take> getTakes() {
		return takes;
	}

	/** グループ */
	public CopyOnWriteArrayList<TakeGroup> getGroups() {
		return groups;
	}

	/** ミックスダウンが必要か */
	public boolean needsMixdown() {
		// True only when no ON preset is set, at least one take exists, the track is not orchestra
		// and isAllTakesOn is false, meaning tempoMode is not ON and some take is off.
		return !isOnPreset() && !getTakes().isEmpty() && getTakes().size() > 0
				&& getTrackType() != TrackType2.TRACK_TYPE_ORCHESTRA.getId() && !isAllTakesOn();
	}

	/** ハイクオリティー化の対象か */
	public boolean isHighQualityEligible() {
		// False for orchestra, hidden or preset tracks, and while HighQualityService is already
		// running this track.
		return getTrackType() != TrackType2.TRACK_TYPE_ORCHESTRA.getId() && !isHidden() && !isOnPreset()
				&& !HighQualityService.isTrackRunning(this);

	}

	/** トラック種別 */
	public int getTrackType() {
		return trackType;
	}

	/** 全テイクがオンか */
	public boolean isAllTakesOn() {
		// tempoMode ON returns true without looking at the takes.
		if (isTempoOn()) {
			return true;
		}
		List<Take> takes = getTakes();
		// A null or empty list also yields true, and a single take whose state is not ON yields
		// false.
		if (takes != null) {
			for (Take take : takes) {
				if (!take.isOn()) {
					return false;
				}
			}
		}
		return true;
	}

	/** テンポオンか */
	public boolean isTempoOn() {
		return tempoMode == OnOffFlag.ON.getValue();
	}

	/** トラック種別 */
	public void setTrackType(int trackType) {
		this.trackType = trackType;
	}

	/** ピン留め */
	public void setPinned(boolean pinned) {
		this.pinned = pinned;
	}

	/** ミュート */
	public boolean isMuted() {
		return muted;
	}

	/** ミュート */
	public void setMuted(boolean muted) {
		this.muted = muted;
	}

	/** ボーカルトラック */
	public boolean isVocalTrack() {
		return TrackType2.TRACK_TYPE_VOCAL.getId() == trackType;
	}

	/** ギタートラック */
	public boolean isGuitarTrack() {
		return TrackType2.TRACK_TYPE_GUITAR.getId() == trackType;
	}

	/** トラックのミュート更新 */
	public void updateTempoMode(OnOffFlag tempoMode) {
		// The field changes at once on the calling thread. The store is looked up here, but
		// writing the value with this track's index runs later on TaskExecutor, so readers of the
		// store may briefly see the old state.
		setTempoMode(tempoMode.getValue());
		ProjectStore store = ProjectStore.getInstance(AppUtils.getAppContext());
		TaskExecutor.getInstance().execute(() -> {
			store.setTrackMuteState(tempoMode.getValue(), getIndex());
		});
	}

	/** ロック */
	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	/** 区間 */
	public void setTakes(CopyOnWriteArrayList<Take> takes) {
		this.takes = takes;
	}

	/** グループ */
	public void setGroups(CopyOnWriteArrayList<TakeGroup> groups) {
		this.groups = groups;
	}

	/** 更新日時 */
	public void setUpdatedAt(long updatedAt) {
		this.updatedAt = updatedAt;
	}

	/** 備考 */
	public void setRemark(String remark) {
		this.remark = remark;
	}

	public boolean isGuitarOrPianoTrack() {
		// True for the plain guitar or piano type only; the vocal-with-guitar and vocal-with-piano
		// types count under isVocalAccompanimentTrack instead.
		return TrackType2.TRACK_TYPE_GUITAR.getId() == trackType || TrackType2.TRACK_TYPE_PIANO.getId() == trackType;
	}

	public boolean isVocalAccompanimentTrack() {
		return TrackType2.TRACK_TYPE_VOCAL_GUITAR.getId() == trackType
				|| TrackType2.TRACK_TYPE_VOCAL_PIANO.getId() == trackType;
	}

	/** ピアノトラック */
	public boolean isPianoTrack() {
		return TrackType2.TRACK_TYPE_PIANO.getId() == trackType;
	}

	/** ボーカルギタートラック */
	public boolean isVocalGuitarTrack() {
		return TrackType2.TRACK_TYPE_VOCAL_GUITAR.getId() == trackType;
	}

	/** ボーカルピアノトラック */
	public boolean isVocalPianoTrack() {
		return TrackType2.TRACK_TYPE_VOCAL_PIANO.getId() == trackType;
	}

	/** オーケストラトラック */
	public boolean isOrchestra() {
		return getTrackType() == TrackType2.TRACK_TYPE_ORCHESTRA.getId();
	}

	public boolean isOffsetActive() {
		// The offset counts only when it is positive and the project is not hidden.
		return getOffset() > 0 && !isHidden();
	}

	public void sortTakes() {
		CopyOnWriteArrayList<Take> takes = getTakes();
		if (takes != null) {
			// Sorts in place by lane, highest first, e.g. lanes 1, 3, 2 become 3, 2, 1.
			Collections.sort(takes, (o1, o2) -> o2.getLane() - o1.getLane());
		}
	}

	@NonNull
    @Override
    public Project clone() {
        // super.clone copies every field shallowly, so the copy starts out sharing the original's
        // takes and groups lists; both are replaced below.
        Project cloned = null;
        try {
            // 標準のcloneを呼ぶ
            cloned = (Project) super.clone();

            // TakeGroupのリストを作成
            CopyOnWriteArrayList<TakeGroup> clonedGroups = new CopyOnWriteArrayList<>();
            if (groups != null) {
				// Each group is cloned together with its own takes and segments (TakeGroup.clone).
				for (TakeGroup group : groups) {
					TakeGroup clonedGroup = group.clone();
					clonedGroups.add(clonedGroup);
				}
			}
			cloned.setGroups(clonedGroups);

            // TakeGroup配下のTakeを取得
            CopyOnWriteArrayList<Take> clonedTakes = new CopyOnWriteArrayList<>();
            // Takes under the cloned groups go into the new list as the same objects, so in the
            // copy a grouped take is shared by its group and by getTakes.
            for (TakeGroup group : clonedGroups) {
                clonedTakes.addAll(group.getTakes());
            }

            // takesに残存があれば追加
            for (Take take : takes) {
                // Original takes whose id matches no grouped take are appended as clones.
                Take findTake = LibraryUtils.findTakeById(clonedTakes, take.getTakeId());
                if (findTake == null) {
                    // Added as a copy, so changes to it do not appear in the original project.
                    clonedTakes.add(take.clone());
                }
            }

            // 逆順ソート
            Collections.sort(clonedTakes, (o1, o2) -> o2.getTakeId() - o1.getTakeId());

            // The list set here is sorted by take id, highest first, e.g. 3, 7, 5 becomes 7, 5, 3.
            cloned.setTakes(clonedTakes);
		} catch (CloneNotSupportedException e) {
            // If cloning fails, the error is only logged. The result is null when super.clone
            // itself failed, and otherwise the partly built copy.
            LogUtils.error("error:" + e.getMessage());
		}
		return cloned;
	}

	/** ID (_id), as getId and getSlot */
	public int getTrackId() {
		return index;
	}

	/** プロジェクト (project_id), stored in kind */
	public int getProjectId() {
		return kind;
	}

	/**
	 * Writes kind, so getKind returns the project id as well.
	 */
	public void setProjectId(int projectId) {
		this.kind = projectId;
	}

	/** トラック種別 (track_type_id), as getTrackType */
	public int getTrackTypeId() {
		return trackType;
	}

	public void setTrackTypeId(int trackTypeId) {
		this.trackType = trackTypeId;
	}

	/** 順番 (order_no), stored in tempo */
	public int getOrder() {
		return tempo;
	}

	public void setOrder(int order) {
		this.tempo = order;
	}

	/** トラック名 (track_name), stored in songTitle */
	public String getName() {
		return songTitle;
	}

	/** ファイル名 (file_name), stored in title */
	public String getFileName() {
		return title;
	}

	/** ボリューム (track_volume), stored in velocity */
	public int getTrackVolume() {
		return velocity;
	}

	/** ミュート (mute_state), stored in tempoMode */
	public void setMuteState(int muteState) {
		this.tempoMode = muteState;
	}

	/** 長さ (duration), stored in offset */
	public void setDuration(int duration) {
		this.offset = duration;
	}

	/**
	 * Reads rank, the same value as getStartTime and getStart; setStart, setStartPos and
	 * setStartTime all write it.
	 */
	public int getPosition() {
		return rank;
	}

	public void setStart(int start) {
		this.rank = start;
	}

	public void setStartPos(int start) {
		this.rank = start;
	}

	/** 非表示 (hiding_status) */
	public boolean isHidden() {
		return hidden;
	}

	/**
	 * Changes isOffsetActive and isHighQualityEligible, both of which exclude hidden tracks.
	 */
	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	/** 最大番号 (max_number), stored in difficulty */
	public int getMaxNumber() {
		return difficulty;
	}

	/** コンプ (comp_on, comp_preset), as getStartPosition and getEndPosition */
	public int getCompOn() {
		return startPos;
	}

	public int getCompPreset() {
		return endPos;
	}

	/**
	 * Writes endPos, so getEndPosition changes too.
	 */
	public void setCompPreset(int endPos) {
		this.endPos = endPos;
	}

	/** リバーブ1 (reverb1_on, reverb1_volume), as getAccentLevel and getVolume */
	public int getSendMode() {
		return accentLevel;
	}

	public float getSendLevel() {
		return volume;
	}

	/** ピッチ (pitch_on, pitch_depth, pitch_speed), stored in lyricCount, gain and pan */
	public void setTuneMode(int tuneMode) {
		this.lyricCount = tuneMode;
	}

	public void setTuneTarget(int tuneTarget) {
		// The int target is widened into the float gain field.
		this.gain = tuneTarget;
	}

	public void setTuneSpeed(float tuneSpeed) {
		this.pan = tuneSpeed;
	}

	/** トラックモード (1 for orchestra tracks, 2 for the others; setType sets the same), kept in extra */
	public void setTrackMode(int trackMode) {
		this.extra = trackMode;
	}

	public void setType(int type) {
		this.extra = type;
	}

	/** トラックモード as the player reads it: 1 (orchestra) is played in stereo, the others in mono */
	public int getChannels() {
		return extra;
	}
}
