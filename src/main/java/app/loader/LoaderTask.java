/*
 * One entry-load job. It is set up through setters and then run once through run(), which picks a
 * query by mode and hands the results to EntryListUpdater. state moves from "pending" to "running"
 * to "done", and elapsed time counts from construction.
 */
package app.loader;

import fi.albedor.simplejournal.db.model.Entry;
import fi.albedor.simplejournal.db.model.Journal;

import app.db.JournalDbHelper;
import app.journal.JournalItem;
import app.journal.MainViewModel;
import app.journal.PageState;
import logging.AppLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LoaderTask {
	private static int instanceCount;
	private String mode;
	private MainViewModel viewModel;
	private Journal journal;
	private String filter;
	private JournalDbHelper repository;
	private Entry entry;
	private List<Runnable> callbacks = new ArrayList<>();
	private long startTime = 0;
	private int loadedCount = 0;
	/**
	 * Taken from a static counter so each task has its own log tag.
	 */
	private int taskId = instanceCount++;
	private AppLogger log = new AppLogger("LoaderTask[" + taskId + "]");
	private String state;

	public LoaderTask() {
		this.startTime = new Date().getTime();
		state = "pending";
	}

	/**
	 Loads the first 15 entries and then the rest, as two separate UI updates.
	 */
	private void loadDualEntries() {
		EntryListUpdater modify = new EntryListUpdater(viewModel);

		// Split point: passed as the end of the first query and the start of the second.
		Long splitPosition = 15L;
		JournalItem first = new JournalItem(journal, filter,0L, splitPosition);
		JournalItem second = new JournalItem(journal, filter, splitPosition, -1L);

		List<Entry> list1 = Entry.getByFilterParams(repository, first);
		// A MODE_ONE batch makes applyBatch clear the view-model list before adding. The MODE_TWO
		// batch below is added without clearing.
		modify.addBatchOnUi(list1, PageState.MODE_ONE);

		List<Entry> list2 = Entry.getByFilterParams(repository, second);
		modify.addBatchOnUi(list2, PageState.MODE_TWO);

		String msg = "Total of " + list1.size() + " + " + list2.size() + " entries";
		// Kept only for describe, for example "loaded 42" after 15 + 27.
		this.loadedCount = list1.size() + list2.size();
	}

	private void loadAllEntries() {
		JournalItem item = new JournalItem(journal, filter,null, null);
		List<Entry> list = Entry.getByFilterParams(repository, item);
		this.loadedCount = list.size();

		EntryListUpdater modify = new EntryListUpdater(viewModel);
		// The view-model list is replaced only when the size differs or an entry at the same index
		// has a different modified_at time.
		modify.updateIfChanged(list);
	}

	/**
	 Compares against the list in memory and only fetches new ones from the database. Does not delete.
	 */
	private void loadNewEntries() {
		// The in-memory list is read on the loader thread. If it is not empty, the creation time
		// of its first element is passed to the query through setDate; if it is empty, null is
		// passed.
		List<Entry> list = viewModel.getEntries().getValue();
		Date created;
		if (list.size() > 0) {
			created = list.get(0).getCreated_at().getTime();
		} else {
			created = null;
		}
		log.logVerbose("Fetching new entries since " + created);

		JournalItem item = new JournalItem(journal, filter,null, null);
		item.setDate(created);

		List<Entry> newItems = Entry.getByFilterParams(repository, item);
		log.logVerbose("Found " + newItems.size() + " new entries");

		EntryListUpdater modify = new EntryListUpdater(viewModel);
		// setEntries appends the existing list onto newItems, so the new rows come first.
		modify.setEntries(list, newItems);
		this.loadedCount = list.size();
	}

	private void loadSingleEntry() {
		if (this.entry == null) {
			// "single" mode needs setEntry to be called first.
			throw new AssertionError("Entry is null");
		}

		// Just make a simple lookup by id, don't use filters etc.
		Entry entry = Entry.getById(repository, this.entry.get_id());

		EntryListUpdater modify = new EntryListUpdater(viewModel);
		// Given the old entry and the fresh one, updateEntry removes the row if the fresh entry is
		// null or deleted, replaces it otherwise, and logs an error if no row matches.
		modify.updateEntry(this.entry, entry);
		this.loadedCount = 1;
	}



	/**
	 Called when this task is no longer needed.
	 */
	public void cancel() {
		log.logVerbose("cancelled");
	}
	/////////////////////
	// Publics
	////////////////////

	public void addCallback(Runnable runnable) {
		callbacks.add(runnable);
	}

	public String describe() {
		// Used in the slow-load error that EntryListLoader logs.
		return "delta " + elapsedMillis() + " state " + state + " mode " + this.mode + " loaded " + this.loadedCount;
	}

	public long elapsedMillis() {
		// Current timestamp
		long endTime = new Date().getTime();
		long diff = endTime - startTime;
		return diff;
	}

	/**
	 Returns true if the task state is "cancelled" or "done".
	 */
	public boolean isFinished() {
		return state.equals("cancelled") || state.equals("done");
	}

	public void run() {
		state = "running";
		log.logVerbose("run() " + this.mode);
		// Sleeps only when timingLogEnabled is on and LoaderUtil.debugDelayMs is positive.
		LoaderUtil.sleepIfDebug();

		switch (mode) {
			case "all_dual":
				this.loadDualEntries();
				break;
			case "all_single":
				this.loadAllEntries();
				break;
			case "changed":
				this.loadNewEntries();
				break;
			case "single":
				this.loadSingleEntry();
				break;	
			default:
				// An unset mode throws NullPointerException from the string switch before it
				// reaches this branch.
				throw new AssertionError("Unknown mode");
		}

		// Callbacks run on the thread that ran the task, and only after the load returns normally.
		for (Runnable callback : this.callbacks) {
			callback.run();
		}

		// If the load throws, this line is not reached and state stays "running".
		state = "done";
		log.logVerbose("done");
	}

	


	/*
	Setters
	 */

	public void setFilter(String filter) {
		this.filter = filter;
	}

	public void setRepository(JournalDbHelper repository) {
		this.repository = repository;
	}

	public void setJournal(Journal journal) {
		this.journal = journal;
	}

	public void setViewModel(MainViewModel viewModel) {
		this.viewModel = viewModel;
	}
	public void setMode(String mode) {
		this.mode = mode;
	}
	public void setEntry(Entry entry) {
		this.entry = entry;
	}
}
