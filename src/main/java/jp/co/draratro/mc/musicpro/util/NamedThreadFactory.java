package jp.co.draratro.mc.musicpro.util;

import androidx.annotation.NonNull;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names threads prefix#1, prefix#2, and so on. The atomic counter keeps numbers unique when
 * threads are created concurrently.
 */
public class NamedThreadFactory implements ThreadFactory {
    private final AtomicInteger threadCounter = new AtomicInteger(1);
    private final ThreadGroup group;
    private final String namePrefix;

    /**
     * Constructs a {@code NamedThreadFactory}.
     *
     * @param owner object whose class name and hash code make up the thread name prefix.
     */
    public NamedThreadFactory(@NonNull Object owner) {
        // The prefix is the owner's class name, "@", and its hash code in hex.
        this(owner.getClass().getName() + "@" + Integer.toHexString(owner.hashCode()));
    }

    /**
     * Constructs a {@code NamedThreadFactory}.
     *
     * @param nameFormat the prefix of the names of created threads.
     */
    public NamedThreadFactory(String nameFormat) {
        SecurityManager sm = System.getSecurityManager();
        // Uses the security manager's thread group when one is installed, otherwise the creating
        // thread's group.
        group = (sm != null) ? sm.getThreadGroup() : Thread.currentThread().getThreadGroup();
        namePrefix = nameFormat + "#";
    }

    /**
     * @see ThreadFactory#newThread(Runnable)
     */
    public Thread newThread(Runnable r) {
        // A stack size of 0 means no particular stack size is requested.
        Thread t = new Thread(group, r, namePrefix + threadCounter.getAndIncrement(), 0L);
        // A new thread inherits daemon status and priority from its creator, so both are reset:
        // non-daemon, normal priority.
        if (t.isDaemon()) {
            t.setDaemon(false);
        }
        if (t.getPriority() != Thread.NORM_PRIORITY) {
            t.setPriority(Thread.NORM_PRIORITY);
        }
        return t;
    }

}
