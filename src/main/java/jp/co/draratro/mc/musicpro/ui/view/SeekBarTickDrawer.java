/*
 * Draws ruler ticks and labels under a seek bar, either as a time scale (scaleMode 0, spaced by
 * msPerTick from timeLevels) or as a bar/beat scale (scaleMode 1, spaced by calcCountPerTick from
 * countLevels). Seek bar progress units are divided by msPerTick or by counts per tick, so one
 * unit stands for a millisecond. updateLevel picks the zoom level from the available width and
 * pixel limits and stores it in levelIndex, which drawTicks then reads when the seek bar draws.
 * With fromStart, setScrollOffset narrows drawing to a window of about scrollMargin pixels from
 * the scroll position. Paints and tick heights are created lazily on the first draw, and the level
 * tables are static and shared by every instance.
 */
package jp.co.draratro.mc.musicpro.ui.view;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

import androidx.appcompat.widget.AppCompatSeekBar;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import jp.co.draratro.mc.musicpro.ResourceIds;
import jp.co.draratro.mc.musicpro.data.ProjectManager;
import jp.co.draratro.mc.musicpro.data.TempoSettings;
import jp.co.draratro.mc.musicpro.setting.TimeSignature;
import jp.co.draratro.mc.musicpro.util.AppUtils;
import jp.co.draratro.mc.musicpro.util.LogUtils;

public class SeekBarTickDrawer {
    public static final int STYLE_BAR_ONLY = 1;
    public static final int STYLE_BAR_AND_BEAT = 2;
    public static final int STYLE_TIME_ONLY = 3;
    public static final int STYLE_TIME_LABELS = 4;

    public static final int ALIGN_LEFT = 0;
    public static final int ALIGN_RIGHT = 1;
    /**
     * Used as moduli in formatDuration to split milliseconds into minutes, seconds and hundredths.
     */
    private static final long ONE_SECOND_MILLIS = TimeUnit.SECONDS.toMillis(1L);
    private static final long ONE_MINUTE_MILLIS = TimeUnit.MINUTES.toMillis(1L);
    private static final ArrayList<TimeLevel> timeLevels = new ArrayList<>();
    private static final ArrayList<CountLevel> countLevels = new ArrayList<>();
    /**
     * Beat level where one tick spans a single bar. findLevel falls back to it from the half-beat
     * level in 3/4.
     */
    public static final int LEVEL_BEAT_FIRST = 7;
    public static final int LEVEL_BEAT_LIMIT = 12;
    /**
     * Beat level where calcCountPerTick uses half a bar instead of a countLevels multiple.
     */
    public static final int LEVEL_HALF_BEAT = 8;
    public int tickLength;
    // scale mode based on time v beat markers
    private int scaleMode;
    private int scaleType;
    private boolean showThumb = true;
    private final AppCompatSeekBar seekBar;
    private Paint tickPaint;
    private Paint textPaint;
    /**
     * Index into timeLevels or countLevels, depending on scaleMode. It is set by updateLevel and
     * reset to 0 by resetLevel and updateScaleMode.
     */
    private int levelIndex;
    /**
     * Zero means not yet laid out. drawTickMarks fills this and the other tick heights on first
     * use.
     */
    private int majorTickY;
    private int mediumTickY;
    private int minorTickY;
    private int labelY;
    private int textSize;
    private int textPadding;
    /**
     * Width of the drawn window when fromStart is set. It is the larger screen side for
     * STYLE_BAR_AND_BEAT and the smaller side otherwise.
     */
    private long scrollMargin;
    private final boolean fromStart;
    private int scrollOffset;
    private final int zoomOutLimit;
    private final int zoomInLimit;
    private int viewWidth;

    public SeekBarTickDrawer(AppCompatSeekBar seekBar, boolean fromStart, boolean showBeat, int scaleType) {
        this.seekBar = seekBar;
        this.fromStart = fromStart;
        Resources resources = seekBar.getResources();
        this.zoomInLimit = resources.getDimensionPixelSize(ResourceIds.Drawable2.seekbar_zoom_in_limit);
        this.zoomOutLimit = resources.getDimensionPixelSize(ResourceIds.Drawable2.seekbar_zoom_out_limit);
        this.tickLength = resources.getDimensionPixelSize(ResourceIds.Drawable2.seekbar_tick_length);
        // Note that showBeat true gives scaleMode 0, which draws the time scale.
        this.scaleMode = showBeat ? 0 : 1;
        this.scaleType = scaleType;
        if (this.scaleType == STYLE_BAR_AND_BEAT) {
            scrollMargin = AppUtils.getScreenMaxDimension();
        } else {
            scrollMargin = AppUtils.getScreenMinDimension();
        }
    }

