/*
 * Receives each FingerprintHandler state change for one authenticate attempt and turns it into
 * FingerprintAuth fields and AuthHandler calls. Success accepts auth. Errors set the error flag
 * and branch on the platform error code, retrying an immediate cancel on the main looper through
 * RetryTask. Help hints and failed matches only show messages when showErrors is set. Whatever the
 * state, it ends by clearing the callback's auth state and notifying FingerprintAuth's observers.
 */
package app.auth;

import android.os.Handler;
import android.os.Looper;

import app.config.AppConfig;
import app.crypto2.ErrorHandler;

import java.util.Date;

class StateListener implements FingerprintHandler.StateCallback {
    final int attempt;
    final FingerprintAuth auth;

    StateListener(FingerprintAuth auth, int attemptNo)
    {
        this.auth = auth;
        attempt = attemptNo;
    }

    @Override
    public void onStateChanged(int state) {
        auth.LOG.logVerbose("onStateChanged "+state);
        // Written before any branch, so observers and getState see every new value, including IDLE
        // and WAITING.
        auth.state = state;


        if (AppConfig.timingLogEnabled) {
            String s = "state " + state;
        }

        if (state == FingerprintHandler.STATE_IDLE) {

        }
        else if (state == FingerprintHandler.STATE_WAITING) {


        }
        else if (state == FingerprintHandler.STATE_AUTHENTICATED) {
            // fingerprint accepted
            auth.LOG.logVerbose("authOk!");


            auth.callback.acceptAuth();


        }
        else if (state == FingerprintHandler.STATE_ERROR) {

            auth.setError(true);
            int code = auth.handler.getErrorCode();
            auth.LOG.logVerbose("E error " + code + " " + auth.handler.getErrorString());

            if (code == 5) // operation cancelled
            {
                auth.LOG.logVerbose("operation cancelled, capacitive sensor?");
                if (AppConfig.timingLogEnabled) {
                    new ErrorHandler(auth.context).toast("cancelled!");
                }
                long time = new Date().getTime() - auth.startTime.getTime();
                // Elapsed time counts from beginAuth, not from this attempt. For example, a cancel
                // at 30 ms schedules attempt 1 at about 130 ms; if that one cancels before 200 ms
                // it retries again, but a later attempt starts past 200 ms and is not retried. An
                // attempt above 2 stops retries outright.
                if (time < 200) // error was immediate - probably couldn't process capacitive scan
                {
                    if (attempt > 2) {
                        auth.LOG.logError(new Exception("max attempts reached"));
                    }
                    else {
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(new RetryTask(this), 100);
                    }
                }
            }
            else if (code == 10) // user cancelled
            {
                auth.LOG.logVerbose("user cancelled, onscreen sensor?");
                auth.callback.setGuess(true);
                auth.userCancelled = true;
            }
            else if (code == 7 || code == 9) {
                if (auth.failureAction == null) {
                    auth.callback.showToast(auth.handler.getErrorString().toString());
                }
                else {
                    auth.failureAction.run();
                }
            }
            else {
                auth.callback.showToast(auth.handler.getErrorString().toString());
                if (auth.failureAction != null) {
                    auth.failureAction.run();
                }

            }

        }
        else if (state == FingerprintHandler.STATE_HELP) {
            // Logs the error string next to the help code; toString is called on getHelpString, so
            // the help string must be set here.
            auth.LOG.logVerbose("helpCode:"+auth.handler.getHelpCode()+" errorString:"+auth.handler.getErrorString());
            String msg = auth.handler.getHelpString().toString();
            auth.LOG.logVerbose("helpString "+msg);
            if (auth.showErrors) {
                auth.callback.showRejectionMessage(msg);

            }

        }
        else if (state == FingerprintHandler.STATE_FAILED) {
            if (auth.showErrors) {
                auth.callback.showRejectionMessage("Try again");
            }
        }
        else {
            auth.LOG.logError(new Exception("Unknown state "+state));
        }

        // Runs for every state, including IDLE and the retry case; setChanged must come before
        // notifyObservers or no observer is called.
        auth.callback.clearAuthState();
        auth.setChanged();
        auth.notifyObservers();
    }
}
