/*
 * Shows a four-page welcome tutorial in a ViewPager2 overlay, with one TutorialVideoFragment per
 * page. showTutorial inflates the overlay container into the caller's view and adds this fragment
 * to the back stack. Swipes, the next and back buttons and the indicator radio buttons all change
 * the pager's page, and onPageSelected does the shared work: it logs how long the last page was
 * shown, using the static pageStartTime, updates the buttons and indicators, and has the adapter
 * play only the selected page. On the last page, the video page records its mute, replay and
 * headphone state in SettingsPreferences; onCreateView resets those values, and they are reported
 * in the background when the tutorial closes.
 */
package jp.co.draratro.mc.musicpro.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.os.HandlerCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import jp.co.draratro.mc.musicpro.MusicProApp;
import jp.co.draratro.mc.musicpro.ResourceIds;
import jp.co.draratro.mc.musicpro.base.BaseFragment;
import jp.co.draratro.mc.musicpro.base.BaseViewModelActivity;
import jp.co.draratro.mc.musicpro.base.CoreFragment;
import jp.co.draratro.mc.musicpro.idd.AnalyticsEvents;
import jp.co.draratro.mc.musicpro.setting.PreferenceStore;
import jp.co.draratro.mc.musicpro.setting.SettingsPreferences;
import jp.co.draratro.mc.musicpro.util.AppUtils;
import jp.co.draratro.mc.musicpro.util.LogUtils;
import jp.co.draratro.mc.musicpro.util.TaskExecutor;
import jp.co.draratro.mc.musicpro.util.TouchAreaHelper;
import jp.co.draratro.mc.musicpro.util.ViewUtil;

/**
 * Shows the welcome tutorial
 */
public class WelcomeTutorialFragment extends CoreFragment {

    /**
     * Log tag used by the progress task's warning when the video view is missing.
     */
    private static final String TAG = "W0";

    /**
     * Overlay layout that showTutorial inflates and adds to the caller's view hierarchy.
     */
    private static final int ROOT_LAYOUT_ID = ResourceIds.Mipmap.tutorial_overlay;
    /**
     * Container id that showTutorial and finishTutorial both target with fragment transactions;
     * showTutorial also uses it to find and remove an earlier overlay.
     */
    private static final int CONTAINER_VIEW_ID = ResourceIds.Layout2.tutorial_container;

    /**
     * Sets how many page fragments onCreateView builds, and so the adapter's item count; it must
     * match the four indicator buttons looked up in onCreateView.
     */
    private static final int PAGE_COUNT = 4;

    /**
     * Page indexes 0 to 3; PAGE_THREE is the last page, the only one with the sound layout, the
     * toggles and the progress hints.
     */
    private static final int FIRST_PAGE = 0;
    private static final int PAGE_ONE = FIRST_PAGE + 1;
    private static final int PAGE_TWO = FIRST_PAGE + 2;
    private static final int PAGE_THREE = FIRST_PAGE + 3;

    /**
     * Set in onAttach only when the host activity implements ResultCallback; onFinishClicked picks
     * its closing path by whether this is null.
     */
    private BaseViewModelActivity.ResultCallback listener;
    private View rootView;
    private ViewPager2 pager;
    private TutorialPagerAdapter pageAdapter;
    /**
     * Mirrors the pager's position; onPageSelected and the show methods update it, and
     * handleBackPress reads it.
     */
    private int currentPage = FIRST_PAGE;
    private final List<RadioButton> indicators = new ArrayList<>();
    /**
     * Last selected position, used to build the "from" screen name on the next page change.
     */
    private int previousPage = 0;
    /**
     * Static, so it is shared across instances; showTutorial sets it and onFinishClicked clears
     * it.
     */
    private static boolean openedFromMenu = false;

    /**
     * Time in milliseconds when the current page started showing. It is reset by showTutorial, by
     * onCreateView and by each real page change, and screen-change durations are measured from it.
     */
    public static long pageStartTime = 0;

