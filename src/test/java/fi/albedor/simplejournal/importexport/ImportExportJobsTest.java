/*
 * Runs the export and import jobs end to end under Robolectric. sampleData() writes two journals,
 * three entries and one image file. launch() opens MainActivity, and export() or importDocument()
 * click through the same dialogs, document pickers and confirmations a user would. PickedDocuments
 * serves the picked files from the TemporaryFolder, and runStartedService hands the intent the
 * activity started to ServiceRun, which runs it on the test thread. Results are read from the
 * written file, toasts, notifications 100 and 101, and Snapshot, which flattens the database and
 * image bytes so a whole round trip compares with one assertEquals. setUp and tearDown rebuild the
 * process-wide lifecycle, pro-status and database-helper state that Robolectric keeps between
 * tests.
 */
package fi.albedor.simplejournal.importexport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import androidkeystore.InMemoryAndroidKeyStore;
import app.billing.ProStatusManager;
import app.crypto.EncryptedStreams;
import app.crypto2.GsonFactory2;
import app.db.JournalDbHelper;
import app.imagecache.ImageFiles;
import app.keystore.ExportKeyDialog;
import app.settings.AppSettings;
import app.ui.BaseActivity;
import authstate.AppState;
import backup3.Backup;
import fi.albedor.simplejournal.R;
import fi.albedor.simplejournal.db.model.Entry;
import fi.albedor.simplejournal.db.model.EntryImage;
import fi.albedor.simplejournal.db.model.EntrySpan;
import fi.albedor.simplejournal.db.model.Image;
import fi.albedor.simplejournal.db.model.Journal;
import fi.albedor.simplejournal.importexport.intent.ImportExportIntentService;
import fi.albedor.simplejournal.importexport.intent.ServiceRun;
import fi.albedor.simplejournal.ui.main.MainActivity;

/**
 * The export (activity result 274) and import (275) jobs of the main screen, run from
 * MainActivity through ImportExportManager/ImportExportHelper and the ImportExportIntentService,
 * with the picked documents supplied as the activity results.
 */
@RunWith(RobolectricTestRunner.class)
public class ImportExportJobsTest {

    /**
     * A new folder per test; exports are written into it and PickedDocuments serves picked
     * documents from it by name.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Context app;
    /**
     * The helper for this test's database; sampleData, snapshot and clearDatabaseAndImages all go
     * through it.
     */
    private JournalDbHelper db;
    private MainActivity activity;
    /**
     * Kept so tearDown can pause, stop and destroy the activity; it stays null in tests that never
     * call launch.
     */
    private ActivityController<MainActivity> controller;

    /**
     * Arbitrary bytes for the sample image file; nothing decodes them, and the tests only compare
     * them byte for byte after export and import.
     */
    private static final byte[] PHOTO = "not really a jpeg, but bytes all the same".getBytes(StandardCharsets.UTF_8);

