/*
 * Chooses and runs one unlock method for a single BaseActivity and records success in AppState.
 * The constructor builds one FingerprintAuth, PasswordDialog, RecoveryManager and
 * DeviceCredentialAuth, each given this handler so it can call back into acceptAuth, showMessage
 * and similar methods. Entry points such as startAuth, initAuthFromIcon and retryFingerprintAuth
 * pick between fingerprint, custom password, device credential and a warning. acceptAuth closes
 * the prompts, marks the app authed with keep-auth, and runs the stored success callback once.
 * lockAuthWithMessage sets authState to 2, which stops initAuth from reopening the password
 * dialog, and then hands over to recovery.
 */
package app.auth;

import android.content.Intent;
import android.os.Handler;
import android.widget.Toast;

import app.config.AppConfig;
import app.crypto2.ErrorHandler;
import app.settings.AppSettings;
import app.ui.BaseActivity;
import authstate.AppState;
import logging.AppLogger;

/**
 * propagates auth state changes to the UI
 * holds the FingerprintAuth helper
 */
public class AuthHandler {
	private final BaseActivity activity;
	private final AppSettings authHelper;
	private AppLogger log = new AppLogger("AuthHandler");
	private Toast toast;
	/**
	 * Set from startAuthWithCallback and run once by acceptAuth. It is replaced on every initAuth
	 * and cleared by initAuthFromIcon, so only the latest request's callback can run.
	 */
	private Runnable pendingCallback;

	// only one instance of each of these auth methods per authhandler
	private FingerprintAuth fingerprintAuth = null;
	private PasswordDialog deviceCredentialAuth = null;
	private RecoveryManager recoveryManager = null;
	private DeviceCredentialAuth deviceCredentialHelper = null;

	boolean acceptedFlag = false;
	/**
	 * Only 0 (after acceptAuth) and 2 (after lockAuthWithMessage) are assigned here. initAuth
	 * checks for 2 before opening the password dialog.
	 */
	private int authState = 0;

	public AuthHandler(BaseActivity activity) {
		this.activity = activity;
		this.authHelper = activity.getSettings();
		fingerprintAuth = new FingerprintAuth(activity, this);
		deviceCredentialAuth = new PasswordDialog(activity, this);
		recoveryManager = new RecoveryManager(activity, this);
		deviceCredentialHelper = new DeviceCredentialAuth(activity, this);
	}

	/**
	 * Shows a user-visible warning that no auth methods are available
	 * and falls back to the device credential.
	 */
	private void showNoAuthMethods() {
		log.logVerbose("No auth methods available");
		log.logVerbose("Fallback enable device cred auth");
		Toast.makeText(activity, "Fingerprints not available and a password is not set. Using device credential as a fallback. Please review settings.", Toast.LENGTH_LONG).show();

		fallbackDeviceCredential();
	}

	/**
	 * 1. If fingerprint is available then start fp auth (with error handler for
	 * fallback).
	 * 2. If custom password set, prompt for custom password.
	 * 3. If device credential is set prompt for device credential.
	 * 4. No other auth methods available, warn the user.
	 */
	private void initAuth(Runnable runOnSuccess) {
		log.logVerbose("initAuth, state " + authState);

		// The callback is stored before the already-authed check, so a call made while authed
		// still leaves it pending until the next acceptAuth or clearCallback.
		pendingCallback = runOnSuccess;

		// Any open password dialog is closed first, so each attempt starts with at most one
		// prompt.
		deviceCredentialAuth.dismissDialog();

		Boolean authed = AppState.getInstance().getAuthState().getValue();
		if (authed) {
			log.logError(new Exception("Already authed"));
			if (AppConfig.timingLogEnabled) {
				ErrorHandler errorHandler = new ErrorHandler(activity);
				errorHandler.toast("already authed 2");
			}
			return;
		}


		// Without fingerprint, the fallbacks are tried in this order: custom password (skipped
		// while authState is 2, i.e. after lockAuthWithMessage), then device credential, then the
		// no-methods warning, which itself launches the device credential prompt.
		if (!fingerprintAuth.canAuthenticate()) {
			if (AppConfig.timingLogEnabled) {
				ErrorHandler errorHandler = new ErrorHandler(activity);
				errorHandler.toast("fp auth not available");
			}
			if (PasswordDialog.hasCustomPassword(activity)) {
				if (authState != 2)
					startFingerprintListening();
			} else if (DeviceCredentialAuth.isCredentialAvailable(activity)) {
				fallbackDeviceCredential();
			} else {
				showNoAuthMethods();
			}
			return;
		}

		// The failure action only shows a hint. With a device credential or custom password
		// configured, the toast ends "Tap lock icon to unlock."; otherwise it suggests locking and
		// unlocking the phone.
		initFingerprintAuth(new Runnable() {
			@Override
			public void run() {
				String hint = "Fingerprint auth failed, possibly due to too many failed attempts.";
				if (DeviceCredentialAuth.isCredentialAvailable(activity) || PasswordDialog.hasCustomPassword(activity))
					hint += " Tap lock icon to unlock.";
				else
					hint += " Lock & unlock your phone to fix this.";
				showMessage(hint);
			}
		});
	}

