/*
 * Drives password recovery for the lock screen through two paths. The token path asks for a
 * support-issued token, or uses one passed to startRecovery, and checks it with PurchaseLookup.
 * The reply's tag must equal a fixed constant and its guid must equal this install's guid; then
 * the password is cleared and auth switches to device credential. The purchase path starts from
 * onActivityResult when the result is OK and recovery is allowed in settings. It opens a billing
 * connection, starts the recovery purchase once ready and consumes it; a successful consume
 * removes the password.
 */
package app.auth;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.InputType;
import android.widget.EditText;

import com.android.billingclient.api.Purchase;

import app.settings.AppSettings;
import app.theme2.ThemedDialogBuilder;
import app.ui.BaseActivity;
import billing2.BillingManager;
import logging.AppLogger;
import fi.albedor.simplejournal.app.purchase.PurchaseLookup;

import java.util.List;
import java.util.Map;

public class RecoveryManager implements BillingManager.PurchaseListener {


    private BillingManager billing;
    private BaseActivity context;
    private AuthHandler callback;

    public RecoveryManager(BaseActivity context, AuthHandler callback) {
        this.context = context;
        this.callback = callback;
    }

    private AppLogger logger = new AppLogger(this);
    /**
     * Keys read from the lookup reply map.
     */
    private String tagKey = "tag";
    private String guidKey = "guid";


    /**
     * A token given to startRecovery skips the dialog and is verified directly.
     */
    private void promptForToken() {
        if (purchaseToken != null) {
            verifyToken(purchaseToken);
            return;
        }
        AlertDialog.Builder dialog = new ThemedDialogBuilder(context);
        dialog.setTitle("Enter recovery token");

        String msg = "\nIMPORTANT: Do NOT enter your password here - none of them!\n\n";
        msg += "Contact support to get a recovery token if you need one. Token will be submitted to our servers for verification.";
        dialog.setMessage(msg);

        final EditText input = new EditText(context);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        dialog.setView(input);
        DialogInterface.OnClickListener listener =  new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String token = input.getText().toString();
                verifyToken(token);


            }
        };

        dialog.setPositiveButton("Verify", listener);

        DialogInterface.OnCancelListener c = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {

            }
        };
        dialog.setOnCancelListener(c);
        dialog.show();

    }

    /**
     * Depends only on the allow-recovery setting; PasswordDialog uses it to offer the Recover
     * button and the recover keyword.
     */
    public static boolean hasDeviceOwnership(BaseActivity context) {
        if (context.getSettings().isAuthAllowRecovery()) {
            return true;
        }
        return false;
    }


    private void onOwnershipVerified() {
        startBilling();
    }



    /**
     * Only the first product id of each purchase is checked; matching purchases are consumed, and
     * the result arrives in onPurchaseFailed.
     */
    private void consumePurchases(List<Purchase> purchases) {
        for (Purchase p : purchases)
        {
            List<String> skus = p.getProducts();
            String sku = skus.get(0);
            if ("password_recovery".equals(sku))
            {
                String purchaseToken = p.getPurchaseToken();
                String msg = "Consuming purchaseToken " + purchaseToken;
                callback.showMessage("Consuming");
                billing.consumePurchase(purchaseToken);
            }
        }
    }

    private void startBilling()
    {
        billing = new BillingManager(context,this);
        billing.startConnection();
    }


    private void verifyToken(String token)
    {
        PurchaseLookup lookup = new PurchaseLookup(context);
        lookup.lookup(token, new PurchaseLookup.LookupCallback() {
            @Override
            public void onResult(Map data) {
                String msg = "Result "+data;

                AppSettings settings = new AppSettings(context);

                String tag = (String)data.get(tagKey);
                String guid = (String)data.get(guidKey);
                // The tag is checked before the guid, so a reply failing both reports only the tag
                // mismatch; a null guid counts as a mismatch.
                if (!"G#RUz.An!CLT.Ep7T@meUoGbUEvOKi9z".equals(tag)) {
                    logger.logError(new Exception("Tag mismatch, got "+tag+" expecting G#RUz.An!CLT.Ep7T@meUoGbUEvOKi9z"));
                    callback.showMessage("Tag mismatch");
                }
                else if (guid == null || !guid.equals(settings.getGuid())) {
                    logger.logError(new Exception("guid mismatch"));
                    callback.showMessage("Guid mismatch");
                }
                else {
                    // Clearing the password, disabling fingerprint and enabling device credential
                    // leaves device credential as the lock; acceptAuth runs before cancelAuth.
                    PasswordHasher hasher = new PasswordHasher(context);
                    hasher.setPassword("");
                    settings.setAuthFingerprint(false);
                    settings.setAuthWithDeviceCredential(true);
                    callback.acceptAuth();
                    callback.cancelAuth();
                    callback.showMessage("Auth settings have been reset");
                    logger.logError(new Exception("Auth reset"));
                }
            }

            @Override
            public void onFailure(int code, String message) {
                callback.showMessage("Error "+code+" - "+message);
                String msg = "Error "+code+" "+message;
            }
        });
    }


    @Override
    public void onPurchasesLoaded(List<Purchase> purchases) {
        consumePurchases(purchases);
    }

    /**
     * Called when a consume finishes, as its log text says. Result 0 is taken as success and
     * removes the password; any other value is shown as an error code.
     */
    @Override
    public void onPurchaseFailed(String purchaseToken, int result) {
        String msg = "PurchaseToken "+purchaseToken+" consume finished, result "+result;

        String message;

        if (result == 0) {
            PasswordHasher hasher = new PasswordHasher(context);
            hasher.setPassword("");
            callback.acceptAuth();
            message = "Your password has been removed.";
        }
        else {
            message = "Consume failed, error "+result;
        }

        callback.showMessage(message);
    }

    /**
     * Called once the connection opened by startBilling is ready; if launching the purchase
     * throws, its message is shown to the user and logged.
     */
    @Override
    public void onReady() {
        try {
            billing.buyPasswordRecovery(context);
        }
        catch (Exception ex) {
            callback.showMessage(ex.getMessage());
            logger.logError(ex);
        }
    }

    @Override
    public void onDisconnected() {

    }

    @Override
    public void onSetupFailed(int result) {
        callback.showMessage("Could not initiate in app purchase. Error code "+result+". Please contact support.");
    }

    private String purchaseToken;

    /**
     * A null token opens the entry dialog.
     */
    public void startRecovery(String purchaseToken) {
        this.purchaseToken = purchaseToken;
        promptForToken();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {


        // Only request code 1001 is handled. With RESULT_OK, recovery allowed in settings goes to
        // billing, otherwise to the token dialog; any other result reports that ownership was not
        // verified.
        if (requestCode == 1001)
        {
            if (resultCode == Activity.RESULT_OK) {

                boolean allow = context.getSettings().isAuthAllowRecovery();
                if (allow) {
                    onOwnershipVerified();
                }
                else {
                    promptForToken();
                }
            }
            else
            {

                callback.showMessage("Could not verify device ownership");
            }
        }
    }
}
