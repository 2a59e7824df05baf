/*
 * Lets the user pick a file name and a video size before an export. The setters store the initial
 * name and size as fragment arguments, and onCreateView reads them back when it builds the view.
 * The caller reads the final choice through getFileName and getSelectedSize from its confirm
 * listener. The size button opens a non-focusable popup list, and a touch outside that popup sets
 * a flag that the root layout's dispatch hook uses to swallow that one touch.
 */
package jp.co.draratro.mc.musicpro.ui.dialog;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import jp.co.draratro.mc.musicpro.R;
import jp.co.draratro.mc.musicpro.ui.view.DispatchLinearLayout;
import jp.co.draratro.mc.musicpro.util.AppUtils;
import jp.co.draratro.mc.musicpro.util.ByteLengthFilter;
import jp.co.draratro.mc.musicpro.video.export.ExportSize;

public class ExportOptionsDialog extends BaseDialog {
    public static final String TAG="Y0";
    public static final String FILE_NAME_KEY = "KEY_FILE_NAME";
    public static final String VIDEO_SIZE_KEY = "KEY_VIDEO_SIZE";

    private EditText fileNameEdit;

    /**
     * Filled in onCreateView, and selectedIndex indexes into it, so getSelectedSize works only
     * after the view has been created.
     */
    private ExportSize[] sizeOptions;
    private int selectedIndex;

    private View.OnClickListener confirmListener;

    private DispatchLinearLayout dispatchLayout;
    /**
     * Set by the popup's touch interceptor on an outside touch, and cleared by consumeOutsideTouch
     * once the next dispatched touch has been swallowed.
     */
    private boolean outsideTouched;

    public ExportOptionsDialog() {}

    public void setFileName(String fileName) {
        withArgument(FILE_NAME_KEY, fileName);
    }

    public void setVideoSize(ExportSize videoSize) {
        withArgument(VIDEO_SIZE_KEY, videoSize);
    }

    public void setConfirmListener(View.OnClickListener listener) {
        this.confirmListener = listener;
    }

    /**
     * Reads the field assigned in onCreateView, so calling it before the view exists fails.
     */
    public String getFileName() {
        return fileNameEdit.getText().toString().trim();
    }

    public ExportSize getSelectedSize() {
        return sizeOptions[selectedIndex];
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = LayoutInflater.from(getActivity())
                .inflate(R.layout.fragment_export_options, null);

        String fileName = getArgument(FILE_NAME_KEY, String.class, "");
        // Missing arguments fall back to an empty name and the HD size.
        ExportSize videoSize = getArgument(VIDEO_SIZE_KEY, ExportSize.class, ExportSize.EXPORT_SIZE_HD);

        dispatchLayout = root.findViewById(R.id.dialog_export_options_layout);

        fileNameEdit = root.findViewById(R.id.export_options_file_name_edit);
        Button sizeButton = root.findViewById(R.id.export_options_video_size_button);

        // Limits the name by byte length, using the max_name_length integer resource, rather than
        // by character count.
        fileNameEdit.setFilters(new InputFilter[]{new ByteLengthFilter(AppUtils.getResources().getInteger(R.integer.max_name_length))});
        fileNameEdit.setText(fileName);

        // An HD default offers only HD, at index 0. Any other default offers HD and Full HD with
        // index 1 selected, so Full HD is preselected even if the passed size is neither of them.
        if (videoSize == ExportSize.EXPORT_SIZE_HD) {
            selectedIndex = 0;
            sizeOptions = new ExportSize[]{ExportSize.EXPORT_SIZE_HD};
        } else {
            selectedIndex = 1;
            sizeOptions = new ExportSize[]{ExportSize.EXPORT_SIZE_HD, ExportSize.EXPORT_SIZE_FULL_HD};
        }

        String[] sizes = new String[sizeOptions.length];
        for (int i = 0; i < sizes.length; i++) {
            sizes[i] = sizeOptions[i].getLabel();
        }

        // The last label always matches the preselected index, because it is index 0 of a
        // one-element array or index 1 of a two-element array.
        sizeButton.setText(sizeOptions[sizeOptions.length - 1].getLabel());

        sizeButton.setOnClickListener(v -> onSizeButtonClicked(sizeButton, sizes, v));

        root.findViewById(R.id.export_options_cancel_button).setOnClickListener(this::onCancelClicked);
        root.findViewById(R.id.export_options_ok_button).setOnClickListener(this::onConfirmClicked);

        dispatchLayout.setDispatchTouchLister(this::consumeOutsideTouch);

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        setWindowSize(getResources().getDimensionPixelSize(R.dimen.export_options_width), WindowManager.LayoutParams.WRAP_CONTENT, true);
    }

