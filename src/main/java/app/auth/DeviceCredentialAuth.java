/*
 * Runs the system confirm-device-credential screen through KeyguardManager and reports success
 * back to the owning AuthHandler. startCredentialPrompt launches it from the activity with request
 * code 1002. handleResult, fed from the activity result via AuthHandler, calls acceptAuth only for
 * that code with RESULT_OK.
 */
package app.auth;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;

import app.config.AppConfig;
import app.ui.BaseActivity;
import logging.AppLogger;

public class DeviceCredentialAuth {
    private AppLogger log = new AppLogger(this);
    private final BaseActivity context;
    private final AuthHandler handler;

    public DeviceCredentialAuth(BaseActivity context, AuthHandler handler) {

        this.context = context;
        this.handler = handler;
    }

    /**
     * This reads only the app setting; whether a screen lock exists is found out when
     * startCredentialPrompt builds its intent.
     */
    public static boolean isCredentialAvailable(BaseActivity context) {
        return context.getSettings().isAuthWithDeviceCredential();
    }

    public void startCredentialPrompt() {
        KeyguardManager authManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        Intent intent = authManager.createConfirmDeviceCredentialIntent("Unlock", "Unlock " + AppConfig.appName + " with your device credential");
        // KeyguardManager returns null when no secure lock screen is set, so the user is told to
        // enable one instead.
        if (intent != null) {
            context.startActivityForResult(intent, 1002);
        } else {
            handler.showMessage("Enable device screen lock first to auth with device credential");
        }
    }

    public void handleResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1002:
                if (resultCode == Activity.RESULT_OK) {
                    log.logVerbose("unlock ok");
                    handler.acceptAuth();
                } else {
                    log.logVerbose("Unlock failed");
                }
                break;
        }
    }
}
