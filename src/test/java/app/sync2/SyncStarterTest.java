/*
 * Checks that resuming MainActivity leads to a run of the sync work, which uploads the stored
 * entry, and that the sync-now menu item leads to another run, which uploads the edited text. The
 * work runs off the test thread. Progress is therefore polled with SyncTestSupport.waitFor over
 * the unique work's states and the server's files, and only then are the status message and the
 * last-success date checked.
 */
package app.sync2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import androidx.work.WorkInfo;

import app.db.JournalDbHelper;
import app.settings.AppSettings;
import app.signin.GoogleSignInStandIn;
import app.sync.SyncTestSupport;
import fi.albedor.simplejournal.R;
import fi.albedor.simplejournal.db.model.Entry;
import fi.albedor.simplejournal.db.model.Journal;
import fi.albedor.simplejournal.ui.main.MainActivity;

/**
 * Auto-sync and "Sync now" from the main screen: resuming MainActivity schedules the sync worker
 * (SyncStarter), the menu item requests one at once, and each run lands on the Drive replacement.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {GoogleSignInStandIn.SignIn.class, GoogleSignInStandIn.Client.class,
        GoogleSignInStandIn.AuthUtil.class})
public class SyncStarterTest {
    private SyncTestSupport sync;

    @Before
    public void setUp() throws Exception {
        sync = new SyncTestSupport();
    }

    @After
    public void tearDown() throws Exception {
        sync.close();
    }

    // True only when the last listed state of the unique work "full-sync" is SUCCEEDED; an empty
    // list, any other state or a failed query gives false, so waitFor keeps polling.
    private boolean lastRunSucceeded() {
        try {
            List<WorkInfo.State> states = sync.syncWorkStates();
            return !states.isEmpty() && states.get(states.size() - 1) == WorkInfo.State.SUCCEEDED;
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void resumeAndSyncNowRunTheWorker() throws Exception {
        sync.enableSync();
        JournalDbHelper db = sync.app().getDbHelper();
        Journal journal = new Journal();
        journal.setName("Birds");
        journal.save(db);
        Entry entry = new Entry();
        entry.setJournal(journal);
        entry.setText("a waxwing on the rowan");
        entry.save(db);

        // setup drives the activity through resume, where the sync is scheduled.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        SyncTestSupport.waitFor(this::lastRunSucceeded, "the sync started on resume");
        SyncTestSupport.waitFor(() -> !sync.files("data_").isEmpty(), "the pushed data");
        assertTrue(SyncTestSupport.gunzip(sync.files("data_").get(0).content).contains("a waxwing on the rowan"));
        assertNotNull(new AppSettings(sync.context).getStateLastDriveSyncSuccess());

        // Edited after the first push, so the second upload can be told apart by its text.
        entry.setText("two waxwings");
        entry.save(db);
        MainActivity activity = controller.get();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_sync_now));
        // Scans every data file, since the earlier backup may still be on the server; an
        // unreadable file ends this poll with false instead of failing the test.
        SyncTestSupport.waitFor(() -> {
            for (app.drive.standin.DriveReplacementServer.StoredFile f : sync.files("data_")) {
                try {
                    if (SyncTestSupport.gunzip(f.content).contains("two waxwings")) return true;
                } catch (Exception e) {
                    return false;
                }
            }
            return false;
        }, "sync now");
        SyncTestSupport.waitFor(this::lastRunSucceeded, "the sync-now run");
        // Lets a status posted to the main thread arrive before it is read.
        ShadowLooper.idleMainLooper();
        assertEquals("Drive sync done", sync.app().getGenericStateReceiver().getState().getValue().getText());
    }
}
