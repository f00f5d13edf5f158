/*
 * Owns the ImportExportHelper, creating it on ON_CREATE, and routes export requests and activity
 * results to it. exportJournal first checks pro status, then builds ExportParams for either one
 * journal, identified by its uuid, or for every journal, and hands them to the helper.
 * handleActivityResult forwards results so the helper can finish flows it started through the
 * activity. Both methods need onCreate to have run.
 */
package fi.albedor.simplejournal.ui.main.managers;

import android.content.Intent;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.OnLifecycleEvent;

import fi.albedor.simplejournal.db.model.Journal;
import fi.albedor.simplejournal.importexport.ImportExportHelper;
import fi.albedor.simplejournal.ui.main.MainActivity;
import fi.albedor.simplejournal.ui.main.MainActivityAppendix;

import java.util.ArrayList;

import app.billing.ProStatusManager;

import logging.AppLogger;

public class ImportExportManager extends MainActivityAppendix {



    /**
     * Has its own tag, separate from the inherited logger.
     */
    private AppLogger importExportLogger = new AppLogger("ImportExportManager");

    private ImportExportHelper helper;


    public ImportExportManager(MainActivity mainActivity) {
        super(mainActivity);
    }

    private void createHelper() {
        helper = new ImportExportHelper(activity);

        helper.setCallback(new Runnable() {
            @Override
            public void run() {
                new StringBuilder().append("ieHelper state ").append(helper.getState());
            }
        });

        new StringBuilder().append("ieHelper state ").append(helper.getState());

    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void onCreate() {
        // Set up importer/exporter
        importExportLogger.logVerbose("initImportExportHelper");
        createHelper();
    }


    protected void exportJournal(Journal journal) {

        // Check pro
        if (!ProStatusManager.getInstance().requirePro(activity)) return;

        ImportExportHelper.ExportParams params = new ImportExportHelper.ExportParams();
        // A null journal means an export of every journal.
        if (journal != null) {
            // Export a single journal
            params.setMode(1);
            // The list always holds exactly one uuid in this branch.
            ArrayList<String> uuids = new ArrayList<>();
            uuids.add(journal.getUuid());
            params.setJournalUuids(uuids);
            new StringBuilder().append("Exporting: ").append(uuids);
        }
        else {
            // Export all
            params.setMode(0);
        }
        helper.export(params);
    }


    public void handleActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Passes every result through unfiltered, so the helper must pick out its own request
        // codes.
        helper.onActivityResult(requestCode, resultCode, resultData);
    }
}
