/*
 * Shows a swipeable, multi-page tutorial of update notes in a ViewPager2, built from a page
 * manifest loaded by JsonAssetLoader, with skip, next, back and done buttons and radio-button page
 * indicators. onCreateView loads the manifest, trims pages by the stored profile version and a
 * high-quality flag, builds one UpdatePageFragment per page and hands them to UpdatePagerAdapter.
 * Each page selection goes through updateNavButtons into the adapter's selectPage, which logs the
 * screen change using the static lastPageTime and plays only the selected page's video. Callers
 * set the notice file and then call showIn; finishing stores the manifest's profile version and
 * either reports to the host activity's callback or removes the fragment.
 */
package jp.co.draratro.mc.musicpro.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import jp.co.draratro.mc.musicpro.MusicProApp;
import jp.co.draratro.mc.musicpro.R;
import jp.co.draratro.mc.musicpro.base.BaseViewModelActivity;
import jp.co.draratro.mc.musicpro.base.CoreFragment;
import jp.co.draratro.mc.musicpro.data.ProjectManifest;
import jp.co.draratro.mc.musicpro.idd.AnalyticsEvents;
import jp.co.draratro.mc.musicpro.setting.PreferenceStore;
import jp.co.draratro.mc.musicpro.ui.view.EmphasizedClickableTextView;
import jp.co.draratro.mc.musicpro.util.JsonAssetLoader;
import jp.co.draratro.mc.musicpro.util.LogUtils;
import jp.co.draratro.mc.musicpro.util.TouchAreaHelper;
import jp.co.draratro.mc.musicpro.util.ViewUtil;

public class UpdateTutorialFragment extends CoreFragment {
    /**
     * Timestamp in milliseconds of the last page change, set by showIn and reset by selectPage. It
     * is static so the static adapter class can read and update it, and it is passed to the
     * callback when the tutorial finishes.
     */
    private static long lastPageTime;
    public static final int TUTORIAL_VERSION = 7;
    private static final String ARG_SHOW_SKIP = "showSkip";
    private static final String ARG_IS_US = "isUs";
    private boolean showSkip;
    /**
     * Static so UpdatePageFragment can read it to hide the EULA link in the footer. It is
     * overwritten from the arguments each time a tutorial view is created.
     */
    private static boolean isUs;
    private int currentPage = 0;
    private UpdatePagerAdapter pagerAdapter;
    private ProjectManifest pageData;
    private View rootView;
    private ViewPager2 viewPager;
    private BaseViewModelActivity.ResultCallback callback;
    /**
     * Compared in onCreateView against "update_notice_us.json". That value selects the notice
     * loader and withholds page totals, so no page gets the footer.
     */
    private String noticeFile = "";
    /**
     * Set by showIn; it stays hidden while the tutorial is shown and is shown again by
     * closeTutorial.
     */
    private Fragment parentFragment;
    /**
     * Subtitle key of a content entry that is shown at most once, tracked by the new-features flag
     * in PreferenceStore.
     */
    private static final String TUTORIAL_TITLE_KEY = "musicp_strings_new_feature_update_tutorial_title_txt";

    /**
     * Builds the arguments that onCreateView reads back; showSkip only matters on the first page
     * of a multi-page tutorial.
     */
    public static Bundle newArguments(boolean showSkip, boolean isUs) {
        Bundle args = new Bundle();
        args.putBoolean(ARG_SHOW_SKIP, showSkip);
        args.putBoolean(ARG_IS_US, isUs);
        return args;
    }

