package app.worker;

import app.provider.ValueProvider;

/**
 * Runs the provider's get on a new thread and discards the result.
 */
public final class BackgroundTask extends Thread {
    public final ValueProvider task;

    public BackgroundTask(ValueProvider task) {
        super();
        this.task = task;
    }

    @Override public final void run() { task.get(); }
}
