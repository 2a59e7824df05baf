/*
 * Static support for the tutorial. It loads and caches the step list from a JSON asset with Gson,
 * and keeps progress in PreferenceStore under "TutorialCurrentStep" and "IsTutorialComplete". It
 * saves, hides and restores TalkBack importance across whole view trees. It runs timed background,
 * visibility and focus changes through MainHandler, with delays chosen from
 * TutorialDialogFragment.currentStep. It also measures screens and views for placement.
 */
package jp.co.draratro.mc.musicpro.tutorial;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.List;

import jp.co.draratro.mc.musicpro.R;
import jp.co.draratro.mc.musicpro.data.ProjectManager;
import jp.co.draratro.mc.musicpro.data.tutorial.Tutorial;
import jp.co.draratro.mc.musicpro.data.tutorial.Tutorial.StepData;
import jp.co.draratro.mc.musicpro.setting.PreferenceStore;
import jp.co.draratro.mc.musicpro.util.AppUtils;
import jp.co.draratro.mc.musicpro.util.JsonAssetLoader;
import jp.co.draratro.mc.musicpro.util.LogUtils;
import jp.co.draratro.mc.musicpro.util.MainHandler;

/**
 * Helper for Tutorial.
 * Tutorial実施にあたって必要な情報を提供する
 */
public final class TutorialHelper {
    private static final String TUTORIAL_DATA_FILE = "tutorial_data.json";
    /**
     * TutorialManager waits this long after a global layout pass before measuring.
     */
    public static final long SHORT_DELAY_MS = 50;
    // スクロールを終わったら、少しディレイしてviewを出現。
    public static final long MEDIUM_DELAY_MS = 2000;
    // スクロール、アニメーションより後に呼び出し
    public static final long LONG_DELAY_MS = 2100;
    /**
     * Subtracted twice from the short screen side in getMaxHeight.
     */
    private static final int SCREEN_MARGIN_DP = 69;
    /**
     * Subtracted once from the short screen side in getContentWidth.
     */
    private static final int SIDE_MARGIN_DP = 52;

    //通常の背景色
    private static int normalColor = AppUtils.getColor(R.color.tutorial_normal_background);
    /**
     * The tutorial's mask colour, held over the whole view by flashBackground until the step shows.
     */
    private static int highlightColor = AppUtils.getColor(R.color.tutorial_mask);
    //Talkback設定の退避用
    private static HashMap<Integer, Integer> savedAccessibility = new HashMap<>();

    /**
     * Filled on the first getSteps call and kept for the life of the process.
     */
    private static List<StepData> cachedSteps;

