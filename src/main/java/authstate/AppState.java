/*
 * Holds process-wide authentication state in a single lazily created instance. It keeps LiveData
 * for whether the user is authenticated and whether fingerprint auth is active, an authenticating
 * flag, and the time and class of the activity the user last left. A keep-auth mark can be set by
 * setKeepAuth, which only does so while authState is true, or forced by setForceKeepAuth. While
 * that mark holds, isKeepAuth reports true for up to 2 seconds, or until resetKeepAuth clears it.
 */
package authstate;

import android.app.Activity;

import androidx.lifecycle.MutableLiveData;

import java.util.Date;

import logging.AppLogger;

public class AppState {

    private AppLogger log = new AppLogger("** AppState");

    public static volatile AppState instance = null;

    private MutableLiveData<Boolean> authState = null;

    private boolean authenticating;

    private Date uiLeftAt;
    private Class uiLeftActivity;

    private MutableLiveData<Boolean> fingerprintAuthActive;

    /**
     * Returns the single instance and creates it on the first call; the volatile field makes the
     * fully built object visible to other threads.
     */
    public static synchronized AppState getInstance() {

        AppState localInstance = instance;

        if (localInstance == null) {
            synchronized (AppState.class) {

                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new AppState();
                }
            }
        }

        return localInstance;
    }

    private Date keepAuthAt = null;
    private boolean forceKeepAuth = false;

    public MutableLiveData<Boolean> getFingerprintAuthActive() {
        if(this.fingerprintAuthActive == null) {
            // Created on first access holding false, so observers never see an unset value.
            this.fingerprintAuthActive = new MutableLiveData<>(false);
        }
        return this.fingerprintAuthActive;
    }

    public MutableLiveData<Boolean> getAuthState() {
        if(this.authState == null) {
            this.authState = new MutableLiveData<>();
            // Starts as false, so a fresh process counts as not authenticated.
            this.authState.setValue(false);
        }
        return this.authState;
    }

    // Auth is kept when forced, or when the keep-auth mark was set less than 2 seconds ago
    public boolean isKeepAuth() {
        log.logVerbose("getKeepAuth");

        if(forceKeepAuth) {
            log.logVerbose("forceKeepAuth true -> true");
            return true;
        }

        if(keepAuthAt == null) {
            log.logVerbose("keepAuthAt null -> false");
            return false;
        }

        Date now = new Date();
        final int maxSwitchTime = 2000;
        long delta = now.getTime() - keepAuthAt.getTime();
        log.logVerbose("delta " + delta + " maxSwitchTime " + maxSwitchTime);
        // Example: with the mark set at 1000 ms, a check at 2999 gives delta 1999 and returns
        // true, while a check at 3000 gives delta 2000 and returns false.
        if(delta >= maxSwitchTime) {
            log.logVerbose("delta is MORE than maxSwitchTime -> false");
            return false;
        }

        log.logVerbose("delta is less than maxSwitchTime -> true");
        return true;
    }

    public boolean isAuthenticating() {
        return authenticating;
    }

    public Date getUiLeftAt() {
        return uiLeftAt;
    }

    public Class getUiLeftActivity() {
            return uiLeftActivity;
    }

    public void resetKeepAuth() {
        log.logVerbose("resetKeepAuth");
        keepAuthAt = null;
        // Clears both the timed mark and the forced flag, so isKeepAuth returns false until one of
        // them is set again.
        forceKeepAuth = false;
    }

    public void setFingerprintAuthActive(boolean fingerprintAuthActive) {
        log.logVerbose("setAuthFingerprintAuthActive " + fingerprintAuthActive);
        // Goes through the getter so the LiveData exists before setValue, which LiveData requires
        // to run on the main thread.
        this.getFingerprintAuthActive().setValue(fingerprintAuthActive);
    }

    public void setAuthState(Boolean authState) {
        log.logVerbose("setAuthState " + authState);
        this.getAuthState().setValue(authState);
    }

    public void setForceKeepAuth() {
        log.logVerbose("setForceKeepAuth");
        forceKeepAuth = true;
    }

    public void setKeepAuth() {
        log.logVerbose("setKeepAuth");

        // Reads the authState field directly, so getAuthState or setAuthState must already have
        // created it; when the user is not authenticated, any earlier mark is cleared instead of
        // renewed.
        if(!authState.getValue()) {
            log.logVerbose("not authed; reset");
            resetKeepAuth();
            return;
        }

        // A timed mark replaces any forced keep, so from now on it expires after 2 seconds.
        keepAuthAt = new Date();
        forceKeepAuth = false;
    }

    public void setAuthenticating(boolean authenticating) {
        this.authenticating = authenticating;
    }

    public void setUiLeftActivity(Activity activity) {
        Date at = new Date();
        log.logVerbose("setUiLeftAt " + at + " activity " + activity.getClass().getSimpleName());
        this.uiLeftAt = at;
        // Stores only the activity's class, not the activity instance.
        this.uiLeftActivity = activity.getClass();
    }
}
