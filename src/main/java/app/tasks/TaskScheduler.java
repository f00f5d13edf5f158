package app.tasks;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import logging.AppLogger;

public class TaskScheduler {
    private static volatile TaskScheduler instance;
    private static AppLogger log = new AppLogger("BackgroundTask");

    private Executor singleExecutor;
    private Executor poolExecutor;

    public TaskScheduler() {
        log.logVerbose("BackgroundTask constructor");
        // The single-thread executor runs priority 0 tasks one at a time, in submission order.
        singleExecutor = Executors.newSingleThreadExecutor();
        // The pool runs priority 1 tasks, at most three at once.
        poolExecutor = Executors.newFixedThreadPool(3);
    }

    /**
     * Synchronized so that concurrent first calls still create only one shared instance.
     */
    public static synchronized TaskScheduler getInstance() {
        if (null == instance) {
            instance = new TaskScheduler();
        }
        return instance;
    }

    /**
     * Schedule the task at normal priority.
     *
     * @param task The task to schedule.
     */
    public void schedule(final Task2 task) {
        final int priority = 0;
        schedulePriority(task, priority);
    }

    /**
     * Schedule the task to run given priority. Priority can be:
     * 0 meaning the task will run in serial relative to the other tasks
     *   contained in the same queue.
     * 1 meaning the task may run concurrently with the other tasks contained
     *   in the same queue.
     *
     * @param task     The task to be run.
     * @param priority The requested priority. Any value other than 1 runs serially.
     */
    public void schedulePriority(final Task2 task, final int priority) {
        Executor exe;
        switch (priority) {
            // Default shares the case 0 branch, so any unknown priority, such as 5 or -1, runs
            // serially.
            default:
            case 0:
                exe = singleExecutor;
                break;
            case 1:
                exe = poolExecutor;
                break;
        }
        new StringBuilder()
                .append("Scheduling task ")
                .append(task.getName())
                .append(", priority ")
                .append(priority);
        exe.execute(new Runnable() {
            @Override
            public void run() {
                task.run();
            }
        });
    }

    public static abstract class Task2 implements Runnable {

        private String name;

        public String getName() {
            // A task without a name falls back to its toString() value.
            return (name == null ? toString() : name);
        }

        @Override
        public abstract void run();
    }

}
