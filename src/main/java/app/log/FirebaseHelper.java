/*
 * Gates analytics, performance monitoring and Crashlytics reporting by combining remote config
 * flags with developer settings before calling FirebaseServices. setApplication must run before
 * initialize and initCrashlytics, which use the stored application without a null check. The
 * logging and soft-error methods skip only the settings lookup when the application is unset and
 * still report. Local logging through AppLogger happens before the remote gates, so crashes are
 * always logged locally.
 */
package app.log;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;

import app.config.AppConfig;
import app.remoteconfig.RemoteConfig;
import app.settings.AppSettings;
import fi.albedor.simplejournal.JournalApplication;
import logging.AppLogger;

public class FirebaseHelper {

    /**
     * Null until setApplication is called.
     */
    private static Application application;
    private static AppLogger logger = new AppLogger("FirebaseHelper");

    /**
     * Reads the test lab system setting through the application's content resolver, so calling
     * this before setApplication throws NullPointerException.
     */
    public static void initialize() {
        // disable analytics on test lab
        if ("true".equals(Settings.System.getString(application.getContentResolver(), "firebase.test.lab")))
        {
            recordSoftError(new Exception("running in testlab"));
            return;
        }

        // Returning here makes no enable or disable call, so analytics and performance keep
        // whatever state they already had.
        if (new AppSettings(application).isDevDisableFa()) {
            logger.logVerbose("FA disabled");
            return;
        }

        boolean analyticsEnabled = RemoteConfig.isAnalyticsEnabled();
        if (!analyticsEnabled) {
            logger.logVerbose("analytics disabled");
        }
        // Applied whether true or false, so a false remote flag actively turns collection off.
        FirebaseServices.getAnalytics(application).setCollectionEnabled(analyticsEnabled);

        boolean performanceEnabled = RemoteConfig.isPerfmonEnabled();
        if (!performanceEnabled) {
            logger.logVerbose("performance monitoring disabled");
        }
        FirebaseServices.getPerformance(application).setEnabled(performanceEnabled);
    }

    public static void initCrashlytics() {
        AppSettings appSettings = new AppSettings(application);

        // Either a false remote flag or the developer setting disables collection, and the setting
        // wins even when the flag is true.
        boolean enabled = RemoteConfig.isCrashlyticsEnabled();
        if (!enabled) {
            logger.logVerbose("Crashlytics disabled by remote config");
        }
        if (appSettings.isDevDisableCrashlytics()) {
            logger.logVerbose("Crashlytics disabled by setting");
            enabled = false;
        }
        FirebaseServices.getCrashlytics(application).setCrashlyticsCollectionEnabled(enabled);
    }

    public static void setApplication(JournalApplication app) {
        FirebaseHelper.application = app;
    }

    public static void logMessage(String message) {
        logMessage(message, false);
    }
    public static void logMessage(String message, boolean isEncrypt) {
        // Messages marked isEncrypt skip both the remote flag and the developer setting and are
        // always sent to Crashlytics.
        if (!isEncrypt) {
            if (!RemoteConfig.isCrashlyticsAppLogEnabled()) {
                return;
            }
            // With no application the setting can't be read, so logging goes ahead.
            boolean loggingDisabled = application != null && new AppSettings(application).isDevDisableCal();
            if (loggingDisabled) {
                return;
            }
        }

        FirebaseServices.getCrashlytics(application).log(message);
    }

    public static void logAnalyticsEvent(Context context, String eventName, Bundle bundle) {
        // Both the analytics and the events flags must be true for an event to be sent.
        if (!RemoteConfig.isAnalyticsEnabled()) return;

        if (!RemoteConfig.isEventsEnabled()) return;

        String logMsg = "logEvent: " + eventName + " bundle: " + bundle;

        FirebaseServices.getAnalytics(context).logEvent(eventName, bundle);
    }

    public static void recordException(Throwable throwable) {
        logger.logCrash(throwable);
        // The crash is logged locally first; only the remote report is skipped when timing logs
        // are on.
        if (AppConfig.timingLogEnabled) {
            logger.logVerbose("dev mode, do not log");
            return;
        }
        FirebaseServices.getCrashlytics(application).recordException(throwable);
    }


    // wrapper for soft errors
    public static void recordSoftError(Throwable t) {
        recordSoftError(t, true);
    }
    /**
     * enforce controls only the local log; remote reporting is gated separately by the remote flag
     * and the developer setting.
     */
    public static void recordSoftError(Throwable t, boolean enforce) {
        if (enforce) {
            logger.logCrash(t);
        }

        if (!RemoteConfig.isLogSoftErrors()) {
            logger.logVerbose("Soft error logging disabled by remote config");
            return;
        }

        if (application != null && new AppSettings(application).isDevDisableSel()) {
            logger.logVerbose("Soft error logging disabled");
            return;
        }

        FirebaseServices.getCrashlytics(application).recordException(t);
    }
}
