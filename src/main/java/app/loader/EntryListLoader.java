/*
 * Runs LoaderTasks in two ways: queued on one background thread by submit, or at once on the
 * caller's thread by tryRunNow. Both paths share one FairLock, so only one task's work runs at a
 * time. Failures are logged and shown as a toast, and runs over 10 seconds are logged as errors.
 */
package app.loader;

import android.os.Handler;
import android.os.Looper;

import app.config.AppConfig;
import app.crypto2.ErrorHandler;
import logging.AppLogger;

import fi.albedor.simplejournal.ui.main.MainActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 Loads entries into viewModel. Uses a mutex, runs in a background thread.
 */
public class EntryListLoader {

	/**
	 * A static counter that all loaders share. Each instance takes the next number for its log
	 * tag.
	 */
	private static int instanceCount;
	private FairLock lock = new FairLock();
	private AppLogger log = new AppLogger("LoaderExecutor[" + instanceCount++ + "]");
	private final MainActivity activity;
	private final ExecutorService executor;
	private final ErrorHandler notifier;

	public EntryListLoader(MainActivity activity) {
		this.activity = activity;
		notifier = new ErrorHandler(activity);
		executor = Executors.newSingleThreadExecutor();
		log.logVerbose("constructor");
	}

	private void logIfSlow(LoaderTask task) {
		// The elapsed time counts from when the task was built, so time spent waiting in the queue
		// is included.
		if (task.elapsedMillis() > 10000) {
			log.logError(new Exception("Slow load done, " + task.describe()));
		}
	}

	private void logTiming(LoaderTask task) {
		long ms = task.elapsedMillis();
		if (AppConfig.timingLogEnabled) {
			// Shown only when timingLogEnabled is on and the load took over 1000 ms, for example
			// "1534 ms".
			if (ms > 1000) {
				notifier.toast(String.valueOf(ms) + " ms");
			}
		}
	}

	/**
	 * Slow-load and timing checks run only after a successful run. Any Throwable from the task is
	 * caught here, so it does not reach the executor thread or the caller.
	 */
	private void runTask(LoaderTask task) {
		try {
			task.run(); // do the actual work
			logIfSlow(task);
			logTiming(task);
		}
		catch (Throwable ex) {
			log.logError(ex);
			notifier.toast("Entry list loader failed. Please restart app! " + ex.getMessage());
		}
	}

	private boolean canRun(LoaderTask task) {
		if (task.isFinished()) {
			return false;
		}
		if (activity.isDestroyed()) {
			log.logVerbose("Activity already destroyed");
			return false;
		}
		return true;
	}



	private void scheduleWatchdogs(LoaderTask task) {
		Runnable detached1 = new Runnable() {
			@Override
			public void run() {
				canRun(task);
			}
		};

		Runnable detached2 = new Runnable() {
			@Override
			public void run() {
				canRun(task);
			}
		};

		Handler handler = new Handler(Looper.getMainLooper());
		handler.postDelayed(detached1, 5000);
		handler.postDelayed(detached2, 10000);
	}

	public void submit(LoaderTask task) {
		scheduleWatchdogs(task);

		log.logVerbose("isShutdown: " + executor.isShutdown());
		log.logVerbose("isTerminated: " + executor.isTerminated());

		// The single-thread executor runs submitted tasks one after another in order. The lock
		// also keeps them apart from tryRunNow callers. Because runTask catches the task's
		// exceptions, a failing task does not skip release.
		executor.execute(new Runnable() {
			@Override
			public void run() {
				lock.acquire();
				runTask(task);
				lock.release();
			}
		});

	}



	public boolean tryRunNow(LoaderTask task) {
		scheduleWatchdogs(task);

		// This does not wait: if another task holds the lock, the task is not run and false is
		// returned so the caller can choose another path.
		if (lock.tryAcquire()) {
			runTask(task);
			lock.release();
			return true;
		} else {
			return false;
		}
	}

	public void shutdown() {
		log.logVerbose("teardown()");
		// Tasks already queued still run, but execute rejects any task submitted after this.
		this.executor.shutdown();
	}


}
