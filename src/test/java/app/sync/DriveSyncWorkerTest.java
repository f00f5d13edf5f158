package app.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;

import androidx.work.WorkInfo;

import app.db.JournalDbHelper;
import app.signin.GoogleSignInStandIn;
import app.sync2.DriveSyncScheduler;
import fi.albedor.simplejournal.db.model.Entry;
import fi.albedor.simplejournal.db.model.Journal;

/**
 * Automatic sync: WorkManager runs DriveSyncWorker for the unique work DriveSyncScheduler
 * enqueues, and the worker syncs with the Drive replacement.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {GoogleSignInStandIn.SignIn.class, GoogleSignInStandIn.Client.class,
        GoogleSignInStandIn.AuthUtil.class})
public class DriveSyncWorkerTest {
    private SyncTestSupport sync;

    @Before
    public void setUp() throws Exception {
        sync = new SyncTestSupport();
    }

    @After
    public void tearDown() throws Exception {
        sync.close();
    }

    @Test
    public void requestedSyncRunsInTheWorker() throws Exception {
        sync.enableSync();
        JournalDbHelper db = sync.app().getDbHelper();
        Journal journal = new Journal();
        journal.setName("Garden");
        journal.save(db);
        Entry entry = new Entry();
        entry.setJournal(journal);
        entry.setText("planted tomatoes");
        entry.save(db);

        DriveSyncScheduler.requestImmediateSync(sync.context, false);

        SyncTestSupport.waitFor(() -> {
            try {
                return sync.syncWorkStates().equals(Collections.singletonList(WorkInfo.State.SUCCEEDED));
            } catch (Exception e) {
                return false;
            }
        }, "the sync worker");
        assertEquals(1, sync.files("data_").size());
        assertTrue(SyncTestSupport.gunzip(sync.files("data_").get(0).content).contains("planted tomatoes"));
    }
}
