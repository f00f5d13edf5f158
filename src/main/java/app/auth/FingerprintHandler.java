/*
 * Receives FingerprintManager callbacks and turns them into a single int state, storing the last
 * error and help codes and strings for the listener to read. startAuth installs the listener,
 * cancels any earlier operation, then starts a new one with a fresh CancellationSignal. Each
 * callback stores its data before calling setState, which notifies the listener synchronously.
 * Negative states are problems, zero is idle, and positive values are waiting or success.
 */
package app.auth;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;

import logging.AppLogger;

@TargetApi(Build.VERSION_CODES.M)
public class FingerprintHandler extends FingerprintManager.AuthenticationCallback {
    /**
     * Replaced on each startAuth and never reset to null.
     */
    private CancellationSignal cancellationSignal;

    private Context context;


    public FingerprintHandler(Context context) {
        this.context = context;
    }

    private AppLogger logger
            = new AppLogger("FingerprintHandler");
    int errorCode;
    private void setErrorCode(int code) {
        errorCode = code;
    }

    CharSequence errorString;
    private void setErrorString(CharSequence str) {
        errorString = str;
    }
    int helpCode;
    private void setHelpCode(int code) {
        helpCode = code;
    }

    CharSequence helpString;
    private void setHelpString(CharSequence str) {
        helpString = str;
    }

    private StateCallback listener;

    private int state = STATE_IDLE;

    /**
     * isActive counts STATE_WAITING, STATE_HELP and STATE_FAILED as active: a help hint or a
     * rejected finger leaves the scan running, while an error or a success ends it.
     */
    public static final int STATE_IDLE = 0;
    public static final int STATE_WAITING = 1;
    public static final int STATE_AUTHENTICATED = 2;
    public static final int STATE_ERROR = -4;
    public static final int STATE_HELP = -3;
    public static final int STATE_FAILED = -5;


    /**
     * The listener runs on the thread that delivers the callback, which is the main thread because
     * startAuth passes a null Handler.
     */
    private void setState(int state) {
        this.state = state;

        logger.logVerbose("Set state to "+state);

        if (this.listener != null) {
            this.listener.onStateChanged(this.state);
        }
    }

    public void cancelAuth() {
        logger.logVerbose("cancelAuth");
        if (cancellationSignal == null) {
            logger.logVerbose("cancellationSignal is null");
        }
        else {
            logger.logVerbose("Cancelling auth");
            cancellationSignal.cancel();
        }

        // Reports IDLE even when nothing was running, so the listener sees an IDLE transition on
        // every cancel.
        setState(STATE_IDLE);


    }

    public int getErrorCode() {
        return errorCode;
    }

    public CharSequence getErrorString() {
        return errorString;
    }

    public int getHelpCode() {
        return helpCode;
    }

    public CharSequence getHelpString() {
        return helpString;
    }

    public boolean isActive() {
        boolean val = (state == STATE_WAITING || state == STATE_HELP || state == STATE_FAILED);
        logger.logVerbose("isActive "+val);
        return val;
    }

    public void startAuth(FingerprintManager manager,
                          FingerprintManager.CryptoObject cryptoObject, StateCallback listener) {

        logger.logVerbose("startAuth");
        // The listener is set before cancelAuth, so the new listener receives IDLE and then
        // WAITING.
        this.listener = listener;
        logger.logVerbose("cancel previous operation");
        cancelAuth();
        setState(STATE_WAITING);
        logger.logVerbose("invoke authenticate");
        CancellationSignal signal = new CancellationSignal();
        // A null Handler makes the platform deliver callbacks on the main looper; the crypto
        // object and flags 0 are passed through as given.
        manager.authenticate(cryptoObject, signal, 0, this, null);
        cancellationSignal = signal;

    }



    @Override
    public void onAuthenticationError(int errorCode, CharSequence errString) {

        logger.logVerbose("Authentication error: " + errorCode + " " + errString);
        super.onAuthenticationError(errorCode, errString);

        // Code and string are stored before setState so the listener can read them through
        // getErrorCode and getErrorString during the same call.
        setErrorCode(errorCode);
        setErrorString(errString);

        setState(STATE_ERROR);
    }

    @Override
    public void onAuthenticationFailed() {
        logger.logVerbose("onAuthenticationFailed");
        super.onAuthenticationFailed();

        setState(STATE_FAILED);
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {

        logger.logVerbose("onAuthenticationHelp "+helpMsgId+" "+helpString);
        super.onAuthenticationHelp(helpMsgId, helpString);

        setHelpCode(helpMsgId);
        // Help fields are stored first for the same reason; the error fields keep their previous
        // values.
        setHelpString(helpString);

        setState(STATE_HELP);
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        logger.logVerbose("onAuthenticationSucceeded");
        super.onAuthenticationSucceeded(result);
        setState(STATE_AUTHENTICATED);


    }

    public interface StateCallback {
        void onStateChanged(int state);
    }
}
