/*
 * Queues full-sync jobs for the drive sync worker under one unique work name. Both public requests
 * go through enqueueFullSync. It builds a one-time request that carries the type and silent flag,
 * and adds network, battery and initial-delay settings only for deferred requests. It then checks
 * the work already stored under the shared name to decide whether to skip, append, replace or
 * keep.
 */
package app.sync2;

import android.content.Context;

import fi.albedor.simplejournal.online.drive.worker.DriveSyncWorker;

import java.util.List;
import java.util.concurrent.TimeUnit;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import app.settings.AppSettings;
import app.config.AppConfig;

public class DriveSyncScheduler {

    /**
     * Unique work name used by every enqueue and by the state lookup, so only jobs under this name
     * affect the decisions below.
     */
    private static String fullSyncTag = "full-sync";

    private static void enqueueFullSync(Context context, boolean deferred, boolean silent) {
        boolean isRunning = false;
        boolean isEnqueued = false;

        OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(DriveSyncWorker.class);
        Data.Builder inputDataBuilder = new Data.Builder();
        Constraints.Builder constraintBuilder = new Constraints.Builder();

        inputDataBuilder.putString("type", "full-sync");
        inputDataBuilder.putBoolean("silent", silent);

        // Immediate requests get no delay and an empty Constraints, so they can run at once.
        if (deferred) {

            constraintBuilder.setRequiredNetworkType(NetworkType.CONNECTED);
            constraintBuilder.setRequiresBatteryNotLow(true);

            AppSettings appSettings = new AppSettings(context);

            Integer delayMinutes = AppConfig.defaultVersion;;

            builder.setInitialDelay(delayMinutes, TimeUnit.MINUTES);

        }

        builder.setConstraints(constraintBuilder.build());

        OneTimeWorkRequest syncWorkRequest = builder
                .setInputData(inputDataBuilder.build())
                .build();

        // If this lookup fails, both flags stay false and the request falls through to the
        // ExistingWorkPolicy.KEEP enqueue at the end.
        try{
            // get() blocks the calling thread until WorkManager returns the stored work for this
            // name.
            List<WorkInfo> workInfos = WorkManager.getInstance(context).getWorkInfosForUniqueWork(fullSyncTag).get();

            for (WorkInfo workInfo : workInfos){

                if (workInfo.getState() == WorkInfo.State.RUNNING) {
                    isRunning = true;
                }

                if (workInfo.getState() == WorkInfo.State.ENQUEUED) {
                    isEnqueued = true;
                }
            }

        }catch (Exception ignored){}

        // A deferred sync queues behind a running one unless one is already waiting
        if (deferred && isRunning) {
            if (isEnqueued)
                return;

            WorkManager.getInstance(context)
                    .enqueueUniqueWork(fullSyncTag, ExistingWorkPolicy.APPEND, syncWorkRequest);
            return;
        }

        // Deferred plus already waiting: the waiting job covers the request. Immediate plus
        // running: a second copy is not started. Because of this order, an immediate request is
        // also dropped when a job is running and another is waiting.
        if ((deferred && isEnqueued) || (!deferred && isRunning)) {
            return;
        }

        // REPLACE cancels the waiting, possibly delayed job and puts this unconstrained, undelayed
        // request in its place.
        if (!deferred && isEnqueued) {
            WorkManager.getInstance(context)
                    .enqueueUniqueWork(fullSyncTag, ExistingWorkPolicy.REPLACE, syncWorkRequest);
            return;
        }

        // Reached when nothing is running or waiting, or when the lookup failed. KEEP leaves any
        // unfinished work under the name untouched.
        WorkManager.getInstance(context)
                .enqueueUniqueWork(fullSyncTag, ExistingWorkPolicy.KEEP, syncWorkRequest);

    }

    public static void requestDeferredSyncSilently(Context context) {
        enqueueFullSync(context, true, true);
    }

    public static void requestImmediateSync(Context context, boolean silent) {
        enqueueFullSync(context, false, silent);
    }

}
