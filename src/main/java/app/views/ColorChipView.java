/*
 * A selectable color swatch that inflates its layout in the constructor, fills an inner view with
 * a rounded color and shows a mark while selected. setIsSelected sets a private flag and the
 * mark's visibility together, and isSelected returns that flag.
 */
package app.views;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import jp.co.draratro.mc.musicpro.ResourceIds;

public class ColorChipView extends FrameLayout {
    private boolean selected;
    private final View backgroundView;
    private final ImageView indicatorView;

    public ColorChipView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(ResourceIds.Mipmap.color_chip, this);
        backgroundView = findViewById(ResourceIds.Layout2.color_view);
        indicatorView = findViewById(ResourceIds.Layout2.selected_mark);
    }

    /**
     * Builds a new rounded drawable on each call; colorRes must be a color resource id, resolved
     * with no theme.
     */
    public void setColorRes(int colorRes) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(getResources().getDimension(ResourceIds.Drawable2.chip_corner_radius));
        drawable.setColor(getResources().getColor(colorRes, null));
        backgroundView.setBackground(drawable);
    }

    /**
     * Returns the chip's own flag, so View.setSelected has no effect on what this reports.
     */
    @Override
    public boolean isSelected() {
        return selected;
    }

    public void setIsSelected(boolean isSelected) {
        this.selected = isSelected;
        indicatorView.setVisibility(isSelected? VISIBLE : GONE);
    }
}
