/*
 * Draws a waveform one column at a time over colored backgrounds for the region, its take
 * segments, muted parts and the selected ear range. onDraw copies the region's segments and paints
 * the backgrounds through drawRegions. Then, for each column, it asks snapToSegment to set the
 * waveform color and return the x where that color stops, so colors are recomputed only past that
 * x or inside the ear range. Times become pixels through TakeAreaUtils.timeToPixel with the
 * inherited startTimeMs and durationMs, and apart from setDrag the setters only store state
 * without redrawing.
 */
package jp.co.draratro.mc.musicpro.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;

import java.util.concurrent.CopyOnWriteArrayList;

import jp.co.draratro.mc.musicpro.ResourceIds;
import jp.co.draratro.mc.musicpro.data.Segment;
import jp.co.draratro.mc.musicpro.data.TakeGroup;
import jp.co.draratro.mc.musicpro.ui.waveform.util.WaveformEditorBase;
import jp.co.draratro.mc.musicpro.util.AppUtils;
import jp.co.draratro.mc.musicpro.util.ColorPalette;
import jp.co.draratro.mc.musicpro.util.LogUtils;
import jp.co.draratro.mc.musicpro.util.TakeAreaUtils;

/*
 * Waveform view of the editor. Draws the take segments of a region, muted
 * areas and the ears of the selected range behind the waveform.
 */

public class EditorWaveView extends WaveformView {
    private static final String TAG = "EditorWaveView";

    // ear size
    public static final int EAR_WIDTH = AppUtils.getDimensionSizeRes(ResourceIds.Drawable2.ear_width);
    /** The narrowest area that still holds both of its ears. */
    public static final int MIN_AREA_WIDTH = 2 * EAR_WIDTH;
    /**
     * Height in pixels of the bars drawEars lays along the top and bottom between the two ears.
     */
    public static final int EAR_CAP_SIZE = 5;

    //segment type
    public static final String TRACK_TYPE = "track";
    public static final String TAKE_TYPE = "take";

    private static final float MIN_PEAK = 1.0f;
    /**
     * When not dragging, onDraw draws this fraction of pointCount past gainMax; while dragging it
     * draws a full pointCount.
     */
    private static final float IDLE_EXTRA_RATIO = 0.4f;
    /**
     * Drawing is narrowed to a window around pointCount only when the view is more than this many
     * times pointCount wide.
     */
    private static final int SCALE_DIVISOR = 2;
    private Paint fillPaint;
    private Paint accentPaint;
    private boolean drag;
    /**
     * Gates the body of drawEars; the ear highlight in drawRegions does not check it.
     */
    private boolean canDisplayEar;
    /**
     * Only stored and returned; nothing in this class reads it.
     */
    private boolean doubleClickable;
    /**
     * Turns on the ears, the ear highlight, isInEarRange and the selected palette variants.
     */
    private boolean selected;
    /**
     * A positive value marks a selected take; with 0, every take's segments keep their own colors,
     * and segments use -1 for no take.
     */
    private int takeId;
    private long earStartTimeMs;
    private long earEndTimeMs;
    private Paint earPaint;
    /**
     * When non-null with its menu enabled, the area outside the region up to getLimit is shown
     * muted instead of blank.
     */
    private WaveformEditorBase menuManager;
    private TrackOnChecker regionMuteController;
    /**
     * Last color pushed to waveformPaint, so setPaintColor can skip repeated setColor calls across
     * columns.
     */
    private int currentColor;
    /**
     * Source of the region range and, on each draw, of the segment list; when it is null, the
     * range is the whole width.
     */
    private TakeGroup region;
    // gains of short hop for drawing
    private short[] frameGains;

    private int mOverscan;

    public EditorWaveView(Context context) {
        super(context);
        initPaints();
    }

