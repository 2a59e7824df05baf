package jp.co.draratro.mc.musicpro.util;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import jp.co.draratro.mc.musicpro.ResourceIds;
import jp.co.draratro.mc.musicpro.data.ProjectStore;
import jp.co.draratro.mc.musicpro.data.Segment;
import jp.co.draratro.mc.musicpro.data.Take;
import jp.co.draratro.mc.musicpro.data.TakeGroup;
import jp.co.draratro.mc.musicpro.ui.view.EditorWaveView;

/**
 * Pixel and time helpers for take effect areas, plus the merge that turns a group's areas into one
 * gap-free sequence that is stored per group.
 */
public class TakeAreaUtils {
    /**
     * Pixel gap added where a snapped range exactly touches a neighbor; it is also the tolerance
     * in canFitEarSpace.
     */
    private static final int MARGIN_PX = 5;
    /**
     * Areas shorter than this many milliseconds are folded into a neighbor by mergeShortAreas.
     */
    private static final int MIN_DURATION_MS = 10;

    /**
     * Makes the store match local for this group. Local entries with sequence -1 or an id not in
     * the store are inserted. Changed entries are updated. Stored entries with no local match are
     * deleted.
     */
    private static void syncAreas(List<Segment> local, int groupId, ProjectStore ps) {
        List<Segment> areas = ps.getMergesByRegion(groupId).stream()
                .sorted(Comparator.comparing(Segment::getStartTime))
                .collect(Collectors.toList());

        for (int i = 0; i < local.size(); i++) {
            Segment a = local.get(i);
            if (a.getSequence() == -1) {
                // new area, insert
                int id = ps.insertMergeRegion(
                        a.getTakeId(),
                        groupId,
                        a.getStartTime(),
                        a.getEndTime()
                );
                // The new id is written back, so the next sync matches this entry instead of
                // inserting it again.
                a.setSequence(id);
            } else {
                Segment dbArea = findById(a.getSequence(), areas);
                if (dbArea == null) {
                    // not stored yet
                    // insert
                    int id = ps.insertMergeRegion(
                            a.getTakeId(),
                            groupId,
                            a.getStartTime(),
                            a.getEndTime()
                    );
                    a.setSequence(id);
                } else {
                    if (a.getTakeId() != dbArea.getTakeId()
                            || a.getStartTime() != dbArea.getStartTime()
                            || a.getEndTime() != dbArea.getEndTime()) {
                        // update
                        ps.updateMergeTimes(
                                a.getSequence(),
                                a.getStartTime(),
                                a.getEndTime());
                    }
                }
            }

        }

        // This walks the snapshot read before the inserts above, so rows inserted in this call are
        // never deleted here.
        for (int i = 0; i < areas.size(); i++) {
            Segment dbArea = areas.get(i);
            if (findById(dbArea.getSequence(), local) == null) {
                // area deleted
                // delete this area
                ps.deleteMergeById(dbArea.getSequence());
            }
        }
    }

    /**
     * clickX and clickPx are the start and end pixels of a range. Returns {start, end} after
     * stretching and margin adjustment.
     */
    public static int[] getSnapRange(int clickX, int clickPx, EditorWaveView editorWaveView, boolean dragFrontEdge) {
        int xPx;
        int mergedPx;

        // The center is taken before the stretch below, so the neighbor lookup uses the range the
        // user actually touched.
        int centerX = (clickX + clickPx) / 2;
        int mergeIconW = editorWaveView.getResources().getDimensionPixelSize(ResourceIds.dimen.take_effect_area_width);
        int mergedW = mergeIconW - EditorWaveView.MIN_AREA_WIDTH;
        int clickW = clickPx - clickX;
        // A width strictly between MIN_AREA_WIDTH and mergedW is widened to mergedW, moving only
        // the dragged edge. Example: icon 60, min 10 gives mergedW 50, and a front drag of
        // 100..130 becomes 80..130.
        if (clickW > EditorWaveView.MIN_AREA_WIDTH && clickW < mergedW) {
            if (dragFrontEdge) {
                clickX = clickPx - mergedW;
            } else {
                clickPx = clickX + mergedW;
            }
        }

        mergedPx = clickPx;
        xPx = clickX;

        Segment[] areas = findAreasAt(centerX, editorWaveView);
        Segment current = areas[0];
        Segment next = areas[2];

        // Keep a margin where the range touches a neighbor area [START]
        if (current != null) {
            int endPx = timeToPixelAt(current.getEndTime(), editorWaveView);
            // The start moves out by MARGIN_PX only on an exact pixel match with the previous
            // area's end.
            xPx = (endPx == clickX) ? clickX - MARGIN_PX : clickX;
        }

        if (next != null) {
            int startPx = timeToPixelAt(next.getStartTime(), editorWaveView);
            mergedPx = (startPx == clickPx) ? clickPx + MARGIN_PX : clickPx;
        }
        // Keep a margin where the range touches a neighbor area [END]

        return new int[]{xPx, mergedPx};
    }

