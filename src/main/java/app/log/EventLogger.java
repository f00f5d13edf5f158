/*
 * Forwards named analytics events, with an optional bundle, to FirebaseHelper; the short form
 * passes a null bundle.
 */
package app.log;

import android.content.Context;
import android.os.Bundle;

public class EventLogger {

    public static void logEvent(Context context, String eventName) {
        logEvent(context, eventName, null);
    }

    public static void logEvent(Context context, String eventName, Bundle bundle) {
        FirebaseHelper.logAnalyticsEvent(context, eventName, bundle);
    }
}
