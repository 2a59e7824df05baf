/*
 * Static view helpers for toasts, synthetic touch gestures, navigation-bar insets, drawable and
 * text sizing, layout-parameter edits, right-to-left mirroring and fade-in gradient backgrounds.
 * Two pieces of static state are shared. The current toast is cancelled and replaced by each new
 * toast call, and the last touch point is written by setLastTouchPoint and read by its getters.
 * performLongPress posts its second event through dispatchTouchEvent. applyInsetsPadding reads the
 * navigation mode once and hands it to applyInsetsToLayout on every insets pass.
 */
package jp.co.draratro.mc.musicpro.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Layout;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.Locale;
import java.util.regex.Pattern;

import jp.co.draratro.mc.musicpro.MusicProApp;
import jp.co.draratro.mc.musicpro.ResourceIds;

/**
 * Util for viewing.
 */
public class ViewUtil
{
    /**
     * 180 degree
     */
    public static final float ROTATION_180 = 180.f;

    /**
     * Only the most recent toast is kept, so the next call can cancel it.
     */
    private static Toast toast;
    /**
     * Index 0 is x and index 1 is y; both read 0 until setLastTouchPoint runs.
     */
    private static final float[] lastTouchPoint = { 0, 0 };

    public static void showShortToastRes(Context context, int resId)
    {
        showToastInternal(context, resId, null, Toast.LENGTH_SHORT);
    }

    /**
     * A resId of -1 means use msg; any other resId wins and msg is ignored. With -1 and an empty
     * or null msg, the earlier toast is still cancelled and nothing new is shown.
     */
    private static void showToastInternal(Context context, int resId, String msg, int duration)
    {
        // Cancelling first makes rapid calls replace the visible toast instead of queueing behind
        // it.
        if (toast != null) {
            toast.cancel();
        }

        if (resId != -1) {
            toast = Toast.makeText(context, resId, duration);
        }
        else if (!TextUtils.isEmpty(msg)) {
            toast = Toast.makeText(context, msg, duration);
        }
        else {
            toast = null;
            return;
        }
        toast.show();
    }

    public static void showShortToastText(Context context, String msg)
    {
        showToastInternal(context, -1, msg, Toast.LENGTH_SHORT);
    }

    public static void showLongToastRes(Context context, int resId)
    {
        showToastInternal(context, resId, null, Toast.LENGTH_LONG);
    }

    public static void showLongToastText(Context context, String msg)
    {
        showToastInternal(context, -1, msg, Toast.LENGTH_LONG);
    }

    public static void performLongPress(View view, int actionUpEvent)
    {
        if (view == null) {
            return;
        }
        // The coordinates are the view's center in its own coordinate space, which is what
        // dispatchTouchEvent expects.
        float centerX = (float) view.getWidth() / 2;
        float centerY = (float) view.getHeight() / 2;
        long time = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, centerX, centerY, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        // The follow-up event is posted after half the long-press timeout, using integer division;
        // a 500 ms timeout gives 250 ms.
        view.postDelayed(() -> dispatchTouchEvent(view, actionUpEvent),
                ViewConfiguration.getLongPressTimeout() / 2);
    }

