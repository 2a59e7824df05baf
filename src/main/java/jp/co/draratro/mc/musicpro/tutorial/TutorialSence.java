/*
 * Overlay layout that draws one tutorial step: a full-screen guide view beneath a highlight mark,
 * an arrow, a cancel button and a tips bubble. Controllers drive it through dispatchAction, which
 * maps each action string to a show, hide or update method and then makes the overlay visible.
 * Hide methods detach a child but keep the object, and show methods re-attach it when detached and
 * place it from the step data. The mark's rectangle is shared by the mark view and the guide view.
 * Clicks on the mark, the tips and the cancel tip are forwarded to the registered
 * TutorialEventListener.
 */
package jp.co.draratro.mc.musicpro.tutorial;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import jp.co.draratro.mc.musicpro.data.tutorial.Tutorial;
import jp.co.draratro.mc.musicpro.util.AppUtils;
import jp.co.draratro.mc.musicpro.util.LogUtils;
import jp.co.draratro.mc.musicpro.util.MainHandler;

public class TutorialSence extends FrameLayout implements TutorialListener {


    /**
     * Bottom margin of the cancel button, converted with AppUtils.dpToPx on every showCancel.
     */
    private static final int CANCEL_BOTTOM_DP = 19;
    /**
     * Left position the cancel button moves to in step 7 when it overlaps the mark.
     */
    private static final int CANCEL_X_DP = 18;
    private int stepIndex = 0;
    private TutorialHighlightView markView;
    private TutorialTipsView tipsView;
    private TutorialArrowView arrowView;
    private TutorialTipView cancelView;
    /**
     * One Rect reused for every mark update and handed to both guideView and markView.
     */
    private Rect markRect;
    private TutorialEventListener eventListener;
    private Tutorial.MarkData markData;
    private Context context;
    private GuideView guideView;

    public TutorialSence(@NonNull Context context) {
        super(context);
        init(context);
    }

    public TutorialSence(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TutorialSence(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public TutorialSence(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    /**
     * Removes the arrow only while it is attached; the view object is kept so showArrow can add it
     * back.
     */
    private void hideArrow() {
        if (arrowView != null) {
            if (arrowView.getParent() != null) {
                removeView(arrowView);
            }
        }
    }

    private void hideCancel() {
        if (cancelView != null) {
            if (cancelView.getParent() != null) {
                removeView(cancelView);
            }
        }
    }

    private void hideMark() {
        // The guide is cleared before the mark view is removed, and even when markView is null.
        guideView.clearGuide();
        if (markView != null) {
            if (markView.getParent() != null) {
                removeView(markView);
            }
        }
    }

    private void hideTips() {
        if (tipsView != null) {
            if (tipsView.getParent() != null) {
                removeView(tipsView);
            }
        }
    }

    private void init(Context context) {
        this.context = context;
        // Forces left-to-right layout so start and end resolve to left and right whatever the
        // device locale.
        setLayoutDirection(LAYOUT_DIRECTION_LTR);
        guideView = new GuideView(context);
        LayoutParams lp = new LayoutParams(TutorialDialogFragment.SCREEN_WIDTH, TutorialDialogFragment.SCREEN_HEIGHT);
        guideView.setLayoutParams(lp);
        // The guide view is added first, and a FrameLayout draws later children on top, so mark,
        // arrow, cancel and tips lie over it.
        addView(guideView);
        markRect = new Rect();
        createMark(context);
        createArrow(context);
        createCancel(context);
        createTips(context);
        // Starts hidden; the first dispatchAction call makes the overlay visible.
        this.setVisibility(INVISIBLE);
    }

    private void createCancel(Context context) {
        cancelView = new TutorialTipView(context);
        addView(cancelView);
        // Closing the cancel tip reports onCancel to the event listener; a plain click on the
        // cancel view is only logged.
        cancelView.setCloseListener(new CloseListener() {
            @Override
            public void close() {
                if (eventListener != null) {
                    eventListener.onCancel();
                }
            }
        });

        cancelView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtils.debugWithTag("tutorial", " close click");
            }
        });

    }

    private void createArrow(Context context) {
        arrowView = new TutorialArrowView(context);
        addView(arrowView);
    }

