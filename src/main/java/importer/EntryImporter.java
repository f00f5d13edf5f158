package importer;

import android.content.Context;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import app.ui.BaseActivity;
import backup2.JournalRestorer;
import callback.RestoreCallback;
import fi.albedor.simplejournal.db.model.Entry;

import java.sql.SQLException;
import java.util.List;

/**
 * Saves a list of entries read from a legacy export into the local database. Entries that are
 * already there are skipped; they are not linked to journals (legacy files have none).
 */
public class EntryImporter {
    private final Context context;
    private final RestoreCallback restoreCallback;

    public EntryImporter(Context context, RestoreCallback restoreCallback) {
        this.context = context;
        this.restoreCallback = restoreCallback;
    }

    public void importEntries(List<Entry> entries, List<String> errors) throws SQLException {
        JournalRestorer restorer = new JournalRestorer(context, BaseActivity.databaseHelperFrom(context));
        try {
            restorer.restoreEntriesUnlinked(entries, errors);
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }
}
