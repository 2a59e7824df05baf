/*
 * Builds a popup of metronome controls and forwards user input to a ControlListener instead of
 * applying it here. createPopup inflates the layout and fills the widgets from a TempoSettings and
 * the current tempo. It then attaches listeners, sizes the window and returns it without showing
 * it. The tempo EditText is shared state: the input filter, the leading-dot watcher, setValue, the
 * Done action and the dismiss callback all read or write it, so createPopup must run before
 * setValue. Dismissal by any path reports the field's final text through onPopupDismissed.
 */
package jp.co.draratro.mc.musicpro.ui.view;

import settings.callbacks.ControlListener;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.DimenRes;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentActivity;

import jp.co.draratro.mc.musicpro.ResourceIds;
import jp.co.draratro.mc.musicpro.data.TempoSettings;
import jp.co.draratro.mc.musicpro.setting.CountInMeasure;
import jp.co.draratro.mc.musicpro.setting.OnOffOption2;
import jp.co.draratro.mc.musicpro.setting.OnOffSetting;
import jp.co.draratro.mc.musicpro.setting.TimeSignature;
import jp.co.draratro.mc.musicpro.util.AppUtils;

public class MetronomePopup {
    private PopupWindow popupWindow;
    ControlListener listener;
    Context context;
    /**
     * Assigned only in createPopup and null until then; setValue dereferences it without a check,
     * while updateHint checks its own field.
     */
    private EditText valueField;
    private TextView hintView;

    public MetronomePopup(Context t,ControlListener listener) {
        context=t;
        this.listener = listener;
    }

    private int getDimensionPixelSize(@DimenRes int resId) {
        return AppUtils.getResources().getDimensionPixelSize(resId);
    }

    private int getAvailableWidth() {
        return AppUtils.getWindowWidth();
    }

    /**
     * Dismissing also runs the dismiss listener set in createPopup, so onPopupDismissed is reported
     * before onReset.
     */
    private  void onCloseClick(View v) {
        popupWindow.dismiss();
        listener.onReset();

    }



