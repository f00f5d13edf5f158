/*
 * Runs full Drive syncs against the replacement server that SyncTestSupport starts. Each test
 * prepares local journals and entries, calls runSync, then checks the status message posted to the
 * application's state receiver and the files stored on the server. The tests cover a plain push,
 * refusal without pro, an encrypted backup that needs the right passphrase, newer-version-wins
 * merging with deletions, and the thirty-day sweep. setUp builds a fresh support object for every
 * test. tearDown closes it, stopping the server and releasing the shared singletons so the next
 * test starts clean.
 */
package app.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.util.List;

import app.crypto2.DatedMessage;
import app.db.JournalDbHelper;
import app.drive.standin.DriveReplacementServer;
import app.keyring.KeyringStore;
import app.keystore.DriveBackupStore;
import app.keystore.EncryptionKeyInfo;
import app.keystore.MasterKeyStore;
import app.settings.AppSettings;
import app.signin.GoogleSignInStandIn;
import fi.albedor.simplejournal.db.model.Entry;
import fi.albedor.simplejournal.db.model.Journal;

/**
 * The shadows stand in for Google sign-in, so GoogleSignInStandIn.signIn decides which account the
 * sync sees.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {GoogleSignInStandIn.SignIn.class, GoogleSignInStandIn.Client.class,
        GoogleSignInStandIn.AuthUtil.class})
public class BackupSyncTaskTest {
    // One per test; close() in tearDown undoes the server, the system property and the singletons
    // it touches.
    private SyncTestSupport sync;
    private JournalDbHelper db;

    @Before
    public void setUp() throws Exception {
        sync = new SyncTestSupport();
        // The application's own helper, so rows saved here are the ones the sync reads and writes
        // back.
        db = sync.app().getDbHelper();
    }

    @After
    public void tearDown() throws Exception {
        sync.close();
    }

    // Creates a new journal for every entry, so each entry sits in a journal of its own; both are
    // saved before returning.
    private Entry newEntry(String journalName, String text) {
        Journal journal = new Journal();
        journal.setName(journalName);
        journal.save(db);
        Entry entry = new Entry();
        entry.setJournal(journal);
        entry.setText(text);
        entry.save(db);
        return entry;
    }

    // Returns the text of the latest DatedMessage, or null if none was posted; runSync idles the
    // main looper first, so a status posted there is visible here.
    private String lastStatus() {
        DatedMessage m = sync.app().getGenericStateReceiver().getState().getValue();
        return m == null ? null : m.getText();
    }

    @Test
    public void syncPushesJournalsAndEntriesToTheServer() throws Exception {
        sync.enableSync();
        newEntry("Travel", "Arrived in Oulu, snow everywhere");

        sync.runSync();

        assertEquals("Drive sync done", lastStatus());
        // One sync of plain data leaves exactly one file named with "data_" and one metadata.json.
        List<DriveReplacementServer.StoredFile> data = sync.files("data_");
        assertEquals(1, data.size());
        assertEquals(1, sync.files("metadata.json").size());
        assertEquals("backup", data.get(0).properties.get("label"));
        // Without a keyring the data file has no "encrypted" property and is plain gzipped JSON,
        // so the entry text and journal name appear after gunzip.
        assertFalse(data.get(0).properties.containsKey("encrypted"));
        String json = SyncTestSupport.gunzip(data.get(0).content);
        assertTrue(json, json.contains("Arrived in Oulu, snow everywhere"));
        assertTrue(json, json.contains("Travel"));
        // No ".lockfile" may remain on the server once the run ends.
        assertTrue("the drive lock is released", sync.files(".lockfile").isEmpty());
        assertNotNull(new AppSettings(sync.context).getStateLastDriveSyncSuccess());
    }

    @Test
    public void syncWithoutProIsRefused() throws Exception {
        // Signed in and sync enabled, but no pro cache is written, so only the pro check can stop
        // this run.
        GoogleSignInStandIn.signIn(SyncTestSupport.ACCOUNT);
        new AppSettings(sync.context).setDriveSyncEnabled(true);
        newEntry("Work", "not pro");

        sync.runSync();

        assertEquals("Drive sync failed: Drive sync not enabled", lastStatus());
        assertTrue(sync.server.getFiles(SyncTestSupport.ACCOUNT).isEmpty());
    }

    @Test
    public void encryptedBackupRestoresOnlyWithTheRightPassphrase() throws Exception {
        sync.enableSync();
        // set up encryption as DriveEncryptionDialogs.createBackupKey does
        EncryptionKeyInfo created = new MasterKeyStore(sync.context).createKeyring("correct horse");
        DriveBackupStore local = new DriveBackupStore(sync.context);
        local.put("drive-backup", created);
        local.save();
        KeyringStore remote = new KeyringStore(sync.context);
        remote.load();
        remote.put("drive-backup", created);
        remote.save();
        Entry entry = newEntry("Secret", "the hidden text");

        sync.runSync();

        assertEquals("Drive sync done", lastStatus());
        DriveReplacementServer.StoredFile data = sync.files("data_").get(0);
        // The data file records the key's uuid, and its raw bytes read as ISO-8859-1, one char per
        // byte, must not hold the plain text.
        assertEquals("true", data.properties.get("encrypted"));
        assertEquals(created.getUuid(), data.properties.get("key_uuid"));
        assertFalse(new String(data.content, StandardCharsets.ISO_8859_1).contains("hidden"));

        // a fresh install: no local data, no local key, no record of earlier syncs
        db.getEntryDao().delete(Entry.getAll(db, true));
        db.getJournalDao().delete(Journal.getAll(db, true));
        // With the master key and the local "drive-backup" record gone and the cache cleared, only
        // the server's encrypted data and keyring remain.
        new MasterKeyStore(sync.context).deleteMasterKey();
        local = new DriveBackupStore(sync.context);
        local.remove("drive-backup");
        local.save();
        sync.clearSyncCache();

        // without the key the sync refuses to touch the encrypted data
        sync.runSync();
        assertEquals("Drive sync failed: Drive data is encrypted, but no local key found.", lastStatus());

        // restore the key from Drive with the passphrase (DriveEncryptionDialogs.checkPassphrase)
        remote = new KeyringStore(sync.context);
        remote.load();
        EncryptionKeyInfo driveKey = remote.get("drive-backup");
        try {
            // A wrong passphrase must fail authenticated decryption with AEADBadTagException;
            // reaching the next line means it was accepted.
            new MasterKeyStore(sync.context).importMasterKey(driveKey, "wrong horse");
            throw new AssertionError("a wrong passphrase was accepted");
        } catch (javax.crypto.AEADBadTagException expected) {
        }
        new MasterKeyStore(sync.context).importMasterKey(driveKey, "correct horse");
        local = new DriveBackupStore(sync.context);
        // The imported key is recorded locally again under "drive-backup", so the next sync can
        // decrypt the data.
        local.put("drive-backup", driveKey);
        local.save();

        sync.runSync();

        assertEquals("Drive sync done", lastStatus());
        // The entry comes back under its old uuid, and its journal is found again by the journal
        // uuid it stores.
        Entry restored = Entry.getByUuid(db, entry.getUuid());
        assertNotNull(restored);
        assertEquals("the hidden text", restored.getText());
        assertEquals("Secret", Journal.getByUuid(db, restored.getJournalUuid()).getName());
    }

    @Test
    public void newerRemoteVersionWinsAndDeletionsTravel() throws Exception {
        sync.enableSync();
        Entry kept = newEntry("Notes", "first version");
        Entry removed = newEntry("Notes 2", "to be deleted elsewhere");
        sync.runSync();

        // "the other device": edit one entry and delete the other, and push that
        Entry keptBefore = Entry.getByUuid(db, kept.getUuid());
        Entry removedBefore = Entry.getByUuid(db, removed.getUuid());
        // The pause makes the edit's modification time strictly later than the snapshot's, so the
        // pushed copy counts as newer.
        Thread.sleep(5);
        kept.setText("second version");
        kept.save(db);
        removed.markAsDeleted(db);
        sync.runSync();

        // this device still has the old rows and has not seen that backup
        db.getEntryDao().update(keptBefore);
        db.getEntryDao().update(removedBefore);
        assertFalse(Entry.getByUuid(db, removed.getUuid()).isDeleted());
        // Without clearing the cache, the device would treat that backup as already applied and
        // skip it.
        sync.clearSyncCache();

        sync.runSync();

        assertEquals("second version", Entry.getByUuid(db, kept.getUuid()).getText());
        assertTrue(Entry.getByUuid(db, removed.getUuid()).isDeleted());

        // a local change newer than the remote copy is kept and pushed
        Entry local = Entry.getByUuid(db, kept.getUuid());
        Thread.sleep(5);
        local.setJournal(Journal.getByUuid(db, local.getJournalUuid()));
        local.setText("third version, local");
        local.save(db);
        sync.clearSyncCache();

        sync.runSync();

        assertEquals("third version, local", Entry.getByUuid(db, kept.getUuid()).getText());
        // Several data files may exist by now, so the one with the largest modifiedTime is the
        // latest push; with equal times, >= picks the later one in list order.
        DriveReplacementServer.StoredFile newest = null;
        for (DriveReplacementServer.StoredFile f : sync.files("data_")) {
            if (newest == null || f.modifiedTime >= newest.modifiedTime) newest = f;
        }
        assertTrue(SyncTestSupport.gunzip(newest.content).contains("third version, local"));
    }

    @Test
    public void unchangedBackupSurvivesTheThirtyDaySweep() throws Exception {
        sync.enableSync();
        Entry entry = newEntry("Quiet", "nothing new for a month");
        sync.runSync();
        // The name is kept to show that the sweep leaves the unchanged backup in place rather than
        // replacing it.
        String dataName = sync.files("data_").get(0).name;

        // Moves every server file 31 days into the past, beyond the thirty days the sweep looks
        // at.
        ageServerFiles(31);
        sync.runSync();

        assertEquals("Drive sync done", lastStatus());
        assertEquals(1, sync.files("metadata.json").size());
        assertEquals(dataName, sync.files("data_").get(0).name);

        // after a change the new backup replaces the month-old one
        entry.setJournal(Journal.getByUuid(db, entry.getJournalUuid()));
        entry.setText("something new");
        entry.save(db);
        // After a real change and a second aging, exactly one data file and one metadata.json
        // remain, and the data holds the new text.
        ageServerFiles(31);
        sync.runSync();

        List<DriveReplacementServer.StoredFile> data = sync.files("data_");
        assertEquals(1, data.size());
        assertTrue(SyncTestSupport.gunzip(data.get(0).content).contains("something new"));
        assertEquals(1, sync.files("metadata.json").size());
    }

    private void ageServerFiles(int days) {
        for (DriveReplacementServer.StoredFile f : sync.server.getFiles(SyncTestSupport.ACCOUNT)) {
            // Converts days to milliseconds in long arithmetic: 31 days is 31 × 86,400,000 =
            // 2,678,400,000 ms, more than an int can hold.
            f.modifiedTime -= days * 24L * 60 * 60 * 1000;
        }
    }
}
