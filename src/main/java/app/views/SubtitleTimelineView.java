/*
 * A timeline bar for one subtitle, sized and placed by multiplying its millisecond times by a
 * scale. bind must run before updateLayout, getMargin, getSubtitle or getSubtitleId, which read
 * the stored objects. Each handle's width shows how far the subtitle reaches past the project's
 * start or end.
 */
package app.views;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import jp.co.draratro.mc.musicpro.ResourceIds;
import jp.co.draratro.mc.musicpro.data.ImageGrid;
import jp.co.draratro.mc.musicpro.util.ViewUtil;
import jp.co.draratro.mc.musicpro.video.model.SubtitleInterval;

public class SubtitleTimelineView extends FrameLayout {

    private SubtitleInterval subtitle;
    /**
     * Pixels per millisecond; each width and margin is a time in ms times this value, truncated to
     * int.
     */
    private double timeScale;
    private View leftHandle;
    private View rightHandle;
    private ImageGrid project;

    public SubtitleTimelineView(Context context) {
        super(context);
        init(context);
    }

    public SubtitleTimelineView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SubtitleTimelineView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(ResourceIds.Mipmap.subtitle_timeline, this);
        View backgroundView = findViewById(ResourceIds.Layout2.subtitle_background);
        leftHandle = findViewById(ResourceIds.Layout2.left_handle);
        rightHandle = findViewById(ResourceIds.Layout2.right_handle);

        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(getResources().getDimension(ResourceIds.Drawable2.chip_corner_radius));
        drawable.setColor(getResources().getColor(ResourceIds.Dimen.subtitle_background, null));
        backgroundView.setBackground(drawable);
    }

    /**
     * Left handle, for example: a project starting at 1000 ms, a subtitle at 600 ms and scale 0.1
     * give delta 400 and a 40 px handle; otherwise hidden.
     */
    private void updateHandles() {
        if (project.getStartTime() > subtitle.getStartTimeMs()) {
            int delta = project.getStartTime() - subtitle.getStartTimeMs();
            ViewUtil.setViewWidth(leftHandle, (int) (delta * timeScale));
            leftHandle.setVisibility(View.VISIBLE);
        } else {
            leftHandle.setVisibility(View.GONE);
        }
        // Right handle likewise: a subtitle ending at 5200 ms in a project ending at 5000 ms,
        // scale 0.1, gets a 20 px handle.
        int subtitleEnd = subtitle.getStartTimeMs() + subtitle.getDurationMs();
        if (project.getEndTime() < subtitleEnd) {
            int delta = subtitleEnd - project.getEndTime();
            ViewUtil.setViewWidth(rightHandle, (int) (delta * timeScale));
            rightHandle.setVisibility(View.VISIBLE);
        } else {
            rightHandle.setVisibility(View.GONE);
        }
    }

    public void bind(ImageGrid project, SubtitleInterval subtitle, double timeWidth) {
        this.project = project;
        this.subtitle = subtitle;
        this.timeScale = timeWidth;
        updateHandles();
    }

    public void updateLayout() {
        // The cast assumes the parent is a ConstraintLayout; any other parent throws
        // ClassCastException.
        ConstraintLayout.LayoutParams initLayoutParams = (ConstraintLayout.LayoutParams) getLayoutParams();
        int finalWidth = (int) (subtitle.getDurationMs() * timeScale);
        // A zero width becomes 1 px, because 0 in ConstraintLayout means match constraint, not
        // empty.
        initLayoutParams.width = finalWidth == 0? 1 : finalWidth;
        initLayoutParams.setMarginStart((int) (subtitle.getStartTimeMs() * timeScale));
        setLayoutParams(initLayoutParams);
        updateHandles();
    }

    public int getMargin() {
        return (int) (subtitle.getStartTimeMs() * timeScale);
    }

    public SubtitleInterval getSubtitle() {
        return subtitle;
    }

    public long getSubtitleId() {
        return subtitle.getId();
    }

    /**
     * Only stores the scale; call updateLayout afterward so size, margin and handles follow.
     */
    public void setTimeWidth(double widthFraction) {
        this.timeScale = widthFraction;
    }
}