    /**
     * Hides the back button only on the first page, checks the matching indicator and has the
     * adapter play this page while pausing the others; an index outside 0 to 3 throws from
     * indicators.get.
     */
    private void selectPage(int page) {
        final ImageButton backBtn = rootView.findViewById(ResourceIds.Layout2.back_button);
        switch (page) {
            case PAGE_ONE:
            case PAGE_TWO:
            case PAGE_THREE:
                backBtn.setVisibility(View.VISIBLE);
                break;
            case FIRST_PAGE:
                backBtn.setVisibility(View.INVISIBLE);
                break;
        }
        ((RadioGroup) rootView.findViewById(ResourceIds.Layout2.page_indicator_group)).check(indicators.get(page).getId());
        pageAdapter.setSelectedPage(page);
    }

    private void showNextPage() {
        // Clamps at the last page: with currentPage 3, min(3, 4) keeps it at 3.
        currentPage = Math.min(PAGE_COUNT - 1, currentPage + 1);
        pager.setCurrentItem(currentPage);
    }

    private void showPreviousPage() {
        // Clamps at the first page, so going back from index 0 stays at 0.
        currentPage = Math.max(FIRST_PAGE, currentPage - 1);
        pager.setCurrentItem(currentPage);
    }

    private void onIndicatorClicked(RadioButton button, View v) {
        // The indicators were added in page order, so a button's list index is its page index.
        pager.setCurrentItem(indicators.indexOf(button));

    }

    private void onNextClicked(View v) {
        showNextPage();
    }

    private void onFinishClicked(View v) {
        // Records through PreferenceStore that the instruction is disabled and that new features
        // were shown.
        new PreferenceStore(getContext()).disableInstruction();
        new PreferenceStore(getContext()).setNewFeaturesShown();
        // With a host callback, the activity gets the INSTRUCTION step, the last screen name and
        // the start time, and the settings report runs here. Without a callback, finishTutorial
        // closes the tutorial and runs the report itself, so each path reports once.
        if (listener != null) {
            listener.onSelected(WelcomeActivity.Step.INSTRUCTION, "welcome_4", pageStartTime);
            reportSettingsInBackground();
        } else {
            finishTutorial();
        }
        // When opened from the menu, logs the move from the last tutorial screen back to the main
        // menu, with the time spent on that screen.
        if (openedFromMenu) {
            AnalyticsEvents.logScreenChanged("welcome_4", "menu_main_page",
                    System.currentTimeMillis() - pageStartTime);
        }
        // Cleared so that a later showTutorial call not made from the menu does not log the menu
        // transition.
        openedFromMenu = false;
    }

    private void onBackClicked(View v) {
        showPreviousPage();
    }

    /**
     * Reads the three tutorial values and sends them in a welcome-closed event. It uses the
     * application context, not the fragment's, so it does not depend on the fragment still being
     * attached when the background task runs.
     */
    private static void reportSettingsStatus() {
        boolean isTestModeMuted = SettingsPreferences.getInstance(AppUtils.getAppContext()).isStudioTuningMovieMuteChanged();
        int repeatCount = SettingsPreferences.getInstance(AppUtils.getAppContext()).getStudioTuningMovieRepeatCount();
        boolean isHeadphonePlayed = SettingsPreferences.getInstance(AppUtils.getAppContext()).isStudioTuningMoviePlayedWithHeadphones();
        AnalyticsEvents.logWelcomeClosed(AppUtils.getAppContext(), isTestModeMuted, repeatCount, isHeadphonePlayed);
    }

    /**
     * Clears the three tutorial values at the start of each run, so the closing report covers only
     * this showing.
     */
    private void resetWelcomeSettings() {
        SettingsPreferences.getInstance(requireContext()).setStudioTuningMovieMuteChanged(false);
        SettingsPreferences.getInstance(requireContext()).setStudioTuningMovieRepeatCount(0);
        SettingsPreferences.getInstance(requireContext()).setStudioTuningMoviePlayedWithHeadphones(false);
    }

    private void reportSettingsInBackground() {
        // Runs the report through TaskExecutor instead of on the calling thread.
        TaskExecutor.getInstance().execute(() -> reportSettingsStatus());
    }