    /**
     * Formats milliseconds as minutes:seconds:hundredths, and returns a bare "0" for zero. For
     * example, 75230 gives 01:15:23: 1 minute, 75230 % 60000 = 15230 gives 15 seconds, and 230 /
     * 10 gives 23.
     */
    public static String formatDuration(long duration) {
        if (duration == 0) return "0";
        return String.format(
                Locale.getDefault(), "%02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(duration),
                TimeUnit.MILLISECONDS.toSeconds(duration % ONE_MINUTE_MILLIS),
                (duration % ONE_MINUTE_MILLIS % ONE_SECOND_MILLIS) / 10
        );
    }

    private void drawLabel(Canvas c, int position, String text) {
        // Labels are centred, since textPaint aligns to the centre, and are pushed right by
        // padding plus half the text size. For STYLE_TIME_LABELS, only the first label keeps this
        // shift.
        float labelXPos = textPadding + (textSize / 2f);
        if (scaleType == STYLE_TIME_LABELS && position != 0) {
            labelXPos = 0;
        }
        c.drawText(text, labelXPos, labelY, textPaint);
    }

    /**
     * The canvas origin is on the seek bar's vertical centre. It is moved up by y for the tick and
     * back down afterwards, so the caller's x translation is kept. A thin line goes from there up
     * to the top of the bar, and a tickLength line is added at major heights and, in some cases,
     * medium heights.
     */
    private void drawTick(Canvas canvas, Drawable mark, int y) {
        int maxHeight = seekBar.getHeight() / 2 - y;
        canvas.translate(0, -y);
        canvas.drawLine(0, 0, 0, -maxHeight, textPaint);
        if (y == majorTickY) {
            canvas.drawLine(0, 0, 0, -tickLength, tickPaint);
        }
        // 小節中間のタイムスケール描画
        if ((scaleType == STYLE_BAR_ONLY || scaleType == STYLE_TIME_ONLY) && scaleMode == 0 && y == mediumTickY) {
            canvas.drawLine(0, 0, 0, -tickLength, tickPaint);
        }
        canvas.translate(0, y);
    }

    public static ArrayList<CountLevel> getCountLevels() {
        return countLevels;
    }

    /**
     * Pixel width of one beat tick at the given level
     */
    private double getPixelsPerCount(int level) {
        // Progress span between min and max, the unit that counts per tick are measured in.
        int maxCount = seekBar.getMax() - seekBar.getMin();
        int countInters = calcCountPerTick(getTimeSignature(), level);
        int availableWidth = seekBar.getMeasuredWidth();
        // substract width of thumb
        availableWidth = availableWidth - seekBar.getPaddingLeft() - seekBar.getPaddingRight();
        // Width in pixels of one tick at this level: pixels per progress unit times progress units
        // per tick.
        return availableWidth / (maxCount * 1f) * countInters;
    }

    private static float getBeatPixelWidth(int maxCount, int displayWidth, TempoSettings settings, int level) {
        int countInters = calcCountPerTick(settings, level);
        return displayWidth / (maxCount * 1f) * countInters;
    }

    private float getTimePixelWidth(int level) {
        int maxCount = seekBar.getMax() - seekBar.getMin();
        int msPerTick = timeLevels.get(level).msPerTick;
        int availableWidth = seekBar.getMeasuredWidth();
        availableWidth = availableWidth - seekBar.getPaddingLeft() - seekBar.getPaddingRight();
        return availableWidth / (maxCount * 1f) * msPerTick;
    }

    private static float timeLevelPixelWidth(int maxCount, int displayWidth, int level) {
        int ms = timeLevels.get(level).msPerTick;
        return displayWidth / (maxCount * 1f) * ms;
    }

