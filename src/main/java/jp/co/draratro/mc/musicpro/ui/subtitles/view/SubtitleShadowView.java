/*
 * Shows a screenshot slice of a subtitle timeline view, clipped to the visible part of the
 * enclosing horizontal scroll view. It is sized and placed at that view's offset and at the
 * editor's track top margin.
 */
package jp.co.draratro.mc.musicpro.ui.subtitles.view;

import app.views.SubtitleTimelineView;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import jp.co.draratro.mc.musicpro.ResourceIds;
import jp.co.draratro.mc.musicpro.ui.subtitles.CaptionEditor;
import jp.co.draratro.mc.musicpro.ui.waveform.ObservableHorizontalScrollView;
import jp.co.draratro.mc.musicpro.util.AppUtils;

public class SubtitleShadowView extends AppCompatImageView {
    private ObservableHorizontalScrollView scrollView;
    private double timeScale;
    private int margin;

    public SubtitleShadowView(Context context) {
        super(context);
    }

    public SubtitleShadowView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public SubtitleShadowView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void updateFromItem(SubtitleTimelineView view) {
        if(scrollView == null) {
            // The scroll view is looked up once and cached for later calls.
            scrollView = AppUtils.getParentScrollView(this);
        }
        int viewWidth = view.getWidth();
        int left = view.getMargin();
        // Left clipping works like this: with scrollX 300, a margin of 100 and a width of 500, the
        // offset is 200, so left becomes 300 and the width becomes 300.
        if (scrollView.getScrollX() > left) {
            int offset = scrollView.getScrollX() - left;
            left = left + offset;
            viewWidth = viewWidth - offset;
        }
        // Right clipping works like this: with scrollX 300 and a scroll width of 1000, the visible
        // edge is 1300, so the width becomes 1300 - left.
        if ((left + viewWidth) > scrollView.getScrollX() + scrollView.getWidth()) {
            int rightOffset = scrollView.getScrollX() + scrollView.getWidth() - left;
            viewWidth = rightOffset;
        }
        margin = left;
        int actualWidth = Math.min(viewWidth, scrollView.getWidth());
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) this.getLayoutParams();
        layoutParams.topMargin = CaptionEditor.getInstance().getTrackTopMargin();
        layoutParams.width = actualWidth;
        layoutParams.leftMargin = left;
        this.setLayoutParams(layoutParams);

        Bitmap screenshot = AppUtils.captureScreenshot();
        int[] location = new int[2];
        view.getLocationInWindow(location);
        int border = AppUtils.getDimensionSizeRes(ResourceIds.Drawable2.subtitle_shadow_min_left);
        // The crop's left edge is never less than the subtitle_shadow_min_left size.
        int finalActualLeft = location[0] >= border ? location[0] : border;

        // An out-of-bounds crop returns early. The layout is already updated at that point, but
        // the previous image stays.
        if (location[1] < 0 || finalActualLeft + layoutParams.width > AppUtils.getWindowWidth()
            || layoutParams.width < 0 || location[1] + view.getHeight() > screenshot.getHeight()) {
            return;
        }
        Bitmap cropped = Bitmap.createBitmap(screenshot, finalActualLeft, location[1], layoutParams.width, view.getHeight());

        this.setImageBitmap(cropped);
    }

    /**
     * This returns the clipped left offset from the latest updateFromItem.
     */
    public int getMargin() {
        return margin;
    }
}
