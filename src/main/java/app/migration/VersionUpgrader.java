/*
 * Runs one-time settings and database migrations whenever the app version stored in AppSettings
 * differs from 184. upgrade checks that version, moves it into the previous-version slot and
 * stores 184 as current, then passes both values to migrate and records the version it updated to.
 * migrate applies each step whose threshold lies between the two versions: auth flags at 49, theme
 * and FAB settings at 153, and UUID backfill for journals and entries when coming from below 155.
 */
package app.migration;

import android.content.Context;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import fi.albedor.simplejournal.db.model.Entry;
import fi.albedor.simplejournal.db.model.Journal;

import java.sql.SQLException;

import app.db.JournalDbHelper;
import app.settings.AppSettings;
import app.theme2.DeviceUtils;
import logging.AppLogger;

public class VersionUpgrader {
    private final AppSettings settings;
    private Context context;
    private AppLogger logger = new AppLogger(this);

    public VersionUpgrader(Context context) {
        this.context = context;
        settings = new AppSettings(context);
    }

    private JournalDbHelper getDatabaseHelper() {
        return OpenHelperManager.getHelper(this.context, JournalDbHelper.class);
    }

    /**
     * Compares the stored current version with 184, e.g. a stored 150 gives true and a stored 184
     * gives false.
     */
    private boolean isUpgradeNeeded() {
        int prevVersion = settings.getStateCurrentVersion();
        String msg = "Updated from " + prevVersion + " to " + 184;
        boolean upgrade_needed = 184 != prevVersion;
        return upgrade_needed;
    }

    /**
     * Writes only when the stored version differs from 184, so a repeated call leaves the recorded
     * previous version untouched.
     */
    private void storeCurrentVersion() {
        int currentVer = settings.getStateCurrentVersion();
        int oldVersion = settings.getStatePreviousVersion();
        if (currentVer != 184) {
            settings.setStatePreviousVersion(currentVer);
            settings.setStateCurrentVersion(184);
        }
    }

    /**
     * The steps at 49 and 153 need from below and to at or above their threshold, e.g. 150 -> 184
     * runs the 153 step but not the 49 step.
     */
    private void migrate(int from, int to) {
        logger.logVerbose("updated: " + from +" -> " + to);

        if (from < 49 && to >= 49) {
            settings.setAuthWithDeviceCredential(false);
            settings.setAuthAllowRecovery(false);
        }
        if (from < 153 && to >= 153) {

            Boolean isDarkTheme = DeviceUtils.isDarkThemeActive(context);
            settings.setDarkThemeEnabled(isDarkTheme);
            logger.logVerbose("theme setting migrated");

            boolean reverse = settings.isMaterialFabReverse();
            // Inverts the stored value.
            settings.setMaterialFabReverse(!reverse);
            logger.logVerbose("reverse FAB setting migrated");
        }
        // Counts of journals and entries that were given UUIDs, added together below.
        int j = 0;
        int e = 0;
        if (from < 155) {
            JournalDbHelper helper = getDatabaseHelper();
            Dao<Journal, Integer> journalDao = helper.getJournalDao();
            // Journals and entries have separate catches, so a failure on journals still lets
            // entries be processed.
            try {
                j = Journal.generateUUIDs(journalDao);
            } catch (SQLException e1) {
                logger.logError(e1);
            }

            Dao<Entry, Integer> entryDao = helper.getEntryDao();
            try {
                e = Entry.generateUUIDs_if_missing(entryDao);
            } catch (SQLException e1) {
                logger.logError(e1);
            }
            // Releases the helper obtained through OpenHelperManager after both DAO passes.
            OpenHelperManager.releaseHelper();

            // Reported only when a record was changed, e.g. 2 journals and 0 entries gives a
            // report.
            if (j + e > 0) {
                Exception exception = new Exception("fixed " + j + " journals and " + e + " entries w/o uuid");
                logger.logError(exception);
            }
        }
    }

    public void upgrade(Context context) {
        if (!isUpgradeNeeded()) {
            return;
        }
        // Must run before the versions are read, since it moves the old current version into the
        // previous slot that migrate receives as from.
        storeCurrentVersion();

        int currentVersion = settings.getStateCurrentVersion();
        int previousVersion = settings.getStatePreviousVersion();
        migrate(previousVersion, currentVersion);
        settings.setStateUpdatedToVersion(currentVersion);
    }
}
