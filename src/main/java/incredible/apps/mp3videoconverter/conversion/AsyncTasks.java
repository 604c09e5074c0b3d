package incredible.apps.mp3videoconverter.conversion;

/**
 * Runs tasks off the UI thread, each on its own thread after its delay.
 */
public final class AsyncTasks {

    private AsyncTasks() {
    }

    public static void execute(final Task task) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (task.delay > 0) {
                    try {
                        Thread.sleep(task.delay);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                task.doInBackground();
            }
        }, "AsyncTasks-" + task.id).start();
    }

    public abstract static class Task {
        /**
         * Name of the task (used for the thread name).
         */
        final String id;
        /**
         * Milliseconds to wait before doInBackground runs.
         */
        final long delay;
        /**
         * Kept for callers; tasks are not serialized by it.
         */
        final String serial;

        public Task(String id, long delay, String serial) {
            this.id = id;
            this.delay = delay;
            this.serial = serial;
        }

        public abstract void doInBackground();
    }
}
