package app.loader;

import fi.albedor.simplejournal.db.model.Entry;

import app.crypto2.ThreadUtil;
import app.journal.MainViewModel;
import app.journal.PageState;
import logging.AppLogger;

import java.util.ArrayList;
import java.util.List;

/**
 Processes a list of Entries, compares it to the existing entries in the viewModel, and updates the current list at appropriate points when necessary, merging the two together
 */
public class EntryListUpdater {
	private AppLogger log = new AppLogger(this);
	private final MainViewModel viewModel;

	public EntryListUpdater(MainViewModel viewModel) {
		this.viewModel = viewModel;
	}

	/**
	 * Compares position by position on modified_at only; equal sizes and timestamps count as
	 * unchanged even if ids differ.
	 */
	private boolean hasChanged(List<Entry> entries) {
		List<Entry> current = viewModel.getEntries().getValue();
		if (current.size() != entries.size()) {
			return true;
		}

		boolean modified = false;
		for (int i=0; i < current.size(); i++) {
			Entry currEntry = current.get(i);
			long newTimeStamp = entries.get(i).getModified_at().getTime();
			long oldTimeStamp = currEntry.getModified_at().getTime();
			if (newTimeStamp != oldTimeStamp) {
				modified = true;
				break;
			}
		}
		return modified;
	}

	/**
	 Finds the position of the given Entry in the list, or else of an entry with the same id as freshEntry.

	 @return the position, or -1 if not found.
	 */
	private Integer findPosition(List<Entry> entries, Entry openEntry, Entry freshEntry) {
		log.logVerbose("Entries list size " + (entries == null ? "null" : entries.size()) );
		// When indexOf misses, the id is taken from freshEntry, or from openEntry if freshEntry
		// is null.
		Integer pos = entries.indexOf(openEntry);

		if (pos == -1) {
			// Searches for an entry with the same id
			Entry idSource = freshEntry != null ? freshEntry : openEntry;
			String msg = "openEntry id " + idSource.get_id();

			for (int i=0; i<entries.size(); i++) {
				Entry entry = entries.get(i);
				if (entry.get_id().equals(idSource.get_id())) {
					String found = "Found matching entry at position " + i;
					pos = i;
					break;
				}
			}
		}
		return pos;
	}

	/**
	 Adds the batch of entries to the list in viewModel, clearing the list first for a MODE_ONE batch
	 */
	private void applyBatch(List<Entry> entries, int batchType) {
		// Bit test: any batchType with the MODE_ONE bit set starts the list afresh.
		boolean clear = ((batchType & PageState.MODE_ONE) == PageState.MODE_ONE);
		log.logVerbose("Add " + entries.size() + " entries, batchType " + batchType + ", clear " + clear);
		List<Entry> currentEntries = viewModel.getEntries().getValue();

		if (clear) {
			if (currentEntries == null) {
				log.logError(new Exception("list is null"));
				currentEntries = new ArrayList<>();
			} else {
				// Clears the view model's own list in place before the new contents are set.
				currentEntries.clear();
			}
		}

		PageState state = new PageState();
		
		// An appended page records the previous size as limit and the batch size as offset, e.g.
		// appending 40 to 15 gives limit 15, offset 40.
		if (clear) {
			state.setIndex(2);
		} else {
			state.setIndex(1);
			state.setLimit(currentEntries.size());
			state.setOffset(entries.size());
		}

		state.setSize(batchType);
		// Progress is true only after a first-page batch.
		viewModel.getActiveProgress().setValue(clear ? true : false);
		
		currentEntries.addAll(entries);
	
		viewModel.setEntries(currentEntries, state);
	}

	/////////////////////
	// Publics
	////////////////////

	protected void addBatchOnUi(List<Entry> entries, int batchType) {
		ThreadUtil.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				applyBatch(entries, batchType);
			}
		});		
	}

	/**
	 Sets the view model list of entries to the new list unless it is the same as the old list.
	 */
	public void updateIfChanged(List<Entry> entries) {
		ThreadUtil.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				boolean changed = hasChanged(entries);
				if (changed) {
					// A full replacement passes no PageState.
					viewModel.setEntries(entries, null);
				}
			}
		});
	}

	/**
	 * Runs on the calling thread and mutates added: it becomes the new entries followed by the
	 * existing ones, e.g. 3 new and 20 old give 23 with offset 3.
	 */
	public void setEntries(List<Entry> existing, List<Entry> added) {
		Integer originalSize = added.size();

		PageState state = new PageState();
		state.setIndex(1);
		state.setLimit(0);
		state.setOffset(added.size());
		state.setSize(PageState.MODE_TWO);

		// add existing to new
		added.addAll(existing);
		log.logVerbose("call setEntries");
		viewModel.setEntries(added, state);
	}

	/**
	 Replaces the old entry in viewModel entries with a new one. Can:
	 - update an existing entry that has been modified
	 - remove an entry that has been deleted
	 - do nothing if that entry is no longer in the list
	 */
	public void updateEntry(Entry oldEntry, Entry newEntry) {
		// The list is read, searched and changed inside the UI runnable.
		ThreadUtil.runOnUiThread(new Runnable() { @Override public void run() {
		List<Entry> current = viewModel.getEntries().getValue();
		Integer position = findPosition(current, oldEntry, newEntry);
		if (position == -1) {
			log.logError(new Exception("position -1, entry no longer found"));
		} else {
			// position found
				// limit carries the found position and offset is always 1, e.g. an edit at row 4
				// gives limit 4, offset 1.
				PageState state = new PageState();
				state.setLimit(position);
				state.setOffset(1);

				// A missing lookup result and a deleted flag both count as removal.
				if (newEntry == null || newEntry.getDeleted()) {
					log.logVerbose("Entry not found anymore (or marked deleted)");
					state.setIndex(4);
					
					// Removal and the replacement below both use the found position.
					current.remove(position.intValue());
				} else {
					log.logVerbose("Entry modified");
					state.setIndex(3);
					
					// replace old entry with new one in the same position
					current.set(position, newEntry);
				}

				state.setSize(PageState.MODE_TWO);
				
				viewModel.setEntries(current, state);

		}
		}});
	}

}
