/*
 * Drives the AudioTrackPlayer2 singleton with fake Playable items to check how its reader thread
 * behaves across pause, play, prepare and seek. The fakes record which thread called render and at
 * what position, and latches stall a read at will. holdWriter parks the playback handler so queued
 * blocks stay in cacheQueue for inspection. Each test releases the player and nulls its static
 * instance field in finally, so the next getInstance builds a new player.
 */
package jp.co.draratro.mc.musicpro.controller.play.audiotrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import jp.co.draratro.mc.musicpro.data.play.Playable;
import jp.co.draratro.mc.musicpro.data.play.ReadRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The player reads blocks on one reader thread at a time. */
@RunWith(RobolectricTestRunner.class)
public class AudioTrackPlayer2Test {

    /** Pause and play again while the first reader is inside a read: that reader then ends. */
    @Test
    public void restartEndsTheReaderItReplaces() throws Exception {
        // reading opens once the first read has begun, release lets that read finish, and first
        // keeps the thread that made it.
        CountDownLatch reading = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        AtomicReference<Thread> first = new AtomicReference<>();
        AudioTrackPlayer2 player = AudioTrackPlayer2.getInstance();
        player.setPlayItem(new Playable() {
            @Override public float[] render(ReadRequest request) {
                // Only the first call wins the compare-and-set and spins; later reads by any
                // thread return at once.
                if (first.compareAndSet(null, Thread.currentThread())) {
                    reading.countDown();
                    while (release.getCount() > 0) Thread.onSpinWait(); // a read that an interrupt does not cut short
                }
                return new float[64];
            }
            @Override public long getStartTime() { return 0; }
            @Override public void clear() { }
            @Override public long getEndTime() { return 1_000_000; }
        });
        try {
            player.setPlayWhenReady(true);
            assertTrue(reading.await(5, TimeUnit.SECONDS));
            player.pause();
            player.setPlayWhenReady(true);
            // Freed only after the replacement reader was started, so the first reader leaves
            // render into a player that has moved on and must end within the two-second join.
            release.countDown();
            first.get().join(2000);
            assertFalse(first.get().isAlive());
        } finally {
            player.release();
            ReflectionHelpers.setStaticField(AudioTrackPlayer2.class, "instance", null);
        }
    }

    /** Pause, then prepare: the player stays paused, so prepare starts reading again. */
    @Test
    public void prepareAfterPauseReadsAgain() throws Exception {
        // Copy-on-write because the reader thread appends while the test thread checks and clears.
        List<Long> reads = new CopyOnWriteArrayList<>();
        AtomicReference<Thread> reader = new AtomicReference<>();
        AudioTrackPlayer2 player = AudioTrackPlayer2.getInstance();
        player.setPlayItem(item(reads, reader, null));
        try {
            player.setPlayWhenReady(true);
            waitFor(() -> !reads.isEmpty());
            player.pause();
            // Joining before clearing ensures no read from the paused reader lands in the list
            // after it is emptied.
            reader.get().join(2000);
            reads.clear();
            player.prepare(false);
            // Passes only if prepare, with no new play call, makes a fresh read within five
            // seconds.
            waitFor(() -> !reads.isEmpty());
        } finally {
            player.release();
            ReflectionHelpers.setStaticField(AudioTrackPlayer2.class, "instance", null);
        }
    }