    /**
     * True when the ear span is at least the area width minus the ear drag width, less MARGIN_PX.
     * Example: 60 - 20 = 40, so the span must be 35 or more.
     */
    public static boolean canFitEarSpace(EditorWaveView editorWaveView, Resources resources) {
        int right = editorWaveView.getEarEndPos();
        int left = editorWaveView.getEarStartPos();
        int unionWidth = resources.getDimensionPixelOffset(ResourceIds.dimen.take_effect_area_width)
                - resources.getDimensionPixelOffset(ResourceIds.dimen.ear_drag_width);
        int areaWidth = right - left;
        return areaWidth >= unionWidth - MARGIN_PX;
    }

    public static boolean isInEarZone(float x, EditorWaveView editorWaveView, Resources resources, boolean dragFrontEdge) {
        int dragEdgeSize = resources.getDimensionPixelOffset(ResourceIds.dimen.ear_drag_width);
        // outside the view bounds
        if (x < 0 || x > editorWaveView.getWidth()) {
            return false;
        }

        // The front edge accepts x at or left of the ear end. The back edge needs x at least one
        // drag width right of the ear start.
        boolean inLeftZone = dragFrontEdge && editorWaveView.getEarEndPos() - x >= 0;
        boolean inRightZone = !dragFrontEdge && x - editorWaveView.getEarStartPos() >= dragEdgeSize;

        // drag deadzone
        if (!inLeftZone && !inRightZone) {
            return false;
        }

        return true;
    }

    private static int[] getPixelBounds(Segment segment, EditorWaveView editorWaveView) {
        int startPx = timeToPixelAt(segment.getStartTime(), editorWaveView);
        int endPx = timeToPixelAt(segment.getEndTime(), editorWaveView);
        return new int[]{startPx, endPx};
    }

    /**
     * Linear map from pixel to ms. viewWidthPx and durationMs must be positive. Example: width
     * 1000 and duration 20000 give 20 ms/px, so px 50 maps to start + 1000.
     */
    public static long pixelToTime(int px, int viewWidthPx, long startTimeMs, long durationMs) {
        float msPerPx = (float) durationMs / viewWidthPx;
        return startTimeMs + Math.round(px * msPerPx);
    }

    public static long pixelToTimeAt(int px, EditorWaveView editorWaveView) {
        return pixelToTime(px, editorWaveView.getWidth(), editorWaveView.getStartTimeMs(), editorWaveView.getDurationMs());
    }

    /**
     * Inverse of pixelToTime. Both directions round, so a round trip can be off by one unit.
     */
    public static int timeToPixel(long ms, int viewWidthPx, long startTimeMs, long durationMs) {
        float msPerPx = (float) durationMs / viewWidthPx;
        return Math.round((ms - startTimeMs) / msPerPx);
    }

    public static int timeToPixelAt(long ms, EditorWaveView editorWaveView) {
        return timeToPixel(ms, editorWaveView.getWidth(), editorWaveView.getStartTimeMs(), editorWaveView.getDurationMs());
    }

