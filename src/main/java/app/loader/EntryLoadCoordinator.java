package app.loader;

import fi.albedor.simplejournal.db.model.Entry;
import fi.albedor.simplejournal.db.model.Journal;
import fi.albedor.simplejournal.ui.main.MainActivity;

import app.crypto2.ThreadUtil;
import app.db.JournalDbHelper;
import app.journal.MainViewModel;
import logging.AppLogger;

public class EntryLoadCoordinator {
	private static int instanceCount;
	private AppLogger log = new AppLogger("LoaderManager[" + instanceCount++ + "]");
	private final MainActivity activity;
	private MainViewModel viewModel;
	private JournalDbHelper repository;
	private EntryListLoader loader;

	public EntryLoadCoordinator(MainActivity activity) {
		this.activity = activity;
		this.viewModel = activity.getAppState();
		this.repository = activity.getDatabaseHelper();
		this.loader = new EntryListLoader(activity);
		log.logVerbose("constructor");
	}

	/**
	 * Takes the active journal and filter text at build time; later changes in the view model do
	 * not reach an already built task.
	 */
	private LoaderTask buildTask() {
		LoaderTask task = new LoaderTask();
		task.setRepository(repository);
		task.setViewModel(viewModel);

		Journal journal = viewModel.getActiveJournal().getValue();
		task.setJournal(journal);

		String value = viewModel.getFilterText().getValue();
		task.setFilter(value);

		return task;
	}

	/**
	 * compressed selects one full load, otherwise the two-page load; the callback runs on the
	 * loader thread after a successful load and posts busy=true to the UI thread.
	 */
	public void loadAll(boolean compressed) {
		LoaderTask task = buildTask();
		task.setMode(compressed ? "all_single" : "all_dual");
		task.addCallback(new Runnable() {
			@Override
			public void run() {
				ThreadUtil.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						viewModel.getBusy().setValue(true);
					}
				});

			}
		});
		loader.submit(task);
	}

	/**
	 Kick off a dual page load
	 */
	public void loadDual() {
		LoaderTask task = buildTask();
		task.setMode("all_dual");
		loader.submit(task);
	}

	/**
	 Kick off an all-in-one load
	 */
	public void reload() {
		loadAllSingle();
	}

	/**
	 Kick off an all-in-one load
	 */
	public void loadAllSingle() {
		LoaderTask task = buildTask();
		task.setMode("all_single");
		loader.submit(task);
	}



	/**
	 Reloads a single entry after editing, asynchronously. Looks it up by id in the database.
	 */
	public void loadEntry(Entry entry) {
		// The passed instance is what the updater looks for in the list; its id drives the fresh
		// database lookup.
		LoaderTask task = buildTask();
		task.setMode("single");
		task.setEntry(entry);
		loader.submit(task);
	}

	/**
	 Loads entries newer than the newest one in the list, right away on the calling thread.
	 If the loader is busy, cancels the task and queues a full reload instead.
	 */
	public void loadChanged() {
		LoaderTask task = buildTask();
		task.setMode("changed");
		// tryRunNow fails only while another task holds the lock; the full reload queued instead
		// also covers any entries this load would have added.
		if (!loader.tryRunNow(task)) {
			task.cancel();
			loadAllSingle();
		}
	}

	public void shutdown() {
		log.logVerbose("teardown()");
		loader.shutdown();
	}

}