    /** Pause while the reader waits to queue a block: play again reads on from the paused position. */
    @Test
    public void pauseWhileReaderWaitsOnFullQueueResumesWhereItPaused() throws Exception {
        List<Long> reads = new CopyOnWriteArrayList<>();
        AtomicReference<Thread> reader = new AtomicReference<>();
        CountDownLatch writerFree = new CountDownLatch(1);
        AudioTrackPlayer2 player = AudioTrackPlayer2.getInstance();
        player.setPlayItem(item(reads, reader, null));
        // The writer is parked before play starts, so blocks pile up in the queue and the reader
        // eventually has to wait to add one.
        holdWriter(player, writerFree);
        try {
            player.setPlayWhenReady(true);
            // At least two reads with the reader thread WAITING is taken as the reader being held
            // while queuing a block.
            waitFor(() -> reads.size() >= 2 && reader.get().getState() == Thread.State.WAITING);
            player.pause();
            reader.get().join(2000);
            // The writer is freed only after the old reader has ended, so the queue drains before
            // play resumes.
            writerFree.countDown();
            reads.clear();
            player.setPlayWhenReady(true);
            waitFor(() -> !reads.isEmpty());
            // The first read after resuming must be at the position the player records as its
            // base, not past blocks read before the pause.
            assertEquals(player.getBasePosition(), (long) reads.get(0));
        } finally {
            // Counting down again frees the parked handler task even when an assertion failed;
            // counting down an open latch does nothing.
            writerFree.countDown();
            player.release();
            ReflectionHelpers.setStaticField(AudioTrackPlayer2.class, "instance", null);
        }
    }

    /** Seek while the reader reads the old position: the next block read and queued is the sought one. */
    @Test
    public void seekWhileReadingQueuesTheSoughtPosition() throws Exception {
        List<Long> reads = new CopyOnWriteArrayList<>();
        AtomicReference<Thread> reader = new AtomicReference<>();
        CountDownLatch writerFree = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        AudioTrackPlayer2 player = AudioTrackPlayer2.getInstance();
        player.setPlayItem(item(reads, reader, release));
        holdWriter(player, writerFree);
        try {
            player.setPlayWhenReady(true);
            waitFor(() -> reads.size() == 1);
            player.seekTo(5000);
            release.countDown();
            waitFor(() -> reads.size() >= 2 && reader.get().getState() == Thread.State.WAITING);
            // The read after the held one is at 5000, not the block that would follow position 0.
            assertEquals(5000L, (long) reads.get(1));
            LinkedBlockingQueue<TrackBuffer.BufferSlot> queue = ReflectionHelpers.getField(player, "cacheQueue");
            // The writer is still parked, so the queue head is the first block queued; its samples
            // equal its read position, showing the block read at 0 was not queued.
            assertEquals(5000f, queue.peek().getSamples()[0], 0f);
        } finally {
            writerFree.countDown();
            player.release();
            ReflectionHelpers.setStaticField(AudioTrackPlayer2.class, "instance", null);
        }
    }

    /** An item whose blocks hold their read position; the read of position 0 waits for release. */
    private static Playable item(List<Long> reads, AtomicReference<Thread> reader, CountDownLatch release) {
        // Each block is 64 floats all equal to the read position, so a queued block shows where it
        // was read.
        return new Playable() {
            @Override public float[] render(ReadRequest request) {
                reader.set(Thread.currentThread());
                reads.add(request.getPosition());
                try {
                    if (release != null && request.getPosition() == 0) release.await();
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the player still sees the interrupt after the
                    // fake returns.
                    Thread.currentThread().interrupt();
                }
                float[] block = new float[64];
                Arrays.fill(block, request.getPosition());
                return block;
            }
            @Override public long getStartTime() { return 0; }
            @Override public void clear() { }
            // An end far past the positions 0 and 5000 used here, so reading never stops at the
            // end.
            @Override public long getEndTime() { return 1_000_000; }
        };
    }

    /** Keeps the write thread busy, so no block leaves the queue until writerFree opens. */
    private static void holdWriter(AudioTrackPlayer2 player, CountDownLatch writerFree) {
        // A task posted to this handler that waits on the latch occupies the handler's thread, so
        // nothing else posted there runs until the latch opens.
        Handler handler = ReflectionHelpers.getField(player, "playbackHandler");
        handler.post(() -> {
            try {
                writerFree.await();
            } catch (InterruptedException ignored) {
            }
        });
    }

    /**
     * Polls every 5 ms and fails through assertTrue once five seconds pass without the condition
     * holding.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }
}
