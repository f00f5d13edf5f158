/*
 * Shows a password prompt as the fallback to fingerprint auth and checks the entry against the
 * stored hash through PasswordHasher. askPassword refuses to open while auth is in progress,
 * during a back-off period, when a dialog is already open, after the failure limit, or when no
 * password is set. Submitting by button or keyboard runs checkPassword. It accepts, starts a
 * growing back-off, or after the last failure falls back to recovery, device credential or a
 * rejection. failureCount lives as long as this object and is reset only by resetFailures.
 */
package app.auth;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.theme2.ThemedDialogBuilder;
import app.ui.BaseActivity;
import authstate.AppState;
import fi.albedor.simplejournal.R;
import logging.AppLogger;

public class PasswordDialog {

    private AppLogger logger = new AppLogger(this);

    private final BaseActivity context;
    private final AuthHandler callback;

    /**
     * True while a delayed task is pending after a wrong password; askPassword refuses to open
     * until it clears.
     */
    private Boolean inProtectionPeriod = false;

    private Boolean dialogOpen = false;


    private android.app.AlertDialog passwordDialog = null;

    public PasswordDialog(BaseActivity context, AuthHandler callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * Counts wrong entries; once it reaches maxFailures, askPassword refuses further prompts until
     * resetFailures.
     */
    private Integer failureCount = 0;
    private Integer maxFailures = 3;

    public void resetFailures() {
        failureCount = 0;
    }

    private boolean dismissed = false;
    /**
     * Copied from RecoveryManager.hasDeviceOwnership each time the dialog opens, and read later in
     * checkPassword.
     */
    private boolean allowRecovery = false;



    public static boolean hasCustomPassword(BaseActivity activity) {
        if (new PasswordHasher(activity).hasPassword())
        {
            return true;
        }
        return false;
    }

    /**
     * Always returns true so the editor action is consumed, and always dismisses the dialog. With
     * maxFailures 3, the first miss waits 2000 ms, the second 4000 ms, and the third goes to the
     * else branch.
     */
    private boolean checkPassword() {
        EditText input = passwordDialog.findViewById(R.id.auth_password);
        String password = input.getText().toString();

        // Read from settings here, while askPassword chooses the Device button from
        // DeviceCredentialAuth, so the two can differ.
        boolean allowDeviceCredential = context.getSettings().isAuthWithDeviceCredential();

        boolean ok = new PasswordHasher(context).matches(password);


        if (ok) {
            callback.acceptAuth();
            return true;
        }


        failureCount++;
        if (failureCount < maxFailures)
        {
            callback.showRejectionMessage("Wrong password, try again");
            int delay = 2000 * failureCount;

            inProtectionPeriod = true;
            // new Handler() binds to the calling thread's looper, which is the UI thread when
            // called from dialog callbacks.
            android.os.Handler handler = new android.os.Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    inProtectionPeriod = false;
                    // When the back-off ends, the flag clears and the callback's
                    // stopFingerprintListening runs.
                    callback.stopFingerprintListening();
                }
            },delay);


        }
        else {
            // Typing the literal word recover on the final attempt, when recovery is allowed,
            // routes to lockAuthWithMessage instead of a rejection.
            if (allowRecovery && "recover".equals(password)) {
                callback.lockAuthWithMessage(null);
            }
            else if (allowDeviceCredential)
            {
                callback.fallbackDeviceCredential();
            }
            else {
                callback.showRejectionMessage("Max failures reached");
            }
        }

        passwordDialog.dismiss();
        dialogOpen = false;
        return true;
    }



    public void askPassword() {

        logger.logVerbose("askPassword");

        // The guards run in this order, so the back-off message appears only when no auth is in
        // progress, and a missing password is reported only after the failure-limit check.
        if (AppState.getInstance().isAuthenticating()) {
            logger.logVerbose("Auth state is already true");
            return; // already asked
        }
        if (inProtectionPeriod) {
            logger.logVerbose("Protection period active");
            callback.showRejectionMessage("Not so fast. Wait a bit.");
            return; // ignore requests during attack detection period
        }
        if (dialogOpen) {
            logger.logVerbose("Password dialog already open");
            return;
        }

        if (failureCount >= maxFailures) {
            logger.logVerbose("Max failures reached");
            callback.showRejectionMessage("Max failures reached");
            return; // too many failures, ignore
        }

        boolean hasPass = new PasswordHasher(context).hasPassword();
        if (!hasPass) {
            Toast.makeText(context,"Custom password not set", Toast.LENGTH_SHORT).show();
            return;
        }

        logger.logVerbose("opening password dialog");

        // Set before the dialog is built; every button, dismiss and cancel path clears it again.
        dialogOpen = true;

        AlertDialog.Builder builder = new ThemedDialogBuilder(context);
        builder.setTitle("Enter password");

        LayoutInflater inflater = LayoutInflater.from(context);
        final View layout = inflater.inflate(R.layout.dialog_auth_password, null);
        builder.setView(layout);

        boolean allowDeviceCredential = DeviceCredentialAuth.isCredentialAvailable(context);
        allowRecovery = RecoveryManager.hasDeviceOwnership(context);

                // Only one neutral button is set: device credential wins over recovery when both
                // are available.
                if (allowDeviceCredential) {
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            callback.fallbackDeviceCredential();
                            dialogOpen = false;
                        }
                    };
                    builder.setNeutralButton("Device",listener);



                }
                else if (allowRecovery) {
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            callback.lockAuthWithMessage(null);
                            dialogOpen = false;
                        }
                    };
                    builder.setNeutralButton("Recover",listener);


                }



        final EditText input = layout.findViewById(R.id.auth_password);

        DialogInterface.OnClickListener listener =  new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                checkPassword();

                dialogOpen = false;

            }
        };

        builder.setPositiveButton("Continue", listener);

        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
              dialogOpen = false;

            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialogOpen = false;
            }
        });

        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((actionId == EditorInfo.IME_ACTION_DONE) || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    return checkPassword();
                }
                return false;
            }
        });


        passwordDialog = builder.create();

        Window window = passwordDialog.getWindow();
        // SOFT_INPUT_STATE_VISIBLE opens the keyboard together with the dialog.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        try {
            // If the dialog is not shown, dialogOpen remains true, so later askPassword calls
            // return early until close clears it.
            if (!context.isFinishing()) {
                passwordDialog.show();
            }
        }
        catch (Exception ex){} // ignored
    }

    public void close()
    {
        dismissDialog();
    }

    /**
     * Does nothing unless the flag says a dialog is open; the flag is cleared before dismiss, so
     * the state reads closed even if dismiss throws.
     */
    protected void dismissDialog() {
        String msg = "passwordDialogOpen " + dialogOpen + " passwordDialog " + passwordDialog;
        if (dialogOpen && passwordDialog != null) {
            try {
                dialogOpen = false;
                passwordDialog.dismiss();
            }
            catch (Exception ex) {
                // ignored
            }

        }
    }



}
