package app.theme2;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;

import fi.albedor.simplejournal.R;

import app.settings.AppSettings;

/**
 * Picks the activity and dialog themes from the app's light/dark setting. The colors within a
 * theme come from CustomThemer.
 */
public class DeviceUtils {

    /**
     * Must run before super.onCreate, so the window and the action bar are built with it.
     */
    public static void applyTheme(Activity activity) {
        activity.setTheme(getThemeResId(activity));
    }

    public static int getThemeResId(Activity activity) {
        return isDarkTheme(activity) ? R.style.AppTheme_Dark : R.style.AppTheme_Light;
    }

    /**
     * Theme of the AppCompat dialogs (color pickers).
     */
    public static int getDialogTheme(Activity activity) {
        return isDarkTheme(activity) ? R.style.AppTheme_Dialog_Dark : R.style.AppTheme_Dialog_Light;
    }

    /**
     * The app's own setting, not the system's.
     */
    public static boolean isDarkTheme(Context context) {
        return new AppSettings(context).isDarkThemeEnabled();
    }

    /**
     * Whether the system is in night mode.
     */
    public static Boolean isDarkThemeActive(Context context) {
        int mode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return mode == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * Switches between the light and the dark theme; the caller recreates the activity.
     */
    public static void resetTheme(Activity activity) {
        AppSettings settings = new AppSettings(activity);
        settings.setDarkThemeEnabled(!settings.isDarkThemeEnabled());
    }

    /**
     * Journal colors can be shown on every built-in and custom scheme; the tree names no
     * device or scheme that cannot.
     */
    public static boolean isColorSupported(Activity activity) {
        return true;
    }
}