    /**
     * Returns new pixel start and pixel end values for snapping to a gap
     * between take effect areas.
     *
     * @param xPx               Touched x position
     * @param editorWaveView    The wave view of the take
     * @param resources         Resources
     * @return int[] containing the new start and end pixel values,
     * or null if there are no take effect areas or none at xPx.
     */
    public static int[] getTakeSnapPixels(float xPx, EditorWaveView editorWaveView, Resources resources) {
        int takeId = editorWaveView.getTakeId();
        int widthPx = editorWaveView.getWidth();
        long startTimeMs = editorWaveView.getStartTimeMs();
        long durationMs = editorWaveView.getDurationMs();
        List<Segment> takeEffectPoints = editorWaveView.getTakeEffectAreaList();

        if (takeEffectPoints == null || takeEffectPoints.size() == 0) {
            return null;
        }

        Segment[] areas = findAreasAt(xPx, editorWaveView);

        Segment current = areas[0];
        Segment target = areas[1];
        Segment next = areas[2];

        if (target == null) {
            return null;
        }

        boolean isTapNotOwnSeg = target.getTakeId() != takeId;
        // Tapping the take's own area when it is the only area selects the whole visible range.
        if (!isTapNotOwnSeg && takeEffectPoints.size() == 1) {
            return new int[]{
                    timeToPixel(startTimeMs, widthPx, startTimeMs, durationMs),
                    timeToPixel(startTimeMs + durationMs, widthPx, startTimeMs, durationMs)
            };
        }

        // Own-area taps keep that area. Other-take taps work on the gap between the take's
        // neighbors, or the view edges.
        Segment snapTarget = createGapArea(areas, editorWaveView);
        long areaStartTime = snapTarget.getStartTime();
        long areaEndTime = snapTarget.getEndTime();

        int areaStartPx = timeToPixel(areaStartTime, widthPx, startTimeMs, durationMs);
        int areaEndPx = timeToPixel(areaEndTime, widthPx, startTimeMs, durationMs);

        int expectedLength = -1;
        int bufferPx = 0;
        int minimumFitMargin = 0;

        // Only taps on another take's area are snapped. An own-area tap returns the area's bounds
        // unchanged.
        if (isTapNotOwnSeg) {
            int dragEdgeSize = resources.getDimensionPixelOffset(ResourceIds.dimen.take_effect_area_width);
            minimumFitMargin = resources.getDimensionPixelOffset(ResourceIds.dimen.take_effect_area_margin);

            int freeSpace = areaEndPx - areaStartPx;
            int takeEffectSpace = freeSpace - dragEdgeSize;
            // With room for the width plus a margin on each side, the range is centered on the tap
            // and pushed inside the gap. The margin is kept only on a side with a neighbor.
            // Example: gap 100..300, width 60, margin 10, tap 110 gives 110..170.
            if (freeSpace >= dragEdgeSize) {
                if (takeEffectSpace >= minimumFitMargin * 2) {
                    int snappedLeftPx = (int) (xPx - (double) dragEdgeSize / 2);
                    int snappedRightPx = (int) (xPx + (double) dragEdgeSize / 2);

                    if (snappedLeftPx < areaStartPx + minimumFitMargin) {
                        bufferPx = current != null ? minimumFitMargin : 0;
                        // Both edges shift by the same amount, so the width stays dragEdgeSize.
                        snappedRightPx = areaStartPx + snappedRightPx + bufferPx - snappedLeftPx;
                        snappedLeftPx = areaStartPx + bufferPx;
                    } else if (snappedRightPx > areaEndPx - minimumFitMargin) {
                        bufferPx = next != null ? minimumFitMargin : 0;
                        snappedLeftPx -= snappedRightPx - areaEndPx + bufferPx;
                        snappedRightPx = areaEndPx - bufferPx;
                    }

                    expectedLength = dragEdgeSize;
                    areaStartPx = snappedLeftPx;
                    areaEndPx = snappedRightPx;
                } else if (takeEffectSpace >= minimumFitMargin) {
                    boolean snapLeft = xPx - areaStartPx < areaEndPx - xPx;
                    expectedLength = dragEdgeSize;
                    int snappedLeftPx = snapLeft ? areaStartPx : areaEndPx - expectedLength;
                    int snappedRightPx = snapLeft ? areaStartPx + expectedLength : areaEndPx;
                    areaStartPx = snappedLeftPx;
                    areaEndPx = snappedRightPx;
                }
            } else {
                // When the gap is narrower than one area, the adjacent area of the same take is
                // used, if there is one.
                Segment counterpart = findCounterpart(takeEffectPoints, snapTarget);

                if (counterpart != null) {
                    int counterStartPx = timeToPixel(counterpart.getStartTime(), widthPx, startTimeMs, durationMs);
                    int counterEndPx = timeToPixel(counterpart.getEndTime(), widthPx, startTimeMs, durationMs);
                    areaStartPx = counterStartPx;
                    areaEndPx = counterEndPx;
                }
            }
        }

        return new int[]{areaStartPx, areaEndPx};
    }