    /**
     * Progress units per tick for a beat level. timeSig is the length of one bar in milliseconds.
     * Levels up to 7 multiply it by countPerBar, level 8 halves it, and higher levels divide it by
     * the numerator, before a final division by the numerator. For example, at 120 bpm with 4
     * playable beats and numerator 4, timeSig is 2000. Level 7 then gives 500, level 8 gives 250,
     * level 9 gives 125, and level 0 gives 2000 * 128 / 4 = 64000.
     */
    public static int calcCountPerTick(TempoSettings settings, int level) {

        double interval = 0;

        int numerator = settings.getNumerator();
        double timeSig = ONE_MINUTE_MILLIS / settings.getBpm() * settings.getPlayableBeatCount();

        if (level < LEVEL_HALF_BEAT) {
            // for bars count per tick
            interval = timeSig * countLevels.get(level).countPerBar;
        } else if (level == LEVEL_HALF_BEAT) {
            interval = timeSig / 2;
        }else if (level > LEVEL_HALF_BEAT) {
            interval = (timeSig / numerator);
        }
        return (int) (interval / numerator);
    }

    public static ArrayList<TimeLevel> getTimeLevels() {
        return timeLevels;
    }

    /**
     * Draws one tick every calcCountPerTick progress units. Spans of 1 or less draw nothing.
     */
    private void drawBeatScale(Canvas canvas, Drawable tickMark) {
        int maxCount = seekBar.getMax() - seekBar.getMin();
        if (maxCount > 1) {

            TempoSettings settings = getTimeSignature();
            TimeSignature sig = TimeSignature.getBeatType(settings.getBeatTypeKey());

            int measureCount = 1;
            double perTickInterval = calcCountPerTick(settings, levelIndex);
            if (levelIndex < LEVEL_HALF_BEAT) {
                // At bar-multiple levels, each labelled tick is measureCount bars apart, so labels
                // are scaled by it.
                measureCount = (int) countLevels.get(levelIndex).countPerBar;
            }

            int tickCount = (int) (maxCount / perTickInterval);

            float availableWidth = seekBar.getMeasuredWidth();
            availableWidth = availableWidth - seekBar.getPaddingLeft() - seekBar.getPaddingRight();
            float pixelPerCount = availableWidth / (maxCount * 1f);
            float segLength = (float) (pixelPerCount * perTickInterval);

            // with fromStart only the ticks from the scroll position onwards are drawn
            int start = (int) Math.ceil(scrollOffset / segLength);
            int end = start + (int) (scrollMargin / segLength);
            float offset = (start * segLength) - scrollOffset;
            if (!fromStart) {
                start = 0;
                end = tickCount;
            }

            int sc = canvas.save();
            canvas.translate(seekBar.getPaddingLeft() + scrollOffset + offset, seekBar.getHeight() / 2f);
            // Each pass draws at the current x and then steps one segment right. The loop stops at
            // the window end or at the last tick that fits in the span.
            for (int i = start; i <= end && i <= tickCount; i++) {
                if (levelIndex < LEVEL_HALF_BEAT) {
                    // Every numerator-th tick is a bar start. It gets a major tick and a one-based
                    // bar label scaled by measureCount, so with numerator 4 and measureCount 2,
                    // tick 8 is labelled 5.
                    if (i % sig.getNumerator() == 0) {
                        drawTick(canvas, tickMark, majorTickY);
                        drawLabel(canvas, i, String.valueOf(i / sig.getNumerator() * measureCount + 1));
                    } else {
                        drawTick(canvas, tickMark, minorTickY);
                    }
                } else {
                    // At half-beat and finer levels, ticks on a multiple of the numerator are
                    // grouped as bar, then measure within it. Full measures get a major tick and a
                    // whole-number label. The others get a medium tick, labelled with the measure
                    // number plus a tenths fraction.
                    if (i % sig.getNumerator() == 0) {
                        int bar = i / sig.getNumerator();
                        int measure;
                        int subdiv = 1;
                        double interval;
                        if (levelIndex == LEVEL_HALF_BEAT) {
                            measure = 2;
                            interval = sig.getNumerator() * 0.1 / measure;
                        } else {
                            measure = sig.getNumerator();
                            // With measure 4, bar 1 gives interval 0.1 and sub 0.2, so its label
                            // is 1.2.
                            interval = bar % measure * 0.1;
                        }
                        double sub = interval + 0.1;
                        int number = bar / measure + subdiv;
                        if (bar % measure == 0) {
                            drawTick(canvas, tickMark, majorTickY);
                            drawLabel(canvas, i, String.valueOf(number));
                        } else {
                            drawTick(canvas, tickMark, mediumTickY);
                            drawLabel(canvas, i, String.valueOf(number + sub));
                        }
                    } else {
                        drawTick(canvas, tickMark, minorTickY);
                    }
                }
                canvas.translate(segLength, 0);
            }
            // Restores the canvas saved above, so the tick translations do not leak into the thumb
            // drawing.
            canvas.restoreToCount(sc);
        }
    }

