/*
 * Builds crossfade ranges between overlapping clips and scales audio samples by them during
 * playback. rebuildFadeData clears the shared static map, then for each project attaches takes to
 * segments, sorts all clips by start time and calls applyCrossFade on each neighbouring pair,
 * which stores a fade-down entry for the earlier take and a fade-up entry for the later one.
 * Later, applyFade or applyTakeFade looks up the entries for one take and multiplies each frame in
 * a buffer by the gain, so rebuildFadeData must run first or no fade is applied.
 */
package jp.co.draratro.mc.musicpro.util;

import android.graphics.Point;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import jp.co.draratro.mc.musicpro.data.Project;
import jp.co.draratro.mc.musicpro.data.Segment;
import jp.co.draratro.mc.musicpro.data.Take;
import jp.co.draratro.mc.musicpro.data.TakeGroup;

/**
 * クロスフェードデータをtakeId毎に保持し、再生時にフェードを適用するユーティリティ
 */
public class CrossFader {

    /**
     * Total fade length shared between the parts before and after the second clip's start;
     * computeFadeLengths splits it.
     */
    public static final int FADE_STEPS = 10;

    /**
     * takeId -> Set<CrossFadeData>
     */
    static Map<Integer, Set<CrossFadeData>> fadeDataByTakeId = new HashMap<>();

    /**
     * 重なり合う2つのクリップに対し、secondの開始時間を中心としたクロスフェードデータを生成する
     */
    public static void applyCrossFade(Segment first, Segment second)  {
        // 重なりがない場合はクロスフェードしない
        if (second.getStartTime() >= first.getEndTime()) {
            // Returning here stores no fade data and leaves both segments' points unchanged.
            return;
        }

        if (first.take != null && second.take != null) {
            // A take's end is its offset plus its rank, so p2 below measures room up to the
            // earlier of the two ends.
            final int end2 = second.take.getOffset() + second.take.getRank();
            final int end1 = first.take.getOffset() + first.take.getRank();
            final long startTime = second.getStartTime();

            // 開始点より前、後それぞれに取れるフェード時間の上限
            final long p1 = minOf(FADE_STEPS, startTime - second.take.getOffset(), startTime - first.take.getOffset());
            // Example: start 100, take offsets 90 and 98, ends 130 and 104 give p1 = min(10, 2,
            // 10) = 2 and p2 = min(10, 4, 30) = 4.
            final long p2 = minOf(FADE_STEPS, end2 - startTime, end1 - startTime);
            final Point result = computeFadeLengths(p1, p2, FADE_STEPS);

            // The range runs from x before to y after the second clip's start, and both entries
            // share it.
            final long s = startTime - result.x;
            final long e = result.y + startTime;

            final CrossFadeData data1 = new CrossFadeData(first.getTakeId(), false, s, e);
            first.setPoint(result);
            final CrossFadeData data2 = new CrossFadeData(second.getTakeId(), true, s, e);
            second.setPoint(result);

            // The earlier take fades down (isUp false) and the later one fades up over the same
            // range, so their gains sum to 1 at each point.
            addFadeData(fadeDataByTakeId, first.getTakeId(), data1);
            addFadeData(fadeDataByTakeId, second.getTakeId(), data2);
        }
    }

    /**
     * 前後のフェード時間を求める
     * @return x: 開始点より前のフェード時間、 y: 開始点より後のフェード時間
     */
    public static Point computeFadeLengths(long t1, long t2, int maxFadeTime) {
        // If both sides have at least half the length, the fade is centred; otherwise the shorter
        // side is kept and the longer side takes the rest, capped at its own room. Example with
        // max 10: (6, 7) gives (5, 5), and (3, 8) gives (3, 7).
        if (Math.min(t1, t2) >= maxFadeTime / 2) {
            t1 = maxFadeTime / 2;
            t2 = maxFadeTime / 2;
        } else {
            if (t1 > t2) {
                t1 = Math.min(maxFadeTime - t2, t1);
            } else {
                t2 = Math.min(maxFadeTime - t1, t2);
            }
        }

        Point result = new Point();
        result.x = (int)t1;
        result.y = (int)t2;
        return result;
    }


    /**
     * Attaches each take to the segments with its id, finds the take for takeId and fades the
     * buffer in place; any exception is only logged, and the same buffer is returned.
     */
    public static FloatBuffer applyFade(Project project, int takeId, FloatBuffer floatBuffer, long startRank, int nChannels) {
        try {
            List<Take> allTakes = project.getTakes();
            List<TakeGroup> groups = project.getGroups();
            for (TakeGroup group : groups) {
                final List<Segment> segments = group.getSegments();
                for (Segment segment : segments) {
                    for (Take take : allTakes) {
                        if (segment.getTakeId() == take.getTakeId()) {
                            segment.setTake(take);
                        }
                    }
                }
            }

            Take clicked = null;
            // If several takes share the id, the last match is used; if none does, applyTakeFade
            // logs and returns.
            for (Take take: allTakes) {
                if (takeId == take.getTakeId()) {
                    clicked = take;
                }
            }
            applyTakeFade(floatBuffer, clicked, startRank, nChannels);

        } catch (Exception e) {
            LogUtils.error("kk " + e.getMessage());
        }
        return floatBuffer;
    }


