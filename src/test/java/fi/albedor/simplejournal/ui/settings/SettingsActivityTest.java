/*
 * Drives the settings screen under Robolectric the way a user reaches it: launch the main
 * activity, open Settings from its toolbar menu, then tap preference rows, pick list values, type
 * into text dialogs or enter codes. Each test checks the outcome in AppSettings, the database, the
 * latest toast, the intents the shadow recorded, or the main screen after coming back. The helpers
 * share the two activity controllers held in fields, so openSettings must follow launchMain and
 * backToMain needs both screens open. tearDown closes whatever is still open, settings first, then
 * resets process-wide test state.
 */
package fi.albedor.simplejournal.ui.settings;

import static fi.albedor.simplejournal.TestScreens.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.util.TypedValue;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import app.auth.PasswordHasher;
import app.crypto2.GsonFactory2;
import app.db.JournalDbHelper;
import app.imagecache.ImageFiles;
import app.settings.AppSettings;
import app.theme2.CustomThemer;
import fi.albedor.simplejournal.R;
import fi.albedor.simplejournal.TestScreens;
import fi.albedor.simplejournal.db.model.Entry;
import fi.albedor.simplejournal.db.model.Image;
import fi.albedor.simplejournal.db.model.Journal;
import fi.albedor.simplejournal.importexport.PickedDocuments;
import fi.albedor.simplejournal.ui.editor.CustomTextView;
import fi.albedor.simplejournal.ui.main.MainActivity;
import fi.albedor.simplejournal.ui.store.StoreActivity;

