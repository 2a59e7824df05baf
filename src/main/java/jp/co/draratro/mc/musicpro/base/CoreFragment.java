/*
 * Fragment base without data binding that collects shared helpers. It can find a fragment by exact
 * class in the current activity and register audio device callbacks. It copies a cached audio file
 * into a project as track, clip, take and merge-region rows, and mirrors views in right-to-left
 * layouts. Its argument helpers merge and read Serializable values. ViewModel providers and
 * navigation are handed to BaseViewModelActivity and BaseFragmentActivity.
 */
package jp.co.draratro.mc.musicpro.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceCallback;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import jp.co.draratro.mc.musicpro.data.ProjectManager;
import jp.co.draratro.mc.musicpro.data.ProjectStore;
import jp.co.draratro.mc.musicpro.library.MusicLibraryUtil;
import jp.co.draratro.mc.musicpro.util.AppUtils;
import jp.co.draratro.mc.musicpro.util.AudioFileUtils;

/**
 * Lightweight base fragment that exposes basic ViewModel / argument helpers without Data Binding.
 */
public abstract class CoreFragment extends Fragment {

    @SuppressWarnings("unchecked")
    public static <T> T findFragmentOfClass(Class<T> type) {
        Activity activity = AppUtils.getActivity();
        if (activity instanceof FragmentActivity) {
            for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                if (f.getClass().equals(type)) return (T) f;
            }
        }
        return null;
    }

    protected void registerAudioCallback(AudioDeviceCallback cb) {
        AudioManager am = (AudioManager) requireContext().getSystemService(Context.AUDIO_SERVICE);
        // A null handler delivers device callbacks on the main looper; unregister the same
        // instance through unregisterAudioCallback.
        am.registerAudioDeviceCallback(cb, null);
    }

    protected void unregisterAudioCallback(AudioDeviceCallback cb) {
        AudioManager am = (AudioManager) requireContext().getSystemService(Context.AUDIO_SERVICE);
        am.unregisterAudioDeviceCallback(cb);
    }

    protected int importAudioFile(ProjectStore repo, int projectId, long clientId,
                                   String displayName, String ytTitle, String ytUri)
            throws IOException {
        // The cached file is looked up by displayName under clientId, then copied, not moved, to
        // <baseName>.wav.
        File cached = MusicLibraryUtil.getTrackFile(displayName, clientId);
        // ytTitle is made unique within the project before it names both the track and the
        // destination file.
        String baseName = ProjectManager.getInstance().makeUniqueNameInProject(ytTitle, clientId);
        int trackId = repo.insertImportedTrack(projectId, clientId, displayName, baseName, ytUri);
        String destPath = MusicLibraryUtil.getTrackPath(baseName + ".wav", clientId);
        File dest = new File(destPath);
        // REPLACE_EXISTING overwrites a file of the same name; an IOException here propagates
        // after the track row has already been inserted.
        Files.copy(cached.toPath(), dest.toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        // The track row is created first, and its file name is set only after the copy has
        // succeeded.
        repo.setTrackFileName(dest.getName(), trackId);
        int clipId = repo.insertClip(clientId, trackId, 0, projectId);
        // The clip's file name is derived from its own id, so it can only be set after insertClip
        // returns.
        repo.setClipFileName(AudioFileUtils.regionFileName(clipId), clipId);
        // The take refers to the cached file's name, not the copied destination's name.
        int takeId = repo.insertTake(projectId, clientId, cached.getName(), 0,
                trackId, cached.getName(), clipId, 1);
        repo.insertMergeRegion(takeId, clipId, 0L, projectId);
        return trackId;
    }

    public void mirrorForRtl(View v) {
        // Rotating 180 degrees around Y flips the view horizontally; in left-to-right layouts the
        // rotation is left as it is.
        if (getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            v.setRotationY(180f);
        }
    }

    @Override
    public void setArguments(@Nullable Bundle args) {
        // Merges into an existing bundle instead of replacing it, so values stored earlier by
        // putArgument survive; super.setArguments is reached only while no bundle exists.
        Bundle existingArgs = getArguments();
        if (existingArgs != null) {
            existingArgs.putAll(args);
        } else {
            super.setArguments(args);
        }
    }

    public CoreFragment putArgument(String key, Serializable value) {
        Bundle args = getArguments();
        if (args == null) {
            // The first call creates the bundle through setArguments; later calls write straight
            // into it.
            args = new Bundle();
            setArguments(args);
        }
        args.putSerializable(key, value);
        return this;
    }

    public <T extends Serializable> T getSerializableArgument(String key, Class<T> clazz, T defaultValue) {
        Serializable finalData;
        Bundle args = getArguments();
        if (args != null) {
            // On API 33+ the class-checked getter is used; older versions use the untyped getter
            // followed by an unchecked cast.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                finalData = args.getSerializable(key, clazz);
            } else {
                finalData = args.getSerializable(key);
            }
        } else {
            finalData = null;
        }

        // A missing bundle, a missing key or a stored null all return defaultValue.
        if (finalData == null) {
            return defaultValue;
        } else {
            return (T) finalData;
        }
    }

    /**
     * Returns a {@link ViewModelProvider} for sharing ViewModel state with the parent activity.
     */
    protected ViewModelProvider getActivityViewModelProvider() {
        return BaseViewModelActivity.createViewModelProvider(requireActivity());
    }

    /**
     * Hands this fragment to {@link BaseFragmentActivity}.
     */
    public void navigateHome() {
        BaseFragmentActivity.launchFragment(this);
    }

    /**
     * Starts the given intent from this fragment, routing through the hosting activity.
     */
    public void startActivityFromFragment(Intent intent) {
        BaseFragmentActivity.launchFragmentWithIntent(this, intent);
    }

    /**
     * Returns whether this fragment handles the back action itself; {@code false} by default.
     */
    public boolean shouldHandleBack() {
        return false;
    }
}
