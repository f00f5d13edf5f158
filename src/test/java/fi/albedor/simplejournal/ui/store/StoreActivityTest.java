package fi.albedor.simplejournal.ui.store;

import static fi.albedor.simplejournal.TestScreens.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import app.billing.ProStatusManager;
import app.crypto2.GsonFactory2;
import app.settings.AppSettings;
import fi.albedor.simplejournal.R;
import fi.albedor.simplejournal.TestScreens;
import fi.albedor.simplejournal.ui.main.MainActivity;

/**
 * The store as the user reaches it: main menu "Upgrade", the offer shown while Play billing (the
 * real library, which answers "billing unavailable" here) leaves the user unpaid, Buy, and the
 * store's menu links. Pro is only ever set by this test code, through the cached status.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreActivityTest {

    private Application app;
    private ActivityController<MainActivity> mainController;
    private ActivityController<StoreActivity> storeController;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        if (storeController != null) storeController.pause().stop().destroy();
        if (mainController != null) mainController.pause().stop().destroy();
        settle();
        fi.albedor.simplejournal.TestProcess.reset();
    }

    // ---- driving the screens ----

    private MainActivity launchMain(boolean acceptTerms) {
        mainController = TestScreens.launchMain();
        if (acceptTerms) {
            TestScreens.acceptTermsIfShown();
        }
        return mainController.get();
    }

    /** Main menu → "Upgrade 👑", and the started activity is brought up. */
    private StoreActivity openStore() {
        MainActivity main = mainController.get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Toolbar toolbar = main.findViewById(R.id.toolbar_main);
        assertTrue(toolbar.getMenu().findItem(R.id.action_store).isVisible());
        assertEquals("Upgrade \ud83d\udc51", toolbar.getMenu().findItem(R.id.action_store).getTitle().toString());
        toolbar.getMenu().performIdentifierAction(R.id.action_store, 0);
        settle();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(StoreActivity.class.getName(), started.getComponent().getClassName());
        mainController.pause();
        storeController = Robolectric.buildActivity(StoreActivity.class, started).setup();
        mainController.stop();
        settle();
        return storeController.get();
    }

    private void setProByTest() {
        new AppSettings(app).setStatePuppy(GsonFactory2.createGson().toJson(new Date()));
    }

    private static boolean shown(StoreActivity store, int id) {
        return store.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static boolean menuVisible(StoreActivity store, int id) {
        Toolbar toolbar = store.findViewById(R.id.toolbar_store);
        return toolbar.getMenu().findItem(id).isVisible();
    }

    private static String text(StoreActivity store, int id) {
        return ((TextView) store.findViewById(id)).getText().toString();
    }

    // ---- job 1: open the store from the menu ----

    @Test
    public void storeOpensFromTheMenuWithTheOfferWhileBillingIsUnavailable() {
        launchMain(true);
        StoreActivity store = openStore();

        // The real billing library answered the connection with BILLING_UNAVAILABLE (3).
        ProStatusManager status = ProStatusManager.getInstance();
        assertEquals(ProStatusManager.STATE_SUPPORTED, status.getState());
        assertFalse(status.isBillingConnected());
        assertFalse(status.hasProAccess());

        assertEquals("Upgrade", store.getSupportActionBar().getTitle().toString());
        assertTrue(shown(store, R.id.store_layout_available));
        assertFalse(shown(store, R.id.store_layout_upgraded));
        assertTrue(text(store, R.id.store_features_text).contains("Sync to Google Drive"));
        assertTrue(text(store, R.id.store_features_text).contains("Custom color themes"));
        assertTrue(shown(store, R.id.store_button_bottom));
        assertEquals("Buy", text(store, R.id.store_button_bottom));
        assertFalse(shown(store, R.id.store_button_monthly));
        assertFalse(shown(store, R.id.store_button_annual));
        // Rating is offered to pro users only.
        assertFalse(menuVisible(store, R.id.action_rating));
        assertTrue(menuVisible(store, R.id.action_support));
        assertTrue(menuVisible(store, R.id.action_learn_more));
    }

    // ---- job 2: buy ----

    @Test
    public void buyWithBillingUnavailableLeavesTheAppUnpaid() {
        launchMain(true);
        StoreActivity store = openStore();

        store.findViewById(R.id.store_button_bottom).performClick();
        settle();

        ProStatusManager status = ProStatusManager.getInstance();
        assertEquals(ProStatusManager.STATE_SUPPORTED, status.getState());
        assertFalse(status.hasProAccess());
        assertNull(new AppSettings(app).getStatePuppy());
        // Still the offer with its Buy button, no thanks.
        assertTrue(shown(store, R.id.store_button_bottom));
        assertTrue(shown(store, R.id.store_layout_available));
        assertFalse(shown(store, R.id.store_layout_upgraded));
        // Nothing was handed to a purchase screen.
        assertNull(shadowOf(store).getNextStartedActivity());
    }

    @Test
    public void withProSetByTheTestTheStoreThanksInsteadOfSelling() {
        setProByTest();
        launchMain(true);
        Toolbar toolbar = mainController.get().findViewById(R.id.toolbar_main);
        // A pro user doesn't see "Upgrade" in the main menu; the store is still reachable by intent.
        assertFalse(toolbar.getMenu().findItem(R.id.action_store).isVisible());
        storeController = Robolectric.buildActivity(StoreActivity.class,
                new Intent(app, StoreActivity.class)).setup();
        settle();
        StoreActivity store = storeController.get();

        assertEquals("Thank you for upgrading!", text(store, R.id.textview_store_bigtext));
        assertTrue(shown(store, R.id.store_layout_upgraded));
        assertFalse(shown(store, R.id.store_layout_available));
        assertFalse(shown(store, R.id.button_container));
        assertTrue(menuVisible(store, R.id.action_rating));
    }

    // ---- job 4: rate, support and legal links ----

    @Test
    public void supportAndLearnMoreStartTheirIntents() {
        launchMain(true);
        StoreActivity store = openStore();

        shadowOf(store).clickMenuItem(R.id.action_support);
        Intent mail = shadowOf(store).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals("mailto:hello@diary-app.example?subject=Need help", mail.getData().toString());

        shadowOf(store).clickMenuItem(R.id.action_learn_more);
        Intent page = shadowOf(store).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // Own pages get "?light" only when the app's dark theme is off; it is on by default.
        assertEquals("https://diary-app.example/pro", page.getData().toString());
    }

    @Test
    public void rateTheAppWithoutPlayStoreIsHandledWithoutACrash() {
        setProByTest();
        launchMain(true);
        storeController = Robolectric.buildActivity(StoreActivity.class,
                new Intent(app, StoreActivity.class)).setup();
        settle();
        StoreActivity store = storeController.get();
        assertTrue(menuVisible(store, R.id.action_rating));

        assertTrue(shadowOf(store).clickMenuItem(R.id.action_rating));
        settle();

        // The review request fails here (Play review: "The Play Store app is either not installed
        // or not the official version"); the failure is handled and the store stays up as it was.
        assertFalse(store.isFinishing());
        assertTrue(shown(store, R.id.store_layout_upgraded));
        // Instead of the review dialog, the app's store page is opened.
        Intent storePage = shadowOf(store).getNextStartedActivity();
        assertNotNull("the store page was not opened", storePage);
        assertEquals(Intent.ACTION_VIEW, storePage.getAction());
        assertEquals("market://details?id=" + app.getPackageName(), storePage.getData().toString());
    }

    @Test
    public void termsLinkInTheFirstStartNoticeOpensTheTerms() {
        MainActivity main = launchMain(false);
        AlertDialog terms = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(terms);
        assertTrue(terms.isShowing());
        TextView message = terms.findViewById(R.id.custom_note_text);
        Spanned text = (Spanned) message.getText();
        int at = text.toString().indexOf("Terms and Conditions");
        assertTrue(at >= 0);
        ClickableSpan[] links = text.getSpans(at, at + 1, ClickableSpan.class);
        assertEquals(1, links.length);

        links[0].onClick(message);
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://app.example/terms", browser.getData().toString());
    }
}
