/*
 * Export settings panel that keeps one VocalParams record per project in ProjectStore and mirrors
 * it in its buttons, seek bar and fields. Several VocalParams fields hold indexes rather than
 * their named meaning: channels is the output type, hopSize the release time option, threshold the
 * channel mode, offset the file type, quality the bit depth, frameSize the gain seek bar progress
 * and gain the custom release time in milliseconds. The public getters map these back through the
 * static arrays. Popup selections, seek bar releases and release time stepping write the record,
 * save it and call OnExportChangeListener, while gain changes also drive CompManager when the
 * compressor option is active. ReleaseRepeater runs long-press stepping through the package-level
 * static accessors at the end.
 */
package jp.co.draratro.mc.musicpro.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import jp.co.draratro.mc.musicpro.ResourceIds;
import jp.co.draratro.mc.musicpro.audio.local.comp.CompManager;
import jp.co.draratro.mc.musicpro.data.ProjectManager;
import jp.co.draratro.mc.musicpro.data.ProjectStore;
import jp.co.draratro.mc.musicpro.data.VocalParams;
import jp.co.draratro.mc.musicpro.setting.ChannelMode;
import jp.co.draratro.mc.musicpro.setting.FileType;
import jp.co.draratro.mc.musicpro.setting.MixMode;
import jp.co.draratro.mc.musicpro.setting.PcmBitDepth;
import jp.co.draratro.mc.musicpro.util.AppUtils;
import jp.co.draratro.mc.musicpro.util.AudioExporter;
import jp.co.draratro.mc.musicpro.util.ByteLengthFilter2;
import jp.co.draratro.mc.musicpro.util.DecibelConverter;
import jp.co.draratro.mc.musicpro.util.LogUtils;

public class ExportSettingView extends ConstraintLayout {

    public interface OnExportChangeListener {
        void onOutputTypeChanged(MixMode mode);

        void onExportParameterChanged(VocalParams vocalParams);
    }

    /**
     * Positions match the label arrays shown in the popups, so a stored index selects both the
     * label and the value; for example channel index 1 is mono.
     */
    private static final ChannelMode[] CHANNEL_TYPES = new ChannelMode[]{ChannelMode.CHANNEL_STEREO, ChannelMode.CHANNEL_MONO};
    private static final PcmBitDepth[] BIT_TYPES = new PcmBitDepth[]{PcmBitDepth.PCM_FLOAT, PcmBitDepth.PCM_24, PcmBitDepth.PCM_16};
    private static final MixMode[] OUTPUT_TYPES = new MixMode[]{MixMode.MIX, MixMode.STEM};
    private static final FileType[] FILE_TYPES = new FileType[]{FileType.WAV, FileType.MP3};
    /**
     * Bounds for the custom release time, enforced in setReleaseTime and shown in the range label.
     */
    public static final int MIN_CUSTOM_RELEASE_MS = 1;
    public static final int MAX_CUSTOM_RELEASE_MS = 2000;
    /**
     * Subtracted from the seek bar's decibel value before it reaches CompManager, so 0 dB on the
     * bar becomes -8 dB.
     */
    public static final float GAIN_OFFSET_DB = 8f;
    public static final int MAX_RELEASE_TIME_MS = 10000;
    /**
     * Indexed by the release time option. Index 0 means the compressor is off (see
     * isCompressorEnabled), and the last index is the custom slot, whose value comes from
     * customReleaseTimeMs instead of this table. Entries before the last are read as preset times,
     * and labels between the first and last are formatted from them.
     */
    public static final float[] RELEASE_TIME_OPTIONS = new float[]{50f, 2f, 10f, 50f, 200f, 1000f, 50f};

    public static final int PROGRESS_STEP = 50;
    public static final String LOG_TAG = "ExportSettingView";

    private ProjectStore settingsStore;

