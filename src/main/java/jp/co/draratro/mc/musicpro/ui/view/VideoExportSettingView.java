/*
 * Builds an export settings panel with an enable check box that shows or hides a details section,
 * a gain slider, a release-time control, and two time seek bars. The release time comes from a
 * preset dropdown or from step buttons, where a tap moves it by one and a long press ramps it
 * through Repeater. A VocalParams object holds the shared state and must be given through
 * setExportParameter before gain or release edits, because those edits write into it. Each such
 * edit is reported to the SettingListener with a persist flag, and is also sent to CompManager
 * while export is enabled.
 */
package jp.co.draratro.mc.musicpro.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.constraintlayout.widget.ConstraintLayout;

import jp.co.draratro.mc.musicpro.audio.local.comp.CompManager;
import jp.co.draratro.mc.musicpro.data.ImageGrid;
import jp.co.draratro.mc.musicpro.data.VocalParams;
import jp.co.draratro.mc.musicpro.ResourceIds;
import jp.co.draratro.mc.musicpro.ui.waveform.WaveformLayout;
import jp.co.draratro.mc.musicpro.ui.waveform.controller.TrimWaveformController;
import jp.co.draratro.mc.musicpro.util.DecibelConverter;
import jp.co.draratro.mc.musicpro.util.AppUtils;

public class VideoExportSettingView extends ConstraintLayout {
    private SettingListener listener;
    private CheckBox enableCheckBox;
    private LinearLayout detailsLayout;
    private TextView gainValueText;
    private SeekBar gainSeekBar;
    private Button presetButton;
    private TransImageButton decreaseButton;
    private EditText valueInput;
    private TransImageButton increaseButton;
    private TextView currentTimeText;
    private AppCompatSeekBar rangeStartSeekBar;
    private AppCompatSeekBar rangeEndSeekBar;
    private TextView totalTimeText;
    private String[] presetNames;
    private VocalParams exportParameter;
    private WaveformLayout.SeekbarListener seekbarListener;
    /**
     * Last committed gain slider position, set on drag end or by setExportParameter; live drag
     * positions reach the parameter and listener but not this field.
     */
    private int gainProgress = 105;
    /**
     * Release time in use: a RELEASE_TIME_OPTIONS entry, or customReleaseMs when the last (custom)
     * preset is selected.
     */
    private float compressorReleaseMs = ExportSettingView.RELEASE_TIME_OPTIONS[0];
    /**
     * Most recent custom release time, kept so that choosing the last preset again restores it.
     */
    private float customReleaseMs = compressorReleaseMs;
    /**
     * Only its column count is read, as the offset between video positions and seek bar progress;
     * null means no offset.
     */
    private ImageGrid videoData;
    /**
     * Shared with Repeater: set on long press, cleared on finger up or cancel, and checked on
     * every repeat tick.
     */
    private boolean repeating = false;

    // Accessors used by Repeater.
    static float getCompressorReleaseMs ( VideoExportSettingView view ) {
        return view.compressorReleaseMs;
    }

    static boolean isRepeating ( VideoExportSettingView view ) {
        return view.repeating;
    }

    /**
     * Repeater passes notify false while ramping and true once when it stops.
     */
    static void setReleaseMsAndApply ( VideoExportSettingView view , float value , boolean notify ) {
        view.setCompressorReleaseMs(value, notify);
    }

    /**
     * Clamps into the custom range and then switches to the custom preset. For example, a value
     * above MAX_CUSTOM_RELEASE_MS becomes that maximum. The switch writes the last preset index as
     * hop size and stores the value in the gain field.
     */
    private void setCompressorReleaseMs ( float value , boolean notify ) {
        if ( value < ExportSettingView.MIN_CUSTOM_RELEASE_MS )
            value = ExportSettingView.MIN_CUSTOM_RELEASE_MS;
        if ( value > ExportSettingView.MAX_CUSTOM_RELEASE_MS )
            value = ExportSettingView.MAX_CUSTOM_RELEASE_MS;

        customReleaseMs = value;
        // Disables the step button whose bound has been reached, which also stops a running
        // Repeater at that edge.
        decreaseButton.setEnabled(value > ExportSettingView.MIN_CUSTOM_RELEASE_MS);
        increaseButton.setEnabled(value < ExportSettingView.MAX_CUSTOM_RELEASE_MS);

        compressorReleaseMs = value;
        exportParameter.setHopSize(ExportSettingView.RELEASE_TIME_OPTIONS.length - 1);
        exportParameter.setGain(compressorReleaseMs);

        valueInput.setText(formatReleaseMs(value));
        presetButton.setText(presetNames[ExportSettingView.RELEASE_TIME_OPTIONS.length - 1]);

        // Re-applies the committed gain so the new release time reaches CompManager and the
        // listener in one pass.
        applyGainProgress(gainProgress, notify);
    }

