/*
 * Shows the labelled arrow callout of a tutorial step and places it beside a highlighted target
 * rectangle. bindArrowData stores the step's ArrowData and reveals either the top or the bottom
 * group of views, filling in the label, the step counter and the optional next marker.
 * positionArrow then reads that same stored data: it moves the whole view horizontally relative to
 * the target's centre, places it above or below the target, and shifts the arrow image so it
 * points at that centre. Binding therefore comes first; if it has not happened, positionArrow
 * looks up the arrow data for the dialog's current step itself.
 */
package jp.co.draratro.mc.musicpro.tutorial;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import jp.co.draratro.mc.musicpro.R;
import jp.co.draratro.mc.musicpro.data.tutorial.Tutorial.ArrowData;
import jp.co.draratro.mc.musicpro.data.tutorial.Tutorial.StepData;
import jp.co.draratro.mc.musicpro.util.AppUtils;
import jp.co.draratro.mc.musicpro.util.LogUtils;

/**
 * View for Arrow Tutorial description.
 * ARROWタイプのチュートリアル説明を表示するView。
 */
public class TutorialArrowView extends FrameLayout {
    /**
     * Gap between this view and the target's edge, in dp; it is converted to pixels where it is
     * used.
     */
    private static final int ARROW_GAP_DP = 4;
    /**
     * Already in pixels, unlike the two dp constants beside it.
     */
    private static final int ARROW_INSET_DP = AppUtils.dpToPx((float) 6);
    private static final int ARROW_WIDTH_DP = 32;
    private ImageView bottomArrowImage;
    private ConstraintLayout bottomContainer;
    private TextView bottomLabel;
    private TextView bottomNext;
    private TextView bottomStep;
    private ConstraintLayout bottomTextLayout;
    private ImageView topArrowImage;
    private ConstraintLayout topContainer;
    private TextView topLabel;
    private TextView topNext;
    private TextView topStep;
    private ConstraintLayout topTextLayout;
    private View arrowRootView;//full view

    /**
     * Set by bindArrowData; its label alignment decides which group positionArrow offsets and on
     * which side of the target the view goes.
     */
    private ArrowData arrowData;

    public TutorialArrowView(Context context) {
        super(context);
        initViews(context);
    }

