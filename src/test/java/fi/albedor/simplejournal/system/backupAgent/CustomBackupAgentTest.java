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

import java.lang.reflect.Field;

import app.db.JournalDbHelper;
import app.billing.ProStatusManager;
import authstate.AppState;

import fi.albedor.simplejournal.db.model.Entry;

/**
 * The application's backup agent (android:backupAgent, full backup only): the app keeps Android's
 * cloud backup off, whatever the stored "security_allow_backup" preference says.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomBackupAgentTest {

    @After
    public void tearDown() throws Exception {
        Field count = OpenHelperManager.class.getDeclaredField("instanceCount");
        count.setAccessible(true);
        for (int n = (int) count.get(null); n > 0; n--) {
            OpenHelperManager.releaseHelper();
        }
        AppState.instance = null;
        Field pro = ProStatusManager.class.getDeclaredField("instance");
        pro.setAccessible(true);
        pro.set(null, null);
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