    /**
     * Inflated with a null parent, so the overlay needs explicit MATCH_PARENT params. The
     * transaction uses commitAllowingStateLoss so it can run after the activity has saved its
     * state. The commit runs later, so onCreateView resets pageStartTime again once the view
     * exists.
     */
    public static void showTutorial(Activity activity, FragmentManager manager, View rootView, boolean isOpenedFromMenu) {
        View tutorialLayout = activity.getLayoutInflater().inflate(ROOT_LAYOUT_ID, null);
        tutorialLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (rootView instanceof ViewGroup) {
            // Searches from the window's root view, so an overlay added under a different parent
            // by an earlier call is found and removed, leaving one view with the container id.
            View oldView = rootView.getRootView().findViewById(CONTAINER_VIEW_ID);
            if (oldView != null) {
                ((ViewGroup) oldView.getParent()).removeView(oldView);
            }
            ((ViewGroup) rootView).addView(tutorialLayout);
        }
        // The back-stack entry lets the fragment manager pop this fragment on back.
        manager.beginTransaction()
                .add(CONTAINER_VIEW_ID, new WelcomeTutorialFragment())
                .addToBackStack(null)
                .commitAllowingStateLoss();

        // Moves focus onto the overlay instead of leaving it on views underneath.
        tutorialLayout.setFocusableInTouchMode(true);
        tutorialLayout.requestFocus();
        openedFromMenu = isOpenedFromMenu;
        pageStartTime = System.currentTimeMillis();
    }

    public long getPageStartTime(){
        return pageStartTime;
    }

    /**
     * Handles a back press while the tutorial is shown.
     *
     * @param doFinish whether to close the tutorial when the first page is shown.
     * @return True if the previous page was shown.
     */
    public boolean handleBackPress(boolean doFinish) {
        // On the first page there is no earlier page to show, so it returns false and leaves the
        // back press to the caller; doFinish also closes the tutorial.
        if (currentPage == FIRST_PAGE) {
            if (doFinish) {
                finishTutorial();
            }
            return false;
        }

        // If not on the first page, show the previous one.
        showPreviousPage();
        return true;
    }

    /**
     * Reports the settings, then swaps an empty Fragment into the container. This removes the
     * tutorial fragment while leaving the overlay view in place, and it does not pop the
     * back-stack entry.
     */
    public void finishTutorial() {
        reportSettingsInBackground();
        getParentFragmentManager().beginTransaction()
                .replace(CONTAINER_VIEW_ID, new Fragment())
                .commitAllowingStateLoss();
    }

    /**
     * Get the reference to the parent activity if it implements ResultCallback.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The activity is available here because super.onAttach has run.
        FragmentActivity activity = requireActivity();
        if (activity instanceof BaseViewModelActivity.ResultCallback) {
            listener = (BaseViewModelActivity.ResultCallback) activity;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Runs before the pages are built, so the counters start at zero or false for this
        // showing.
        resetWelcomeSettings();
        rootView = inflater.inflate(ResourceIds.Mipmap.fragment_welcome_tutorial, container, false);

        pager = rootView.findViewById(ResourceIds.Layout2.tutorial_pager);
        // All four page fragments are created up front and kept in this list. The adapter hands
        // out these same instances, so setSelectedPage can call play and pause on them directly.
        List<TutorialVideoFragment> videoPages = new ArrayList<>();
        for (int i = 0; i < PAGE_COUNT; i++) {
            Fragment f = new TutorialVideoFragment();
            f.setArguments(TutorialVideoFragment.createArguments(i));
            videoPages.add((TutorialVideoFragment) f);
        }
        pageAdapter = new TutorialPagerAdapter(this, videoPages);
        pager.setAdapter(pageAdapter);
        // For right-to-left layouts, the pager is mirrored on the Y axis. Each page mirrors its
        // own root again, so the content reads normally while the swipe direction flips.
        if (ViewUtil.isRtl()) {
            pager.setRotationY(180);
        }

        indicators.add(rootView.findViewById(ResourceIds.Layout2.page_indicator_1));
        indicators.add(rootView.findViewById(ResourceIds.Layout2.page_indicator_2));
        indicators.add(rootView.findViewById(ResourceIds.Layout2.page_indicator_3));
        indicators.add(rootView.findViewById(ResourceIds.Layout2.page_indicator_4));
        // Each lambda captures its own button, so the click handler knows which indicator was
        // pressed.
        for (RadioButton b : indicators)
            b.setOnClickListener(v -> onIndicatorClicked(b, v));
        rootView.findViewById(ResourceIds.Layout2.next_button).setOnClickListener(v -> onNextClicked(v));
        rootView.findViewById(ResourceIds.Layout2.finish_button).setOnClickListener(v -> onFinishClicked(v));
        // Widens the finish button's touchable area through TouchAreaHelper.
        TouchAreaHelper.expandTouchArea((Button) rootView.findViewById(ResourceIds.Layout2.finish_button));
        rootView.findViewById(ResourceIds.Layout2.back_button).setOnClickListener(v -> onBackClicked(v));

        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                // Screen names are 1-based. Moving from index 1 to 2 logs "welcome_2" to
                // "welcome_3" with the milliseconds since pageStartTime, then restarts the timer.
                // A repeated selection of the same page logs nothing.
                String fromScreen = "welcome_" + (previousPage + 1);
                String toScreen = "welcome_" + (position + 1);
                if (previousPage + 1 != position + 1) {
                    AnalyticsEvents.logScreenChanged(fromScreen, toScreen,
                            System.currentTimeMillis() - pageStartTime);
                    pageStartTime = System.currentTimeMillis();
                }
                // Both indexes are updated before selectPage, so the next callback and
                // handleBackPress see the new page.
                previousPage = position;
                currentPage = position;
                selectPage(position);
                // The last page swaps the next button for the finish layout; every other page
                // shows next and hides finish.
                if (currentPage == PAGE_COUNT - 1) {
                    rootView.findViewById(ResourceIds.Layout2.next_button).setVisibility(View.INVISIBLE);
                    rootView.findViewById(ResourceIds.Layout2.finish_button_layout).setVisibility(View.VISIBLE);
                } else {
                    rootView.findViewById(ResourceIds.Layout2.next_button).setVisibility(View.VISIBLE);
                    rootView.findViewById(ResourceIds.Layout2.finish_button_layout).setVisibility(View.INVISIBLE);
                }
            }
        });

        // Sets the initial state: the back button is hidden, the first indicator is checked and
        // every other page is paused; play on page 0 returns at once.
        selectPage(FIRST_PAGE);
        pageStartTime = System.currentTimeMillis();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the view reference so the detached view hierarchy is not kept after the view is
        // destroyed.
        rootView = null;
    }

    /**
     * Holds the prebuilt page list; createFragment returns the stored instance for each position
     * instead of making a new one.
     */
    private static class TutorialPagerAdapter extends FragmentStateAdapter {

