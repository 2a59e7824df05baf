/*
 * Process-wide singleton that keeps the active tutorial dialog and feeds it the on-screen
 * rectangle of the view each step points at. observeTrackLayout attaches two listeners: a
 * layout-change listener that measures in window coordinates, and a global-layout listener that
 * measures 50 ms later in screen coordinates adjusted to the content view. Both pass the result to
 * the dialog as a mark and an arrow position. Every listener checks the dialog field when it
 * fires, so clearDialog stops further updates.
 */
package jp.co.draratro.mc.musicpro.tutorial;

import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;

import jp.co.draratro.mc.musicpro.R;
import jp.co.draratro.mc.musicpro.util.AppUtils;
import jp.co.draratro.mc.musicpro.util.LogUtils;
import jp.co.draratro.mc.musicpro.util.MainHandler;

public class TutorialManager {
    /**
     * Keys tell observeTrackLayout which target is watched; only ADD_TRACK_BUTTON_KEY changes the
     * measurement here.
     */
    public static final String ADD_TRACK_BUTTON_KEY = "TUTORIAL_ADD_TRACK_BUTTON";

    public static final String ADD_TRACK_VOCALS_KEY = "TUTORIAL_ADD_TRACK_VOCALS";

    public static final String AUDIO_EDITOR_BUTTON_KEY = "TUTORIAL_AUDIO_EDITOR_BUTTON";

    public static final String HIGHQUALITY_BUTTON_KEY = "TUTORIAL_HIGHQUALITY_BUTTON";

    public static final String EXECUTE_BUTTON_KEY = "TUTORIAL_EXECUTE_BUTTON";

    public static final String VOLUME_BUTTON_KEY = "TUTORIAL_VOLUME_BUTTON";

    public static final String EXPORT_BUTTON_KEY = "TUTORIAL_EXPORT_BUTTON";


    private TutorialDialogFragment dialog;

    private TutorialManager() {}

    /**
     * The holder class is loaded on the first getInstance call, which creates the single instance
     * lazily and with thread safety from class loading.
     */
    private static class InstanceHolder {
        private static final TutorialManager INSTANCE = new TutorialManager();
        static TutorialManager get() { return INSTANCE; }
    }

    public static TutorialManager getInstance() { return InstanceHolder.get(); }
    public void setDialog(TutorialDialogFragment dialog) {
        this.dialog = dialog;
    }

    public void clearDialog() {
        if(dialog!=null){
            dialog=null;
        }
    }

    public void observeTrackLayout(View trackLayout, Window window, boolean isOld, String key) {
        // Returns without adding any listener when no dialog is set or there is no view to watch.
        if(dialog==null|| trackLayout== null) return;
        trackLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int l, int t, int r, int b, int oldl, int oldt, int oldr, int oldb) {
                // Stops updating once the tutorial is complete or while the step shows tips.
                if(dialog==null|| TutorialHelper.isTutorialComplete()) return;
                if (dialog.hasTips()) {
                    LogUtils.info("tips view not need update");
                    return;
                }
                Rect bounds = new Rect();
                if (isOld) {
                    LogUtils.debugWithTag("TutorialManager", " isDialog " + isOld);
                } else {
                    if (ADD_TRACK_BUTTON_KEY.equals(key)) {
                        TutorialHelper.fillWindowBounds(trackLayout, bounds);
                        Rect buttonRect = new Rect();
                        TutorialHelper.fillWindowBounds(trackLayout.findViewById(R.id.add_track_button), buttonRect);
                        // Cuts the area down to the button: with a layout left of 40 and a button
                        // right edge of 300, right becomes 340.
                        bounds.right = bounds.left + buttonRect.right;
                        // A top of 0 means the layout has no position yet, so a top from resources
                        // and the button's height are used.
                        if(bounds.top == 0) {
                            bounds.top = AppUtils.getDimensionSizeRes(R.dimen.tutorial_add_track_top);
                            bounds.bottom = bounds.top + trackLayout.findViewById(R.id.add_track_button).getHeight();
                            LogUtils.debugWithTag("TutorialManager", "init rect by default");
                        }
                    }
                    dialog.updateMarkPosition(bounds);
                    Rect arrowRect = new Rect(bounds.left, bounds.top, bounds.right, bounds.bottom);
                    dialog.updateArrowPosition(arrowRect);
                }
            }
        });

        if (window != null) {
            window.getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The 50 ms delay lets the layout settle before measuring; a dialog cleared
                    // during the wait stops the update.
                    MainHandler.getInstance().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // the dialog may have been cleared while this was pending
                            if (dialog == null) {
                                return;
                            }
                            View contentView = window.findViewById(android.R.id.content);
                            LogUtils.debug("TutorialManager dialog height:" + contentView.getHeight());
                            Rect rect = new Rect();
                            window.getDecorView().getWindowVisibleDisplayFrame(rect);
                            // The top of the visible frame is where the usable area starts, below
                            // the status bar.
                            int topMargin = rect.top;

                            Rect layoutRect = new Rect();
                            TutorialHelper.fillScreenBounds(trackLayout, layoutRect);
                            RectF contentRect = new RectF();
                            contentRect.left = contentView.getX();  // Left offset from parent
                            contentRect.top = contentView.getY();   // Top offset from parent
                            contentRect.right = contentView.getLeft() + contentView.getWidth();
                            contentRect.bottom = contentView.getTop() + contentView.getHeight();

                            // Moves the screen bounds by the content view's offset and then up by
                            // the frame top. A screen top of 400, content y of 0 and frame top of
                            // 60 give 340.
                            layoutRect.left += contentRect.left;
                            layoutRect.top += contentRect.top;
                            layoutRect.right += contentRect.left;
                            layoutRect.bottom += contentRect.top;

                            if(topMargin > 0) {
                                LogUtils.debug("TutorialManager dialog topMargin:" + topMargin );
                                layoutRect.top -= topMargin;
                                layoutRect.bottom -= topMargin;
                            }
                            dialog.updateMarkPosition(layoutRect);

                            Rect arrowRect = new Rect(layoutRect.left, layoutRect.top, layoutRect.right, layoutRect.bottom);
                            dialog.updateArrowPosition(arrowRect);

                        }
                    }, TutorialHelper.SHORT_DELAY_MS);
                }
            });
        }
    }
    /**
     * Needs a dialog set, or this throws. The mark position is always updated, but the arrow only
     * when the step has no tips.
     */
    public void updateViewRect(View view, String identifier, TutorialListener.ProgressListener callback) {
        if(view == null) return;
        Rect bounds = new Rect();
        TutorialHelper.fillWindowBounds(view, bounds);
        dialog.updateMarkPosition(bounds);
        Rect arrowRect = new Rect(bounds.left, bounds.top, bounds.right, bounds.bottom);

        if (dialog.hasTips()){
            LogUtils.info("tips view not need update");
            return;
        }
        dialog.updateArrowPosition(arrowRect);
    }


}
