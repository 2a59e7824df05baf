/*
 * Holds what a waveform drawing needs: three paints, a gain ceiling, a start time and duration, a
 * selection flag and a copy of the effect segments. Subclasses draw from these protected fields
 * and helpers. The main helper takes the raw sample at an index, averages it with its neighbours,
 * divides by maxGain and clamps the result to 0..1. Setters only store values, except
 * setTakeEffectAreas, setNewMax and reset, which also ask for a redraw.
 */
package jp.co.draratro.mc.musicpro.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.co.draratro.mc.musicpro.data.Segment;
import jp.co.draratro.mc.musicpro.R;
import jp.co.draratro.mc.musicpro.util.ColorPalette;

public class WaveformView extends View {
    /**
     * Starts at 0 and is set back to 0 by reset. While it is 0, normalizedLevel divides by zero: a
     * positive average gives Infinity, which is clamped to 1, and a zero average gives NaN, which
     * neither clamp changes.
     */
    protected float maxGain;
    protected float newMax;
    protected Paint waveformPaint;
    protected Paint linePaint;
    private Paint borderPaint;

    protected long startTimeMs;
    protected long durationMs;
    protected int pointCount;
    protected boolean itemSelected;
    /**
     * Stays null until the first non-null list is passed to setTakeEffectAreas. That method copies
     * the list into a new one, so later edits to the caller's list do not reach this view.
     */
    protected CopyOnWriteArrayList<Segment> takeEffectAreas;

    public WaveformView(Context context) {
        super(context);
        resetGain();
        initPaints();
    }

    public WaveformView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WaveformView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public WaveformView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        resetGain();
        initPaints();
    }

    private void resetGain() {
        maxGain = 0.0f;
    }

    /**
     * Runs from both constructors and from reset. Each run builds new Paint objects, so a color
     * set through setWaveformColor is lost on reset.
     */
    private void initPaints() {
        borderPaint = new Paint();
        borderPaint.setAntiAlias(false);
        borderPaint.setColor(ColorPalette.getColor(getContext(), R.color.waveform_border));

        waveformPaint = new Paint();
        waveformPaint.setAntiAlias(false);
        waveformPaint.setColor(ColorPalette.getColor(getContext(), R.color.waveform));

        linePaint = new Paint();
        linePaint.setStrokeWidth(3.0f);
        linePaint.setColor(ColorPalette.getColor(getContext(), R.color.waveform_line));
    }

    protected void drawVerticalLine(Canvas canvas, int x, int top, int bottom, Paint paint) {
        canvas.drawLine(x, top, x, bottom, paint);
    }

    /**
     * The index is clamped down to maxSamples - 1, and the sample is averaged with whichever
     * neighbours exist. With samples {10, 20, 60} and maxSamples 3: index 1 gives (10+20+60)/3 =
     * 30, and index 5 is clamped to 2, giving (20+60)/2 = 40. maxSamples must not exceed
     * samples.length. Missing data returns 1.0.
     */
    private float sampleAverage(int currentSample, int maxSamples, short[] samples) {
        if (0 >= maxSamples || samples == null || samples.length <= 0) {
            return 1.0f;
        }
        int finalSample = Math.min(currentSample, maxSamples - 1);
        float gain;

        if (maxSamples < 2) {
            gain = samples[finalSample];
        } else if (finalSample == 0) {
            gain = (samples[finalSample] + samples[finalSample + 1]) / 2.0f;
        } else if (finalSample == maxSamples - 1) {
            gain = (samples[finalSample - 1] + samples[finalSample]) / 2.0f;
        }
        else {
            gain = (samples[finalSample - 1] + samples[finalSample] + samples[finalSample + 1]) / 3.0f;
        }
        return gain;
    }

    /**
     * With maxGain 60, an average of 30 gives 0.5, an average of 90 gives 1.5, which is clamped to
     * 1, and a negative average is clamped to 0.
     */
    protected float normalizedLevel(int currentSample, int maxSamples, short[] samples) {
        float average = sampleAverage(currentSample, maxSamples, samples);
        float level = average / maxGain;

        if (level < 0)
            level = 0;
        if (level > 1)
            level = 1;
        return level;
    }

    public void reset() {
        resetGain();
        initPaints();
        invalidate();
    }

    public void setTakeEffectAreas(List<Segment> takeEffectAreasList) {
        if (takeEffectAreasList != null) {
            takeEffectAreas = new CopyOnWriteArrayList<>(takeEffectAreasList);
        }
        invalidate();
    }

    public long getDurationMs() {
        return durationMs;
    }

    public long getEndTimeMs() {
        return startTimeMs + durationMs;
    }

    public float getMaxGain() {
        return maxGain;
    }

    protected int getRadius() {
        return getResources().getDimensionPixelSize(R.dimen.waveform_corner_radius);
    }

    public long getStartTimeMs() {
        return startTimeMs;
    }

    public CopyOnWriteArrayList<Segment> getTakeEffectAreaList() {
        return takeEffectAreas;
    }

    /**
     * Swaps the plain color for a GradientDrawable with the same radius on every corner. The eight
     * values are x,y pairs for the four corners. The radius is read from resources on each call.
     */
    @Override
    public void setBackgroundColor(int color) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        int radius = getRadius();
        float[] cornerRadii = new float[]{radius, radius, radius, radius, radius, radius, radius, radius};
        gradientDrawable.setCornerRadii(cornerRadii);
        gradientDrawable.setColor(color);
        super.setBackground(gradientDrawable);
    }

    public void setDuration(long duration) {
        durationMs = duration;
    }

    public void setIsSelected(boolean isSelected) {
        itemSelected = isSelected;
    }

    public void setNewMax(float value) {
        newMax = value;
        postInvalidate();
    }

    public void setStartTime(long time) {
        startTimeMs = time;
    }

    public void setWaveformColor(int color) {
        waveformPaint.setColor(color);
    }
}