    /**
     * One tutorial page built from a serialized PageEntry: a title, a list of content entries, an
     * optional rate button, a footer on the last page, and either a looping video or a still
     * picture.
     */
    public static class UpdatePageFragment extends Fragment {
        private static final String ARG_PAGE_DATA = "page_data";
        private ProjectManifest.PageEntry pageInfo;
        private VideoView videoView;
        private Button rateButton;
        /**
         * True while this page should be playing. It makes onVideoCompleted restart playback, and
         * it lets onCreateView start a video that was selected before its view existed.
         */
        boolean replay = false;
        /**
         * 1-based position, compared with totalPages to detect the last page.
         */
        private int pageIndex;
        /**
         * Stays zero unless the host sets it, and zero means this page gets no footer.
         */
        private int totalPages;
        /**
         * Prefix for android.resource URIs; a raw resource id appended to it names the video to
         * play.
         */
        private static final String VIDEO_BASE_URI = "android.resource://" + MusicProApp.getAppContext().getPackageName() + "/";


        public static Bundle toArguments(ProjectManifest.PageEntry info) {
            Bundle args = new Bundle();
            args.putSerializable(ARG_PAGE_DATA, info);
            return args;
        }

        /**
         * Opens the URI with ACTION_VIEW and the NEW_TASK flag, and skips the launch if the
         * fragment is no longer attached to an activity.
         */
        private void onRateClicked(View v) {
            Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=");
            Intent intent  = new Intent(Intent.ACTION_VIEW);
            intent.setData(uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Activity activity = getActivity();
            if (activity != null) {
                activity.startActivity(intent);
            }
        }
        /**
         * Unlike onRateClicked, requireActivity throws if the fragment is detached when the link
         * is clicked.
         */
        private void onEulaClicked(View v){
            Uri uri = Uri.parse("https://www.vendor.example/products/app/eula/");
            Intent intent = new Intent(Intent.ACTION_VIEW,uri);
            requireActivity().startActivity(intent);
        }
        private void onPrivacyClicked(View v){
            Uri uri = Uri.parse("https://www.vendor.example/products/app/privacy-policy/");
            Intent intent = new Intent(Intent.ACTION_VIEW,uri);
            requireActivity().startActivity(intent);
        }

        /**
         * Loops the video by restarting it when it ends, but only while replay is set, so a page
         * paused by selectPage stays stopped.
         */
        private void onVideoCompleted(MediaPlayer mp) {
            LogUtils.debug("the end of a media file has been reached during playback.");
            if (replay) {
                LogUtils.debug("start replay.");
                startVideo();
            }
        }

        public void setPageIndex(int pageIndex) {
            this.pageIndex = pageIndex;
        }

        public void setTotalPages(int totalPages) {
            this.totalPages = totalPages;
        }

        /**
         * Marks the page as playing even while videoView is still null, so onCreateView can start
         * it later. Pages without a video name ignore the call.
         */
        public void startVideo() {
            if (pageInfo == null || TextUtils.isEmpty(pageInfo.getVideoName())) {
                return;
            }
            replay = true;
            if (videoView != null) {
                videoView.start();
            }
        }

        /**
         * Clears replay so the completion listener does not restart the video after this page
         * loses selection.
         */
        public void pauseVideo() {
            if (pageInfo == null || TextUtils.isEmpty(pageInfo.getVideoName())) {
                return;
            }
            replay = false;
            if (videoView != null) {
                videoView.pause();
            }
        }

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            Bundle args = getArguments();
            if (args != null) {
                pageInfo = (ProjectManifest.PageEntry) args.getSerializable(ARG_PAGE_DATA);
            }

            View view = inflater.inflate(R.layout.tutorial_page, container, false);
            // In RTL layouts the whole pager is rotated 180 degrees, and this rotates the page
            // back so its text reads normally.
            if (ViewUtil.isRtl()) {
                view.setRotationY(180);
            }
            TextView titleView = view.findViewById(R.id.pageTitle);
            LinearLayout contents = view.findViewById(R.id.tutorialContents);
            videoView = view.findViewById(R.id.videoView);
            AppCompatImageView picture = view.findViewById(R.id.picture);
            rateButton = view.findViewById(R.id.rateButton);
            rateButton.setOnClickListener(this::onRateClicked);
            // Only pages flagged for Google Play show the rate button; GONE also removes the space
            // it would take.
            if (pageInfo.isGooglePlay()){
                rateButton.setVisibility(View.VISIBLE);
            } else {
                rateButton.setVisibility(View.GONE);
            }

            if (pageInfo.getTitleName().equals("")){
                titleView.setVisibility(View.GONE);
            } else {
                titleView.setVisibility(View.VISIBLE);
            }

            if (!TextUtils.isEmpty(pageInfo.getTitleName())) {
                titleView.setText(JsonAssetLoader.getResourceId(pageInfo.getTitleName(), "string"));
            }

            if (pageInfo.getContents() != null && pageInfo.getContents().size() > 0) {
                for (int i = 0; i < pageInfo.getContents().size(); i++) {
                    ProjectManifest.ContentEntry entry = pageInfo.getContents().get(i);
                    // The new-features entry is skipped if it has already been shown once or if
                    // the high-quality feature is hidden.
                    if(Objects.equals(entry.getSubtitleName(), TUTORIAL_TITLE_KEY)){
                        if(new PreferenceStore(getContext()).isNewFeaturesShown() || MusicProApp.isHighQualityHidden()){
                            continue;
                        }
                    }
                    // Recording the flag here means any later build of this page, even after a
                    // view recreation, leaves the entry out.
                    if(Objects.equals(entry.getSubtitleName(), TUTORIAL_TITLE_KEY)
                            && !new PreferenceStore(getContext()).isNewFeaturesShown()){
                        new PreferenceStore(getContext()).setNewFeaturesShown();
                    }
                    View item = inflater.inflate(R.layout.tutorial_page_item, contents, false);
                    TextView entryTitleView = item.findViewById(R.id.entryTitle);
                    TextView entryContentView = item.findViewById(R.id.entryDetails);

                    StringBuilder contentBuilder = new StringBuilder();
                    for (String content : entry.getContentNames()) {
                        // A literal newline entry becomes a line break, and every other name is
                        // resolved to a string resource and appended. For example, ["a", "\n",
                        // "b"] gives the text for a, then a line break, then the text for b.
                        if (content.equals("\n")) {
                            contentBuilder.append("\n");
                        } else {
                            contentBuilder.append(getString(JsonAssetLoader.getResourceId(content, "string")));
                        }
                    }

                    // With a subtitle, the subtitle becomes the heading and the joined content
                    // goes in the details view. Without one, the joined content goes in the
                    // heading view and the details view stays empty.
                    if (!TextUtils.isEmpty(entry.getSubtitleName())) {
                        entryTitleView.setText(JsonAssetLoader.getResourceId(entry.getSubtitleName(), "string"));
                        if (contentBuilder.length() > 0) {
                            entryContentView.setText(contentBuilder.toString());
                        }
                    } else if (contentBuilder.length() > 0) {
                        entryTitleView.setText(contentBuilder.toString());
                    }
                    // Only the first entry gets the new_feature_set_top_margin above its heading.
                    if (i == 0) {
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) entryTitleView.getLayoutParams();
                        int pixelSize = getResources().getDimensionPixelSize(R.dimen.new_feature_set_top_margin);
                        params.topMargin = pixelSize;
                        entryTitleView.setLayoutParams(params);
                    }
                    contents.addView(item);
                }
            }
            // The footer goes on the last page only. With 3 pages, pageIndex runs from 1 to 3 and
            // totalPages is 3, so only page 3 matches; a totalPages of zero means no page gets a
            // footer.
            if (totalPages != 0 && pageIndex == totalPages) {
                View footerView = inflater.inflate(R.layout.tutorial_page_item_footer, contents, false);
                EmphasizedClickableTextView textView = footerView.findViewById(R.id.tv_eula);
                // In the US tutorial the EULA link is hidden, but the privacy link stays.
                if(UpdateTutorialFragment.isUs){
                    textView.setVisibility(View.GONE);
                }
                textView.setText("<u>" + textView.getText() + "</u>");
                textView.setEmphasizedClickedListener(this::onEulaClicked);
                EmphasizedClickableTextView puText = footerView.findViewById(R.id.tv_p_and_u);
                puText.setText("<u>" + puText.getText() + "</u>");
                puText.setEmphasizedClickedListener(this::onPrivacyClicked);
                contents.addView(footerView);
            }

