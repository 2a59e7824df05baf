/*
 * Adjusts what screen readers announce for seek bars, toggles and check boxes, and moves focus on
 * request. Each binding installs an AccessibilityDelegateCompat on the view, which replaces any
 * delegate set on it before. The delegates react to focus and click events by passing text to
 * announce, which drops empty text. requestFocusDelayed schedules requestFocusNow on the view's
 * message queue.
 */
package jp.co.draratro.mc.musicpro.util.talkback;

import android.text.TextUtils;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import jp.co.draratro.mc.musicpro.util.AppUtils;
import jp.co.draratro.mc.musicpro.util.LogUtils;

public class AccessibilityHelper {

    /**
     * Milliseconds that requestFocusDelayed waits through postDelayed before it moves focus.
     */
    public static final int DELAY_MS = 200;

    /**
     * The text view's text is read when the seek bar gains accessibility focus, not when the
     * binding is made. Making the text view an assertive live region has its later text changes
     * spoken.
     */
    public static void bindSeekBarAccessibility(SeekBar seekBar, TextView textView) {
        if (seekBar == null || textView == null) {
            return;
        }
        ViewCompat.setAccessibilityDelegate(seekBar, new AccessibilityDelegateCompat() {
            @Override
            public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
                LogUtils.debug("talk-onInitializeAccessibilityEvent" + event);
                if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED) {
                    ViewCompat.setStateDescription(host, textView.getText().toString());
                }
                // The default event population still runs for every event type, including the
                // focus event handled above.
                super.onInitializeAccessibilityEvent(host, event);
            }
        });
        textView.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_ASSERTIVE);
    }

    public static void requestFocusDelayed(View view) {
        if (view == null) {
            return;
        }
        // A null view is ignored. Otherwise focus moves DELAY_MS (200 ms) later on the view's own
        // thread.
        view.postDelayed(() -> requestFocusNow(view), DELAY_MS);
    }

    /**
     * Announces the primary text when the view gains accessibility focus and the secondary text
     * when it is clicked. Subclasses can override the getters to compute the text at event time.
     * Empty strings announce nothing, because announce skips them.
     */
    public static class LabelledDelegate extends AccessibilityDelegateCompat {

        public String primaryText;
        public String secondaryText;

        public String getSecondaryText() {
            return secondaryText;
        }

        public String getPrimaryText() {
            return primaryText;
        }

        public LabelledDelegate(String primaryText, String secondaryText) {
            this.primaryText = primaryText;
            this.secondaryText = secondaryText;
        }

        @Override
        public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
            LogUtils.debug("talk-onInitializeAccessibilityEvent33" + event);
            switch (event.getEventType()) {
                case AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED:
                    announce(host, getPrimaryText());
                    break;
                case AccessibilityEvent.TYPE_VIEW_CLICKED:
                    announce(host, getSecondaryText());
                    break;
                // Content-changed and focus-cleared events return without the default population
                // from super.
                case AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED:
                case AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED:
                    break;
                default:
                    super.onInitializeAccessibilityEvent(host, event);
                    break;
            }
        }
    }

    /**
     * Presents the toggle as a plain, non-checkable button whose content description follows the
     * checked state. A click announces the description for the new state.
     */
    public static void bindToggleDescription(CompoundButton toggleView, final String checkedDescription, final String uncheckedDescription) {
        ViewCompat.setAccessibilityDelegate(toggleView,
                new AccessibilityDelegateCompat() {

                    @Override
                    public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
                        super.onInitializeAccessibilityEvent(host, event);
                        if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_CLICKED) {
                            if (toggleView.isChecked()) {
                                announce(toggleView, checkedDescription);
                            } else {
                                announce(toggleView, uncheckedDescription);
                            }
                        }
                    }

                    @Override
                    public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                        super.onInitializeAccessibilityNodeInfo(host, info);
                        info.setClassName(Button.class.getName());
                        info.setCheckable(false);
                        // The state description is cleared so that the checked state is not spoken
                        // in addition to the content description.
                        ViewCompat.setStateDescription(toggleView, "");

                        // The content description is set again each time node info is built, so it
                        // matches the current checked state.
                        if (toggleView.isChecked()) {
                            toggleView.setContentDescription(checkedDescription);
                        } else {
                            toggleView.setContentDescription(uncheckedDescription);
                        }
                    }
                });
    }

    public static void bindCheckBoxDescription(CheckBox checkBox, final int checkedResId, final int uncheckedResId) {
        // The secondary text is "", so clicks announce nothing. The primary text is resolved from
        // the current checked state at each focus event.
        ViewCompat.setAccessibilityDelegate(checkBox,
                new LabelledDelegate("", "") {
                    @Override
                    public String getPrimaryText() {
                        if (checkBox.isChecked()) {
                            return AppUtils.getFormattedString(checkedResId);
                        } else {
                            return AppUtils.getFormattedString(uncheckedResId);
                        }
                    }
                });
    }

    private static void requestFocusNow(View view) {
        // The view is made focusable first, because requestFocus does not give focus to a view
        // that is not focusable.
        view.setFocusableInTouchMode(true);
        view.setFocusable(true);
        view.requestFocus();
    }

    public static void announceResource(View view, int resId) {
        // A negative resource id is ignored. Any other id is resolved through AppUtils and then
        // announced.
        if (resId < 0) {
            return;
        }
        announce(view, AppUtils.getFormattedString(resId));
    }

    public static void announce(View view, String text) {
        // TextUtils.isEmpty treats both null and "" as empty, so neither is announced.
        if (TextUtils.isEmpty(text)) {
            return;
        }

        LogUtils.debug("talk+" + text);
        view.announceForAccessibility(text);
    }

}
