/*
 * Creates threads named prefix + "-" + a counter that starts at 0, such as "db-thread-pool-0".
 * Each thread sets its own Android priority when it starts running.
 */
package com.mellador.inappsdk.util;

import android.os.Process;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class NamedThreadFactory implements ThreadFactory {
    private final AtomicInteger threadCounter = new AtomicInteger();

    private final String namePrefix;
    private final int priority;

    public NamedThreadFactory(String namePrefix, int priority) {
        this.namePrefix = namePrefix;
        this.priority = priority;
    }

    @Override
    public Thread newThread(final Runnable r) {

        return new Thread(r, this.namePrefix + "-" + this.threadCounter.getAndIncrement()) {
            @Override
            public void run() {
                // Set inside run because Process.setThreadPriority(int) acts on the calling
                // thread, which here is the new thread.
                Process.setThreadPriority(NamedThreadFactory.this.priority);

                super.run();
            }
        };
    }
}
