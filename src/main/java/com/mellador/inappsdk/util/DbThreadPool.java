/*
 * Runs submitted tasks on one shared pool of background-priority threads, which is created on
 * first use. getInstance builds the instance the first time, taking the class lock only while the
 * instance is still null. execute passes each task to a ThreadPoolExecutor whose threads come from
 * NamedThreadFactory.
 */
package com.mellador.inappsdk.util;

import android.os.Process;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DbThreadPool {

    private final Executor executor;

    private static DbThreadPool instance;

    // The core threadpool size.
    private static final int corePoolSize = 4;

    // The maximum number of threads to allow in the pool.
    private static final int maxPoolSize = (int)(corePoolSize * 1.5d);

    // The time that idle threads are kept alive, in seconds.
    private static final int keepAliveSeconds = 4;

    private static final String threadPoolName = "db-thread-pool";

    private DbThreadPool() {
        final ThreadFactory threadFactory = new NamedThreadFactory(threadPoolName, Process.THREAD_PRIORITY_BACKGROUND);
        // The deque has no capacity bound, so tasks wait here when every core thread is busy, and
        // execute does not reject them for lack of space.
        final LinkedBlockingDeque<Runnable> queue = new LinkedBlockingDeque<>();

        // Threads come from the factory named "db-thread-pool", so they are numbered
        // "db-thread-pool-0", "db-thread-pool-1" and so on, each at background priority.
        executor = new ThreadPoolExecutor(corePoolSize, maxPoolSize, keepAliveSeconds, TimeUnit.SECONDS, queue, threadFactory);
    }

    public void execute(Runnable task) {
        executor.execute(task);
    }

    public static DbThreadPool getInstance() {
        if (instance == null) {
            synchronized (DbThreadPool.class) {
                if (instance == null) {
                    instance = new DbThreadPool();
                }
            }
        }
        return instance;
    }
}
