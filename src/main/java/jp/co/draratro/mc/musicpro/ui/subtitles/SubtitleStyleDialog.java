/*
 * Shows a toolbar dialog with the current subtitle font icon, a color swatch, and buttons for
 * edit, size, next, previous and reset. Apart from its preview it keeps no subtitle state: each
 * click is forwarded to SubtitleStyleListener, and dismissal is forwarded to listener.dismiss().
 * The starting font and color come from fragment arguments set by setFontAndColor, and
 * setPreviewStyle draws them. A faded indicator over a horizontally scrolling row is hidden once
 * no content is left to scroll. onStart places the window a set offset above the bottom edge,
 * narrower than the screen, and lets touches outside it pass through.
 */
package jp.co.draratro.mc.musicpro.ui.subtitles;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import jp.co.draratro.mc.musicpro.ResourceIds;
import jp.co.draratro.mc.musicpro.ui.dialog.BaseDialog;
import jp.co.draratro.mc.musicpro.ui.subtitles.model.CaptionModel.CaptionModelType;
import jp.co.draratro.mc.musicpro.util.AppUtils;
import jp.co.draratro.mc.musicpro.util.ViewUtil;

/**
 * SubtitleStyleDialog displays a dialog showing the current subtitle font and color
 * together with the subtitle style actions.
 */

public class SubtitleStyleDialog extends BaseDialog {

    /**
     * Argument keys written by setFontAndColor and read in onCreateView.
     */
    public static final String FONT_KEY = "font";
    public static final String COLOR_KEY = "color";
    /**
     * Lower bound in pixels for the auto-sized labels.
     */
    public static final int MIN_TEXT_SIZE = 8;

    /**
     * Static and rewritten on every onCreateView, so all instances share the latest value.
     */
    public static int maxTextSize;

    public interface SubtitleStyleListener {
        void dismiss();
        void onPreviousRequested();
        void onResetRequested();
        void onEditRequested();
        /**
         * Font and color each call onCategoryRequested, with FONT or COLOR, rather than having
         * their own methods.
         */
        void onCategoryRequested(CaptionModelType type);
        void onNextRequested();
    }

    private SubtitleStyleListener listener;
    private int yOffset;
    private View rootView;
    private TextView fontText;
    private View colorView;

    /**
     * Only declared here; no code in this class reads or writes it.
     */
    private boolean isDirty;

    private void onEditClick(View view) {
        if (listener != null) {
            listener.onEditRequested();
        }
    }

    private void onFontClick(View view) {
        if (listener != null) {
            listener.onCategoryRequested(CaptionModelType.FONT);
        }
    }

    private void onColorClick(View view) {
        if (listener != null) {
            listener.onCategoryRequested(CaptionModelType.COLOR);
        }
    }

    private void onNextClick(View view) {
        if (listener != null) {
            listener.onNextRequested();
        }
    }

    private void onPreviousClick(View view) {
        if (listener != null) {
            listener.onPreviousRequested();
        }
    }

    private void onResetClick(View view) {
        if (listener != null) {
            listener.onResetRequested();
        }
    }

