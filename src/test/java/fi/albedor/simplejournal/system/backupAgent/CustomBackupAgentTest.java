package fi.albedor.simplejournal.system.backupAgent;

import static org.junit.Assert.assertEquals;

import android.app.backup.FullBackupDataOutput;
import android.preference.PreferenceManager;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


import app.db.JournalDbHelper;

import fi.albedor.simplejournal.db.model.Entry;

/**
 * The application's backup agent (android:backupAgent, full backup only): the app keeps Android's
 * cloud backup off, whatever the stored "security_allow_backup" preference says.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomBackupAgentTest {

    @After
    public void tearDown() throws Exception {
        fi.albedor.simplejournal.TestProcess.reset();
    }

    @Test
    public void fullBackupCarriesNothing() throws Exception {
        CustomBackupAgent agent = Robolectric.setupBackupAgent(CustomBackupAgent.class);
        Entry entry = new Entry();
        entry.setText("Dear diary");
        entry.save(OpenHelperManager.getHelper(agent, JournalDbHelper.class));
        PreferenceManager.getDefaultSharedPreferences(agent).edit().putBoolean("security_allow_backup", true).commit();

        // The size-measuring output the backup manager passes before a full backup.
        FullBackupDataOutput output = new FullBackupDataOutput(Long.MAX_VALUE);
        agent.onFullBackup(output);

        assertEquals(0, output.getSize());
    }
}
