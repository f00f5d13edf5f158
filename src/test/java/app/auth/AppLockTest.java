/*
 * Robolectric tests that reach the lock only through what a user touches: preferences written
 * before launch or while the activity is stopped, toolbar menu items, dialogs found through
 * ShadowDialog, key events and fingerprint callbacks, with results read back from AppState,
 * fragment tags and toasts. MainActivity is built through an ActivityController kept in a field so
 * tearDown can destroy it, and nearly every step is followed by settle so posted work lands before
 * the next assertion. setUp clears the AppState and AuthUtil singletons before anything is
 * launched.
 */
package app.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import app.db.JournalDbHelper;
import authstate.AppState;
import fi.albedor.simplejournal.R;
import fi.albedor.simplejournal.db.model.Entry;
import fi.albedor.simplejournal.db.model.Journal;
import fi.albedor.simplejournal.ui.auth.AuthActivity;
import fi.albedor.simplejournal.ui.main.MainActivity;

/**
 * The app lock, driven from the main screen the way a user meets it: turning the lock on with a
 * custom password, locking from the menu, the scrambled list, unlocking with the password, a
 * fingerprint or the device credential, the auto-lock after the grace period, and the recovery
 * link, whose server stand-in refuses every token.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLockTest {

    /**
     * The Robolectric application: the source of system services and of the shadow used to grant
     * the fingerprint permission.
     */
    private Application app;
    /**
     * Helper taken in setUp; entry() writes rows through it before launch so the list has
     * something to show.
     */
    private JournalDbHelper db;
    /**
     * Default SharedPreferences, where the tests write lock settings and read back the stored
     * password hash.
     */
    private SharedPreferences prefs;
    /**
     * Null until launch() runs; tests that build their own controllers (store, auth) keep them in
     * locals and tear them down themselves.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        db = OpenHelperManager.getHelper(app, JournalDbHelper.class);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The lock state lives in process-wide singletons; each test is a fresh process.
        AppState.instance = null;
        // AuthUtil keeps its singleton in a private static field named instance, so reflection
        // nulls it; renaming that field makes getDeclaredField throw and fails every test in
        // setUp.
        Field util = AuthUtil.class.getDeclaredField("instance");
        util.setAccessible(true);
        util.set(null, null);
    }

    @After
    public void tearDown() throws Exception {
        // A test that fails before launching leaves the controller null, and there is nothing to
        // tear down.
        if (controller != null) {
            // The activity is destroyed before the process-wide reset below, and settle runs
            // whatever the destroy posted.
            controller.pause().stop().destroy();
            settle();
        }
        // The application keeps a database helper too: release every use so the next test opens
        // its own database.
        fi.albedor.simplejournal.TestProcess.reset();
    }

    // ---- driving the screen ----

    private MainActivity launch(Intent intent) {
        // Clears the dialogs recorded so far so getLatestDialog sees only those shown by this
        // launch, such as the terms dialog acceptTerms expects.
        ShadowDialog.reset();
        // setup() runs create, start, postCreate, resume and visible in order, so the activity is
        // in the foreground when this returns.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        settle();
        return controller.get();
    }

    private MainActivity launch() {
        // A launcher intent, as from the home screen; the recovery test later sends a VIEW intent
        // to the running activity through newIntent.
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** The user leaves the app (home button) and comes back after the given time. */
    private void leaveAndReturn(long awayMs) {
        // Pause and stop without destroy keep the same activity instance, as pressing home does.
        controller.pause().stop();
        settle();
        try {
            // The absence is a real Thread.sleep, not a looper idle, so it advances wall-clock
            // time.
            Thread.sleep(awayMs);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        // The way back in; the lock tests check after this whether the absence exceeded the grace
        // period.
        controller.restart().start().resume();
        settle();
    }

    private static void settle() {
        // Six rounds of a short real sleep and a 300 ms looper idle: the sleeps give background
        // threads time to post results and each idle runs them. Each call moves the main looper
        // clock forward by 6 × 300 = 1800 ms, which counts toward delayed messages.
        for (int i = 0; i < 6; i++) {
            try {
                Thread.sleep(15);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        }
    }

    private void acceptTerms() {
        // The cast and the click assume the latest dialog is the terms prompt; if no dialog was
        // shown, getLatestDialog returns null and this line throws.
        AlertDialog terms = (AlertDialog) ShadowDialog.getLatestDialog();
        terms.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    private static void clickMenu(MainActivity activity, int id) {
        // Idling first lets the activity rebuild its menu after a state change; the assertion
        // matters because performIdentifierAction would trigger an item the user cannot see.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Toolbar toolbar = activity.findViewById(R.id.toolbar_main);
        assertTrue("menu item visible", toolbar.getMenu().findItem(id).isVisible());
        toolbar.getMenu().performIdentifierAction(id, 0);
        settle();
    }

    /**
     * Unlike clickMenu, only reports visibility, so tests can assert an item is hidden.
     */
    private static boolean menuVisible(MainActivity activity, int id) {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Toolbar toolbar = activity.findViewById(R.id.toolbar_main);
        return toolbar.getMenu().findItem(id).isVisible();
    }

    private static void key(MainActivity activity, int keyCode) {
        // A full press, down then up, through dispatchKeyEvent so the activity's own key handling
        // receives both.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        settle();
    }

    /** True when the content frame shows the lock screen instead of the entry list. */
    private static boolean lockScreenShown(MainActivity activity) {
        // "AUTH" and "JOURNAL" are the tags under which the content frame holds the lock screen
        // and the entry list.
        Fragment auth = activity.getSupportFragmentManager().findFragmentByTag("AUTH");
        Fragment list = activity.getSupportFragmentManager().findFragmentByTag("JOURNAL");
        // Each side needs its fragment added and one of its views present in the activity, so an
        // added fragment without a view counts as not shown.
        boolean authShown = auth != null && auth.isAdded() && auth.getView() != null
                && activity.findViewById(R.id.auth_fingerprint_icon) != null;
        boolean listShown = list != null && list.isAdded() && !list.isHidden()
                && activity.findViewById(R.id.entryListRecyclerView) != null;
        // A screen showing both or neither fails here instead of returning a misleading answer.
        assertTrue("exactly one of lock screen and list", authShown != listShown);
        return authShown;
    }

    private static boolean unlocked() {
        // Reads the current value without observing it, so it reflects only what settle has
        // already let the app post.
        return AppState.getInstance().getAuthState().getValue();
    }

    private static AlertDialog passwordDialog() {
        // The password prompt is told apart by its auth_password field, which the terms and
        // recovery token dialogs do not have.
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull(d);
        assertTrue("password dialog showing", d.isShowing());
        assertNotNull("password dialog", d.findViewById(R.id.auth_password));
        return (AlertDialog) d;
    }

    private static void enterPassword(AlertDialog dialog, String password) {
        EditText input = dialog.findViewById(R.id.auth_password);
        input.setText(password);
        // The OK-button path; the keyboard Done path is driven directly in the tests that need it.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    private void entry(String text) {
        // Every call creates a new journal named Diary, so two calls give two journals.
        Journal j = new Journal();
        j.setName("Diary");
        j.save(db);
        Entry e = new Entry();
        e.setJournal(j);
        e.setText(text);
        e.setCreated_at(Calendar.getInstance());
        e.save(db);
    }

    private static String firstShownText(MainActivity activity) {
        RecyclerView list = activity.findViewById(R.id.entryListRecyclerView);
        // Measuring and laying out at a fixed 600 × 2000 makes the RecyclerView create and bind
        // rows now, so getChildAt(0) is the top row rather than null.
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 600, 2000);
        TextView text = list.getChildAt(0).findViewById(R.id.textView1);
        return text.getText().toString();
    }

    /** What the settings screen writes to turn the lock on with a custom password. */
    private void lockWithPassword(String password) {
        // commit rather than apply, so the values are stored before the next line; the
        // device-credential switch is off so the password is the unlock method.
        prefs.edit().putBoolean("auth_fingerprint", true)
                .putString("auth_backup_password", password)
                .putBoolean("auth_with_device_credential", false)
                .commit();
    }

    private static ShadowFingerprintManager fingerprintShadow(FingerprintManager fm) {
        // Shadow.extract returns the Robolectric shadow behind the real manager, which exposes
        // setters and calls to simulate a finger.
        return Shadow.extract(fm);
    }

    private void fingerprintReady() {
        // Permission, hardware, one enrolled fingerprint and a secure keyguard are all set
        // together so the app finds a usable sensor.
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        FingerprintManager fm = (FingerprintManager) app.getSystemService(Context.FINGERPRINT_SERVICE);
        fingerprintShadow(fm).setIsHardwareDetected(true);
        fingerprintShadow(fm).setDefaultFingerprints(1);
        fingerprintShadow(fm).setHasEnrolledFingerprints(true);
        KeyguardManager km = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
        shadowOf(km).setIsKeyguardSecure(true);
        shadowOf(km).setIsDeviceSecure(true);
    }

    // ---- jobs 1 and 2: lock on with a custom password, lock now from the menu ----

    @Test
    public void lockOnWithCustomPasswordThenLockNowFromTheMenu() {
        entry("dear diary");
        MainActivity activity = launch();
        acceptTerms();
        assertTrue(unlocked());
        assertFalse(lockScreenShown(activity));
        // Without lock settings the app starts unlocked and hides the lock item.
        assertFalse("no lock item while the lock is off", menuVisible(activity, R.id.action_lock));

        // The settings screen turns the lock on; back on the main screen within the grace period
        // the app stays unlocked and the lock item appears.
        controller.pause().stop();
        settle();
        // Written while stopped, as when coming back from the settings screen.
        lockWithPassword("s3cret");
        controller.restart().start().resume();
        settle();
        assertTrue(unlocked());
        assertFalse(lockScreenShown(activity));
        assertTrue(menuVisible(activity, R.id.action_lock));
        // The plain-text password is replaced by its hash.
        assertEquals("", prefs.getString("auth_backup_password", ""));
        String hash = prefs.getString("auth_backup_password_hash", "");
        // An equals sign followed by 64 lowercase hex digits, the length of a 256-bit digest in
        // hex.
        assertTrue(hash, hash.matches("=[0-9a-f]{64}"));

        // Locking from the menu flips AppState and swaps the list for the lock screen in one step.
        clickMenu(activity, R.id.action_lock);
        assertFalse(unlocked());
        assertTrue("the list gives way to the lock screen", lockScreenShown(activity));
        assertTrue(menuVisible(activity, R.id.action_unlock));
        assertFalse(menuVisible(activity, R.id.action_lock));
        // The password prompt opens at once (auth_init_automatically is on by default).
        passwordDialog();
    }

    // ---- job 3: unlock with the password ----

    @Test
    public void unlockWithThePasswordRefusesAWrongOne() {
        entry("dear diary");
        lockWithPassword("s3cret");
        // With automatic prompting off the lock screen appears without a dialog, so the test can
        // check that the prompt waits for a tap.
        prefs.edit().putBoolean("auth_init_automatically", false).commit();
        MainActivity activity = launch();
        acceptTerms();
        assertFalse(unlocked());
        assertTrue(lockScreenShown(activity));
        // Passes when there is no dialog at all, or when the latest one (the terms dialog) has no
        // password field.
        assertNull("no prompt until asked", ShadowDialog.getLatestDialog() == null ? null
                : ShadowDialog.getLatestDialog().findViewById(R.id.auth_password));

        // A tap on the lock icon asks for the password.
        activity.findViewById(R.id.auth_fingerprint_icon).performClick();
        settle();
        AlertDialog dialog = passwordDialog();
        enterPassword(dialog, "wrong");
        // A wrong password shows a toast and leaves the lock in place.
        assertEquals("Wrong password, try again", ShadowToast.getTextOfLatestToast());
        assertFalse(unlocked());
        assertTrue("list stays hidden", lockScreenShown(activity));

        // The prompt comes back after the protection delay; Done on the keyboard submits.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        settle();
        AlertDialog again = passwordDialog();
        // A new dialog instance is expected, not the first one shown again.
        assertNotEquals(dialog, again);
        EditText input = again.findViewById(R.id.auth_password);
        input.setText("s3cret");
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        settle();
        assertTrue(unlocked());
        assertFalse(lockScreenShown(activity));
        // Once unlocked the list shows the real entry text.
        assertEquals("dear diary", firstShownText(activity));
    }

    @Test
    public void threeWrongPasswordsEndTheTriesAndOtherImeActionsDoNothing() {
        lockWithPassword("s3cret");
        prefs.edit().putBoolean("auth_init_automatically", false).commit();
        MainActivity activity = launch();
        acceptTerms();
        // The idle after each try is 2 × i seconds (2, 4, then 6) so any wait before the next
        // attempt has passed before the next round.
        for (int i = 1; i <= 3; i++) {
            clickMenu(activity, R.id.action_unlock);
            AlertDialog dialog = passwordDialog();
            EditText input = dialog.findViewById(R.id.auth_password);
            input.setText("nope" + i);
            // An IME action other than Done arrives without a key event and is ignored.
            input.onEditorAction(EditorInfo.IME_ACTION_NEXT);
            // Still showing proves the NEXT action did not submit.
            assertTrue(dialog.isShowing());
            enterPassword(dialog, "nope" + i);
            ShadowLooper.idleMainLooper(2 * i, TimeUnit.SECONDS);
            settle();
            // Closes a prompt that reopened on its own so each round starts from the menu.
            if (ShadowDialog.getLatestDialog().isShowing()) ShadowDialog.getLatestDialog().dismiss();
        }
        assertEquals("Max failures reached", ShadowToast.getTextOfLatestToast());
        // After the limit, asking to unlock again only repeats the toast and opens no prompt.
        clickMenu(activity, R.id.action_unlock);
        assertEquals("Max failures reached", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(unlocked());
    }

    // ---- job 2: the scrambled list ----

    @Test
    public void scrambleToggleFromTheMenuAndTheSKey() {
        entry("dear diary, today was fine");
        MainActivity activity = launch();
        acceptTerms();
        assertEquals("dear diary, today was fine", firstShownText(activity));

        clickMenu(activity, R.id.scramble);
        String scrambled = firstShownText(activity);
        assertNotEquals("dear diary, today was fine", scrambled);
        // The scrambled text differs but keeps the original's length, 26 characters here.
        assertEquals("dear diary, today was fine".length(), scrambled.length());
        // The toggle is stored, so it outlasts the activity.
        assertTrue(prefs.getBoolean("scramble", false));

        // A second toggle, this time by key, restores the text and the preference.
        key(activity, KeyEvent.KEYCODE_S);
        assertEquals("dear diary, today was fine", firstShownText(activity));
        assertFalse(prefs.getBoolean("scramble", true));
    }

    // ---- job 3: fingerprint ----

    @Test
    public void unlockWithAFingerprintAndRetryByLongPressOnUnlock() {
        entry("dear diary");
        fingerprintReady();
        // Lock on, device credential off and no password set, so the lock screen relies on the
        // fingerprint sensor.
        prefs.edit().putBoolean("auth_fingerprint", true).putBoolean("auth_with_device_credential", false).commit();
        MainActivity activity = launch();
        acceptTerms();
        assertTrue(lockScreenShown(activity));
        FingerprintManager fm = (FingerprintManager) app.getSystemService(Context.FINGERPRINT_SERVICE);

        // The sensor listens at once; a finger that doesn't match is refused.
        FingerprintAuth fingerprint = AuthUtil.getInstance().getAuthHandler().getFingerprintAuth();
        assertTrue(fingerprint.isActive());
        // The shadow reports a finger that does not match.
        fingerprintShadow(fm).authenticationFails();
        settle();
        assertEquals("Try again", ShadowToast.getTextOfLatestToast());
        assertFalse(unlocked());

        // Too many attempts stop the sensor; a long press on unlock starts it again.
        fingerprint.getHandler().onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_LOCKOUT, "Too many attempts");
        settle();
        assertFalse(fingerprint.isActive());
        // findViewById finds the menu item only when the toolbar shows it as a view, hence the
        // null check.
        View unlock = activity.findViewById(R.id.action_unlock);
        assertNotNull("unlock shown in the toolbar", unlock);
        // performLongClick returns true only when a long-click listener consumed the press.
        assertTrue(unlock.performLongClick());
        settle();
        assertTrue(fingerprint.isActive());

        fingerprintShadow(fm).authenticationSucceeds();
        settle();
        assertTrue(unlocked());
        assertFalse(lockScreenShown(activity));
        assertEquals("dear diary", firstShownText(activity));
    }

    // ---- job 3: device credential ----

    @Test
    public void unlockWithTheDeviceCredential() {
        entry("dear diary");
        KeyguardManager km = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
        // Only the keyguard is made secure; no fingerprint permission or hardware is set up.
        shadowOf(km).setIsDeviceSecure(true);
        shadowOf(km).setIsKeyguardSecure(true);
        prefs.edit().putBoolean("auth_fingerprint", true).commit();
        MainActivity activity = launch();
        acceptTerms();
        assertTrue(lockScreenShown(activity));

        // No fingerprint and no password: the system's confirm-credential screen is asked for.
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL, asked.getAction());

        // Cancelled: still locked.
        shadowOf(activity).receiveResult(asked, Activity.RESULT_CANCELED, null);
        settle();
        assertFalse(unlocked());

        // Asking again from the menu opens the credential screen anew.
        clickMenu(activity, R.id.action_unlock);
        asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, null);
        settle();
        assertTrue(unlocked());
        assertFalse(lockScreenShown(activity));
    }

    // ---- job 4: auto-lock after the grace period ----

    @Test
    public void autoLockOnlyAfterTheGracePeriod() {
        entry("dear diary");
        MainActivity activity = launch();
        acceptTerms();
        // The lock is turned on after launch, so the first session is already unlocked.
        lockWithPassword("s3cret");
        // The grace period is the string "1"; the two absences below straddle it: 0 ms keeps the
        // app unlocked and 1100 ms locks it.
        prefs.edit().putString("auth_grace_period", "1").putBoolean("auth_init_automatically", false).commit();

        leaveAndReturn(0);
        assertTrue("a short absence: still unlocked", unlocked());
        assertFalse(lockScreenShown(activity));

        leaveAndReturn(1_100);
        assertFalse("longer than the grace period: locked", unlocked());
        assertTrue(lockScreenShown(activity));
    }

    @Test
    public void otherScreensLockThroughAuthActivityAndItFinishesOnUnlock() {
        lockWithPassword("s3cret");
        // Starts unlocked, so the test shows that opening StoreActivity itself clears the state.
        AppState.getInstance().setAuthState(true);
        ActivityController<fi.albedor.simplejournal.ui.store.StoreActivity> store =
                Robolectric.buildActivity(fi.albedor.simplejournal.ui.store.StoreActivity.class).setup();
        settle();
        assertFalse(unlocked());
        // The store screen hands locking to AuthActivity by starting it.
        Intent next = shadowOf(store.get()).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), next.getComponent().getClassName());

        // AuthActivity is built from the very intent the store screen started.
        ActivityController<AuthActivity> auth = Robolectric.buildActivity(AuthActivity.class, next).setup();
        settle();
        AlertDialog dialog = passwordDialog();
        enterPassword(dialog, "s3cret");
        assertTrue(unlocked());
        // Finishing after the unlock returns the user to the screen that asked for it.
        assertTrue(auth.get().isFinishing());
        // Torn down here because this controller is not the one tearDown knows about.
        store.pause().stop().destroy();
    }

    // ---- job 5: password recovery ----

    @Test
    public void recoveryLinkIsRefusedAndTheAppStaysLocked() {
        lockWithPassword("s3cret");
        prefs.edit().putBoolean("auth_init_automatically", false).commit();
        MainActivity activity = launch();
        acceptTerms();
        assertFalse(unlocked());

        // newIntent hands the link to the running activity, as a browser tap would while the app
        // is open.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("simplejournal://password-recovery/ABC123"))
                .addCategory(Intent.CATEGORY_BROWSABLE));
        settle();
        assertEquals("Error 403 - Lookup refused", ShadowToast.getTextOfLatestToast());
        assertFalse(unlocked());
        assertTrue(lockScreenShown(activity));
        // A refused recovery leaves the stored hash in place.
        assertNotNull(prefs.getString("auth_backup_password_hash", null));
    }

    private static EditText findEditText(View view) {
        // Depth-first search returning the first EditText found, used for the token dialog, whose
        // field the test finds by type rather than by id.
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = findEditText(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void recoverButtonSendsTheTokenWhichIsRefused() {
        lockWithPassword("s3cret");
        // auth_allow_recovery adds the Recover button to the password prompt.
        prefs.edit().putBoolean("auth_init_automatically", false).putBoolean("auth_allow_recovery", true).commit();
        MainActivity activity = launch();
        acceptTerms();

        clickMenu(activity, R.id.action_unlock);
        AlertDialog password = passwordDialog();
        assertEquals("Recover", password.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        password.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        settle();

        AlertDialog token = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(token.isShowing());
        // The token is typed into the first text field of the dialog's view tree.
        findEditText(token.getWindow().getDecorView()).setText("ABC123");
        token.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("Error 403 - Lookup refused", ShadowToast.getTextOfLatestToast());
        assertFalse(unlocked());
        assertTrue(lockScreenShown(activity));
        // The lock setting is unchanged after the refusal.
        assertTrue(prefs.getBoolean("auth_fingerprint", false));
    }

    @Test
    public void typingRecoverAtTheLastTryOpensRecovery() {
        lockWithPassword("s3cret");
        prefs.edit().putBoolean("auth_init_automatically", false).putBoolean("auth_allow_recovery", true).commit();
        MainActivity activity = launch();
        acceptTerms();
        // The third try is the word recover, typed into the password field.
        String[] tries = {"nope", "still nope", "recover"};
        for (int i = 0; i < tries.length; i++) {
            clickMenu(activity, R.id.action_unlock);
            enterPassword(passwordDialog(), tries[i]);
            ShadowLooper.idleMainLooper(2 * (i + 1), TimeUnit.SECONDS);
            settle();
            // Only the first two prompts are dismissed; after the third the latest dialog should
            // be the token prompt.
            if (i < 2) ShadowDialog.getLatestDialog().dismiss();
        }
        AlertDialog token = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue("token prompt open", token.isShowing());
        // The token prompt has no password field but does have a text input.
        assertNull(token.findViewById(R.id.auth_password));
        assertNotNull(findEditText(token.getWindow().getDecorView()));
        assertFalse(unlocked());
    }
}
