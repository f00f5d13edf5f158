/*
 * Runs checkPassphrase off the UI thread with the listener's key info. On success it posts the
 * listener's onSuccess to the UI thread; otherwise nothing further runs.
 */
package app.drivesync;

import app.crypto2.ThreadUtil;
import app.tasks.TaskScheduler;

class PassphraseCheckTask extends TaskScheduler.Task2 {
    final PasswordConfirmListener listener;
    final String passphrase;

    PassphraseCheckTask(PasswordConfirmListener listener, String passphrase) {
        this.listener = listener;
        this.passphrase = passphrase;
    }

    @Override
    public void run() {
        if(this.listener.owner.checkPassphrase(this.passphrase, this.listener.keyInfo)) {
            ThreadUtil.runOnUiThread(listener.onSuccess);
        }
    }
}
