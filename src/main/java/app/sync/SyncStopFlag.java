/*
 * Holds a process-wide stop flag. Sync workers call throwIfStopped before each step, and the flag
 * stays set until clearStop is called.
 */
package app.sync;

import java.util.concurrent.atomic.AtomicBoolean;

public class SyncStopFlag {
    public static AtomicBoolean stopRequested = new AtomicBoolean();

    /**
     * Throws a checked Exception, so callers' catch blocks count the stop as a failure.
     */
    protected static void throwIfStopped() throws Exception {
        if(stopRequested.get())
            throw new Exception("Sync stopped");
    }

    public static void requestStop() {
        stopRequested.set(true);
    }

    public static void clearStop() {
        stopRequested.set(false);
    }
}
