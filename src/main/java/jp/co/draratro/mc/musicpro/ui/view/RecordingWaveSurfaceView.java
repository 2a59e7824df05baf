/*
 * Draws a live recording waveform into a TextureView as vertical bars around a centre line, with a
 * shaded band, a cursor line and a title. addSamples reduces each incoming buffer to one amplitude
 * under the list's lock; updatePosition, holding the same lock, derives bar spacing from elapsed
 * time, drops the oldest bars so the rest fit in half the width, and repaints. Bars grow rightward
 * from startPosition until durationMs is reached, then stay right-aligned at the centre. Heights
 * are scaled against the largest amplitude seen, which only grows. After setFrozenDuration the
 * cursor line and title are not drawn.
 */
package jp.co.draratro.mc.musicpro.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.TextureView;

import androidx.annotation.NonNull;
import androidx.core.text.BidiFormatter;
import androidx.core.text.TextDirectionHeuristicsCompat;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import jp.co.draratro.mc.musicpro.ResourceIds;
import jp.co.draratro.mc.musicpro.data.Project;
import jp.co.draratro.mc.musicpro.ui.waveform.RegionManagerView;
import jp.co.draratro.mc.musicpro.util.ColorPalette;
import jp.co.draratro.mc.musicpro.util.PcmConverter;

public class RecordingWaveSurfaceView extends TextureView {
    /**
     * One amplitude per sample buffer, oldest first; also the lock shared by addSamples, reset and
     * updatePosition.
     */
    private final ArrayList<Integer> amplitudes;
    private static final int SAMPLE_BAR_WIDTH = 20;
    private static final float BAR_SCALE = 0.8f;
    private float pixelsPerMs;
    /**
     * Time span that fills the left half of the view; once position passes it, spacing stops
     * changing and the waveform scrolls.
     */
    private long durationMs = TimeUnit.MINUTES.toMillis(1);
    private String title;
    private long startPosition;
    private float maxBarHeight;
    private final float labelPadding;
    private final float labelY;
    /**
     * Full-scale value for bar heights; seeded by setRegionManager and raised by
     * updateMaxAmplitude.
     */
    private float maxAmplitude;
    private float barSpacing;
    private int centerY = 0;
    private Paint baselinePaint;
    private Paint waveformPaint;
    private Paint cursorPaint;
    private Paint fillPaint;
    private RegionManagerView regionManager;
    private TextPaint textPaint;
    private boolean frozen = false;

