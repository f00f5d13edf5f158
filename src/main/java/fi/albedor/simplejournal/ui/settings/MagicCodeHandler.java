/*
 * Runs the hidden magic code prompt from settings. showMagicCodeDialog reads the typed text, and
 * handleCodeSafely passes it to handleCode, reporting any Exception through the ErrorHandler.
 * handleCode compares the text with fixed strings and runs a local action such as image pruning,
 * the cafe dialog, the store screen or the Drive encryption dialogs. Dumps, logs and developer
 * flag switches run only when AppConfig.debugMode is on. A second path goes through runIfLoggedIn
 * and MagicCodeTask: it checks a code with PurchaseLookup and, when the code is available, calls
 * applyCodeAction and then onDone. The helpers built in the constructor are shared by both paths.
 */
package fi.albedor.simplejournal.ui.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.util.ArrayUtils;

import fi.albedor.simplejournal.R;
import app.cafe.CafePresenter;
import app.config.AppConfig;
import app.crypto2.CustomNoteDialog;
import app.crypto2.ErrorHandler;
import app.debug.DebugDump;
import app.drivesync.DriveEncryptionDialogs;
import app.keystore.ExportKeyDialog;
import app.keystore.MasterKeyStore;
import fi.albedor.simplejournal.app.purchase.PurchaseLookup;
import app.remoteconfig.RemoteConfig;
import app.settings.AppSettings;
import app.signin.GoogleSignInHelper;
import app.theme2.ThemedDialogBuilder;
import images.prune.ImagePruner;
import logging.LogDialog;
import fi.albedor.simplejournal.ui.store.StoreActivity;

import java.util.Map;

class MagicCodeHandler {
    private final Activity activity;
    private final AppSettings featureFlags;
    private final PurchaseLookup codeChecker;
    /**
     * Package-visible so ApplyCodeRunnable can run it after applyCodeAction; it is also handed to
     * the Drive setup and reset dialogs.
     */
    final Runnable onDone;
    private final MasterKeyStore keyManager;
    private final GoogleSignInHelper authState;
    /**
     * Package-visible so the task runnables in this package can show their toasts through it.
     */
    final ErrorHandler toaster;

    /**
     * Builds every helper at once from the given activity; onDone is stored as given and only run
     * later by other code.
     */
    public MagicCodeHandler(Activity a, Runnable onDone) {
        activity = a;
        featureFlags = new AppSettings(activity);
        codeChecker = new PurchaseLookup(a);
        this.onDone = onDone;
        keyManager = new MasterKeyStore(activity);
        authState = new GoogleSignInHelper(a);
        toaster = new ErrorHandler(activity);
    }

    /**
     * Connects PurchaseLookup first and looks up the code only after that succeeds. onAvailable or
     * onUnavailable runs from the lookup result. onFailure runs both when the connection fails and
     * when the lookup reports an error, so callers cannot tell these two failures apart.
     */
    final void checkMagicCode(final String code, final Runnable onAvailable, final Runnable onUnavailable, final Runnable onFailure) {
        codeChecker.connect(activity, new Runnable() {
            @Override
            public void run() {
                codeChecker.lookup(code, new PurchaseLookup.LookupCallback() {
                    @Override
                    public void onResult(Map map) {
                        new StringBuilder().append("magic code check result: ").append(map);
                        // The result map must hold a Boolean under "available"; a missing entry
                        // would throw a NullPointerException on unboxing. For example,
                        // {available=true} runs onAvailable and returns before onUnavailable is
                        // reached.
                        if(((Boolean)map.get("available")).booleanValue()) {
                            onAvailable.run();
                            return;
                        }

                        onUnavailable.run();
                    }

                    @Override
                    public void onFailure(int errorCode, String message) {
                        onFailure.run();
                    }
                });
            }
        }, new Runnable() {
            @Override
            public void run() {
                onFailure.run();
            }
        });
    }