    /**
     * Right-edge drags measure from the previous area's end. Left-edge drags measure to the next
     * area's start or the view width. With no previous area, the offset is cachedX itself.
     */
    public static float getEarOffset(float cachedX, float xPx, EditorWaveView editorWaveView, boolean dragRightEdge) {
        // Get the areas around xPx
        Segment[] areas = findAreasAt(xPx, editorWaveView);
        Segment current = areas[0];
        Segment next = areas[2];

        if (dragRightEdge && current != null) {
            int previousEndPx = timeToPixelAt(current.getEndTime(), editorWaveView);

            return cachedX - previousEndPx;
        } else if (!dragRightEdge) {
            int nextStartPx = next != null ? timeToPixelAt(next.getStartTime(), editorWaveView) : editorWaveView.getWidth();

            return nextStartPx - cachedX;
        } else {
            return cachedX;
        }
    }

    /**
     * Sorts the caller's list in place. If the hit area is not this take's, the target is nulled
     * and findAreasAt's neighbors are kept.
     */
    public static Segment[] sortAndFindNeighbors(List<Segment> areas, float xPx, EditorWaveView editorWaveView) {
        areas.sort(Comparator.comparingLong(Segment::getStartTime));

        Segment[] areaTuple = findAreasAt(xPx, editorWaveView);

        Segment target = areaTuple[1];

        if (target == null || target.getTakeId() != editorWaveView.getTakeId()) {
            areaTuple[1] = null;
            target = null;
        }

        if (target != null) {
            areaTuple[0] = null;
            areaTuple[2] = null;
        } else {
            return areaTuple;
        }

        // Own-take hits take their neighbors from the sorted list by sequence, whatever their
        // take.
        for (int i = 0; i < areas.size(); i++) {
            if (areas.get(i).getSequence() == target.getSequence()) {
                if (i > 0) {
                    areaTuple[0] = areas.get(i - 1);
                }

                if (i < areas.size() - 1) {
                    areaTuple[2] = areas.get(i + 1);
                }
            }
        }

        return areaTuple;
    }

    /**
     * neighbors[1] must be non-null. The synthetic gap has sequence -1, so syncAreas would treat
     * it as unstored.
     */
    private static Segment createGapArea(Segment[] neighbors, EditorWaveView editorWaveView) {
        int takeId = editorWaveView.getTakeId();
        if (neighbors[1].getTakeId() == takeId) {
            return neighbors[1];
        }
        long prevEndTime = neighbors[0] == null ? editorWaveView.getStartTimeMs() : neighbors[0].getEndTime();
        long nextStartTime = neighbors[2] == null ?
                editorWaveView.getStartTimeMs() + editorWaveView.getDurationMs() : neighbors[2].getStartTime();
        return new Segment(-1, takeId, -1, prevEndTime, nextStartTime, 0, 0);
    }

    /**
     * Prefers an area starting where the gap ends; among several, the last in list order wins.
     * Only if none exists does it look for one ending where the gap starts.
     */
    private static Segment findCounterpart(List<Segment> takeEffectPoints, Segment snapTarget) {
        Segment counterpart = null;

        for (Segment cp : takeEffectPoints) {
            if (cp.getTakeId() == snapTarget.getTakeId()
                    && cp.getStartTime() == snapTarget.getEndTime()) {
                counterpart = cp;
            }
        }
        if (counterpart == null)
            for (Segment cp : takeEffectPoints) {
                if (cp.getTakeId() == snapTarget.getTakeId()
                        && cp.getEndTime() == snapTarget.getStartTime()) {
                    counterpart = cp;
                }
            }

        return counterpart;
    }

