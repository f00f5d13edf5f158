package fi.albedor.simplejournal;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import fi.albedor.simplejournal.ui.main.MainActivity;

/**
 * Drives the screens the way the tests share: the main screen started from the launcher, the
 * first-start terms notice, and waiting for the loader threads.
 */
public final class TestScreens {

    private TestScreens() {
    }

    /** Lets the loader threads finish and their results reach the main thread. */
    public static void settle() {
        for (int i = 0; i < 10; i++) {
            pause(15);
            ShadowLooper.idleMainLooper(350, TimeUnit.MILLISECONDS);
        }
    }

    public static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    public static void waitFor(String what, BooleanSupplier condition) {
        for (int i = 0; i < 200; i++) {
            if (condition.getAsBoolean()) return;
            pause(20);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** The main screen started with the given intent, settled; no dialog shown before it counts. */
    public static ActivityController<MainActivity> launchMain(Intent intent) {
        ShadowDialog.reset();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        settle();
        return controller;
    }

    /** The main screen as the launcher starts it. */
    public static ActivityController<MainActivity> launchMain() {
        return launchMain(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** The first start shows the terms notice; it is accepted when it shows. */
    public static void acceptTermsIfShown() {
        AlertDialog terms = (AlertDialog) ShadowDialog.getLatestDialog();
        if (terms != null && terms.isShowing()) {
            terms.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            settle();
        }
    }
}
