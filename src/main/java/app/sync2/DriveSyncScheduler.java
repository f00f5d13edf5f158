package app.sync2;

import android.content.Context;

import fi.albedor.simplejournal.online.drive.worker.DriveSyncWorker;

import java.util.List;
import java.util.concurrent.TimeUnit;

import u0.d_2;
import u0.k_2;
import u0.l_2;
import u0.s_2;
import u0.t_2;

import app.settings.AppSettings;
import app.config.AppConfig;

public class DriveSyncScheduler {

    private static String fullSyncTag = "full-sync";

    /**
     * Queues one full-sync request under fullSyncTag. It checks existing work under that tag for
     * RUNNING and ENQUEUED states, so that requests do not pile up.
     */
    private static void enqueueFullSync(Context context, boolean deferred, boolean silent) {
        boolean isRunning = false;
        boolean isEnqueued = false;

        l_2.a_2 builder = new l_2.a_2(DriveSyncWorker.class);
        androidx.work.b_2.a_2 inputDataBuilder = new androidx.work.b_2.a_2();
        u0.b_2.a_2 constraintBuilder = new u0.b_2.a_2();

        inputDataBuilder.f("type", "full-sync");
        inputDataBuilder.e("silent", silent);

        // Only a deferred request gets the constraints and the configured delay in minutes; an
        // immediate one is built with empty constraints.
        if (deferred) {

            constraintBuilder.b(k_2.CONNECTED);
            constraintBuilder.c(true);

            AppSettings appSettings = new AppSettings(context);

            Integer delayMinutes = AppConfig.defaultVersion;;

            builder.f(delayMinutes, TimeUnit.MINUTES);

        }

        builder.e(constraintBuilder.a());

        l_2 syncWorkRequest = builder
                .g(inputDataBuilder.a())
                .b();

        // If this lookup fails, both flags stay false and the request falls through to the
        // d_2.KEEP enqueue at the end.
        try{
            List<s_2> workInfos = t_2.e(context).f(fullSyncTag).get();

            for (s_2 workInfo : workInfos){

                if (workInfo.a() == s_2.a_2.RUNNING) {
                    isRunning = true;
                }

                if (workInfo.a() == s_2.a_2.ENQUEUED) {
                    isEnqueued = true;
                }
            }

        }catch (Exception ignored){}

        // A deferred sync queues behind a running one unless one is already waiting
        if (deferred && isRunning) {
            if (isEnqueued)
                return;

            t_2.e(context)
                    .d(fullSyncTag, d_2.APPEND, syncWorkRequest);
            return;
        }

        // A deferred request is dropped when one is already waiting, and an immediate request is
        // dropped while one runs.
        if ((deferred && isEnqueued) || (!deferred && isRunning)) {
            return;
        }

        // Reached only when nothing is running, so an immediate request here meets a waiting
        // request and nothing else.
        if (!deferred && isEnqueued) {
            t_2.e(context)
                    .d(fullSyncTag, d_2.REPLACE, syncWorkRequest);
            return;
        }

        // Reached only when nothing under the tag is running or enqueued, or when the lookup
        // failed.
        t_2.e(context)
                .d(fullSyncTag, d_2.KEEP, syncWorkRequest);

    }

    public static void requestDeferredSyncSilently(Context context) {
        enqueueFullSync(context, true, true);
    }

    public static void requestImmediateSync(Context context, boolean silent) {
        enqueueFullSync(context, false, silent);
    }

}
