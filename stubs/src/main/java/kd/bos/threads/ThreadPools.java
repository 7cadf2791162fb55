// Stand-in for the host platform (kd.bos): thread pools; daemon threads that carry the request context.
package kd.bos.threads;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;

public class ThreadPools {

    private static final ThreadPool ONCE = new ThreadPool("once", Executors.newCachedThreadPool(factory("once")));

    public static ThreadPool newFixedThreadPool(String name, int size) {
        return new ThreadPool(name, Executors.newFixedThreadPool(size, factory(name)));
    }

    public static ThreadPool newCachedThreadPool(String name, int coreSize, int maxSize) {
        return new ThreadPool(name, Executors.newCachedThreadPool(factory(name)));
    }

    /**
     * Runs the task once in the background, with the caller's request context.
     */
    public static void executeOnce(String name, Runnable task) {
        ONCE.execute(task, RequestContext.get());
    }

    private static ThreadFactory factory(String name) {
        AtomicInteger count = new AtomicInteger();
        return runnable -> {
            Thread thread = new Thread(runnable, name + "-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
    }
}
