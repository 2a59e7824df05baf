/*
 * Applies audio parameter strings to the AudioManager at once and copies them into a content
 * provider after a delay. setParameters passes "key=value" straight through, then schedules
 * writeParamToDb on a single-thread scheduler. A newer call for the same key within 500 ms cancels
 * the pending write, so only the last value in a burst is stored. pendingTasks is guarded by its
 * own monitor and holds the latest future per key. writeParamToDb updates the row when one exists
 * for the feature and key, and otherwise inserts one.
 */
package jp.co.draratro.mc.musicpro.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;

import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import jp.co.draratro.mc.musicpro.MusicProApp;

public class AudioParamWriter {
	private static final String CONTENT_URI = "content://extaudio/info";
	private static final int DELAY_MS = 500;
	private final AudioManager audioManager;
	private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
	/**
	 * Each entry is replaced on the next call for its key and is not removed after the write runs.
	 */
	private final HashMap<String, ScheduledFuture<?>> pendingTasks = new HashMap<>();

	public AudioParamWriter(AudioManager audioManager) {
		this.audioManager = audioManager;
	}

	private void writeParamToDb(String param, String[] keyValue, String key, String value) {
		LogUtils.debug("setParameters to db:" + param);
		ContentResolver resolver = MusicProApp.getAppContext().getContentResolver();
		Uri uri = Uri.parse(CONTENT_URI);
		String[] whereArgs = {"music_creation", keyValue[0]};
		Cursor cursor = null;
		try {
			cursor = resolver.query(uri, null, "feature = ? and key_name = ?", whereArgs, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A query that throws or returns null skips the write completely, and nothing retries it.
		if (cursor == null) {
			return;
		}
		int count = cursor.getCount();
		ContentValues values = new ContentValues();
		values.put("feature", "music_creation");
		values.put("key_name", key);
		values.put("key_value", value);
		values.put("version", "1");
		// The match uses startsWith on the whole param, so "somc-monitoring-enable=1" gets
		// hal_sync "0". Every other key gets "1".
		if (param.startsWith("somc-monitoring-enable") || param.startsWith("somc-monitoring-reverb-enable")) {
			values.put("hal_sync", "0");
		} else {
			values.put("hal_sync", "1");
		}
		// Both the update and the insert run in the same scheduled task, so the row check and the
		// write for one key never overlap.
		if (count > 0) {
			Uri rowUri = Uri.parse(CONTENT_URI + "/1");
			int updateCount = 0;
			try {
				updateCount = resolver.update(rowUri, values, "feature = ? and key_name = ?", whereArgs);
			} catch (Exception e) {
				e.printStackTrace();
			}
			LogUtils.debug("update:" + updateCount);
		} else {
			Uri insertedUri = null;
			try {
				insertedUri = resolver.insert(uri, values);
			} catch (Exception e) {
				e.printStackTrace();
			}
			LogUtils.debug("insert:" + insertedUri);
		}
		cursor.close();
	}



	public String getParameters(String key) {
		return audioManager.getParameters(key);
	}

	public void setParameters(String param) {
		LogUtils.debug("ready setParameters to db:" + param);
		audioManager.setParameters(param);
		// Example: "a=b" stores key "a" and value "b". "a=b=c" stores value "b" and drops "c".
		// "a=" or "a" still reaches the AudioManager but is not stored, because the split yields
		// one element.
		String[] keyValue = param.split("=");
		if (keyValue.length < 2) {
			return;
		}
		String key = keyValue[0];
		String value = keyValue[1];
		synchronized (pendingTasks) {
			ScheduledFuture<?> previousFuture = pendingTasks.get(key);
			if (previousFuture != null) {
				// Cancelling with true may also interrupt a write that is already running for this
				// key.
				previousFuture.cancel(true);
			}
			ScheduledFuture<?> future = scheduler.schedule(() -> {
				writeParamToDb(param, keyValue, key, value);
			}, DELAY_MS, TimeUnit.MILLISECONDS);
			pendingTasks.put(key, future);
		}
	}
}
