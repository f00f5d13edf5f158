/*
 * Wraps the platform fingerprint API for an activity: it checks whether fingerprint auth can run,
 * starts a scan through a FingerprintHandler created on first use, and exposes the outcome. Each
 * call to authenticate hands the handler a new StateListener tagged with an attempt number. That
 * listener writes state, hasError and userCancelled back into this object, calls the AuthHandler
 * and notifies Observable observers. startIfAvailable goes through beginAuth, which stamps
 * startTime; the listener subtracts startTime when error 5 arrives, so it must be set before that.
 */
package app.auth;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;

import app.config.AppConfig;
import app.crypto2.ErrorHandler;
import app.ui.BaseActivity;
import logging.AppLogger;

import java.util.Date;
import java.util.Observable;

public class FingerprintAuth extends Observable {
    final BaseActivity context;
    final AuthHandler callback;
    /**
     * Set by StateListener on error code 10 and cleared only by clearUserCancelled.
     */
    boolean userCancelled;
    /**
     * Run by StateListener instead of a toast on codes 7 and 9, and after the toast for other
     * errors; null means toast only.
     */
    Runnable failureAction;
    /**
     * When true, StateListener shows help hints and failed matches through showRejectionMessage.
     */
    boolean showErrors;
    /**
     * Start of the first attempt, set only by beginAuth and not reset on retries, so the
     * listener's 200 ms window counts from the first scan.
     */
    Date startTime = null;
    private boolean hasError;

    public FingerprintAuth(BaseActivity context, AuthHandler callback) {
        this.context = context;

        this.callback = callback;
    }

    static AppLogger LOG = new AppLogger("FingerprintAuth");
    FingerprintHandler handler;

    final void setError(boolean error) {
        LOG.logVerbose("setError " + error);
        this.hasError = error;
    }

    /**
     * Last FingerprintHandler STATE_* value, written by StateListener on every transition.
     */
    int state;

    /**
     * Widens Observable.setChanged so StateListener, in this package, can call it before
     * notifyObservers; without the changed flag, notifyObservers calls no observer.
     */
    @Override protected synchronized void setChanged() { super.setChanged(); }

    /**
     * Checks run in a fixed order and the first failing one sets msg. For example, hardware
     * present but no enrolled fingerprints logs the last message. Only the branch where every
     * check passes returns true.
     */
    protected static boolean isAvailable(Context context) {
        FingerprintManager fm = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);

        Boolean ready = false;
        String msg = "";
        if (fm == null) {
            msg = "Fingerprint service not found";
        } else if (km == null) {
            msg = "Keyguard service not found";
        } else if (!fm.isHardwareDetected()) {
            msg = "Fingerprint scanner not detected";
        } else if (androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            msg = "Permission not granted to use fingerprint scanner";
        } else if (!km.isKeyguardSecure()) {
            msg = "There is no screenlock on device";
        } else if (!fm.hasEnrolledFingerprints()) {
            msg = "Need at least one fingerprint to be added";
        } else {
            ready = true;
        }

        if (!ready) {
            LOG.logVerbose("Fingerprints not available: " + msg);
            return false;
        }

        return true;

    }

    private void beginAuth()
    {
        startTime =  new Date();
        authenticate(0);
    }

    /**
     * attemptNo is 0 for a fresh start and the previous attempt plus one from RetryTask. The
     * handler is created once and reused, so cancelAuth can reach the running operation.
     */
    final void authenticate(int attemptNo) {
        FingerprintManager mFingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
        KeyguardManager mKeyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);

        if (handler == null) {
            handler = new FingerprintHandler(context);
        }
        else {
            LOG.logVerbose("fingerprintHandler found");

            if (this.isActive()) {

                LOG.logVerbose("previous op active, cancelling. Capacitive sensor?");
                if (AppConfig.timingLogEnabled) {
                    new ErrorHandler(this.context).toast("previous op active, cancel");
                }
            }
            // Cancels whether or not a scan is active; startAuth cancels again, so a pending
            // operation never survives a restart.
            handler.cancelAuth();

        }



        handler
                .startAuth(mFingerprintManager, null, new StateListener(this, attemptNo));
    }

    public void setFailureAction(Runnable failureAction) {

        this.failureAction = failureAction;
    }

    public void setShowErrors(boolean showErrors) {

        this.showErrors = showErrors;
    }

    public boolean canAuthenticate() {
        // The developer setting that pretends there is no sensor only takes effect when timing
        // logging is on.
        boolean disable = context.getSettings().isDevSimulateNoFingerprintSensor();
        if (AppConfig.timingLogEnabled && disable) {
            return false;
        }
        return isAvailable(context);
    }

    public void cancelAuth() {
        LOG.logVerbose("cancelAuth");
        if (handler == null)
        {
            LOG.logVerbose("fingerprintHandler not initialized");
        }
        else {
            handler.cancelAuth();
        }
    }

    public void clearError() {
        LOG.logVerbose("clearError");
        setError(false);
    }

    public void clearUserCancelled() {
        LOG.logVerbose("clearUserCancelled");
        userCancelled = false;
    }

    public boolean isFingerprintAvailable() {
        return isAvailable(context);

    }

    public FingerprintHandler getHandler() {
        return handler;
    }

    public int getState() {
        return state;
    }

    protected void startIfAvailable() {
        if (!isAvailable(context)) {
            return;
        }

        beginAuth();

    }

    public boolean isActive() {
        LOG.logVerbose("isActive");
        if (handler == null)
        {
            LOG.logVerbose("no handler");
            return false;
        }
        boolean val =  handler.isActive();
        LOG.logVerbose("active " + val);
        return val;

    }

    public boolean isError() {
        LOG.logVerbose("isError " + hasError);
        return hasError;
    }

    public boolean isUserCancelled() {
        LOG.logVerbose("isUserCancelled " + userCancelled);
        return userCancelled;
    }

}
