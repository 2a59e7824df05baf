/*
 * Tip bubble that inflates tutorial_tip_view into itself and forwards taps on its cancel control
 * to a CloseListener set by the caller; a tap before setCloseListener does nothing.
 */
package jp.co.draratro.mc.musicpro.tutorial;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import jp.co.draratro.mc.musicpro.R;

public class TutorialTipView extends ConstraintLayout {
    private TextView cancelButton;
    private View cancelView;
    private TutorialListener.CloseListener closeListener;


    public TutorialTipView(@NonNull Context context) {
        super(context);
        initView(context);
    }

    public TutorialTipView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public TutorialTipView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public TutorialTipView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context);
    }

    private void initView(Context context){
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with a null root, so the layout's own root parameters are not applied and the
        // child is added with default parameters.
        cancelView = inflater.inflate(R.layout.tutorial_tip_view, null);
        cancelButton = cancelView.findViewById(R.id.tutorial_tip_cancel);
        addView(cancelView);

        // The tip sizes itself to its content.
        setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(closeListener!=null){
                    closeListener.close();
                }
            }
        });
    }

    public void setCloseListener(TutorialListener.CloseListener closeListener) {
        this.closeListener = closeListener;
    }

    /**
     * Returns the whole inflated layout, not only the cancel text.
     */
    public View getViewCancel(){
        return cancelView;
    }
}
