/*
 * Runs work on the Android main thread and blocks the calling thread until it has finished. On the
 * main thread the runnable runs inline. From any other thread it is posted through a Handler on
 * the main looper, and the caller waits on a shared lock until a flag is set, giving up after
 * about eight seconds.
 */
package app.crypto2;

import android.os.Handler;
import android.os.Looper;

import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import logging.AppLogger;

public class ThreadUtil
{
    private static AppLogger log = new AppLogger("ThreadUtil");

    /**
     * Numbers each request so its log messages can be matched.
     */
    private static int counter = 0;

    /**
     * Runs the runnable on the main thread. If the caller thread is not the main thread,
     * posts the runnable and waits (with Object.wait) until it has finished.
     */
    public static void runOnUiThread(Runnable runnable)
    {
        runOnUiThreadAndWait(runnable, "");
    }


    public static void runOnUiThreadAndWait(final Runnable runnable, String message)
    {
        if (runnable == null)
        {
            return;
        }

        long waits = 0;
        final String id = "[" + ++counter + "] " + message;
        Looper uiLooper = Looper.getMainLooper();
        final Handler handler = new Handler(uiLooper);

        if (uiLooper.getThread() == Thread.currentThread())
        {
            log.logVerbose("run immediately " + id);
            runnable.run();

            return;
        }

        // The flag records completion, so a notify that happens before the caller starts waiting
        // is not lost.
        final AtomicBoolean done = new AtomicBoolean(false);
        final Object lock = new Object();

        final Runnable innerRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                log.logVerbose("before synchronized " + id);
                synchronized (lock)
                {
                    log.logVerbose("before run() " + id);
                    runnable.run();
                    log.logVerbose("innerRunnable done " + id);

                    done.set(true);
                    lock.notify();
                }
                log.logVerbose("after notify " + id);
            }
        };

        handler.post(innerRunnable);

        try
        {
            log.logVerbose("before wait " + id);

            final Date dateBefore = new Date();
            long maxWaits = 8000;

            while (!done.get())
            {
                synchronized (lock)
                {
                    // Checked again under the lock because the main thread may have finished
                    // between the loop test and entering synchronized.
                    if (!done.get())
                    {
                        waits++;

                        // Waits at most one second per round so the elapsed time is checked
                        // regularly; the 8000 ms limit is measured from before the first wait.
                        lock.wait(1000);

                        final Date dateAfter = new Date();
                        long diff = dateAfter.getTime() - dateBefore.getTime();

                        // On timeout the exception is caught and logged below, and the caller
                        // returns while the posted runnable may still run later.
                        if (diff > maxWaits)
                            throw new Exception("wait took too long, abort " + id);
                    }
                }
            }

            log.logVerbose("Done after " + waits + " waits " + id);
        }
        catch (InterruptedException e)
        {
            log.logVerbose("Interrupted while waiting for ui thread to finish");
        }
        catch (Exception e)
        {
            log.logError(e);
        }
    }
}