    private void drawThumb(Canvas canvas) {
        Drawable thumb = seekBar.getThumb();
        if (thumb != null) {
            int sc = canvas.save();
            // Translate the padding. For the x, we need to allow the thumb to
            // draw in its extra space
            canvas.translate(seekBar.getPaddingLeft() - seekBar.getThumbOffset(), seekBar.getPaddingTop());
            thumb.draw(canvas);
            canvas.restoreToCount(sc);
        }
    }

    /**
     * Works like drawBeatScale, but ticks are a fixed msPerTick apart. Every ticksPerBar-th tick
     * is major and labelled with its time, and the others are medium.
     */
    private void drawTimeScale(Canvas canvas, Drawable tickMark) {
        int maxCount = seekBar.getMax() - seekBar.getMin();
        if (maxCount > 1) {
            int msPerTick = timeLevels.get(levelIndex).msPerTick;
            // Integer division, so a partial tick at the end of the span is not drawn.
            int tickCount = maxCount / msPerTick;

            float availableWidth = seekBar.getMeasuredWidth();
            availableWidth = availableWidth - seekBar.getPaddingLeft() - seekBar.getPaddingRight();
            float pixelPerCount = availableWidth / (maxCount * 1f);
            float segLength = pixelPerCount * msPerTick;
            // with fromStart only the ticks from the scroll position onwards are drawn
            int start = (int) Math.ceil(scrollOffset / segLength);
            int end = start + (int) (scrollMargin / segLength);
            float offset = (start * segLength) - scrollOffset;
            if (!fromStart) {
                start = 0;
                end = tickCount;
            }

            int sc = canvas.save();
            canvas.translate(seekBar.getPaddingLeft() + scrollOffset + offset, seekBar.getHeight() / 2f);
            for (int i = start; (i <= end && i <= tickCount); i++) {
                if (i % timeLevels.get(levelIndex).ticksPerBar == 0) {
                    long ms = (long) i * timeLevels.get(levelIndex).msPerTick;
                    drawTick(canvas, tickMark, majorTickY);
                    if (scaleType == STYLE_TIME_LABELS) {
                        // For STYLE_TIME_LABELS, the last two ticks get no label.
                        if (i < tickCount - 1) {
                            drawLabel(canvas, i, formatDuration(ms));
                        }
                    } else {
                        drawLabel(canvas, i, formatDuration(ms));
                    }
                } else {
                    drawTick(canvas, tickMark, mediumTickY);
                }
                canvas.translate(segLength, 0);
            }
            canvas.restoreToCount(sc);
        }
    }

