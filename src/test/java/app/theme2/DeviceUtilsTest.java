package app.theme2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import app.remoteconfig.RemoteConfig;
import app.settings.AppSettings;
import app.ui.BaseActivity;

/**
 * Activities take the light or dark theme from the setting before they are created, the menu's
 * "switch theme" flips it, and app dialogs take the colour scheme's text colour.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeviceUtilsTest {

    public static class ThemedActivity extends BaseActivity {
    }

    @Before
    public void initRemoteConfig() {
        // done by JournalApplication at start; app errors are logged through it
        RemoteConfig.init();
    }

    private static boolean isLight(BaseActivity activity) {
        TypedValue v = new TypedValue();
        activity.getTheme().resolveAttribute(androidx.appcompat.R.attr.isLightTheme, v, true);
        return v.data != 0;
    }

    @Test
    public void switchThemeRecreatesInTheOtherTheme() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("dark_theme_enabled", false).commit();
        ActivityController<ThemedActivity> controller = Robolectric.buildActivity(ThemedActivity.class).setup();
        assertTrue(isLight(controller.get()));

        DeviceUtils.resetTheme(controller.get());
        assertTrue(new AppSettings(controller.get()).isDarkThemeEnabled());
        controller.recreate();
        assertFalse(isLight(controller.get()));
    }

    @Test
    public void dialogsTakeTheSchemeTextColour() {
        ThemedActivity activity = Robolectric.buildActivity(ThemedActivity.class).setup().get();
        AlertDialog dialog = new ThemedDialogBuilder(activity)
                .setTitle("Title").setMessage("Message").setPositiveButton("OK", null).show();
        ShadowLooper.idleMainLooper();
        assertTrue(dialog.isShowing());
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals(CustomThemer.secondaryTextColor(), message.getCurrentTextColor());
    }
}
