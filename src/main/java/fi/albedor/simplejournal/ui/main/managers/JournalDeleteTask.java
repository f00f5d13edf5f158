/*
 * Runs as the confirm action of the delete dialog. It first marks the journal deleted and clears
 * the active journal, then dismisses the dialogs and reloads the journal list in the background.
 * The heavier deletion of entries and images is handed to a scheduled DeleteEntriesTask, which
 * reads the lists and counts stored here.
 */
package fi.albedor.simplejournal.ui.main.managers;

import android.widget.Toast;

import app.tasks.TaskScheduler;

import fi.albedor.simplejournal.db.model.Journal;

import java.util.List;

class JournalDeleteTask implements Runnable {
    final JournalActionsManager manager;
    final Journal journal;
    /**
     * Untyped lists holding Entry and EntryImage objects; DeleteEntriesTask casts them back.
     */
    final List entries;
    final List images;
    final int imageCount;
    final int entryCount;

    JournalDeleteTask(JournalActionsManager manager, Journal journal, List entries, List images, int imageCount, int entryCount) {
        this.manager = manager;
        this.journal = journal;
        this.entries = entries;
        this.images = images;
        this.imageCount = imageCount;
        this.entryCount = entryCount;
    }

    @Override
    public void run() {
        Toast.makeText(manager.activity, "Deleting...", Toast.LENGTH_SHORT).show();
        journal.markAsDeleted(manager.getDatabaseHelper());
        // Clearing the active journal also makes journalObserver close dialogs and forget
        // currentJournal before the explicit dismiss below.
        manager.getAppState().setActiveJournal(null);
        manager.dismissDialogs();
        manager.getAppState().loadJournalsInBackground(manager.getDatabaseHelper());
        // Entry and image deletion runs on the task scheduler, so the UI is not blocked by file
        // and database work.
        TaskScheduler.getInstance().schedule(new DeleteEntriesTask(this));
    }
}