        List<TutorialVideoFragment> pages;

        public TutorialPagerAdapter(@NonNull Fragment fragment, List<TutorialVideoFragment> pages) {
            super(fragment);
            this.pages = pages;
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            return pages.get(position);
        }

        @Override
        public int getItemCount() {
            return pages.size();
        }

        /**
         * Plays the selected page and pauses the rest. play and pause only set a flag when a page
         * has no view yet, and that page's onCreateView or onResume starts playback later if the
         * flag is set. The selected page gets setPageType(i), which matches the type it was built
         * with.
         */
        public void setSelectedPage(int selectedPage) {
            for (int i = 0; i < pages.size(); i++) {
                TutorialVideoFragment f = pages.get(i);
                if (selectedPage == i) {
                    f.setPageType(i);
                    f.play();
                } else {
                    f.pause();
                }
            }
        }
    }

    public static class TutorialVideoFragment extends BaseFragment {
        /**
         * String resource id for the page title, set by configure.
         */
        private int titleRes;
        /**
         * Resolved message text for the page body, set by configure.
         */
        private String title;
        /**
         * Raw resource id of the page video; it is appended to VIDEO_URI_PREFIX to build an
         * android.resource URI.
         */
        private int videoRes;
        private int pageType;
        private VideoView videoView;
        private static final String VIDEO_URI_PREFIX =
                "android.resource://" + MusicProApp.getAppContext().getPackageName() + "/";

        public static final String ARG_TYPE = "key_type";
        private ToggleButton muteToggle;
        private ToggleButton autoPlayToggle;
        private Handler handler;
        private Runnable progressTask;
        private TextView hintLabel;
        private ConstraintLayout secondLayout;
        private ConstraintLayout thirdLayout;
        /**
         * Starts as a new MediaPlayer and is replaced on the last page by the prepared player from
         * the VideoView. The mute handler sets the volume on whichever player this holds.
         */
        AtomicReference<MediaPlayer> player = new AtomicReference<>(new MediaPlayer());

        public static Bundle createArguments(int pageType) {
            Bundle args = new Bundle();
            args.putInt(ARG_TYPE, pageType);
            return args;
        }

