/*
 * Shows the text box of a tutorial step, with scrolling text, a step counter and a next or finish
 * button. Callers size and place it with setPosition, register a TipsListener and then call
 * showTips. setPosition and the delayed height check both cast the layout parameters to
 * FrameLayout.LayoutParams, so the view has to sit inside a FrameLayout. Clicks on the action
 * button reach the listener through onClick.
 */
package jp.co.draratro.mc.musicpro.tutorial;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import jp.co.draratro.mc.musicpro.R;
import jp.co.draratro.mc.musicpro.tutorial.TutorialListener.TipsListener;
import jp.co.draratro.mc.musicpro.util.AppUtils;
import jp.co.draratro.mc.musicpro.util.MainHandler;

/**
 * View for Tutorial Tips.
 * チュートリアルの説明Viewを表す
 */
public class TutorialTipsView extends ConstraintLayout implements View.OnClickListener{
    private TextView actionButton;
    private TextView stepText;
    private TextView tipsText;
    private View tipsRootView;

    private TipsListener clickListener;
    private ConstraintLayout contentLayout;
    private ScrollView scrollView;

    public TutorialTipsView(@NonNull Context context) {
        super(context);
        initViews(context, null);
    }

    public TutorialTipsView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context, attrs);
    }

    public TutorialTipsView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context, attrs);
    }

    public TutorialTipsView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews(context, attrs);
    }

    private void initViews(Context context, AttributeSet attrs) {
        // Inflated without a parent, so the root's layout parameters from the XML are dropped
        // before it is added here.
        tipsRootView = LayoutInflater.from(context).inflate(R.layout.tutorial_tips_view, null);
        scrollView = tipsRootView.findViewById(R.id.tutorial_tips_scroll);
        tipsText = tipsRootView.findViewById(R.id.tutorial_tips_text);
        actionButton = tipsRootView.findViewById(R.id.tutorial_tips_button);
        stepText = tipsRootView.findViewById(R.id.tutorial_tips_step);
        actionButton.setOnClickListener(this);
        addView(tipsRootView);
    }

    public void setClickListener(TipsListener listener) {
        clickListener = listener;
    }

    public void showTips(String tipsContent, int currentStep) {
        // Empty text is rejected as well as null, both with NullPointerException.
        if (tipsContent == null || tipsContent.isEmpty()) {
            throw new NullPointerException("tips is null or empty");
        }

        // Runs after a short delay so that layout has measured the new text. It only shrinks the
        // box to maxHeight when the box is taller, and never enlarges it again for shorter text
        // later.
        Runnable reSetHeight = new Runnable() {
            @Override
            public void run() {
                final int width = TutorialHelper.getContentWidth(getContext());
                final int maxHeight = TutorialHelper.getMaxHeight(getContext());
                if (getHeight() > maxHeight) {
                    // 高さがmaxHeightを超えたらmaxHeightに収める。
                    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
                    lp.width = width;
                    lp.height = maxHeight;
                    setLayoutParams(lp);
                    // Returns the clipped text to its start so the reader sees the beginning
                    // first.
                    scrollView.scrollTo(0, 0);
                }
            }
        };

        if (tipsText != null) {
            tipsText.setText(tipsContent);
            MainHandler.getInstance().postDelayed(reSetHeight, TutorialHelper.SHORT_DELAY_MS);
        }

        if (stepText != null) {
            // Example: five steps give totalStep 4, so steps 1 to 4 show the counter and the next
            // label, while step 5 shows the finish label and hides the counter.
            int totalStep = TutorialHelper.getSteps().size() - 1;
            // 終了ステップは、totalStep + 1 となるので、判定式気をつけること！
            String step = AppUtils.getFormattedString(R.string.tutorial_step_format, currentStep, totalStep);
            // Called before the button text and focus description change.
            TutorialHelper.suppressAccessibilityTemporarily(actionButton);
            String btnLabel = currentStep <= totalStep?
                    AppUtils.getFormattedString(R.string.tutorial_next) :
                    AppUtils.getFormattedString(R.string.tutorial_finish);
            actionButton.setText(btnLabel);

            if (currentStep<= totalStep) {
                stepText.setText(step);
                TutorialHelper.focusWithDescription(tipsRootView,step+tipsContent+btnLabel);
            } else {
                stepText.setVisibility(INVISIBLE);
                TutorialHelper.focusWithDescription(tipsRootView,tipsContent+btnLabel);
            }
        }
    }

    /**
     * An unrecognised position string keeps whatever gravity the layout parameters already had,
     * while width and height are still reset.
     */
    public void setPosition(String position) {
        // 位置を決定。
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
        lp.width = TutorialHelper.getContentWidth(getContext());
        lp.height = LayoutParams.WRAP_CONTENT;
        if ("left".equals(position)) {
            lp.gravity = Gravity.LEFT;
        } else if ("bottom".equals(position)) {
            lp.gravity = Gravity.BOTTOM;
        } else if ("right".equals(position)) {
            lp.gravity = Gravity.RIGHT;
        } else if ("top".equals(position)) {
            lp.gravity = Gravity.TOP;
        } else if ("center".equals(position)) {
            lp.gravity = Gravity.CENTER;
        }

        // Scroll Viewのサイズを動的に決定
        LinearLayout.LayoutParams scrollLP = new LinearLayout.LayoutParams(TutorialHelper.getContentWidth(getContext()), LayoutParams.WRAP_CONTENT);
        // The scroll view gets the same content width as the box, with LinearLayout parameters for
        // its parent.
        scrollView.setLayoutParams(scrollLP);

        setLayoutParams(lp);
    }

    public View getViewTips() {
        return tipsRootView;
    }

    @Override
    public void onClick(View view) {
        // Only the action button is registered with this listener, so this check filters out any
        // other view.
        if (view.getId() == R.id.tutorial_tips_button) {
            if (clickListener != null) {
                clickListener.onTipsClick();
            }
        }
    }

    /**
     * showTips overwrites the button text on every call, so a label set here stays only until the
     * next showTips.
     */
    public void setText(int resId) {
        if(actionButton != null) {
            actionButton.setText(getContext().getString(resId));
        }
    }

}
