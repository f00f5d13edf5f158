/*
 * Shows the "journal and N entries deleted" toast once background deletion has finished, then
 * reloads the entry list so removed entries disappear.
 */
package fi.albedor.simplejournal.ui.main.managers;

import android.widget.Toast;

class DeleteDoneToast implements Runnable {
    final DeleteEntriesTask entriesTask;

    DeleteDoneToast(DeleteEntriesTask entriesTask) {
        this.entriesTask = entriesTask;
    }

    @Override
    public void run() {
        JournalDeleteTask task = entriesTask.task;
        // The entry count is the one captured when the confirmation dialog was built; 1 gives
        // "entry" and any other value, including 0, gives "entries".
        Toast.makeText(task.manager.activity, "1 journal and " + task.entryCount + " entr" + (task.entryCount == 1 ? "y" : "ies") + " deleted.", Toast.LENGTH_SHORT).show();
        task.manager.getManagers().getViewModelManager().getEntryLoader().reload();
    }
}
