/*
 * Shows a lock icon and a hint text whose appearance follows the shared auth state in AppState,
 * and lets a tap or long press on either view start authentication through AuthUtil. onCreate
 * caches the host activity, and onCreateView inflates the layout and wires the listeners. onStart
 * subscribes two LiveData observers tied to this fragment's lifecycle, and onResume repaints the
 * icon, its tint and the hint. When AppConfig.timingLogEnabled is set, it also attaches a
 * java.util.Observer to the current fingerprint helper so hint diagnostics refresh, and onDestroy
 * detaches it.
 */
package app.auth;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.Observable;
import java.util.Observer;

import androidx.appcompat.app.AppCompatActivity;
import app.config.AppConfig;
import app.crypto2.ErrorHandler;
import app.settings.AppSettings;
import app.theme2.CustomThemer;
import authstate.AppState;
import fi.albedor.simplejournal.R;
import logging.AppLogger;

public class AuthFragment extends Fragment {

	private AppSettings authHelper;
	/**
	 * Set in onCreate, so it is null before then; it is used for settings reads and error toasts.
	 */
	private Activity activity;
	private AppLogger log = new AppLogger("AuthFragment");

	public AuthFragment() {
		// Required empty public constructor
		setHasOptionsMenu(true);
	}


	/**
	 * Both views get the theme's secondary text colour. getView() is dereferenced without a check,
	 * so this must only run once the view exists, as it does from onResume.
	 */
	private void tintAuthIcons() {
		View root = getView();
		ImageView fpIcon = (ImageView) root.findViewById(R.id.auth_fingerprint_icon);
		fpIcon.setColorFilter(CustomThemer.secondaryTextColor());
		TextView text = (TextView) root.findViewById(R.id.auth_hint_text);
		text.setTextColor(CustomThemer.secondaryTextColor());
	}

	/**
	 * Detaching only happens under timingLogEnabled, the same flag under which registerObservers
	 * attaches authObserver. Any exception from the getter chain, such as a null handler, is
	 * logged rather than thrown out of onDestroy.
	 */
	private void removeAuthObserver() {
		if (AppConfig.timingLogEnabled) {

			try {
				AuthUtil.getInstance().getAuthHandler().getFingerprintAuth().deleteObserver(authObserver);
			} catch (Exception e) {
				log.logError(e);
			}
		}
	}

	/**
	 * Each LiveData observer is removed before it is added, so repeated onStart calls keep a
	 * single subscription. Using this fragment as owner also pauses delivery while it is stopped.
	 * In timing-log mode, a missing handler or fingerprint helper shows a toast and skips
	 * attaching authObserver, which is likewise deleted and then added to avoid duplicates.
	 */
	private void registerObservers() {
		AppState appState = AppState.getInstance();

		appState.getAuthState().removeObserver(fingerprintStateListener);
		appState.getAuthState().observe(this, fingerprintStateListener);

		appState.getFingerprintAuthActive().removeObserver(authStateListener);
		appState.getFingerprintAuthActive().observe(this, authStateListener);

		if (AppConfig.timingLogEnabled) {
			if (AuthUtil.getInstance().getAuthHandler() == null) {
				ErrorHandler errorHandler = new ErrorHandler(activity);
				errorHandler.toast("auth handler is null x");
				return;
			}

			if (AuthUtil.getInstance().getAuthHandler().getFingerprintAuth() == null) {
				ErrorHandler errorHandler = new ErrorHandler(activity);
				errorHandler.toast("fp auth is null x");
				return;
			}
			AuthUtil.getInstance().getAuthHandler().getFingerprintAuth().deleteObserver(authObserver);
			AuthUtil.getInstance().getAuthHandler().getFingerprintAuth().addObserver(authObserver);
		}
	}

	/**
	 * Observes AppState's auth state and redraws the lock icon. getView() is null before
	 * onCreateView and after the view is destroyed, hence the check.
	 */
	final androidx.lifecycle.Observer<Boolean> fingerprintStateListener = new androidx.lifecycle.Observer<Boolean>() {
		@Override
		public void onChanged(Boolean aBoolean) {
			View v = getView();
			if (v != null) {
				updateLockIcon(v);
			}
		}
	};

	@Override
	public void onStart() {
		log.logVerbose("onStart");
		super.onStart();
		log.logVerbose("super.onStart done");


		// This runs on every start and re-reads AuthUtil's current handler, so a handler replaced
		// while the fragment was stopped gets authObserver attached again.
		registerObservers();

		log.logVerbose("onStart done");
	}


	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		log.logVerbose("onCreate");
		new StringBuilder().append("onCreate() ").append(this);
		super.onCreate(savedInstanceState);

		log.logVerbose("super.onCreate done");

		activity = getActivity();

		authHelper = new AppSettings(getActivity());

