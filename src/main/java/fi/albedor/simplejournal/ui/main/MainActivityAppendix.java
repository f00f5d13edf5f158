package fi.albedor.simplejournal.ui.main;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.LifecycleObserver;

import app.db.JournalDbHelper;
import app.journal.MainViewModel;
import app.main.managers.MainManagers;
import app.settings.AppSettings;
import logging.AppLogger;

import fi.albedor.simplejournal.db.model.Journal;

/**
 * Base of the main-screen managers: each is bound to one MainActivity and observes its
 * lifecycle. The getters reach the activity's view model, settings, database and other managers.
 */
public class MainActivityAppendix implements LifecycleObserver {

    public MainActivity activity;
    public AppLogger logger;

    public MainActivityAppendix(MainActivity activity) {
        this.activity = activity;
        this.logger = new AppLogger(getClass().getSimpleName());
    }

    public MainViewModel getAppState() {
        return activity.getAppState();
    }

    public AppSettings getPreferences() {
        return activity.getSettings();
    }

    public MainManagers getManagers() {
        return activity.getManagers();
    }

    public JournalDbHelper getDatabaseHelper() {
        return activity.getDatabaseHelper();
    }

    /**
     * The active journal; null stands for "All journals".
     */
    public Journal getJournal() {
        return getAppState().getActiveJournal().getValue();
    }

    public Journal getCurrentJournal() {
        return getJournal();
    }

    public ActionBar getActionBar() {
        return activity.getSupportActionBar();
    }

    public FragmentManager getFragmentManager() {
        return activity.getSupportFragmentManager();
    }
}
