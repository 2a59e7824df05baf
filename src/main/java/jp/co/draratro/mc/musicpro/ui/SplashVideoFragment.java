/*
 * Plays the splash video full screen and moves to the welcome step after a fixed delay. On the
 * first layout, the video view is sized to the window and then enlarged to cover its parent while
 * keeping the video's aspect ratio. If the preference asks for the video, it plays once and the
 * preference is cleared; otherwise playback jumps to the last frame as soon as it is prepared. In
 * parallel, BGM files are relocated through TaskExecutor and, when that finishes, the move to the
 * next screen is posted 3000 ms later on the main handler. The hosting activity must implement
 * BaseViewModelActivity.ResultCallback, which receives the start time.
 */
package jp.co.draratro.mc.musicpro.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import java.util.concurrent.TimeUnit;

import jp.co.draratro.mc.musicpro.MusicProApp;
import jp.co.draratro.mc.musicpro.R;
import jp.co.draratro.mc.musicpro.base.BaseViewModelActivity;
import jp.co.draratro.mc.musicpro.setting.PreferenceStore;
import jp.co.draratro.mc.musicpro.util.BgmRelocator;
import jp.co.draratro.mc.musicpro.util.LogUtils;
import jp.co.draratro.mc.musicpro.util.MainHandler;
import jp.co.draratro.mc.musicpro.util.TaskExecutor;

public class SplashVideoFragment extends Fragment {
    /**
     * Builds an android.resource URI for this package, and a raw resource id is appended to it to
     * address the bundled video.
     */
    private static final String resourceUriPrefix = ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + MusicProApp.getAppContext().getPackageName() + "/";
    /**
     * One second times 3, which gives 3000 ms.
     */
    private static final long SPLASH_DELAY_MS = TimeUnit.SECONDS.toMillis(1L) * 3;

    private BaseViewModelActivity.ResultCallback navigationHost;
    private VideoView videoView;
    private PreferenceStore settings;
    private String videoUri = "";
    /**
     * Reset in every onResume; it is passed to the host when navigating so the host can measure
     * time spent on the splash.
     */
    private long startTimeMillis = 0l;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The cast fails with ClassCastException if the activity does not implement
        // ResultCallback.
        navigationHost = (BaseViewModelActivity.ResultCallback) requireActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_splash_video, container, false);
        videoView = view.findViewById(R.id.splash_video_view);
        videoUri = resourceUriPrefix + R.raw.splash_video;
        videoView.setVideoURI(Uri.parse(videoUri));
        settings = new PreferenceStore(requireContext());
        videoView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                Activity activity = getActivity();
                if (activity != null) {
                    Rect bounds = activity.getWindowManager().getCurrentWindowMetrics().getBounds();
                    int screenWidth = bounds.width();
                    int screenHeight = bounds.height();
                    ViewGroup.LayoutParams params = videoView.getLayoutParams();
                    // These values change the existing layout params object in place.
                    // applyAspectRatio then overwrites width and height with the cover-fit size
                    // when the parent has a non-zero size.
                    params.height = screenHeight;
                    params.width = screenWidth;
                    boolean needPlay = settings.isWelcomePlayVideoNeeded();
                    resizeVideoView(videoView);
                    // With the flag set, the full video plays and the flag is cleared, so the next
                    // launch takes the other branch. That branch starts the video and seeks to its
                    // end once it is prepared, which leaves the final frame on screen.
                    if (needPlay) {
                        resumePlayback();
                    } else {
                        startPlayback();
                    }
                }
                // The listener removes itself after its first call, so the sizing and the playback
                // start run only once.
                videoView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
        // The navigation delay starts only after relocation finishes, so the total wait is the
        // relocation time plus 3000 ms.
        TaskExecutor.getInstance().execute(this::scheduleTransition);
        startTimeMillis =System.currentTimeMillis();
        return view;
    }

    private void scheduleTransition() {
        if (BgmRelocator.hasBgmFiles()) {
            BgmRelocator.relocateBgmFiles();
        }
        MainHandler.getInstance().postDelayed(this::openNextScreen, SPLASH_DELAY_MS);
    }

    private void seekToEnd(MediaPlayer mediaPlayer) {
        // Uses the full duration from the prepared player as the seek target, which lands on the
        // end of the clip.
        videoView.seekTo(mediaPlayer.getDuration());
    }

    private void resizeVideoView(View videoView) {
        MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
        try {
            metadataRetriever.setDataSource(getActivity(), Uri.parse(videoUri));
            String widthStr = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String heightStr = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            metadataRetriever.release();
            // If a dimension is missing, the metadata string is null and parseInt throws. The
            // exception is logged, and the view keeps the window-sized params.
            applyAspectRatio(videoView, Integer.parseInt(widthStr), Integer.parseInt(heightStr));
        } catch (Exception e) {
            LogUtils.errorWithTag("info", "reSizeVideoView Exception: " + e.toString());
        }
    }

    private void applyAspectRatio(View videoView, int videoWidth, int videoHeight) {
        ViewGroup parent = (ViewGroup) videoView.getParent();
        int parentWidth = parent.getWidth();
        int parentHeight = parent.getHeight();

        // Before the parent has been measured, its width or height is 0, and the view is left
        // unchanged.
        if (parentWidth > 0 && parentHeight > 0) {
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) videoView.getLayoutParams();
            float videoAspectRatio = (float) videoWidth / (float) videoHeight;

            int newWidth;
            int newHeight;
            // Cover-fit scaling. Example: a 1920x1080 video (about 1.78) in a 1080x2400 parent
            // (0.45) takes the else branch, giving 4266x2400, so the width overflows. A 1080x1920
            // video (0.5625) in a 1200x1600 parent (0.75) gives 1200x2133, so the height
            // overflows.
            if (videoAspectRatio < (float) parentWidth / (float) parentHeight) {
                newWidth= parentWidth;
                newHeight= (int) ((float) parentWidth / videoAspectRatio);
            } else {
                newWidth= (int) ((float) parentHeight * videoAspectRatio);
                newHeight = parentHeight;
            }

            layoutParams.width = newWidth;
            layoutParams.height = newHeight;
            videoView.setLayoutParams(layoutParams);
        }
    }

    private void startPlayback() {
        if (videoView != null) {
            videoView.start();
            videoView.setOnPreparedListener(this::seekToEnd);
        }
    }

    private void openNextScreen() {
        // The host is cleared in onDestroy, so a transition posted earlier does nothing once the
        // fragment has been destroyed.
        if (navigationHost != null) {
            navigationHost.onSelected(WelcomeActivity.Step.WELCOME, "splash", startTimeMillis);
        }
    }

    public void resumePlayback() {
        if (videoView != null) {
            // The flag is cleared before playback starts, so the full video is played only once
            // per set flag.
            settings.disableWelcomePlayVideo();
            videoView.start();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (navigationHost != null) {
            navigationHost = null;
        }
        if (videoView != null) {
            // Nulling videoView afterwards makes startPlayback and resumePlayback skip any later
            // call.
            videoView.stopPlayback();
            videoView.pause();
            videoView = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        startTimeMillis=System.currentTimeMillis();
    }

    public long getStartTime() {
        return startTimeMillis;
    }
}
