package jp.co.draratro.mc.musicpro.host;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Test support: runs the main looper until a condition holds, while background threads (commands,
 * codecs, recorders, TaskExecutor) finish at the machine's own pace. Bounded in real time, not by a
 * count of idles, so a loaded machine only makes it slower.
 */
public final class MainLooperWait {
    public static final long LIMIT_MS = 120_000;

    private MainLooperWait() {
    }

    /** As until(what, step, done), idling the main looper without moving its clock. */
    public static void until(String what, BooleanSupplier done) {
        until(what, Duration.ZERO, done);
    }

    /** As until(what, step, pauseMs, done), pausing 10 ms a round. */
    public static void until(String what, Duration step, BooleanSupplier done) {
        until(what, step, 10, done);
    }

    /**
     * Idles the main looper (moving its clock by step each round) and pauses pauseMs of real time,
     * until done holds; fails after LIMIT_MS.
     */
    public static void until(String what, Duration step, long pauseMs, BooleanSupplier done) {
        long end = System.nanoTime() + LIMIT_MS * 1_000_000;
        while (!done.getAsBoolean()) {
            if (System.nanoTime() > end) {
                throw new AssertionError("timed out after " + LIMIT_MS / 1000 + " s waiting for " + what);
            }
            if (step.isZero()) {
                shadowOf(getMainLooper()).idle();
            } else {
                shadowOf(getMainLooper()).idleFor(step);
            }
            try {
                Thread.sleep(pauseMs);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new AssertionError(e);
            }
        }
    }
}