    public EditorWaveView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public EditorWaveView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    public EditorWaveView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initPaints();
    }
    // Initiate the Paint color for drawing.
    private void initPaints() {
        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(true);

        earPaint = new Paint();
        earPaint.setStyle(Paint.Style.FILL);
        earPaint.setColor(ColorPalette.getColor(this.getContext(), ResourceIds.Dimen.ear_color));
        earPaint.setAntiAlias(true);

        accentPaint = new Paint();
        accentPaint.setStyle(Paint.Style.FILL);
        accentPaint.setAntiAlias(true);
    }

    /**
     * Pixel span of the region from its getOffset and getSortOrder times, or the whole width with
     * no region; the values are not clamped to the view.
     */
    private int[] getRegionRange() {
        int[] ret = new int[2];
        if (this.region == null) {
            return new int[]{0, this.getWidth()};
        }
        ret[0] = TakeAreaUtils.timeToPixel(this.region.getOffset(), this.getWidth(), startTimeMs, durationMs);
        ret[1] = TakeAreaUtils.timeToPixel(this.region.getSortOrder(), this.getWidth(), this.startTimeMs, this.durationMs);

        return ret;
    }

    /**
     * Wider span used while the menu is enabled, from getLane to getLevel with the end capped at
     * menuManager.getLimit(); both callers check menuManager first.
     */
    private int[] getWholeRegionRange() {
        int[] ret = new int[2];
        if (this.region == null) {
            return new int[]{0, this.getWidth()};
        }
        ret[0] = TakeAreaUtils.timeToPixel(this.region.getLane(), this.getWidth(), startTimeMs, durationMs);
        ret[1] = TakeAreaUtils.timeToPixel(Math.min(
                this.region.getLevel(), menuManager.getLimit()),
                this.getWidth(),
                this.startTimeMs,
                this.durationMs);

        return ret;
    }

    /**
     * Paints the backgrounds in layers. First come muted strips between the two ranges when the
     * menu is on. Then comes one of three fills: all muted, the group color with muted takes over
     * it, or one color per segment with outlined edges. Last comes the selected take's ear
     * highlight.
     */
    private void drawRegions(Canvas canvas) {
        int[] rr = getRegionRange();
        int paletteColor = ColorPalette.getColor(this.getContext(), ResourceIds.Dimen.muted_fill_color);

        if (menuManager != null && menuManager.isMenuEnabled()) {
            // fill the parts of the whole region outside the region range
            int[] lr = getWholeRegionRange();
            fillPaint.setColor(paletteColor);
            canvas.drawRect(rr[0], 0, lr[0], getHeight(), fillPaint);
            canvas.drawRect(rr[1], 0, lr[1], getHeight(), fillPaint);
        }

        if ((!isTakeSelected() && regionMuteController.isTrackMuted()) // paint the whole region if take is not selected, and mute is on
                || (isTakeSelected() && regionMuteController.isTakeMuted(takeId))) {  // paint the whole region if take is selected, and mute is on
            int rectStart = Math.max(0, rr[0]);
            int rectEnd = Math.min(this.getWidth(), rr[1]);
            fillPaint.setColor(paletteColor);
            canvas.drawRect(rectStart, 0, rectEnd, getHeight(), fillPaint);
            // Returning here also skips the selected-take highlight at the end of the method.
            return;
        } else if (!isTakeSelected() && !region.isLocked()) {
            // fill the region with its group color, then paint the muted takes over it
            int regionStart = Math.max(0, rr[0]);
            int regionEnd = Math.min(this.getWidth(), rr[1]);
            fillPaint.setColor(ColorPalette.getPaletteDarkColor(region.getGroupIndex(), this.selected));
            canvas.drawRect(regionStart, 0, regionEnd, getHeight(), fillPaint);
            for (Segment area : this.takeEffectAreas) {
                if (regionMuteController.isTakeMuted(area.getTakeId())) {
                    int rectStart = TakeAreaUtils.timeToPixel(area.getStartTime(), this.getWidth(), startTimeMs, durationMs);
                    int rectEnd = Math.min(TakeAreaUtils.timeToPixel(area.getEndTime(), this.getWidth(), startTimeMs, durationMs), this.getWidth());
                    rectStart = Math.max(rr[0], rectStart);
                    rectEnd = Math.min(rr[1], rectEnd);

                    // When a muted segment clamps to an empty span, the loop ends and segments
                    // after it are not checked.
                    if (rectStart > rectEnd) {
                        break;
                    }
                    fillPaint.setColor(paletteColor);
                    canvas.drawRect(rectStart, 0, rectEnd, getHeight(), fillPaint);
                }
            }
        } else {
            // paint each segment with the color of its take
            for (Segment takeArea : this.takeEffectAreas) {
                int rectStart = TakeAreaUtils.timeToPixel(takeArea.getStartTime(), this.getWidth(), startTimeMs, durationMs);
                int rectEnd = Math.min(TakeAreaUtils.timeToPixel(takeArea.getEndTime(), this.getWidth(), startTimeMs, durationMs), this.getWidth());
                rectStart = Math.max(rr[0], rectStart);
                rectEnd = Math.min(rr[1], rectEnd);
                rectStart = Math.max(0, rectStart);
                rectEnd = Math.min(this.getWidth(), rectEnd);
                if (rectEnd < rectStart) {
                    continue;
                }
                // muted take
                if ((takeArea.getTakeId() != -1) && regionMuteController.isTakeMuted((takeArea.getTakeId()))) {
                    fillPaint.setColor(paletteColor);
                    accentPaint.setColor(ColorPalette.getColor(this.getContext(), ResourceIds.Dimen.muted_wave_color));
                } else if (takeArea.getTakeId() != -1
                        && (takeId == takeArea.getTakeId() || takeId == 0)) {
                    fillPaint.setColor(ColorPalette.getPaletteDarkColor(takeArea.getTakeId(), this.selected));
                    accentPaint.setColor(ColorPalette.getPaletteDarkerColor(takeArea.getTakeId(), this.selected));
                } else  if ( takeArea.getTakeId() == -1 && takeId == 0) {
                    fillPaint.setColor(ColorPalette.getColor(this.getContext(), ResourceIds.Dimen.no_take_fill_color));
                    accentPaint.setColor(fillPaint.getColor());
                } else {
                    fillPaint.setColor(paletteColor);
                    accentPaint.setColor(ColorPalette.getColor(this.getContext(), ResourceIds.Dimen.muted_wave_color));
                }
                canvas.drawRect(rectStart, 0, rectEnd, getHeight(), fillPaint);
                drawSegmentEdges(canvas, rectStart, rectEnd);
            }
        }
        // highlight the ear range of the selected take
        if (selected && takeId > 0) {
            float radius = getRadius();
            fillPaint.setColor(ColorPalette.getPaletteDarkColor(takeId, true));
            canvas.drawRoundRect(getEarStartPos(), 0, getEarEndPos(), getHeight(), radius, radius, fillPaint);
        }

    }

    /**
     * Outlines a segment with accentPaint bars along its top, left, bottom and right sides; the
     * bar thickness is read from resources on every call.
     */
    private void drawSegmentEdges(Canvas canvas, int segmentStartX, int segmentEndX) {
        int heightEdge = getResources().getDimensionPixelSize(ResourceIds.Drawable2.segment_edge_width);
        int height = getHeight();
        canvas.drawRect(segmentStartX, 0, segmentEndX, heightEdge, accentPaint);
        canvas.drawRect(segmentStartX, 0, segmentStartX + heightEdge, height, accentPaint);
        canvas.drawRect(segmentStartX, height - heightEdge, segmentEndX, height, accentPaint);
        canvas.drawRect(segmentEndX, 0, segmentEndX - heightEdge, height, accentPaint);
    }

    // draw the ears at both ends of the selected range, joined by thin bars at the top and bottom
    private void drawEars(Canvas canvas) {
        int height = getHeight();
        float radius = getRadius();
        // Positions come from the ear times, not the region; onDraw calls this for every selected
        // view, and canDisplayEar alone decides whether anything appears.
        int left = TakeAreaUtils.timeToPixel(earStartTimeMs, this.getWidth(), startTimeMs, durationMs);
        int right = TakeAreaUtils.timeToPixel(earEndTimeMs, this.getWidth(), startTimeMs, durationMs);
        if (canDisplayEar) {
            RectF leftEar = new RectF(left, 0, left + EAR_WIDTH, height);
            RectF rightEar = new RectF(right - EAR_WIDTH, 0, right, height);
            // Radii are x,y pairs in the order top-left, top-right, bottom-right, bottom-left, so
            // each ear rounds only its outer corners.
            float[] leftRadius = {radius, radius, 0, 0, 0, 0, radius, radius};
            float[] rightRadius = {0, 0, radius, radius, radius, radius, 0, 0};
            Path path = new Path();
            path.addRoundRect(leftEar, leftRadius, Path.Direction.CW);
            path.addRoundRect(rightEar, rightRadius, Path.Direction.CW);
            path.addRect(left + EAR_WIDTH, 0, right - EAR_WIDTH, EAR_CAP_SIZE, Path.Direction.CW);
            path.addRect(left + EAR_WIDTH, height - EAR_CAP_SIZE, right - EAR_WIDTH, height, Path.Direction.CW);
            canvas.drawPath(path, earPaint);
        }
    }

    @Override
    public void reset() {
        // Clearing currentColor resets the cache in setPaintColor, so the next non-zero color is
        // pushed to waveformPaint.
        super.reset();
        this.currentColor = 0;
    }

    public boolean canDisplayEar() {
        return this.canDisplayEar;
    }

    public void setCanDisplayEar(boolean canDisplayEar) {
        this.canDisplayEar = canDisplayEar;
    }

    public boolean getDoubleClickable() {
        return this.doubleClickable;
    }

    public boolean isSelectedRange() {
        return this.selected;
    }

    public void setDoubleClickable(boolean doubleClickable) {
        this.doubleClickable = doubleClickable;
    }

    public int getEarEndPos() {
        return TakeAreaUtils.timeToPixel(earEndTimeMs, this.getWidth(), startTimeMs, durationMs);
    }

    public long getEarEndTimeMs() {
        return earEndTimeMs;
    }

    public int getEarStartPos() {
        return TakeAreaUtils.timeToPixel(earStartTimeMs, this.getWidth(), startTimeMs, durationMs);
    }

    public long getEarStartTimeMs() {
        return earStartTimeMs;
    }

    public int getTakeId() {
        return takeId;
    }

    /**
     * Sets the waveform color for column x and returns the x up to which that color holds. Checks
     * run in order: inside an unlocked region's range, then the selected take's ear range, then
     * outside the region (muted up to the limit when the menu is on, otherwise color 0), then the
     * segments for the rest.
     */
    public int snapToSegment(final int x){
        int[] rr = getRegionRange();
        if (region != null && !region.isLocked()) {
            // inside the region range
            if (x >= rr[0] && x <= rr[1]) {
                if ((!isTakeSelected() && regionMuteController.isTrackMuted()) // muted color if take is not selected, and mute is on
                        || (isTakeSelected() && regionMuteController.isTakeMuted(takeId))) { // muted color if take is selected, and its mute is on
                    setPaintColor(ColorPalette.getColor(this.getContext(), ResourceIds.Dimen.muted_wave_color));
                    // A muted region keeps the muted color to its end: the pixel of the view's end
                    // time, capped at rr[1].
                    return Math.min(TakeAreaUtils.timeToPixel(startTimeMs + durationMs, this.getWidth(), startTimeMs, durationMs), rr[1]);
                } else {
                    // The group color is the default, a covering segment's muted take overrides
                    // it, and that segment's capped end is returned; with no covering segment the
                    // checks below run with this color already set.
                    setPaintColor(ColorPalette.getPaletteVariant(region.getGroupIndex(), selected));
                    for (Segment area : takeEffectAreas) {
                        int startX = TakeAreaUtils.timeToPixel(area.getStartTime(), this.getWidth(), startTimeMs, durationMs);
                        int end =  Math.min(Math.min(TakeAreaUtils.timeToPixel(area.getEndTime(), this.getWidth(), startTimeMs, durationMs), this.getWidth()), rr[1]);
                        if (x >= startX && x <= end) {
                            if (regionMuteController.isTakeMuted(area.getTakeId())) {
                                setPaintColor(ColorPalette.getColor(this.getContext(), ResourceIds.Dimen.muted_wave_color));
                            }
                            return end;
                        }
                    }
                }
            }
        }
        // Reached only when the region check above did not return; the selected take's color then
        // runs to the ear end.
        if (isInEarRange(x)) {
            if (takeId > 0) {
                setPaintColor(ColorPalette.getPaletteVariant(takeId, true));
                return getEarEndPos();
            }
        }
        int outsideColor;
        if (this.menuManager != null && this.menuManager.isMenuEnabled()) {
            outsideColor = ColorPalette.getColor(this.getContext(), ResourceIds.Dimen.muted_wave_color);
            // Before the region, the muted color holds up to the region start; this needs the view
            // to begin before the getOffset time.
            if (startTimeMs < region.getOffset() && x < rr[0]) {
                // before the region range
                this.setPaintColor(outsideColor);
                return rr[0];
            }
            int limitX = TakeAreaUtils.timeToPixel(menuManager.getLimit(), this.getWidth(), startTimeMs, durationMs);
            // After the region, columns up to the menu limit are muted, and columns past it get
            // color 0 through to the view's end.
            if ((startTimeMs + durationMs) > region.getSortOrder() && x > rr[1]) {
                // after the region range
                if (x > limitX) {
                    // beyond the limit, no waveform color
                    this.setPaintColor(0);
                    return this.getWidth();
                }
                this.setPaintColor(outsideColor);
                return limitX;
            }
        } else {
            outsideColor = 0;
        }
        // outside the region range
        if (startTimeMs < region.getOffset() && x < rr[0]) {
            this.setPaintColor(outsideColor);
            return rr[0];
        }
        if ((startTimeMs + durationMs) > region.getSortOrder() && x > rr[1]) {
            this.setPaintColor(outsideColor);
            return this.getWidth();
        }
        int result = 0;
        if (( !isTakeSelected() && regionMuteController.isTrackMuted()) // muted color if take is not selected, and mute is on
            ||
            (isTakeSelected() && regionMuteController.isTakeMuted(takeId))) { // muted color if the selected take is muted
            setPaintColor(ColorPalette.getColor(this.getContext(), ResourceIds.Dimen.muted_wave_color));
            // For an x at or past rr[0], this makes onDraw ask again at the next column.
            result = rr[0];
        } else {
            // result follows each segment in turn: its start when x lies before it, otherwise its
            // end. With segments at 100 to 300 and 400 to 600 and x = 350, the first sets 300 and
            // the second sets 400, neither covers x, so 400 is returned and the color is left as
            // it was.
            for (final Segment area : takeEffectAreas) {
                int startX = TakeAreaUtils.timeToPixel(area.getStartTime(), this.getWidth(), startTimeMs, durationMs);
                int end =  Math.min(Math.min(TakeAreaUtils.timeToPixel(area.getEndTime(), this.getWidth(), startTimeMs, durationMs), this.getWidth()), rr[1]);
                if (x < startX) {
                    //hit the gap, return the end of gap
                    result = startX;
                } else {
                    result = end;
                }
                if (x < startX || x > end) {
                    continue;
                }
                // A take gets its own variant when it is unmuted and matches the selected take, or
                // when none is selected. A no-take segment with none selected gets the no-take
                // color. Anything else gets the muted color.
                int color;
                if (area.getTakeId() != -1
                        && (takeId == area.getTakeId() || takeId == 0)
                        && !regionMuteController.isTakeMuted(area.getTakeId())) {
                    color = ColorPalette.getPaletteVariant(area.getTakeId(), this.selected);
                } else if (area.getTakeId() == -1 && !isTakeSelected()) {
                    color = ColorPalette.getColor(this.getContext(), ResourceIds.Dimen.no_take_wave_color);
                } else {
                    color = ColorPalette.getColor(this.getContext(), ResourceIds.Dimen.muted_wave_color);
                }
                this.setPaintColor(color);
                break;
            }
        }
        return result;
    }

    private boolean isInEarRange(int x) {
        return selected && (x >= getEarStartPos() && x <= getEarEndPos());
    }

    private boolean isTakeSelected() {
        return takeId > 0;
    }

    /**
     * Skips setColor when the color is unchanged, since onDraw may call this on many columns per
     * frame.
     */
    private void setPaintColor(int color) {
        if (color != currentColor) {
            currentColor = color;
            waveformPaint.setColor(this.currentColor);
        }
    }

    /**
     * Scans all gains for the largest, starting from MIN_PEAK so maxGain never drops below 1.0;
     * with no gains the old maxGain is kept.
     */
    protected void updateMaxPeak() {
        if (this.frameGains == null) {
            return;
        }
        float newMax = MIN_PEAK;
        for(int i = 0; i < this.frameGains.length; ++i) {
            if (this.frameGains[i] > newMax) {
                newMax = this.frameGains[i];
            }
        }
        LogUtils.debug("max = " + newMax);
        this.maxGain = newMax;
    }

    /**
     * Bar half-height is the normalized level times half the view height: with a height of 100 and
     * a level of 0.5, the bar runs 25 pixels above and below center.
     */
    protected void drawWaveBar(Canvas canvas, int x, int frameIndex, int measuredHeight, int center, Paint paint, short[] frameGains) {
        // get the middle height and divide by 2
        float v = normalizedLevel(frameIndex, frameGains.length, frameGains);
        float waveHeight = measuredHeight / (float) 2;
        // get the real wave height by mul by max wave height
        int wave = (int)(v * waveHeight);
        drawVerticalLine(canvas, x, center - wave, center + wave, paint);
    }

    /**
     * Scrolls the enclosing scroll view when the raw touch x passes the window width minus an ear
     * width, or falls left of the scroll view's on-screen x. With a window 1080 wide, an ear width
     * of 40 and a touch at 1100, it scrolls right by 60.
     */
    public void autoScroll(MotionEvent event) {
        float x = event.getRawX();
        View scrollView = AppUtils.getParentScrollView(this);
        if (scrollView != null) {
            float max = AppUtils.getWindowWidth() - EAR_WIDTH;
            float min = AppUtils.getViewLocation(scrollView).x;
            if (x > max) {
                scrollView.scrollBy((int)(x - max), 0);
            }
            if (x < min) {
                scrollView.scrollBy((int) (x - min), 0);
            }
        }
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        // Without gains nothing is drawn, not even the region backgrounds.
        if (frameGains == null) return;

        // A pointCount of 0 is replaced by the window width and kept for later draws.
        if (pointCount == 0) {
            pointCount = AppUtils.getWindowWidth();
        }

        int measuredWidth = getMeasuredWidth();
        int measuredHeight = getMeasuredHeight();
        int center = measuredHeight / 2;
        LogUtils.debug("width = " + measuredWidth);
        LogUtils.debug("center = " + center);
        int colorEndX = 0;

        // draw waveform
        updateMaxPeak();
        // apply the lower bound of the peak when one is set
        if (newMax != 0) {
            maxGain = Math.max(maxGain, newMax);
        }
        int drawStart = 0;
        int gainMax = getWidth();
        int gainMin = 0;

        // With pointCount 1000, overscan 500 and width 3000, gainMax is 1500 and gainMin 1000 is
        // not below pointCount, so drawing starts at 500. With width 2500 and overscan 2000,
        // gainMin 500 is below pointCount and becomes 1500.
        if (getWidth() > (pointCount * SCALE_DIVISOR)) {
            gainMax = Math.min(pointCount + mOverscan, getWidth());
            gainMin = gainMax - mOverscan;
            if(gainMin < pointCount) {
                gainMin = Math.max(gainMax - pointCount, 0);
            }else {
                gainMin = mOverscan;
            }
            drawStart = gainMin;
        }

        if(region != null) {
            // Segments are copied into a fresh CopyOnWriteArrayList each frame, so drawing walks a
            // snapshot; with no region or no segments, the previous list stays.
            if(region.getSegments() != null) {
                // copy the current segments when drawing
                takeEffectAreas = new CopyOnWriteArrayList<>(region.getSegments());
            }
        }
        if(takeEffectAreas != null) {
            drawRegions(canvas);
        }

        // With gainMax 1500, pointCount 1000 and width 3000, drawing ends at 1900 when idle and at
        // 2500 while dragging; a view no wider than twice pointCount draws its whole width.
        int drawEnd = drag? Math.min(gainMax + (int)(pointCount * 1.0f), this.getWidth())
                : Math.min(gainMax + (int)(pointCount * IDLE_EXTRA_RATIO), this.getWidth());
        // colorEndX starts at 0, so the first drawn column always computes a color.
        for (int i = drawStart; i < drawEnd; i++) {
            // when there is an area to paint
            if (this.takeEffectAreas != null) {
                // update the color once past the previous snap point or inside the ear
                if (i >= colorEndX || isInEarRange(i)) {
                    // A column is recolored once it reaches the x returned last time, and on every
                    // column inside the ear range so the ear color can take over.
                    colorEndX = snapToSegment(i);
                }
            }
            // length from number of frames in the wave array to number of pixels to draw
            int frameGainIndex = (int) (frameGains.length * 1.0F / measuredWidth * i);
            // The gain index scales the column to the gains array: 4000 gains over 2000 pixels
            // give index 1000 at column 500.
            drawWaveBar(canvas, i, frameGainIndex, measuredHeight, center, waveformPaint, frameGains);
        }

        //draw the center line
        int lineStartX = 0;
        int lineEndX = getWidth();
        int[] rangeX = getRegionRange();
        if (menuManager != null && menuManager.isMenuEnabled()) {
            rangeX = getWholeRegionRange();
        }
        lineStartX = Math.max(lineStartX, rangeX[0]);
        lineEndX = Math.min(lineEndX, rangeX[1]);
        canvas.drawLine(lineStartX, center, lineEndX, center, linePaint);

        if (selected) {
            drawEars(canvas);
        }
    }

    /**
     * The only setter here that redraws, since the drag flag changes how far onDraw draws.
     */
    public void setDrag(boolean drag) {
        this.drag = drag;
        invalidate();
    }

    public void setIsSelectedRange(boolean selected){
        this.selected = selected;
    }

    public void setEarEndTimeMs(long earEndTimeMs) {
        this.earEndTimeMs = earEndTimeMs;
        LogUtils.debug("earEndTime=" + earEndTimeMs);
    }

    public void setEarStartTimeMs(long earStartTimeMs) {
        this.setEarStartTimeInternal(earStartTimeMs, true);
    }

    /**
     * Keeps the caller's array itself, so changes to it appear on the next draw.
     */
    @edu.umd.cs.findbugs.annotations.SuppressFBWarnings(value="EI_EXPOSE_REP")
    public
    void setFrameGains(short[] frameGains) {
        this.frameGains = frameGains;
    }

    public void setMenuManager(WaveformEditorBase manager){
        menuManager = manager;
    }

    public void setRegion(TakeGroup region) {
        this.region = region;
    }

    public void setRegionMuteController(final TrackOnChecker checker) {
        this.regionMuteController = checker;
    }

    public void setTakeId(int takeId) {
       this.takeId = takeId;
    }

    /**
     * Records the new color in the cache used by setPaintColor, so a later request for the same
     * color is skipped.
     */
    @Override
    public void setWaveformColor(int color) {
        super.setWaveformColor(color);
        this.currentColor = color;
    }

    public void updateEarEnd(long endTime, MotionEvent event) {
        this.earEndTimeMs = endTime;
        LogUtils.debug("earEndTime=" + endTime + ",pos:" + getEarEndPos());
        autoScroll(event);
    }

    /**
     * Goes through setEarStartTimeMs, so a selected take's start is clamped to the visible start
     * before scrolling.
     */
    public void updateEarStart(long startTime, MotionEvent event) {
        setEarStartTimeMs(startTime);
        autoScroll(event);
    }

    /**
     * Moves the start up to startTimeMs only when clamping is asked for and a take is selected.
     * With startTimeMs 5000, takeId 2 and a request of 3000, the stored value is 5000; with takeId
     * 0, 3000 is kept.
     */
    public void setEarStartTimeInternal(long earStartTimeMs, boolean fixInvisiblePart) {
        if (earStartTimeMs < startTimeMs && getTakeId() > 0 && fixInvisiblePart) {
            earStartTimeMs = startTimeMs;
        }
        this.earStartTimeMs = earStartTimeMs;
        LogUtils.debug("earStartTime=" + earStartTimeMs);
    }

    public void setOverscan(int overscan) {
        if(overscan < 0) {
            overscan = 0;
        }
        this.mOverscan = overscan;
    }
}