        @Override
        @SuppressLint("MissingInflatedId")
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The page type is set before inflating, because it decides both the layout and the
            // text.
            Bundle args = getArguments();
            if (args != null) {
                configure(args.getInt(ARG_TYPE));
            }

            // The last page uses the sound layout, which adds the toggles and the hint views.
            View rootView = inflater.inflate(pageType == PAGE_THREE ? ResourceIds.Mipmap.item_welcome_tutorial_sound_page : ResourceIds.Mipmap.item_welcome_tutorial_page, container, false);
            if (ViewUtil.isRtl()) {
                rootView.setRotationY(180);
            }
            // Registers only on the last page, because registerHeadsetReceiver checks the page
            // type set just above.
            registerHeadsetReceiver();
            TextView titleText = rootView.findViewById(ResourceIds.Layout2.title_text);
            TextView bodyText = rootView.findViewById(ResourceIds.Layout2.body_text);
            videoView = rootView.findViewById(ResourceIds.Layout2.video_view);
            AppCompatImageView poster = rootView.findViewById(ResourceIds.Layout2.poster_image);
            // Only the sound layout has these views. Other pages leave the fields null, and the
            // handlers that use them are attached only here.
            if (pageType == PAGE_THREE) {
                muteToggle = rootView.findViewById(ResourceIds.Layout2.mute_toggle);
                autoPlayToggle = rootView.findViewById(ResourceIds.Layout2.auto_play_toggle);
                hintLabel = rootView.findViewById(ResourceIds.Layout2.hint_label);
                secondLayout = rootView.findViewById(ResourceIds.Layout2.second_layout);
                thirdLayout = rootView.findViewById(ResourceIds.Layout2.third_layout);

                // Clicks record that the user touched the sound controls. The checked listeners
                // keep the two toggles opposite: checking mute unchecks autoplay, whose listener
                // then sets mute to checked. Mute is already checked, so no further change event
                // fires and the exchange stops.
                muteToggle.setOnClickListener(v -> onMuteClicked(v));
                autoPlayToggle.setOnClickListener(v -> onAutoPlayClicked(v));
                muteToggle.setOnCheckedChangeListener((b, isChecked) -> onMuteChecked(b, isChecked));
                autoPlayToggle.setOnCheckedChangeListener((b, isChecked) -> onAutoPlayChecked(b, isChecked));
            }
            titleText.setText(titleRes);
            bodyText.setText(title);

            // The first page has no video, so its VideoView is removed from layout.
            if (pageType != FIRST_PAGE) {
                videoView.setVideoURI(Uri.parse(VIDEO_URI_PREFIX + videoRes));
                videoView.setOnCompletionListener(mp -> onVideoCompleted(mp));
                if (pageType == PAGE_THREE) {
                    // Unchecked means sound off; onVideoPrepared applies volume 0 for this state.
                    muteToggle.setChecked(false);
                }
                videoView.setOnPreparedListener(mp -> onVideoPrepared(mp));
                videoView.setFocusable(false);
                // Starts the video now if play() was called before this view existed.
                if (playing) {
                    play();
                }
                // Hide the poster on every video page except the last one.
                if (pageType != PAGE_THREE) {
                    // Video pages 1 and 2 make the poster fully transparent; the last page keeps
                    // it visible.
                    poster.setAlpha(0.0f);
                }
            } else {
                videoView.setVisibility(View.GONE);
            }

            return rootView;
        }

        private void onMuteClicked(View v) {
            SettingsPreferences.getInstance(requireContext()).setStudioTuningMovieMuteChanged(true);
        }

        private void onAutoPlayClicked(View v) {
            SettingsPreferences.getInstance(requireContext()).setStudioTuningMovieMuteChanged(true);
        }

        /**
         * A checked toggle means sound on (volume 1) and unchecked means off (volume 0). The
         * volume and icon change only while the fragment is visible. Before the video is prepared,
         * the volume goes to the initial placeholder player.
         */
        private void onMuteChecked(CompoundButton buttonView, boolean isChecked) {
            autoPlayToggle.setChecked(!isChecked);
            if (isVisible()) {
                if (isChecked) {
                    muteToggle.setBackgroundDrawable(AppUtils.getDrawableWithBounds(ResourceIds.Fraction.ic_sound_on));
                    player.get().setVolume(1f, 1f);
                } else {
                    muteToggle.setBackgroundDrawable(AppUtils.getDrawableWithBounds(ResourceIds.Fraction.ic_sound_off));
                    player.get().setVolume(0f, 0f);
                }
            }

        }