    public TutorialArrowView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public TutorialArrowView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    public TutorialArrowView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews(context);
    }

    private void initViews(Context context) {
        // Inflated without a parent, so the layout root's own layout parameters are dropped; the
        // root is then added to this frame as a child.
        arrowRootView = LayoutInflater.from(context).inflate(R.layout.tutorial_arrow_view, null);
        bottomContainer = arrowRootView.findViewById(R.id.tutorial_arrow_bottom_container);
        bottomLabel = arrowRootView.findViewById(R.id.tutorial_arrow_bottom_label);
        bottomStep = arrowRootView.findViewById(R.id.tutorial_arrow_bottom_step);
        bottomNext = arrowRootView.findViewById(R.id.tutorial_arrow_bottom_next);
        bottomArrowImage = arrowRootView.findViewById(R.id.tutorial_arrow_bottom_image);
        topContainer = arrowRootView.findViewById(R.id.tutorial_arrow_top_container);
        topLabel = arrowRootView.findViewById(R.id.tutorial_arrow_top_label);
        topStep = arrowRootView.findViewById(R.id.tutorial_arrow_top_step);
        topNext = arrowRootView.findViewById(R.id.tutorial_arrow_top_next);
        topArrowImage = arrowRootView.findViewById(R.id.tutorial_arrow_top_image);
        topTextLayout = arrowRootView.findViewById(R.id.tutorial_arrow_top_text_layout);
        bottomTextLayout = arrowRootView.findViewById(R.id.tutorial_arrow_bottom_text_layout);

        addView(arrowRootView);

        // Both groups start hidden, and only bindArrowData reveals one of them.
        hideContainers();

        // Width is fixed to the tips width and height wraps the content, matching the width
        // positionArrow assumes.
        setLayoutParams(new LayoutParams(TutorialHelper.getTipsWidth(getContext()), LayoutParams.WRAP_CONTENT));
    }

    private void hideContainers() {
        bottomContainer.setVisibility(GONE);
        topContainer.setVisibility(GONE);
    }

    private void setArrowOffset(ImageView arrowImage, float offsetX) {
        // The cast requires the arrow image to sit directly inside a ConstraintLayout, which both
        // arrow images do in this layout.
        ConstraintLayout parentView = (ConstraintLayout) arrowImage.getParent();
        // 矢印の左マージンを offsetX に設定して親レイアウトへ反映する
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(parentView);
        constraintSet.setMargin(arrowImage.getId(), 1, (int) offsetX);
        constraintSet.applyTo(parentView);
    }

    /**
     * Tipsと矢印の位置を設定
     */
    public void positionArrow(Rect hole) {
        // Fallback for a positionArrow call that arrives before bindArrowData; the data is then
        // taken from the dialog's current step.
        if (arrowData==null) {
            LogUtils.error("arrow: mCurrentArrowData null "+ TutorialDialogFragment.currentStep);
            StepData stepData = TutorialHelper.getStepData(TutorialDialogFragment.currentStep);
            arrowData =  stepData.getArrowData();
        }
        int arrowImageWidth = AppUtils.dpToPx(ARROW_WIDTH_DP);
        float arrowPos = 0;
        float container = 0;
        if (TutorialHelper.isPortrait(getContext())) {
            // Horizontal centre of the target, e.g. left 100 and right 200 give 150.
            int centerPoint = (hole.right - hole.left) / 2 + hole.left;
            int screenShortSide = TutorialHelper.getScreenShortSide(getContext());
            int tipsWidth = TutorialHelper.getTipsWidth(getContext());
            int offset = (tipsWidth / 2);
            // Example: short side 1080 and tips width 600 give offset 300, leftAnchor 266 and
            // rightAnchor 814, so centres up to 266 take the first branch, 267 to 813 the middle
            // one, and 814 or more the last.
            int leftAnchor = (screenShortSide / 2) - offset + 26;
            int rightAnchor = (screenShortSide / 2) + offset - 26;
            if (centerPoint<=leftAnchor) {
                // Arrowがターゲット中心。
                // （Tipsが画面中央から寄っている条件でのみここは通る
                container = centerPoint + (tipsWidth / 2f) - 26;
                setX(container - (tipsWidth / 2f) - ARROW_INSET_DP);

                // Left edge the arrow image needs so that its middle lands on centerPoint; the
                // same formula is used in every branch.
                arrowPos = centerPoint - (arrowImageWidth / 2f);
                container = container - ((tipsWidth / 2f) - ARROW_INSET_DP);
            } else if (leftAnchor < centerPoint && centerPoint < rightAnchor) {
                // Tipsは画面中央に置き、ArrowだけcenterPointに合わせる
                container = (screenShortSide / 2f) - (tipsWidth / 2f);
                // With the numbers above, container is 240, so the box is centred on the screen
                // and only the arrow moves.
                setX(container);
                arrowPos = centerPoint - (arrowImageWidth / 2f);
            } else {
                // Arrowは削られない。
                // ここもArrowがターゲット中心
                arrowPos = centerPoint - (arrowImageWidth / 2f);
                // Example: centre 900 and tips width 600 give 900 − 600 + 26 = 326.
                container = centerPoint - (tipsWidth / 2f) + 26 - (tipsWidth / 2f);
                setX(container);
            }
        } else {
            // Same three-way split as in portrait, measured against the long side of the screen.
            int centerPoint = (hole.right - hole.left) / 2 + hole.left;
            int tipsWidth = TutorialHelper.getTipsWidth(getContext());
            int screenLongSide = TutorialHelper.getScreenLongSide(getContext());
            int offset = tipsWidth / 2;
            int leftAnchor = (screenLongSide / 2) - offset + 26;
            int rightAnchor = (screenLongSide / 2) + offset - 26;
            if (centerPoint <= leftAnchor) {
                // Arrowがターゲット中心。
                // （Tipsが画面中央から寄っている条件でのみここは通る
                // Kept on screen: a target near the left edge would push the label past it.
                container = Math.max(0, centerPoint + (tipsWidth / 2f) - 26 - (tipsWidth / 2f) - 50);
                setX(container);
                arrowPos = centerPoint - (arrowImageWidth / 2f);
            } else if (leftAnchor < centerPoint && centerPoint < rightAnchor) {
                // Tipsは画面中央に置き、ArrowだけcenterPointに合わせる
                container = (screenLongSide / 2f) - (tipsWidth / 2f);
                setX(container);
                arrowPos = centerPoint - (arrowImageWidth / 2f);
            } else {
                // ここもArrowがターゲット中心
                container = centerPoint - (tipsWidth / 2f) + 26 - (tipsWidth / 2f) + ARROW_INSET_DP;
                setX(container);
                arrowPos = centerPoint - (arrowImageWidth / 2f);
            }
        }
        // Arrow margin inside the box, e.g. container 240, centre 400 and a 96 px arrow give
        // arrowPos 352 and an offset of 112.
        float arrowOffset = arrowPos - container; // 矢印のオフセットをとる。

        // Only "top" and "bottom" are handled; any other alignment keeps the earlier setX but
        // leaves the vertical position and the arrow margin untouched.
        if ("top".equals(arrowData.getLabelAlign())) {
            setArrowOffset(topArrowImage, arrowOffset);
            // Places the view above the target, so it relies on getHeight(), which is 0 until the
            // view has been laid out.
            setY(hole.top - getHeight() - AppUtils.dpToPx(ARROW_GAP_DP));
        } else if ("bottom".equals(arrowData.getLabelAlign())) {
            // A negative offset is clamped to 0 for the bottom arrow only; the top arrow takes the
            // raw value.
            setArrowOffset(bottomArrowImage, arrowOffset > 0 ? arrowOffset : 0);
            setY(hole.bottom + AppUtils.dpToPx(ARROW_GAP_DP));
        }
    }

    /**
     * Arrow情報をバインドし、表示を切り替える。
     * @param arrowData Arrow情報
     */
    public void bindArrowData(ArrowData arrowData) {
        this.arrowData = arrowData;
        // Hiding both first keeps a group from a previous binding from staying visible when the
        // alignment changes.
        hideContainers();

        // One less than the number of steps, e.g. six steps give a total of 5, the same count
        // TutorialTipsView uses.
        int totalStep = TutorialHelper.getSteps().size() - 1;
        // The step arrives as a string, and a non-numeric value makes parseInt throw
        // NumberFormatException.
        int stepNumber = Integer.parseInt(arrowData.getStep());
        String labelStringId = TutorialHelper.getStringResource(getContext(), arrowData.getLabel());
        String description = AppUtils.getFormattedString(R.string.tutorial_step_format, stepNumber, totalStep);

        if ("top".equals(arrowData.getLabelAlign())) {
            topContainer.setVisibility(VISIBLE);
            topLabel.setText(labelStringId);
            topNext.setVisibility(arrowData.isNext() ? VISIBLE : GONE);
            topStep.setText(description);
            // The accessibility description reads the step counter followed by the label as one
            // string.
            TutorialHelper.focusWithDescription(topTextLayout, description+labelStringId);

        } else if ("bottom".equals(arrowData.getLabelAlign())) {
            bottomContainer.setVisibility(VISIBLE);
            bottomLabel.setText(labelStringId);
            bottomNext.setVisibility(arrowData.isNext() ? VISIBLE : GONE);
            bottomStep.setText(description);
            TutorialHelper.focusWithDescription(bottomTextLayout, description+labelStringId);
        }

    }

    public View getArrowView() {
        // Returns the inflated child layout, not this frame itself.
        return arrowRootView;
    }

}
