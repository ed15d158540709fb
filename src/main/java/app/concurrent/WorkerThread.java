/*
 * A Thread whose run calls the held provider's get once and drops the result; Harness.awaitWorkers
 * joins these threads.
 */
package app.concurrent;

import app.provider.ValueProvider;

/**
 * Runs the provider's get on a new thread and discards the result.
 */
public final class WorkerThread extends Thread {
    public final ValueProvider task;

    public WorkerThread(ValueProvider task) {
        super();
        this.task = task;
    }

    @Override public final void run() { task.get(); }
}
