/*
 * Ties the main screen to Drive sync. On create it observes the application's shared sync-status
 * LiveData and, after the first delivered status, reloads journals, drawer navigation and entries
 * whenever the status code is 1 or 2. On resume it starts sync unless the activity is being
 * recreated, and updateSyncNotification requests an immediate sync.
 */
package fi.albedor.simplejournal.ui.main.managers;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.Observer;
import androidx.lifecycle.OnLifecycleEvent;

import app.crypto2.DatedMessage;
import app.sync2.DriveSyncScheduler;
import app.sync2.SyncStarter;

import fi.albedor.simplejournal.JournalApplication;
import fi.albedor.simplejournal.db.model.Journal;
import fi.albedor.simplejournal.ui.main.MainActivity;
import fi.albedor.simplejournal.ui.main.MainActivityAppendix;
import fi.albedor.simplejournal.util.GenericStateReceiver;

import logging.AppLogger;

public class DriveSyncManager extends MainActivityAppendix {

    public DriveSyncManager(MainActivity activity) {
        super(activity);
    }

    private AppLogger log = new AppLogger("DriveSyncManager");

    /**
     * Starts true and is cleared by the first non-null status, so the value the LiveData already
     * held when observation began does not trigger a reload.
     */
    private boolean ignoreInitialStatus = true;
    private Observer<DatedMessage> syncStatusObserver = new Observer<DatedMessage>() {
        @Override
        public void onChanged(DatedMessage statusMessage) {
            if (statusMessage == null) {
                return;
            }

            // the first delivered status is skipped
            if (ignoreInitialStatus) {
                ignoreInitialStatus = false;
                return;
            }

            if (statusMessage.getCode() == 1
            || statusMessage.getCode() == 2) {
                notifyNewDataAvailable();
            }
        }
    };

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void onCreate() {
        log.logVerbose("initDriveSyncObserver");
        observeSyncStatus();
    }

    private void observeSyncStatus() {
        GenericStateReceiver receiver = ((JournalApplication) activity.getApplication()).getGenericStateReceiver();
        receiver.getState().removeObserver(syncStatusObserver);
        receiver.getState().observe(activity, syncStatusObserver);
    }

    /**
     * Compares the active journal before and after reloading; if one was active and none is
     * afterwards, selection is cleared through selectJournal(null). The drawer fragment must
     * exist, so DrawerManager must have run initDrawer.
     */
    public void notifyNewDataAvailable() {
        log.logVerbose("notifyNewDataAvailable");

        Journal currentJournal = (Journal) getAppState().getActiveJournal().getValue();
        getAppState().loadJournalsInBackground(getDatabaseHelper());
        getManagers().getDrawerManager().getDrawerFragment().refreshNavigation();
        Journal newJournal = (Journal) getAppState().getActiveJournal().getValue();

        if (currentJournal != null && newJournal == null) {
            getManagers().getJournalActionsManager().selectJournal(null);
        }

        getManagers().getViewModelManager().getEntryLoader().reload();

        log.logVerbose("notifyNewDataAvailable done");
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onResume() {
        // Skipped while the state persistence manager reports the activity is recreating.
        if (!getManagers().getStatePersistenceManager().recreating) {
            SyncStarter.onMainActivityStart(activity);
        }
    }

    /**
     * ContentFrameManager calls this on every updateUi; the false flag is passed to
     * requestImmediateSync unchanged.
     */
    protected void updateSyncNotification() {
        DriveSyncScheduler.requestImmediateSync(activity, false);
    }
}
