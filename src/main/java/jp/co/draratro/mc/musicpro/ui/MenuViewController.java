/*
 * Builds a full-screen menu overlay and adds it to a page's root view, choosing which items to
 * show from the type of the hosting fragment and connecting each item to a handler. createMenuView
 * inflates the layout, hides page-specific items, adds it to the parent ViewGroup while hiding the
 * navigation and footer, and registers one resume observer. closeMenu later unwinds one layer at a
 * time: an open sub-page first, then an account or tutorial fragment, and finally the menu itself,
 * restoring the bars. Static state is shared by every menu: the visibility flag, the originating
 * page name, the page start time used for screen-change durations, a click-debounce timestamp and
 * the single lifecycle observer with its flag. Most handlers log a page-leave event before they
 * open a sub-page, dialog or folder view.
 */
package jp.co.draratro.mc.musicpro.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import jp.co.draratro.mc.musicpro.MusicProApp;
import jp.co.draratro.mc.musicpro.ResourceIds;
import jp.co.draratro.mc.musicpro.audio.cloud.AccountChangeListener;
import jp.co.draratro.mc.musicpro.base.BaseAlignConstraintLayout;
import jp.co.draratro.mc.musicpro.billing.PurchaseManager;
import jp.co.draratro.mc.musicpro.data.ContentPreferences;
import jp.co.draratro.mc.musicpro.data.ProjectManager;
import jp.co.draratro.mc.musicpro.data.ProjectStore;
import jp.co.draratro.mc.musicpro.data.Scene;
import jp.co.draratro.mc.musicpro.idd.AnalyticsEvents;
import jp.co.draratro.mc.musicpro.setting.ErrorType;
import jp.co.draratro.mc.musicpro.setting.PreferenceStore;
import jp.co.draratro.mc.musicpro.setting.SettingsPreferences;
import jp.co.draratro.mc.musicpro.ui.account.AccountInfoFragment;
import jp.co.draratro.mc.musicpro.ui.dialog.ActionMenuDialog;
import jp.co.draratro.mc.musicpro.ui.dialog.DialogNormal;
import jp.co.draratro.mc.musicpro.ui.dialog.ErrorDialog;
import jp.co.draratro.mc.musicpro.ui.dialog.ServerInfoDialogs;
import jp.co.draratro.mc.musicpro.ui.dialog.StreamingModeDialog;
import jp.co.draratro.mc.musicpro.util.AppUtils;
import jp.co.draratro.mc.musicpro.util.AudioExporter;
import jp.co.draratro.mc.musicpro.util.LogUtils;
import jp.co.draratro.mc.musicpro.util.NetworkUtils;
import jp.co.draratro.mc.musicpro.util.StorageUtil;
import jp.co.draratro.mc.musicpro.util.TaskExecutor;
import jp.co.draratro.mc.musicpro.util.questionnaire.OnToggleListener;
import jp.co.draratro.mc.musicpro.util.questionnaire.QuestionnaireManager;

import org.jetbrains.annotations.NotNull;

public class MenuViewController {

    /**
     * Formatted into the support dialog's message by showSupportDialog.
     */
    public static final String SUPPORT_URL = "https://support.example/articles/00254808";
    /**
     * Start time of the current menu page, in epoch milliseconds. trackPageLeave subtracts it from
     * now to get the dwell time. It is reset when a menu is created, on every activity resume, and
     * when a sub-page reports back.
     */
    public static long lastPageOpenTime = 0L;

    /**
     * Set true when a menu is inflated, then set false again by that menu's first global-layout
     * pass through setMenuShown(false).
     */
    private static boolean menuVisible = false;
    /**
     * Notified by closeMenu only in the branch that removes the menu view, not when a sub-page,
     * account page or tutorial is closed.
     */
    private static MenuHideListener hideListener = null;
    /**
     * Page the menu was opened from, sent as the destination when the menu closes. It defaults to
     * the fragment's simple class name and is overwritten for the five known fragment types.
     */
    private static String currentPageName = "";
    /**
     * Last accepted click, shared by the mail and questionnaire handlers. The initial -1 makes the
     * first click always pass, so a mail click can also swallow a questionnaire click that follows
     * within the interval.
     */
    private static long lastClickTime = -1L;
    /**
     * A click is dropped unless more than this many milliseconds have passed since the last
     * accepted click. For example, after an accepted click at 1000, a click at 1400 (gap 400) is
     * ignored and one at 1600 (gap 600) is accepted.
     */
    private static final long MIN_CLICK_INTERVAL_MS = 500L;

