/*
 * Runs a drive backup sync chosen by the operation_type extra: 6 runs a BackupSyncTask and 7 runs
 * a NullSyncCallback. The running callback is kept in syncTask so it is torn down once, either by
 * the catch or finally block after the run, or by the service's onDestroy if it is still set.
 * Exceptions are logged and not rethrown, so the service goes on to its next intent.
 */
package fi.albedor.simplejournal.online.drive;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.sync.BackupSyncTask;
import app.sync.NullSyncCallback;
import app.sync.SyncCallback;

@Deprecated
public class DriveBackupIntentService extends IntentService {

    private Context context;
    private SyncCallback syncTask;

    public DriveBackupIntentService() {
        super("DriveBackupIntentService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.context = this;
    }

    @Override
    public void onDestroy() {
        // Covers a service destroyed while syncTask is still assigned; after a normal run, the
        // finally block has already cleared it.
        if (syncTask != null) {
            syncTask.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d("MAETAG", "onHandleIntent " + intent);
        Integer operationType = intent.getIntExtra("operation_type", -1);
        try {
            if (operationType == 6) {
                BackupSyncTask backupSyncTask = new BackupSyncTask(context);
                // Assigned before runSync so that a failure inside the run still finds the task to
                // tear down.
                syncTask = backupSyncTask;
                backupSyncTask.runSync();

            } else if (operationType == 7) {
                NullSyncCallback nullSyncCallback = new NullSyncCallback(context);
                syncTask = nullSyncCallback;
                nullSyncCallback.run();
            } else {
                throw new AssertionError("Unknown operation type " + operationType);
            }
        } catch(Exception e) {
            Log.e("MAETAG", "Backup sync failed for operation " + operationType, e);
            if (syncTask != null) {
                syncTask.onDestroy();
                // Nulled after syncTask.onDestroy so the finally block and onDestroy do not call it a
                // second time.
                syncTask = null;
            }
        } finally {
            if (syncTask != null) {
                syncTask.onDestroy();
                syncTask = null;
            }
        }
    }
}
