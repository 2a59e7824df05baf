/*
 * Shows a bottom-anchored picker with a font table and a color table, and reports the user's picks
 * through SubtitleSelectionCallback. onCreateView reads the committed font, color and starting
 * category from the fragment arguments, builds one chip per entry, and marks the chip that equals
 * the committed value. A chip click stores a pending pick and sends a preview event with
 * changeDone false. notifyChanges turns pending picks into committed ones and sends them with
 * changeDone true; it runs when the category tab changes and when the dialog is dismissed. The
 * panel's screen top is reported once after layout and reset to 0 on dismissal.
 */
package jp.co.draratro.mc.musicpro.ui.subtitles;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TableRow;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import app.views.ColorChipView;
import app.views.ImageChipView;
import jp.co.draratro.mc.musicpro.ResourceIds;
import jp.co.draratro.mc.musicpro.ui.dialog.BaseDialog;
import jp.co.draratro.mc.musicpro.ui.subtitles.model.CaptionModel.CaptionImage;
import jp.co.draratro.mc.musicpro.ui.subtitles.model.CaptionModel.CaptionModelType;
import jp.co.draratro.mc.musicpro.ui.subtitles.model.CaptionModel.CaptionStyle;
import jp.co.draratro.mc.musicpro.ui.subtitles.model.CaptionStyleMapper;
import jp.co.draratro.mc.musicpro.util.AppUtils;

/**
 * SubtitleFontPickerDialog displays a dialog containing list of fonts and color to choose from.
 *
 */

public class SubtitleFontPickerDialog extends BaseDialog {

    /**
     * Argument keys written by setSelection and read back in onCreateView, so the selection lives
     * in the arguments rather than in fields.
     */
    public static final String CATEGORY_KEY = "category";
    public static final String FONT_KEY = "font";
    public static final String COLOR_KEY = "color";

    /**
     * onPanelTopChanged gets the panel's screen y, or 0 once it closes; the change methods fire
     * with changeDone false for a preview and true for a commit.
     */
    public interface SubtitleSelectionCallback {
        void onPanelTopChanged(int y);
        void onFontChanged(String fontName, boolean changeDone);
        void onColorChanged(int colorId, boolean changeDone);
    }

    public interface SubtitlePickerListener {
        void onPickerDismissed();
        void onPickerShown();
    }

    /**
     * Committed values, read from the arguments in onCreateView and replaced only by
     * notifyChanges.
     */
    private CaptionImage currentFont;
    private CaptionStyle currentColor;
    private HorizontalScrollView fontScroll;
    private HorizontalScrollView colorScroll;
    private TableLayout fontTable;
    private TableLayout colorTable;
    /**
     * Rebuilt on every populate call, so each list holds exactly the chips now in its table, which
     * the selection handlers walk.
     */
    private List<ColorChipView> colorViews;
    private List<ImageChipView> fontViews;
    private SubtitlePickerListener listener;
    private SubtitleSelectionCallback callback;
    /**
     * Tentative picks: pendingColor is committed into currentColor, and pendingFont is committed
     * into currentFont.
     */
    private CaptionStyle pendingColor;
    private CaptionImage pendingFont;

    /**
     * No-argument form leaves listener null, so the show and dismiss notifications are skipped.
     */
    public SubtitleFontPickerDialog() {
    }

    /**
     * Constructs a new {@link SubtitleFontPickerDialog}
     */
    public SubtitleFontPickerDialog(SubtitlePickerListener listener) {
        super();
        this.listener = listener;
    }

    /**
     * Builds one TableRow per row from CaptionStyleMapper.getColorRows and appends it to
     * colorTable, which must already be found.
     */
    private void populateColors() {
        colorViews = new ArrayList<>();
        List<List<CaptionStyle>> list = CaptionStyleMapper.getColorRows();
        for (int j = 0; j < list.size(); j++) {
            TableRow row = new TableRow(getContext());
            String colorTalkBack = getString(ResourceIds.String.string_e1);
            int i = 0;
            for (CaptionStyle color : list.get(j)) {
                ColorChipView colorChipView = new ColorChipView(getContext());
                // Chips are numbered down the columns, not across the rows: with 2 rows, the third
                // chip of the second row gets j = 1 and i = 2, so 1 + 1 + 2 * 2 = 6.
                colorChipView.setContentDescription(colorTalkBack + (j + 1 + (i++ * list.size())));
                colorChipView.setColorRes(color.getColorId());
                // Identity comparison works because the values are enum constants, so at most one
                // chip starts out selected.
                if (currentColor == color) {
                    colorChipView.setIsSelected(true);
                }
                colorChipView.setOnClickListener(v -> onColorSelected(color, colorChipView, v));
                colorViews.add(colorChipView);
                row.addView(colorChipView);
            }
            colorTable.addView(row);
        }
    }

