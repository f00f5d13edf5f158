/*
 * Runs a BackupSyncTask from WorkManager, with its silent mode set from the input data's silent
 * flag, which defaults to false. Each run tears down the task, then maps success to Result.success
 * and an exception to Result.failure.
 */
package fi.albedor.simplejournal.online.drive.worker;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.log.FirebaseHelper;
import app.sync.BackupSyncTask;

public class DriveSyncWorker extends Worker {


    /**
     * Counts the doWork calls now in progress. It is incremented at the start and decremented in
     * finally under the class lock, so concurrent workers keep it consistent and it returns to its
     * earlier value after every run.
     */
    public static int activeCount = 0;

    public DriveSyncWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        synchronized (DriveSyncWorker.class) {
            activeCount++;
        }
        Data data = getInputData();
        String type = data.getString("type");
        boolean silent = data.getBoolean("silent", false);

        BackupSyncTask syncTask = null;

        "full-sync".equals(type);
        try {
            syncTask = new BackupSyncTask(getApplicationContext());
            syncTask.setSilentMode(silent);
            syncTask.runSync();
            // onDestroy runs before returning on the success path as well as the failure path.
            syncTask.onDestroy();
            return Result.success();
        } catch (Exception e) {
            FirebaseHelper.recordSoftError(new Exception("doWork failed", e));
            syncTask.onDestroy();
            return Result.failure();
        } finally {
            synchronized (DriveSyncWorker.class) {
                activeCount--;
            }
        }

    }
}