    /**
     * Keeps resumeObserver from being added more than once. It is cleared wherever the observer is
     * removed, so the next createMenuView can register it again.
     */
    private static boolean lifecycleObserverRegistered = false;
    private static LifecycleEventObserver resumeObserver = null;

    /**
     * These three prefixes build document-tree URIs: the primary volume uses the documents prefix
     * plus this volume id, while external volumes strip the storage prefix and use the next path
     * segment as the volume id.
     */
    private static final String PRIMARY_VOLUME_PREFIX = "primary:";
    private static final String DOCUMENTS_URI_PREFIX = "content://com.android.externalstorage.documents/document/";
    private static final String STORAGE_PATH_PREFIX = "/storage/";

    public interface MenuHideListener {
        void onHidden();
    }

    /**
     * Static, so a second call replaces the first listener for every later menu.
     */
    public static void setHideListener(MenuHideListener listener) {
        MenuViewController.hideListener = listener;
    }

    private static void setMenuVisible(boolean visible) {
        menuVisible = visible;
    }

    /**
     * Returns the menu already under parentView if there is one, so menus never stack; otherwise
     * it builds a new one. Returns null when the fragment has no activity or inflation yields
     * null. The new view is added only when parentView is a ViewGroup; otherwise the caller gets a
     * detached view.
     */
    @SuppressLint("InflateParams")
    public static View createMenuView(View parentView, final Fragment fragment) throws PackageManager.NameNotFoundException {
        final FragmentActivity activity = fragment.getActivity();
        if (activity == null) return null;

        // Runs on every call, including calls that return an existing menu.
        initBilling(activity);

        LayoutInflater inflater = activity.getLayoutInflater();
        if (inflater == null) return null;

        // Set before the reuse check, so calling this again on an open menu still restarts the
        // dwell timer.
        lastPageOpenTime = System.currentTimeMillis();
        if (parentView != null) {
            View existingMenu = parentView.findViewById(ResourceIds.Layout2.menuRoot);
            if (existingMenu != null) {
                return existingMenu;
            }
        }

        // Fallback analytics name, overwritten below for the known page types.
        currentPageName = fragment.getClass().getSimpleName();
        int menulayout = ResourceIds.Mipmap.menuView;

        // Inflated without a parent, so no layout params come from a root; they are set explicitly
        // below.
        final ConstraintLayout menuLayout = (ConstraintLayout) inflater.inflate(menulayout, null);
        if (menuLayout == null) return null;

        setMenuVisible(true);
        // Turns edge-to-edge off while the menu is attached. On detach it restores edge-to-edge,
        // except on the project-manager page, and removes the resume observer.
        menuLayout.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                AppUtils.disableEdgeToEdge(activity.getWindow().getDecorView());
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                // Detach work is skipped when AppUtils reports no current activity, so the
                // observer stays registered in that case.
                if (AppUtils.getActivity() == null) return;
                if (isNotProjectManager()) {
                    AppUtils.enableEdgeToEdge((activity.getWindow().getDecorView()));
                }
                // Clearing the flag together with removing the observer keeps them in step for the
                // next createMenuView.
                if (resumeObserver != null) {
                    ((LifecycleOwner) activity).getLifecycle().removeObserver(resumeObserver);
                    lifecycleObserverRegistered = false;
                }
            }

