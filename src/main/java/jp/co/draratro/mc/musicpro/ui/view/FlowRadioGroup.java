/*
 * A RadioGroup that places its buttons in rows that wrap like text, starting a new row when the
 * next button no longer fits the width. onMeasure runs a row-filling pass to find the size,
 * summing row heights and taking the widest row. onLayout applies the same wrap rule to place each
 * child along those rows, walking right to left when the layout direction is not LTR. Both passes
 * read margins from each child's MarginLayoutParams.
 */
package jp.co.draratro.mc.musicpro.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

public class FlowRadioGroup extends RadioGroup {

    public FlowRadioGroup(Context context) {
        super(context);
    }

    public FlowRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int leftPos, int topPos, int rightPos, int bottomPos) {
        int count = getChildCount();
        int line_height = 0;

        int xpos;
        int ypos;

        if (getLayoutDirection() == View.LAYOUT_DIRECTION_LTR) { //LTR layout

            xpos = getPaddingLeft();
            ypos = getPaddingTop();

            for (int i = 0; i < count; i++) {
                View child = this.getChildAt(i);
                // RadioGroup children carry LinearLayout params, which extend MarginLayoutParams,
                // so this cast holds for children added through the group.
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) child.getLayoutParams();

                // Wraps when the child with its margins plus the right padding would pass the view
                // width: width 300, padding 10, xpos 200 and a 100 px child give 310 > 300.
                if (xpos + child.getMeasuredWidth() + params.leftMargin + params.rightMargin + getPaddingRight() > rightPos - leftPos) {
                    xpos = getPaddingStart();
                    ypos += line_height;
                    // A wrapped row starts out as tall as this child alone; for the first child
                    // ypos gains 0, so an over-wide first child still stays on the top row.
                    line_height = this.getChildAt(i).getMeasuredHeight() + params.topMargin + params.bottomMargin;
                } else {
                    line_height = Math.max(line_height, child.getMeasuredHeight() + params.topMargin + params.bottomMargin);
                }

                int childLeft = xpos + params.leftMargin;
                int childTop = ypos + params.topMargin;

                child.layout(childLeft, childTop, childLeft + child.getMeasuredWidth(), childTop + child.getMeasuredHeight());

                xpos += params.leftMargin + child.getMeasuredWidth() + params.rightMargin;
            }
        } else { //RTL layout
            // In RTL the cursor starts at the right edge minus the start padding and moves left.
            xpos = rightPos - leftPos - getPaddingStart();
            ypos = getPaddingTop();

            for (int i = 0; i < count; i++) {
                View child = this.getChildAt(i);
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) child.getLayoutParams();

                // Wraps when the child would cross the end padding on the left side.
                if (xpos - child.getMeasuredWidth() - params.getMarginStart() - params.getMarginEnd() < getPaddingEnd()) {
                    xpos = rightPos - leftPos - getPaddingStart();
                    ypos += line_height;
                    line_height = this.getChildAt(i).getMeasuredHeight() + params.topMargin + params.bottomMargin;
                } else {
                    line_height = Math.max(line_height, child.getMeasuredHeight() + params.topMargin + params.bottomMargin);
                }

                // The start margin sits on the child's right here, so it is subtracted before
                // placing the child.
                int childRight = xpos - params.getMarginStart();
                int childLeft = childRight - child.getMeasuredWidth();
                int childTop = ypos + params.topMargin;

                child.layout(childLeft, childTop, childRight, childTop + child.getMeasuredHeight());

                xpos = childLeft - params.getMarginEnd();
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = 0;
        int height = 0;

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        // Children must be measured first, since the loop below reads their measured sizes.
        measureChildren(widthMeasureSpec, heightMeasureSpec);

        int count = getChildCount();
        int lineWidth = 0;
        int lineHeight = 0;

        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);

            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) child.getLayoutParams();

            int childWidth = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;

            // Same wrap rule as in onLayout, tested against the spec size; if that size is 0, each
            // child starts its own row.
            if (lineWidth + childWidth + getPaddingLeft() + getPaddingRight() > widthSize) {
                height += lineHeight;

                lineHeight = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
                width = Math.max(lineWidth, width);
                lineWidth = childWidth;
            } else {
                lineHeight = Math.max(lineHeight, child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
                lineWidth += childWidth;
            }

            // The last child closes the open row; with no children, width and height stay 0 and
            // only padding remains.
            if (i == (count - 1)) {
                height += lineHeight;
                width = Math.max(lineWidth, width);
            }
        }

        width = width + getPaddingLeft() + getPaddingRight();
        height = height + getPaddingTop() + getPaddingBottom();
        // An EXACTLY spec replaces the content size; AT_MOST and UNSPECIFIED keep the computed
        // size.
        if (heightMode == MeasureSpec.EXACTLY) {
            height = heightSize;
        }
        if (widthMode == MeasureSpec.EXACTLY) {
            width = widthSize;
        }

        setMeasuredDimension(width, height);
    }

}
