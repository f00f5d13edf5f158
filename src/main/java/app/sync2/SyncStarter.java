/*
 * Starts drive sync when the main activity opens, but only if sync is enabled. If the last backup
 * is missing or older than the configured number of minutes, it requests an immediate silent sync;
 * otherwise it requests a deferred silent one.
 */
package app.sync2;

import android.content.Context;

import fi.albedor.simplejournal.ui.main.MainActivity;

import java.util.Date;

import app.sync.DriveSyncUtil;
import app.drivesync.DriveSyncUtils;
import app.settings.AppSettings;
import app.config.AppConfig;

public class SyncStarter {

    private static void scheduleIfDue(Context context) {
        if (!isSyncAllowed(context)) {
            return;
        }

        if (isSyncOverdue(context)){
            DriveSyncScheduler.requestImmediateSync(context, true);
        } else {
            DriveSyncScheduler.requestDeferredSyncSilently(context);
        }
    }

    private static boolean isSyncAllowed(Context context) {
        return DriveSyncUtils.isEnabled(context);
    }

    public static void onMainActivityStart(MainActivity context) {
        scheduleIfDue(context);
    }

    private static boolean isSyncOverdue(Context context) {
        Date lastBackup = DriveSyncUtil.getLastBackupDate(context);
        // With no recorded backup, the first sync is requested immediately.
        if (lastBackup == null) {
            return true;
        }

        AppSettings appSettings = new AppSettings(context);

        Integer delayMinutes = AppConfig.defaultVersion;;

        // For example, with a setting of 60 minutes, max is 3,600,000 ms. A backup two hours old
        // gives a delta of 7,200,000, which is overdue.
        long delta = new Date().getTime() - lastBackup.getTime();
        long max = delayMinutes * 60 * 1000;

        // A negative delta means the clock moved back; treat it as overdue too
        return (delta > max || delta < 0);
    }

}
