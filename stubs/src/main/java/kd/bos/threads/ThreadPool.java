// Stand-in for the host platform (kd.bos): a named thread pool whose tasks run with the caller's request context.
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;

public class ThreadPool {

    private final String name;
    final ExecutorService executor;

    ThreadPool(ExecutorService executor) {
        this("pool", executor);
    }

    ThreadPool(String name, ExecutorService executor) {
        this.name = name;
        this.executor = executor;
    }

    public String getName() {
        return name;
    }

    public <T> Future<T> submit(Callable<T> task, RequestContext ctx) {
        RequestContext copy = ctx == null ? null : ctx.copy();
        return executor.submit(() -> {
            if (copy != null) {
                RequestContext.set(copy);
            }
            return task.call();
        });
    }

    public <T> Future<T> submit(Callable<T> task) {
        return submit(task, RequestContext.get());
    }

    public void execute(Runnable task, RequestContext ctx) {
        RequestContext copy = ctx == null ? null : ctx.copy();
        executor.execute(() -> {
            if (copy != null) {
                RequestContext.set(copy);
            }
            task.run();
        });
    }

    public void execute(Runnable task) {
        execute(task, RequestContext.get());
    }

    public void close() {
        executor.shutdown();
    }
}
