/*
 * Tests ProStatusManager's pro decision, BillingManager's purchase check and one pro-gated screen
 * under Robolectric, where the billing service is unavailable. The cached status is a JSON date of
 * the last confirmation, stored through AppSettings.setStatePuppy: cachePro writes it at a chosen
 * age, and setLiveResult sets the manager's private hasPro field to simulate a live billing
 * answer. The UI test saves a journal, launches MainActivity through TestScreens, selects the
 * journal in the drawer and opens its manage dialog. tearDown takes any launched activity through
 * its lifecycle, runs pending work with settle and resets process-wide state through TestProcess,
 * so singletons do not carry over between tests.
 */
package app.billing;

import static fi.albedor.simplejournal.TestScreens.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.crypto2.GsonFactory2;
import app.db.JournalDbHelper;
import app.settings.AppSettings;
import billing2.BillingManager;
import fi.albedor.simplejournal.R;
import fi.albedor.simplejournal.TestScreens;
import fi.albedor.simplejournal.db.model.Journal;
import fi.albedor.simplejournal.ui.main.MainActivity;

/**
 * What decides "pro": the cached status and its 30-day window, the live billing answer winning
 * over the cache, the purchase signature check, and a pro-gated feature (export from the journal's
 * settings) that refuses an unpaid user and opens once the test sets pro.
 */
@RunWith(RobolectricTestRunner.class)
public class ProStatusManagerTest {

    /**
     * Millisecond units used to build cache ages.
     */
    private static final long HOUR = 3600_000L;
    private static final long DAY = 24 * HOUR;

