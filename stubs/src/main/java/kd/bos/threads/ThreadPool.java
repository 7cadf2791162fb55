// Stand-in for the host platform (kd.bos): a named pool of worker threads.
package kd.bos.threads;

import java.util.concurrent.ExecutorService;

public class ThreadPool {

    private final String name;
    final ExecutorService executor;

    ThreadPool(String name, ExecutorService executor) {
        this.name = name;
        this.executor = executor;
    }

    public String getName() {
        return name;
    }
}
