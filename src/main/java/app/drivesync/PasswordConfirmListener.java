/*
 * Handles the Next button of the passphrase dialog. It reads the typed passphrase on the UI thread
 * and schedules PassphraseCheckTask, which reads this listener's owner, keyInfo and onSuccess
 * fields.
 */
package app.drivesync;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import fi.albedor.simplejournal.R;

import app.keystore.EncryptionKeyInfo;
import app.tasks.TaskScheduler;

class PasswordConfirmListener implements DialogInterface.OnClickListener {
    final DriveEncryptionDialogs owner;
    final View dialogView;
    final EncryptionKeyInfo keyInfo;
    final Runnable onSuccess;

    PasswordConfirmListener(DriveEncryptionDialogs driveEncryptionDialogs, View dialogView, EncryptionKeyInfo keyInfo, Runnable onSuccess) {
        this.owner = driveEncryptionDialogs;
        this.dialogView = dialogView;
        this.keyInfo = keyInfo;
        this.onSuccess = onSuccess;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The field is looked up in the dialog's inflated view and read at click time.
        EditText passphraseInput = this.dialogView.findViewById(R.id.edittext_input_password);
        final String passphrase = passphraseInput.getText().toString();
        // The check runs off the UI thread; onSuccess runs only if checkPassphrase returns true.
        TaskScheduler.getInstance().schedule(
                new PassphraseCheckTask(this, passphrase));
    }
}
