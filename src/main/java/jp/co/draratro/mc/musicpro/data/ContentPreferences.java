/*
 * Keeps a handful of app-wide values (current project and list type, preferred counts, per-project
 * track position, high-quality sync count) in one private SharedPreferences file through a lazily
 * created singleton. Every getter and setter opens the file by name and does one read or one edit.
 * Each access is bracketed by StrictModeHelper.permitAllTemporarily and then
 * restorePoliciesOnMainThread, in that order. Setters use apply, so a new value is visible to
 * later reads in this process at once while the disk write runs in the background. The
 * high-quality sync count is stored together with the ProjectManager project ID it was written
 * under, and reading it checks that ID.
 */
package jp.co.draratro.mc.musicpro.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import jp.co.draratro.mc.musicpro.util.AppUtils;
import jp.co.draratro.mc.musicpro.util.StrictModeHelper;

public final class ContentPreferences {
    private static final String PREFS_NAME = "CONTENT_PROPERTIES";

    private static final String KEY_CURRENT_PROJECT_ID = "currentProjectId";                                    // Current project's ID
    private static final String KEY_CURRENT_PROJECT_LIST_TYPE = "currentProjectListType";                       // Current project's list type
    private static final String KEY_PREFERRED_PROJECT_NUM = "PreferredProjectNum";                              // Preferred number of projects
    /**
     * The full key is this prefix followed by the decimal project ID, e.g. project 12 uses
     * PreferredTrackPosition12, so each project keeps its own entry.
     */
    private static final String KEY_PREFERRED_TRACK_POSITION = "PreferredTrackPosition";                        // Preferred track position, suffixed with the project ID
    private static final String KEY_PREFERRED_VIDEO_NUM = "PreferredVideoNum";                                  // Preferred number of videos
    private static final String KEY_PREFERRED_SYN_HIGH_QUALITY_COUNT = "PreferredSynHighQualityCount";          // High-quality sync count
    private static final String KEY_PREFERRED_SYN_HIGH_QUALITY_PROJECT_ID = "PreferredSynHighQualityProjectId"; // Project ID the high-quality sync count belongs to

    /**
     * Holds only the application context (see getInstance), not an Activity, which is why the lint
     * warning is suppressed; volatile lets the double-checked locking below publish a fully built
     * object.
     */
    @SuppressLint("StaticFieldLeak")
    private static volatile ContentPreferences instance = null;

    private final Context context;

    private ContentPreferences(final Context context) {
        this.context = context;
    }

    /**
     * Only the first call's context is used; later calls return the same instance and ignore the
     * argument. The second null check inside the lock stops two threads that both saw null from
     * each creating an instance.
     */
    public static ContentPreferences getInstance(final Context context) {
        if (instance == null) {
            synchronized (ContentPreferences.class) {
                if (instance == null) {
                    instance = new ContentPreferences(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    public long getCurrentProjectId() {
        StrictModeHelper.permitAllTemporarily();
        final SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Falls back to 1 when no project ID has been saved yet.
        final long projectId = preferences.getLong(KEY_CURRENT_PROJECT_ID, 1L);
        StrictModeHelper.restorePoliciesOnMainThread();
        return projectId;
    }

    public int getCurrentProjectListType() {
        StrictModeHelper.permitAllTemporarily();
        final SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // 0 is returned when no list type has been saved.
        final int listType = preferences.getInt(KEY_CURRENT_PROJECT_LIST_TYPE, 0);
        StrictModeHelper.restorePoliciesOnMainThread();
        return listType;
    }

    public int getPreferredProjectNum() {
        StrictModeHelper.permitAllTemporarily();
        final SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        final int projectNum = preferences.getInt(KEY_PREFERRED_PROJECT_NUM, 0);
        StrictModeHelper.restorePoliciesOnMainThread();
        return projectNum;
    }

    public int getPreferredTrackPosition(long projectId) {
        StrictModeHelper.permitAllTemporarily();
        final SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // -1 is returned when no position is stored for this project, including after
        // removePreferredTrackPosition.
        final int position = preferences.getInt(KEY_PREFERRED_TRACK_POSITION + projectId, -1);
        StrictModeHelper.restorePoliciesOnMainThread();
        return position;
    }

    public int getPreferredSynHighQualityCount() {
        StrictModeHelper.permitAllTemporarily();
        final SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        final int count = preferences.getInt(KEY_PREFERRED_SYN_HIGH_QUALITY_COUNT, 0);
        final long projectId = preferences.getLong(KEY_PREFERRED_SYN_HIGH_QUALITY_PROJECT_ID, 0);
        StrictModeHelper.restorePoliciesOnMainThread();
        // A count saved under another project counts as none: e.g. count 3 stored with owner 7
        // while the current project is 8 gives 0. This comparison runs after the StrictMode
        // policies are restored.
        if (projectId == ProjectManager.getInstanceForContext(AppUtils.getAppContext()).getProjectId()) {
            return count;
        } else {
            return 0;
        }
    }

    public int getPreferredVideoNum() {
        StrictModeHelper.permitAllTemporarily();
        final SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        final int videoNum = preferences.getInt(KEY_PREFERRED_VIDEO_NUM, 0);
        StrictModeHelper.restorePoliciesOnMainThread();
        return videoNum;
    }

    public void removePreferredTrackPosition(long projectId) {
        StrictModeHelper.permitAllTemporarily();
        final SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        // Removes only this project's entry; other projects' positions stay.
        editor.remove(KEY_PREFERRED_TRACK_POSITION + projectId);
        editor.apply();
        StrictModeHelper.restorePoliciesOnMainThread();
    }

    public void setCurrentProjectId(long projectId) {
        StrictModeHelper.permitAllTemporarily();
        final SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putLong(KEY_CURRENT_PROJECT_ID, projectId);
        editor.apply();
        StrictModeHelper.restorePoliciesOnMainThread();
    }

    public void setCurrentProjectListType(int listType) {
        StrictModeHelper.permitAllTemporarily();
        final SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putInt(KEY_CURRENT_PROJECT_LIST_TYPE, listType);
        editor.apply();
        StrictModeHelper.restorePoliciesOnMainThread();
    }

    public void setPreferredProjectNum(int projectNum) {
        StrictModeHelper.permitAllTemporarily();
        final SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putInt(KEY_PREFERRED_PROJECT_NUM, projectNum);
        editor.apply();
        StrictModeHelper.restorePoliciesOnMainThread();
    }

    /**
     * Overwrites any earlier position stored for this project ID.
     */
    public void setPreferredTrackPosition(long projectId, int position) {
        StrictModeHelper.permitAllTemporarily();
        final SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putInt(KEY_PREFERRED_TRACK_POSITION + projectId, position);
        editor.apply();
        StrictModeHelper.restorePoliciesOnMainThread();
    }

    public void setPreferredSynHighQualityCount(int count) {
        StrictModeHelper.permitAllTemporarily();
        final SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        // The owner ID and the count go into the same editor, so one apply commits both together.
        editor.putLong(KEY_PREFERRED_SYN_HIGH_QUALITY_PROJECT_ID, ProjectManager.getInstanceForContext(AppUtils.getAppContext()).getProjectId());
        editor.putInt(KEY_PREFERRED_SYN_HIGH_QUALITY_COUNT, count);
        editor.apply();
        StrictModeHelper.restorePoliciesOnMainThread();
    }

    public void setPreferredVideoNum(int videoNum) {
        StrictModeHelper.permitAllTemporarily();
        final SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putInt(KEY_PREFERRED_VIDEO_NUM, videoNum);
        editor.apply();
        StrictModeHelper.restorePoliciesOnMainThread();
    }
}
