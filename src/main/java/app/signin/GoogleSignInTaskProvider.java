/*
 * Builds a Google Sign-In client that asks for an ID token and the email, with no extra scopes. It
 * hands out the client's silent sign-in task, so callers can wait on it or attach listeners. Each
 * getSignInTask call starts a new silent sign-in.
 */
package app.signin;

import android.content.Context;

import app.config.AppConfig;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.Task;

@Deprecated
public class GoogleSignInTaskProvider {
	private final Context context;
	private final GoogleSignInClient client;

	public GoogleSignInTaskProvider(Context context) {
		this.context = context;
		GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestIdToken(AppConfig.googleClientId)
				.requestEmail()
				.build()
				;
		new StringBuilder().append("GSO Scopes ").append(gso.getScopes());
		this.client = GoogleSignIn.getClient(context, gso);
	}

	public Task<GoogleSignInAccount> getSignInTask() {
		return client.silentSignIn();
	}
}
