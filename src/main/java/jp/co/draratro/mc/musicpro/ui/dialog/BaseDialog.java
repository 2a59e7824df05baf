/*
 * Base for the app's dialog fragments: it shapes the window, keeps Serializable arguments in a
 * Bundle and guards against showing twice. Window styling runs from onGetLayoutInflater. It
 * removes the title, dims the background by 0.7, makes the window transparent and caps the width
 * by the screen margins and a dimension resource. withArgument and getArgument wrap the arguments
 * bundle, and setArguments merges new keys so chained calls add up. Subclasses can resize later
 * with setSizeFromResources or setWindowSize, as ActionMenuDialog and PagerDialog do from
 * onResume.
 */
package jp.co.draratro.mc.musicpro.ui.dialog;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;

import androidx.annotation.DimenRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.io.Serializable;

import jp.co.draratro.mc.musicpro.ResourceIds;
import jp.co.draratro.mc.musicpro.util.AppUtils;

public class BaseDialog extends DialogFragment {
    public static final float DIM_AMOUNT = 0.7f;
    public static final int LANDSCAPE_MARGIN_DP = 200;
    public static final int PORTRAIT_MARGIN_DP = 20;

    @Override
    @NonNull
    public LayoutInflater onGetLayoutInflater(@androidx.annotation.Nullable Bundle savedInstanceState) {
        LayoutInflater inflater = super.onGetLayoutInflater(savedInstanceState);
        // super has already created the Dialog but has not yet set its content, and requestFeature
        // in applyWindowLayout must run before the content view is set.
        applyWindowLayout();
        return inflater;
    }

    @Override
    public void setArguments(@androidx.annotation.Nullable Bundle args) {
        Bundle arguments = getArguments();
        // An existing bundle absorbs the new keys instead of being replaced, so values set earlier
        // through withArgument are kept.
        if (arguments != null) {
            arguments.putAll(args);
        } else {
            super.setArguments(args);
        }
    }

    @Override
    /**
     * This will prevent the old popout from adding multiple times incase something accidentally call [show()] when the dialog is currently visible
     */
    public int show(@NonNull FragmentTransaction transaction, @androidx.annotation.Nullable String tag) {
        if (isAdded() || isVisible() || isRemoving()) {
            return -1;
        }

        return super.show(transaction, tag);
    }

    /**
     * The bundle is created on first use. Returning this allows chained calls, and an int such as
     * an index is autoboxed to Integer.
     */
    public BaseDialog withArgument(String key, Serializable value) {
        Bundle arguments = getArguments();
        if (arguments == null) {
            arguments = new Bundle();
            setArguments(arguments);
        }
        arguments.putSerializable(key, value);
        return this;
    }

    public <T extends Serializable> T getArgument(String key, Class<T> type, T defaultValue) {
        @Nullable T result = null;
        Bundle arguments = getArguments();
        if (arguments != null) {
            // From API 33 the typed getSerializable overload is used; older versions use the
            // untyped call with an unchecked cast. A missing key or an absent bundle yields
            // defaultValue.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                result = arguments.getSerializable(key, type);
            } else {
                result = (T) arguments.getSerializable(key);
            }
        }
        if (result == null) {
            result = defaultValue;
        }
        return result;
    }

    public void applyWindowLayout() {
        Dialog dialog = requireDialog();
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setDimAmount(DIM_AMOUNT);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().getDecorView().setPadding(0, 0, 0, 0);
        int orientation = requireActivity().getRequestedOrientation();
        // Only an exact SCREEN_ORIENTATION_LANDSCAPE request gets the wider margin; every other
        // requested orientation uses the portrait margin.
        int margin = (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
                ? LANDSCAPE_MARGIN_DP
                : PORTRAIT_MARGIN_DP;
        // Example: a 2000 px window at density 2 in landscape gives 2000 - 800 = 1200 px. If
        // dialog_max_width resolves to 1000 px, the smaller value, 1000, becomes the width.
        int maxWidth = (AppUtils.getWindowWidth() - AppUtils.dpToPx(2 * margin));
        int unboundWidth = (int) AppUtils.getDimensionSize(ResourceIds.Drawable2.dialog_max_width);
        int popupWidth = (maxWidth <= unboundWidth) ? maxWidth : unboundWidth;
        dialog.getWindow().setLayout(popupWidth, LayoutParams.WRAP_CONTENT);
    }

    /**
     * transparentBackground only makes the background transparent; the position is not changed
     * here.
     */
    protected void setSizeFromResources(@DimenRes int widthRes, @DimenRes int heightRes, boolean transparentBackground) {
        setWindowSize(getResources().getDimensionPixelSize(widthRes), getResources().getDimensionPixelSize(heightRes), transparentBackground);
    }

    /**
     * Does nothing when no dialog exists yet. Each dimension is clamped to the display, so a 3000
     * px width on a 1080 px wide screen becomes 1080.
     */
    protected void setWindowSize(int width, int height, boolean transparentBackground) {
        final Dialog dialog = getDialog();
        if (dialog != null) {
            Window dialogWindow = dialog.getWindow();
            if (transparentBackground) {
                dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            DisplayMetrics dm = getResources().getDisplayMetrics();
            width = width > dm.widthPixels ? dm.widthPixels : width;
            height = height > dm.heightPixels ? dm.heightPixels : height;
            dialogWindow.setLayout(width, height);
        }
    }

    public void showFromFragment(Fragment fragment) {
        if (fragment == null) {
            return;
        }
        FragmentManager fragmentManager = fragment.getParentFragmentManager();
        if (fragmentManager == null) {
            return;
        }
        // The tag is the class's toString, "class " followed by the full class name, so all
        // instances of one subclass share a tag.
        show(fragmentManager, getClass().toString());
    }

    public void showIfAbsent(Fragment fragment, String tag) {
        if (fragment == null) {
            return;
        }
        FragmentManager fragmentManager = fragment.getParentFragmentManager();
        if (fragmentManager == null) {
            return;
        }
        // A fragment already registered under this tag blocks showing, so only one copy is added.
        Fragment dialog = fragmentManager.findFragmentByTag(tag);
        if (dialog != null) {
            return;
        }
        show(fragmentManager, tag);
    }
}
