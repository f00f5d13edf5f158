/*
 * Keeps the app state's pro status in step with ProStatusManager for the activity's lifetime. An
 * observer added on create and removed on destroy calls onProStatusChanged on each notification,
 * and ensureConnection is called on every resume. A changed status logs an analytics event and
 * invalidates the options menu so the menu items are evaluated again.
 */
package fi.albedor.simplejournal.ui.main.managers;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.OnLifecycleEvent;

import app.billing.ProStatusManager;
import app.log.EventLogger;
import logging.AppLogger;

import fi.albedor.simplejournal.ui.main.MainActivity;
import fi.albedor.simplejournal.ui.main.MainActivityAppendix;

import java.util.Observable;
import java.util.Observer;

public class ProManager extends MainActivityAppendix {

    private AppLogger logger = new AppLogger("ProManager");

    private Observer proStatusObserver;

    public ProManager(MainActivity activity) {
        super(activity);
    }

    /**
     * A null status records nothing. Otherwise the event fires on the first known value or on a
     * change, the status is stored, and the menu is invalidated when the value differs. Example:
     * previous null and new false logs "user_has_no_pro", stores false, and invalidates the menu
     * because null differs from false.
     */
    private void onProStatusChanged() {
        Boolean cachedHasPro = ProStatusManager.getInstance().hasProAccess();
        if (cachedHasPro == null) {
            logger.logVerbose("purchased status is null");
        } else {
            Boolean previousStatus = getAppState().getStatus();
            if (previousStatus == null || cachedHasPro != previousStatus) {
                EventLogger.logEvent(activity, cachedHasPro ? "user_has_pro" : "user_has_no_pro");
            }
            getAppState().setStatus(cachedHasPro);

            if (cachedHasPro != previousStatus) {
                logger.logVerbose("purchased status changed, invalidate menu");
                // Re-evaluate menu item visibility with the new status.
                activity.invalidateOptionsMenu();
            }

        }
    }

    private void observeProStatus() {
        proStatusObserver = new Observer() {
            @Override
            public void update(Observable observable, Object o) {
                onProStatusChanged();
            }
        };
        ProStatusManager.getInstance().addObserver(proStatusObserver);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void onCreate() {
        observeProStatus();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onDestroy() {
        // The null check leaves onDestroy without effect if no observer was added, and clearing
        // the field drops the reference.
        if (proStatusObserver != null) {
            ProStatusManager.getInstance().deleteObserver(proStatusObserver);
            proStatusObserver = null;
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onResume() {
        ProStatusManager.getInstance().ensureConnection();
    }
}