    /**
     * Truncates toward zero, so 12.7 shows as 12.
     */
    private String formatReleaseMs ( float value ) {
        return String.valueOf((int) value);
    }

    /**
     * Pushes to CompManager only while export is enabled, converting the slider position to
     * decibels and subtracting GAIN_OFFSET_DB. The position is still stored as frame size, and the
     * listener is still notified, when export is off.
     */
    private void applyGainProgress ( int progress , boolean notify ) {
        if ( isExportEnabled() ) {
            float norm = DecibelConverter.toDecibels(progress);
            float correctiveAttack = norm - ExportSettingView.GAIN_OFFSET_DB;
            CompManager.getInstance().updateParams(-2, -1, correctiveAttack, compressorReleaseMs);
        }
        exportParameter.setFrameSize(progress);

        if ( listener != null )
            listener.onSettingChanged(exportParameter, notify);
    }

    public VideoExportSettingView(@NonNull Context context) {
        this(context, null);
    }

    public VideoExportSettingView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoExportSettingView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    /**
     * Each step button gets three handlers: a tap steps by one, a long press starts a Repeater
     * ramp, and the touch listener ends the ramp and toggles dimming.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setupRepeatButton ( TransImageButton button , boolean increase ) {
        int sign = increase ? 1 : -1;
        button.setOnClickListener(v -> onStepClick(sign, v));
        button.setOnLongClickListener(v -> onRepeatLongClick(button, sign, v));
        button.setOnTouchListener((v, e) -> onRepeatTouch(v, e));
    }

    private void onStepClick ( int sign , View v ) {
        // Steps from the release time in use, so with a preset selected the new custom value
        // starts from that preset's time.
        setCompressorReleaseMs(compressorReleaseMs + sign, true);
    }

    private boolean onRepeatLongClick ( TransImageButton button , int sign , View v ) {
        // Set before posting, so the first Repeater tick already sees it true; returning true
        // consumes the long press so the tap handler does not also fire.
        repeating = true;
        long startTime = System.currentTimeMillis();
        button.post(new Repeater(this, button, startTime, 0.2f, sign));
        return true;
    }

    private boolean onRepeatTouch ( View v , MotionEvent e ) {
        // Returns false so the button's own click and long-click detection still see every event;
        // clearing repeating makes the next Repeater tick do the final persisting update.
        if ( e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL ) {
            repeating = false;
            AppUtils.setDimmed(v, false);
        }
        if ( e.getAction() == MotionEvent.ACTION_DOWN )
            AppUtils.setDimmed(v, true);
        return false;
    }
    private void onEnableChanged ( CompoundButton b , boolean checked ) {
        // Only toggles visibility; the export parameter is not touched.
        detailsLayout.setVisibility(checked ? View.VISIBLE : View.GONE);
    }

    private void onPresetClick ( View v ) {
        showPresetPopup(presetButton, presetNames);
    }

    private void onPresetItemClick ( PopupWindow window , Button button , String[] names , AdapterView<?> parent , View view , int position , long id ) {
        window.dismiss();
        button.setText(names[position]);
        // Only the release preset button changes release state; any other button would just get
        // the chosen label.
        if ( button.getId() == ResourceIds.Layout2.release_preset_button ) {
            // The position becomes the hop size, so position 0 makes isExportEnabled false;
            // updateControls then shows "-" and disables both step buttons.
            exportParameter.setHopSize(position);
            if ( position != ExportSettingView.RELEASE_TIME_OPTIONS.length - 1 ) {
                compressorReleaseMs = ExportSettingView.RELEASE_TIME_OPTIONS[position];
            }
            else {
                // The last position is the custom entry: restore the remembered custom time and
                // write it to the gain field.
                compressorReleaseMs = customReleaseMs;
                exportParameter.setGain(compressorReleaseMs);
            }
            applyGainProgress(gainProgress, true);
            updateControls();
        }
        // Runs whether or not the id matched; applyGainProgress above has already notified once
        // with persist true.
        notifyListener();
    }

    private static boolean onPopupTouch ( View v , MotionEvent event ) {
        // Returning false leaves the event to the popup's own handling; an outside touch only
        // marks the next touch to be blocked through AppUtils.
        if ( event.getAction() == MotionEvent.ACTION_OUTSIDE )
            AppUtils.setNextTouchBlocked(true);
        return false;
    }

    private void notifyListener () {
        if ( listener != null ) listener.onSettingChanged(exportParameter, true);
    }

    /**
     * Shows "-" and disables both step buttons when export is off. When export is on, both buttons
     * are enabled without checking the bounds; setCompressorReleaseMs enforces the bounds on the
     * next step.
     */
    private void updateControls () {
        if ( isExportEnabled() )
            valueInput.setText(formatReleaseMs(compressorReleaseMs));
        else
            valueInput.setText("-");

        decreaseButton.setEnabled(isExportEnabled());
        increaseButton.setEnabled(isExportEnabled());
    }

