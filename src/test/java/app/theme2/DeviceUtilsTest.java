/*
 * Checks that a dialog built with ThemedDialogBuilder on a BaseActivity shows its message in
 * CustomThemer's secondary text colour.
 */
package app.theme2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import app.remoteconfig.RemoteConfig;
import app.ui.BaseActivity;

/**
 * App dialogs take the colour scheme's text colour.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeviceUtilsTest {

    /**
     * An empty concrete subclass, so Robolectric can build and resume a BaseActivity.
     */
    public static class ThemedActivity extends BaseActivity {
    }

    @Before
    public void initRemoteConfig() {
        // done by JournalApplication at start; app errors are logged through it
        RemoteConfig.init();
    }

    @Test
    public void dialogsTakeTheSchemeTextColour() {
        ThemedActivity activity = Robolectric.buildActivity(ThemedActivity.class).setup().get();
        AlertDialog dialog = new ThemedDialogBuilder(activity)
                .setTitle("Title").setMessage("Message").setPositiveButton("OK", null).show();
        // Idling the main looper lets the dialog finish showing before its message view is looked
        // up and its colour read.
        ShadowLooper.idleMainLooper();
        assertTrue(dialog.isShowing());
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals(CustomThemer.secondaryTextColor(), message.getCurrentTextColor());
    }
}
