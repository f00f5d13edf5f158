/*
 * Fills the scramble cache ahead of time. scrambleAll queues one background job that scrambles
 * each entry in the list, in order, on a single worker thread, so later display calls find their
 * text already cached. getInstance hands out one shared instance.
 */
package scrambler;

import app.ui.BaseActivity;

import fi.albedor.simplejournal.db.model.Entry;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import logging.AppLogger;

public class WidgetUpdater {

	private static volatile WidgetUpdater instance;

	private AppLogger logger = new AppLogger("PreScrambler");

	private Executor executor;

	public WidgetUpdater() {
		// A single thread runs jobs one after another, so two scrambleAll jobs never overlap.
		this.executor = Executors.newSingleThreadExecutor();
	}

	public static synchronized WidgetUpdater getInstance() {
		if (instance == null) {
			instance = new WidgetUpdater();
		}
		return instance;
	}

	private void scrambleOne(final BaseActivity activity, final Entry entry) {
		EntryScrambler.scrambledText(activity, entry);
	}

	/**
	 * A null list is ignored. The list is read later on the worker thread, so it must not be
	 * changed after the call.
	 */
	public void scrambleAll(final BaseActivity activity, final List<Entry> entries) {
		if (entries == null) {
			return;
		}

		executor.execute(new Runnable() {
			@Override
			public void run() {

				logger.logVerbose("pre scrambler running");
				for (final Entry newE : entries) {
					scrambleOne(activity, newE);
				}
				logger.logVerbose("pre scrambler done");
			}
		});
	}

}