    /**
     * The list must be non-null. The first area in list order whose pixel span contains x, ends
     * included, is the target. Neighbors are the nearest areas of this take in list order, so the
     * list should be sorted by start. Never returns null, only three nulls.
     */
    public static Segment[] findAreasAt(float xPx, EditorWaveView editorWaveView) {
        int takeId = editorWaveView.getTakeId();
        List<Segment> takeEffectPoints = editorWaveView.getTakeEffectAreaList();

        int i = 0;

        while (i < takeEffectPoints.size()) {
            Segment area = takeEffectPoints.get(i);
            int[] bounds = getPixelBounds(area, editorWaveView);
            int startPx = bounds[0];
            int endPx = bounds[1];

            if (xPx >= startPx && xPx <= endPx) {
                // Find the nearest areas of this take before and after
                Segment current = null, next = null;

                // previous
                for (int j = i - 1; j >= 0; j--) {
                    if (takeEffectPoints.get(j).getTakeId() == takeId) {
                        current = takeEffectPoints.get(j);
                        break;
                    }
                }

                // next
                for (int j = i + 1; j < takeEffectPoints.size(); j++) {
                    if (takeEffectPoints.get(j).getTakeId() == takeId) {
                        next = takeEffectPoints.get(j);
                        break;
                    }
                }

                Segment target = takeEffectPoints.get(i++);

                Segment[] areaTuple = {current, target, next};

                return areaTuple;
            }
            i++;
        }

        return new Segment[]{null, null, null};
    }

    private static Segment findById(int selectedId, List<Segment> segments) {
        for (Segment v : segments) {
            if (v.getSequence() == selectedId) return v;
        }
        return null;
    }

    /**
     * ptsDec should be sorted by start. The first entry is never checked.
     */
    private static List<Segment> mergeShortAreas(List<Segment> ptsDec, Map<Integer, Take> takes) {
        List<Segment> toRemove = new ArrayList<>();
        for (int i = 0; i < ptsDec.size() - 1; i++) {
            Segment event = ptsDec.get(i);

            Segment pt2 = ptsDec.get(i + 1);
            // Areas shorter than the threshold are removed
            long duration = pt2.getEndTime() - pt2.getStartTime();
            // A short area goes to the previous one only if the previous take's start plus offset
            // passes its end, or that take is unknown. Otherwise the area after it may start
            // earlier.
            if (duration < MIN_DURATION_MS) {
                // Assign end time to previous event
                Take take = takes.get(event.getTakeId());

                if (take != null) {
                    if (take.getOffset() + take.getStart() > pt2.getEndTime()) {
                        // the take of the previous event covers pt2, extend that event
                        event.setEndTime(pt2.getEndTime());
                    } else {
                        if (i + 2 < ptsDec.size()) {
                            Segment u = ptsDec.get(i + 2);
                            Take nTake = takes.get(u.getTakeId());
                            // if the following take starts at or before pt2, move its start back to pt2
                            if (nTake != null && nTake.getStart() <= pt2.getStartTime()) {
                                u.setStartTime(pt2.getStartTime());
                            }
                        }
                    }
                } else {
                    // no take found, extend the previous event
                    event.setEndTime(pt2.getEndTime());
                }

                // Removal waits until after the loop, so a removed area still acts as the previous
                // one for the next index.
                toRemove.add(pt2);
            }
        }

        ptsDec.removeAll(toRemove);
        return ptsDec;
    }

    /**
     * False when there are no areas or none at x.
     */
    public static boolean isOtherTakeAt(float xPx, EditorWaveView editorWaveView) {
        int takeId = editorWaveView.getTakeId();
        List<Segment> takeEffectPoints = editorWaveView.getTakeEffectAreaList();

        if (takeEffectPoints == null || takeEffectPoints.size() == 0) {
            return false;
        }

        Segment[] areas = findAreasAt(xPx, editorWaveView);

        Segment target = areas[1];

        if (target == null) {
            return false;
        }

        return target.getTakeId() != takeId;
    }

    /**
     * Checks if the range [aStartTime, aEndTime) overlaps with the range [bStartTime, bEndTime).
     *
     * @param aStart The start time of the first time span.
     * @param aEnd   The end time of the first time span.
     * @param bStart The start time of the second time span.
     * @param bEnd   The end time of the second time span.
     * @return True if there is an overlap, false otherwise.
     */
    private static boolean overlapsRange(
            long aStart,
            long aEnd,
            long bStart,
            long bEnd
    ) {
        // Two ranges overlap if one range's start time is less than the other's end time,
        // and one range's end time is greater than the other's start time.
        return bStart < aEnd && bEnd > aStart;
    }