        private void onAutoPlayChecked(CompoundButton buttonView, boolean isChecked) {
            muteToggle.setChecked(!isChecked);
        }

        /**
         * The last page counts each completed playback; while the page is still playing, the video
         * restarts, so it loops while selected.
         */
        private void onVideoCompleted(MediaPlayer mp) {
            if (pageType == PAGE_THREE) {
                int repeatCount = SettingsPreferences.getInstance(requireContext()).getStudioTuningMovieRepeatCount();
                SettingsPreferences.getInstance(requireContext()).setStudioTuningMovieRepeatCount(repeatCount + 1);
            }
            LogUtils.debug("the end of a media file has been reached during playback.");
            if (playing) {
                LogUtils.debug("start replay.");
                play();
            }
        }

        private void onVideoPrepared(MediaPlayer mp) {
            // Keeps the prepared player so later toggle changes reach it, and applies the toggle's
            // current sound state.
            if (pageType == PAGE_THREE) {

                player.set(mp);
                if (muteToggle.isChecked()) {
                    mp.setVolume(1f, 1f);
                } else {
                    mp.setVolume(0f, 0f);
                }
            }
            // Sets audio attributes with haptic channels muted on every video page.
            mp.setAudioAttributes(new AudioAttributes.Builder().setHapticChannelsMuted(true).build());
            int videoWidth = mp.getVideoWidth();
            int videoHeight = mp.getVideoHeight();
            // Scales the height to keep the video's aspect ratio at the view's width. A 1080-wide
            // view showing a 1920x1080 video gets 1080 * 1080 / 1920 = 607 in integer math; the
            // multiplication comes first so precision is not lost early.
            int rate = videoView.getWidth() * videoHeight / videoWidth;
            ViewGroup.LayoutParams videoParams = videoView.getLayoutParams();
            videoParams.width = videoView.getWidth();
            videoParams.height = rate;
            videoView.setLayoutParams(videoParams);
        }

        private void registerHeadsetReceiver() {
            if (pageType != PAGE_THREE) {
                return;
            }
            IntentFilter filter = new IntentFilter();
            // Listens for headset plug broadcasts; headsetReceiver unchecks the mute toggle on
            // each one, which turns the sound off.
            filter.addAction(Intent.ACTION_HEADSET_PLUG);
            Context context = getContext();
            if (context != null) {
                context.registerReceiver(headsetReceiver, filter);
            }
        }

        private void startProgressUpdates() {
            // Returns when the handler and task already exist, so repeated play calls do not post
            // a second loop.
            if (handler != null && progressTask != null) {
                return;
            }
            // The handler runs on the calling thread's looper, which is the main thread when play
            // is called from the UI.
            handler = HandlerCompat.createAsync(Looper.myLooper());
            // Shows the hint views matching the current video position, every 33 ms.
            progressTask = new Runnable() {
                private int repeatCount = 0;
                @Override
                public void run() {
                    // On any tick, wired or Bluetooth output marks the tutorial video as played
                    // with headphones.
                    if (AppUtils.hasWiredOrBluetoothOutput()) {
                        SettingsPreferences.getInstance(requireContext()).setStudioTuningMoviePlayedWithHeadphones(true);
                    }
                    if (videoView == null) {
                        LogUtils.warnWithTag(TAG, "videoView == null");
                    } else if ((videoView.getCurrentPosition() >= 0 && videoView.getCurrentPosition() <= 8600) &&
                            hintLabel.getVisibility() != View.VISIBLE) {
                        hintLabel.setVisibility(View.VISIBLE);
                        secondLayout.setVisibility(View.GONE);
                        thirdLayout.setVisibility(View.GONE);
                    } else if ((videoView.getCurrentPosition() >= 8600 && videoView.getCurrentPosition() <= 17200) &&
                            secondLayout.getVisibility() != View.VISIBLE) {
                        hintLabel.setVisibility(View.GONE);
                        secondLayout.setVisibility(View.VISIBLE);
                        thirdLayout.setVisibility(View.GONE);
                        // This is the runnable's own counter, and it overwrites the stored repeat
                        // count. On the first pass, entering the second section writes 1 and the
                        // third writes 2.
                        repeatCount++;
                        SettingsPreferences.getInstance(requireContext()).setStudioTuningMovieRepeatCount(repeatCount);
                    } else if ((videoView.getCurrentPosition() >= 17200 && videoView.getCurrentPosition() <= videoView.getDuration()) &&
                            thirdLayout.getVisibility() != View.VISIBLE) {
                        hintLabel.setVisibility(View.GONE);
                        secondLayout.setVisibility(View.GONE);
                        thirdLayout.setVisibility(View.VISIBLE);
                        repeatCount++;
                        SettingsPreferences.getInstance(requireContext()).setStudioTuningMovieRepeatCount(repeatCount);
                    }
                    // Reschedules itself, so the loop continues until stopProgressUpdates removes
                    // it.
                    handler.postDelayed(this, 33);
                }
            };
            // The first run starts immediately.
            handler.postDelayed(progressTask, 0);
        }

