/*
 * Drives SettingsActivity's Google account row and its Drive magic codes against the Drive
 * replacement server and the sign-in shadows from GoogleSignInStandIn, both set up by
 * SyncTestSupport. Preferences are triggered by calling their click listeners directly, dialogs
 * are read as the latest one shown, and work that finishes on other threads is awaited with
 * SyncTestSupport.waitFor, which polls a condition. The key test is one scenario that runs in
 * order: create the key, sync an entry, read the log, reset the local key, refuse a wrong
 * passphrase, restore with the right one, sync again and wipe Drive. Each step depends on the
 * state the step before it left.
 */
package app.drivesync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;

import app.drive.standin.DriveReplacementServer;
import app.keystore.DriveBackupStore;
import app.keystore.MasterKeyStore;
import app.settings.AppSettings;
import app.signin.GoogleSignInStandIn;
import app.sync.SyncTestSupport;
import fi.albedor.simplejournal.R;
import fi.albedor.simplejournal.db.model.Entry;
import fi.albedor.simplejournal.db.model.Journal;
import fi.albedor.simplejournal.ui.settings.SettingsActivity;

/**
 * The settings screen's Drive parts: Google sign-in and sign-out, and the Drive magic codes
 * (set up, restore and reset the key, wipe Drive, show the sync log), against the Drive
 * replacement and the sign-in stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {GoogleSignInStandIn.SignIn.class, GoogleSignInStandIn.Client.class,
        GoogleSignInStandIn.AuthUtil.class})
public class DriveSettingsTest {
    private SyncTestSupport sync;
    private SettingsActivity activity;

    @Before
    public void setUp() throws Exception {
        // A new SyncTestSupport is made for each test, and tearDown closes it, so no server state
        // or account carries over.
        sync = new SyncTestSupport();
    }

    @After
    public void tearDown() throws Exception {
        sync.close();
    }

    private void openSettings() {
        // setup() runs create, start and resume. Idling the looper afterwards lets posted work
        // finish, so preference summaries are current before they are read.
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
    }

    private Preference preference(String key) {
        PreferenceFragment f = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.settings_frame);
        return f.findPreference(key);
    }

    private void tap(String key) {
        Preference p = preference(key);
        // The listener is called directly instead of through the list view, so only the
        // preference's own handler runs.
        p.getOnPreferenceClickListener().onPreferenceClick(p);
        ShadowLooper.idleMainLooper();
    }

    private static AlertDialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Callers expect an AlertDialog, so any other kind of latest dialog fails here with a cast
        // error.
        return (AlertDialog) d;
    }

    private static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    private void enterMagicCode(String code) {
        tap("settings_magic_code");
        AlertDialog d = dialog();
        ((EditText) d.findViewById(R.id.text_input_dialog_text)).setText(code);
        press(d, DialogInterface.BUTTON_POSITIVE);
    }

    private static void waitForToast(final String text) throws InterruptedException {
        // ShadowToast.showedToast searches every toast shown so far, so an earlier toast with the
        // same text also ends the wait.
        SyncTestSupport.waitFor(() -> ShadowToast.showedToast(text), "toast " + text);
    }

    private static void waitForDialogWith(final int viewId) throws InterruptedException {
        SyncTestSupport.waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // A dialog counts only if it is showing and contains the view, so a latest dialog
            // without that field keeps the wait going.
            return d != null && d.isShowing() && d.findViewById(viewId) != null;
        }, "dialog with view " + viewId);
    }

    @Test
    public void signInAndOutFromTheSettingsScreen() throws Exception {
        sync.server.addAccount(SyncTestSupport.ACCOUNT);
        openSettings();
        assertEquals(activity.getString(R.string.settings_google_signed_out),
                preference("settings_google_account").getSummary().toString());

        tap("settings_google_account");
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The settings screen has to start sign-in for a result with exactly this request code.
        assertEquals(273, request.requestCode);
        // completeSignIn builds the result Intent that the sign-in shadows accept for this
        // account. It is then delivered as if the sign-in screen had returned.
        Intent result = GoogleSignInStandIn.completeSignIn(request.intent, SyncTestSupport.ACCOUNT);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result);
        ShadowLooper.idleMainLooper();

        assertEquals(activity.getString(R.string.settings_google_signed_in, SyncTestSupport.ACCOUNT),
                preference("settings_google_account").getSummary().toString());

        // Tapping the same row again while signed in signs out.
        tap("settings_google_account");
        // the sign-out result arrives through its task's listener on the main thread
        SyncTestSupport.waitFor(() -> activity.getString(R.string.settings_google_signed_out)
                .equals(preference("settings_google_account").getSummary().toString()), "signed-out summary");
        assertEquals(activity.getString(R.string.settings_google_signed_out),
                preference("settings_google_account").getSummary().toString());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Signed out"));
    }

    @Test
    public void cancelledSignInStaysSignedOut() {
        openSettings();
        tap("settings_google_account");
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // A cancelled result without an account must show the failure toast and leave the summary
        // signed out.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED,
                GoogleSignInStandIn.completeSignIn(request.intent, null));
        ShadowLooper.idleMainLooper();

        assertEquals("Sign in failed", ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(R.string.settings_google_signed_out),
                preference("settings_google_account").getSummary().toString());
    }

    @Test
    public void driveMagicCodesSetUpRestoreResetAndWipe() throws Exception {
        sync.enableSync();
        openSettings();

        // set up: no key anywhere yet, so a new passphrase is asked for
        enterMagicCode("drive_setup_key");
        // Setup finishes off the main thread, so the test waits for the passphrase field to
        // appear.
        waitForDialogWith(R.id.drive_encryption_password);
        AlertDialog setup = dialog();
        ((EditText) setup.findViewById(R.id.drive_encryption_password)).setText("correct horse");
        press(setup, DialogInterface.BUTTON_POSITIVE);
        waitForToast("Done!");
        // The key's uuid is kept so the test can check later that the synced data and the restored
        // key refer to the same key.
        String uuid = new DriveBackupStore(activity).get("drive-backup").getUuid();
        assertNotNull(uuid);
        assertEquals(1, sync.files("keyring.json").size());

        Journal journal = new Journal();
        journal.setName("Diary");
        journal.save(sync.app().getDbHelper());
        Entry entry = new Entry();
        entry.setJournal(journal);
        entry.setText("dear diary");
        entry.save(sync.app().getDbHelper());
        sync.runSync();
        DriveReplacementServer.StoredFile data = sync.files("data_").get(0);
        assertEquals(uuid, data.properties.get("key_uuid"));
        // The entry text must not appear in the uploaded bytes. ISO-8859-1 maps every byte to one
        // char, so the decode cannot fail on arbitrary bytes.
        assertFalse(new String(data.content, StandardCharsets.ISO_8859_1).contains("dear diary"));

        // the sync log of that run
        enterMagicCode("drive_log");
        // The log dialog's text is gathered from all its TextViews and polled until the last run's
        // message appears.
        SyncTestSupport.waitFor(() -> dialogText().contains("Drive sync done"), "the sync log");

        // reset the local key (manage dialog, type RESET), then restore it from Drive
        tap("settings_drive_encryption");
        // The reset sits behind a confirmation dialog that needs the word RESET typed in.
        clickButton(dialog(), "Reset local key");
        AlertDialog confirm = dialog();
        ((EditText) confirm.findViewById(R.id.custom_note_input_edittext)).setText("RESET");
        press(confirm, DialogInterface.BUTTON_POSITIVE);
        // Both the Drive key record and the local master key are gone, so the next setup finds the
        // key on Drive and asks for its passphrase through a different field instead of asking for
        // a new one.
        assertNull(new DriveBackupStore(activity).get("drive-backup"));
        assertFalse(new MasterKeyStore(activity).hasMasterKey());

        enterMagicCode("drive_setup_key");
        waitForDialogWith(R.id.edittext_input_password);
        AlertDialog restore = dialog();
        ((EditText) restore.findViewById(R.id.edittext_input_password)).setText("wrong horse");
        press(restore, DialogInterface.BUTTON_POSITIVE);
        // A wrong passphrase produces a toast starting "Wrong passphrase?" and stores no key.
        SyncTestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().startsWith("Wrong passphrase?"), "refusal");
        assertNull(new DriveBackupStore(activity).get("drive-backup"));

        enterMagicCode("drive_setup_key");
        waitForDialogWith(R.id.edittext_input_password);
        restore = dialog();
        ((EditText) restore.findViewById(R.id.edittext_input_password)).setText("correct horse");
        press(restore, DialogInterface.BUTTON_POSITIVE);
        waitForToast("Passphrase ok!");
        // The restored key has the uuid created at setup, and a sync run with it completes.
        assertEquals(uuid, new DriveBackupStore(activity).get("drive-backup").getUuid());
        sync.runSync();
        assertEquals("Drive sync done", sync.app().getGenericStateReceiver().getState().getValue().getText());

        // wipe Drive: keys and every backup file go
        enterMagicCode("drive_reset");
        // Wiping Drive needs ERASE typed into its confirmation dialog.
        AlertDialog erase = dialog();
        ((EditText) erase.findViewById(R.id.custom_note_input_edittext)).setText("ERASE");
        press(erase, DialogInterface.BUTTON_POSITIVE);
        waitForToast("Backups in drive removed");
        // An extra idle lets the final UI update, which follows the toast, land before the dialog
        // is checked.
        ShadowLooper.idleMainLooper();
        assertTrue(sync.files("data_").isEmpty());
        assertTrue(sync.files("metadata.json").isEmpty());
        assertNull(new DriveBackupStore(activity).get("drive-backup"));
        // The wipe result is shown in a dialog that stays open with its positive button visible.
        assertTrue(dialogText().contains("All done"));
        assertTrue(dialog().isShowing());
        assertEquals(View.VISIBLE, dialog().getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
    }

    private static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns an empty string instead of null when there is no dialog or window, so waitFor
        // conditions can call contains without a null check.
        if (d == null || d.getWindow() == null) return "";
        StringBuilder sb = new StringBuilder();
        collectText(d.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void collectText(View v, StringBuilder sb) {
        // Depth-first: each TextView's text goes on its own line, with children taken in order.
        // Buttons are TextViews too, so their labels are included.
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectText(((ViewGroup) v).getChildAt(i), sb);
        }
    }

    private static void clickButton(Dialog d, String label) {
        // The search covers the whole decor view, so buttons inside a custom layout are found as
        // well as the standard dialog buttons.
        Button b = findButton(d.getWindow().getDecorView(), label);
        assertNotNull("button " + label, b);
        b.performClick();
        ShadowLooper.idleMainLooper();
    }

    private static Button findButton(View v, String label) {
        // contentEquals compares the label against the CharSequence text without converting it,
        // and the first match in depth-first order wins.
        if (v instanceof Button && label.contentEquals(((Button) v).getText())) return (Button) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Button b = findButton(((ViewGroup) v).getChildAt(i), label);
                if (b != null) return b;
            }
        }
        return null;
    }
}