    /**
     * Checks if an Event overlaps with any Event in the provided list.
     *
     * @param target The Event to check for overlap.
     * @param events The list of Events to check against.
     * @return True if there is an overlap, false otherwise.
     */
    private static boolean overlapsAny(Segment target, List<Segment> events) {
        for (Segment event : events) {
            if (overlaps(target, event)) {
                return true;
            }
        }
        return false;
    }

    // Helper method to check if two given time ranges of Events overlap.
    private static boolean overlaps(Segment a, Segment b) {
        return overlapsRange(a.getStartTime(), a.getEndTime(), b.getStartTime(), b.getEndTime());
    }

    // Helper method to check if the event fits without exceeding the take's duration.
    private static boolean fitsWithinTake(Take take, Segment event) {
        // Check if the event starts after the take's start time and ends before the take's end time.
        return event.getStartTime() >= take.getStart()
                && event.getEndTime() <= take.getStart() + take.getOffset();
    }

    private static Take identity(Take t) {
        return t;
    }

    // Merge adjacent Events
    private static List<Segment> mergeAdjacent(List<Segment> list) {
        List<Segment> merged = new ArrayList<>();

        // Fewer than two items return the same list, null included. Merging extends the input
        // objects themselves.
        if (list == null || list.size() < 2) return list;

        merged.add(list.get(0));

        // Iterate over each event, starting from the second
        for (int i = 1; i < list.size(); i++) {
            // Get the last added event from the 'merged' list
            Segment lastPoint = merged.get(merged.size() - 1);

            // Get the current event to compare
            Segment current = list.get(i);

            // Same-take areas that touch become one. Other mismatches get a filler with take -1 on
            // the previous area's layer.
            if (lastPoint.getTakeId() == current.getTakeId() &&
                    lastPoint.getEndTime() == current.getStartTime()) {
                lastPoint.setEndTime(current.getEndTime());
            } else if (lastPoint.getEndTime() != current.getStartTime()) {
                // Ensure there are no gaps
                // Create a new Event to fill the gap between the last event and the current event
                Segment gapFill = new Segment(-1, -1, lastPoint.getLayer(),
                        lastPoint.getEndTime(), current.getStartTime(),
                        System.currentTimeMillis(), 0);

                merged.add(gapFill);  // Add the gap-filling event to the merged list
                merged.add(current);
            } else {
                merged.add(current);
            }
        }

        return merged;
    }

    /**
     * Areas earlier in the sort order claim time first. Later ones only fill time still uncovered,
     * and leading pieces must fit inside their take.
     */
    public static List<Segment> fillGaps(
            List<Segment> ptsDec,
            List<Segment> ptsExist,
            Map<Integer, Take> takes) {
        // Sort ptsDec by flags, newest first on equal flags
        ptsDec = ptsDec.stream()
                .sorted(new Comparator<Segment>() {
                    @Override
                    public int compare(Segment o1, Segment o2) {
                        if (o1.getFlags() == o2.getFlags()) {
                            return Long.compare(o2.getCreateTime(), o1.getCreateTime());
                        }
                        return o1.getFlags() - o2.getFlags();
                    }
                })
                .collect(Collectors.toList());

        // This will collect gaps during the iteration
        List<Segment> gaps;

        // Each pass adds to ptsExist, then replaces it with a copy sorted by start. Only the first
        // pass adds to the caller's list.
        for (Segment event : ptsDec) {
            gaps = new ArrayList<>();

            long eventStart = event.getStartTime();
            long eventEnd = event.getEndTime();

            if (overlapsAny(event, ptsExist)) {  // Check if the event overlaps with any existing event
                for (Segment existingEvent : ptsExist) {
                    if (overlaps(event, existingEvent)) {  // Check when a ptsDec event overlaps with an event existing in ptsExist
                        // eventStart jumps past each overlapped area. What remains before the next
                        // overlap becomes a leading filler.
                        if (eventStart < existingEvent.getEndTime()) {
                            // Check if there is a gap before the existing event
                            if (eventStart < existingEvent.getStartTime()) {
                                // Create a filler event for the gap
                                Segment filler = new Segment(-1, event.getTakeId(),
                                        event.getLayer(),
                                        eventStart,
                                        existingEvent.getStartTime(),
                                        event.getCreateTime(),
                                        0);

                                Take take = takes.get(event.getTakeId());
                                if ((take != null && fitsWithinTake(take, filler))
                                    || event.getTakeId() == -1) {
                                    gaps.add(filler);  // Add filler only if it fits within the take's duration
                                }
                            }
                            // Move eventStart to the end of the overlapping existing event
                            eventStart = existingEvent.getEndTime();
                        }
                    }
                }

                // After processing all overlaps, check if there's any remaining gap after the last overlap
                if (eventStart < eventEnd) {
                    // The trailing remainder is added without the take-fit check applied to
                    // leading fillers.
                    Segment filler = new Segment(-1,
                            event.getTakeId(),
                            event.getLayer(),
                            eventStart,
                            eventEnd,
                            event.getCreateTime(),
                            0);
                    gaps.add(filler);
                }
            } else {
                // If the event doesn't overlap with any existing events, directly add it to the existing list
                ptsExist.add(event);
            }

            ptsExist.addAll(gaps);

            // Re-sort the complete list of events after processing
            ptsExist = ptsExist.stream()
                    .sorted(Comparator.comparing(Segment::getStartTime))
                    .collect(Collectors.toList());
        }

        // Remove areas that are too short
        ptsExist = mergeShortAreas(ptsExist, takes);

        return ptsExist;
    }