    private SeekBar gainSeekBar;
    private EditText fileNameEdit;
    private Button outputTypeButton;
    private Button releaseTimeButton;
    private EditText releaseTimeEdit;
    private TextView stemNoteView;
    private Button channelButton;
    private TextView rangeLabel;
    private TransImageButton decreaseButton;
    private TransImageButton increaseButton;
    private Button fileTypeButton;
    private Button bitDepthButton;
    /**
     * Last committed gain seek bar position, updated when a drag ends and from stored settings;
     * 105 until then.
     */
    private int gainProgress = 105;
    /**
     * Release time in effect, either a preset from RELEASE_TIME_OPTIONS or the custom value.
     */
    private float releaseTimeMs = RELEASE_TIME_OPTIONS[0];
    /**
     * Remembers the custom value so choosing the custom option again restores it.
     */
    private float customReleaseTimeMs = releaseTimeMs;
    /**
     * Polled by ReleaseRepeater on each tick; cleared on ACTION_UP or ACTION_CANCEL to stop the
     * repeat.
     */
    private boolean isRepeating = false;
    private OnExportChangeListener listener;

    private String[] outputTypeNames;
    private String[] releaseTimeNames;
    private String[] channelNames;
    private String[] fileTypeNames;
    private String[] bitDepthNames;
    /**
     * Null until loadSettings runs; isCompressorEnabled guards for that.
     */
    private VocalParams exportParameter;

    public ExportSettingView(@NonNull Context context) {
        super(context);
        initViews(context);
    }

    public ExportSettingView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public ExportSettingView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    /**
     * Clamps to [MIN_CUSTOM_RELEASE_MS, MAX_CUSTOM_RELEASE_MS]; e.g. 2003 becomes 2000 and
     * disables the increase button, which also halts a running ReleaseRepeater. Every call
     * switches the record to the custom option, stores the milliseconds in gain and reapplies gain
     * so CompManager and the listener see the new time. shouldSave is false during repeats, so
     * only the final value is stored.
     */
    private void setReleaseTime(float ms, boolean shouldSave) {
        float clamped = ms < MIN_CUSTOM_RELEASE_MS ? MIN_CUSTOM_RELEASE_MS : ms;
        clamped = clamped > MAX_CUSTOM_RELEASE_MS ? MAX_CUSTOM_RELEASE_MS : clamped;
        customReleaseTimeMs = clamped;

        decreaseButton.setEnabled(clamped > MIN_CUSTOM_RELEASE_MS);
        increaseButton.setEnabled(clamped < MAX_CUSTOM_RELEASE_MS);

        this.releaseTimeMs = clamped;
        exportParameter.setHopSize(RELEASE_TIME_OPTIONS.length - 1);
        exportParameter.setGain(releaseTimeMs);
        releaseTimeEdit.setText(formatReleaseTime(releaseTimeMs));
        releaseTimeButton.setText(releaseTimeNames[RELEASE_TIME_OPTIONS.length - 1]);

        if (shouldSave) {
            saveExportParameter();
        }
        applyGain(gainProgress);
    }

    private void showStemLayout() {
        findViewById(ResourceIds.Layout2.mixSettingsGroup).setVisibility(View.GONE);
        gainSeekBar.setVisibility(View.GONE);
        findViewById(ResourceIds.Layout2.mixOptionsGroup).setVisibility(View.GONE);

        stemNoteView.setVisibility(View.VISIBLE);
        // Set from a string resource id, so stem exports show a fixed name and editing is blocked.
        fileNameEdit.setText(ResourceIds.String.stemFileName);
        fileNameEdit.setEnabled(false);
    }

    private void showMixLayout() {
        findViewById(ResourceIds.Layout2.mixSettingsGroup).setVisibility(View.VISIBLE);

        gainSeekBar.setVisibility(View.VISIBLE);
        gainSeekBar.setEnabled(true);
        gainSeekBar.setProgress(gainProgress);

        decreaseButton.setEnabled(isCompressorEnabled());
        increaseButton.setEnabled(isCompressorEnabled());

        if (isCompressorEnabled()) {
            releaseTimeEdit.setText(formatReleaseTime(releaseTimeMs));
        } else {
            releaseTimeEdit.setText("-");
        }

        findViewById(ResourceIds.Layout2.mixOptionsGroup).setVisibility(View.VISIBLE);
        stemNoteView.setVisibility(View.GONE);

        // Cleared here; setOutputType then fills in the project name.
        fileNameEdit.setText("");
        fileNameEdit.setEnabled(true);
    }

    /**
     * Truncates toward zero, so 10.9 ms shows as "10".
     */
    private String formatReleaseTime(float ms) {
        return String.valueOf((int) ms);
    }