    public RecordingWaveSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOpaque(false);
        setSurfaceTextureListener(new SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(@NonNull SurfaceTexture surface, int width, int height) {
                // pixelsPerMs is chosen so durationMs spans half the width. Example: width 1080
                // and 60000 ms give 0.009 px/ms, reaching x 540 at the centre. This replaces any
                // scale set earlier by setScaleAndTitle.
                centerY = getHeight() / 2;
                pixelsPerMs = getWidth() / (durationMs * 2.0f);
                Canvas canvas = lockCanvas();
                if (canvas != null) {
                    drawStaticLines(canvas);
                    unlockCanvasAndPost(canvas);
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture surface, int width, int height) {

            }

            @Override
            public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture surface) {
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(@NonNull SurfaceTexture surface) {

            }
        });
        // initPaints must run before labelY is computed, since labelY reads the text paint's size.
        initPaints();
        amplitudes = new ArrayList<>();
        maxBarHeight = getResources().getDimension(ResourceIds.Drawable2.drawable_X6);
        labelPadding = getResources().getDimensionPixelSize(ResourceIds.Drawable2.drawable_P);
        labelY = getResources().getDimensionPixelSize(ResourceIds.Drawable2.drawable_U6) + textPaint.getTextSize();
    }

    private void clearWaveform() {
        Canvas canvas = lockCanvas();

        if (canvas == null) {
            return;
        }
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        unlockCanvasAndPost(canvas);
    }

    /**
     * Repaints the whole frame: baseline, shaded band, cursor line, one vertical bar per amplitude
     * and, unless frozen, the title.
     */
    private void drawWaveform(long position, ArrayList<Integer> amplitudes) {
        Canvas canvas = lockCanvas();

        if (canvas == null) {
            return;
        }

        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        // x of the recording head: the start offset plus the width of all bars; it is clamped to
        // the centre once it reaches it.
        float waveEndX = startPosition * pixelsPerMs + (amplitudes.size() * barSpacing);
        float centerX = getWidth() / 2.0f;

        if (getWidth() - waveEndX <= centerX) {
            waveEndX = centerX;
        }
        canvas.drawLine(0, centerY, getWidth(), centerY, baselinePaint);

        float cursorWidth = cursorPaint.getStrokeWidth();
        float baseOffset;

        // While the head is short of durationMs, bars start at the startPosition x and grow
        // rightward; otherwise they are placed so the last one ends at the centre.
        if (position + startPosition < durationMs) {
            baseOffset = startPosition * pixelsPerMs;

            if (frozen) {
                // When frozen no cursor line is drawn and the band stops half a cursor width short
                // of the head.
                float widthAdjust = waveEndX - cursorWidth / 2.0f;

                canvas.drawRect(baseOffset, 0, widthAdjust, maxBarHeight, fillPaint);
            } else {
                canvas.drawLine(waveEndX, 0, waveEndX, getHeight(), cursorPaint);
                canvas.drawRect(baseOffset, 0, waveEndX, maxBarHeight, fillPaint);
            }
        } else {
            baseOffset = centerX - amplitudes.size() * barSpacing;
            if (frozen) {
                // In the scrolling frozen case the band ends 1.5 cursor widths before the centre
                // and the bars shift left by the same amount.
                float widthAdjust = 1.5f * cursorWidth;

                canvas.drawRect(baseOffset, 0, waveEndX - widthAdjust, maxBarHeight, fillPaint);
                baseOffset -= widthAdjust;
            } else {
                canvas.drawLine(waveEndX, 0, waveEndX, getHeight(), cursorPaint);
                canvas.drawRect(baseOffset, 0, waveEndX, maxBarHeight, fillPaint);
            }
        }

        for (int i = 0; i < amplitudes.size(); ++i) {
            float barX = baseOffset + i * barSpacing;

            // Bars are never drawn right of the centre.
            if (barX > centerX) {
                barX = centerX;
            }
            float amplitude = amplitudes.get(i);
            float scaledValue = scaleAmplitude(maxBarHeight, amplitude);

            if (scaledValue > maxBarHeight) {
                scaledValue = maxBarHeight;
            }
            // Each bar is a vertical line symmetric about centerY, scaledValue long on each side.
            canvas.drawLine(barX, centerY - scaledValue, barX, centerY + scaledValue, waveformPaint);
        }

        if (!frozen) {
            canvas.drawText(title, labelPadding, labelY, textPaint);
        }

        unlockCanvasAndPost(canvas);
    }

    /**
     * Maps an amplitude to a half-height: the ratio to maxAmplitude clamped to 0..1, times limit
     * times BAR_SCALE over 2. Example: maxAmplitude 100, amplitude 50 and limit 200 give 40, a bar
     * 80 pixels tall.
     */
    private float scaleAmplitude(float limit, float amplitude) {
        float result = amplitude / maxAmplitude;

        if (result < 0) {
            result = 0;
        }
        if (result > 1) {
            result = 1;
        }
        return result * limit * BAR_SCALE / 2;
    }

    private void initPaints() {
        baselinePaint = new Paint();
        baselinePaint.setColor(ColorPalette.getColor(getContext(), ResourceIds.Dimen.dimen_j));
        baselinePaint.setStrokeWidth(3);
        baselinePaint.setAntiAlias(true);

        cursorPaint = new Paint();
        cursorPaint.setColor(ColorPalette.getColor(getContext(), ResourceIds.Dimen.dimen_x));
        cursorPaint.setStrokeWidth(getResources().getDimensionPixelSize(ResourceIds.Drawable2.drawable_h0));
        cursorPaint.setAntiAlias(true);
        fillPaint = new Paint();
        fillPaint.setColor(ColorPalette.getColor(getContext(), ResourceIds.Dimen.dimen_a0));
        fillPaint.setAntiAlias(true);

        waveformPaint = new Paint();
        waveformPaint.setColor(ColorPalette.getColor(getContext(), ResourceIds.Dimen.dimen_Z));
        waveformPaint.setAntiAlias(true);

        textPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);

        textPaint.density = getResources().getDisplayMetrics().density;
        textPaint.setColor(ColorPalette.getColor(getContext(), ResourceIds.Dimen.dimen_A));
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextSize(getResources().getDimensionPixelSize(ResourceIds.Drawable2.drawable_H2));
        textPaint.setTextAlign(Paint.Align.LEFT);
    }

    /**
     * The peak only rises; reset does not lower it. Each new peak is passed to the region manager
     * when one is set.
     */
    private void updateMaxAmplitude(int amplitude) {
        if (maxAmplitude < amplitude) {
            maxAmplitude = amplitude;
            if (regionManager != null) {
                regionManager.applyZoom(amplitude);
            }
        }
    }

    //---------------------------     For external launch methods -----------------------------------
    public void addSamples(float[] newSamples) {
        // Reduces the buffer to one value: the square root of its largest absolute 16-bit sample.
        // Example: a peak of 10000 gives 100. An empty buffer adds 0.
        int max = 0;
        for (float f : newSamples) {
            max = Math.max(Math.abs(PcmConverter.floatToShort(f)), max);
        }
        int amplitude = (int) Math.sqrt(max);
        synchronized (amplitudes) {
            amplitudes.add(amplitude);
        }
        updateMaxAmplitude(amplitude);
    }

    /**
     * Clears both the stored bars and the surface; maxAmplitude and barSpacing keep their values.
     */
    public void reset() {
        synchronized (amplitudes) {
            amplitudes.clear();
        }
        clearWaveform();
    }

    /**
     * Clears the surface and draws the cursor line at the startPosition x, or at the centre once
     * startPosition reaches durationMs, plus the baseline at mid-height.
     */
    public void drawStaticLines(Canvas canvas) {
        if (canvas == null) {
            return;
        }
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        if (startPosition >= durationMs) {
            canvas.drawLine(getWidth() / 2.0f, 0, getWidth() / 2.0f, getHeight(), cursorPaint);
        } else {
            float pos = startPosition * pixelsPerMs;

            canvas.drawLine(pos, 0, pos, getHeight(), cursorPaint);
        }
        canvas.drawLine(0, getHeight() / 2.0f, getWidth(), getHeight() / 2.0f, baselinePaint);
    }

    /**
     * On Android 12 and later a non-zero font weight adjustment makes the label bold. The title is
     * wrapped with direction marks for the default locale and shortened in the middle to fit the
     * measured width less labelPadding.
     */
    public void setScaleAndTitle(float pixelsPerMs, long durationMs, String title) {
        this.pixelsPerMs = pixelsPerMs;
        this.durationMs = durationMs;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                getResources().getConfiguration().fontWeightAdjustment != 0) {
            textPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        } else {
            textPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
        }

        int width = getMeasuredWidth();
        float maxWidth = width - labelPadding;

        Locale locale = Locale.getDefault();

        this.title = (String) TextUtils.ellipsize(BidiFormatter.getInstance(locale).unicodeWrap(title, TextDirectionHeuristicsCompat.LOCALE), textPaint, maxWidth, TextUtils.TruncateAt.MIDDLE);
    }

    /**
     * Switches to frozen drawing for the given session length and bar height.
     */
    public void setFrozenDuration(float maxBarHeight, long sessionTime) {
        durationMs = sessionTime;
        this.maxBarHeight = maxBarHeight;
        frozen = true;
    }

    /**
     * Seeds the full-scale amplitude with the project's getPlaybackRate value.
     */
    public void setRegionManager(RegionManagerView regions, Project project) {
        regionManager = regions;
        maxAmplitude = project.getPlaybackRate();
    }

    /**
     * Spacing follows elapsed time only up to durationMs; past that it keeps its last value, so
     * new bars push old ones off. Example: 0.009 px/ms, 30000 ms and 100 bars give 2.7 px, and
     * width 1080 then keeps at most 200 bars.
     */
    public void updatePosition(long position) {
        synchronized (amplitudes) {
            if (position <= durationMs) {
                barSpacing = pixelsPerMs * position / amplitudes.size();
            }
            // Nothing is drawn with no bars or zero spacing.
            if (amplitudes.size() == 0 || barSpacing == 0) {
                return;
            }
            while (amplitudes.size() > (getWidth() / 2.0) / barSpacing) {
                amplitudes.remove(0);
            }
            drawWaveform(position, amplitudes);
        }
    }

    /**
     * Used on the next draw; does not repaint.
     */
    public void setStartPosition(long time) {
        startPosition = time;
    }
}
