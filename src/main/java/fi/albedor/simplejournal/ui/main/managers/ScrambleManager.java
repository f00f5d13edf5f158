/*
 * On each resume, registers two observers against the activity: one on the app state's progress
 * value and one on its auth state. Each is removed before it is re-added, so repeated resumes keep
 * one registration apiece. Neither callback changes any state.
 */
package fi.albedor.simplejournal.ui.main.managers;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.Observer;
import androidx.lifecycle.OnLifecycleEvent;

import fi.albedor.simplejournal.ui.main.MainActivity;
import fi.albedor.simplejournal.ui.main.MainActivityAppendix;

public class ScrambleManager extends MainActivityAppendix {

    public ScrambleManager(MainActivity activity) {
        super(activity);
    }

    private void observeScrambleState() {
        getAppState().getProgress().removeObserver(stateObserver);
        getAppState().getProgress().observe(activity, stateObserver);
    }

    final Observer<Boolean> stateObserver = new Observer<Boolean>() {
        @Override
        public void onChanged(Boolean res) {
            new StringBuilder().append("Scramble state changed ").append(res);
        }
    };

    /**
     * The callback body is empty. While the activity is active, registering this observer keeps
     * the auth-state LiveData observed.
     */
    final Observer<Boolean> ignoreObserver = new Observer<Boolean>() {
        @Override
        public void onChanged(Boolean res) {
        }
    };

    private void observeSecondaryState() {
        getAppState().getAuthState().removeObserver(ignoreObserver);
        getAppState().getAuthState().observe(activity, ignoreObserver);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onResume() {
        observeScrambleState();

        observeSecondaryState();
    }

}
