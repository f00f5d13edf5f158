/*
 * Owns the activity's MainViewModel and an EntryLoadCoordinator. At ON_CREATE it fetches the view
 * model, starts loading journals in the background and builds the loader; at ON_DESTROY it shuts
 * the loader down.
 */
package fi.albedor.simplejournal.ui.main.managers;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ViewModelProvider;

import fi.albedor.simplejournal.ui.main.MainActivity;
import fi.albedor.simplejournal.ui.main.MainActivityAppendix;

import app.journal.MainViewModel;

import app.loader.EntryLoadCoordinator;

public class ViewModelManager extends MainActivityAppendix {

    private MainViewModel viewModel;
    private EntryLoadCoordinator entryLoader;

    public ViewModelManager(MainActivity activity) {
        super(activity);
    }

    private void initEntryLoader() {
        logger.logVerbose("initEntryLoader()");

        entryLoader = new EntryLoadCoordinator(activity);
    }

    private void disposeEntryLoader() {
        entryLoader.shutdown();
    }

    @Override
    public MainViewModel getAppState() {
        return viewModel;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void onCreate() {
        logger.logVerbose("onCreate");
        initViewModel();

        getAppState().loadJournalsInBackground(getDatabaseHelper());

        initEntryLoader();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onDestroy() {
        logger.logVerbose("onDestroy");
        disposeEntryLoader();
    }

    public EntryLoadCoordinator getEntryLoader() {
        return entryLoader;
    }

    public void initViewModel() {
        // A ViewModelProvider scoped to the activity hands back the same instance when the
        // activity is recreated after a configuration change.
        viewModel = new ViewModelProvider(activity).get(MainViewModel.class);
    }

}