    /**
     * Show preset options dropdown.
     */
    @SuppressLint("InflateParams")
    private void showPresetPopup ( Button button , String[] presets ) {
        View popupView = LayoutInflater.from(getContext()).inflate(ResourceIds.Mipmap.preset_popup, null);
        PopupWindow popup = new PopupWindow(getContext());
        ListView listView = popupView.findViewById(ResourceIds.Layout2.preset_popup_list);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), ResourceIds.Mipmap.preset_popup_item, presets);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> onPresetItemClick(popup, button, presets, parent, view, position, id));

        popup.setBackgroundDrawable(null);
        popup.setOutsideTouchable(true);
        popup.setFocusable(false);

        int itemHeight = getResources().getDimensionPixelSize(ResourceIds.Drawable2.popup_item_height);
        int verticalOffset = getResources().getDimensionPixelSize(ResourceIds.Drawable2.popup_vertical_offset);
        popup.setWidth(button.getWidth() + AppUtils.getDimensionSizeRes(ResourceIds.Drawable2.popup_extra_width));
        // Height fits every item with no scroll room: 4 presets at 100 px give 400 px.
        popup.setHeight(presets.length * itemHeight);
        popup.setContentView(popupView);

        int[] location = new int[2];
        button.getLocationInWindow(location);

        // Opens upward when the list, one extra item and the offset would pass the window bottom.
        // Example: button y 1600, items 100 px, 4 presets, offset 20, window 2000. Then
        // 1600+500+20=2120 exceeds 2000, so y=1600+20-300=1320.
        if ( location[1] + (presets.length + 1) * itemHeight + verticalOffset > AppUtils.getWindowHeight() ) {
            int y = location[1] + verticalOffset - itemHeight * (presets.length - 1);
            popup.showAtLocation(button, Gravity.NO_GRAVITY, location[0], y);
        }
        else {
            popup.showAsDropDown(button, 0, verticalOffset);
        }
        // Attached after showing; the interceptor only observes touches and never consumes them.
        popup.setTouchInterceptor((v, event) -> onPopupTouch(v, event));
    }

    /**
     * Seek bars run in positions minus the column count: with 500 columns, position 1500 puts both
     * bars at 1000, and without videoData nothing is subtracted.
     */
    public void setPlaybackPosition ( int videoPositionMs ) {
        int actualPosition = videoPositionMs - (videoData != null ? videoData.getColumns() : 0);
        currentTimeText.setText(TrimWaveformController.formatTime(actualPosition));
        rangeEndSeekBar.setProgress(actualPosition);
        rangeStartSeekBar.setProgress(actualPosition);
    }

    /**
     * gridData must be non-null; videoPosition is used as given, with no column offset subtracted.
     */
    public void bindVideoData ( int videoPosition , ImageGrid gridData ) {
        int columns = gridData.getColumns();
        // Duration is rows minus columns: 3500 rows and 500 columns give 3000.
        int videoDuration = gridData.getRows() - columns;

        gainValueText.setText(DecibelConverter.toLabel(gainProgress));
        totalTimeText.setText(TrimWaveformController.formatTime(videoDuration));
        currentTimeText.setText(TrimWaveformController.formatTime(videoPosition));

        rangeEndSeekBar.setMax(videoDuration);
        rangeEndSeekBar.setProgress(videoPosition);

        rangeStartSeekBar.setMax(videoDuration);
        rangeStartSeekBar.setProgress(videoPosition);

        // Unchecking hides the details section through onEnableChanged when the state actually
        // changes.
        enableCheckBox.setChecked(false);
    }

    public void initViews ( Context context ) {
        // Inflates into this layout, so the lookups below search its children; all fields are
        // assigned before any listener set here can run.
        LayoutInflater.from(context).inflate(ResourceIds.Mipmap.video_export_setting, this);

        enableCheckBox = findViewById(ResourceIds.Layout2.enable_check_box);
        detailsLayout = findViewById(ResourceIds.Layout2.details_layout);
        gainValueText = findViewById(ResourceIds.Layout2.gain_value_text);
        gainSeekBar = findViewById(ResourceIds.Layout2.gain_seek_bar);

        presetButton = findViewById(ResourceIds.Layout2.release_preset_button);
        TextView valueText = findViewById(ResourceIds.Layout2.release_range_text);
        valueInput = findViewById(ResourceIds.Layout2.release_value_input);
        decreaseButton = findViewById(ResourceIds.Layout2.release_decrease_button);
        increaseButton = findViewById(ResourceIds.Layout2.release_increase_button);

        currentTimeText = findViewById(ResourceIds.Layout2.current_time_text);
        rangeStartSeekBar = findViewById(ResourceIds.Layout2.range_start_seek_bar);
        rangeEndSeekBar = findViewById(ResourceIds.Layout2.range_end_seek_bar);
        totalTimeText = findViewById(ResourceIds.Layout2.total_time_text);
        // The start bar is display only and mirrors the end bar through the end bar's listener and
        // setPlaybackPosition.
        rangeStartSeekBar.setEnabled(false);
        presetNames = getResources().getStringArray(ResourceIds.Bool.release_time_presets);

        // First and last names are left unformatted; entry i receives the integer value of
        // RELEASE_TIME_OPTIONS[i], so with five names indices 1 to 3 are formatted.
        for ( int i = 1; i < presetNames.length - 1; i++ ) {
            presetNames[i] = String.format(presetNames[i], (int) ExportSettingView.RELEASE_TIME_OPTIONS[i]);
        }
        // Display only; the value changes through the step buttons and presets.
        valueInput.setEnabled(false);
        valueText.setText(AppUtils.getFormattedString(ResourceIds.String.release_time_range, ExportSettingView.MIN_CUSTOM_RELEASE_MS, ExportSettingView.MAX_CUSTOM_RELEASE_MS));

        setupRepeatButton(decreaseButton, false);
        setupRepeatButton(increaseButton, true);
        enableCheckBox.setOnCheckedChangeListener(this::onEnableChanged);

        gainSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged ( SeekBar seekBar , int progress , boolean fromUser ) {
                // Skipped while no parameter is set; drag updates apply without persisting, and
                // the label follows the slider either way.
                if ( exportParameter != null ) {
                    applyGainProgress(seekBar.getProgress(), false);
                }
                gainValueText.setText(DecibelConverter.toLabel(progress));
            }

            @Override
            public void onStartTrackingTouch ( SeekBar seekBar ) {
            }

            @Override
            public void onStopTrackingTouch ( SeekBar seekBar ) {
                // Commits the drag: the position becomes gainProgress and is persisted through the
                // listener.
                gainProgress = gainSeekBar.getProgress();
                exportParameter.setFrameSize(gainProgress);
                applyGainProgress(gainProgress, true);
            }
        });
        rangeEndSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged ( SeekBar seekBar , int progress , boolean fromUser ) {
                rangeStartSeekBar.setProgress(progress);

                // The listener gets progress plus the column count, while the label shows raw
                // progress: progress 1000 with 500 columns reports 1500.
                int actualPosition = progress;
                if ( videoData != null ) {
                    actualPosition += videoData.getColumns();
                }

                currentTimeText.setText(TrimWaveformController.formatTime(progress));

                if ( seekbarListener != null ) {
                    seekbarListener.onProgressChanged(getMaxWidth(), actualPosition, fromUser);
                }
            }

            @Override
            public void onStartTrackingTouch ( SeekBar seekBar ) {
                // Reports the same offset position as onProgressChanged, tagged START;
                // onStopTrackingTouch repeats this with STOP.
                int position = 0;
                if ( videoData != null )
                    position = videoData.getColumns();

                position += rangeEndSeekBar.getProgress();
                if ( seekbarListener != null ) {
                    seekbarListener.onTrackingTouch(WaveformLayout.TrackingState.START, position);
                }
            }

            @Override
            public void onStopTrackingTouch ( SeekBar seekBar ) {
                int position = 0;
                if ( videoData != null )
                    position = videoData.getColumns();
                position += rangeEndSeekBar.getProgress();
                if ( seekbarListener != null )
                    seekbarListener.onTrackingTouch(WaveformLayout.TrackingState.STOP, position);
            }
        });

        presetButton.setOnClickListener(this::onPresetClick);
    }

    /**
     * Hop size 0, the first preset, means export is off, and so does having no parameter.
     */
    public boolean isExportEnabled () {
        if ( exportParameter == null )
            return false;
        return exportParameter.getHopSize() != 0;
    }

    /**
     * Truncates the release time toward zero.
     */
    public int getCompressorReleaseTimeMs () {
        return (int) compressorReleaseMs;
    }

    /**
     * Reads the live slider position, not gainProgress, so a drag still in progress is included.
     */
    public float getExportGain () {
        return DecibelConverter.toLinearGain(gainSeekBar.getProgress());
    }

    public VocalParams getExportParameter () {
        return exportParameter;
    }

    /**
     * The parameter must be non-null, and its hop size must be a valid preset index.
     * exportParameter and the release time are assigned first because setProgress fires the gain
     * callback, which then applies the gain and release time without persisting.
     */
    public void setExportParameter ( VocalParams parameter ) {
        this.exportParameter = parameter;
        int param = exportParameter.getFrameSize();
        gainProgress = param;
        gainValueText.setText(DecibelConverter.toLabel(param));
        // The hop size indexes presetNames directly.
        presetButton.setText(presetNames[exportParameter.getHopSize()]);
        // The gain field holds the custom release time and is read even when a fixed preset is
        // selected.
        customReleaseMs = exportParameter.getGain();
        int hopSize = exportParameter.getHopSize();
        if ( hopSize != ExportSettingView.RELEASE_TIME_OPTIONS.length - 1 ) {
            compressorReleaseMs = ExportSettingView.RELEASE_TIME_OPTIONS[exportParameter.getHopSize()];
        }
        else {
            compressorReleaseMs = customReleaseMs;
        }
        gainSeekBar.setProgress(gainProgress);
        // Runs after setProgress so the value field and step buttons reflect the new parameter.
        updateControls();
    }

    public void setListener ( SettingListener listener ) {
        this.listener = listener;
    }

    public void setSeekbarListener ( WaveformLayout.SeekbarListener seekbarListener ) {
        this.seekbarListener = seekbarListener;
    }

    public void setVideoData ( ImageGrid videoData ) {
        this.videoData = videoData;
    }

    public interface SettingListener {

        /**
         * persist is false for live gain drags and Repeater ticks, and true for committed changes.
         */
        void onSettingChanged ( VocalParams parameter , boolean persist );
    }
}
