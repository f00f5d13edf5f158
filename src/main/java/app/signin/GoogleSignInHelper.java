/*
 * Wraps Google Sign-In for one Context, asking for an ID token, the email and the Drive app-data
 * scope. startSignIn stores success and failure callbacks and launches the sign-in screen from the
 * Context, which must be an Activity. The host forwards the result to onActivityResult, which
 * matches request code 273 and passes the intent to handleSignInResult to choose a callback.
 * signOut reports completion through its callback and an optional toast.
 */
package app.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import app.config.AppConfig;
import app.crypto2.ErrorHandler;
import logging.AppLogger;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInHelper {
	private final Context context;
	/**
	 * Set once by initClient from the constructor; every sign-in, silent sign-in and sign-out goes
	 * through it.
	 */
	private GoogleSignInClient client;
	private final ErrorHandler notifier;
	private AppLogger helper = new AppLogger(this);

	/**
	 * Replaced on each startSignIn and read only when a result arrives, so only the latest pair
	 * runs.
	 */
	private Runnable onSuccessCallback;
	private Runnable onFailureCallback;

	public GoogleSignInHelper(Context context) {
		this.context = context;
		this.notifier = new ErrorHandler(context);
		initClient();
	}

	private void initClient() {
		GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestIdToken(AppConfig.googleClientId)
				.requestEmail()
				.requestScopes(new Scope("https://www.googleapis.com/auth/drive.appdata"))
				.build()
		;

		client = GoogleSignIn.getClient(context, gso);
	}

	/**
	 * Throws when no account is cached. Off the main thread it also waits for a silent sign-in and
	 * throws if the account is still missing, or passes on the exception from Tasks.await if the
	 * sign-in fails. On the main thread it only checks the cache.
	 */
	public void checkSignedIn() throws Exception {
		GoogleSignInAccount account = getLastSignedInAccount();

		if (account == null) {
			throw new Exception("Not signed in");
		} else {
			new StringBuilder().append("Google account is ").append(account.getEmail());
			new StringBuilder().append("account isExpired: ").append(account.isExpired());
		}

		account.isExpired();

		// Silent sign in blocks, so it only runs off the main thread
		if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
			Tasks.await(client.silentSignIn());
			account = getLastSignedInAccount();
			if (account == null) {
				throw new Exception("Account is null");
			}
		}
		account.getIdToken();
	}

	public GoogleSignInAccount getLastSignedInAccount() {
		GoogleSignInAccount acc = GoogleSignIn.getLastSignedInAccount(context);
		if (acc == null) {
			return null;
		}

		new StringBuilder().append("Signed in account ").append(acc);

		return acc;
	}

	public void handleSignInResult(Intent data) {
		Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);

		try {
			GoogleSignInAccount account = task.getResult(ApiException.class);
			new StringBuilder().append("Account ").append(account);

			if (account == null) {
				notifier.toast("Failed to log in " + notifier.thumbsDown());

				if (onFailureCallback != null) {
					onFailureCallback.run();
				}
				return;
			}

			if (onSuccessCallback != null) {
				onSuccessCallback.run();
			}
		} catch (Exception e) {
			helper.logError(e);

			// An exact ApiException shows its own message, except that a message starting with the
			// prefix below gets plain text instead. Any other exception, including a subclass, is
			// shown through toString.
			if (e.getClass() == ApiException.class) {
				if (e.getMessage() != null && e.getMessage().startsWith("12501:")) {
					notifier.toast("Sign in failed");
				} else {
					notifier.toast("Sign in failed - " + e.getMessage());
				}
			} else {
				notifier.toast("Sign in failed - " + e.toString());
			}

			// Signs out silently before the failure callback runs. The sign-out completes through
			// a listener, so the callback may run before it finishes.
			signOut(new Runnable() {
				@Override
				public void run() {
					// no-op
				}
			}, true);

			if (onFailureCallback != null) {
				onFailureCallback.run();
			}
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 273) {
			handleSignInResult(data);
		}
	}

	public void startSignIn(Runnable onSuccess, Runnable onFailure) {
		this.onSuccessCallback = onSuccess;
		this.onFailureCallback = onFailure;
		Intent signInIntent = client.getSignInIntent();
		// Throws ClassCastException when the helper was built with a Context that is not an
		// Activity.
		Activity activity = (Activity) context;
		activity.startActivityForResult(signInIntent, 273);
	}

	public void signOut(final Runnable callback, final boolean silent) {
		Task<Void> task = client.signOut();
		task.addOnCompleteListener(new OnCompleteListener<Void>() {
			@Override
			public void onComplete(Task<Void> task) {
				if (callback != null) {
					callback.run();
				}

				if (!silent) {
					notifier.toast("Signed out " + notifier.thumbsUp());
				}
			}
		});
	}
}
