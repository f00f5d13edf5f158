/*
 * Defers activity recreation to the next resume. requestRecreate sets a static state, and onResume
 * recreates the activity when that state is set. It also keeps the theme resource id passed to
 * applyTheme.
 */
package fi.albedor.simplejournal.ui.main.managers;

import android.content.res.Resources;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.OnLifecycleEvent;

import logging.AppLogger;

import fi.albedor.simplejournal.ui.main.MainActivity;
import fi.albedor.simplejournal.ui.main.MainActivityAppendix;

/**
 * Stores information about activity recreation.
 */
public class RefreshManager extends MainActivityAppendix {

    private int themeResId;
    private AppLogger logger = new AppLogger("RefreshManager");

    public RefreshManager(MainActivity activity) {
        super(activity);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void onCreate() {
        logger.logVerbose("settings");
    }

    /**
     * Static so the value outlives the activity instance: 0 idle, 1 requested, 2 recreating.
     * Example: requestRecreate sets 1, the next onResume sets 2 and recreates, and the new
     * instance's onResume sees 2 and resets to 0 instead of recreating again.
     */
    private static int recreateState = 0;

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void onPause() {
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onResume() {
        if (recreateState == 1) {
            // recreate called in earlier state
            recreateState = 2;
            recreateActivity();
        } else {
            recreateState = 0;
        }
    }

    public void requestRecreate() {
        recreateState = 1;
    }

    private void recreateActivity() {
        activity.recreate();
    }

    public void applyTheme(Resources.Theme theme, int resId, boolean first) {
        themeResId = resId;
    }

}