    public static void applyInsetsPadding(Activity activity, ConstraintLayout layout)
    {
        // Runs only on API 35 (VANILLA_ICE_CREAM) and above. The mode is read once here and
        // captured by the listener, so a later change of navigation mode is not seen by it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            int type = ViewUtil.getNavigationMode(activity);
            // 适配异形屏以及边到边
            Window win = activity.getWindow();
            if (win == null) {
                return;
            }
            ViewCompat.setOnApplyWindowInsetsListener(win.getDecorView(),
                    (v, insets) -> ViewUtil.applyInsetsToLayout(activity, type, layout, v, insets));
        }
    }

    public static Drawable getMirroredDrawable(int id)
    {
        Drawable drawable = ContextCompat.getDrawable(MusicProApp.getAppContext(), id);

        if (drawable != null) {
            // Bounds are set to the minimum size so the drawable can go straight to
            // setCompoundDrawables, which draws using existing bounds. Auto-mirroring flips the
            // drawable in right-to-left layouts.
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            drawable.setAutoMirrored(true);
        }

        return drawable;
    }

    public static Drawable getDefaultDrawable()
    {
        return ViewUtil.getMirroredDrawable(ResourceIds.Fraction.default_drawable);
    }

    public static float getLastTouchX()
    {
        return lastTouchPoint[0];
    }

    public static float getLastTouchY()
    {
        return lastTouchPoint[1];
    }

    public static int getVisibleLineCount(TextView textView)
    {
        if (textView == null) {
            return 1;
        }
        Layout layout = textView.getLayout();
        if (layout == null) {
            return 1;
        }
        // Integer math: content height over average line height. With measured height 200 and
        // padding 20 the content is 180; a layout 300 tall over 5 lines gives 60 per line; 180 /
        // 60 = 3 lines.
        return (textView.getMeasuredHeight() - textView.getPaddingBottom() - textView.getPaddingTop()) /
                (layout.getHeight() / textView.getLineCount());
    }

    // 获得导航模式
    public static int getNavigationMode(Context context)
    {
        try {
            // Reads the system's secure navigation_mode setting. If the setting is absent, the
            // exception is logged and 0 is returned, the value applyInsetsToLayout treats as
            // 3-button navigation.
            return Settings.Secure.getInt(context.getContentResolver(), "navigation_mode");
        }
        catch (Exception e) {
            LogUtils.debugWithTag("navigation", e.getMessage());
        }
        return 0;
    }

    public static int getAvailableHeight(boolean precountingWindowConfig)
    {
        Resources res = MusicProApp.getAppContext().getResources();
        // A window width of 1080 minus a reserved_width of 200 gives 880, or 780 when the flag
        // also subtracts an extra_reserved_width of 100.
        return AppUtils.getWindowWidth() -
                res.getDimensionPixelSize(ResourceIds.Drawable2.reserved_width) -
                (precountingWindowConfig ? res.getDimensionPixelSize(ResourceIds.Drawable2.extra_reserved_width) : 0);
    }

    public static boolean isBlank(String value)
    {
        // The whole string must match, so "" and "   " are true but a tab or newline makes it
        // false; value must not be null.
        return Pattern.compile("[ ]*").matcher(value).matches();
    }

    public static boolean isTextOverflowing(TextView textView)
    {
        if (textView == null) {
            return false;
        }
        Layout layout = textView.getLayout();
        if (layout == null) {
            return false;
        }
        int visibleLines = textView.getMeasuredHeight();
        int padding = textView.getPaddingBottom() + textView.getPaddingTop();
        // Compares the full text height with the content area: layout 300, measured 200 and
        // padding 20 give 300 > 180, so true. A missing view, or a layout not yet built, gives
        // false.
        return layout.getHeight() > (visibleLines - padding);
    }

    public static boolean isRtl()
    {
        // Based on the default locale only, not on any view's resolved layout direction.
        return View.LAYOUT_DIRECTION_RTL == TextUtils.getLayoutDirectionFromLocale(Locale.getDefault());
    }

    public static boolean isScrolledToBottom(ScrollView scrollView)
    {
        int childCount = scrollView.getChildCount();
        if (childCount <= 0) {
            return true;
        }

        View childView = scrollView.getChildAt(scrollView.getChildCount() - 1);
        // The last child's bottom minus the viewport's bottom edge in scrolled coordinates: child
        // bottom 1500, height 800 and scrollY 700 give 0, which counts as the bottom.
        int diff = (childView.getBottom() - (scrollView.getHeight() + scrollView.getScrollY()));
        return diff <= 0;
    }

    private static void dispatchTouchEvent(View view, int actionEvent)
    {
        float centerX = (float) view.getWidth() / 2;
        float centerY = (float) view.getHeight() / 2;
        long time = SystemClock.uptimeMillis();
        // Uses the same center point as the ACTION_DOWN, so the pair does not read as a drag.
        MotionEvent event = MotionEvent.obtain(time, time, actionEvent, centerX, centerY, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static WindowInsetsCompat applyInsetsToLayout(
            Activity activity, int type, ConstraintLayout layout,
            View v, WindowInsetsCompat insets)
    {
        // Only navigation-bar insets are applied, and only when the mode is 0; other modes keep
        // the layout's existing padding. The insets are returned unconsumed so child views still
        // receive them.
        Insets inset = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
        boolean landScape = AppUtils.isLandscapeContext(activity);
        // navigation_mode 0: 3-button navigation
        if (type == 0) {
            if (landScape) {
                layout.setPadding(inset.left, inset.top, inset.right, inset.bottom);
            }
            else {
                layout.setPadding(inset.left, inset.top, inset.right, inset.bottom);
            }
        }
        return insets;
    }

    public static void setLastTouchPoint(float x, float y)
    {
        ViewUtil.lastTouchPoint[0] = x;
        ViewUtil.lastTouchPoint[1] = y;
    }

    public static void setEndMarginRes(Context context, View view, int resId)
    {
        if (context == null || view == null) {
            return;
        }
        // The view's params must be MarginLayoutParams. setLayoutParams is called again because
        // editing the params alone does not request a new layout.
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        layoutParams.setMarginEnd(context.getResources().getDimensionPixelSize(resId));
        view.setLayoutParams(layoutParams);
    }

    public static void setViewHeight(View view, int height)
    {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        // A view with no params yet gets WRAP_CONTENT params so the height can still be stored;
        // the value is in pixels.
        if (layoutParams == null) {
            layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        layoutParams.height = height;
        view.setLayoutParams(layoutParams);
    }

    /**
     * Sets the text size of a text view to the given dimension, in pixels. Views without text,
     * such as image buttons, are left as they are.
     */
    public static void setTextSize(Context context, View view, int dimenResId)
    {
        // getDimension already returns pixels, so the PX unit stops setTextSize from scaling the
        // value again as sp.
        if (view instanceof TextView) {
            ((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    context.getResources().getDimension(dimenResId));
        }
    }

    /**
     * Scales the compound drawables of a text view to the given dimension, keeping each
     * drawable's aspect ratio.
     */
    public static void setDrawableSize(Context context, View view, int dimenResId)
    {
        if (!(view instanceof TextView)) {
            return;
        }
        TextView textView = (TextView) view;
        int size = context.getResources().getDimensionPixelSize(dimenResId);
        Drawable[] drawables = textView.getCompoundDrawablesRelative();
        for (Drawable drawable : drawables) {
            if (drawable != null && drawable.getIntrinsicHeight() > 0) {
                // Multiplies before dividing to keep integer precision: size 48 with a 24 by 12
                // drawable gives width 96. Drawables with no intrinsic height, such as those
                // reporting -1, keep their bounds.
                int width = size * drawable.getIntrinsicWidth() / drawable.getIntrinsicHeight();
                drawable.setBounds(0, 0, width, size);
            }
        }
        // Re-setting the drawables makes the view pick up the new bounds; the array order is
        // start, top, end, bottom.
        textView.setCompoundDrawablesRelative(drawables[0], drawables[1], drawables[2], drawables[3]);
    }

    public static void setViewWidth(View view, int width)
    {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        layoutParams.width = width;
        view.setLayoutParams(layoutParams);
    }

    public static void mirrorProgressBar(ProgressBar bar)
    {
        if (isRtl() && bar != null) {
            // A 180-degree rotation makes the bar fill from the right in right-to-left locales.
            bar.setRotation(ROTATION_180);
        }
    }

    public static void mirrorImageButton(View image)
    {
        if (!isRtl()) {
            return;
        }
        if (image instanceof ImageButton) {
            ImageButton btn = (ImageButton) image;
            // The button's params must be FrameLayout.LayoutParams. END resolves to the left edge
            // in right-to-left layout, and the assignment replaces any earlier gravity.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) btn.getLayoutParams();
            params.gravity = Gravity.BOTTOM | Gravity.END;
            btn.setLayoutParams(params);
        }
    }

    public static void setGradientBackgroundTopBottom(View view, int colorId)
    {
        if (view == null) {
            return;
        }
        int color = view.getResources().getColor(colorId, view.getContext().getTheme());
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        // Fading from the same color at zero alpha, rather than from fully transparent black,
        // keeps the middle of the gradient from darkening; endColor keeps the resource color's own
        // alpha.
        int startColor = Color.argb(0, red, green, blue);
        int endColor = color;
        //set orientation
        GradientDrawable.Orientation ori = GradientDrawable.Orientation.TOP_BOTTOM;
        GradientDrawable gd = new GradientDrawable(ori, new int[] {startColor, endColor});
        gd.setShape(GradientDrawable.RECTANGLE);
        view.setBackground(gd);
    }

    public static void setGradientBackgroundStartEnd(View view, int colorId)
    {
        if (view == null) {
            return;
        }
        int color = view.getResources().getColor(colorId, view.getContext().getTheme());
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        int startColor = Color.argb(0, red, green, blue);
        int endColor = color;
        //set orientation
        GradientDrawable.Orientation ori;
        // The transparent end always sits on the start side: the left in left-to-right layouts and
        // the right in right-to-left layouts.
        if (isRtl()) {
            ori = GradientDrawable.Orientation.RIGHT_LEFT;
        }
        else {
            ori = GradientDrawable.Orientation.LEFT_RIGHT;
        }
        GradientDrawable gd = new GradientDrawable(ori, new int[] {startColor, endColor});
        gd.setShape(GradientDrawable.RECTANGLE);
        gd.setCornerRadius(AppUtils.getDimensionSize(ResourceIds.Drawable2.gradient_corner_radius));
        view.setBackground(gd);
    }

    public static void mirrorSeekBar(SeekBar seekBar)
    {
        if (isRtl() && seekBar != null) {
            seekBar.setRotation(ROTATION_180);
        }
    }

    public static void setStartMarginRes(Context context, View view, int resId)
    {
        if (context == null || view == null) {
            return;
        }
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        layoutParams.setMarginStart(context.getResources().getDimensionPixelSize(resId));
        view.setLayoutParams(layoutParams);
    }

    public static void setViewWidthIfChanged(View view, int width)
    {
        // 首次会执行
        if (view.getWidth() == width) {
            return;
        }

        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp == null) {
            lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        lp.width = width;
        view.setLayoutParams(lp);
    }
}