            public boolean isNotProjectManager() {
                return !(fragment instanceof ProjectManagerFragment);
            }
        });

        // MATCH_PARENT in both dimensions so the overlay covers the whole parent.
        WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);
        menuLayout.setLayoutParams(wmParams);

        // Each branch hides items that do not apply to that page and names the page for analytics.
        // For example, a RecordingFragment hides the audio-edit, edit and backup items and becomes
        // "audio_rec_page".
        if (fragment instanceof ProjectManagerFragment) {
            if (menuLayout instanceof BaseAlignConstraintLayout) {
                ((BaseAlignConstraintLayout) menuLayout).refresh(false);
            }
            hideAudioListItems(menuLayout);
            currentPageName = "audio_list_page";
            // The list page reports the video name when the stored list type is video.
            if (ContentPreferences.getInstance(AppUtils.getAppContext()).getCurrentProjectListType() == ProjectManagerFragment.TYPE_VIDEO) {
                currentPageName = "video_list_page";
            }
        } else if (fragment instanceof RecordingFragment) {
            hideAudioRecItems(menuLayout);
            currentPageName = "audio_rec_page";
        } else if (fragment instanceof AudioEditFragment) {
            hideAudioEditItems(menuLayout);
            currentPageName = "audio_edit_page";
        } else if (fragment instanceof VideoRecordFragment) {
            hideVideoRecItems(menuLayout);
            currentPageName = "video_rec_page";
        } else if (fragment instanceof VideoEditFragment) {
            hideVideoEditItems(menuLayout);
            currentPageName = "video_edit_page";
        }

        // Back only closes the menu layer and tells the host fragment to restart its own timing.
        menuLayout.findViewById(ResourceIds.Layout2.menuBack)
                .setOnClickListener(v -> onBackClicked(parentView, fragment, v));

        menuLayout.findViewById(ResourceIds.Layout2.menuBackup)
                .setOnClickListener(v -> onBackupClicked(fragment, parentView, v));

        menuLayout.findViewById(ResourceIds.Layout2.menuAbout)
                .setOnClickListener(v -> onAboutClicked(activity, menuLayout, v));

        menuLayout.findViewById(ResourceIds.Layout2.menuFileBrowser)
                .setOnClickListener(v -> onSystemFileBrowserClicked(fragment, activity, v));

        View accountInfo = menuLayout.findViewById(ResourceIds.Layout2.menuAccount);
        // The account item is hidden here but still receives a click listener below.
        if (accountInfo != null && MusicProApp.isHighQualityHidden()) {
            LogUtils.debug("HighQualityClose remove Account menu");
            accountInfo.setVisibility(View.GONE);
        }
        menuLayout.findViewById(ResourceIds.Layout2.menuAccount)
                .setOnClickListener(v -> onAccountInfoClicked(fragment, menuLayout, v));

        TextView textView = menuLayout.findViewById(ResourceIds.Layout2.menuSwitchLabel);
        SwitchCompat audioSwitch = menuLayout.findViewById(ResourceIds.Layout2.menuSwitch);
        ProjectStore projectStore = ProjectStore.getInstance(activity);
        // The project is captured once, and the switch handler writes to this same instance for
        // the life of the menu.
        Scene project = ProjectManager.getInstance().getCurrentProject();
        if (project != null) {
            // The switch is set before its listener is attached, so restoring the initial state
            // fires no analytics. With no current project, the switch keeps its layout default.
            audioSwitch.setChecked(project.isActive());
        }
        audioSwitch.setOnCheckedChangeListener(
                (buttonView, isChecked) -> onAudioSwitchChanged(project, projectStore, textView, fragment, buttonView, isChecked)
        );
        // The label follows the switch state, whether that state was restored or came from the
        // layout default.
        textView.setText(audioSwitch.isChecked() ? ResourceIds.String.switchOn : ResourceIds.String.switchOff);

        View startGuideMenu = menuLayout.findViewById(ResourceIds.Layout2.menuInstruction);
        if (startGuideMenu != null && MusicProApp.isHighQualityHidden()) {
            LogUtils.debug("HighQualityClose remove instruction menu");
            startGuideMenu.setVisibility(View.GONE);
        }
        menuLayout.findViewById(ResourceIds.Layout2.menuInstruction)
                .setOnClickListener(v -> onWelcomeClicked(fragment, menuLayout, v));

        menuLayout.findViewById(ResourceIds.Layout2.menuUseTips)
                .setOnClickListener(v -> onUseTipsClicked(activity, fragment, v));

        menuLayout.findViewById(ResourceIds.Layout2.menuStreamingMode)
                .setOnClickListener(v -> showStreamingModeDialog(fragment, v));

        // The instanceof check already excludes null. INVISIBLE keeps the bars' space in the
        // layout, and closeMenu makes them VISIBLE again.
        if (parentView != null && parentView instanceof ViewGroup) {
            ((ViewGroup) parentView).addView(menuLayout);
            View nav = parentView.findViewById(ResourceIds.Layout2.navigation);
            if (nav != null) {
                nav.setVisibility(View.INVISIBLE);
            }
            View footer = parentView.findViewById(ResourceIds.Layout2.footer);
            if (footer != null) {
                footer.setVisibility(View.INVISIBLE);
            }
        }

        // showSupportDialog formats SUPPORT_URL into the dialog message; the item is hidden when
        // AppUtils reports the CTA package.
        View supportLink = menuLayout.findViewById(ResourceIds.Layout2.menuSupport);
        supportLink.setOnClickListener(v -> showSupportDialog(fragment, v));
        if (AppUtils.hasCtaPackage()) {
            supportLink.setVisibility(View.GONE);
        }

        menuLayout.findViewById(ResourceIds.Layout2.menuMail)
                .setOnClickListener(v -> onMailClicked(activity, menuLayout, v));
        // Mail visibility is computed now and again on every account change through the listener
        // bound to the menu view.
        menuLayout.findViewById(ResourceIds.Layout2.menuMail).setVisibility(MailDeliveryController.hasMailAddress() ? View.VISIBLE : View.GONE);
        AccountChangeListener.bindToView(menuLayout, new AccountChangeListener() {
            @Override
            public void onAccountChanged(String email) {
                menuLayout.findViewById(ResourceIds.Layout2.menuMail).setVisibility(MailDeliveryController.hasMailAddress() ? View.VISIBLE : View.GONE);
            }
        });

        // A stored "notNeed" or the settings flag hides the questionnaire item; the empty default
        // shows it.
        String isNeedQuestionnaire = PreferenceStore.getString(QuestionnaireManager.MENU_KEY, "");
        LogUtils.info("questionnaire MenuShow:" + isNeedQuestionnaire);
        int visibility = View.VISIBLE;
        if (isNeedQuestionnaire.equals("notNeed") || SettingsPreferences.getInstance(AppUtils.getAppContext()).isQuestionnaireHidden()) {
            visibility = View.GONE;
        }
        menuLayout.findViewById(ResourceIds.Layout2.menuQuestionnaire).setVisibility(visibility);
        menuLayout.findViewById(ResourceIds.Layout2.menuQuestionnaire).setOnClickListener(v -> onQuestionnaireClicked(activity, fragment, menuLayout, v));

        // Making the menu focusable in touch mode lets it take focus away from the page beneath
        // it.
        menuLayout.setFocusableInTouchMode(true);
        menuLayout.requestFocus();
        // A one-shot listener: it removes itself, so setMenuShown(false) runs once per menu after
        // its first layout.
        menuLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                setMenuShown(false);
                menuLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        // Static guard, so only one observer is attached no matter how many menus are created
        // before a detach.
        if (!lifecycleObserverRegistered) {
            resumeObserver = new LifecycleEventObserver() {
                @Override
                public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
                    // Restarting the timer on resume keeps time spent in the background out of the
                    // next page-leave duration.
                    if (event == Lifecycle.Event.ON_RESUME) {
                        lastPageOpenTime = System.currentTimeMillis();
                    }
                }
            };
            activity.getLifecycle().addObserver(resumeObserver);
            lifecycleObserverRegistered = true;
        }

        return menuLayout;
    }

    /**
     * Logs a move from the menu main page to nextPageName with the elapsed time. For example, with
     * lastPageOpenTime at 10000 and now at 13500, the logged duration is 3500 ms.
     */
    private static void trackPageLeave(String nextPageName) {
        long now = System.currentTimeMillis();
        AnalyticsEvents.logScreenChanged("menu_main_page", nextPageName, now - MenuViewController.lastPageOpenTime);
    }

    /**
     * closeMenu gets a null FragmentManager here, so its account and tutorial branches never
     * apply; only a sub-page close or menu removal can happen. Each fragment type is then told to
     * restart its own timing.
     */
    private static void onBackClicked(final View parentView, final Fragment fragment, View v) {
        closeMenu(parentView, null);
        if (fragment != null && fragment instanceof ProjectManagerFragment) {
            ProjectManagerFragment f = (ProjectManagerFragment) fragment;
            f.updatePageStartTimes();
        }
        if (fragment != null && fragment instanceof RecordingFragment) {
            ((RecordingFragment) fragment).onMenuClosed();
        }
        if (fragment != null && fragment instanceof AudioEditFragment) {
            ((AudioEditFragment) fragment).onMenuClosed();
        }
        if (fragment != null && fragment instanceof VideoRecordFragment) {
            ((VideoRecordFragment) fragment).markResumeTime();
        }
        if (fragment != null && fragment instanceof VideoEditFragment) {
            ((VideoEditFragment) fragment).resetStartTime();
        }
    }

    /**
     * Restore only acts when the host is the project manager; the menu is closed before
     * restoreProject so the list is visible.
     */
    private static void onBackupClicked(final Fragment fragment, final View parentView, View v) {
        trackPageLeave("backup_and_restore_page");
        new BackupRestoreFragment().show(fragment, new BackupRestoreFragment.FilePickedListener() {
            @Override
            public void onFilePicked(Uri uri) {
                if (fragment instanceof ProjectManagerFragment) {
                    closeMenu(parentView, null);
                    ((ProjectManagerFragment) fragment).restoreProject(uri);
                }
            }
        });
    }

    /**
     * The tutorial is given menuLayout to show itself in; closeMenu later detects it in the
     * account container.
     */
    private static void onWelcomeClicked(Fragment fragment, ConstraintLayout menuLayout, View v) {
        trackPageLeave("welcome_1");
        WelcomeTutorialFragment.showTutorial(fragment.getActivity(),
                fragment.getParentFragmentManager(),
                menuLayout,
                true);
    }

    private static void onUseTipsClicked(Activity activity, Fragment fragment, View v) {
        // The daily count and analytics event run off the calling thread.
        TaskExecutor.getInstance().execute(() -> logHelpContentOpened(activity));

        // resetTime is false only for the project manager; trackTime is true only for the
        // recording and audio-edit pages.
        boolean resetTime = !(fragment instanceof ProjectManagerFragment);
        boolean trackTime = fragment instanceof RecordingFragment || fragment instanceof AudioEditFragment;

        UsageTipsFragment2 fragmentUseTips = new UsageTipsFragment2("menu_use_tips_sub_page");
        String title = AppUtils.getFormattedString(ResourceIds.String.useTipsTitle);
        fragmentUseTips.setArguments(UsageTipsFragment2.newArguments(title, null));
        fragmentUseTips.attachWithAnimation(fragment, new BackupUiHelper.ResultCallback() {
            @Override
            public void onResult(boolean result) {
                // When the tips page reports back, the menu's dwell timer restarts.
                MenuViewController.lastPageOpenTime = System.currentTimeMillis();
            }
        }, resetTime, trackTime);

        // Logged after the tips page is attached.
        trackPageLeave("menu_use_tips_list_page");
    }

    private static void logHelpContentOpened(Activity activity) {
        ProjectStore projectStore = ProjectStore.getInstance(activity);
        projectStore.incrementDailyCount("help_content");
        AnalyticsEvents.logHelpContentOpened(activity, 0);
    }

    private static void showStreamingModeDialog(Fragment fragment, View v) {
        new StreamingModeDialog().show(fragment.getParentFragmentManager(), StreamingModeDialog.DIALOG_TAG);
    }

    /**
     * Shows a message dialog built with the support URL, enables dismissing it through its link,
     * and adds an OK button with no handler.
     */
    private static void showSupportDialog(Fragment fragment, View v) {
        new DialogNormal<>()
                .setMessage(AppUtils.getFormattedString(ResourceIds.String.supportMessage, SUPPORT_URL))
                .setOnShowListener((normal, dialog) -> enableLinkDismiss(normal, dialog))
                .setOkButton(null).showWithFragment(fragment);
    }

    private static void enableLinkDismiss(DialogNormal normal, Dialog dialog) {
        normal.enableLinkDismiss();
    }

    /**
     * Debounced through the shared lastClickTime, then blocked with an error dialog when offline.
     * The resume observer is removed before the mail view opens, so until a new menu registers
     * one, resumes no longer reset the timer.
     */
    private static void onMailClicked(Activity activity, ConstraintLayout menuLayout, View v) {
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastClickTime > MIN_CLICK_INTERVAL_MS) {
            lastClickTime = currentTime;
        } else {
            return;
        }
        if (NetworkUtils.isOffline(activity)) {
            NetworkUtils.showNetworkErrorDialog(activity, null, true);
            return;
        }
        trackPageLeave("send_mail_page");
        if (resumeObserver != null) {
            ((LifecycleOwner) activity).getLifecycle().removeObserver(resumeObserver);
            lifecycleObserverRegistered = false;
        }
        MailDeliveryController.attachMailView((AppCompatActivity) activity, menuLayout);
    }

    /**
     * Same debounce as onMailClicked with the test inverted: a gap of 500 ms or less returns
     * early.
     */
    private static void onQuestionnaireClicked(Activity activity, final Fragment fragment, final ConstraintLayout menuLayout, final View v) {
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastClickTime <= MIN_CLICK_INTERVAL_MS) {
            return;
        } else {
            lastClickTime = currentTime;
        }
        if (NetworkUtils.isOffline(activity)) {
            NetworkUtils.showNetworkErrorDialog(activity, null, true);
            return;
        }
        trackPageLeave("questionnaire_guide_page");
        QuestionnaireFragment fragmentQuesMenuStart = new QuestionnaireFragment();
        fragmentQuesMenuStart.attachTo(fragment, new OnToggleListener() {
            @Override
            public void onToggle(boolean needToSave) {
                // The item is hidden only when the questionnaire reports needToSave.
                if (needToSave) {
                    View view = menuLayout.findViewById(ResourceIds.Layout2.menuQuestionnaire);
                    view.setVisibility(View.GONE);
                }
            }
        }, "menu_main_page");
    }

    /**
     * The page-leave event is logged before the attempt, so it is recorded even when
     * showAboutScreen throws and only an error is logged.
     */
    private static void onAboutClicked(Activity activity, ConstraintLayout menuLayout, View v) {
        try {
            trackPageLeave("menu_about_main_page");
            InformationViewController.showAboutScreen((AppCompatActivity) activity, menuLayout);
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.error("EditAudioFragment.InformationViewController.showView " + e);
        }
    }

    private static void onSystemFileBrowserClicked(Fragment fragment, Activity activity, View v) {
        trackPageLeave("system_file_browser_page");
        // The folder opens synchronously, while the daily count runs in the background.
        openStorageFolder(fragment);
        TaskExecutor.getInstance().execute(() -> countFileListOpened(activity));
    }

    private static void countFileListOpened(Activity activity) {
        ProjectStore projectStore = ProjectStore.getInstance(activity);
        projectStore.incrementDailyCount("file_list");
    }

    /**
     * Passes the current start time to the account page; its callback restarts the timer when that
     * page reports back.
     */
    private static void showAccountPage(Fragment fragment, ConstraintLayout menuLayout) {
        AccountInfoFragment.showAccountInfo(fragment.getActivity(),
                fragment.getParentFragmentManager(),
                menuLayout,
                lastPageOpenTime,
                new BackupUiHelper.ResultCallback() {
                    @Override
                    public void onResult(boolean result) {
                        MenuViewController.lastPageOpenTime = System.currentTimeMillis();
                    }
                });
    }

    /**
     * When maintenance is true, only a log line is written and no page opens. Otherwise the
     * account page is shown on the main thread, posting through v when the callback arrives on
     * another thread.
     */
    private static void onMaintenanceResult(Fragment fragment, ConstraintLayout menuLayout, View v, Boolean maintenance) {
        if (maintenance) {
            LogUtils.info("server is under maintenance or fails to obtain information");
        } else if (Looper.getMainLooper().isCurrentThread()) {
            showAccountPage(fragment, menuLayout);
        } else {
            v.post(() -> {
                showAccountPage(fragment, menuLayout);
            });
        }
    }

    private static void onAccountInfoClicked(final Fragment fragment, final ConstraintLayout menuLayout, View v) {
        // When offline, an ErrorDialog is shown and neither the tab switch nor the server check
        // runs.
        if (NetworkUtils.isOffline(MusicProApp.getAppContext())) {
            new ErrorDialog(ErrorType.ERROR_NET).show();
            return;
        }
        AppUtils.switchToProjectManagerTab(AppUtils.getAppContext().getApplicationContext());
        ServerInfoDialogs.checkServerInfoWithoutLogin(maintenance -> {
            onMaintenanceResult(fragment, menuLayout, v, maintenance);
        });
    }

    /**
     * Saves the switch state to the captured project and the store, updates the label, and
     * forwards the state to the host fragment. Analytics get ruler type 1 for the audio recording
     * and edit pages and 2 for every other page, with action 1 for on and 0 for off. For example,
     * turning it off on VideoEditFragment logs (2, 0).
     */
    private static void onAudioSwitchChanged(Scene project, ProjectStore projectStore, TextView textView,
                                              Fragment fragment, CompoundButton buttonView, boolean isChecked) {
        // With no project captured, nothing is saved, but the label, the fragment and analytics
        // still update.
        if (project != null) {
            project.setActive(isChecked);
            projectStore.setRuler(project.getSceneId(), isChecked);
        }
        textView.setText(isChecked ? ResourceIds.String.switchOn : ResourceIds.String.switchOff);
        boolean ruler = false;
        if (fragment instanceof RecordingFragment) {
            ruler = true;
            ((RecordingFragment) fragment).setAudioSwitchOn(isChecked);
        } else if (fragment instanceof AudioEditFragment) {
            ruler = true;
            ((AudioEditFragment) fragment).setAudioSwitchOn(isChecked);
        } else if (fragment instanceof VideoRecordFragment) {
            ((VideoRecordFragment) fragment).setVolumeVisible(isChecked);
        } else if (fragment instanceof VideoEditFragment) {
            ((VideoEditFragment) fragment).setWaveformVisible(isChecked);
        }
        int rulerType = ruler ? 1 : 2;
        int action = isChecked ? 1 : 0;
        TaskExecutor.getInstance().execute(() -> sendMenuAnalytics(rulerType, action));
    }

    private static void sendMenuAnalytics(int rulerType, int action) {
        AnalyticsEvents.logRulerTypeChanged(rulerType, action);
    }

    /**
     * Returns silently when the fragment has no context. A non-empty storage path from
     * getStoragePath(..., true) shows ActionMenuDialog; otherwise the directory is opened
     * directly, with the saved export position choosing between the primary and external volume.
     */
    private static void openStorageFolder(final Fragment fragment) {
        final Context application = fragment.getContext();
        if (application == null) return;
        FragmentManager manager = fragment.getParentFragmentManager();
        if (manager == null) return;
        String currentProjectName;
        // 1 = video directory, 0 = audio directory
        final int dirType = fragment instanceof VideoRecordFragment || fragment instanceof VideoEditFragment ? 1 : 0;
        // The project-manager page uses an empty project name; other pages use the current
        // project's name.
        currentProjectName = fragment instanceof ProjectManagerFragment ?  "" :
                ProjectManager.getInstanceForContext(application).getProjectName();
        String storageDir = StorageUtil.getStoragePath(application, true);
        if (!TextUtils.isEmpty(storageDir)) {
            ActionMenuDialog dlg = new ActionMenuDialog(currentProjectName, dirType);
            dlg.show(manager, ActionMenuDialog.TAG);
        } else {
            int savePosition = new PreferenceStore(application).getExportSavePosition();
            final String directory = AudioExporter.getDirByName(application, currentProjectName, dirType).getPath();
            if (savePosition == StreamingModeDialog.MODE_STANDARD) {
                openPrimaryVolumeFolder(application, directory);
            } else {
                openExternalFolder(application, directory);
            }
        }
    }

    /**
     * Strips the primary storage root, getStoragePath(..., false), and encodes every slash. For
     * example, root "/storage/emulated/0" and directory "/storage/emulated/0/Music/X" leave
     * "/Music/X", which becomes "%2fMusic%2fX" after "primary:". The directory must start with
     * that root; if it is shorter, substring throws.
     */
    public static void openPrimaryVolumeFolder(Context application, final String directory) {
        String encodedPath = directory.substring(StorageUtil.getStoragePath(application, false).length());
        encodedPath = encodedPath.replaceAll("/", "%2f");
        openDirectory(Uri.parse(DOCUMENTS_URI_PREFIX + PRIMARY_VOLUME_PREFIX + encodedPath), application);
        AnalyticsEvents.logFileListSelected(application, 1);
    }

    /**
     * Strips "/storage/", turns the first slash into an encoded colon, then encodes the rest. For
     * example, "/storage/VOL/Music/X" becomes "VOL/Music/X", then "VOL%3aMusic/X", and finally
     * "VOL%3aMusic%2fX".
     */
    public static void openExternalFolder(Context application, final String directory) {
        String encodedPath = directory.substring(STORAGE_PATH_PREFIX.length());
        encodedPath = encodedPath.replaceFirst("/", "%3a");
        encodedPath = encodedPath.replaceAll("/", "%2f");
        openDirectory(Uri.parse(DOCUMENTS_URI_PREFIX + encodedPath), application);
        AnalyticsEvents.logFileListSelected(application, 2);
    }

    private static void openDirectory(Uri uri, Context application) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The document-directory MIME type asks for a file manager that can show the folder.
        intent.setDataAndType(uri, "vnd.android.document/directory");
        application.startActivity(intent);
    }

    /**
     * Returns false only when parentView is null or holds no menu. Checks run in order: an open
     * sub-page (mail view or info screen), then an AccountInfoFragment, then a
     * WelcomeTutorialFragment in the account container, and last the menu itself. The first three
     * return early, so the navigation and footer stay hidden while the menu remains.
     */
    public static boolean closeMenu(View parentView, @NotNull FragmentManager fragmentManager) {
        if (null == parentView) return false;
        View menuLayout = parentView.findViewById(ResourceIds.Layout2.menuRoot);
        if (null == menuLayout) return false;
        // The presence of subPageContent marks a sub-page open inside the menu; mail is checked
        // first, and otherwise the info screen is dismissed.
        if (menuLayout.findViewById(ResourceIds.Layout2.subPageContent) != null && menuLayout instanceof ViewGroup) {
            if (MailDeliveryController.isAttached) {
                MailDeliveryController.removeMailView(menuLayout);
            } else {
                InformationViewController.dismiss((AppCompatActivity) parentView.getContext(), menuLayout);
            }
            return true;
        } else if (fragmentManager != null && fragmentManager.findFragmentById(AccountInfoFragment.containerId) instanceof AccountInfoFragment) {
            ((AccountInfoFragment) fragmentManager.findFragmentById(AccountInfoFragment.containerId)).closePageIfIdle();
            MenuViewController.lastPageOpenTime = System.currentTimeMillis();
            return true;
        } else if (fragmentManager != null && fragmentManager.findFragmentById(AccountInfoFragment.containerId) instanceof WelcomeTutorialFragment) {
            long now = System.currentTimeMillis();
            // The duration is measured from the tutorial's own start time, not lastPageOpenTime.
            AnalyticsEvents.logScreenChanged("welcome_1", "menu_main_page", now - ((WelcomeTutorialFragment)fragmentManager.findFragmentById(AccountInfoFragment.containerId)).getPageStartTime());
            MenuViewController.lastPageOpenTime = System.currentTimeMillis();
            ((WelcomeTutorialFragment)fragmentManager.findFragmentById(AccountInfoFragment.containerId)).handleBackPress(true);
            return true;
        } else if (parentView instanceof ViewGroup) {
            // Any pending server-info request is cancelled before the menu goes away.
            ServerInfoDialogs.cancelServerInfoRequest();
            ((ViewGroup) parentView).removeView(menuLayout);
            // The originating page name is recorded as the destination.
            trackPageLeave(currentPageName);
            if (hideListener != null) {
                hideListener.onHidden();
            }
        }
        // Reached after the menu is removed, or when parentView is not a ViewGroup.
        View nav = parentView.findViewById(ResourceIds.Layout2.navigation);
        if (nav != null) {
            nav.setVisibility(View.VISIBLE);
        }
        View footer = parentView.findViewById(ResourceIds.Layout2.footer);
        if (footer != null) {
            footer.setVisibility(View.VISIBLE);
        }
        return true;
    }

    /**
     * List page: hides the record, project, audio-edit and edit items; the other helpers below
     * each hide their own fixed set.
     */
    private static void hideAudioListItems(View menuLayout) {
        menuLayout.findViewById(ResourceIds.Layout2.menuRecordItem).setVisibility(View.GONE);
        menuLayout.findViewById(ResourceIds.Layout2.menuProjectItem).setVisibility(View.GONE);
        menuLayout.findViewById(ResourceIds.Layout2.menuAudioEditItem).setVisibility(View.GONE);
        menuLayout.findViewById(ResourceIds.Layout2.menuEditItem).setVisibility(View.GONE);
    }

    private static void hideAudioRecItems(final View menuLayout) {
        menuLayout.findViewById(ResourceIds.Layout2.menuAudioEditItem).setVisibility(View.GONE);
        menuLayout.findViewById(ResourceIds.Layout2.menuEditItem).setVisibility(View.GONE);
        menuLayout.findViewById(ResourceIds.Layout2.menuBackup).setVisibility(View.GONE);
    }

    private static void hideAudioEditItems(final View menuLayout) {
        menuLayout.findViewById(ResourceIds.Layout2.menuRecordItem).setVisibility(View.GONE);
        menuLayout.findViewById(ResourceIds.Layout2.menuBackup).setVisibility(View.GONE);
    }

    private static void hideVideoRecItems(View menuLayout) {
        menuLayout.findViewById(ResourceIds.Layout2.menuAudioEditItem).setVisibility(View.GONE);
        menuLayout.findViewById(ResourceIds.Layout2.menuEditItem).setVisibility(View.GONE);
        menuLayout.findViewById(ResourceIds.Layout2.menuBackup).setVisibility(View.GONE);
    }

    private static void hideVideoEditItems(View menuLayout) {
        menuLayout.findViewById(ResourceIds.Layout2.menuRecordItem).setVisibility(View.GONE);
        menuLayout.findViewById(ResourceIds.Layout2.menuAudioEditItem).setVisibility(View.GONE);
        menuLayout.findViewById(ResourceIds.Layout2.menuBackup).setVisibility(View.GONE);
    }

    private static void initBilling(Activity activity) {
        // A new PurchaseManager, with null as its second argument, is created on each menu open.
        PurchaseManager purchaseManager = new PurchaseManager(activity, null);
        purchaseManager.startConsumeInBackground();
    }

    /**
     * Package-private hooks that let other classes in this package remove the observer and keep
     * the flag in step.
     */
    static LifecycleEventObserver getResumeObserver() {
        return resumeObserver;
    }

    static void setLifecycleObserverRegistered(boolean registered) {
        lifecycleObserverRegistered = registered;
    }

    /**
     * Called by the one-shot layout listener in createMenuView.
     */
    static void setMenuShown(boolean shown) {
        setMenuVisible(shown);
    }

    public static boolean isMenuVisible() {
        return menuVisible;
    }

}