	/**
	 * This is called if the initial auth trial failed
	 * or if user clicks the auth icon.
	 */
	private void fallbackAuth() {
		// This order puts custom password and device credential before fingerprint, the reverse of
		// initAuth. If fingerprint is already listening or in an error state, nothing new starts;
		// a failed new attempt shows the rejection message.
		if (PasswordDialog.hasCustomPassword(activity)) {
			startFingerprintListening();
		} else if (DeviceCredentialAuth.isCredentialAvailable(activity)) {
			fallbackDeviceCredential();
		} else if (fingerprintAuth.canAuthenticate()) {
			if (fingerprintAuth.isActive()) {
				return;
			} else if (fingerprintAuth.isError()) {
				return;
			}

			showFingerprintHint();
			initFingerprintAuth(new Runnable() {
				@Override
				public void run() {
					showRejectionMessage("Fingerprint auth failed");
				}
			});
		} else {
			showNoAuthMethods();
		}
	}

	private void initFingerprintAuth(Runnable failureAction) {
		log.logVerbose("initFingerprintAuth" + (failureAction == null ? "" : " with runnable"));
		log.logVerbose("onscreen sensor: " + authHelper.isAuthOnscreenSensor());
		log.logVerbose("onscreen guess: " + authHelper.isStateFingerprintSensorTypeOnscreenGuess());
		// After the negation, showHelpMessages is true only when neither the onscreen-sensor
		// setting nor the onscreen guess is set. For example, setting false and guess true gives
		// false, so errors stay hidden.
		boolean showHelpMessages = authHelper.isAuthOnscreenSensor() || authHelper.isStateFingerprintSensorTypeOnscreenGuess();
		showHelpMessages = !showHelpMessages;
		log.logVerbose("showHelpMessages " + showHelpMessages);
		fingerprintAuth.setShowErrors(showHelpMessages);
		// The previous attempt's error and user-cancel flags are cleared before the new attempt
		// starts.
		fingerprintAuth.clearError();
		fingerprintAuth.clearUserCancelled();
		fingerprintAuth.setFailureAction(failureAction);
		fingerprintAuth.startIfAvailable();
	}

	private void showFingerprintHint() {
		log.logVerbose("showFingerprintHint");

		// The toast appears only when all of these hold: scramble-lock is on, the onscreen guess
		// is off, the user has not cancelled, the onscreen-sensor setting is off, and fingerprint
		// is not in an error state. The onscreen-sensor branch only logs.
		if (!authHelper.isAuthScrambleLock()) {
			log.logVerbose("auth fragment must be showing, and contains userhint");
			return;
		}

		if (authHelper.isStateFingerprintSensorTypeOnscreenGuess()) {
			log.logVerbose("type guess is true -> do not show");
			return;
		} else if (fingerprintAuth.isUserCancelled()) {
			log.logVerbose("isUserCancelled is true -> do not show");
			return;
		} else if (authHelper.isAuthOnscreenSensor()) {
			log.logVerbose("onscreenSensor setting true -> ?? to show or not to show ?? that is the question");
		} else {
			log.logVerbose("onscreenSensor setting false... show hint");
			if (fingerprintAuth.isError()) {
				log.logVerbose("fingerprint auth in error state, do not show hint");
				return;
			}
			log.logVerbose("show hint");
			showMessage("Unlock with a fingerprint");
		}
	}

	public void lockAuthWithMessage(String failureMessageTemplate) {
		// authState 2 blocks initAuth's password branch. The dialog and fingerprint listening are
		// both stopped before recovery starts, so neither competes with it.
		authState = 2;

		deviceCredentialAuth.dismissDialog();
		fingerprintAuth.cancelAuth();

		recoveryManager.startRecovery(failureMessageTemplate);
	}

	protected void showToast(String message) {
		// The previous toast is cancelled, so rapid messages replace each other instead of
		// queueing.
		if (toast != null) {
			toast.cancel();
		}
		toast = Toast.makeText(activity, message, Toast.LENGTH_SHORT);
		toast.show();
	}

	public void clearAuthState() {
		// Mirrors the fingerprint helper's active flag into AppState, which AuthFragment observes
		// to repaint its icon and hint.
		AppState.getInstance().setFingerprintAuthActive(isFingerprintActive());
	}

