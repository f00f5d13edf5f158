package app.signin;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import app.drive.standin.DriveReplacementServer;

/**
 * STAND-IN for Google sign-in (Play services can't sign in here). Robolectric shadows of the
 * real play-services-auth classes, only for the calls the app makes:
 * - GoogleSignInClient.getSignInIntent() gives an intent for this stand-in's sign-in page;
 *   completeSignIn() plays that page (the user picks ACCOUNT_EMAIL) and returns the result intent
 *   the activity gets in onActivityResult; GoogleSignIn.getSignedInAccountFromIntent reads it.
 * - GoogleSignIn.getLastSignedInAccount, GoogleSignInClient.silentSignIn/signOut use the one
 *   signed-in account kept here.
 * - GoogleAuthUtil.getToken/clearToken (used by GoogleAccountCredential) hand out the bearer
 *   token that the Drive replacement server issued for that account.
 * Activate with @Config(shadows = {GoogleSignInStandIn.SignIn.class, GoogleSignInStandIn.Client.class,
 * GoogleSignInStandIn.AuthUtil.class}).
 */
public class GoogleSignInStandIn {
    public static final String ACTION_SIGN_IN = "standin.GOOGLE_SIGN_IN";
    private static final String EXTRA_EMAIL = "standin.email";

    /** The Drive replacement whose accounts may sign in. */
    public static DriveReplacementServer server;
    static GoogleSignInAccount signedIn;

    private static GoogleSignInAccount account(String email) {
        return GoogleSignInAccount.fromAccount(new Account(email, "com.google"))
                .requestExtraScopes(new Scope("https://www.googleapis.com/auth/drive.appdata"));
    }

    /** Nobody signed in, no server: the state of a fresh install. */
    public static void reset() {
        signedIn = null;
        server = null;
    }

    /** Signs the account in directly (as a returning user would be). */
    public static void signIn(String email) {
        if (server.getToken(email) == null) {
            server.addAccount(email);
        }
        signedIn = account(email);
    }

    /**
     * The sign-in page: the user chooses email (null = cancels). Returns the result intent to
     * deliver to onActivityResult.
     */
    public static Intent completeSignIn(Intent signInIntent, String email) {
        if (!ACTION_SIGN_IN.equals(signInIntent.getAction())) {
            throw new IllegalArgumentException("Not a sign-in intent: " + signInIntent);
        }
        Intent result = new Intent();
        if (email != null) {
            signIn(email);
            result.putExtra(EXTRA_EMAIL, email);
        }
        return result;
    }

    @Implements(GoogleSignIn.class)
    public static class SignIn {
        @Implementation
        protected static GoogleSignInAccount getLastSignedInAccount(Context context) {
            return signedIn;
        }

        @Implementation
        protected static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
            String email = data == null ? null : data.getStringExtra(EXTRA_EMAIL);
            if (email == null) {
                return Tasks.forException(new ApiException(new Status(12501, "12501: sign in cancelled")));
            }
            return Tasks.forResult(account(email));
        }

        @Resetter
        public static void resetState() {
            reset();
        }
    }

    @Implements(GoogleSignInClient.class)
    public static class Client {
        @Implementation
        protected Intent getSignInIntent() {
            return new Intent(ACTION_SIGN_IN);
        }

        @Implementation
        protected Task<GoogleSignInAccount> silentSignIn() {
            if (signedIn == null) {
                return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
            }
            return Tasks.forResult(signedIn);
        }

        @Implementation
        protected Task<Void> signOut() {
            signedIn = null;
            return Tasks.forResult(null);
        }
    }

    @Implements(GoogleAuthUtil.class)
    public static class AuthUtil {
        @Implementation
        protected static String getToken(Context context, String accountName, String scope)
                throws GoogleAuthException {
            String token = server == null ? null : server.getToken(accountName);
            if (token == null || signedIn == null || !accountName.equals(signedIn.getEmail())) {
                throw new GoogleAuthException("BadAuthentication");
            }
            return token;
        }

        @Implementation
        protected static void clearToken(Context context, String token) {
        }
    }
}
