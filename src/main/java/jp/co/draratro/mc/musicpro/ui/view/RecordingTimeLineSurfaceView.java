/*
 * Renders a recording timeline ruler into a TextureView: a shaded band between the paddings, a
 * left border strip, labelled tick marks and a cursor bitmap. Labels show elapsed time when the
 * current project scene is active and bar numbers otherwise, and this is re-decided whenever tick
 * parameters are recomputed. Callers set scale, scroll start and zoom through applyZoomState, then
 * call drawAtPosition as time advances. Before the position reaches startTime the ruler stands
 * still and the cursor moves right; after that the cursor stays at the band's centre and the ticks
 * scroll left. Each draw also passes grid origin and spacing to an attached MarkView.
 */
package jp.co.draratro.mc.musicpro.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.TextureView;

import androidx.annotation.NonNull;

import jp.co.draratro.mc.musicpro.ResourceIds;
import jp.co.draratro.mc.musicpro.data.ProjectManager;
import jp.co.draratro.mc.musicpro.data.Scene;
import jp.co.draratro.mc.musicpro.data.TempoSettings;
import jp.co.draratro.mc.musicpro.setting.TimeSignature;
import jp.co.draratro.mc.musicpro.ui.waveform.MediaSeekBar;
import jp.co.draratro.mc.musicpro.util.AppUtils;
import jp.co.draratro.mc.musicpro.util.ColorPalette;

public class RecordingTimeLineSurfaceView extends TextureView {
    public static final int DEFAULT_CAPACITY = 100;

    private float pixelsPerMs;
    /**
     * Position in ms where the ruler switches from static to scrolling; tickCount is derived from
     * twice this length.
     */
    private long startTime;
    private int viewWidth;
    private int leftPadding;
    private int rightPadding;
    private int zoomLevel;
    private MarkView markView;
    /**
     * Pixels from the band's left edge to the first grid line handed to MarkView; in bar mode it
     * is pushed forward to the next bar start.
     */
    private float beatOffset;
    private int markerWidth;
    /**
     * Added to every drawAtPosition argument, so callers pass times relative to this start.
     */
    private long startPosition;

    // for beat information
    private SeekBarTickDrawer.TimeLevel timeLevel;
    private SeekBarTickDrawer.CountLevel beatTypeSpec;
    private TimeSignature beatType;
    /**
     * Length of one tick in the current mode; multiplied by pixelsPerMs for tick spacing and used
     * as the divisor when splitting elapsed time into whole ticks.
     */
    private long unitLength;
    private float pixelsPerTick;
    private int tickCount;
    /**
     * Set in updateBeatParams; true draws time labels from timeLevel, false draws bar numbers from
     * beatType and beatTypeSpec.
     */
    private boolean useTimeMode = true;

    // Drawing
    private Paint tickPaint;
    private int labelBaseline;
    private int labelOffsetX;
    private int longTickHeight;
    private int mediumTickHeight;
    private int shortTickHeight;
    private Paint labelPaint;
    private Paint backgroundPaint;
    private Paint borderPaint;
    private Bitmap cursorBitmap;
    private Paint cursorPaint;
    private boolean translucent = false;