    /**
     * Steps the level from the current one until the tick width lies between the zoom-out and
     * zoom-in pixel limits. With continuous false it moves at most one step. Zooming in raises the
     * level while the current tick is at least the zoom-in limit and the next one would still be
     * at least the zoom-out limit. Zooming out lowers it while the tick is at most the zoom-out
     * limit, stopping at 0.
     */
    public static int findLevel(int scaleMode, int maxCount, int displayWidth, TempoSettings settings, int level, boolean isZoom, boolean continuous) {
        int maxPixelSize = AppUtils.getDimensionSizeRes(ResourceIds.Drawable2.seekbar_zoom_in_limit);
        int minPixelSize = AppUtils.getDimensionSizeRes(ResourceIds.Drawable2.seekbar_zoom_out_limit);
        if (scaleMode == 0) { // time mode
            if (isZoom) {
                // The level + 1 width is only read while level is below the last index, so
                // timeLevels is never indexed past its end.
                while (timeLevelPixelWidth(maxCount, displayWidth, level) >= maxPixelSize && level < timeLevels.size() - 1 && timeLevelPixelWidth(maxCount, displayWidth, level + 1) >= minPixelSize) {
                    level++;
                    if (!continuous)
                        break;
                }
            } else {
                while (timeLevelPixelWidth(maxCount, displayWidth, level) <= minPixelSize && level > 0) {
                    level--;
                    if (!continuous)
                        break;
                }
            }
        } else {
            TimeSignature sig = TimeSignature.getBeatType(settings.getBeatTypeKey());
            if (isZoom) {
                while (getBeatPixelWidth(maxCount, displayWidth, settings, level) >= maxPixelSize && level < countLevels.size() && getBeatPixelWidth(maxCount, displayWidth, settings, level + 1) >= minPixelSize) {
                    level++;
                    if (!continuous)
                        break;
                }
            } else {
                while (getBeatPixelWidth(maxCount, displayWidth, settings, level) <= minPixelSize && level > 0) {
                    level--;
                    if (!continuous)
                        break;
                }
            }
            // A half-beat result in 3/4 is moved to level 9 when its ticks would be wider than the
            // minimum, and back to one bar otherwise.
            if (level == LEVEL_HALF_BEAT) {
                if (sig == TimeSignature.THREE_FOUR) {
                    // in 3/4 the half beat level is replaced by level 9 or level 7
                    level++;
                    if (getBeatPixelWidth(maxCount, displayWidth, settings, level) > minPixelSize) { // if more than minWidth
                        level = 9;
                    } else {
                        level = LEVEL_BEAT_FIRST; // one bar
                    }
                }
            }
        }
        return level;
    }

    /**
     * 目的のズームレベルが存在する & モードに合致しているかどうかを判断する
     *
     * @param zoomIn ズームイン:true / ズームアウト:false
     * @return ズームイン/アウトの可否
     */
    public boolean canZoom(boolean zoomIn) {
        // Time mode with STYLE_TIME_ONLY, above level 12, and beat mode with STYLE_TIME_ONLY,
        // above level 7, both fall through to false. Zooming out is allowed at any level above 0,
        // whatever the scale mode, with the time tick width deciding only at level 0.
        if (zoomIn) {
            // Zoom In mode
            if (scaleMode == 0) {
                // Time mode
                if (scaleType == STYLE_TIME_ONLY) {
                    if (levelIndex <= LEVEL_BEAT_LIMIT) {
                        return (getTimePixelWidth(levelIndex) < zoomInLimit);
                    }
                } else {
                    // STYLE_BAR_ONLY/_BAR_AND_BEAT/_TIME_LABELSに対応(ピクセル幅もチェック)
                    return (((levelIndex < (timeLevels.size() - 1)) || getTimePixelWidth(levelIndex) <= zoomInLimit));
                }
            } else {
                // Beat mode
                if (scaleType == STYLE_TIME_ONLY) {
                    if (levelIndex <= LEVEL_BEAT_FIRST) {
                        return (getPixelsPerCount(levelIndex) < zoomInLimit);

                    }
                } else {
                    // STYLE_BAR_ONLY/_BAR_AND_BEAT/_TIME_LABELSに対応(ピクセル幅もチェック)
                    return (levelIndex < (countLevels.size() - 1) || getPixelsPerCount(levelIndex) <= zoomInLimit);
                }
            }
        } else {
            // Zoom Out mode
            return (levelIndex > 0 || getTimePixelWidth(levelIndex) >= zoomOutLimit);
        }
        return false;
    }

    /**
     *  Draws the scale ticks, and the thumb over them if showThumb is set
     *
     * @param canvas
     */
    public void drawTicks(Canvas canvas) {

        // Ticks are drawn first, so the thumb paints over them.
        drawTickMarks(canvas);

        // draw over ticks
        if (showThumb) {
            drawThumb(canvas);
        }

    }

    public int getScaleType() {
        return scaleType;
    }