    @Before
    public void setUp() throws Exception {
        // Installed before anything touches keys, because the export-key dialog and the encrypted
        // export and import need a keystore.
        InMemoryAndroidKeyStore.install();
        app = RuntimeEnvironment.getApplication();
        // Opened through BaseActivity the way screens get it; tearDown clears OpenHelperManager
        // afterwards so this helper is not reused by the next test.
        db = BaseActivity.databaseHelperFrom(app);
        // Ties picked-document URIs to this test's folder; importDocument copies a file in first
        // when it lives elsewhere.
        PickedDocuments.register(tmp.getRoot());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Android creates the manifest's providers at process start; Robolectric does not, and its
        // tests share one process, so the process lifecycle is attached to this test's application.
        Field dispatcherInitialized = Class.forName("androidx.lifecycle.LifecycleDispatcher").getDeclaredField("sInitialized");
        dispatcherInitialized.setAccessible(true);
        ((AtomicBoolean) dispatcherInitialized.get(null)).set(false);
        Object process = ProcessLifecycleOwner.get();
        // Returns the shared ProcessLifecycleOwner to the state of a fresh process: no started or
        // resumed activities, with pause and stop already sent.
        for (String[] field : new String[][] {{"mStartedCounter", "0"}, {"mResumedCounter", "0"}, {"mPauseSent", "true"}, {"mStopSent", "true"}}) {
            Field f = ProcessLifecycleOwner.class.getDeclaredField(field[0]);
            f.setAccessible(true);
            // Each pair holds a field name and its value as text; the field's declared type
            // decides between setInt and setBoolean.
            if (f.getType() == int.class) f.setInt(process, Integer.parseInt(field[1]));
            else f.setBoolean(process, Boolean.parseBoolean(field[1]));
        }
        // Creating the initializer provider runs its onCreate, which attaches the lifecycle
        // dispatcher and process owner to the current application as a real process start would.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class, "fi.albedor.simplejournal.lifecycle-process");
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) {
            // Takes the activity all the way to destroyed, so its dialogs and observers end with
            // the test.
            controller.pause().stop().destroy();
        }
        // Process-wide singletons outlive the test's application; the next test starts a new one.
        AppState.instance = null;
        // ProStatusManager keeps its instance in a private static field, so reflection clears it
        // and the next test builds a new manager against its own settings.
        Field pro = ProStatusManager.class.getDeclaredField("instance");
        pro.setAccessible(true);
        pro.set(null, null);
        // OpenHelperManager keeps one helper per process; the next test has a new database.
        Field helper = OpenHelperManager.class.getDeclaredField("helper");
        helper.setAccessible(true);
        helper.set(null, null);
        // With helper null and instanceCount zero, the next getHelper call creates a new helper
        // instead of returning the previous test's one.
        Field count = OpenHelperManager.class.getDeclaredField("instanceCount");
        count.setAccessible(true);
        count.setInt(null, 0);
    }

    // ---- jobs ----

    @Test
    public void exportAllJournalsWritesDataImagesAndViewer() throws Exception {
        setPro();
        sampleData();
        launch();

        // A null journal exports every journal, and spinner position 0 writes a plain zip; the
        // returned file is the one the create-document picker was answered with.
        File out = export(null, 0);

        Map<String, byte[]> zip = unzip(new FileInputStream(out));
        // The suggested name carries the date as eight digits, an underscore, then the time as six
        // digits.
        assertTrue(out.getName().matches("journal_export_\\d{8}_\\d{6}\\.zip"));
        Backup backup = Backup.deserialize(new String(zip.get("data.json"), StandardCharsets.UTF_8));
        // All three sample entries are expected in data.json; journals need only reach the two
        // sampleData adds, because the database can hold others as well.
        assertEquals(3, backup.getData().getEntries().size());
        assertTrue(backup.getData().getJournals().size() >= 2);
        // Image files are stored under images/ by file name, and the bytes must equal PHOTO
        // exactly.
        assertArrayEquals(PHOTO, zip.get("images/photo1.jpg"));
        String viewer = new String(zip.get("viewer.html"), StandardCharsets.UTF_8);
        assertTrue(viewer.startsWith("<!DOCTYPE html>"));
        // viewer.html embeds the exported data as a script constant, so an entry's text appears in
        // the page itself.
        assertTrue(viewer.contains("const DATA = "));
        assertTrue(viewer.contains("Shipped the release"));

        assertEquals("export done", ShadowToast.getTextOfLatestToast());
        // The export reports on notification id 100, while every import test reads id 101.
        Notification n = shadowOf(notifications()).getNotification(100);
        assertEquals("Export done", n.extras.getString(Notification.EXTRA_TITLE));
        assertNotNull(new AppSettings(app).getStateLastExportSuccess());
    }

    @Test
    public void exportOneJournalFromTheManageDialog() throws Exception {
        setPro();
        Journal[] journals = sampleData();
        launch();

        // Opens the manage dialog of the second journal, Home; its export button starts an export
        // of that journal alone.
        activity.getManagers().getJournalActionsManager().showJournalSettings(journals[1]);
        ShadowLooper.idleMainLooper();
        AlertDialog manage = ShadowAlertDialog.getLatestAlertDialog();
        Button exportButton = manage.findViewById(R.id.manage_action_export_single_journal);
        assertEquals("Export Home", exportButton.getText().toString());
        exportButton.performClick();
        // The button has already opened the export dialog, so the flow continues in finishExport
        // rather than export().
        File out = finishExport(0);

        Map<String, byte[]> zip = unzip(new FileInputStream(out));
        Backup backup = Backup.deserialize(new String(zip.get("data.json"), StandardCharsets.UTF_8));
        assertEquals(1, backup.getData().getJournals().size());
        assertEquals("Home", backup.getData().getJournals().get(0).getName());
        assertEquals(1, backup.getData().getEntries().size());
        assertEquals("Garden: tomatoes planted", backup.getData().getEntries().get(0).getText());
        // only the images the exported entries show go along
        assertEquals(0, backup.getData().getImages().size());
        assertNull(zip.get("images/photo1.jpg"));
    }

    @Test
    public void exportKeyEncryptedExportRoundTripsIntoAnEmptyDatabase() throws Exception {
        setPro();
        sampleData();
        launch();
        // Encryption choice 1 is refused until an export key is configured, as the
        // encryptionChoice test shows, so the key is set first.
        setExportKeyThroughItsDialog();
        // Taken before exporting so that the import into an emptied database has to reproduce it
        // exactly.
        Snapshot before = snapshot();

        File out = export(null, 1);

        assertTrue(out.getName().endsWith(".encrypted"));
        byte[] bytes = Files.readAllBytes(out.toPath());
        // The encrypted file begins with a text header line; everything before the first newline
        // is parsed as metadata.
        String header = new String(bytes, 0, indexOf(bytes, (byte) '\n'), StandardCharsets.US_ASCII);
        // An export-key file reports state 2, while the password-encrypted file in the next test
        // reports 1.
        assertEquals(2, EncryptedStreams.Metadata.parse(header).getState());
        // ISO-8859-1 maps each byte to one char, so the whole file can be searched as text:
        // neither the entry text nor the inner zip's file name may appear.
        String all = new String(bytes, StandardCharsets.ISO_8859_1);
        assertFalse(all.contains("Shipped the release"));
        assertFalse(all.contains("data.json"));

        clearDatabaseAndImages();
        importDocument(out, null);

        // showedToast searches every toast of the test, so the export-key notice still counts
        // though "import done" came last.
        assertTrue(ShadowToast.showedToast("encrypted with export key"));
        assertEquals("import done", ShadowToast.getTextOfLatestToast());
        assertEquals(before, snapshot());
    }

    @Test
    public void plainZipExportRoundTripsWithStylesAndImages() throws Exception {
        setPro();
        sampleData();
        launch();
        Snapshot before = snapshot();
        File out = export(null, 0);

        clearDatabaseAndImages();
        // A null password leaves the confirmation's password field empty.
        importDocument(out, null);

        assertEquals(before, snapshot());
        Notification n = shadowOf(notifications()).getNotification(101);
        assertEquals("Import done", n.extras.getString(Notification.EXTRA_TITLE));
        // The image file was deleted before the import, so the one image is restored from the zip
        // and counted in the text.
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("1 images restored"));
    }

    @Test
    public void passwordEncryptedFileImportsWithTheRightPasswordOnly() throws Exception {
        setPro();
        sampleData();
        launch();
        Snapshot before = snapshot();
        // The export dialog offers no password; the service takes one as its "password" extra.
        File out = tmp.newFile("journal_export_pw.encrypted");
        // The intent is built by hand with the extras the service reads plus a password;
        // ServiceRun.handle runs it on this thread, so the file is complete when the call returns.
        Intent intent = new Intent(app, ImportExportIntentService.class)
                .putExtra("operation_type", 1)
                .putExtra("password", "correct horse")
                .putExtra("uri", Uri.fromFile(out).toString())
                .putExtra("viewer", ImportExportIntentService.UNSET_VALUE)
                .putExtra("exportParams", new ImportExportHelper.ExportParams());
        ServiceRun.handle(intent);
        ShadowLooper.idleMainLooper();
        // The header line is the text before the first newline; password encryption reports state
        // 1 there.
        String header = new String(Files.readAllBytes(out.toPath())).split("\n")[0];
        assertEquals(1, EncryptedStreams.Metadata.parse(header).getState());

        clearDatabaseAndImages();
        // A wrong password must fail the whole job: a failure toast and notification, and no entry
        // written.
        importDocument(out, "wrong horse");
        assertEquals("import failed", ShadowToast.getTextOfLatestToast());
        Notification failed = shadowOf(notifications()).getNotification(101);
        assertEquals("Import failed", failed.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(failed.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("Import failed: "));
        assertEquals(0, Entry.getAll(db, true).size());

        // The same file then imports with the right password, so the failed attempt left nothing
        // that blocks a retry.
        importDocument(out, "correct horse");
        assertEquals("import done", ShadowToast.getTextOfLatestToast());
        assertEquals(before, snapshot());
    }

    @Test
    public void plainJsonImportAddsJournalsAndEntries() throws Exception {
        setPro();
        sampleData();
        launch();
        Snapshot before = snapshot();
        File zipFile = export(null, 0);
        File json = tmp.newFile("data.json");
        // data.json is taken out of a zip export and written as a file of its own, so the import
        // sees a bare JSON document.
        Files.write(json.toPath(), unzip(new FileInputStream(zipFile)).get("data.json"));

        clearDatabaseAndImages();
        importDocument(json, null);

        assertEquals("import done", ShadowToast.getTextOfLatestToast());
        Snapshot after = snapshot();
        // Images are left out of the comparison, since the bare JSON carries no image file bytes.
        assertEquals(before.journals, after.journals);
        assertEquals(before.entries, after.entries);
    }

    @Test
    public void legacyJsonListOfEntriesImportsThroughTheOldFormatImporter() throws Exception {
        launch();
        File json = tmp.newFile("old_backup.json");
        // A JSON array of entries with only text and created_at, with no header line or journals;
        // the notification text below shows the old-format importer handled it.
        Files.write(json.toPath(), ("[{\"text\":\"From the old app\",\"created_at\":\"2015-03-01T10:00:00.000+0000\"},"
                + "{\"text\":\"Second old one\",\"created_at\":\"2015-03-02T10:00:00.000+0000\"}]").getBytes(StandardCharsets.UTF_8));

        importDocument(json, null);

        assertEquals("import done", ShadowToast.getTextOfLatestToast());
        List<String> texts = new ArrayList<>();
        // Containment is checked rather than an exact list, so entries that exist apart from these
        // two do not matter.
        for (Entry e : Entry.getAll(db, false)) texts.add(e.getText());
        assertTrue(texts.toString(), texts.contains("From the old app"));
        assertTrue(texts.toString(), texts.contains("Second old one"));
        String message = shadowOf(notifications()).getNotification(101).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        assertTrue(message, message.contains("Old format import done!"));
    }

    // ---- rules and error paths ----

    @Test
    public void encryptionChoiceNeedsAConfiguredExportKey() throws Exception {
        setPro();
        sampleData();
        launch();

        activity.getManagers().getJournalActionsManager().exportJournal(null);
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((Spinner) dialog.findViewById(R.id.export_pre_spinner_enc)).setSelection(1);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals("Use \"Manage export key\" to setup encryption", ShadowToast.getTextOfLatestToast());
        // The dialog stays open and no create-document picker starts, so nothing is written.
        assertTrue(dialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void emptyFileIsRefusedBeforeAnythingStarts() throws Exception {
        launch();
        File empty = tmp.newFile("journal_export_empty.zip");

        // importFile starts the open-document picker at once; the test needs no sample data or pro
        // status.
        new ImportExportHelper(activity).importFile();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(275, pick.requestCode);
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(PickedDocuments.uriOf(empty.getName())));
        ShadowLooper.idleMainLooper();

        // The empty file is refused while the picker result is handled, so no service intent is
        // started at all.
        assertEquals("Error reading file 0x5", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void zipWithoutDataFileFailsAndChangesNothing() throws Exception {
        launch();
        File zip = tmp.newFile("journal_export_nodata.zip");
        // A valid zip whose only file is notes.txt, so the archive opens but holds no data.json.
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
            z.putNextEntry(new ZipEntry("notes.txt"));
            z.write("hello".getBytes(StandardCharsets.UTF_8));
            z.closeEntry();
        }
        // Counted before the import, so the check after it shows the failed import added nothing.
        int entriesBefore = Entry.getAll(db, true).size();

        importDocument(zip, null);

        assertEquals("import failed", ShadowToast.getTextOfLatestToast());
        String message = shadowOf(notifications()).getNotification(101).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        assertEquals("Import failed: Data file was not found inside backup", message);
        assertEquals(entriesBefore, Entry.getAll(db, true).size());
    }

    @Test
    public void backupFromANewerAppVersionIsRefused() throws Exception {
        launch();
        File json = tmp.newFile("newer.json");
        // The first line is a header with a version field and the second line carries empty data;
        // only the header makes this file differ from a normal backup.
        Files.write(json.toPath(), "{\"version\":6,\"createdAt\":\"2030-01-01T00:00:00.000+0000\"}\n{\"entries\":[],\"journals\":[],\"images\":[]}"
                .getBytes(StandardCharsets.UTF_8));

        importDocument(json, null);

        assertEquals("import failed", ShadowToast.getTextOfLatestToast());
        String message = shadowOf(notifications()).getNotification(101).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        assertEquals("Import failed: Invalid file format", message);
    }

    @Test
    public void importingTheSameExportTwiceSkipsWhatIsThere() throws Exception {
        setPro();
        sampleData();
        launch();
        Snapshot before = snapshot();
        File out = export(null, 0);

        // Imported into the unchanged database, where every entry and the image already exist, so
        // the notice reports 3 entries and 1 image skipped.
        importDocument(out, null);

        assertEquals(before, snapshot());
        String message = shadowOf(notifications()).getNotification(101).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        assertTrue(message, message.contains("0 entries restored, 3 skipped due to existing entries"));
        assertTrue(message, message.contains("0 images restored, 1 skipped due to existing images"));
    }

    @Test
    public void encryptedBackupDecryptsFromAStreamThatDeliversAFewBytesPerRead() throws Exception {
        // A fixed 32-byte AES key; the test is about read sizes, not about the key.
        SecretKey key = new SecretKeySpec(new byte[32], "AES");
        byte[] original = new byte[5000];
        // i * 31 cast to byte gives a varying pattern, for example i = 9 gives 279, stored as 23,
        // so a chunk placed at the wrong offset would change the output.
        for (int i = 0; i < original.length; i++) original[i] = (byte) (i * 31);
        ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
        try (OutputStream out = new EncryptedStreams().encryptWithKey(encrypted, key)) {
            out.write(original);
        }
        // Pipes and some document providers hand out only part of what is asked for.
        InputStream trickle = new FilterInputStream(new ByteArrayInputStream(encrypted.toByteArray())) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                // Each read returns at most 5 bytes even when more are asked for, so the
                // decrypting stream has to keep reading until it has what it needs.
                return super.read(b, off, Math.min(len, 5));
            }
        };

        assertArrayEquals(original, new EncryptedStreams().openWithKey(trickle, key).readAllBytes());
    }

    @Test
    public void handlingOneOperationLeavesTheServiceRunningForTheNextQueuedOne() throws Exception {
        // No activity is launched; the service is built and driven on its own.
        sampleData();
        File out = tmp.newFile("journal_export.zip");
        Intent export = new Intent(app, ImportExportIntentService.class)
                .putExtra("operation_type", 1)
                .putExtra("uri", Uri.fromFile(out).toString())
                .putExtra("viewer", ImportExportIntentService.UNSET_VALUE)
                .putExtra("exportParams", new ImportExportHelper.ExportParams());
        // create() only runs onCreate and sends no start command, so onHandleIntent is invoked
        // directly below.
        ServiceController<ImportExportIntentService> service =
                Robolectric.buildService(ImportExportIntentService.class, export).create();
        // The service's worker thread calls onHandleIntent once per queued intent.
        Method onHandleIntent = ImportExportIntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);

        onHandleIntent.invoke(service.get(), export);
        assertTrue(out.length() > 0);
        // A stopSelf from inside the handler would end the service with intents still queued
        // behind this one, so the flag must stay false.
        assertFalse("the service stopped itself with another intent queued", shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
    }

    // ---- helpers ----

    /** Writes the pro cache the way ProStatusManager reads it (a fresh Gson date in state_puppy). */
    private void setPro() {
        new AppSettings(app).setStatePuppy(GsonFactory2.createGson().toJson(new Date()));
    }

    private void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Anything shown while the main screen starts, such as the first-start terms notice, is
        // cleared so that later getLatest and toast checks see only what the test caused.
        ShadowLooper.idleMainLooper();
        ShadowAlertDialog.reset();
        ShadowToast.reset();
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Two journals, three entries (styles, one image) and the image file. */
    private Journal[] sampleData() throws Exception {
        Journal work = new Journal();
        work.setName("Work");
        work.setColor(0xFF3366CC);
        // Sorting values 1 and 2, together with name and color, are part of what snapshot compares
        // for each journal.
        work.setSorting(1);
        work.save(db);
        Journal home = new Journal();
        home.setName("Home");
        home.setColor(0xFF33AA33);
        home.setSorting(2);
        home.save(db);

        Image photo = new Image();
        photo.setFilename("photo1.jpg");
        photo.save(db);
        // The file goes where ImageFiles places images by name, the same path that snapshot reads
        // and clearDatabaseAndImages deletes.
        File photoFile = new File(ImageFiles.getImagePath(app, "photo1.jpg"));
        // The image folder may not yet exist in a new test's files directory.
        photoFile.getParentFile().mkdirs();
        Files.write(photoFile.toPath(), PHOTO);

        // The image reference starts at character 0. Bold 2 to 9 covers "Shipped" and color 10 to
        // 13 covers "the", because ends are exclusive: index 9 is the space.
        Entry e1 = entry(work, "_ Shipped the release", 2024, 1);
        EntryImage ei = new EntryImage();
        ei.setStart(0);
        ei.setUuid(photo.getUuid());
        e1.getImages().add(ei);
        // setSpans takes an ArrayList, as in EntrySpanTest, and List.of alone would be immutable.
        e1.setSpans(new ArrayList<>(List.of(span("bold", 2, 9, null), span("color", 10, 13, "#ff0000"))));
        e1.save(db);
        // Accented letters and an emoji check that text survives UTF-8 through JSON, zip and
        // encryption.
        Entry e2 = entry(work, "Meeting notes, ääkköset and emoji 📓", 2024, 2);
        e2.setSpans(new ArrayList<>(List.of(span("italic", 0, 7, null))));
        e2.save(db);
        Entry e3 = entry(home, "Garden: tomatoes planted", 2024, 3);
        e3.save(db);
        return new Journal[] {work, home};
    }

    private static Entry entry(Journal journal, String text, int year, int day) {
        Entry e = new Entry();
        e.setJournal(journal);
        e.setText(text);
        Calendar c = Calendar.getInstance();
        // Calendar months are zero-based, hence MARCH rather than 3. Milliseconds are not set and
        // keep the current time's value, which the round trips must preserve as well.
        c.set(year, Calendar.MARCH, day, 12, 30, 15);
        e.setCreated_at(c);
        return e;
    }

    private static EntrySpan span(String type, int start, int end, String data) {
        EntrySpan s = new EntrySpan();
        s.setType(type);
        s.setStart(start);
        s.setEnd(end);
        s.setData(data);
        return s;
    }

    /** The export key set the way the magic code "set_export_key" lets the user: its dialog. */
    private void setExportKeyThroughItsDialog() {
        new ExportKeyDialog(activity).showDialog(null);
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Generate fills the key field, which must hold at least 64 characters before the dialog's
        // OK is pressed.
        dialog.findViewById(R.id.export_key_button_generate).performClick();
        assertTrue(((EditText) dialog.findViewById(R.id.export_key_input)).getText().length() >= 64);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // A new dialog object still reports the key, so it was stored outside the dialog.
        assertTrue(new ExportKeyDialog(activity).isKeyConfigured());
        // Cleared so that finishExport's getLatestAlertDialog finds the export dialog, not this
        // one.
        ShadowAlertDialog.reset();
    }

    /** Export as the main screen starts it: null = all journals; encryption = spinner position. */
    private File export(Journal journal, int encryption) throws Exception {
        activity.getManagers().getJournalActionsManager().exportJournal(journal);
        return finishExport(encryption);
    }

    private File finishExport(int encryption) throws Exception {
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((Spinner) dialog.findViewById(R.id.export_pre_spinner_enc)).setSelection(encryption);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        ShadowActivity.IntentForResult create = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(274, create.requestCode);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.intent.getAction());
        // The picker is answered with a file in the temp folder, named by the title the app
        // suggested, and its file URI is returned as the result.
        File out = new File(tmp.getRoot(), create.intent.getStringExtra(Intent.EXTRA_TITLE));
        shadowOf(activity).receiveResult(create.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(out)));
        ShadowLooper.idleMainLooper();

        // Choosing the document opens a confirmation, and only its OK starts the service.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        runStartedService();
        assertTrue(out.length() > 0);
        return out;
    }

    /** Import as the app starts it: the open-document picker (275), its result, the confirmation. */
    private void importDocument(File file, String password) throws Exception {
        new ImportExportHelper(activity).importFile();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(275, pick.requestCode);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        // PickedDocuments serves only files in the temp folder, so a file from elsewhere is copied
        // in under the same name first.
        if (!file.getParentFile().equals(tmp.getRoot())) {
            Files.copy(file.toPath(), new File(tmp.getRoot(), file.getName()).toPath());
        }
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(PickedDocuments.uriOf(file.getName())));
        ShadowLooper.idleMainLooper();

        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The title names the picked file, for example "Import journal_export_pw.encrypted?".
        assertEquals("Import " + file.getName() + "?", shadowOf(confirm).getTitle().toString());
        EditText passwordField = confirm.findViewById(R.id.edittext_input_password);
        if (password != null) {
            passwordField.setText(password);
        }
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        runStartedService();
    }

    private void runStartedService() {
        // Robolectric records a started service without running it, so the intent is taken here
        // and executed by ServiceRun.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull("no service started", service);
        assertEquals(ImportExportIntentService.class.getName(), service.getComponent().getClassName());
        ServiceRun.handle(service);
        ShadowLooper.idleMainLooper();
    }

    private void clearDatabaseAndImages() throws Exception {
        // Entries, journals and image rows are deleted, and then the image file, so an import has
        // to restore all of them from the backup.
        db.getEntryDao().deleteBuilder().delete();
        db.getJournalDao().deleteBuilder().delete();
        db.getImageDao().deleteBuilder().delete();
        new File(ImageFiles.getImagePath(app, "photo1.jpg")).delete();
        assertEquals(0, Entry.getAll(db, true).size());
    }

    /**
     * Returns the first position of b, or -1 when it never occurs.
     */
    private static int indexOf(byte[] bytes, byte b) {
        for (int i = 0; i < bytes.length; i++) if (bytes[i] == b) return i;
        return -1;
    }

    private static Map<String, byte[]> unzip(InputStream in) throws Exception {
        Map<String, byte[]> files = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(in)) {
            ZipEntry e;
            while ((e = zip.getNextEntry()) != null) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // ZipInputStream yields only the current entry's bytes until getNextEntry moves
                // on, so transferTo copies exactly one file.
                zip.transferTo(bytes);
                files.put(e.getName(), bytes.toByteArray());
            }
        }
        return files;
    }

    /** Journals, entries (text, dates, journal, styles, image refs) and images (with file bytes). */
    private Snapshot snapshot() throws Exception {
        Snapshot s = new Snapshot();
        for (Journal j : Journal.getAll(db, false)) {
            // Keyed by uuid, so a round trip must keep each uuid as well as the names and values.
            s.journals.put(j.getUuid(), j.getName() + "|" + j.getColor() + "|" + j.getSorting());
        }
        for (Entry e : Entry.getAll(db, false)) {
            StringBuilder b = new StringBuilder(e.getText()).append('|').append(e.getJournalUuid())
                    .append('|').append(e.getCreated_at().getTimeInMillis()).append('|').append(e.getCreated_at_timezone());
            // Entries saved without spans can come back with null here.
            if (e.getSpans() != null) {
                for (EntrySpan sp : e.getSpans()) {
                    b.append("|span:").append(sp.getType()).append(',').append(sp.getStart()).append(',').append(sp.getEnd()).append(',').append(sp.getData());
                }
            }
            for (EntryImage ei : e.getImages()) b.append("|img:").append(ei.getStart()).append(',').append(ei.getUuid());
            s.entries.put(e.getUuid(), b.toString());
        }
        for (Image i : Image.getAll(db, false)) {
            File f = new File(ImageFiles.getImagePath(app, i.getFilename()));
            // ISO-8859-1 turns each byte into one char, so file contents compare exactly, and an
            // absent file shows up as "missing".
            s.images.put(i.getUuid(), i.getFilename() + "|" + (f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1) : "missing"));
        }
        return s;
    }

    /**
     * Each map goes from uuid to a flattened description, so assertEquals can compare whole
     * database states and print both of them on failure.
     */
    private static class Snapshot {
        final Map<String, String> journals = new HashMap<>();
        final Map<String, String> entries = new HashMap<>();
        final Map<String, String> images = new HashMap<>();

        @Override
        public boolean equals(Object o) {
            Snapshot s = (Snapshot) o;
            return journals.equals(s.journals) && entries.equals(s.entries) && images.equals(s.images);
        }

        @Override
        public int hashCode() {
            // Only journals are used, which still agrees with equals, because equal snapshots
            // always have equal journals.
            return journals.hashCode();
        }

        @Override
        public String toString() {
            return "journals=" + journals + "\nentries=" + entries + "\nimages=" + images;
        }
    }
}
