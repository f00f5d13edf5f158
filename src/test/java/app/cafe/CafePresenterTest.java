/*
 * Drives the path from MainActivity's toolbar to the settings screen, enters a magic code there
 * and checks the hidden cafe dialog and its Buy button under Robolectric. openSettings takes the
 * Intent that MainActivity starts and builds SettingsActivity from it by hand, pausing and
 * stopping the main activity around that step in the order Android uses when one activity covers
 * another. magicCode finds the magic-code row in the preference list, clicks it and fills in the
 * text dialog it opens. tearDown destroys the settings activity first, then the main one, and then
 * resets process-wide state through TestProcess.
 */
package app.cafe;

import static fi.albedor.simplejournal.TestScreens.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import app.settings.AppSettings;
import fi.albedor.simplejournal.R;
import fi.albedor.simplejournal.TestScreens;
import fi.albedor.simplejournal.ui.main.MainActivity;
import fi.albedor.simplejournal.ui.settings.SettingsActivity;

/**
 * The coffee tip: magic code "coffee" in the settings opens the hidden cafe, whose Buy runs the
 * real billing library's purchase flow to the same unpaid answer (billing unavailable here).
 */
@RunWith(RobolectricTestRunner.class)
public class CafePresenterTest {

    private ActivityController<MainActivity> mainController;
    private ActivityController<SettingsActivity> settingsController;

    @After
    public void tearDown() throws Exception {
        // Either controller is still null if the test failed before creating it.
        if (settingsController != null) settingsController.pause().stop().destroy();
        if (mainController != null) mainController.pause().stop().destroy();
        settle();
        fi.albedor.simplejournal.TestProcess.reset();
    }

    private SettingsActivity openSettings() {
        mainController = TestScreens.launchMain();
        TestScreens.acceptTermsIfShown();
        MainActivity main = mainController.get();
        // Runs main-looper work due within one second so the toolbar menu exists before its action
        // is triggered.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Toolbar toolbar = main.findViewById(R.id.toolbar_main);
        toolbar.getMenu().performIdentifierAction(R.id.action_settings, 0);
        settle();
        // Robolectric records started activities instead of launching them, so the settings screen
        // is built from the recorded Intent.
        Intent started = shadowOf(main).getNextStartedActivity();
        // Main is paused before settings is created and stopped after it resumes, as in a real
        // switch between activities.
        mainController.pause();
        settingsController = Robolectric.buildActivity(SettingsActivity.class, started).setup();
        mainController.stop();
        settle();
        return settingsController.get();
    }

    /** Taps "magic code" in the settings list, types the code and presses Next. */
    private static void magicCode(SettingsActivity settings, String code) {
        // The preference screen shows a ListView of Preference objects. The row whose item is the
        // same object as the magic-code preference is clicked, which goes through the normal list
        // click path.
        PreferenceFragment f = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.settings_frame);
        Preference p = f.findPreference("settings_magic_code");
        ListView list = settings.findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == p) {
                list.performItemClick(null, i, adapter.getItemId(i));
                settle();
            }
        }
        // The click opens a text-input dialog. The code goes into its field, and the positive
        // button submits it.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.text_input_dialog_text)).setText(code);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    @Test
    public void coffeeCodeOpensTheCafeAndBuyingEndsUnpaid() {
        Application app = RuntimeEnvironment.getApplication();
        SettingsActivity settings = openSettings();
        magicCode(settings, "coffee");

        // The code "coffee" leaves the cafe as the newest dialog.
        AlertDialog cafe = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(cafe.isShowing());
        assertEquals("The hidden cafe", shadowOf(cafe).getTitle().toString());
        // No cups bought yet: nothing to drink.
        assertFalse(cafe.getButton(DialogInterface.BUTTON_NEUTRAL).isEnabled());

        // The positive button is Buy. With billing unavailable, the purchase flow ends in a toast
        // reporting the setup error.
        cafe.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();

        assertEquals("Billing client setup failed, error 3", ShadowToast.getTextOfLatestToast());
        AppSettings cups = new AppSettings(app);
        // A failed purchase adds no cups and no total, and the cafe stays open with drinking still
        // disabled.
        assertEquals(0, cups.getCoffeeCups());
        assertEquals(0, cups.getCoffeeTotal());
        assertTrue(cafe.isShowing());
        assertFalse(cafe.getButton(DialogInterface.BUTTON_NEUTRAL).isEnabled());
    }
}
