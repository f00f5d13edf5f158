/*
 * Holds one CustomThemer, built at ON_CREATE, and applies it to the toolbar, toolbar buttons and
 * main screen on every ON_RESUME. Menu tinting is a separate call because it needs the options
 * menu from the menu manager. reloadTheme swaps in a fresh themer and reapplies it to the toolbar,
 * menu, journal fragment navigation, drawer navigation and fab.
 */
package fi.albedor.simplejournal.ui.main.managers;

import android.view.Menu;

import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.OnLifecycleEvent;

import fi.albedor.simplejournal.R;
import fi.albedor.simplejournal.ui.main.MainActivity;
import fi.albedor.simplejournal.ui.main.MainActivityAppendix;

import app.theme2.CustomThemer;

public class ThemeManager extends MainActivityAppendix {

    private CustomThemer themeHelper;

    public ThemeManager(MainActivity activity) {
        super(activity);
    }

    private void applyToolbarTheme() {
        Toolbar toolbar = activity.findViewById(R.id.toolbar_main);
        themeHelper.themeToolbar(toolbar);
        themeHelper.tintToolbarButtons();
        themeHelper.themeMainScreen();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void onCreate() {
        themeHelper = new CustomThemer(activity);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onResume() {

        applyToolbarTheme();
    }

    public CustomThemer getThemeHelper() {
        return themeHelper;
    }

    public void applyMenuTheme() {
        Menu menu = getManagers().getMainMenuManager().getOptionsMenu();
        themeHelper.tintMenuIcons(menu);
        themeHelper.tintSearchButton(menu);
    }

    public void reloadTheme() {
        // The new themer is built first, so every step below uses it rather than the one made at
        // ON_CREATE.
        themeHelper = new CustomThemer(activity);
        applyToolbarTheme();
        applyMenuTheme();
        getManagers().getFragments().getJournalFragment().attachToNavigation();
        getManagers().getDrawerManager().getDrawerFragment().refreshNavigation();
        getManagers().getFabManager().updateFab();
    }
}
