/*
 * Names threads as prefix, then "thread-", then a counter that starts at 1. A dash is added to the
 * prefix when it is missing, so "worker" yields worker-thread-1, worker-thread-2. All the threads
 * are daemons.
 */
package dalvavo.ai.batch;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class SequentialThreadFactory implements ThreadFactory {
    private final String namePrefix;
    private final AtomicInteger nextId = new AtomicInteger(1);

    public SequentialThreadFactory(String prefix) {
        this.namePrefix = prefix.endsWith("-") ? prefix : prefix + "-";
    }

    @Override
    public Thread newThread(Runnable r) {
        String threadName = namePrefix + "thread-" + nextId.getAndIncrement();
        Thread t = new Thread(r, threadName);
        t.setDaemon(true);
        return t;
    }
}