		log.logVerbose("onCreate done");
		AppCompatActivity mainActivity = (AppCompatActivity) getActivity();
	}

	/**
	 * Observes whether fingerprint auth is active. While the app is unlocked it ignores changes;
	 * otherwise it repaints both the icon and the hint. Unboxing authed throws if the auth-state
	 * LiveData has no value yet.
	 */
	final androidx.lifecycle.Observer<Boolean> authStateListener = new androidx.lifecycle.Observer<Boolean>() {
		@Override
		public void onChanged(Boolean aBoolean) {
			Boolean authed = AppState.getInstance().getAuthState().getValue();
			if (authed)
				return;

			View v = getView();
			if (v != null) {
				updateLockIcon(v);
				updateHintText();
			}
		}
	};

	/**
	 * shows the open or closed lock icon depending on the auth state
	 **/
	private void updateLockIcon(View rootView) {
		// Both LiveData values are unboxed, so each must already hold a value or this throws
		// NullPointerException. The icon depends only on authed: an open lock when true, a closed
		// lock when false, and it is always made visible.
		boolean authed = AppState.getInstance().getAuthState().getValue();
		boolean fpAuthActive = AppState.getInstance().getFingerprintAuthActive().getValue();

		ImageView fpIcon = (ImageView) rootView.findViewById(R.id.auth_fingerprint_icon);

		AppSettings settings = new AppSettings(activity);
		boolean onscreen = settings.isAuthOnscreenSensor();

		fpIcon.setImageResource(authed ? R.drawable.ic_lock_open_black_24dp : R.drawable.ic_lock_black_24dp);
		fpIcon.setVisibility(View.VISIBLE);
	}

	/**
	 * Fires when the fingerprint helper notifies its java.util.Observable observers, and refreshes
	 * only the hint text.
	 */
	final Observer authObserver = new Observer() {
		@Override
		public void update(Observable observable, Object o) {
			updateHintText();
		}
	};

	/**
	 * The hint starts as "Tap to unlock" and becomes "Unlock with a fingerprint" only when
	 * AuthUtil reports the fingerprint helper active. In timing-log mode diagnostics are appended,
	 * for example "Unlock with a fingerprint fp state X errorCode Y". An exception anywhere in the
	 * getter chain appends its message instead of aborting. Like tintAuthIcons, this needs a
	 * created view.
	 */
	private void updateHintText() {
		View root = getView();
		final TextView text = (TextView) root.findViewById(R.id.auth_hint_text);

		AuthUtil authUtil = AuthUtil.getInstance();

		String hint = "Tap to unlock";
		if (authUtil == null) {
			if (AppConfig.timingLogEnabled) {
				hint += " (authUtil is null)";
			}
			log.logError(new Exception("authUtil is null"));
		} else if (authUtil.isHandlerAuthed())
			hint = "Unlock with a fingerprint";

		if (AppConfig.timingLogEnabled) {

			try {
				if (authUtil.getAuthHandler() == null)
					hint += " authHandler is null";
				else {
					hint += " fp state " + authUtil.getAuthHandler().getFingerprintAuth().getState();
					hint += " errorCode " + authUtil.getAuthHandler().getFingerprintAuth().getHandler().getErrorCode();
					if (authUtil.getAuthHandler().getFingerprintAuth().getHandler().getErrorString() != null)
						hint += " errorStr " + authUtil.getAuthHandler().getFingerprintAuth().getHandler().getErrorString().toString();
				}
			} catch (Exception e) {
				hint += e.getMessage();
			}
		}

		// show the hint if there is one
		if (hint != null) {
			text.setText(hint);
			text.setVisibility(View.VISIBLE);
		} else {
			text.setVisibility(View.GONE);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_auth, container, false);

		final ImageView fpIcon = (ImageView) view.findViewById(R.id.auth_fingerprint_icon);

		// getView() is still null at this point, so updateLockIcon is given the freshly inflated
		// view directly.
		updateLockIcon(view);

		// Both tap and long press call AuthUtil.initAuth, which ignores the request when already
		// authed and otherwise goes to AuthHandler.initAuthFromIcon. Returning true from the
		// long-click handler consumes the event, so the click does not fire as well.
		View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				boolean authedAlready = AppState.getInstance().getAuthState().getValue();
				AuthUtil.getInstance().initAuth();
			}
		};

		View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				AuthUtil.getInstance().initAuth();
				return true;
			}
		};
		fpIcon.setClickable(true);

		View[] targets = {fpIcon, view.findViewById(R.id.auth_hint_text)};
		for (View target : targets) {
			target.setOnClickListener(onClickListener);
			target.setOnLongClickListener(onLongClickListener);
		}

		return view;
	}

	@Override
	public void onDestroy() {
		new StringBuilder().append("onDestroy() ").append(this);
		// Detaches before destruction so the fingerprint helper, held through the AuthUtil
		// singleton, stops calling updateHintText on a fragment whose view is gone.
		removeAuthObserver();
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		// By onResume the view from onCreateView exists, so all three refreshes can dereference
		// getView().
		updateLockIcon(getView());

		tintAuthIcons();

		updateHintText();
	}
}