    /**
     * Hide the view and its children from Talkback
     */
    public static void hideFromAccessibility(View view) {
        // The parent setting alone already hides descendants; the recursion also marks each child
        // so restoring the parent does not expose them.
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            int childCount = viewGroup.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View childView = viewGroup.getChildAt(i);
                hideFromAccessibility(childView);
            }
        }
    }

    /**
     * Make the view and its children visible to Talkback
     */
    public static void showToAccessibility(View view) {
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            int childCount = viewGroup.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View childView = viewGroup.getChildAt(i);
                showToAccessibility(childView);
            }
        }
    }

    /**
     * After 2100 ms the view is set to YES, whatever its setting was before.
     */
    public static void suppressAccessibilityTemporarily(View view) {
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        MainHandler.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            }
        }, LONG_DELAY_MS);
    }

    public static void restoreAccessibility(View view) {
        try {
            // With nothing saved there is nothing to restore; this covers both a missing save and
            // a recent clearSavedAccessibility.
            if (savedAccessibility == null || savedAccessibility.size()==0) {
                LogUtils.debug(" resetTalkBackForViewAndChildren no view need to reset ");
                return;
            }

            // A view id with no saved entry unboxes null and throws. Each recursive call has its
            // own catch, so only that view's subtree is skipped and its siblings are still
            // restored.
            int setting = savedAccessibility.get(view.getId());
            view.setImportantForAccessibility(setting);
            LogUtils.info(" reset accessibility  view "+ view.getId()+" value "+setting);
            if (view instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) view;
                int childCount = viewGroup.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    View childView = viewGroup.getChildAt(i);
                    restoreAccessibility(childView);
                }
            }
        } catch (Exception ex) {
            LogUtils.error(" resetTalkBackForViewAndChildren Exception "+ex.toString());
        }
    }

    /**
     * Walks the tree in pre-order and records each view's setting under its id, for
     * restoreAccessibility to read back.
     */
    public static void saveAccessibility(View view) {
        int setting = view.getImportantForAccessibility();
        savedAccessibility.put(view.getId(), setting);
        LogUtils.info(" save accessibility  view "+ view.getId()+" value "+setting);
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            int childCount = viewGroup.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View childView = viewGroup.getChildAt(i);
                saveAccessibility(childView);
            }
        }
    }

    public static void playFadeAnimation(View view) {
        if (view==null) {
            return;
        }
        Animation animation = AnimationUtils.loadAnimation(AppUtils.getAppContext(), R.anim.tutorial_fade);
        view.startAnimation(animation);
    }

    public static void showViewDelayed(View view) {
        if (view == null) {
            return;
        }
        view.setVisibility(View.INVISIBLE);
        // Step 5 waits 2500 ms (2100 + 400); every other step waits 2000 ms.
        long delay = TutorialDialogFragment.currentStep == 5 ? LONG_DELAY_MS + 400 : MEDIUM_DELAY_MS;
        MainHandler.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setVisibility(View.VISIBLE);
            }
        }, delay);
    }

    public static int getTipsWidth(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Based on the short side so the width is the same in either orientation; on 1080x2400 the
        // tips get 720 px.
        int screenWidth = Math.min(dm.widthPixels, dm.heightPixels);
        return screenWidth * 2 / 3;
    }

    public static void focusWithDescription(View view, String description) {
        view.setContentDescription(description);
        MainHandler.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                // 少し待ってからフォーカス移動
                view.setFocusable(true);
                view.setFocusableInTouchMode(true);
                view.requestFocus();
            }}, MEDIUM_DELAY_MS);
    }

    /**
     * Gives window-relative bounds, which match the overlay dialog's coordinates when both windows
     * share an origin.
     */
    public static void fillWindowBounds(View view, Rect rect) {

        int[] anchorLoc = new int[2];
        view.getLocationInWindow(anchorLoc);
        rect.left = anchorLoc[0];
        rect.top = anchorLoc[1];
        rect.right = rect.left + view.getWidth();
        rect.bottom = rect.top + view.getHeight();
    }

    public static void fillScreenBounds(View view, Rect rect) {
        boolean isLandscape = AppUtils.isLandscapeContext(AppUtils.getActivity());
        final int inset = AppUtils.getDisplayCutoutInset(AppUtils.getActivity().getWindow(), isLandscape);

        int[] anchorLoc = new int[2];
        view.getLocationOnScreen(anchorLoc);
        // The cutout inset is added on the left in landscape and on top in portrait. With an 80 px
        // portrait inset, a 200x100 view at (0,300) gives (0,380,200,480).
        rect.left = isLandscape?anchorLoc[0]+inset: anchorLoc[0];
        rect.top = isLandscape?anchorLoc[1]: anchorLoc[1]+inset;
        rect.right = rect.left + view.getWidth();
        rect.bottom = rect.top + view.getHeight();
    }

    public static int getScreenShortSide(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return Math.min(dm.widthPixels, dm.heightPixels);
    }

    public static int getScreenLongSide(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return Math.max(dm.widthPixels, dm.heightPixels);
    }

    public static void flashBackground(View view) {
        view.setBackgroundColor(highlightColor);

        // The mask stays 1900 ms on step 5 and 1400 ms otherwise (2100 minus 200 or 700), then the
        // normal colour returns with a fade.
        long delay = TutorialDialogFragment.currentStep == 5 ? LONG_DELAY_MS - 200 : LONG_DELAY_MS - 700;
        MainHandler.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setBackgroundColor(normalColor);
                TutorialHelper.playFadeAnimation(view);
            }
        }, delay);
    }

    /**
     * Matches on the step's id field, not its list position, and returns null when no step has
     * that id.
     */
    public static StepData getStepData(int stepIndex) {
        if (cachedSteps==null) {
            getSteps();
        }

        if (cachedSteps!=null) {
            for (StepData step: cachedSteps) {
                if (step.getId() == stepIndex) {
                    return step;
                }
            }
        }
        return null;
    }

    @SuppressLint("DiscouragedApi")
    public static String getStringResource(Context context, String name) {
        if (name == null) return "";
        // String名からIDを取得
        int resId = context.getResources().getIdentifier(name, "string", context.getPackageName());
        // IDからStringを取得
        return context.getResources().getString(resId);
    }

    public static List<StepData> getSteps() {
        if (cachedSteps==null) {
            String jsonString = JsonAssetLoader.readAssetText(TUTORIAL_DATA_FILE);
            // If the parsed data has no step list, cachedSteps stays null and the asset is read
            // again on the next call.
            Tutorial tutorial = new Gson().fromJson(jsonString, Tutorial.class);
            cachedSteps = tutorial.getSteps();
        }
        return cachedSteps;
    }

    public static int getMaxHeight(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // At density 3 the margin is 207 px, so a 1080 px short side gives 1080 − 414 = 666.
        return Math.min(dm.widthPixels, dm.heightPixels) - AppUtils.dpToPx(SCREEN_MARGIN_DP) * 2;
    }

    public static boolean isPortrait(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    public static void resetTutorialStep() {
        // Resets only a finished run in the current tutorial project; the completion flag itself
        // is left set.
        if (isCurrentTutorialAvailable() && isTutorialComplete()) {
          //最後まで完了していたらスタートからやり直す
          TutorialDialogFragment.currentStep = 0;
          PreferenceStore.putString("TutorialCurrentStep", String.valueOf(TutorialDialogFragment.currentStep));
        }
    }
    public static boolean isTutorialComplete() {
        String complete = PreferenceStore.getString("IsTutorialComplete","");
        return complete.equals("complete");
    }

    public static int getCurrentStep() {
        String stepStr = PreferenceStore.getString("TutorialCurrentStep","");
        if (stepStr.equals("")) {
          return 0;
        } else {
          // A stored value that is not an integer throws NumberFormatException.
          return Integer.parseInt(stepStr);
        }
    }

    public static void clearSavedAccessibility() {
        // Replaces the map instead of clearing it, so restoreAccessibility sees it empty and
        // returns at once.
        savedAccessibility = new HashMap<>();
    }

    public static boolean isStepAvailable(long projectId) {
        return ProjectManager.getInstance().isTutorialProject(projectId);
    }

    public static boolean isCurrentTutorialAvailable() {
        ProjectManager projectManager = ProjectManager.getInstance();
        return projectManager.isTutorialProject(projectManager.getProjectId());
    }

    public static int getContentWidth(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int screenWidth = Math.min(dm.widthPixels, dm.heightPixels);
        return screenWidth - AppUtils.dpToPx(SIDE_MARGIN_DP);
    }
}