    /**
     * Falls back to default tempo settings when the current project has none, so callers always
     * get settings.
     */
    public TempoSettings getTimeSignature() {
        ProjectManager pjMgr = ProjectManager.getInstanceForContext(AppUtils.getAppContext());
        TempoSettings timeSig = pjMgr.getProjectSettings();
        if (timeSig == null) {
            timeSig = TempoSettings.createDefault();
        }
        return timeSig;
    }

    /**
     * Current level, limited to the last level of the current scale mode
     *
     * @return the limited level
     */
    public int getMaxLevel() {
        // Last valid index of the table for the current mode, so a level left over from the other
        // mode cannot index past its end.
        int level = scaleMode == 0 ? timeLevels.size() - 1 : countLevels.size() - 1;
        level = Math.min(level, levelIndex);
        return level;
    }

    /**
     * Draws nothing unless the seek bar has a tick mark drawable, because the lazy setup and both
     * scales sit inside that check.
     */
    void drawTickMarks(Canvas canvas) {
        Drawable mainTickMark = seekBar.getTickMark();
        if (mainTickMark != null) {
            int progressY = seekBar.getHeight() / 2;
            int w = mainTickMark.getIntrinsicWidth();
            int h = mainTickMark.getIntrinsicHeight();
            // A negative intrinsic size means the drawable has none. It is then treated as 1, and
            // any other size is halved so the bounds centre on x 0.
            w = w >= 0 ? w / 2 : 1;
            h = h >= 0 ? h / 2 : 1;
            mainTickMark.setBounds(-w, -tickLength, w, h);
            // we need to layout the major ticks and labels
            if (majorTickY == 0) {
                majorTickY = progressY;
                majorTickY -= seekBar.getResources().getDimensionPixelSize(ResourceIds.Drawable2.seekbar_major_tick_offset);
                mediumTickY = progressY;
                mediumTickY -= seekBar.getResources().getDimensionPixelSize(ResourceIds.Drawable2.seekbar_medium_tick_offset);
                minorTickY = progressY;
                minorTickY -= seekBar.getResources().getDimensionPixelSize(ResourceIds.Drawable2.seekbar_minor_tick_offset);
                if (scaleType == STYLE_BAR_ONLY || scaleType == STYLE_TIME_ONLY) {
                    labelY = seekBar.getResources().getDimensionPixelSize(ResourceIds.Drawable2.seekbar_label_y_bar_time);
                } else {
                    labelY = seekBar.getResources().getDimensionPixelSize(ResourceIds.Drawable2.seekbar_label_y);
                }
            }
            if (textPaint == null) {
                textSize = seekBar.getResources().getDimensionPixelSize(ResourceIds.Drawable2.seekbar_label_text_size);
                textPadding = seekBar.getResources().getDimensionPixelSize(ResourceIds.Drawable2.seekbar_label_padding);
                textPaint = new Paint();
                textPaint.setAntiAlias(true);
                textPaint.setColor(seekBar.getResources().getColor(ResourceIds.Dimen.seekbar_label_color, null));
                textPaint.setStyle(Paint.Style.FILL);
                textPaint.setTextSize(textSize);
                textPaint.setTextAlign(Paint.Align.CENTER);
            }


            if (tickPaint == null) {
                tickPaint = new Paint();
                tickPaint.setAntiAlias(true);
                tickPaint.setColor(seekBar.getResources().getColor(ResourceIds.Dimen.seekbar_tick_color, null));
                tickPaint.setStyle(Paint.Style.FILL);
            }

            // Chooses between the time and beat scales.
            if (scaleMode == 0) {
                drawTimeScale(canvas, mainTickMark);
            } else {
                drawBeatScale(canvas, mainTickMark);
            }
        }
    }

    public boolean isShowThumb() {
        return showThumb;
    }

    public void resetLevel() {
        this.levelIndex = 0;
    }

    /**
     * Resets the level to 0 and recomputes it as a continuous zoom-in. This happens only when an
     * earlier updateLevel has recorded a view width.
     */
    public void updateScaleMode(boolean showBeat) {
        this.scaleMode = showBeat ? 0 : 1;
        if (viewWidth != 0) {
            this.levelIndex = 0;
            updateLevel(true, true, viewWidth);
            seekBar.invalidate();
        }
    }

    /**
     * Shows or hides the thumb drawn over the ticks
     *
     * @param showThumb
     */
    public void setShowThumb(boolean showThumb) {
        this.showThumb = showThumb;
        seekBar.invalidate();
    }