    /**
     * ACTION_DOWN and ACTION_UP both go to onMinusTouch. Returning false leaves the event
     * unconsumed, so the view still handles its own press and click.
     */
    private boolean onHoldTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP) {
            listener.onMinusTouch(event);
        }
        return false;
    }
    /**
     * ACTION_DOWN and ACTION_UP both go to onPlusTouch. Returning false leaves the event unconsumed.
     */
    private  boolean onTapTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP) {
            listener.onPlusTouch(event);
        }
        return false;
    }

    /**
     * Maps the checked button id to a signature; any id other than the 3/4 and 6/8 buttons,
     * including the 4/4 button, yields FOUR_FOUR.
     */
    private  void onBeatTypeChanged(RadioGroup g, int id) {
        TimeSignature timeSignature;
        if (id == ResourceIds.Layout2.layout_W5) {
            timeSignature = TimeSignature.THREE_FOUR;
        } else if (id == ResourceIds.Layout2.layout_Y5) {
            timeSignature = TimeSignature.SIX_EIGHT;
        } else {
            timeSignature = TimeSignature.FOUR_FOUR;
        }
        listener.onTimeSignatureChanged(timeSignature);
    }

    private   void onFirstSwitchChanged(CompoundButton buttonView, boolean isChecked) {
        listener.onMuteChanged(isChecked);
    }

    private   void onSecondSwitchChanged(CompoundButton buttonView, boolean isChecked) {
        listener.onRepeatChanged(isChecked);
    }

    private void onPopupDismissed(TempoSettings settings) {
        // Runs from the dismiss listener, so it reports whatever text the user left, including a
        // value never confirmed with Done.
        listener.onPopupDismissed(valueField.getText().toString(),valueField.length(),settings);
    }

    public PopupWindow createPopup(TempoSettings settings,FragmentActivity activity,boolean isMetronomeOn,double curTempo) {
        View view = LayoutInflater.from(context).inflate(ResourceIds.Mipmap.mipmap_K1, null);
        valueField=view.findViewById(ResourceIds.Layout2.layout_b6);
        hintView = view.findViewById(ResourceIds.Layout2.layout_e6);
        RadioGroup radioGroup = view.findViewById(ResourceIds.Layout2.layout_V5);
        RadioButton fourFourButton = view.findViewById(ResourceIds.Layout2.layout_X5);
        RadioButton threeFourButton = view.findViewById(ResourceIds.Layout2.layout_W5);
        RadioButton sixEightButton = view.findViewById(ResourceIds.Layout2.layout_Y5);
        SwitchCompat firstSwitch = view.findViewById(ResourceIds.Layout2.layout_g6);
        SwitchCompat secondSwitch = view.findViewById(ResourceIds.Layout2.layout_a);
        final Spinner spinner = view.findViewById(ResourceIds.Layout2.layout_d6);
        SeekBar seekBar = view.findViewById(ResourceIds.Layout2.layout_h6);

        // Both switches and the radio buttons below are set before their listeners are attached,
        // so these initial states are not reported to the listener.
        firstSwitch.setChecked(settings.getTitle().equals(OnOffOption2.ON.getDisplayText()));
        secondSwitch.setChecked(settings.getLabel().equals(OnOffSetting.ON.getDisplayText()));

        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(context, ResourceIds.Mipmap.mipmap_n1,CountInMeasure.getOptions(context));
        arrayAdapter.setDropDownViewResource(ResourceIds.Mipmap.mipmap_m1);
        spinner.setAdapter(arrayAdapter);
        // The stored beats-per-measure is converted to a row index, and false turns off the
        // selection animation.
        spinner.setSelection(CountInMeasure.getPositionOfValue(settings.getBeatsPerMeasure()), false);

        // With maxDecimals 1, at most one digit can be typed after the point; isMetronomeOn is
        // passed through only to onDecimalPointPresent.
        valueField.setFilters(new InputFilter[]{new DecimalInputFilter(1,isMetronomeOn)});
        valueField.addTextChangedListener(new LeadingDotWatcher(valueField));
        // Runs after the filter and watcher are attached, so the initial text passes through both.
        setValue(isMetronomeOn,curTempo);

        valueField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                boolean handled = false;
                // Only the Done action is handled; other actions return false and keep their
                // default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    listener.onBpmEntered(valueField.getText().toString(), valueField.length());
                    // Clearing focus and hiding the keyboard end editing after the value is
                    // reported; returning true consumes the action.
                    valueField.clearFocus();
                    ((InputMethodManager) activity
                            .getSystemService(Context.INPUT_METHOD_SERVICE))
                            .hideSoftInputFromWindow(v.getWindowToken(), 0);
                    handled = true;
                }
                return handled;
            }
        });

        seekBar.setMax(100);
        // Volume is stored as a fraction and shown on a 0 to 100 scale, so 0.75 becomes progress
        // 75; the cast truncates rather than rounds.
        seekBar.setProgress((int) (settings.getVolume() *100));
        TimeSignature beatType = TimeSignature.getBeatType(settings.getBeatTypeKey());
        if (beatType == TimeSignature.THREE_FOUR) {
            threeFourButton.setChecked(true);
        } else if (beatType == TimeSignature.SIX_EIGHT) {
            sixEightButton.setChecked(true);
        } else {
            fourFourButton.setChecked(true);
        }

        view.findViewById(ResourceIds.Layout2.layout_c6).setOnClickListener(this::onCloseClick);
        view.findViewById(ResourceIds.Layout2.layout_Z5).setOnTouchListener(this::onHoldTouch);
        view.findViewById(ResourceIds.Layout2.layout_a6).setOnTouchListener(this::onTapTouch);
        // Attached after the initial check above, so opening the popup does not report a signature
        // change.
        radioGroup.setOnCheckedChangeListener(this::onBeatTypeChanged);
        firstSwitch.setOnCheckedChangeListener(this::onFirstSwitchChanged);
        secondSwitch.setOnCheckedChangeListener(this::onSecondSwitchChanged);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Reports the adapter row position rather than the beats value shown in that row.
                listener.onCountInChanged(position);

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Only the value at the end of a drag is reported, so intermediate progress
                // changes send nothing.
                int userProvidedValue = seekBar.getProgress();
                listener.onVolumeChanged(userProvidedValue);

            }
        });

        popupWindow = new PopupWindow(context);
        popupWindow.setBackgroundDrawable(null);
        popupWindow.setContentView(view);
        popupWindow.setOutsideTouchable(true);
        // Focusable is needed so the EditText can take keyboard input inside the popup.
        popupWindow.setFocusable(true);
        // Measuring with UNSPECIFIED lets the content report its natural height, which becomes the
        // window height.
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int width = getDimensionPixelSize(ResourceIds.Drawable2.drawable_F);
        int availableWidth = getAvailableWidth();
        int dialogViewMargin = getDimensionPixelSize(ResourceIds.Drawable2.drawable_l0);
        int measuredHeight = view.getMeasuredHeight();
        // The preferred width is capped by the window width minus the margin. For example, a
        // preferred 900px with a 60px margin stays 900 on a 1080px window but becomes 660 on a
        // 720px window.
        popupWindow.setWidth(Math.min(width, availableWidth - dialogViewMargin));
        popupWindow.setHeight(measuredHeight);

        // Every dismissal, including the close button, goes through here and reports the current
        // field text with the original settings.
        popupWindow.setOnDismissListener(()->{
            onPopupDismissed(settings);
        });
        // The window is returned unshown; the caller positions and shows it.
        return popupWindow;
    }


    public void updateHint() {
        if (hintView != null) {
            hintView.setText(AppUtils.getFormattedString(ResourceIds.String.string_Z9));
        }
    }

    /**
     * With the metronome on, the full double text is shown, so 120.5 becomes "120.5" and 120
     * becomes "120.0". Otherwise the cast truncates, so 120.5 becomes "120".
     */
    public void setValue(boolean isMetronomeOn, double curTempo) {
        if (isMetronomeOn) {
             valueField.setText(String.valueOf(curTempo));
        } else {
            valueField.setText(String.valueOf((int) curTempo));
        }
    }

    /**
     * Blocks typing past maxDecimals digits after the point, but only when the cursor sits right
     * after the first decimal digit; it never edits the source text, it only rejects it.
     */
    private final class DecimalInputFilter implements InputFilter {
        private final int maxDecimals;
        boolean allowFraction;

        private DecimalInputFilter(int maxDecimals, boolean allowFraction) {
            this.maxDecimals = maxDecimals;
            this.allowFraction=allowFraction;
        }


        @Override
        public CharSequence filter(CharSequence source, int iStart, int iEnd,
                                   Spanned destination, int dStart, int dEnd) {
            int dotPosition = -1;
            int afterFirstDecimal = -1;
            int length = destination.length();
            for (int i = 0; i < length; i++) {
                if (destination.charAt(i) == '.') {
                    dotPosition = i;
                    // Fires on every filtered edit while the field already holds a point, not only
                    // when the point is first typed.
                    listener.onDecimalPointPresent(allowFraction);
                    afterFirstDecimal = i + 2;
                    break;
                }
            }

            // length - dotPosition counts the point and the digits after it. For "120.5" the point
            // is at 3, so 5 - 3 = 2 > 1, and with the cursor at 5 the insert is rejected. A point
            // at index 0 never blocks, because dotPosition must be above 0.
            if (dotPosition > 0 && length - dotPosition > maxDecimals && valueField.getSelectionStart() == afterFirstDecimal) {
                return "";
            }

            // Returning null accepts the source unchanged.
            return null;
        }

    }

    private static final class LeadingDotWatcher implements TextWatcher {
        private EditText editText;

        private LeadingDotWatcher(EditText number) {
            editText = number;
        }

        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            // The nested setText fires onTextChanged again, but the empty text does not start with
            // a point, so the clearing stops after one pass.
            if (editText.getText().toString().startsWith(".")) {
                editText.setText("");
            }
        }
    }
}