    private void createMark(Context context) {
        markView = new TutorialHighlightView(context);
        // The initial 300 by 200 size at (200, 100) is replaced by showMark and
        // updateMarkPosition; markRect starts at (0, 0, 300, 200).
        markView.setX(200);// Always 'x' from the left side.
        markView.setY(100);
        LayoutParams lp = new LayoutParams(300, 200);
        markView.setLayoutParams(lp);
        addView(markView);
        markRect.left = 0;
        markRect.top = 0;
        markRect.right = 300;
        markRect.bottom = 200;
        markView.setRect(markRect);
        markView.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                // Taps are ignored while TutorialDialogFragment.currentStep is 12 or 13 or while
                // the guide view is invisible; other taps reach onTap.
                if (TutorialDialogFragment.currentStep == 12 ||
                        TutorialDialogFragment.currentStep == 13 ||
                        guideView.getVisibility() == INVISIBLE) {
                    return;
                }
                Log.d("Guide", "click step element");

                if (eventListener != null) {
                    eventListener.onTap();
                }
            }
        });
    }


    private void createTips(Context context) {
        tipsView = new TutorialTipsView(context);
        addView(tipsView);
        tipsView.setClickListener(new TutorialListener.TipsListener() {
            @Override
            public void onTipsClick() {
                if (eventListener != null) {
                    eventListener.onDismiss();
                }
            }
        });
    }


    private void showArrow(Tutorial.ArrowData data) {
        if (arrowView == null) {
            createArrow(context);
        }
        // Reveals the inner arrow through TutorialHelper.showViewDelayed, then re-attaches the
        // container if needed and moves it to the data's x and y.
        TutorialHelper.showViewDelayed(arrowView.getArrowView());
        if (arrowView.getParent() == null) {
            addView(arrowView);
        }
        arrowView.setX(data.getX());
        arrowView.setY(data.getY());
        arrowView.bindArrowData(data);

    }

    private void showCancel(Tutorial.CancelData data) {
        if (cancelView == null) {
            createCancel(context);
        }
        TutorialHelper.showViewDelayed(cancelView.getViewCancel());
        TutorialHelper.suppressAccessibilityTemporarily(cancelView);
        if (cancelView.getParent() == null) {
            addView(cancelView);
        }
        LayoutParams lp = (LayoutParams) cancelView.getLayoutParams();

        // Left puts the button at the bottom-left with a 100 px left margin, right at the
        // bottom-right with a 100 px right margin, and center at bottom-center with no side
        // margins. Any other value, such as top, keeps the previous gravity and side margins. The
        // bottom margin is applied in every case.
        switch (data.getCancelAlign()) {
            case ALIGN_LEFT:
                lp.gravity = Gravity.BOTTOM | Gravity.LEFT;
                lp.leftMargin = 100;
                break;
            case ALIGN_RIGHT:
                lp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
                lp.rightMargin = 100;
                break;
            case ALIGN_CENTER:
                lp.gravity = Gravity.BOTTOM | Gravity.CENTER;
                lp.leftMargin = 0;
                lp.rightMargin = 0;
                break;
        }
        lp.bottomMargin = AppUtils.dpToPx(CANCEL_BOTTOM_DP);

        cancelView.setLayoutParams(lp);

    }

    private void showMark(Tutorial.MarkData data) {
        // Keeps the data and fills markRect from x, y, width and height. For example, x 40, y 60,
        // width 100 and height 50 give left 40, top 60, right 140 and bottom 110, which the guide
        // and the mark view both use.
        markData = data;
        if (markView == null) {
            createMark(context);
        }
        markView.setX(data.getX());
        markView.setY(data.getY());
        LayoutParams lp = new LayoutParams(data.getWidth(), data.getHeight());
        markView.setLayoutParams(lp);
        markRect.left = data.getX();
        markRect.right = data.getX() + data.getWidth();
        markRect.top = data.getY();
        markRect.bottom = data.getY() + data.getHeight();
        guideView.setGuideRect(markRect);
        markView.setRect(markRect);
        TutorialHelper.showViewDelayed(guideView);
        if (markView.getParent() == null) {
            addView(markView);
        }

        // After the content description is set, mark views with view id 5, 7, 9 or 13 have
        // accessibility suppressed for a while through TutorialHelper.
        int viewId = data.getViewid();
        String label = TutorialHelper.getStringResource(getContext(), data.getVoiceLabel());
        markView.setContentDescription(label);
        if (viewId == 5 || viewId == 7
                || viewId == 9 || viewId == 13
        )
        {
            TutorialHelper.suppressAccessibilityTemporarily(markView);
        }

        markView.postInvalidate();
    }


    private void showTips(Tutorial.TipsData data) {
        if (tipsView == null) {
            createTips(context);
        }
        tipsView.setPosition(data.getAlign());
        String str = TutorialHelper.getStringResource(context, data.getName());
        // getTipsStep must hold a decimal integer string such as "3". Anything else makes
        // Integer.parseInt throw NumberFormatException before the tips are shown.
        int targetview = Integer.parseInt(data.getTipsStep());
        TutorialHelper.showViewDelayed(tipsView.getViewTips());
        tipsView.showTips(str, targetview);
        if (tipsView.getParent() == null) {
            addView(tipsView);
        }
    }

    @Override
    public void setStepIndex(int index) {
        stepIndex = index;
    }

    @Override
    public <T> void dispatchAction(String action, T data) {
        // An empty action string is rejected with a NullPointerException, and a null action fails
        // on the isEmpty call itself. An unknown action changes nothing but still makes the
        // overlay visible.
        if (action.isEmpty()) {
            throw new NullPointerException("action is null");
        }
        if (ACTION_SHOW_ARROW.equals(action)) {
            showArrow((Tutorial.ArrowData) data);
        } else if (ACTION_SHOW_TUTORIAL_TIPS.equals(action)) {
            showTips((Tutorial.TipsData) data);
        } else if (ACTION_SHOW_MARK.equals(action)) {
            showMark((Tutorial.MarkData) data);
        } else if (ACTION_SHOW_CANCEL.equals(action)) {
            showCancel((Tutorial.CancelData) data);
        } else if (ACTION_HIDE_ARROW.equals(action)) {
            hideArrow();
        } else if (ACTION_HIDE_TUTORIAL_TIPS.equals(action)) {
            hideTips();
        } else if (ACTION_HIDE_MARK.equals(action)) {
            hideMark();
        } else if (ACTION_HIDE_CANCEL.equals(action)) {
            hideCancel();
        } else if (ACTION_UPDATE_MARK_POSITION.equals(action)) {
            updateMarkPosition((Rect) data);
        } else if (ACTION_UPDATE_ARROW_POSITION.equals(action)) {
            updateArrowPosition((Rect) data);
        }
        this.setVisibility(VISIBLE);
    }

    @Override
    public void setEventListener(TutorialListener.TutorialEventListener listener) {
        eventListener = listener;

    }

    /**
     * Returns null when there is no cancel view; otherwise returns a new Rect filled by
     * TutorialHelper.fillWindowBounds.
     */
    public Rect getCancelRect() {
        Rect cancelRect = null;
        if (cancelView != null) {
            cancelRect = new Rect();
            TutorialHelper.fillWindowBounds(cancelView, cancelRect);
        }
        return cancelRect;
    }

    /**
     * Rect.intersects counts only real overlap: (0,0,10,10) and (10,0,20,10) share just an edge
     * and give false, while (0,0,10,10) and (5,5,15,15) give true.
     */
    public boolean overlaps(Rect mark, Rect cancel) {
        return Rect.intersects(mark, cancel);
    }

    private void updateArrowPosition(Rect data) {
        if (arrowView != null) {
            arrowView.positionArrow(data);
        }
    }

    private void updateMarkPosition(Rect data) {
        if (markView != null) {
            // Takes its size from the given Rect and copies all four edges into markRect, so the
            // guide, the mark view and its position all follow that Rect.
            LayoutParams lp = new LayoutParams(data.width(), data.height());
            markView.setLayoutParams(lp);
            markRect.left = data.left;
            markRect.right = data.right;
            markRect.top = data.top;
            markRect.bottom = data.bottom;
            guideView.setGuideRect((this.markRect));
            markView.setRect(markRect);
            markView.setY(markRect.top);
            markView.setX(markRect.left);
            markView.postInvalidate();

            // Sets the left position again after TutorialHelper.SHORT_DELAY_MS, reading markRect
            // at that moment, so an update arriving in between supplies the value.
            MainHandler.getInstance().postDelayed(new Runnable() {
                @Override
                public void run() {
                    markView.setX(markRect.left);
                }
            }, TutorialHelper.SHORT_DELAY_MS);

        }


        // Runs even when markView is null, using markRect as last set. In step 7, an overlap moves
        // the cancel button to 18 dp from the left.
        if (getCancelRect() != null && TutorialDialogFragment.currentStep == 7) {
            // In step 7, move the cancel button aside when it overlaps the mark.
            if (overlaps(markRect, getCancelRect())) {
                cancelView.setX(AppUtils.dpToPx(CANCEL_X_DP));
            }
        }


    }
}
