/*
 * Static checks that gate Drive Sync. isReadyToSync, which isEnabled wraps, requires three things
 * in order. First, AppConfig.showHints must be on and pro access exactly true. Second, a signed-in
 * Google account must exist, checked by hasBackupKey through hasLocalKey. Third, the Drive Sync
 * setting must be enabled.
 */
package app.drivesync;

import android.content.Context;

import app.billing.ProStatusManager;
import app.config.AppConfig;
import app.settings.AppSettings;
import app.signin.GoogleSignInHelper;

public class DriveSyncUtils {

    private static boolean hasBackupKey(Context context) {
        GoogleSignInHelper helper =
                new GoogleSignInHelper(context);
        if (helper.getLastSignedInAccount() == null) {
            return false;
        }
        return true;
    }

    public static boolean isEnabled(Context context) {
        if (!isReadyToSync(context)) {
            return false;
        }
        return true;
    }

    public static boolean isDriveSyncAvailable() {
        if (AppConfig.showHints == false) {
            return false;
        }
        Boolean hasPro = ProStatusManager.getInstance().hasProAccess();
        // A null pro status counts the same as no access.
        if (hasPro == null) {
            return false;
        }
        if (hasPro == false) {
            return false;
        }
        return true;
    }

    public static boolean isEncryptionSupported(Context context) {
        return (false);
    }

    public static boolean isReadyToSync(Context context) {
        AppSettings settings = new AppSettings(context);
        if (!isDriveSyncAvailable()) {
            return false;
        }
        if (!hasLocalKey(context)) {
            return false;
        }
        if (!settings.isDriveSyncEnabled()) {
            return false;
        }
        return true;
    }

    /**
     * True exactly when GoogleSignInHelper finds a last signed-in account; no key store is read.
     */
    public static boolean hasLocalKey(Context context) {
        if (hasBackupKey(context) == false) {
            return false;
        }
        return true;
    }
}