    /**
     * Compares the code exactly, case-sensitive and untrimmed, against each known string in turn;
     * the first match runs its action and returns. "Coffee" or " coffee" therefore match nothing
     * here and end at the unknown-code toast below.
     */
    private void handleCode(final String code) {
        new StringBuilder().append("handleCode: ").append(code);
        String[] alwaysAvailableCodes = new String[0];
        if("prune_images".equals(code)) {
            new ImagePruner(activity).confirmPrune();
            return;
        }

        if("coffee".equals(code)) {
            new CafePresenter(activity).showCafeDialog();
            return;
        }

        if("view_store".equals(code)) {
            Intent intent = new Intent(activity, StoreActivity.class);
            activity.startActivity(intent);
            return;
        }

        // The Drive setup and reset dialogs are handed onDone; this method never runs it itself.
        if("drive_setup_key".equals(code)) {
            new DriveEncryptionDialogs(activity).setupEncryption(onDone);
            return;
        }

        if("drive_reset".equals(code)) {
            new DriveEncryptionDialogs(activity).resetDrive(onDone);
            return;
        }

        if("drive_log".equals(code)) {
            new DriveEncryptionDialogs(activity).viewLog();
            return;
        }

        if("set_export_key".equals(code)) {
            new ExportKeyDialog(activity).showDialog(null);
            return;
        }

        // Debug-only codes match only while AppConfig.debugMode is on; otherwise they fall through
        // like any unknown code.
        if("dump_prefs".equals(code) && AppConfig.debugMode) {
            String text = DebugDump.dumpAll(activity);
            ErrorHandler.showDialog(activity, "Prefs & config dump", text);
            return;
        }

        if("dump_ckv".equals(code) && AppConfig.debugMode) {
            String s = DebugDump.dumpCacheKeyVals(activity);
            ErrorHandler.showDialog(activity, "ckv dump", s);
            return;
        }

        // Only a toast follows the refresh, asking the user to restart the app.
        if("reset_remote_config".equals(code)) {
            RemoteConfig.refresh();
            toaster.toast("Please restart the app");
            return;
        }

        if("app_log".equals(code) && AppConfig.debugMode) {
            LogDialog.showLogDialog(activity);
            return;
        }

        // AssertionError is an Error, not an Exception, so handleCodeSafely does not catch it and
        // it leaves the dialog click handler uncaught.
        if("crash_now".equals(code) && AppConfig.debugMode) {
            throw new AssertionError("mcd crash now");
        }

        // Each disable_/enable_ pair sets one developer flag in AppSettings to true or false and
        // confirms with a short toast; all of them are debug-only.
        if("disable_fa".equals(code) && AppConfig.debugMode) {
            featureFlags.setDevDisableFa(true);
            toaster.toast("disabled");
            return;
        }

        if("enable_fa".equals(code) && AppConfig.debugMode) {
            featureFlags.setDevDisableFa(false);
            toaster.toast("enabled");
            return;
        }

        if("disable_sel".equals(code) && AppConfig.debugMode) {
            featureFlags.setDevDisableSel(true);
            toaster.toast("disabled");
            return;
        }

        if("enable_sel".equals(code) && AppConfig.debugMode) {
            featureFlags.setDevDisableSel(false);
            toaster.toast("enabled");
            return;
        }

        if("disable_cal".equals(code) && AppConfig.debugMode) {
            featureFlags.setDevDisableCal(true);
            toaster.toast("disabled");
            return;
        }

        if("enable_cal".equals(code) && AppConfig.debugMode) {
            featureFlags.setDevDisableCal(false);
            toaster.toast("enabled");
            return;
        }


        if("disable_cpdf".equals(code) && AppConfig.debugMode) {
            featureFlags.setDevDisableCpdf(true);
            toaster.toast("disabled");
            return;
        }

        if("enable_cpdf".equals(code) && AppConfig.debugMode) {
            featureFlags.setDevDisableCpdf(false);
            toaster.toast("enabled");
            return;
        }

        if("disable_crashlytics".equals(code) && AppConfig.debugMode) {
            featureFlags.setDevDisableCrashlytics(true);
            toaster.toast("disabled");
            return;
        }

        if("enable_crashlytics".equals(code) && AppConfig.debugMode) {
            featureFlags.setDevDisableCrashlytics(false);
            toaster.toast("enabled");
            return;
        }

        if("disable_applog".equals(code) && AppConfig.debugMode) {
            featureFlags.setDevDisableApplog(true);
            toaster.toast("disabled");
            return;
        }

        if("enable_applog".equals(code) && AppConfig.debugMode) {
            featureFlags.setDevDisableApplog(false);
            toaster.toast("enabled");
            return;
        }

        // Any code not matched above and not listed in alwaysAvailableCodes ends here with a toast
        // and no further action.
        if(!ArrayUtils.contains(alwaysAvailableCodes, code)) {
            toaster.toast("Unknown code, try again.");
            return;
        }
        if(authState.getLastSignedInAccount() == null) {
            toaster.toast("You need to login first.");
            return;
        }
        // Server contact happens only after the user confirms this notice; the positive action
        // hands the code on to runIfLoggedIn.
        CustomNoteDialog dialog = new CustomNoteDialog(activity);
        dialog.setNoteText("NOTE: This may connect to our servers to verify the code or to perform other actions." );
        dialog.setPositiveLabel("Continue");
        dialog.setNegativeLabel("Cancel");
        dialog.setPositiveAction(new Runnable() {
            @Override
            public void run() {
                runIfLoggedIn(code);
            }
        });
        dialog.show();
    }

