/*
 * Host stand-in for the platform interface com.amazon.system.util.Utilities (which the device's
 * reader application implements): runs invokeLater work in order on one worker thread (a daemon);
 * invokeAndWait runs its work on that thread and waits for it.
 */
package com.ralvavex.host;

import com.amazon.system.util.Utilities;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class WorkerUtilities implements Utilities {

    private volatile Thread worker;

    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "host-worker");
        t.setDaemon(true);
        worker = t;
        return t;
    });

    /** A failing task is reported to standard error and does not stop the worker. */
    @Override
    public void invokeLater(Runnable runnable) {
        executor.execute(() -> {
            try {
                runnable.run();
            } catch (RuntimeException e) {
                e.printStackTrace(System.err);
            }
        });
    }

    /** Runs the task on the worker thread (at once when called from it) and returns when it is done. */
    @Override
    public void invokeAndWait(Runnable runnable) {
        if (Thread.currentThread() == worker) {
            runnable.run();
            return;
        }
        Future<?> done = executor.submit(runnable);
        try {
            done.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new IllegalStateException(cause);
        }
    }
}