/**
 * The settings screen as the user reaches it: main menu, Settings, then tapping its rows.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private Application app;
    private JournalDbHelper db;
    /**
     * Kept as fields so tearDown can close any screen a test left open; null means the screen was
     * never built or backToMain already closed it.
     */
    private ActivityController<MainActivity> mainController;
    private ActivityController<SettingsActivity> settingsController;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Tests seed journals, entries and images through this helper before launching any screen,
        // so the data is there when the list first loads.
        db = OpenHelperManager.getHelper(app, JournalDbHelper.class);
    }

    @After
    public void tearDown() throws Exception {
        // Settings sits above the main screen and is destroyed first; the null check covers tests
        // that never opened it or already went back.
        if (settingsController != null) {
            settingsController.pause().stop().destroy();
        }
        if (mainController != null) {
            mainController.pause().stop().destroy();
        }
        settle();
        // The reset runs only after both screens are destroyed and settle has run.
        fi.albedor.simplejournal.TestProcess.reset();
    }

    // ---- driving the screens ----

    private MainActivity launchMain() {
        mainController = TestScreens.launchMain();
        // Accepts the first-start terms notice when it appears, so later menu taps and
        // latestDialog calls are not about that notice.
        TestScreens.acceptTermsIfShown();
        return mainController.get();
    }

    /** Main menu → Settings, and the started activity is brought up. */
    private SettingsActivity openSettings() {
        MainActivity main = mainController.get();
        // Moves the main looper clock on by one second, so tasks posted with a delay at launch run
        // before the menu item's visibility is asserted.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Toolbar toolbar = main.findViewById(R.id.toolbar_main);
        assertTrue(toolbar.getMenu().findItem(R.id.action_settings).isVisible());
        // Fires the item as a tap would; the shadow only records the started intent, which is why
        // the settings activity is built by hand from it below.
        toolbar.getMenu().performIdentifierAction(R.id.action_settings, 0);
        settle();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
        // Pause main, bring settings fully up, then stop main: the lifecycle order used when one
        // activity covers another.
        mainController.pause();
        settingsController = Robolectric.buildActivity(SettingsActivity.class, started).setup();
        mainController.stop();
        settle();
        return settingsController.get();
    }

    /** Back from settings to the main screen. */
    private MainActivity backToMain() {
        // onBackPressed only asks the activity to finish, so the lifecycle steps that follow are
        // driven by hand in the order used when returning to the screen below.
        settingsController.get().onBackPressed();
        settingsController.pause();
        mainController.restart().start().resume();
        settingsController.stop().destroy();
        // Nulled so tearDown does not destroy the settings screen a second time.
        settingsController = null;
        settle();
        return mainController.get();
    }

    private static AlertDialog latestDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns null when no dialog has been shown; any dialog other than an AlertDialog makes
        // this cast throw.
        return (AlertDialog) d;
    }

    private static Preference pref(SettingsActivity settings, String key) {
        // The preferences live in the fragment inside settings_frame; a different fragment there
        // fails the cast.
        PreferenceFragment f = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.settings_frame);
        return f.findPreference(key);
    }

    /** Taps the row of a preference in the settings list. */
    private static void tap(SettingsActivity settings, String key) {
        Preference p = pref(settings, key);
        assertNotNull(key, p);
        ListView list = settings.findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Rows are matched by identity with the Preference object the fragment holds, so only
            // the instance actually shown in the list is found.
            if (adapter.getItem(i) == p) {
                // A click on the ListView item is the path through which the platform preference
                // list dispatches a row tap; no row view is needed.
                list.performItemClick(null, i, adapter.getItemId(i));
                settle();
                return;
            }
        }
        // Reached when the key exists but the adapter has no row for it.
        throw new AssertionError("no row for " + key);
    }

    /** Taps a list preference's row and picks the choice with the given value. */
    private static void choose(SettingsActivity settings, String key, String value) {
        tap(settings, key);
        android.preference.ListPreference p = (android.preference.ListPreference) pref(settings, key);
        AlertDialog dialog = latestDialog();
        // The position is the index of the value among the preference's entry values, so the value
        // must be one of them.
        dialog.getListView().performItemClick(null, p.findIndexOfValue(value), 0);
        settle();
    }

    /** Taps a text preference's row, types the text and presses OK. */
    private static void type(SettingsActivity settings, String key, String text) {
        tap(settings, key);
        ((EditTextPreference) pref(settings, key)).getEditText().setText(text);
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    private void magicCode(SettingsActivity settings, String code) {
        tap(settings, "settings_magic_code");
        AlertDialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.text_input_dialog_text)).setText(code);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    private Entry entry(String text) {
        // Each call makes a new journal named "Home", so two calls give two journals with the same
        // name.
        Journal j = new Journal();
        j.setName("Home");
        j.save(db);
        Entry e = new Entry();
        e.setJournal(j);
        e.setText(text);
        // Saved after its journal, which the entry refers to.
        e.save(db);
        return e;
    }

    // ---- job 1: a setting changed here shows on the main screen ----

    @Test
    public void fontSizeChosenInSettingsShowsInTheListOnReturn() {
        entry("hello");
        MainActivity main = launchMain();
        SettingsActivity settings = openSettings();
        assertEquals("Settings", settings.getTitle().toString());
        assertNotNull(settings.findViewById(R.id.layout_settings_background));

        // The value "extra-large" must be stored as 18 points and summarised as "Extra large".
        choose(settings, "font_size", "extra-large");
        assertEquals(18f, new AppSettings(app).getFontSizePt(), 0f);
        assertEquals("Extra large", pref(settings, "font_size").getSummary().toString());

        main = backToMain();
        RecyclerView list = main.findViewById(R.id.entryListRecyclerView);
        // The first child is the single entry seeded before launch.
        CustomTextView text = list.getChildAt(0).findViewById(R.id.textView1);
        // The stored 18 is checked as 18 sp converted to pixels with the test display's metrics,
        // compared with the text view's pixel size.
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, main.getResources().getDisplayMetrics());
        assertEquals(px, text.getTextSize(), 0.01f);
    }

    @Test
    public void themeChangedInSettingsShowsOnTheMainScreenOnReturn() {
        MainActivity main = launchMain();
        // The colour is read before settings open and compared after return; only a change is
        // required, not a particular colour.
        int before = ((ColorDrawable) main.findViewById(R.id.content_frame).getBackground()).getColor();
        SettingsActivity settings = openSettings();
        tap(settings, "dark_theme_enabled");
        // One tap leaves the setting off, so it started on.
        assertFalse(new AppSettings(app).isDarkThemeEnabled());

        main = backToMain();
        int after = ((ColorDrawable) main.findViewById(R.id.content_frame).getBackground()).getColor();
        assertTrue("content colour changes", before != after);
    }

    @Test
    public void numbersAreCheckedBeforeTheyAreStored() {
        launchMain();
        SettingsActivity settings = openSettings();
        type(settings, "auth_grace_period", "abc");
        // "abc" is refused with a toast and the stored value stays at 120, what it was before the
        // tap.
        assertEquals("Not a number", ShadowToast.getTextOfLatestToast());
        assertEquals(120f, new AppSettings(app).getAuthGracePeriod(), 0f);
        type(settings, "auth_grace_period", "30");
        // A numeric entry of "30" is accepted and stored as 30.
        assertEquals(30f, new AppSettings(app).getAuthGracePeriod(), 0f);
    }

    // ---- job 2: lock and password ----

    @Test
    public void lockAndPasswordSetHereAreStoredHashed() {
        launchMain();
        SettingsActivity settings = openSettings();
        tap(settings, "auth_fingerprint");
        // A single tap turns the fingerprint lock from off to on.
        assertTrue(new AppSettings(app).isAuthFingerprint());

        type(settings, "auth_backup_password", "s3cret");
        assertEquals("Password set", ShadowToast.getTextOfLatestToast());
        AppSettings stored = new AppSettings(app);
        // The typed password is not kept in the plain setting; only the hash starting with "=" is
        // stored, and PasswordHasher checks candidates against it.
        assertEquals("", stored.getAuthBackupPassword());
        assertTrue(stored.getAuthBackupPasswordHash().startsWith("="));
        PasswordHasher hasher = new PasswordHasher(app);
        assertTrue(hasher.matches("s3cret"));
        assertFalse(hasher.matches("wrong"));

        // Typing an empty password removes the stored one.
        type(settings, "auth_backup_password", "");
        assertEquals("Password removed", ShadowToast.getTextOfLatestToast());
        assertFalse(new PasswordHasher(app).hasPassword());
    }

    // ---- job 3: magic codes ----

    @Test
    public void pruneImagesCodeErasesLeftoverImagesAfterTypedConfirmation() throws Exception {
        // This entry has no images, so the image row saved below is referenced by no entry.
        entry("an entry without images");
        Image orphan = new Image();
        orphan.setUuid(UUID.randomUUID().toString());
        orphan.setFilename("orphan.jpg");
        orphan.save(db);
        File file = ImageFiles.getImageFileFor(app, orphan);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // 2048 zero bytes give the leftover file a size, so the "Freed " toast has something
            // to report.
            out.write(new byte[2048]);
        }

        launchMain();
        SettingsActivity settings = openSettings();
        magicCode(settings, "prune_images");
        AlertDialog confirm = latestDialog();
        assertTrue(confirm.isShowing());
        ((EditText) confirm.findViewById(R.id.custom_note_input_edittext)).setText("ERASE");
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();

        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Freed "));
        // The row is soft-deleted (kept for sync), the file is gone.
        assertTrue(Image.getByUuid(db, orphan.getUuid()).getDeleted());
        assertFalse(file.exists());
    }

    @Test
    public void storeCodeOpensTheStoreAndUnknownCodesAreRefused() {
        launchMain();
        SettingsActivity settings = openSettings();
        magicCode(settings, "view_store");
        // getNextStartedActivity removes the intent it returns, so the assertNull below shows that
        // neither refused code started anything.
        Intent store = shadowOf(settings).getNextStartedActivity();
        assertEquals(StoreActivity.class.getName(), store.getComponent().getClassName());

        magicCode(settings, "no_such_code");
        assertEquals("Unknown code, try again.", ShadowToast.getTextOfLatestToast());
        // Codes are matched exactly.
        magicCode(settings, "view_store ");
        assertEquals("Unknown code, try again.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(settings).getNextStartedActivity());
    }

    // ---- job 4: custom colour theme ----

    @Test
    public void customThemeNeedsProThenItsColoursAreApplied() {
        launchMain();
        SettingsActivity settings = openSettings();

        // Unpaid: choosing the custom scheme opens the store and keeps the old scheme.
        choose(settings, "dark_theme", "custom");
        // Without pro, choosing the custom scheme starts the store instead of storing the choice.
        assertEquals(StoreActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertEquals("default", new AppSettings(app).getDarkTheme());

        // Edit the toolbar colour of the custom dark scheme.
        tap(settings, "settings_custom_theme");
        AlertDialog editor = latestDialog();
        LinearLayout rows = editor.findViewById(R.id.color_button_container);
        // The first row of the editor opens a hex input dialog whose view is an EditText.
        rows.getChildAt(0).performClick();
        settle();
        AlertDialog hex = latestDialog();
        EditText input = (EditText) shadowOf(hex).getView();
        // "#123456" has no alpha, so it becomes the opaque colour 0xff123456 checked later.
        input.setText("#123456");
        hex.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // OK in the editor stores the scheme as JSON under the custom dark theme setting.
        editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        String json = new AppSettings(app).getCustomThemeDark();
        assertNotNull(json);

        // With pro (set by the test) the scheme can be chosen, and screens take it.
        new AppSettings(app).setStatePuppy(GsonFactory2.createGson().toJson(new Date()));
        choose(settings, "dark_theme", "custom");
        assertEquals("custom", new AppSettings(app).getDarkTheme());
        assertEquals(0xff123456, CustomThemer.primaryColor());

        backToMain();
        // Reopening settings checks that a newly created screen also takes the custom toolbar
        // colour.
        SettingsActivity again = openSettings();
        Toolbar toolbar = again.findViewById(R.id.toolbar_settings);
        assertEquals(0xff123456, ((ColorDrawable) toolbar.getBackground()).getColor());
    }

    // ---- job 5: import a backup ----

    @Test
    public void importOpensTheDocumentPickerAndTheChosenFileIsOfferedForImport() throws Exception {
        File dir = new File(app.getCacheDir(), "picked");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "backup.json"))) {
            out.write("{}\n".getBytes("UTF-8"));
        }
        // Registering the directory lets PickedDocuments.uriOf build a uri for the file that the
        // import can read.
        PickedDocuments.register(dir);

        launchMain();
        SettingsActivity settings = openSettings();
        tap(settings, "settings_import");
        ShadowActivity.IntentForResult picker = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        // receiveResult finds the request code recorded for this intent, so the result below
        // reaches the activity under the same code.
        assertEquals(275, picker.requestCode);

        shadowOf(settings).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(PickedDocuments.uriOf("backup.json")));
        settle();
        AlertDialog confirm = latestDialog();
        assertTrue(confirm.isShowing());
        // The confirmation title names the picked file by its display name.
        assertEquals("Import backup.json?", shadowOf(confirm).getTitle().toString());
    }

    // ---- job 6: legal and feedback links ----

    @Test
    public void legalAndFeedbackRowsOpenTheirPages() {
        launchMain();
        SettingsActivity settings = openSettings();
        tap(settings, "settings_terms");
        // Each tap queues one started intent and each read removes one, so taps and reads must
        // stay paired in this order.
        assertEquals("https://app.example/terms", shadowOf(settings).getNextStartedActivity().getDataString());
        tap(settings, "settings_privacy");
        assertEquals("https://app.example/privacy", shadowOf(settings).getNextStartedActivity().getDataString());
        tap(settings, "settings_learn");
        assertTrue(shadowOf(settings).getNextStartedActivity().getDataString().startsWith("https://diary-app.example/learn"));
        tap(settings, "settings_feedback");
        Intent feedback = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, feedback.getAction());
        assertTrue(feedback.getDataString().startsWith("https://forms.gle/"));
        // The disclaimer row is checked only through its summary text.
        assertTrue(pref(settings, "settings_disclaimer").getSummary().toString().contains("as is"));

        tap(settings, "settings_help");
        // Help opens as a dialog whose text sits in the custom_note_text view.
        TextView help = latestDialog().findViewById(R.id.custom_note_text);
        assertTrue(help.getText().toString().contains("Simple Journal is a private place"));
    }

    @Test
    public void exportKeyRowOpensTheExportKeyDialog() {
        launchMain();
        SettingsActivity settings = openSettings();
        tap(settings, "settings_export_key");
        AlertDialog dialog = latestDialog();
        assertTrue(dialog.isShowing());
        // The generate button shows that the shown dialog is the export key one.
        assertNotNull(dialog.findViewById(R.id.export_key_button_generate));
    }
}