    // Hides the scroll indicator once the end of the scroll content (start in RTL) is reached
    private static void updateScrollIndicator(HorizontalScrollView scrollView,
                                              FrameLayout indicatorView,
                                              View view, int x, int y, int x2, int y2) {
        // Measures against the scroll view's last child. In left-to-right layouts, diff is the
        // content still hidden past the right edge. Example: content 1000, viewport 600, scrollX
        // 400 gives 0, so the indicator hides; at scrollX 100 the result is 300 and it shows. In
        // right-to-left layouts diff is scrollX itself, so the indicator hides at scrollX 0.
        View scrollChild = scrollView.getChildAt(scrollView.getChildCount() - 1);
        Configuration configuration = AppUtils.getActivity().getResources().getConfiguration();
        int diff = 0;
        if (configuration.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            diff = scrollView.getScrollX();
        } else {
            diff = (scrollChild.getWidth() - (scrollView.getWidth() + scrollView.getScrollX()));
        }
        if (diff <= 0) {
            indicatorView.setVisibility(View.INVISIBLE);
        } else {
            indicatorView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called from onDismiss, so the listener hears about the dismissal whichever way the dialog
     * closed.
     */
    private void onDismissed(DialogInterface dialogInterface) {
        if (listener != null) {
            listener.dismiss();
        }
    }

    /**
     * Set the current font and color to show in the style dialog.
     *
     * @param currentFont drawable resource id of the current font image
     * @param currentColor the current font color
     */
    public void setFontAndColor(int currentFont, int currentColor) {
        // Stored as arguments, so this takes effect only when set before onCreateView.
        withArgument(FONT_KEY, currentFont);
        withArgument(COLOR_KEY, currentColor);
    }

    /**
     * This method is used to set current font and color to the dialog
     *
     */
    public void setPreviewStyle(int fontId, @androidx.annotation.ColorInt Integer color) {
        // A fontId of -1 or a null color skips that part, so one part can be updated without the
        // other. Call this only after onCreateView, because fontText and colorView are assigned
        // there.
        if (fontId != -1) {
            Drawable fontIcon = getResources().getDrawable(fontId, null);
            int size = (int) getResources().getDimension(ResourceIds.Drawable2.drawable_r0);
            if (fontIcon != null) {
                // setCompoundDrawables draws using the drawable's own bounds, so these are set
                // first: a square whose side is a dimension resource. The icon is placed above the
                // label text.
                fontIcon.setBounds(new Rect(0, 0, size, size));
                fontText.setCompoundDrawables(null, fontIcon, null, null);
            }
        }
        if (color != null) {
            // A fresh drawable is built on each call, with rounded corners from a dimension
            // resource, and replaces the swatch background.
            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setCornerRadius(getResources().getDimension(ResourceIds.Drawable2.drawable_H0));
            gradientDrawable.setColor(color);
            colorView.setBackground(gradientDrawable);
        }
    }

    /**
     * Set a listener to receive callback about this dialog's UI events
     *
     * @param listener {@link SubtitleStyleListener}
     */
    public void setListener(SubtitleStyleListener listener) {
        this.listener = listener;
    }

    /**
     * Set the pixel offset from the bottom of the screen to where this dialog should be displayed.
     *
     * @param offset An integer representing pixel value.
     */
    public void setYOffset(int offset) {
        // Used as params.y in onStart; with bottom gravity it is the distance up from the bottom
        // edge.
        this.yOffset = offset;
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(ResourceIds.Mipmap.mipmap_P0, container, false);
        maxTextSize = AppUtils.getDimensionSizeRes(ResourceIds.Drawable2.drawable_Q2);
        // Defaults to resource values when setFontAndColor was not called.
        int font = getArgument(FONT_KEY, Integer.class, ResourceIds.Fraction.fraction_F4);
        int color = getArgument(COLOR_KEY, Integer.class, AppUtils.getColor(ResourceIds.Dimen.dimen_n0));
        fontText = rootView.findViewById(ResourceIds.Layout2.layout_Na);
        colorView = rootView.findViewById(ResourceIds.Layout2.layout_Ja);
        TextView editText = rootView.findViewById(ResourceIds.Layout2.layout_Ma);
        TextView sizeText = rootView.findViewById(ResourceIds.Layout2.layout_Ia);
        TextView nextText = rootView.findViewById(ResourceIds.Layout2.layout_Sa);
        TextView previousText = rootView.findViewById(ResourceIds.Layout2.layout_Ka);
        TextView resetText = rootView.findViewById(ResourceIds.Layout2.layout_La);

        // Step granularity 1 in TypedValue.COMPLEX_UNIT_PX, so both MIN_TEXT_SIZE and maxTextSize
        // are pixel values.
        editText.setAutoSizeTextTypeUniformWithConfiguration(MIN_TEXT_SIZE, SubtitleStyleDialog.maxTextSize, 1, TypedValue.COMPLEX_UNIT_PX);
        fontText.setAutoSizeTextTypeUniformWithConfiguration(MIN_TEXT_SIZE, SubtitleStyleDialog.maxTextSize, 1, TypedValue.COMPLEX_UNIT_PX);
        sizeText.setAutoSizeTextTypeUniformWithConfiguration(MIN_TEXT_SIZE, SubtitleStyleDialog.maxTextSize, 1, TypedValue.COMPLEX_UNIT_PX);
        nextText.setAutoSizeTextTypeUniformWithConfiguration(MIN_TEXT_SIZE, SubtitleStyleDialog.maxTextSize, 1, TypedValue.COMPLEX_UNIT_PX);
        previousText.setAutoSizeTextTypeUniformWithConfiguration(MIN_TEXT_SIZE, SubtitleStyleDialog.maxTextSize, 1, TypedValue.COMPLEX_UNIT_PX);
        resetText.setAutoSizeTextTypeUniformWithConfiguration(MIN_TEXT_SIZE, SubtitleStyleDialog.maxTextSize, 1, TypedValue.COMPLEX_UNIT_PX);
        // Draws the starting preview once fontText and colorView have been found above.
        setPreviewStyle(font, color);
        editText.setOnClickListener(this::onEditClick);
        fontText.setOnClickListener(this::onFontClick);
        // Color clicks are taken on a separate container view rather than on colorView itself.
        rootView.findViewById(ResourceIds.Layout2.layout_Ha).setOnClickListener(this::onColorClick);
        nextText.setOnClickListener(this::onNextClick);
        previousText.setOnClickListener(this::onPreviousClick);
        resetText.setOnClickListener(this::onResetClick);
        HorizontalScrollView horizontalScrollView = rootView.findViewById(ResourceIds.Layout2.layout_W9);
        FrameLayout frameLayout = rootView.findViewById(ResourceIds.Layout2.layout_Y9);
        // The indicator's visibility changes only in the scroll listener below, so before the
        // first scroll it keeps whatever the layout gave it.
        ViewUtil.setGradientBackgroundStartEnd(frameLayout, ResourceIds.Dimen.dimen_j);
        horizontalScrollView.setOnScrollChangeListener((view, x, y, x2, y2) -> {
            SubtitleStyleDialog.updateScrollIndicator(horizontalScrollView, frameLayout, view, x, y, x2, y2);
        });

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();

        if (dialog != null) {
            dialog.setCanceledOnTouchOutside(false);
            Window dialogWindow = dialog.getWindow();
            if (dialogWindow == null) {
                return;
            }

            final WindowManager.LayoutParams params = dialogWindow.getAttributes();
            params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            params.y = yOffset;
            params.dimAmount = 0f;
            params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            dialogWindow.setAttributes(params);

            // The width is the window width minus a dimension resource, with the height wrapping
            // the content.
            dialogWindow.setLayout(AppUtils.getWindowWidth() -
                            AppUtils.getDimensionSizeRes(ResourceIds.Drawable2.drawable_J),
                    WindowManager.LayoutParams.WRAP_CONTENT);

            // The mask includes FLAG_DIM_BEHIND but the value does not, so this call sets
            // FLAG_NOT_TOUCH_MODAL and clears the dim flag added above. Touches outside the dialog
            // go to the windows behind it.
            dialogWindow.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                            WindowManager.LayoutParams.FLAG_DIM_BEHIND);

            // remove bottom navigation bar.
            WindowInsetsController controller = dialogWindow.getDecorView().getWindowInsetsController();
            // The navigation bars are hidden only when the decor view supplies an insets
            // controller.
            if (controller != null) {
                controller.hide(WindowInsets.Type.navigationBars());
            }
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        onDismissed(dialog);
    }

}