    /**
     * 単一テイク用のFloatBufferフェード適用
     *
     * @param floatBuffer オリジナルfloatBuffer
     * @param take        テイク
     * @param startRank   floatBufferの始点ランク
     * @param nChannels   チャンネル
     */
    public static void applyTakeFade(FloatBuffer floatBuffer, Take take, long startRank, int nChannels) {
        if (take == null) {
            LogUtils.debug("kk---take is null");
            return;
        }

        // まず、floatBufferの対象Take情報を取得する
        Set<CrossFadeData> set = fadeDataByTakeId.get(take.getTakeId());
        if (set == null) {
            return;
        }

        long lastRank = Long.MIN_VALUE;
        float lastGain = Float.MIN_VALUE;
        for (int i=0; i<floatBuffer.limit(); i++) {
            // Samples are interleaved, so nChannels consecutive indices share one frame rank, and
            // the gain is found once per frame.
            long currentRank = startRank + i/nChannels;

            // Reuses the gain found for this frame's first sample on the other channels.
            if (lastRank == currentRank) {
                if (lastGain != 1f) {
                    float value = floatBuffer.get(i);
                    floatBuffer.put(i, value*lastGain);
                }
                continue;
            }

            // Only the first entry with a gain other than 1 is applied, so overlapping ranges on
            // one take do not combine.
            for (CrossFadeData data : set) {
                float gain = data.getGain(currentRank);
                if (gain != 1f) {
                    lastRank = currentRank;
                    lastGain = gain;
                    float value = floatBuffer.get(i);
                    floatBuffer.put(i, value * gain);
                    break;
                }
            }
        }
    }



    public static void linkAdjacentClips(List<Segment> segments) {
        // Sorts the caller's list in place by start time.
        segments.sort(new Comparator<Segment>() {
            @Override
           public int compare(Segment lhs, Segment rhs) {
                return Long.compare(lhs.getStartTime(), rhs.getStartTime());
            }
        });

        Segment prev = null, next = null;
        // Each neighbouring pair is passed twice, as (clip, next) and as (prev, clip); the second
        // call stores equal entries, which the sets collapse.
        for (int i=0; i<segments.size(); i++) {
            if (i > 0) {
                prev = segments.get(i - 1);
            }
            if (i < segments.size() - 1) {
                next = segments.get(i + 1);
            } else {
                next = null;
            }
            Segment clip = segments.get(i);

            if (prev != null) {
                applyCrossFade(prev, clip);
            }
            if (next != null) {
                applyCrossFade(clip, next);
            }
        }
    }


    /**
     * プロジェクト内の全クリップを開始時間順に並べ、隣り合うクリップのクロスフェードデータを生成する
     */
    private static void linkPlaylistClips(Project project) {
        List<Take> allTakes = project.getTakes();
        List<Segment> allClips = new ArrayList<>();
        List<TakeGroup> groups = project.getGroups();
        for (TakeGroup group : groups) {
            final List<Segment> segments = group.getSegments();
            for (Segment segment : segments) {
                allClips.add(segment);
                for (Take take : allTakes) {
                    if (segment.getTakeId() == take.getTakeId()) {
                        segment.setTake(take);
                    }
                }
            }
        }
        // Clips from all groups are linked in one list, so clips in different groups can fade into
        // each other.
        linkAdjacentClips(allClips);
    }

    /**
     * 全てのProjectのクリップ間クロスフェードを求め、Mapに保持
     */
    public static void rebuildFadeData(List<Project> projects) {
        // Clearing first drops entries from the previous build, so the map holds only the given
        // projects.
        fadeDataByTakeId.clear();
        for(Project p: projects) {
            linkPlaylistClips(p);
        }
    }

    /**
     * Returns the smallest argument, or Integer.MAX_VALUE when called with none.
     */
    public static long minOf(long ...values) {
        long minValue = Integer.MAX_VALUE;

        for (long t : values) {
            if (t < minValue) {
                minValue = t;
            }
        }
        return minValue;
    }


    public static void addFadeData(Map<Integer, Set<CrossFadeData>> map, int takeId, CrossFadeData crossFadeData) {
        // Creates a set the first time a take id is seen; equal entries are not added twice.
        Set<CrossFadeData> set = map.getOrDefault(takeId, new HashSet<>());
        set.add(crossFadeData);
        map.put(takeId, set);
    }

    /**
     * One fade range for one take, in the same units as segment start times and the frame ranks
     * used in applyTakeFade.
     */
    static public class CrossFadeData {
        public int takeId;
        public boolean isUp;
        public long beginTime, endTime;

        public CrossFadeData(int takeId, boolean isUp, long beginTime, long endTime) {
            this.takeId = takeId;
            this.isUp = isUp;
            this.beginTime = beginTime;
            this.endTime = endTime;
        }

        /**
         * beginTimeからendTimeまでの範囲を1.0(0%)->0.0(100%)と返し、逆の場合は反転して返す
         */
        public float getGain(long time) {
            // Outside the range the sample is left unchanged; both ends are inside.
            if (time < beginTime || time > endTime) {
                return 1f;
            }

            // Example: begin 95, end 105, time 100 gives ratio 0.5, so both directions return 0.5.
            final float ratio = (time - beginTime) * 1f / (endTime - beginTime);

            if (isUp) {
                return ratio;
            } else {
                return 1.0f - ratio;
            }
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            CrossFadeData that = (CrossFadeData) o;
            // Value equality lets the sets drop the duplicate entries made when each pair is
            // linked twice.
            return takeId == that.takeId && isUp == that.isUp && beginTime == that.beginTime && endTime == that.endTime;
        }

        @Override
        public int hashCode() {
            return Objects.hash(takeId, isUp, beginTime, endTime);
        }

        @Override
        public String toString() {
            return "CrossFadingData{" +
                    "mTakeId=" + takeId +
                    ", isUp=" + isUp +
                    ", beginCrossFadingTime=" + beginTime +
                    ", endCrossFadingTime=" + endTime +
                    '}';
        }
    }

}