    /**
     * Maps seek bar progress to decibels and, only while the compressor option is active, pushes
     * gain minus GAIN_OFFSET_DB and the release time to CompManager. The progress is always
     * written to frameSize and the listener is told, but nothing is saved here.
     */
    private void applyGain(int progress) {
        if (isCompressorEnabled()) {
            LogUtils.debug("----MusicProComp");
            float gainDb = DecibelConverter.toDecibels(progress);
            CompManager.getInstance().updateParams(-2, -1, gainDb - GAIN_OFFSET_DB, releaseTimeMs);
        }

        exportParameter.setFrameSize(progress);

        if (listener != null) {
            listener.onExportParameterChanged(exportParameter);
        }
    }

    private void setupRepeatButton(TransImageButton button, boolean increment) {
        final int step = increment ? 1 : -1;
        // A tap steps by one millisecond.
        button.setOnClickListener(v -> stepReleaseTime(step, v));
        // Returning true from the long click starts the repeater and keeps the plain click from
        // also firing when the finger lifts.
        button.setOnLongClickListener(v -> onRepeatStart(button, step, v));
        button.setOnTouchListener((v, event) -> onRepeatTouch(v, event));
    }

    private void loadSettings() {
        // Stored settings are keyed by the project id narrowed to int.
        int projectId = (int) ProjectManager.getInstanceForContext(getContext()).getProjectId();
        int selectedOutputIndex;
        VocalParams exportSettings = settingsStore.getExportSettings(projectId);

        if (exportSettings != null) {
            // Assigned before setProgress below, because the seek bar callback reads the output
            // type from this record.
            exportParameter = exportSettings;
            selectedOutputIndex = exportSettings.getChannels();

            outputTypeButton.setText(outputTypeNames[exportSettings.getChannels()]);

            gainSeekBar.setProgress(exportSettings.getFrameSize());

            releaseTimeButton.setText(releaseTimeNames[exportSettings.getHopSize()]);
            // The custom time is restored even when a preset is selected, so picking the custom
            // option later brings it back.
            customReleaseTimeMs = exportSettings.getGain();
            if (exportSettings.getHopSize() != RELEASE_TIME_OPTIONS.length - 1) {
                releaseTimeMs = RELEASE_TIME_OPTIONS[exportSettings.getHopSize()];
            } else {
                releaseTimeMs = customReleaseTimeMs;
            }
            refreshReleaseDisplay();
            channelButton.setText(channelNames[exportSettings.getThreshold()]);
            fileTypeButton.setText(fileTypeNames[exportSettings.getOffset()]);
            // Stored indexes are used directly and must lie within the label arrays.
            bitDepthButton.setText(bitDepthNames[exportSettings.getQuality()]);

            gainProgress = exportSettings.getFrameSize();
        } else {
            selectedOutputIndex = 0;
            outputTypeButton.setText(outputTypeNames[0]);
            releaseTimeButton.setText(releaseTimeNames[0]);
            channelButton.setText(channelNames[0]);
            fileTypeButton.setText(fileTypeNames[0]);
            bitDepthButton.setText(bitDepthNames[0]);

            // Default record with every option index 0 (mix output, compressor off, first channel,
            // file type and bit depth) and gain at the unity level index.
            exportParameter = new VocalParams(projectId, 0, DecibelConverter.UNITY_LEVEL.getIndex(), 0, 0f, 0, 0, 0);
        }

        // Runs last so the layout, file name and gain reflect the fully loaded state before the
        // listener is told.
        setOutputType(selectedOutputIndex);
    }

    private void stepReleaseTime(int direction, View v) {
        // Works on the effective time, so from a 200 ms preset one tap gives a custom 201 ms.
        setReleaseTime(releaseTimeMs + direction, true);
    }

    private boolean onRepeatStart(TransImageButton button, int direction, View v) {
        isRepeating = true;
        long startTime = System.currentTimeMillis();
        // 0.2 ms per elapsed millisecond, so holding for one second moves the time by 200 ms.
        float ratePerMs = 0.2f;
        button.post(new ReleaseRepeater(this, button, startTime, ratePerMs, direction));
        return true;
    }

