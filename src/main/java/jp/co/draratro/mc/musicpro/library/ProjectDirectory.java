package jp.co.draratro.mc.musicpro.library;

import java.io.File;

import jp.co.draratro.mc.musicpro.MusicProApp;

/**
 * Where projects keep their files: one folder per project id under the app's external files
 * folder, with the takes in its "Track" folder (see MusicLibraryUtil).
 */
public final class ProjectDirectory {

    private ProjectDirectory() {
    }

    public static File getRootDir() {
        return MusicProApp.getAppContext().getExternalFilesDir(null);
    }

    public static File getProjectDir(long projectId) {
        return new File(getRootDir(), String.valueOf(projectId));
    }
}
