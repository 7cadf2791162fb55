// Stand-in for the host platform (kd.bos): a named pool of worker threads.
package kd.bos.threads;

import java.util.concurrent.ExecutorService;

public class ThreadPool {

    final ExecutorService executor;

    ThreadPool(ExecutorService executor) {
        this.executor = executor;
    }
}
