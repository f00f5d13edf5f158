/*
 * Checks how the lock stores and checks its custom password and how it decides whether a return
 * counts as within the grace period, by running PasswordHasher, AuthUtil and AppState against the
 * default shared preferences and a bare activity. setUp nulls the AppState and AuthUtil
 * singletons, the latter through reflection, so each test's getInstance builds a fresh object.
 * tearDown does the same for AppState and ProStatusManager. Each test writes its preference keys
 * before constructing or asking the objects, because they read those keys when they are created or
 * called.
 */
package app.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import app.billing.ProStatusManager;
import authstate.AppState;

/**
 * The rules the lock rests on: how the custom password is stored and checked, and when a return
 * to the app counts as within the grace period.
 */
@RunWith(RobolectricTestRunner.class)
public class LockRulesTest {

    private SharedPreferences prefs;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // These are the preferences PasswordHasher reads and writes, as the hash assertions below
        // show, so keys written here are what the code under test sees.
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        AppState.instance = null;
        // The singleton field is private, so reflection nulls it; without this, getInstance could
        // return the instance from an earlier test together with its grace setting.
        Field util = AuthUtil.class.getDeclaredField("instance");
        util.setAccessible(true);
        util.set(null, null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        AppState.instance = null;
        Field pro = ProStatusManager.class.getDeclaredField("instance");
        pro.setAccessible(true);
        pro.set(null, null);
    }

    // ---- password hashing ----

    @Test
    public void plainPasswordIsMigratedToItsPbkdf2Hash() {
        // Only the plain key is written. Constructing PasswordHasher is what moves it to the hash
        // key, so the hasher must be created after this commit.
        prefs.edit().putString("auth_backup_password", "s3cret").commit();
        PasswordHasher hasher = new PasswordHasher(activity);
        // PBKDF2-HMAC-SHA1, salt of nine zero bytes, 1000 rounds, 32 bytes (computed elsewhere).
        assertEquals("=262d0526004342ac6cc238fbe1d1c0057950942dca1b7785ce06be1dcfedd78e",
                prefs.getString("auth_backup_password_hash", ""));
        // The default "x" tells a missing key from an emptied one: getting "" back means the
        // migration left the plain key present but empty.
        assertEquals("", prefs.getString("auth_backup_password", "x"));
        assertTrue(hasher.hasPassword());
        assertTrue(hasher.matches("s3cret"));
        assertFalse(hasher.matches("S3cret"));
        // Empty and null input are refused, not hashed and compared.
        assertFalse(hasher.matches(""));
        assertFalse(hasher.matches(null));
    }

    @Test
    public void unprefixedStoredHashGetsItsPrefixAndClearingRemovesThePassword() {
        // This is the same digest as above but without the leading "="; the hasher still has to
        // recognise it and match against it.
        prefs.edit().putString("auth_backup_password_hash",
                "262d0526004342ac6cc238fbe1d1c0057950942dca1b7785ce06be1dcfedd78e").commit();
        PasswordHasher hasher = new PasswordHasher(activity);
        assertTrue(hasher.matches("s3cret"));

        // An empty string works as removal, not as a zero-length password.
        hasher.setPassword("");
        assertFalse(hasher.hasPassword());
        assertFalse(hasher.matches("s3cret"));
    }

    // ---- grace period ----

    private static void sleep(long ms) {
        // An interruption is rethrown unchecked, so a timing test fails instead of carrying on
        // after a shorter wait.
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void gracePeriodIsAtLeastOneSecondAndNeedsALeaveTime() {
        AuthUtil util = AuthUtil.getInstance();
        // 0.2 s is below the one-second floor, so the grace in effect is 1 s. Traced: leave, wait
        // 500 ms and it is inside; wait 700 ms more (1200 ms in all) and it is outside.
        util.setGraceSeconds(0.2f);
        // With no leave time recorded there is nothing to measure from, so even a set grace gives
        // false.
        assertFalse("never left: no grace", util.isWithinGracePeriod());

        AppState.getInstance().setUiLeftActivity(activity);
        sleep(500);
        assertTrue("0.2 s counts as 1 s", util.isWithinGracePeriod());
        sleep(700);
        assertFalse(util.isWithinGracePeriod());

        // Raising the grace to 2.5 s after about 1.2 s away makes the same leave time count again,
        // so the setting is read on each check and not fixed when the app is left.
        util.setGraceSeconds(2.5f);
        assertTrue(util.isWithinGracePeriod());
    }

    @Test
    public void keepAuthSparesExactlyOneCheck() {
        // The fingerprint key switches the lock on so that requireAuth has something to enforce.
        // The auth state is forced true first, to see whether the check drops it.
        prefs.edit().putBoolean("auth_fingerprint", true).commit();
        AuthUtil util = AuthUtil.getInstance();
        AppState.getInstance().setAuthState(true);

        // setKeepAuth lets the next requireAuth keep the unlocked state. The second call finds the
        // flag used up and resets the state to false.
        AppState.getInstance().setKeepAuth();
        util.requireAuth(activity, false);
        assertTrue(AppState.getInstance().getAuthState().getValue());

        util.requireAuth(activity, false);
        assertFalse(AppState.getInstance().getAuthState().getValue());
    }

    @Test
    public void lockOffAlwaysCountsAsUnlocked() {
        // No lock preference is written here, and requireAuth still moves the auth state from
        // false to true.
        AuthUtil util = AuthUtil.getInstance();
        assertFalse(AppState.getInstance().getAuthState().getValue());
        util.requireAuth(activity, true);
        assertTrue(AppState.getInstance().getAuthState().getValue());
    }
}
