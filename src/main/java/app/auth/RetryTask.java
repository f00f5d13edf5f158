/*
 * Runnable posted by StateListener that shows the next attempt number when timing logs are on and
 * restarts fingerprint auth with the attempt count raised by one.
 */
package app.auth;

import app.config.AppConfig;
import app.crypto2.ErrorHandler;

class RetryTask implements Runnable {
    final StateListener stateListener;
    RetryTask(StateListener stateListener)
    {
        this.stateListener = stateListener;
    }
    @Override
    public void run() {
        if (AppConfig.timingLogEnabled) {
            new ErrorHandler(stateListener.auth.context).toast("attempt " + (stateListener.attempt + 1));
        }
        stateListener.auth.authenticate(stateListener.attempt + 1);
    }
}