    /**
     * Same build as populateColors, but the spoken label is the font type's name plus a counter.
     */
    private void populateFonts() {
        fontViews = new ArrayList<>();
        List<List<CaptionImage>> list = CaptionStyleMapper.getFontRows();
        for (int j = 0; j < list.size(); j++) {
            TableRow row = new TableRow(getContext());
            int i = 0;
            String fontType = "";
            CaptionImage.FontType existingType = null;
            for (CaptionImage font : list.get(j)) {
                CaptionImage.FontType type = CaptionImage.getFontType(font);
                // The counter restarts at 1 whenever the type changes, and also at the start of
                // each row, since existingType is reset per row: types A, A, B give labels A1, A2,
                // B1.
                if (type != existingType) {
                    fontType = getString(type.getTalkBackId());
                    existingType = type;
                    i = 1;
                } else {
                    i++;
                }
                ImageChipView fontChip = new ImageChipView(getContext());
                fontChip.setContentDescription(fontType + i);
                fontChip.setImageRes(font.getImageId());
                if (currentFont == font) {
                    fontChip.setIsSelected(true);
                }
                fontChip.setOnClickListener(view -> onFontSelected(font, fontChip, view));
                fontViews.add(fontChip);
                row.addView(fontChip);
            }
            fontTable.addView(row);
        }
    }

    /**
     * Clears every selected chip before marking the clicked one, so only one color shows as
     * selected; the pick stays pending until notifyChanges.
     */
    private void onColorSelected(CaptionStyle color, ColorChipView colorChipView, View v) {
        for (ColorChipView chip : colorViews) {
            if (chip.isSelected()) {
                chip.setIsSelected(false);
            }
        }
        pendingColor = color;
        colorChipView.setIsSelected(true);
        if (callback != null) {
            // Preview only (changeDone false); currentColor is not touched here.
            callback.onColorChanged(color.getColorId(), false);
        }
    }

    /**
     * Same flow as onColorSelected, but for fonts; the font is reported by its enum name.
     */
    private void onFontSelected(CaptionImage font, ImageChipView fontChipView, View view) {
        for (ImageChipView chip : fontViews) {
            if (chip.isSelected()) {
                chip.setIsSelected(false);
            }
        }
        pendingFont = font;
        fontChipView.setIsSelected(true);
        if (callback != null) {
            callback.onFontChanged(font.name(), false);
        }
    }

    private void onCloseClick(View view) {
        dismiss();
    }

    /**
     * Scrolls the chosen table back to its start edge, shows it, and hides the other one.
     */
    private void onCategoryChanged(RadioGroup radioGroup, int checkedId) {
        Configuration configuration = getResources().getConfiguration();
        // In right-to-left layouts the start edge is the right end, so the scroll goes to the
        // content width; HorizontalScrollView clamps this to its maximum scroll.
        if (configuration.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            if (checkedId == ResourceIds.Layout2.layout_j9) {
                fontScroll.scrollTo(fontScroll.getChildAt(0).getWidth(), 0);
            } else {
                colorScroll.scrollTo(colorScroll.getChildAt(0).getWidth(), 0);
            }
        } else {
            if (checkedId == ResourceIds.Layout2.layout_j9) {
                fontScroll.scrollTo(0, 0);
            } else {
                colorScroll.scrollTo(0, 0);
            }
        }
        // INVISIBLE rather than GONE, so the hidden table still takes up space and the panel
        // height does not change between tabs.
        if (checkedId == ResourceIds.Layout2.layout_j9) {
            colorScroll.setVisibility(View.INVISIBLE);
            fontScroll.setVisibility(View.VISIBLE);
        } else {
            fontScroll.setVisibility(View.INVISIBLE);
            colorScroll.setVisibility(View.VISIBLE);
        }
        // Switching tabs commits whatever was picked on the previous tab.
        notifyChanges();
    }

    /**
     * Posted from onCreateView so that it runs after layout; reports the y of the root view's top
     * on screen.
     */
    private void onPositionReady(View view) {
        if (callback != null) {
            int[] pos = new int[2];
            view.getLocationOnScreen(pos);
            callback.onPanelTopChanged(pos[1]);
        }
    }

    private void onDismissed(DialogInterface dialogInterface) {
        notifyChanges();
        if (callback != null) {
            callback.onPanelTopChanged(0);
        }
    }

    /**
     * Does nothing while callback is null, so pending picks stay uncommitted until a callback is
     * set and this runs again. Each value is committed, and reported with changeDone true, only
     * when it differs from the committed one, which keeps repeat calls from sending duplicate
     * events.
     */
    private void notifyChanges() {
        if (callback != null) {
            if (pendingColor != null) {
                if (pendingColor != currentColor) {
                    currentColor = pendingColor;
                    callback.onColorChanged(currentColor.getColorId(), true);
                }
            }
            if (pendingFont != null) {
                if (pendingFont != currentFont) {
                    currentFont = pendingFont;
                    callback.onFontChanged(currentFont.name(), true);
                }
            }
        }
    }

