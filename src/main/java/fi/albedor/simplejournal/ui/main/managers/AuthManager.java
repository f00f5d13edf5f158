package fi.albedor.simplejournal.ui.main.managers;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.OnLifecycleEvent;

import app.auth.AuthUtil;
import authstate.AppState;

import fi.albedor.simplejournal.ui.main.MainActivity;
import fi.albedor.simplejournal.ui.main.MainActivityAppendix;

/**
 * App lock on the main screen. The lock is shown in the content frame (ContentFrameManager), not
 * by AuthActivity, so this manager only decides the lock state on start and gates actions that
 * need the app unlocked.
 */
public class AuthManager extends MainActivityAppendix {

    public AuthManager(MainActivity activity) {
        super(activity);
    }

    /**
     * The auth handler is rebuilt for this activity, then the lock is applied when the grace
     * period since leaving the UI has passed. With the app lock off the state becomes unlocked.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        AuthUtil auth = AuthUtil.getInstance();
        auth.reinitFromContext(activity);
        auth.setGraceSeconds(getPreferences().getAuthGracePeriod());
        auth.setReturnToMain(false);
        auth.requireAuth(activity, false);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onResume() {
        AuthUtil.getInstance().resumeAuth();
    }

    public boolean isUnlocked() {
        return Boolean.TRUE.equals(AppState.getInstance().getAuthState().getValue());
    }

    public boolean isAuthenticated() {
        return isUnlocked();
    }

    public boolean isAllowed() {
        return isUnlocked();
    }

    /**
     * Runs the action at once when unlocked. Otherwise authentication starts and the action runs
     * after it succeeds. A null action only asks whether the app is unlocked.
     */
    public boolean runWhenUnlocked(Runnable action) {
        if (isUnlocked()) {
            if (action != null) {
                action.run();
            }
            return true;
        }
        if (action != null) {
            AuthUtil.getInstance().initAuthWithCallback(action);
        }
        return false;
    }

    public boolean runIfAllowed(Runnable action) {
        return runWhenUnlocked(action);
    }

    public void runAuthenticated(Runnable action) {
        runWhenUnlocked(action);
    }
}