    /**
     * Returns null when the group has no takes or no areas remain. Otherwise the group's segments
     * are replaced and stored.
     */
    public static TakeGroup applyEffectAreas(Context context, TakeGroup takeGroup, int track) {
        List<Take> takes = takeGroup.getTakes();
        if (takes == null) {
            return null;
        }
        ProjectStore ps = ProjectStore.getInstance(context);
        List<Segment> dbMerges = new ArrayList<>();
        List<Segment> merges = takeGroup.getSegments();
        if (takeGroup.getSegments() == null || track == -1) {
            // get group areas
            merges = ps.getMergesByRegion(takeGroup.getGroupId());
        }

        // remove duplicate areas
        for (int i = 0; i < merges.size() - 1; i++) {
            // Walking j downward keeps removal from skipping items. Later copies with the same
            // take, start and end are dropped.
            for (int j = merges.size() - 1; j > i; j--) {
                if (merges.get(j).getTakeId() == merges.get(i).getTakeId()
                        && merges.get(j).getStartTime() == merges.get(i).getStartTime()
                        && merges.get(j).getEndTime() == merges.get(i).getEndTime()) {
                    merges.remove(j);
                }
            }
        }

        // getSortOrder acts as the upper time bound and the starting point for the minimum.
        long rightEdge = -1;
        long leftLimit = takeGroup.getSortOrder();
        for (Segment area : merges) {
            rightEdge = Math.max(rightEdge, area.getEndTime());
            leftLimit = Math.min(leftLimit, area.getStartTime());
        }
        leftLimit = Math.max(0, leftLimit);

        // Fillers cover the stretch before the first area and after the last. With no areas,
        // neither bound moves, so nothing is added.
        if (rightEdge != -1 && rightEdge < takeGroup.getSortOrder()) {
            merges.add(new Segment(takeGroup.getGroupId(), rightEdge, takeGroup.getSortOrder(), 0));
        }
        if (leftLimit != takeGroup.getSortOrder() && leftLimit > takeGroup.getStart()) {
            merges.add(new Segment(takeGroup.getGroupId(), takeGroup.getStart(), leftLimit, 0));
        }

        // Collectors.toMap throws IllegalStateException if two takes share an id.
        Map<Integer, Take> takeMap = takes.stream().collect(Collectors.toMap(Take::getTakeId, t -> identity(t)));

        // fillGaps starts from an empty list, so the first area in priority order enters whole.
        merges = mergeAdjacent(merges.size() > 1 ? fillGaps(merges, dbMerges, takeMap) : merges);

        if (merges.size() == 0) {
            return null;
        }

        // Syncing before setSegments gives inserted areas their store ids.
        syncAreas(merges, takeGroup.getGroupId(), ps);

        takeGroup.setSegments(merges);

        return takeGroup;
    }
}
