/*
 * A process-wide singleton, created lazily under a class lock, that keeps the AuthHandler for the
 * current BaseActivity and decides when the app must lock. reinitFromContext must run first: it
 * stores the context and builds or replaces the handler, which methods such as initAuth and
 * initAuthAutomatically use directly. requireAuth applies the lock policy from settings,
 * AppState's keep-auth flag and a grace period measured from AppState's UI-left time, then resets
 * keep-auth. The initAuth-style methods return early while already authed and otherwise delegate
 * to the handler.
 */
package app.auth;

import android.app.Activity;
import android.content.Intent;

import fi.albedor.simplejournal.ui.auth.AuthActivity;

import java.util.Date;

import app.settings.AppSettings;
import app.ui.BaseActivity;
import authstate.AppState;
import logging.AppLogger;

/**
 * provides easy access to auth functionality
 */
public class AuthUtil {

	private static AuthUtil instance;
	private static AppLogger log = new AppLogger("AuthUtil");
	private AuthHandler authHandler;
	/**
	 * When set, locking finishes the activity instead of opening the auth screen.
	 */
	private boolean returnToMain;
	/**
	 * Measured in seconds; isWithinGracePeriod raises anything under one second to one second.
	 */
	private float graceSeconds = 0;
	private BaseActivity currentContext;
	private Activity currentActivity;

	public static synchronized AuthUtil getInstance() {
		if (instance == null) {
			instance = new AuthUtil();
		}
		return instance;
	}

	private void lockAndRequireAuthIfNeeded(Activity activity, boolean startActivity) {
		log.logVerbose("lockAndRequireAuthIfNeeded " + activity.getLocalClassName() + " startAuthActivity " + startActivity);

		boolean authed = AppState.getInstance().getAuthState().getValue();
		log.logVerbose("authed: " + authed);

		AppSettings settings = new AppSettings(activity);
		// With fingerprint auth disabled in settings, the app is forced into the authed state and
		// never locked here.
		if (!settings.isAuthFingerprint()) {
			log.logVerbose("auth not enabled. authed: " + authed);
			if (!authed) {
				log.logVerbose("force authed state to true since fingerprint auth is disabled");
				AppState.getInstance().setAuthState(true);
			}
			return;
		}

		// The checks run in order: keep-auth, then the grace period, and either one leaves an
		// authed app unlocked. Past them, an authed app is locked. returnToMain then takes
		// precedence over startActivity; with neither set, enforcing the lock is left to the
		// caller.
		if (authed && AppState.getInstance().isKeepAuth()) {
			log.logVerbose("authed && keepAuth set, do not lock");
			return;
		}

		if (authed && isWithinGracePeriod()) {
			log.logVerbose("authed && within grace period, do not lock");
			return;
		}


		if (authed) {
			// the grace period has elapsed, lock the app
			AppState.getInstance().setAuthState(false);
		}

		if (returnToMain) {
			log.logVerbose("returnToMain set");
			activity.finish();
		}
		else if (startActivity) {
			log.logVerbose("start auth activity");
			activity.startActivity(new Intent(activity, AuthActivity.class));
		} else {
			log.logVerbose("caller should handle enforcing lock state");
		}
	}

	public void stopAuth() {
		authHandler.authIfAvailable();
	}

	public boolean isAuthed() {
		return authHandler.isAuthAvailable();
	}

	/**
	 * Makes sure the context is the same.
	 * It is safe to call this regardless of context, because it just verifies the current cached context
	 */
	public void cancelAuthIfHolder(BaseActivity activity) {
		log.logVerbose("cancelAuthIfholder " + activity.getClass().getSimpleName());
		if (currentContext == null) {
			log.logVerbose("context still null");
			return;
		}

		// This is a reference comparison with the context last passed to reinitFromContext, so a
		// superseded activity cannot cancel auth started for a newer one.
		if (currentContext == activity) {
			log.logVerbose("context still same, cancel auth");
			authHandler.cancelAuth();
		} else {
			log.logVerbose("context no longer " + activity.getClass().getSimpleName());
		}
	}

	public AuthHandler getAuthHandler() {
		return authHandler;
	}

	public void resumeAuth() {
		AuthUtil.getInstance().stopAuth();
		AuthUtil.getInstance().initAuthAutomatically();
	}

	public void initAuthAutomatically() {
		log.logVerbose("initAuthAutomaticallyIfNeeded");
		Boolean authed = AppState.getInstance().getAuthState().getValue();
		if (authed) {
			log.logVerbose("Already authed / not locked");
			return;
		}
		// currentContext must already be set by reinitFromContext. Only the auto-init setting
		// decides whether auth starts.
		boolean initImmediately = currentContext.getSettings().isAuthInitAutomatically();
		boolean allowUnlockFromTray = currentContext.getSettings().isAuthScrambleLock();

		if (initImmediately) {
			authHandler.startAuth();
		}
	}