	public void acceptAuth() {
		log.logVerbose("acceptAuth");
		deviceCredentialAuth.dismissDialog();
		deviceCredentialAuth.resetFailures();
		if (toast != null)
			toast.cancel();

		if (fingerprintAuth.isActive()) {
			fingerprintAuth.cancelAuth();
		}

		// The auth state is set before the callback runs, so the callback sees the app as
		// unlocked. Keep-auth lets the next AuthUtil.requireAuth skip locking, and that call then
		// resets it.
		AppState.getInstance().setAuthState(true);
		AppState.getInstance().setKeepAuth();

		authState = 0;


		if (pendingCallback != null) {
			log.logVerbose("runOnSuccess not null, running");
			pendingCallback.run();
			// Cleared after running so a later acceptAuth does not repeat it.
			pendingCallback = null;
		}
	}

	public void startFingerprintListening() {
		// Opens the custom-password dialog; initAuth and fallbackAuth use this as their password
		// branch.
		deviceCredentialAuth.askPassword();
	}

	protected void stopFingerprintListening() {
		deviceCredentialAuth.askPassword();
	}

	public void authIfAvailable() {
		if (fingerprintAuth.canAuthenticate()) {
			return;
		}
		if (PasswordDialog.hasCustomPassword(activity)) {
			return;
		}
		DeviceCredentialAuth.isCredentialAvailable(activity);
	}

	public boolean isAuthAvailable() {
		// Returns false whenever the fingerprint setting is off, before any method is checked.
		// Otherwise it returns true if fingerprint reports availability, a custom password exists,
		// or the device-credential setting is on.
		if (!activity.getSettings().isAuthFingerprint()) {
			return false;
		}
		if (fingerprintAuth.isFingerprintAvailable()) {
			return true;
		}
		if (PasswordDialog.hasCustomPassword(activity)) {
			return true;
		}
		if (DeviceCredentialAuth.isCredentialAvailable(activity)) {
			return true;
		}
		return false;
	}

	public void cancelAuth() {
		log.logVerbose("cancelAuth");
		fingerprintAuth.cancelAuth();

		deviceCredentialAuth.close();
	}

	public void clearCallback() {
		this.pendingCallback = null;
	}

	public BaseActivity getActivity() {
		return activity;
	}

	public FingerprintAuth getFingerprintAuth() {
		return fingerprintAuth;
	}

	public void startAuth() {
		initAuth(null);
	}

	public void startAuthWithCallback(Runnable runOnSuccess) {
		initAuth(runOnSuccess);
	}

	public void initAuthFromIcon() {
		// Clearing the callback means an icon-triggered unlock never runs one left by an earlier
		// startAuthWithCallback.
		clearCallback();

		log.logVerbose("===> initAuthFromIcon");
		// There are three cases. If fingerprint is already listening, the onscreen guess is
		// cleared and a secondary method starts. If fingerprint is possible but idle, the hint is
		// shown and fingerprint starts, falling back on failure. If fingerprint is not possible,
		// fallbackAuth runs directly.
		if (fingerprintAuth.canAuthenticate() && fingerprintAuth.isActive()) {
			log.logVerbose("fingerprint auth is active, init secondary auth");
			setGuess(false);
			fallbackAuth();
			return;
		} else if (fingerprintAuth.canAuthenticate() && !fingerprintAuth.isActive()) {
			showFingerprintHint();
			initFingerprintAuth(new Runnable() {
				@Override
				public void run() {
					fallbackAuth();
				}
			});
			return;
		}

		fallbackAuth();
	}

	public void retryFingerprintAuth() {
		// The error must be cleared first, because fallbackAuth returns without starting
		// fingerprint while it is in an error state.
		fingerprintAuth.clearError();
		fallbackAuth();
	}

	public boolean isFingerprintActive() {
		return fingerprintAuth.isActive();
	}

	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		log.logVerbose("onActivityResult " + requestCode + " = " + resultCode);

		// Both helpers receive every result; DeviceCredentialAuth acts only on request code 1002.
		recoveryManager.onActivityResult(requestCode, resultCode, data);
		deviceCredentialHelper.handleResult(requestCode, resultCode, data);
	}

	public void setGuess(boolean b) {
		log.logVerbose("setGuess " + b);
		authHelper.setStateFingerprintSensorTypeOnscreenGuess(b);
	}

	protected void showMessage(String hint) {
		log.logVerbose("showMessage " + hint);
		Toast.makeText(activity, hint, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Shows the configured rejection message, or the given message if none is set.
	 */
	protected void showRejectionMessage(String message) {
		log.logVerbose("showRejectionMessage: " + message);

		String rejectionMessage = activity.getSettings().getAuthRejectionMessage();

		// A configured message replaces the given one unless it is null or empty. For example, a
		// setting of "Denied" turns "Fingerprint auth failed" into "Denied".
		if (rejectionMessage != null && !"".equals(rejectionMessage))
			message = rejectionMessage;

		final String actualMessage = message;

		// new Handler() binds to the calling thread's looper, so the toast is queued there and
		// shown after the current call returns rather than inside it.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				showToast(actualMessage);
			}
		}, 1);
	}

	public void fallbackDeviceCredential() {
		deviceCredentialHelper.startCredentialPrompt();
	}
}