    /**
     * Checks sign-in again at confirmation time, because the state may have changed while the
     * notice was open. When signed in, MagicCodeTask starts the PurchaseLookup check; otherwise
     * only a toast is shown.
     */
    private void runIfLoggedIn(final String code) {
        Runnable action = new MagicCodeTask(this, code);
        if(isSignedIn()) {
            action.run();
            return;
        }
        toaster.toast("You need to login first for this magic code to work");
    }

    /**
     * Any Exception from handleCode is reported here instead of reaching the dialog's click
     * handler; Errors such as the one from crash_now still propagate.
     */
    private void handleCodeSafely(final String code) {
        try {
            handleCode(code);
        } catch(Exception e) {
            toaster.reportThrowable(e);
        }
    }

    /**
     * Reached only after checkMagicCode reports the code available. enable_cloud and disable_cloud
     * set the cloud availability state and toast a thumbs-up; any other code toasts two random
     * shrugs joined together. The code must not be null, because a switch on a null String throws.
     */
    final void applyCodeAction(String code) {
        new StringBuilder().append("handleCodeReal ").append(code);
        String message;
        switch(code) {
            case "enable_cloud":
                featureFlags.setStateEnableCloudAvailable(Boolean.TRUE);
                message = toaster.thumbsUp();
                break;
            case "disable_cloud":
                featureFlags.setStateEnableCloudAvailable(Boolean.FALSE);
                message = toaster.thumbsUp();
                break;
            default:
                message = toaster.randomShrug() + toaster.randomShrug();
        }

        toaster.toast(message);
    }

    /**
     * Asks GoogleSignIn directly rather than the GoogleSignInHelper field; it returns true
     * whenever a last signed-in account is cached.
     */
    public boolean isSignedIn() {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);
        if(account != null) {
            new StringBuilder().append("Account ").append(account.getEmail());
        }
        return account != null;
    }

    /**
     * Builds a fresh dialog on each call. The text is read only when Next is pressed and goes
     * untrimmed to handleCodeSafely. Cancel has an empty listener, so it only dismisses the
     * dialog.
     */
    public void showMagicCodeDialog() {
        AlertDialog.Builder builder = new ThemedDialogBuilder(activity);
        builder.setTitle("Enter magic code");

        LayoutInflater inflater = LayoutInflater.from(activity);
        // Inflated without a parent because the AlertDialog attaches it as its content view.
        final View inputView = inflater.inflate(R.layout.dialog_text_input, null);
        builder.setView(inputView);

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        builder.setPositiveButton("Next", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Looked up inside inputView rather than the activity, since the EditText belongs
                // to the dialog's own inflated layout.
                EditText nameInput = (EditText)inputView.findViewById(R.id.text_input_dialog_text);
                String code = nameInput.getText().toString();
                new StringBuilder().append("Magic code: ").append(code);
                handleCodeSafely(code);
            }
        });

        builder.show();
    }
}