    /**
     * Set the current selection to show in the subtitle dialog.
     *
     * @param category An {@link CaptionModelType} key for specifying the category to display
     * @param currentFont An {@link CaptionImage} key for specifying the current font
     * @param currentColor An {@link CaptionStyle} key for specifying the current font color
     */
    public void setSelection(CaptionModelType category, CaptionImage currentFont,
                             CaptionStyle currentColor) {
        // Stored as arguments, so this must be called before onCreateView for the values to
        // appear.
        withArgument(CATEGORY_KEY, category);
        withArgument(FONT_KEY, currentFont);
        withArgument(COLOR_KEY, currentColor);
    }

    /**
     * Set the callback interface for receiving color and font selection events.
     *
     * @param callback {@link SubtitleSelectionCallback}
     */
    public void setCallback(SubtitleSelectionCallback callback) {
        this.callback = callback;
    }

    /**
     * Commits pending picks and reports a panel top of 0. onDismiss does the same, but the second
     * commit finds nothing new.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        notifyChanges();
        if (callback != null) {
            callback.onPanelTopChanged(0);
        }
        if (listener != null) {
            listener.onPickerDismissed();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable final ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // When the fragment is recreated from saved state, it is dismissed instead of restored.
        if (savedInstanceState != null) {
            dismissAllowingStateLoss();
        }
        final View view = inflater.inflate(ResourceIds.Mipmap.mipmap_F0, container, false);
        // Defaults when no selection was set: the FONT tab, SANS_SERIF and COLOR_01.
        final CaptionModelType selectedCategory = getArgument(CATEGORY_KEY, CaptionModelType.class,
                CaptionModelType.FONT);
        currentFont = getArgument(FONT_KEY, CaptionImage.class, CaptionImage.SANS_SERIF);
        currentColor = getArgument(COLOR_KEY, CaptionStyle.class, CaptionStyle.COLOR_01);

        RadioGroup radioGroup = view.findViewById(ResourceIds.Layout2.layout_K9);
        fontScroll = view.findViewById(ResourceIds.Layout2.layout_k3);
        colorScroll = view.findViewById(ResourceIds.Layout2.layout_y0);

        fontTable = view.findViewById(ResourceIds.Layout2.layout_Za);
        colorTable = view.findViewById(ResourceIds.Layout2.layout_Ya);

        // Must run after currentFont and currentColor are read and the tables are found, because
        // chips are marked selected against those values.
        populateFonts();
        populateColors();

        view.findViewById(ResourceIds.Layout2.layout_R6).setOnClickListener(this::onCloseClick);
        radioGroup.setOnCheckedChangeListener(this::onCategoryChanged);

        // Checking a button fires onCategoryChanged, which was registered just above, so the
        // starting tab also gets its scroll and visibility set.
        if (selectedCategory == CaptionModelType.FONT) {
            ((RadioButton) view.findViewById(ResourceIds.Layout2.layout_j9)).setChecked(true);
        } else {
            ((RadioButton) view.findViewById(ResourceIds.Layout2.layout_g9)).setChecked(true);
        }

        // Runs after the view is laid out, so getLocationOnScreen returns the final position.
        view.post(() -> onPositionReady(view));

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();

        if (dialog != null) {
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCanceledOnTouchOutside(false);
            Window dialogWindow = dialog.getWindow();
            if (dialogWindow == null) {
                return;
            }

            final WindowManager.LayoutParams params = dialogWindow.getAttributes();
            // Anchored to the bottom and raised by a dimension resource. A dim amount of 0
            // together with FLAG_DIM_BEHIND means nothing behind the panel is visibly darkened.
            params.gravity = Gravity.BOTTOM;
            params.y = AppUtils.getDimensionSizeRes(ResourceIds.Drawable2.drawable_Q7);
            params.dimAmount = 0f;
            params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            dialogWindow.setAttributes(params);

            dialogWindow.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT);

            // FLAG_NOT_TOUCH_MODAL lets touches outside the panel reach the windows behind it.
            dialogWindow.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);

            // remove bottom navigation bar.
            WindowInsetsController controller = dialogWindow.getDecorView().getWindowInsetsController();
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

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        // The cancel path only tells the listener; it does not go through this class's dismiss().
        super.onCancel(dialog);
        if (listener != null) {
            listener.onPickerDismissed();
        }
    }

    @Override
    public void showFromFragment(Fragment fragment) {
        // The listener is told after the base class shows the dialog.
        super.showFromFragment(fragment);
        if (listener != null) {
            listener.onPickerShown();
        }
    }
}
