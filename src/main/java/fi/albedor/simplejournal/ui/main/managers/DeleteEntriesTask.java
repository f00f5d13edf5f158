/*
 * Runs in the background after a journal is marked deleted. It marks each of its not-yet-deleted
 * entries as deleted, removes each linked image's file and database row, clears the bitmap cache
 * if there were images, and then runs DeleteDoneToast on the UI thread.
 */
package fi.albedor.simplejournal.ui.main.managers;

import fi.albedor.simplejournal.JournalApplication;
import fi.albedor.simplejournal.db.model.Entry;
import fi.albedor.simplejournal.db.model.EntryImage;
import fi.albedor.simplejournal.db.model.Image;

import app.crypto2.ThreadUtil;
import app.imagecache.ImageFiles;
import app.tasks.TaskScheduler;

import java.io.File;
import java.util.List;

class DeleteEntriesTask extends TaskScheduler.Task2 {
    final JournalDeleteTask task;

    DeleteEntriesTask(JournalDeleteTask journalDeleteTask) {
        this.task = journalDeleteTask;

    }

    @Override
    public void run() {
        // The lists are stored untyped in JournalDeleteTask, so they are cast back here to the
        // element types confirmDeleteJournal filled them with.
        for (Entry entry: (List<Entry>)task.entries) {
            // Each entry is handled in its own try block, so an exception on one entry does not
            // stop the rest from being processed.
            try {
                if (!entry.getDeleted()) {
                    entry.markAsDeleted(task.manager.getDatabaseHelper());
                }
            } catch (Exception e) {}
        }
        for (EntryImage entryImage: (List<EntryImage>)task.images) {
            try {
                // The image row is looked up again by uuid, so images already gone or marked
                // deleted are skipped.
                Image image = Image.getByUuid(task.manager.getDatabaseHelper(), entryImage.getUuid());
                if (image != null && !image.getDeleted()) {
                    File imageFile = ImageFiles.getImageFileFor(task.manager.activity.getApplicationContext(), image);
                    if (imageFile.exists()) {
                        imageFile.delete();
                    }
                    image.delete(task.manager.getDatabaseHelper());
                }
            } catch (Exception e) {}
        }
        // imageCount was counted before deletion started, so the cache is cleared whenever the
        // journal had images, even if some of them failed to delete.
        if (task.imageCount > 0) {
            JournalApplication application = (JournalApplication) task.manager.activity.getApplicationContext();
            application.getBitmapCache().clearCache();
        }
        ThreadUtil.runOnUiThreadAndWait(new DeleteDoneToast(this), "delete done");
    }
}
