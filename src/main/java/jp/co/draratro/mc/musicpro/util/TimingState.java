/*
 * Keeps process-wide timing state in mutable static fields that any class can read and write, next
 * to fixed unit-conversion constants. resetCounters returns the frame counter and the millisecond
 * timestamps to zero.
 */
package jp.co.draratro.mc.musicpro.util;

import java.util.concurrent.TimeUnit;

/**
 * 状態管理・タイミング管理のためのクラス
 */
public class TimingState {

    public static final long NANOS_PER_MILLI = 1_000_000L;


    public static volatile long startTimeMillis = 0L;
    public static volatile long pauseTimeMillis = 0L;
    public static volatile int state;
    public static volatile long lastUpdateMillis = 0L;
    public static int frameCount = 0;
    public static int sampleCount = 0;
    /**
     * Offset in milliseconds between the player's start and the recorder's first frame, as the
     * recorder measures it.
     */
    public static int audioGapTime = 0;

    public static final int MODE_ONE = 1;
    public static final int MODE_TWO = 2;

    /**
     * These come from TimeUnit: 1000 ms, 60000 ms and 60 s. The int casts cannot overflow at these
     * sizes.
     */
    public static final int SECOND_MS = (int) TimeUnit.SECONDS.toMillis(1);
    public static final int MINUTE_MS = (int) TimeUnit.MINUTES.toMillis(1);
    public static final long MINUTE_SECONDS = TimeUnit.MINUTES.toSeconds(1);

    /**
     * These are 1,000,000 µs per second and 1000 µs per millisecond.
     */
    public static final long SECOND_MICROS = TimeUnit.SECONDS.toMicros(1);
    public static final long MILLI_MICROS = TimeUnit.MILLISECONDS.toMicros(1);

    /**
     * Clears only frameCount and the three millisecond timestamps. sampleCount, audioGapTime and
     * state keep their values.
     */
    public static void resetCounters() {
        TimingState.frameCount = 0;
        TimingState.startTimeMillis = 0;
        TimingState.lastUpdateMillis = 0;
        TimingState.pauseTimeMillis = 0;
    }
}