    private Application app;
    private AppSettings settings;
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        settings = new AppSettings(app);
    }

    @After
    public void tearDown() throws Exception {
        // The controller is set only by the UI test; the other tests leave it null.
        if (controller != null) controller.pause().stop().destroy();
        settle();
        fi.albedor.simplejournal.TestProcess.reset();
    }

    /** Pro as only a test may set it: the cached confirmation time. */
    private void cachePro(long ageMs) {
        // The date is serialised with GsonFactory2's Gson so its format matches what the manager
        // parses. ageMs is subtracted from now, so a negative age puts the date in the future.
        settings.setStatePuppy(GsonFactory2.createGson().toJson(new Date(System.currentTimeMillis() - ageMs)));
    }

    private static void setLiveResult(ProStatusManager status, Boolean hasPro) throws Exception {
        // The field is a Boolean, which is why the helper takes a boxed value.
        Field f = ProStatusManager.class.getDeclaredField("hasPro");
        f.setAccessible(true);
        f.set(status, hasPro);
    }

    // ---- cached status ----

    @Test
    public void cachedStatusCountsForThirtyDaysAndToleratesTwoHoursOfClockSkew() {
        ProStatusManager status = ProStatusManager.getInstance();
        // settle runs pending work so that the state read next is final.
        settle();
        // Billing is unavailable here, so no live answer replaces the cache.
        assertEquals(ProStatusManager.STATE_SUPPORTED, status.getState());
        assertFalse(status.hasProAccess());

        // Ages traced: 0 and 29 days fall inside the 30-day window and 31 days falls outside. An
        // age of -1 hour is a date one hour ahead and is accepted as clock skew, while -3 hours
        // goes past the two-hour tolerance.
        cachePro(0);
        assertTrue(status.hasProAccess());
        cachePro(29 * DAY);
        assertTrue(status.hasProAccess());
        cachePro(31 * DAY);
        assertFalse(status.hasProAccess());
        cachePro(-1 * HOUR);
        assertTrue(status.hasProAccess());
        cachePro(-3 * HOUR);
        assertFalse(status.hasProAccess());
        // Unparseable and missing cache values both count as no pro instead of throwing.
        settings.setStatePuppy("not a date");
        assertFalse(status.hasProAccess());
        settings.setStatePuppy(null);
        assertFalse(status.hasProAccess());
    }

    @Test
    public void aLiveBillingAnswerWinsOverTheCache() throws Exception {
        ProStatusManager status = ProStatusManager.getInstance();
        settle();
        cachePro(0);
        assertTrue(status.hasProAccess());

        // A live false overrides a fresh cache entry. After the cache is cleared, a live true
        // alone grants access.
        setLiveResult(status, false);
        assertFalse(status.hasProAccess());

        settings.setStatePuppy(null);
        setLiveResult(status, true);
        assertTrue(status.hasProAccess());
    }

    // ---- purchase signature ----

    @Test
    public void aPurchaseWhoseSignatureDoesNotVerifyIsRefused() throws Exception {
        // Each onPurchasesLoaded call is copied into a list of its own, so the outer size counts
        // the calls and each entry shows what that call was given.
        final List<List<Purchase>> loaded = new ArrayList<>();
        BillingManager billing = new BillingManager(app, new BillingManager.PurchaseListener() {
            @Override
            public void onPurchasesLoaded(List<Purchase> purchases) {
                loaded.add(new ArrayList<>(purchases));
            }

            @Override
            public void onPurchaseFailed(String sku, int code) {
            }

            @Override
            public void onReady() {
            }

            @Override
            public void onDisconnected() {
            }

            @Override
            public void onSetupFailed(int code) {
            }
        });
        // The JSON names the pro product but carries a signature that does not verify against it.
        Purchase forged = new Purchase("{\"orderId\":\"GPA.1\",\"packageName\":\"fi.albedor.simplejournal\","
                + "\"productId\":\"pro_upgrade_8\",\"purchaseTime\":1,\"purchaseState\":0,"
                + "\"purchaseToken\":\"token\",\"acknowledged\":false}", "c2lnbmF0dXJl");
        // This confirms the library parsed the JSON, so the refusal below comes from verification
        // and not from a malformed purchase.
        assertEquals("pro_upgrade_8", forged.getProducts().get(0));

        // Response code 0 is the billing library's OK code, which leaves the signature as the only
        // ground for refusal.
        billing.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(0).build(),
                Collections.singletonList(forged));

        // The listener hears of no verified purchase (an accepted one would also be acknowledged,
        // which needs a connected client).
        assertEquals(1, loaded.size());
        assertTrue(loaded.get(0).isEmpty());
        // No confirmation date was cached, so the refusal leaves nothing that hasProAccess could
        // pick up later.
        assertNull(settings.getStatePuppy());
        assertFalse(ProStatusManager.getInstance().hasProAccess());
    }

    // ---- a pro-gated feature ----

    private MainActivity launchWithJournal() {
        // The journal is saved before launch so the drawer lists it when MainActivity builds.
        JournalDbHelper db = OpenHelperManager.getHelper(app, JournalDbHelper.class);
        Journal j = new Journal();
        j.setName("Home");
        j.save(db);
        controller = TestScreens.launchMain();
        TestScreens.acceptTermsIfShown();
        MainActivity activity = controller.get();
        RecyclerView drawer = activity.findViewById(R.id.drawer_journals_recycler);
        // Measuring and laying out at a fixed 600×2000 makes the RecyclerView create its rows as
        // children, so they can be searched and clicked.
        drawer.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        drawer.layout(0, 0, 600, 2000);
        for (int i = 0; i < drawer.getChildCount(); i++) {
            View row = drawer.getChildAt(i);
            TextView text = row.findViewById(R.id.drawer_journal_item_textview);
            // Clicking the row titled Home selects that journal, which is what makes the toolbar
            // offer "Manage Home".
            if ("Home".equals(text.getText().toString())) row.performClick();
        }
        settle();
        return activity;
    }

    /** Menu "Manage Home" → the journal's settings dialog → its export button. */
    private Button exportButton(MainActivity activity) {
        // Runs main-looper work due within one second so the toolbar menu is built before it is
        // read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Toolbar toolbar = activity.findViewById(R.id.toolbar_main);
        assertEquals("Manage Home", toolbar.getMenu().findItem(R.id.action_manage_journal).getTitle().toString());
        toolbar.getMenu().performIdentifierAction(R.id.action_manage_journal, 0);
        settle();
        // The manage dialog is the latest one shown and the button is looked up inside it, so
        // after a state change the caller has to reopen the dialog through this helper.
        Dialog manage = ShadowDialog.getLatestDialog();
        assertTrue(manage.isShowing());
        return manage.findViewById(R.id.manage_action_export_single_journal);
    }

    @Test
    public void exportRefusesAnUnpaidUserAndOpensWithProSetByTheTest() {
        MainActivity activity = launchWithJournal();

        Button export = exportButton(activity);
        // For an unpaid user the export label ends with a crown, which marks it as pro-only.
        assertEquals("Export Home \ud83d\udc51", export.getText().toString());
        Dialog manage = ShadowDialog.getLatestDialog();
        export.performClick();
        settle();
        assertEquals("\ud83d\udc51 Pro feature, upgrade first", ShadowToast.getTextOfLatestToast());
        // This is an identity check: no new dialog opened, and the manage dialog is still the
        // latest.
        assertTrue(manage == ShadowDialog.getLatestDialog());

        // With pro cached, reopening the menu rebuilds the dialog. Its export button now drops the
        // crown and opens the export dialog, which is recognised by its encryption spinner.
        cachePro(0);
        export = exportButton(activity);
        assertEquals("Export Home", export.getText().toString());
        export.performClick();
        settle();
        Dialog exportDialog = ShadowDialog.getLatestDialog();
        assertNotNull(exportDialog.findViewById(R.id.export_pre_spinner_enc));
        assertTrue(exportDialog.isShowing());
    }
}