        private void unregisterHeadsetReceiver() {
            // Only the last page registered the receiver, so only it unregisters.
            if (pageType != PAGE_THREE) {
                return;
            }
            Context context = getContext();
            if (context != null) {
                context.unregisterReceiver(headsetReceiver);
            }
        }

        /**
         * Field initializer, so the same receiver instance is used for both registration and
         * unregistration.
         */
        private final BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                muteToggle.setChecked(false);
            }
        };

        /**
         * Reads resources, so the fragment must be attached; onCreateView calls it. The first page
         * uses the exclusive message variant when AppUtils.isMusicProExclusive is true. A type
         * outside 0 to 3 leaves the title and video fields at their defaults.
         */
        public void configure(int pageType) {
            this.pageType = pageType;
            if (pageType == FIRST_PAGE) {
                titleRes = ResourceIds.String.welcome_title_1;
                if (AppUtils.isMusicProExclusive()) {
                    title = getResources().getString(ResourceIds.String.welcome_message_1_exclusive);
                } else {
                    title = getResources().getString(ResourceIds.String.welcome_message_1);
                }
            } else if (pageType == PAGE_ONE) {
                titleRes = ResourceIds.String.welcome_title_2;
                title = getResources().getString(ResourceIds.String.welcome_message_2);
                videoRes = ResourceIds.Raw.welcome_video_2;
            } else if (pageType == PAGE_TWO) {
                titleRes = ResourceIds.String.welcome_title_3;
                title = getResources().getString(ResourceIds.String.welcome_message_3);
                videoRes = ResourceIds.Raw.welcome_video_3;
            } else if (pageType == PAGE_THREE) {
                titleRes = ResourceIds.String.welcome_title_4;
                title = getResources().getString(ResourceIds.String.welcome_message_4);
                videoRes = ResourceIds.Raw.welcome_video_4;
            }
        }

        public void setPageType(int pageType) {
            this.pageType = pageType;
        }

        /**
         * Records whether this page should be playing, independent of whether its view exists;
         * onCreateView, onResume and video completion read it to start or restart playback.
         */
        private boolean playing = false;

        public void play() {
            // The first page has no video, so it ignores play and pause.
            if (pageType == FIRST_PAGE) {
                return;
            }
            playing = true;
            if (pageType == PAGE_THREE) {
                startProgressUpdates();
            }
            // The video view is null before onCreateView, and then only the flag is set.
            if (videoView != null) {
                videoView.start();
            }
        }

        public void stopProgressUpdates() {
            // Only removes pending runs; the handler and task stay set.
            if (handler != null && progressTask != null) {
                handler.removeCallbacks(progressTask);
            }
        }

        public void pause() {
            if (pageType == FIRST_PAGE) {
                return;
            }
            playing = false;
            if (videoView != null) {
                videoView.pause();
            }
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // Stops the progress loop when the fragment is destroyed, so it does not keep posting.
            stopProgressUpdates();
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            // Matches the registration in onCreateView.
            unregisterHeadsetReceiver();
        }

        @Override
        public void onResume() {
            super.onResume();
            // Sets the 1-based screen label, then resumes playback if this page was marked as
            // playing.
            setLabel("welcome_" + (pageType + 1));
            if (pageType == FIRST_PAGE) {
                return;
            }
            if (playing) {
                play();
            }
        }

    }
}
