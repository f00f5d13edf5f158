package app.sync;

/**
 * Base of the objects that run a sync for a caller (BackupSyncTask, NullSyncCallback). run()
 * reports the end through onSyncFinished; onDestroy releases whatever the sync holds.
 */
public class SyncCallback {

    public void run() {
        onSyncFinished();
    }

    public void onSyncFinished() {
    }

    public void onDestroy() {
    }
}
