/*
 * Activity that hosts the authentication fragment. onCreate reinitialises the shared AuthUtil,
 * puts AuthFragment into content_frame under the tag AUTH, and finishes once AppState's auth state
 * turns true. onStart reinitialises AuthUtil again, and onResume resumes auth and applies the
 * theme. Activity results are passed to AuthUtil's handler, with one delayed retry if the handler
 * is not ready yet.
 */
package fi.albedor.simplejournal.ui.auth;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;

import app.auth.AuthFragment;
import app.auth.AuthUtil;
import app.theme2.CustomThemer;
import app.ui.BaseActivity;
import authstate.AppState;
import logging.AppLogger;

import fi.albedor.simplejournal.R;

public class AuthActivity extends BaseActivity {

    private AppLogger log = new AppLogger(this);
    private AuthFragment authFragment;
    private CustomThemer authUtil;

    private void startAuthUtil() {
        authUtil = new CustomThemer(this);
        authUtil.themeContentScreen();
    }

    /**
     * After recreation the FragmentManager may already hold a restored fragment, so it is looked
     * up by the same AUTH tag used in showAuthFragment before a new one is made.
     */
    private AuthFragment getAuthFragment() {
        FragmentManager fm = getSupportFragmentManager();
        // Fragment recreation: Use old one if not destroyed
        if (authFragment == null) {
            // Reused existing fragment?
            authFragment = (AuthFragment) fm.findFragmentByTag("AUTH");
            if (authFragment == null) {
                log.logVerbose("Create new auth fragment");
                authFragment = new AuthFragment();
            } else {
                log.logVerbose("Found existing auth fragment");
            }
        }
        return authFragment;
    }

    private void showInitialScreen() {
        showAuthFragment();
    }

    private void initAuth() {
        log.logVerbose("initAuthUtil");
        AuthUtil.getInstance().reinitFromContext(this);
    }

    private void observeFinish() {
        // The observer is tied to this activity's lifecycle, so it only fires while the activity
        // is started and is dropped when it is destroyed.
        AppState.getInstance().getAuthState().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean finished) {
                if (finished) {
                    finish();
                }
            }
        });
    }

    private void showFragment(final Fragment fragment, final String tag) {
        log.logVerbose("showFragment() " + tag + " " + fragment);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // Replace removes whatever fragment is in content_frame. The runOnCommit callback logs the
        // fragment's lifecycle state once the commit has been applied.
        transaction.replace(R.id.content_frame, fragment, tag)
                .runOnCommit(new Runnable() {
                    @Override
                    public void run() {
                        log.logVerbose("runOnCommit: " + tag + " " + fragment + " " + fragment.getLifecycle().getCurrentState().name());
                    }
                })
                .commit();
    }

    public void showAuthFragment() {
        log.logVerbose("showAuthFragment()");
        showFragment(getAuthFragment(), "AUTH");
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        final AuthUtil util = AuthUtil.getInstance();

        // If no auth handler is registered yet, the result is retried once after 1000 ms on a
        // Handler bound to the current thread's looper. If it is still not ready, the result is
        // only logged and is lost.
        if (util.hasAuthHandler()) {
            util.onActivityResult(requestCode, resultCode, data);
        } else {
            log.logError(new Exception("not ready, delay and try again"));
            Runnable work = new Runnable() {
                @Override
                public void run() {
                    if (util.hasAuthHandler()) {
                        util.onActivityResult(requestCode, resultCode, data);
                    } else {
                        log.logError(new Exception("still not ready"));
                    }
                }
            };
            new Handler().postDelayed(work, 1000);
        }
        // The superclass gets the result at once, whether or not AuthUtil handled it or the retry
        // is still pending.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Back sends the whole task to the background instead of finishing, so the auth screen
        // cannot be dismissed with back.
        moveTaskToBack(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth);

        initAuth();
        showInitialScreen();
        observeFinish();
    }

    @Override
    public void onResume() {
        super.onResume();
        AuthUtil.getInstance().resumeAuth();
        // A new CustomThemer is created and applied on every resume.
        startAuthUtil();
    }

    @Override
    public void onStart() {
        super.onStart();

        // onCreate already called initAuth, so on first launch AuthUtil is reinitialised twice.
        initAuth();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