    private boolean onRepeatTouch(View v, MotionEvent event) {
        // Clearing isRepeating lets the next ReleaseRepeater tick save and stop; returning false
        // lets click and long-click handling still run.
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            isRepeating = false;
            AppUtils.setDimmed(v, false);
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            AppUtils.setDimmed(v, true);
        }
        return false;
    }

    private void onOutputTypeClick(View view) {
        showOptionPopup(outputTypeButton, outputTypeNames);
    }

    private void onReleaseTimeClick(View view) {
        showOptionPopup(releaseTimeButton, releaseTimeNames);
    }

    private void onChannelClick(View view) {
        showOptionPopup(channelButton, channelNames);
    }

    private void onBitDepthClick(View view) {
        showOptionPopup(bitDepthButton, bitDepthNames);
    }

    /**
     * Dispatches on the anchor button's id to store the chosen position in the matching
     * VocalParams field; the final else branch is taken by the bit depth button. Every selection
     * is saved and the listener told.
     */
    private void onOptionSelected(PopupWindow popup, Button targetButton, String[] optionLabels, AdapterView parent, View view, int position, long id) {
        popup.dismiss();
        targetButton.setText(optionLabels[position]);

        if (targetButton.getId() == ResourceIds.Layout2.outputTypeButton) {
            exportParameter.setChannels(position);
            setOutputType(position);
        } else if (targetButton.getId() == ResourceIds.Layout2.releaseTimeButton) {
            exportParameter.setHopSize(position);
            // The custom slot restores the remembered custom time and writes it to gain; presets
            // only change hopSize, leaving the stored custom value as it was.
            if (position != RELEASE_TIME_OPTIONS.length - 1) {
                releaseTimeMs = RELEASE_TIME_OPTIONS[position];
            } else {
                releaseTimeMs = customReleaseTimeMs;
                exportParameter.setGain(releaseTimeMs);
            }
            refreshReleaseDisplay();
            applyGain(gainProgress);
        } else if (targetButton.getId() == ResourceIds.Layout2.channelButton) {
            exportParameter.setThreshold(position);
        } else if (targetButton.getId() == ResourceIds.Layout2.fileTypeButton) {
            exportParameter.setOffset(position);
        } else {
            exportParameter.setQuality(position);
        }
        saveExportParameter();
    }

    private static boolean onPopupTouch(View view, MotionEvent event) {
        // Outside touches set AppUtils' next-touch-blocked flag. Returning false leaves
        // PopupWindow's own outside-touch handling in place, which dismisses an outside-touchable
        // popup.
        if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
            AppUtils.setNextTouchBlocked(true);
        }
        return false;
    }


    /**
     * Persists the whole record through replaceExportSettings before notifying the listener.
     */
    private void saveExportParameter() {
        settingsStore.replaceExportSettings(exportParameter);
        if (listener != null) {
            listener.onExportParameterChanged(exportParameter);
        }
    }


    /**
     * Shows "-" and disables the step buttons while the compressor option is off.
     */
    private void refreshReleaseDisplay() {
        if (isCompressorEnabled()) {
            releaseTimeEdit.setText(formatReleaseTime(releaseTimeMs));
        } else {
            releaseTimeEdit.setText("-");
        }
        decreaseButton.setEnabled(isCompressorEnabled());
        increaseButton.setEnabled(isCompressorEnabled());
    }

    private void clearErrorText() {
        if (fileNameEdit != null) {
            fileNameEdit.setError(null);
        }
    }

    private void setErrorText(int resId) {
        // -1 is treated as no message.
        if (fileNameEdit == null || resId == -1) return;
        fileNameEdit.setError(AppUtils.getFormattedString(resId));
    }

    private void setOutputType(int index) {
        // Mix mode also applies the current seek bar progress, which notifies the listener with
        // the refreshed record. Stem mode notifies directly and drops any file name error, since
        // the name is fixed. In both cases onOutputTypeChanged follows.
        if (OUTPUT_TYPES[index] == MixMode.MIX) {
            showMixLayout();

            // Overwrites the empty name set by showMixLayout; this also runs the file name
            // watcher.
            fileNameEdit.setText(ProjectManager.getInstanceForContext(getContext()).getProjectName());
            applyGain(gainSeekBar.getProgress());
        } else {
            showStemLayout();

            if (listener != null) {
                listener.onExportParameterChanged(exportParameter);
            }
            clearErrorText();
        }

        if (listener != null) {
            listener.onOutputTypeChanged(OUTPUT_TYPES[index]);
        }
    }

    @SuppressLint("InflateParams")
    private void showOptionPopup(Button anchorButton, final String[] options) {
        final View popupView = LayoutInflater.from(getContext()).inflate(ResourceIds.Mipmap.optionPopup, null);
        final PopupWindow popup = new PopupWindow(getContext());

        ListView optionListView = popupView.findViewById(ResourceIds.Layout2.optionList);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), ResourceIds.Mipmap.optionItem, options);
        optionListView.setAdapter(adapter);
        optionListView.setOnItemClickListener((parent, view, position, id)
                -> onOptionSelected(popup, anchorButton, options, parent, view, position, id)
        );

        // Non-focusable with outside touches delivered, so taps outside reach onPopupTouch as
        // ACTION_OUTSIDE.
        popup.setBackgroundDrawable(null);
        popup.setOutsideTouchable(true);
        popup.setFocusable(false);

        int itemHeight = getResources().getDimensionPixelSize(ResourceIds.Drawable2.optionItemHeight);
        int popupMargin = getResources().getDimensionPixelSize(ResourceIds.Drawable2.optionPopupOffset);

        popup.setWidth(getResources().getDimensionPixelSize(ResourceIds.Drawable2.optionPopupWidth));
        // Sized to fit every option without scrolling.
        popup.setHeight(itemHeight * options.length);
        popup.setContentView(popupView);

        int[] location = new int[2];
        anchorButton.getLocationInWindow(location);

        // Opens upward when a drop-down would pass the window bottom. Example: anchor at y 1500, 3
        // options of 100 px, margin 10, window 1800 gives 1500 + 400 + 10 = 1910 > 1800, so the
        // popup is placed at y 1500 + 10 - 200 = 1310.
        boolean overflowsBelow = (location[1]) + ((options.length + 1) * itemHeight) + popupMargin > AppUtils.getWindowHeight();
        if (overflowsBelow) {
            int offsetY = location[1] + popupMargin - (options.length - 1) * itemHeight;
            popup.showAtLocation(anchorButton, Gravity.NO_GRAVITY, location[0], offsetY);
        } else {
            popup.showAsDropDown(anchorButton, 0, popupMargin);
        }

        popup.setTouchInterceptor(ExportSettingView::onPopupTouch);
    }

    public void initViews(Context context) {
        settingsStore = ProjectStore.getInstance(context);

        // Inflates with this view as the parent, so the layout's views become its children.
        LayoutInflater.from(context).inflate(ResourceIds.Mipmap.exportSettingView, this);

        gainSeekBar = findViewById(ResourceIds.Layout2.gainSeekBar);
        fileNameEdit = findViewById(ResourceIds.Layout2.fileNameEdit);
        // Caps the file name with ByteLengthFilter2 and the configured maximum.
        InputFilter[] fileNameFilters = new InputFilter[]{new ByteLengthFilter2(getResources().getInteger(ResourceIds.Menu.fileNameMaxLength))};
        fileNameEdit.setFilters(fileNameFilters);
        // Added before loadSettings so names set during loading are checked as well.
        addFileNameWatcher();
        outputTypeButton = findViewById(ResourceIds.Layout2.outputTypeButton);
        releaseTimeButton = findViewById(ResourceIds.Layout2.releaseTimeButton);
        rangeLabel = findViewById(ResourceIds.Layout2.releaseTimeRangeLabel);
        releaseTimeEdit = findViewById(ResourceIds.Layout2.releaseTimeEdit);
        decreaseButton = findViewById(ResourceIds.Layout2.releaseTimeDecreaseButton);
        increaseButton = findViewById(ResourceIds.Layout2.releaseTimeIncreaseButton);
        channelButton = findViewById(ResourceIds.Layout2.channelButton);
        stemNoteView = findViewById(ResourceIds.Layout2.stemNote);
        fileTypeButton = findViewById(ResourceIds.Layout2.fileTypeButton);
        bitDepthButton = findViewById(ResourceIds.Layout2.bitDepthButton);

        releaseTimeEdit.setEnabled(false);

        rangeLabel.setText(AppUtils.getFormattedString(ResourceIds.String.releaseTimeRange, MIN_CUSTOM_RELEASE_MS, MAX_CUSTOM_RELEASE_MS));
        setupRepeatButton(decreaseButton, false);
        setupRepeatButton(increaseButton, true);

        // Load string arrays
        outputTypeNames = getResources().getStringArray(ResourceIds.Bool.outputTypes);
        // These arrays are filled before loadSettings, which indexes them.
        releaseTimeNames = getResources().getStringArray(ResourceIds.Bool.releaseTimes);
        channelNames = getResources().getStringArray(ResourceIds.Bool.channelTypes);
        fileTypeNames = FileType.getOptions().toArray(new String[0]);
        bitDepthNames = getResources().getStringArray(ResourceIds.Bool.bitTypes);

        // Format release time labels
        for (int i = 1; i < releaseTimeNames.length - 1; i++) {
            // Only labels between the first and last get a format argument; e.g. index 2 is
            // formatted with 10.
            releaseTimeNames[i] = String.format(releaseTimeNames[i], (int) RELEASE_TIME_OPTIONS[i]);
        }

        // Set up listeners
        outputTypeButton.setOnClickListener(this::onOutputTypeClick);

        gainSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Live drags apply the gain without saving, and only in mix output.
                if (isMixOutput()) {
                    applyGain(seekBar.getProgress());
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (isMixOutput()) {
                    // On release the position is committed to gainProgress and frameSize; the
                    // record is then saved in either output type.
                    gainProgress = getGainSeekBarOf(ExportSettingView.this).getProgress();
                    applyGain(gainProgress);
                    getExportParameterOf(ExportSettingView.this).setFrameSize(gainProgress);
                }
                saveParametersOf(ExportSettingView.this);
            }
        });

        releaseTimeButton.setOnClickListener(this::onReleaseTimeClick);
        channelButton.setOnClickListener(this::onChannelClick);
        bitDepthButton.setOnClickListener(this::onBitDepthClick);

        // Load stored settings
        loadSettings();
    }

    public boolean isCompressorEnabled() {
        if (exportParameter == null) return false;
        // Release option index 0 means the compressor is off.
        return exportParameter.getHopSize() != 0;
    }

    public boolean isMixOutput() {
        return getOutputType() == MixMode.MIX;
    }

    public PcmBitDepth getBitType() {
        return BIT_TYPES[exportParameter.getQuality()];
    }

    public ChannelMode getChannelType() {
        // Stem output has no channel mode and returns null.
        if (getOutputType() == MixMode.STEM) return null;
        return CHANNEL_TYPES[exportParameter.getThreshold()];
    }

    public int getCompressorReleaseTimeMs() {
        return (int) releaseTimeMs;
    }

    public VocalParams getExportParameter() {
        return exportParameter;
    }

    public String getFileName() {
        // Stem output returns an empty name.
        if (getOutputType() == MixMode.STEM) return "";
        return fileNameEdit.getText().toString();
    }

    public FileType getFileType() {
        return FILE_TYPES[exportParameter.getOffset()];
    }

    public float getMasterGain() {
        // Reads the seek bar directly, so it reflects an uncommitted drag too.
        return DecibelConverter.toVolumeLevel(gainSeekBar.getProgress()).getGain();
    }

    public MixMode getOutputType() {
        return OUTPUT_TYPES[exportParameter.getChannels()];
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    public void addFileNameWatcher() {
        if (fileNameEdit == null)
            return;
        fileNameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Only sets an error; nothing in this watcher clears it.
                if (AudioExporter.containsIllegalChar(editable.toString()))
                    setErrorText(ResourceIds.String.invalidFileName);
            }
        });
    }

    public void setListener(OnExportChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Package-level static accessors used by ReleaseRepeater and the seek bar callback to reach
     * private state.
     */
    static float getReleaseTimeOf(ExportSettingView view) {
        return view.releaseTimeMs;
    }

    static int getGainProgressOf(ExportSettingView view) {
        return view.gainProgress;
    }

    static VocalParams getExportParameterOf(ExportSettingView view) {
        return view.exportParameter;
    }

    static boolean isRepeatingOf(ExportSettingView view) {
        return view.isRepeating;
    }

    static SeekBar getGainSeekBarOf(ExportSettingView view) {
        return view.gainSeekBar;
    }

    static void setGainProgressOf(ExportSettingView view, int newValue) {
        view.gainProgress = newValue;
    }

    static void applyReleaseTimeOf(ExportSettingView view, float ms, boolean shouldSave) {
        view.setReleaseTime(ms, shouldSave);
    }

    static void applyGainOf(ExportSettingView view, int progress) {
        view.applyGain(progress);
    }

    static void saveParametersOf(ExportSettingView view) {
        view.saveExportParameter();
    }

    static void showErrorTextOf(ExportSettingView view, int resId) {
        view.setErrorText(resId);
    }
}
