/*
 * Shows an audio level as a meter by setting the level of a ClipDrawable between 0 and 10000. init
 * inflates the layout and starts the meter empty. Decibel levels arrive through the listener from
 * getPeakBarUpdateListener and are mapped onto a linear scale from -60 dB up to 0 dB.
 */
package jp.co.draratro.mc.musicpro.ui.view;

import android.content.Context;
import android.graphics.drawable.ClipDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;

import jp.co.draratro.mc.musicpro.ResourceIds;
import jp.co.draratro.mc.musicpro.controller.record.AudioRecordController;

public class PeakBarView extends FrameLayout {

    private static final int MIN_LEVEL = 0;
    private static final int MAX_LEVEL = 10000;
    private static final double MIN_DB = -60.0;
    private static final double REFERENCE_DB = 0.0;
    /**
     * Equals 60, the span of the linear decibel scale.
     */
    private static final float DB_RANGE = (float) (REFERENCE_DB - MIN_DB);

    private ImageView meterImage;
    /**
     * Created lazily on first request and the same instance returned to every later caller.
     */
    private AudioRecordController.LevelListener peakListener;

    public PeakBarView(@NonNull Context context) {
        super(context);
        init(context);
    }

    public PeakBarView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PeakBarView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(ResourceIds.Mipmap.mipmap_c2, this);
        meterImage = findViewById(ResourceIds.Layout2.layout_d7);
        setLevel(MIN_LEVEL);
    }


    @MainThread
    private void setLevel(int level) {
        // The image in the layout must hold a ClipDrawable, or this cast throws.
        ClipDrawable clipDrawable = (ClipDrawable) meterImage.getDrawable();
        clipDrawable.setLevel(level);
    }

    private void setPeakPosition(double db) {
        int peakLevelPosition = MIN_LEVEL;
        // Exactly 0 dB fills the meter and anything below -60 dB empties it. Otherwise, for
        // example, -15 dB gives (60 - 15) / 60 * 10000 = 7500.
        if (0.0 == db) {
            peakLevelPosition = MAX_LEVEL;
        } else if (db < MIN_DB) {
            peakLevelPosition = MIN_LEVEL;
        } else {
            peakLevelPosition = (int) ((DB_RANGE - Math.abs(db)) / DB_RANGE * MAX_LEVEL);
        }

        setLevel(peakLevelPosition);
    }

    public AudioRecordController.LevelListener getPeakBarUpdateListener() {
        if (peakListener == null) {
            peakListener = new PeakUpdateListener(this);
        }
        return peakListener;
    }

    private static class PeakUpdateListener implements AudioRecordController.LevelListener {

        /**
         * A weak reference keeps a registered listener from holding the view; once the view is
         * collected, incoming levels are dropped.
         */
        private final WeakReference<PeakBarView> viewRef;

        private PeakUpdateListener(PeakBarView owner) {
            viewRef = new WeakReference<>(owner);
        }

        @Override
        public void onLevel(long dataSize, double level) {
            PeakBarView view = viewRef.get();
            if (view == null) {
                return;
            }
            // Only update every 10 samples.
            if (dataSize % 10 == 0) {
                view.setPeakPosition(level);
            }
        }
    }
}
