/*
 * Keeps two growable pools, one of TrackBuffer and one of BufferSlot, and a thread pool for
 * background work. Each acquire method returns the first entry whose inUse flag is clear, or
 * appends a new one, and marks it in use. Callers give entries back by clearing the flag.
 */
package jp.co.draratro.mc.musicpro.controller.play.audiotrack;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TrackManager {
    ThreadPoolExecutor executor;
    List<TrackBuffer> tracks = new ArrayList<>();
    List<TrackBuffer.BufferSlot> buffers = new ArrayList<>();// 缓存
    public TrackManager() {

        // With an unbounded work queue the pool stays at its 10 core threads and queues further
        // work; AbortPolicy rejects tasks once shutdown has been called.
        executor = new ThreadPoolExecutor(10, 100, 60, TimeUnit.HOURS, new LinkedBlockingQueue<>(),Executors
                .defaultThreadFactory(),


                new ThreadPoolExecutor.AbortPolicy());
    }

    public void shutdown(){
        executor.shutdown();
    }

    public void execute(Runnable command) {
        executor.execute(command);
    }

    public TrackBuffer.BufferSlot acquireBuffer() {
        TrackBuffer.BufferSlot buf = null;
        for (TrackBuffer.BufferSlot tb : buffers) {
            if (!tb.isInUse()) {

                tb.setInUse(true);
                buf = tb;
                break;
            }
        }
        // A new slot starts with end 0, and with start and samples at their defaults.
        if (buf == null) {
            buf = new TrackBuffer.BufferSlot();
            buf.setInUse(true);
            buf.setEnd(0);
            buffers.add(buf);
        }
        return buf;
    }

    public TrackBuffer acquireTrack() {
        TrackBuffer tb = null;
        for (TrackBuffer tt : tracks) {
            if (!tt.isInUse()) {
                tb = tt;
                tb.setInUse(true);
                break;
            }
        }
        if (tb == null) {
            tb = new TrackBuffer();
            tb.setInUse(true);
            tracks.add(tb);
        }
        return tb;
    }
}