	public void initAuthWithCallback(Runnable callback) {
		Boolean authed = AppState.getInstance().getAuthState().getValue();
		if (authed) {
			AuthUtil.log.logError(new Exception("Already authed"));
			return;
		}
		authHandler.startAuthWithCallback(callback);
	}


	public void initAuth() {
		Boolean authed = AppState.getInstance().getAuthState().getValue();
		if (authed) {
			AuthUtil.log.logError(new Exception("Already authed"));
			return;
		}
		authHandler.initAuthFromIcon();
	}

	public void retryAuth() {
		Boolean authed = AppState.getInstance().getAuthState().getValue();
		if (authed) {
			AuthUtil.log.logError(new Exception("Already authed"));
			return;
		}
		authHandler.retryFingerprintAuth();
	}

	public void showAuthMessage(String reason) {
		authHandler.lockAuthWithMessage(reason);
	}

	public boolean isHandlerAuthed() {
		if (authHandler == null) {
			String ctxCls = "-";
			String state = "-";
			// Class and lifecycle names are read best-effort; any failure, such as a null context,
			// leaves "-" in the logged message.
			try {
				ctxCls = currentContext.getClass().getName();
				state = currentContext.getLifecycle().getCurrentState().name();
			} catch (Exception e) {

			}

			Boolean authed = AppState.getInstance().getAuthState().getValue();
			log.logError(new Exception("authHandler is null, activity " + ctxCls + " state " + state + " authed " + authed));

			return false;
		}
		// Reports whether fingerprint listening is active, which AuthFragment uses to pick its
		// hint; it does not report whether the user is authed.
		return authHandler.isFingerprintActive();
	}

	public boolean hasAuthHandler() {
		return (authHandler != null);
	}

	/**
	 * Returns true if activity should not be auto-locked
	 */
	public boolean isWithinGracePeriod() {
		Date uiLeftAt = AppState.getInstance().getUiLeftAt();
		if (uiLeftAt == null) {
			log.logVerbose("uiLeftAt is null");
			return false;
		}
		Date now = new Date();
		// For example, graceSeconds 2.5 gives 2500 ms, and a UI left 1800 ms ago gives delta 1800
		// < 2500, so it returns true. graceSeconds 0 gives 0, which is raised to 1000, so
		// returning within one second still counts. A null leave time counts as outside the
		// period.
		int graceMs = (int) (graceSeconds * 1000);
		long delta = ((now.getTime() - uiLeftAt.getTime()));
		if (graceMs < 1000) {
			graceMs = 1000;
		}
		log.logVerbose("uiLeftAt " + uiLeftAt + " delta " + delta + " graceMs " + graceMs);
		if (delta < graceMs) {
			log.logVerbose("delta is within grace period");
			return true;
		}
		log.logVerbose("Ui left at " + uiLeftAt + ", delta " + delta + " > " + graceMs);
		return false;
	}

	public void unlockWithoutPrompt() {
		// Marks the app locked, then starts auth only if the auto-init setting is on.
		AppState.getInstance().setAuthState(false);
		initAuthAutomatically();
	}

	public void requireAuth(Activity activity, boolean startActivity) {
		currentActivity = activity;
		lockAndRequireAuthIfNeeded(activity, startActivity);
		// Keep-auth is reset after the lock decision, so a keep-auth set by acceptAuth exempts
		// only this one check.
		AppState.getInstance().resetKeepAuth();
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (authHandler == null) {
			log.logError(new Exception("authHandler is null"));
			return;
		}
		authHandler.handleActivityResult(requestCode, resultCode, data);
	}

	public void reinitFromContext(BaseActivity activity) {
		currentContext = activity;
		log.logVerbose("Reinit from context " + activity);
		// A new handler is built whenever the activity differs from the one the current handler
		// holds, and the old handler's prompts are cancelled first. The same activity keeps its
		// existing handler and its state.
		if (authHandler == null || authHandler.getActivity() != activity) {
			if (authHandler != null) {
				authHandler.cancelAuth();
				authHandler = null;
			}
			authHandler = new AuthHandler(activity);
		} else {
			log.logVerbose("context unchanged");
		}
	}

	public void setGraceSeconds(float authGraceSeconds) {
		graceSeconds = authGraceSeconds;
	}

	public void setReturnToMain(boolean returnToMain) {
		this.returnToMain = returnToMain;
	}

	/**
	 * With keep-unlocked on, a forced keep-auth is set every time an activity stops.
	 */
	public void onActivityStopped(Activity activity) {
		boolean authed = AppState.getInstance().getAuthState().getValue();
		AppState.getInstance().setUiLeftActivity(activity);
		AppSettings appSettings = new AppSettings(activity);
		boolean isKeepUnlockedSettingSet = appSettings.isAuthKeepUnlocked();
		if (isKeepUnlockedSettingSet) {
			AppState.getInstance().setForceKeepAuth();
			return;
		}
	}
}
