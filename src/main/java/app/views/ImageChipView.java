/*
 * A selectable chip that inflates its layout, shows an image resource and toggles a selection
 * mark. setIsSelected keeps a private flag and the mark's visibility in step, and isSelected reads
 * that flag rather than View's own selected state.
 */
package app.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;

import jp.co.draratro.mc.musicpro.ResourceIds;

public class ImageChipView extends FrameLayout {
    private final ImageView imageView;
    private final ImageView selectionIndicator;
    private boolean selected;

    public ImageChipView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(ResourceIds.Mipmap.image_chip, this);
        imageView = findViewById(ResourceIds.Layout2.image_view);
        selectionIndicator = findViewById(ResourceIds.Layout2.selected_mark);
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    public void setImageRes(int imageRes) {
        imageView.setImageResource(imageRes);
    }

    public void setIsSelected(boolean isSelected) {
        selected = isSelected;
        // GONE rather than INVISIBLE, so the hidden mark takes no layout space.
        selectionIndicator.setVisibility(isSelected ? VISIBLE : GONE);
    }
}
