package fi.albedor.simplejournal.app.purchase;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;

/**
 * Stand-in for the app's lookup server (magic-code availability, password-recovery tokens). That
 * server is not available here, so every lookup is refused: the callback's onFailure runs, later,
 * on the main thread, as a server answer would.
 */
public class PurchaseLookup {
    public static final int ERROR_REFUSED = 403;

    public interface LookupCallback {
        void onResult(Map result);
        void onFailure(int errorCode, String message);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());

    public PurchaseLookup(Activity activity) {
    }

    public void connect(Activity activity, Runnable onConnected, Runnable onFailed) {
        handler.post(onConnected);
    }

    public void lookup(final String key, final LookupCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onFailure(ERROR_REFUSED, "Lookup refused");
            }
        });
    }
}