    public void setScrollOffset(int scrollOffset) {

        // Negative offsets are clamped to 0, so the first tick drawn is never before the start.
        this.scrollOffset = scrollOffset < 0 ? 0 : scrollOffset;
    }

    /**
     * Stores the width for later mode changes and finds the level from the width inside the
     * padding.
     */
    public void updateLevel(boolean zoomIn, boolean continuous, int width) {
        viewWidth = width;
        int availableWidth = viewWidth - seekBar.getPaddingLeft() - seekBar.getPaddingRight();
        this.levelIndex = findLevel(scaleMode, seekBar.getMax() - seekBar.getMin(), availableWidth, getTimeSignature(), levelIndex, zoomIn, continuous);
        // In beat mode with STYLE_BAR_ONLY or STYLE_TIME_ONLY, the found level is moved one step
        // finer.
        if (scaleMode == 1 && (scaleType == STYLE_BAR_ONLY || scaleType == STYLE_TIME_ONLY)) {
            levelIndex++;
        }
    }

    /**
     * One time zoom step: the milliseconds between ticks, and how many ticks make one major,
     * labelled tick.
     */
    public static class TimeLevel {
        int level;
        int msPerTick;
        int ticksPerBar;

        public TimeLevel(int level, int msPerTick, int countInters) {
            this.level = level;
            this.msPerTick = msPerTick;
            this.ticksPerBar = countInters;
            LogUtils.debug("Level:" + this.level + "countPerBar:" + this.ticksPerBar);
        }

        public int getTicksPerBar() {
            return ticksPerBar;
        }

        public int getMsPerTick() {
            return msPerTick;
        }

    }

    /**
     * One beat zoom step: how many bars a tick spans. Only levels below LEVEL_HALF_BEAT are read
     * through calcCountPerTick and drawBeatScale.
     */
    public static class CountLevel {
        int level;
        double countPerBar;

        public CountLevel(int level, double countPerBar) {
            this.level = level;
            this.countPerBar = countPerBar;
            LogUtils.debug("Level:" + this.level + " countPerBar:" + this.countPerBar);
        }

        public double getCountPerBar() {
            return countPerBar;
        }

    }

    static {
        // Ordered coarse to fine, with ticks from 6 minutes down to 4 ms. findLevel and canZoom
        // rely on the list index matching level.
        timeLevels.add(new TimeLevel(0, 360000, 5));
        timeLevels.add(new TimeLevel(1, 180000, 5));
        timeLevels.add(new TimeLevel(2, 120000, 5));
        timeLevels.add(new TimeLevel(3, 60000, 5));
        timeLevels.add(new TimeLevel(4, 24000, 5));
        timeLevels.add(new TimeLevel(5, 10000, 6));
        timeLevels.add(new TimeLevel(6, 5000, 6));
        timeLevels.add(new TimeLevel(7, 5000, 5));
        timeLevels.add(new TimeLevel(8, 3000, 5));
        timeLevels.add(new TimeLevel(9, 2000, 5));
        timeLevels.add(new TimeLevel(10, 1000, 5));
        timeLevels.add(new TimeLevel(11, 400, 5));
        timeLevels.add(new TimeLevel(12, 200, 5));
        timeLevels.add(new TimeLevel(13, 100, 5));
        timeLevels.add(new TimeLevel(14, 40, 5));
        timeLevels.add(new TimeLevel(15, 20, 5));
        timeLevels.add(new TimeLevel(16, 10, 5));
        timeLevels.add(new TimeLevel(17, 4, 5));

        // Ordered coarse to fine, from 128 bars per tick down to a fraction of a bar.
        countLevels.add(new CountLevel(0, 128));
        countLevels.add(new CountLevel(1, 64));
        countLevels.add(new CountLevel(2, 32));
        countLevels.add(new CountLevel(3, 16));
        countLevels.add(new CountLevel(4, 8));
        countLevels.add(new CountLevel(5, 4));
        countLevels.add(new CountLevel(6, 2));
        countLevels.add(new CountLevel(7, 1));
        countLevels.add(new CountLevel(8, 0.5));
        countLevels.add(new CountLevel(9, 0.1));

    }
}
