/*
 * Supplies the client objects FirebaseHelper calls. The analytics and performance clients are
 * static objects with empty methods, so calls through them have no effect, while getCrashlytics
 * returns the real FirebaseCrashlytics singleton. None of the three getters uses its context or
 * application argument.
 */
package app.log;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class FirebaseServices {

    private static AnalyticsClient analytics = new AnalyticsClient() {
        @Override public void setCollectionEnabled(boolean b) {}
        @Override public void logEvent(String eventName, Bundle bundle) {}
    };

    private static PerformanceClient performance = new PerformanceClient() {
        @Override public void setEnabled(boolean b) {}
    };

    private static CrashlyticsClient crashlytics = new CrashlyticsClient() {
    };

    private static RemoteConfigClient remoteConfig = new RemoteConfigClient() {
    };

    protected static AnalyticsClient getAnalytics(Context context) {
        return analytics;
    }

    /**
     * FirebaseCrashlytics.getInstance relies on the default FirebaseApp already being initialized.
     */
    protected static FirebaseCrashlytics getCrashlytics(Application app) {
        return FirebaseCrashlytics.getInstance();
    }

    protected static PerformanceClient getPerformance(Context context) {
        return performance;
    }

    public interface AnalyticsClient {
        void setCollectionEnabled(boolean b);
        void logEvent(String eventName, Bundle bundle);
    }

    public interface PerformanceClient {
        void setEnabled(boolean b);
    }

    public interface CrashlyticsClient {
    }

    public interface RemoteConfigClient {
    }
}
