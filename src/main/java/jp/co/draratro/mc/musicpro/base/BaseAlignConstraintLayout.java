/*
 * Pads the layout, on Android 15 and later only, with the navigation-bar and display-cutout insets
 * each time window insets are applied. In landscape the start edge is left and the end edge is
 * right; in portrait they are top and bottom, and the cross edges always take their raw insets.
 * The start edge is skipped when an ancestor BaseAlignConstraintLayout already pads that side. The
 * end edge is padded only when the navigation mode equals ALIGN_AUTO, no ancestor pads that side
 * and the applyBottomInset attribute is on. Insets are returned unconsumed, so nested instances
 * see them too.
 */
package jp.co.draratro.mc.musicpro.base;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import jp.co.draratro.mc.musicpro.ResourceIds;
import jp.co.draratro.mc.musicpro.util.AppUtils;
import jp.co.draratro.mc.musicpro.util.LogUtils;
import jp.co.draratro.mc.musicpro.util.ViewUtil;

/**
 * An extended ConstraintLayout that pads itself for the system bars and the display cutout.
 */

public class BaseAlignConstraintLayout extends ConstraintLayout {

  public static final int ALIGN_AUTO = 0;
  private final static String TAG = "BaseAlignConstraintLayout";
  /**
   * Navigation mode read from ViewUtil in setupWindowInsets; only ALIGN_AUTO allows end-edge
   * padding.
   */
  private int displayMode;
  /**
   * Comes from the applyBottomInset attribute, default true; false keeps the end-edge padding at
   * zero.
   */
  private boolean bottomInsetEnabled = true;

  public BaseAlignConstraintLayout(@NonNull Context context) {
    this(context, null);
  }

  public BaseAlignConstraintLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public BaseAlignConstraintLayout(@NonNull Context context, @Nullable AttributeSet attrs,
      int defStyleAttr) {
    this(context, attrs, defStyleAttr, 0);
  }

  public BaseAlignConstraintLayout(@NonNull Context context, @Nullable AttributeSet attrs,
      int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    TypedArray ta = context.obtainStyledAttributes(attrs,
        ResourceIds.Styleable.BaseAlignConstraintLayout);
    bottomInsetEnabled = ta.getBoolean(
        ResourceIds.Styleable.BaseAlignConstraintLayout_applyBottomInset, true);
    initLayout(context);
  }

  private void initLayout(Context context) {
    setupWindowInsets(context);
  }

  /**
   * Walks up the view tree from parent, passing over views of other types, and reports whether any
   * BaseAlignConstraintLayout ancestor has positive right padding (landscape) or bottom padding
   * (portrait). Reaching a view whose parent is null ends the walk with false.
   */
  private boolean hasRightOrBottomPadding(ViewParent parent, boolean isLandscape) {
    if (parent == null) {
      return false;
    }

    if (parent instanceof BaseAlignConstraintLayout) {
      BaseAlignConstraintLayout viewToCheck = (BaseAlignConstraintLayout) parent;

      // Check for right padding
      if (isLandscape && viewToCheck.getPaddingRight() > 0) {
        return true;
      }

      // Check for bottom padding
      if (!isLandscape && viewToCheck.getPaddingBottom() > 0) {
        return true;
      }

      // Recursively check parent
      return hasRightOrBottomPadding(parent.getParent(), isLandscape);
    } else {
      // If parent is not a BaseAlignConstraintLayout, continue checking its parent
      if (parent.getParent() != null) {
        return hasRightOrBottomPadding(parent.getParent(), isLandscape);
      }
    }
    return false;
  }

  /**
   * Same walk as hasRightOrBottomPadding, but it looks for positive left padding in landscape or
   * top padding in portrait.
   */
  private boolean hasLeftOrTopPadding(ViewParent parent, boolean isLandscape) {
    if (parent == null) {
      return false;
    }

    if (parent instanceof BaseAlignConstraintLayout) {
      BaseAlignConstraintLayout viewToCheck = (BaseAlignConstraintLayout) parent;

      // Check for left padding
      if (isLandscape && viewToCheck.getPaddingLeft() > 0) {
        return true;
      }

      // Check for top padding
      if (!isLandscape && viewToCheck.getPaddingTop() > 0) {
        return true;
      }

      // Recursively check parent
      return hasLeftOrTopPadding(parent.getParent(), isLandscape);
    } else {
      // If parent is not a BaseAlignConstraintLayout, continue checking its parent
      if (parent.getParent() != null) {
        return hasLeftOrTopPadding(parent.getParent(), isLandscape);
      }
    }
    return false;
  }

  private WindowInsetsCompat onApplyInsets(final Context context, final View v,
      final WindowInsetsCompat paramWindowInsetsCompat) {
    // Asking for both types at once gives each side the larger of the navigation-bar and cutout
    // insets.
    final Insets insetsEdge = paramWindowInsetsCompat.getInsets(
        WindowInsetsCompat.Type.navigationBars() | WindowInsetsCompat.Type.displayCutout());

    final boolean isLandscape = AppUtils.isLandscapeContext(context);
    final boolean startPaddingAlreadyApplied = hasRightOrBottomPadding(getParent(), isLandscape);
    final boolean topPaddingAlreadyApplied = hasLeftOrTopPadding(getParent(), isLandscape);
    // Example, portrait with a top inset of 80: with no padded ancestor startInset is 80; if an
    // enclosing instance already has top padding it becomes 0, so the inset is not applied twice.
    int startInset = topPaddingAlreadyApplied ? 0 : isLandscape ? insetsEdge.left : insetsEdge.top;
    int endInset = isLandscape ? insetsEdge.right : insetsEdge.bottom;
    int bottomInset = 0;
    // Example, portrait with a bottom inset of 48: bottomInset is 48 only if displayMode is
    // ALIGN_AUTO, no ancestor has bottom padding and applyBottomInset is true; otherwise the
    // bottom padding is 0.
    if (displayMode == ALIGN_AUTO && !startPaddingAlreadyApplied && bottomInsetEnabled) {
      bottomInset = endInset;
    }

    LogUtils.debugWithTag(TAG, "top=" + startInset + "bottom=" + bottomInset);
    if (isLandscape) {
      // setPadding takes left, top, right, bottom: in landscape the start inset goes left and the
      // end-edge value goes right, while top and bottom take the raw insets.
      setPadding(startInset, insetsEdge.top, bottomInset, insetsEdge.bottom);
    } else {
      setPadding(insetsEdge.left, startInset, insetsEdge.right, bottomInset);
    }
    // Returning the insets unconsumed lets child views, including nested instances, receive them
    // as well.
    return paramWindowInsetsCompat;
  }

  /**
   * Re-reads the navigation mode and re-registers the insets listener; the padding changes when
   * insets are next dispatched to this view.
   */
  public void refresh(boolean includeChildren) {
    initLayout(getContext());
  }

  public void setupWindowInsets(Context context) {
    // Below Android 15 no listener is set, so this class adds no inset padding there.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
      displayMode = ViewUtil.getNavigationMode(context);
      // The listener replaces any earlier one on this view, so calling this again does not stack
      // listeners.
      ViewCompat.setOnApplyWindowInsetsListener(this, (view, insets) -> onApplyInsets(context, view, insets));
    }
  }
}