            // A video takes precedence over an image, and the picture is made transparent rather
            // than removed. A page with neither keeps both views as inflated.
            if (!TextUtils.isEmpty(pageInfo.getVideoName())) {
                videoView.setVideoURI(Uri.parse(VIDEO_BASE_URI + JsonAssetLoader.getResourceId(pageInfo.getVideoName(), "raw")));
                videoView.setOnCompletionListener(this::onVideoCompleted);
                videoView.setFocusable(false);
                // Handles the case where selectPage called startVideo before this view existed.
                if (replay) {
                    startVideo();
                }
                picture.setAlpha(0.f);
            } else if (!TextUtils.isEmpty(pageInfo.getImageName())) {
                videoView.setVisibility(View.GONE);
                picture.setImageResource(JsonAssetLoader.getResourceId(pageInfo.getImageName(), "drawable"));
            }

            return view;
        }
    }

    /**
     * Sets button visibility for the given page. With 3 pages, position 0 shows next (and skip if
     * allowed), position 1 shows next and back, and position 2 shows done and back; a single page
     * shows only done. INVISIBLE keeps each button's layout space. It then checks the indicator
     * whose id equals the position and lets the adapter log the change and switch videos.
     */
    private void updateNavButtons(int position) {
        if (position == 0) {
            rootView.findViewById(R.id.skipButton).setVisibility(
                    (showSkip && pageData.getPages().size() > 1) ? View.VISIBLE : View.INVISIBLE
            );
            rootView.findViewById(R.id.nextButton).setVisibility(pageData.getPages().size() > 1 ? View.VISIBLE : View.INVISIBLE);
            rootView.findViewById(R.id.doneButton).setVisibility(pageData.getPages().size() > 1 ? View.INVISIBLE : View.VISIBLE);
            rootView.findViewById(R.id.backButton).setVisibility(View.INVISIBLE);

        } else if (position == pageData.getPages().size() - 1) {
            rootView.findViewById(R.id.skipButton).setVisibility(View.INVISIBLE);
            rootView.findViewById(R.id.nextButton).setVisibility(View.INVISIBLE);
            rootView.findViewById(R.id.doneButton).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.backButton).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.skipButton).setVisibility(View.INVISIBLE);
            rootView.findViewById(R.id.nextButton).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.doneButton).setVisibility(View.INVISIBLE);
            rootView.findViewById(R.id.backButton).setVisibility(View.VISIBLE);
        }
        ((RadioGroup)rootView.findViewById(R.id.indicators)).check(position);
        pagerAdapter.selectPage(position);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        FragmentActivity activity = requireActivity();
        // The callback stays null when the host activity does not implement ResultCallback;
        // finishing then just removes this fragment.
        if (activity instanceof BaseViewModelActivity.ResultCallback) {
            callback = (BaseViewModelActivity.ResultCallback) activity;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.tutorial_layout, container, false);
        Bundle args = getArguments();
        if (args != null) {
            // Read before the manifest is loaded below, because the static isUs chooses which
            // update data to load.
            showSkip = args.getBoolean(ARG_SHOW_SKIP);
            isUs = args.getBoolean(ARG_IS_US);
        }
        viewPager = rootView.findViewById(R.id.tutorialPager);
        RadioGroup indicatorGroup = rootView.findViewById(R.id.indicators);

        // The US notice file uses its own loader; any other value, including the empty default,
        // loads the regular update data for the region.
        if (noticeFile.equals("update_notice_us.json")) {
            pageData = JsonAssetLoader.loadUpdateNotice();
        } else {
            pageData = JsonAssetLoader.loadUpdateData(isUs);
        }

        // Outside the US, the final page is dropped once the stored profile version reaches 7;
        // only pages that keep it get the total count for the footer
        boolean isLast = false;
        PreferenceStore pref = new PreferenceStore(getContext());
        // For example, with 4 pages, a stored version of 7 and a non-US tutorial, page 4 is
        // removed. A single-page manifest is never trimmed here.
        if (pref.getProfileVersion() >= 7 && !isUs && pageData.getPages().size() > 1) {
            pageData.getPages().remove(pageData.getPages().size() - 1);
            isLast = false;
        } else {
            isLast = true;
        }

        // Runs after the last-page trim, so both ends can be removed: 4 pages can become 2.
        if (MusicProApp.isHighQualityHidden()) {
            pageData.getPages().remove(0);
        }

        List<UpdatePageFragment> pages = new ArrayList<>();
        if (pageData.getPages() != null && pageData.getPages().size() > 0) {
            for (int i = 0; i < pageData.getPages().size(); i++) {
                ProjectManifest.PageEntry pageInfo = pageData.getPages().get(i);
                // A null entry gets neither a page nor an indicator.
                if (pageInfo != null) {
                    UpdatePageFragment fragment = new UpdatePageFragment();
                    // 1-based so it can equal the page count on the last page.
                    fragment.setPageIndex(i + 1);
                    // Pages from the US notice never get a total, so they show no footer.
                    if (!noticeFile.equals("update_notice_us.json")) {
                        if (isLast) {
                            fragment.setTotalPages(pageData.getPages().size());
                        }
                    }
                    fragment.setArguments(UpdatePageFragment.toArguments(pageInfo));
                    pages.add(fragment);
                    RadioButton button = (RadioButton)inflater.inflate(R.layout.tutorial_indicator, null);
                    // The indicator id is the 0-based page position, which both onIndicatorClicked
                    // and the check in updateNavButtons rely on.
                    button.setId(i);
                    button.setOnClickListener(this::onIndicatorClicked);
                    indicatorGroup.addView(button);
                }
            }
        }

        rootView.findViewById(R.id.nextButton).setOnClickListener(this::onNextClicked);
        // The finish and skip buttons both end the tutorial through finishTutorial, whichever
        // handler they are given.
        rootView.findViewById(R.id.finishButton).setOnClickListener(this::onSkipClicked);
        rootView.findViewById(R.id.skipButton).setOnClickListener(this::onDoneClicked);
        TouchAreaHelper.expandTouchArea((Button) rootView.findViewById(R.id.finishButton));
        rootView.findViewById(R.id.backButton).setOnClickListener(this::onBackClicked);
        pagerAdapter = new UpdatePagerAdapter(this, pages);
        viewPager.setAdapter(pagerAdapter);
        // Flipping the pager reverses the swipe direction for RTL, and each page flips itself
        // back.
        if (ViewUtil.isRtl()) {
            viewPager.setRotationY(180);
        }
        // Keeping every page alive lets selectPage reach each page's video to pause or start it.
        viewPager.setOffscreenPageLimit(pages.size());
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                currentPage = position;
                updateNavButtons(position);
            }
        });
        // The pager neither saves nor restores its state; the adapter hands back the fragment
        // instances built above.
        viewPager.setSaveEnabled(false);
        // Sets the first page's buttons and starts its video before any swipe. selectPage logs
        // nothing here because selectedPage already equals 0.
        updateNavButtons(0);

        // A single page needs no indicators.
        if (pageData.getPages().size() == 1) {
            indicatorGroup.setVisibility(View.GONE);
        }
        return rootView;
    }

    private void onIndicatorClicked(View v) {
        viewPager.setCurrentItem(v.getId());
    }

    private void onNextClicked(View v) {
        goNext();
    }

    private void onSkipClicked(View v) {
        finishTutorial();
    }

    private void onDoneClicked(View v) {
        finishTutorial();
    }

    private void onBackClicked(View v) {
        goPrevious();
    }

    private void goNext() {
        // Clamped to the last index: with 3 pages, pressing next on index 2 stays at 2.
        currentPage = Math.min(pageData.getPages().size() - 1, currentPage + 1);
        viewPager.setCurrentItem(currentPage);
    }

    private void goPrevious() {
        currentPage = Math.max(0, currentPage - 1);
        viewPager.setCurrentItem(currentPage);
    }

    /**
     * Stores the manifest's profile version, which onCreateView compares with 7 on later runs. It
     * then reports the 1-based page label and lastPageTime to the host, or removes this fragment
     * when there is no callback.
     */
    private void finishTutorial() {
        PreferenceStore pref = new PreferenceStore(getContext());
        pref.setProfileVersion(pageData.getProfileVersion());
        if (callback != null) {
            callback.onSelected(WelcomeActivity.Step.UPDATE, "update_page_" + (currentPage + 1), lastPageTime);
        } else {
            closeTutorial();
        }
    }

    /**
     * On the first page it closes the tutorial and returns the caller's flag unchanged. On any
     * other page it steps back one page and returns true to report the press as handled.
     */
    public boolean handleBack(boolean backPressed) {
        if (currentPage == 0) {
            closeTutorial();
        } else {
            goPrevious();
            backPressed = true;
        }

        return backPressed;
    }

    /**
     * Removes this fragment and shows the parent that showIn hid; unlike finishTutorial, it does
     * not store the profile version.
     */
    public void closeTutorial() {
        FragmentTransaction transaction = getParentFragmentManager().beginTransaction()
                .remove(this);
        if (parentFragment != null) {
            transaction.show(parentFragment);
        }
        transaction.commit();
    }


    @Override
    public void onDestroyView () {
        super.onDestroyView();
        // Drops the reference to the destroyed view hierarchy, so updateNavButtons must not run
        // after this.
        rootView = null;
    }

    /**
     * Serves the prebuilt page fragments by position and tracks the selected page for analytics
     * and video control.
     */
    private static class UpdatePagerAdapter extends FragmentStateAdapter {
        List<UpdatePageFragment> pages;
        private int selectedPage = 0;

        public UpdatePagerAdapter(@NonNull Fragment fragment, List<UpdatePageFragment> pages) {
            super(fragment);
            this.pages = pages;
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            return pages.get(position);
        }

        public void selectPage(int position) {
            // Equivalent to comparing the two positions. On a change it logs the old and new
            // 1-based page labels with the milliseconds spent on the old page, then restarts the
            // timer.
            if (selectedPage + 1 != position + 1) {
                AnalyticsEvents.logScreenChanged(
                        "update_page_" + (selectedPage + 1),
                        "update_page_" + (position + 1),
                        System.currentTimeMillis() - lastPageTime);
                lastPageTime = System.currentTimeMillis();
            }
            selectedPage = position;
            // Only the selected page plays; every other page is paused, which also clears its
            // replay flag.
            for (int i = 0; i < pages.size(); i++) {
                UpdatePageFragment pageFragment = pages.get(i);
                if (position == i) {
                    pageFragment.startVideo();
                } else {
                    pageFragment.pauseVideo();
                }
            }
        }

        @Override
        public int getItemCount() {
            return pages.size();
        }
    }

    /**
     * Must be called before the view is created, since onCreateView reads the value only then.
     */
    public void setNoticeFile(String noticeFile) {

        this.noticeFile = noticeFile;
    }

    /**
     * Adds this fragment to the update_welcome_fragment container, hides the parent, and starts
     * the page timer used by the first analytics event.
     */
    public void showIn(Fragment parentFragment, FragmentManager fm) {
        this.parentFragment = parentFragment;
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.add(R.id.update_welcome_fragment, this);
        if (parentFragment != null) {
            transaction.hide(parentFragment);
        }
        lastPageTime = System.currentTimeMillis();
        transaction.show(this).commit();
    }
}
