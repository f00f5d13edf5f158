/*
 * Simulates an app update by broadcasting MY_PACKAGE_REPLACED and checks the migrations its
 * receiver runs. setUp takes the test application and its database helper. packageReplaced sends
 * the broadcast and idles the main looper so the receiver runs before the assertions. The test
 * seeds a stored version of 150, a set FAB preference, and a journal and entry whose UUIDs were
 * cleared. It then checks the new and previous versions, the inverted FAB flag and the filled-in
 * UUIDs, and finally that a second broadcast leaves these values unchanged.
 */
package fi.albedor.simplejournal.system.updates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


import app.db.JournalDbHelper;
import app.settings.AppSettings;

import fi.albedor.simplejournal.db.model.Entry;
import fi.albedor.simplejournal.db.model.Journal;

/**
 * After an update the system sends MY_PACKAGE_REPLACED; the manifest's receiver runs the version
 * migrations once.
 */
@RunWith(RobolectricTestRunner.class)
public class PackageBroadcastReceiverTest {

    private Application app;
    private JournalDbHelper db;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // getHelper counts a use of the helper, which TestProcess.reset releases after the test.
        db = OpenHelperManager.getHelper(app, JournalDbHelper.class);
    }

    @After
    public void tearDown() throws Exception {
        fi.albedor.simplejournal.TestProcess.reset();
    }

    private void packageReplaced() {
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        // Robolectric hands broadcasts to receivers through the main looper, so without this idle
        // the receiver would not yet have run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void updateFromAnOldVersionMigratesOnce() throws Exception {
        AppSettings settings = new AppSettings(app);
        // A stored version below the running one makes the receiver treat this launch as an
        // upgrade from 150.
        settings.setStateCurrentVersion(150);
        settings.setMaterialFabReverse(true);
        // Data from before version 155 had no UUIDs.
        Journal journal = new Journal();
        journal.setName("Old journal");
        journal.save(db);
        // save gives the journal a UUID; clearing it and writing the row through the DAO leaves a
        // row like pre-UUID data.
        journal.setUuid(null);
        db.getJournalDao().update(journal);
        Entry entry = new Entry();
        entry.setText("Old entry");
        entry.save(db);
        entry.setUuid(null);
        db.getEntryDao().update(entry);
        // Confirms the null UUID really reached the database, so the later non-null check proves
        // the migration filled it in.
        assertNull(db.getEntryDao().queryForId(entry.get_id()).getUuid());

        packageReplaced();

        // After the migration the current version is the running one, 184, and the old value 150
        // is kept as the previous version.
        assertEquals(184, (int) settings.getStateCurrentVersion());
        assertEquals(150, (int) settings.getStatePreviousVersion());
        // The migration inverts the FAB preference, so the stored true becomes false.
        assertFalse(settings.isMaterialFabReverse());
        assertNotNull(db.getJournalDao().queryForId(journal.get_id()).getUuid());
        assertNotNull(db.getEntryDao().queryForId(entry.get_id()).getUuid());

        // A second broadcast finds the version current and changes nothing (the FAB setting is
        // inverted by the migration, so running it twice would flip it back).
        packageReplaced();
        // Both values match the first run, so the migration did not run a second time.
        assertFalse(settings.isMaterialFabReverse());
        assertEquals(150, (int) settings.getStatePreviousVersion());
    }
}