    private void onSizeButtonClicked(Button sizeButton, String[] sizes, View v) {
        showSizePopup(sizeButton, sizes);
    }

    private void onCancelClicked(View v) {
        dismiss();
    }

    /**
     * Dismisses first and then calls the listener, which reads the choice through the getters
     * backed by the fields set in onCreateView.
     */
    private void onConfirmClicked(View v) {
        dismiss();

        if (confirmListener != null) {
            confirmListener.onClick(v);
        }
    }

    /**
     * Returning true makes the layout swallow the current touch; resetting the flag means only the
     * first touch after an outside touch is consumed.
     */
    private boolean consumeOutsideTouch() {
        if (outsideTouched) {
            outsideTouched = false;
            return true;
        } else {
            return false;
        }
    }

    /**
     * The position maps directly into sizeOptions because the labels were built from it in the
     * same order.
     */
    private void onSizeItemSelected(PopupWindow popup, Button sizeButton, String[] sizes, AdapterView<?> parent, final View view, int pos, long id) {
        popup.dismiss();
        sizeButton.setText(sizes[pos]);
        selectedIndex = pos;
    }

    /**
     * Returns false so the popup still handles every event itself; only ACTION_OUTSIDE is
     * recorded.
     */
    private boolean onPopupTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
            outsideTouched = true;
        }
        return false;
    }

    @SuppressLint("InflateParams")
    private void showSizePopup(Button sizeButton, String[] sizes) {
        final View contentView = LayoutInflater.from(getContext())
                .inflate(R.layout.track_menu_custom_setting, null);

        final PopupWindow popup = new PopupWindow(getContext());

        final ListView listview = contentView.findViewById(R.id.setting_list);

        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(getContext(), R.layout.simple_selectable, sizes);
        listview.setAdapter(arrayAdapter);

        listview.setOnItemClickListener((adapterView, view, i, l) -> onSizeItemSelected(popup, sizeButton, sizes, adapterView, view, i, l));

        int listViewItemHeight = getResources().getDimensionPixelSize(R.dimen.menu_item_height);
        int yOffset = getResources().getDimensionPixelSize(R.dimen.abc_dropdownitem_text_padding_left);

        popup.setBackgroundDrawable(null);
        popup.setOutsideTouchable(true);
        // Because the popup is non-focusable and outside-touchable, touches outside it are
        // reported as ACTION_OUTSIDE to the interceptor set at the end of this method.
        popup.setFocusable(false);
        popup.setWidth(sizeButton.getWidth()+ AppUtils.getDimensionSizeRes(R.dimen.sorting_padding_left));
        // One item height per option; for example, two options give twice menu_item_height.
        popup.setHeight(listViewItemHeight * sizes.length);
        popup.setContentView(contentView);

        int[] loc = new int[2];

        sizeButton.getLocationInWindow(loc);

        // Show the list above the button when it would not fit below it
        if (loc[1] + listViewItemHeight * (sizes.length + 1) + yOffset > AppUtils.getWindowHeight()) {
            // For example, with the button top at 1000, an item height of 100, two sizes, a
            // yOffset of 10 and a window height of 1200, the check gives 1000 + 300 + 10 = 1310,
            // which exceeds 1200, so the popup is placed at 1000 + 10 - 100 = 910.
            popup.showAtLocation(sizeButton, Gravity.NO_GRAVITY,
                    loc[0],
                    loc[1] + yOffset - listViewItemHeight * (sizes.length - 1));
        } else {
            popup.showAsDropDown(sizeButton, 0, yOffset);
        }

        popup.setTouchInterceptor((v, event) -> onPopupTouch(v, event));
    }
}