    public RecordingTimeLineSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        cursorBitmap = BitmapFactory.decodeResource(getResources(), ResourceIds.Fraction.fraction_U2);
        setOpaque(false);
        setSurfaceTextureListener(new SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(@NonNull SurfaceTexture surface, int width, int height) {
                updateLayout();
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

        initPaints();
    }

    /**
     * Recomputes the tick unit for the current zoomLevel; it must run after zoomLevel and
     * startTime are set, since the level lists are indexed by zoomLevel and tickCount depends on
     * startTime. Time mode is used only when a current scene exists and is active.
     */
    private void updateBeatParams() {
        Scene current = ProjectManager.getInstance().getCurrentProject();
        useTimeMode = false;
        if (current != null) {
            useTimeMode = current.isActive();
        }

        if (useTimeMode) {
            timeLevel = SeekBarTickDrawer.getTimeLevels().get(zoomLevel);
            unitLength = timeLevel.getMsPerTick(); // Milliseconds per tick.
        } else {
            TempoSettings tempo = ProjectManager.getInstanceForContext(getContext()).getProjectSettings();

            beatType = TimeSignature.getBeatType(tempo.getBeatTypeKey());
            beatTypeSpec = SeekBarTickDrawer.getCountLevels().get(zoomLevel);
            unitLength = SeekBarTickDrawer.calcCountPerTick(tempo, zoomLevel);
        }

        // Example: startTime 5000 and unitLength 500 give tickCount 20, and the draw loops render
        // 21 ticks, indices 0 through 20.
        tickCount = (int) (2 * startTime / unitLength); // Visible beat markers.
        pixelsPerTick = unitLength * pixelsPerMs;
    }

    /**
     * Draws one bar-mode tick at x offset, where indexInView plus startTick is the tick's absolute
     * index from the ruler origin. Ticks on a multiple of the time signature numerator start a bar
     * and get a long line and a label; the rest get a short line.
     */
    private void drawBeatTick(Canvas canvas, int indexInView, int startTick, float offset) {
        if (zoomLevel < SeekBarTickDrawer.LEVEL_HALF_BEAT) {
            int tick = indexInView + startTick;

            if (tick % beatType.getNumerator() == 0) {
                tick++;
                // The increment and the minus one cancel, so this is tick / numerator, times the
                // level's count per bar, plus one. Example: numerator 4, tick 8 and count per bar
                // 1 give bar 3.
                int bars = (int) ((tick - 1) / beatType.getNumerator() * beatTypeSpec.getCountPerBar() + 1.0);

                canvas.drawLine(offset, 0, offset, longTickHeight, tickPaint);
                canvas.drawText(String.valueOf(bars), offset + labelOffsetX, labelBaseline, labelPaint);
            } else {
                // beat
                canvas.drawLine(offset, 0, offset, shortTickHeight, tickPaint);
            }
        } else {
            // At LEVEL_HALF_BEAT and the levels above it, bar-start ticks alternate between long
            // lines with a whole number and medium lines with a decimal label.
            int tick = indexInView + startTick;

            if (tick % beatType.getNumerator() == 0) {
                int bars = tick / beatType.getNumerator();
                int step;
                double stepOffsetToDraw;
                if (zoomLevel == SeekBarTickDrawer.LEVEL_HALF_BEAT) {
                    step = 2;
                } else {
                    step = beatType.getNumerator();
                }
                // step is 2 both at LEVEL_HALF_BEAT and at any other level whose numerator is 2;
                // then the decimal part depends only on the numerator, not on bars.
                if (step == 2) {
                    stepOffsetToDraw = 0.1 * (beatType.getNumerator()) / 2;
                } else {
                    stepOffsetToDraw = 0.1 * (bars % step);
                }
                // Example at LEVEL_HALF_BEAT with numerator 4: tick 4 gives bars 1, step 2,
                // stepOffsetToDraw 0.2 and barNumber 1; bars is odd, so a medium line labelled 1 +
                // 0.2 + 0.1 is drawn, while tick 8 gives bars 2 and a long line labelled 2.
                int barNumber = bars / step + 1;
                double valueToDraw = barNumber + (stepOffsetToDraw + 0.1);
                if (bars % step == 0) {
                    canvas.drawLine(offset, 0, offset, longTickHeight, tickPaint);
                    canvas.drawText(String.valueOf(barNumber), offset + labelOffsetX, labelBaseline, labelPaint);
                } else {
                    canvas.drawLine(offset, 0, offset, mediumTickHeight, tickPaint);
                    canvas.drawText(String.valueOf(valueToDraw), offset + labelOffsetX, labelBaseline, labelPaint);
                }
            } else {
                canvas.drawLine(offset, 0, offset, shortTickHeight, tickPaint);
            }
        }
    }

    private void drawCursor(Canvas canvas, float offset, float top) {
        // Shifts the bitmap left by half markerWidth, less one pixel, so it sits centred on
        // offset; markerWidth stays 0 until updateLayout runs.
        float markCenter = offset - markerWidth / 2.0f + 1;

        if (cursorBitmap == null) {
            cursorBitmap = BitmapFactory.decodeResource(getResources(), ResourceIds.Fraction.fraction_U2);
        }
        canvas.drawBitmap(cursorBitmap, markCenter, top, cursorPaint);
    }

    /**
     * Draws the static ruler: ticks start at the left padding with absolute indices from 0, and
     * the cursor moves with position.
     */
    private void drawTimelinePlain(long position) {
        // lockCanvas returns null while the surface is not ready, so a draw before
        // onSurfaceTextureAvailable does nothing.
        Canvas canvas = lockCanvas(new Rect(0, 0, getWidth(), getHeight()));
        if (canvas == null) {
            return;
        }
        if (!translucent) {
            canvas.drawColor(ColorPalette.getColor(getContext(), ResourceIds.Dimen.dimen_h));
        } else {
            // CLEAR mode wipes the surface to transparent whatever color is passed, letting views
            // behind show through.
            canvas.drawColor(ColorPalette.getColor(getContext(), ResourceIds.Dimen.dimen_a2), PorterDuff.Mode.CLEAR);
        }
        canvas.drawRect(leftPadding, 0, getWidth() - rightPadding, getHeight(), backgroundPaint);
        drawLeftBorder(canvas);
        for (int i = 0; i <= tickCount; i++) {
            float timelineX = leftPadding + i * pixelsPerTick;

            if (useTimeMode) {
                if (i % timeLevel.getTicksPerBar() == 0) {
                    canvas.drawLine(timelineX, 0, timelineX, longTickHeight, tickPaint);
                    String timeText = SeekBarTickDrawer.formatDuration(i * timeLevel.getMsPerTick());

                    canvas.drawText(timeText, timelineX + labelOffsetX, labelBaseline, labelPaint);
                } else {
                    canvas.drawLine(timelineX, 0, timelineX, mediumTickHeight, tickPaint);
                }
            } else {
                // use bar-beat
                drawBeatTick(canvas, i, 0, timelineX);
            }
        }

        // Example: leftPadding 10, position 2000 ms and pixelsPerMs 0.1 put the cursor at x 210.
        float pos = leftPadding + position * pixelsPerMs;

        drawCursor(canvas, pos, 0);

        unlockCanvasAndPost(canvas);
    }

    /**
     * Draws the scrolling ruler: tick indices are shifted by the ticks elapsed since startTime,
     * and the cursor stays fixed at the band's centre.
     */
    private void drawTimelineScrolled(long position) {
        Canvas canvas = lockCanvas(new Rect(0, 0, getWidth(), getHeight()));
        if (canvas == null) {
            return;
        }
        if (!translucent) {
            canvas.drawColor(ColorPalette.getColor(getContext(), ResourceIds.Dimen.dimen_h));
        } else {
            canvas.drawColor(ColorPalette.getColor(getContext(), ResourceIds.Dimen.dimen_a2), PorterDuff.Mode.CLEAR);
        }
        canvas.drawRect(leftPadding, 0, getWidth() - rightPadding, getHeight(), backgroundPaint);
        drawLeftBorder(canvas);
        long elapsed = position - startTime;

        // Example: unitLength 500 and elapsed 1200 give divider 2 and remainder 200; the first
        // visible tick is the next whole one, so offset becomes 300 ms in pixels and divider 3,
        // the absolute index of the tick drawn at i = 0.
        int divider = (int) (elapsed / unitLength); // divide measure
        long remainder = elapsed % unitLength; // rest of time for measure

        float offset = 0f;
        if (remainder == 0) {
            offset = 0;
        } else {
            offset = (unitLength - remainder) * pixelsPerMs;
            divider++;
        }
        if (useTimeMode) {
            beatOffset = offset;
        } else {
            // In bar mode the grid origin moves on to the next bar start. Example: numerator 4 and
            // divider 6 add 2 tick widths to offset.
            if (divider % beatType.getNumerator() == 0) {
                beatOffset = offset;
            } else {
                beatOffset = offset + pixelsPerTick * (beatType.getNumerator() - divider % beatType.getNumerator());
            }
        }

        for (int i = 0; i <= tickCount; i++) {
            float timelineX = leftPadding + offset + i * pixelsPerTick;

            if (useTimeMode) {
                // Absolute tick index, so long ticks and time labels stay tied to time rather than
                // to screen slots.
                int divIndex = i + divider;

                if (divIndex % timeLevel.getTicksPerBar() == 0) {
                    canvas.drawLine(timelineX, 0, timelineX, longTickHeight, tickPaint);
                    String timeText = SeekBarTickDrawer.formatDuration(divIndex * timeLevel.getMsPerTick());

                    canvas.drawText(timeText, timelineX + labelOffsetX, labelBaseline, labelPaint);
                } else {
                    canvas.drawLine(timelineX, 0, timelineX, mediumTickHeight, tickPaint);
                }
            } else {
                // use bar-beat
                drawBeatTick(canvas, i, divider, timelineX);
            }
        }

        // Uses viewWidth cached by updateLayout rather than the current getWidth().
        float pos = leftPadding + (viewWidth - rightPadding - leftPadding) / 2.0f;

        drawCursor(canvas, pos, 0);

        unlockCanvasAndPost(canvas);
    }

    private int getPixelDimension(int id) {
        return getResources().getDimensionPixelSize(id);
    }

    /**
     * Builds paints and tick and label geometry from resources once, from the constructor; the
     * background color is filled in later by updateLayout.
     */
    private void initPaints() {
        // fixed tick and label
        tickPaint = new Paint();
        tickPaint.setAntiAlias(true);
        tickPaint.setColor(getResources().getColor(ResourceIds.Dimen.dimen_o, null));
        tickPaint.setStyle(Paint.Style.FILL);
        tickPaint.setTextSize(getPixelDimension(ResourceIds.Drawable2.drawable_w7));
        tickPaint.setTextAlign(Paint.Align.CENTER);

        int labelTextSize = getPixelDimension(ResourceIds.Drawable2.drawable_w7);

        labelPaint = new Paint();
        labelPaint.setAntiAlias(true);
        labelPaint.setColor(getResources().getColor(ResourceIds.Dimen.dimen_k, null));
        labelPaint.setStyle(Paint.Style.FILL);
        labelPaint.setTextSize(labelTextSize);
        labelPaint.setTextAlign(Paint.Align.CENTER);

        // background
        backgroundPaint = new Paint();

        cursorPaint = new Paint();
        cursorPaint.setColor(ColorPalette.getColor(getContext(), ResourceIds.Dimen.dimen_x));

        // line at the left margin
        borderPaint = new Paint();
        borderPaint.setColor(AppUtils.getColor(ResourceIds.Dimen.dimen_i));
        borderPaint.setStyle(Paint.Style.FILL);

        // label position next to a tick
        labelOffsetX = getPixelDimension(ResourceIds.Drawable2.drawable_v7) + labelTextSize / 2;
        int numberHeight = labelTextSize;
        // Labels are centre-aligned, so labelOffsetX puts each label's centre half a text size
        // plus a gap right of its tick; the baseline sits 21.8 dp plus one text height below the
        // top.
        labelBaseline = AppUtils.dpToPx(21.8) + numberHeight;

        // tick line
        longTickHeight = getPixelDimension(ResourceIds.Drawable2.drawable_Y);
        mediumTickHeight = getPixelDimension(ResourceIds.Drawable2.drawable_g1);
        shortTickHeight = getPixelDimension(ResourceIds.Drawable2.drawable_T0);
    }


    /**
     * Runs when the surface texture becomes available: caches size and padding, recomputes tick
     * parameters and draws once at startPosition. Unlike drawAtPosition it neither resets
     * beatOffset nor updates MarkView.
     */
    private void updateLayout() {
        viewWidth = getWidth();
        leftPadding = getPaddingLeft();
        rightPadding = getPaddingRight();
        updateBeatParams();
        markerWidth = getResources().getDimensionPixelSize(ResourceIds.Drawable2.drawable_N0);

        // The background color is set only here, so a later setTranslucent call changes the clear
        // and the border but not this paint until updateLayout runs again.
        if (!translucent) {
            backgroundPaint.setColor(getResources().getColor(ResourceIds.Dimen.dimen_h, null));
        } else {
            backgroundPaint.setColor(ColorPalette.getColor(getContext(), ResourceIds.Dimen.dimen_a2));
        }

        if (startPosition < startTime) {
            drawTimelinePlain(startPosition);
        } else {
            drawTimelineScrolled(startPosition);
        }
    }

    /**
     * Fills a strip from x 0, as wide as a dimension resource, over the full height; nothing is
     * drawn when translucent.
     */
    public void drawLeftBorder(Canvas canvas) {
        if (translucent) {
            return;
        }

        Resources resources = getResources();
        float borderWidth = resources.getDimension(ResourceIds.Drawable2.drawable_Q6);

        canvas.drawRect(
                0,
                0,
                borderWidth,
                getHeight(),
                borderPaint
        );
    }

    //-----------------------   public method for external call -----------------------------

    public void applyZoomState(float newScale, long newStart, MediaSeekBar seekbar) {
        // Stores scale, scroll start and zoom before recomputing, because updateBeatParams reads
        // all three; nothing is redrawn until drawAtPosition is called.
        pixelsPerMs = newScale;
        startTime = newStart;
        zoomLevel = seekbar.getZoomLevel();

        updateBeatParams();
    }

    /**
     * The static path resets beatOffset to 0 because the grid then starts at the band's left edge.
     */
    public void drawAtPosition(long position) {
        position += startPosition;

        if (position < startTime) {
            beatOffset = 0;
            drawTimelinePlain(position);
        } else {
            drawTimelineScrolled(position);
        }

        // Grid spacing is one tick in time mode and one bar, numerator ticks, in bar mode, both
        // starting at beatOffset.
        if (markView != null) {
            if (useTimeMode) {
                markView.setGrid(beatOffset, pixelsPerTick);
            } else {
                markView.setGrid(beatOffset, beatType.getNumerator() * pixelsPerTick);
            }
        }
    }

    public void setMarkView(MarkView markView) {
        this.markView = markView;
    }

    /**
     * Redraws at once so the cursor or scroll reflects the new start.
     */
    public void setStartPosition(long time) {
        startPosition = time;
        drawAtPosition(0);
    }

    /**
     * Takes effect on the next draw; the background paint follows only after updateLayout.
     */
    public void setTranslucent(boolean t) {
        translucent = t;
    }
}
