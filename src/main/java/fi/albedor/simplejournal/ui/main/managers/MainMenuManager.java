/*
 * Builds and drives the main screen's options menu. It keeps the menu handed to
 * onCreateOptionsMenu and recomputes which items show, and some titles, from auth state,
 * preferences, the active journal, pro status, AppConfig flags and remote config. It also routes
 * item taps to the other managers. updateMenuItemVisibility does nothing until onCreateOptionsMenu
 * has stored the menu, so it can be called at any time, and the search manager reads the same
 * stored menu through getOptionsMenu. While locked, only a few items are shown, and
 * onOptionsItemSelected ignores everything except those items, the crash item and the log item.
 */
package fi.albedor.simplejournal.ui.main.managers;

import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import app.auth.AuthUtil;
import app.billing.ProStatusManager;
import app.config.AppConfig;
import app.debug.DataResetter;
import app.drivesync.DriveSyncUtils;
import app.log.EventLogger;
import app.remoteconfig.RemoteConfig;
import app.support.SupportUtil;
import logging.AppLogger;
import logging.LogDialog;

import fi.albedor.simplejournal.R;
import fi.albedor.simplejournal.db.model.Journal;
import fi.albedor.simplejournal.ui.main.MainActivity;
import fi.albedor.simplejournal.ui.main.MainActivityAppendix;

public class MainMenuManager extends MainActivityAppendix {
    private AppLogger logger = new AppLogger("MainMenuManager");
    /**
     * Menu passed to onCreateOptionsMenu; it stays null until then, and every visibility update
     * needs it.
     */
    private android.view.Menu optionsMenu;

    /**
     * When false, each visibility update hides the dev item; when true, the item is shown with
     * devTitle as its title.
     */
    private boolean devMenuEnabled = false;
    private String devTitle = "dev";

    public MainMenuManager(MainActivity activity) {
        super(activity);
    }

    /**
     * Resets app data through DataResetter, but only when AppConfig.timingLogEnabled is on;
     * otherwise the dev item does nothing.
     */
    private void runDevAction() {
        if (!AppConfig.timingLogEnabled) {
            return;
        }
        logger.logVerbose("dev action");
        DataResetter.reset(activity);
    }

    /**
     * The setup is posted to the current thread's looper rather than run now, so it runs after the
     * current pass, when the unlock action view may exist. If the view still can't be found, no
     * listener is set and the next visibility update tries again. Long-pressing the unlock action
     * retries authentication.
     */
    private void setupMenuLongClickListeners() {
        logger.logVerbose("setupMenuLongClickListeners");
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                logger.logVerbose("setupMenuLongClickListeners run");
                View v = activity.findViewById(R.id.action_unlock);
                if (v == null) {
                    logger.logVerbose("setupMenuLongClickListeners view is null");
                    return;
                }
                v.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        AuthUtil.getInstance().retryAuth();
                        return true;
                    }
                });
            }
        };
        new Handler().post(runnable );
    }

    /**
     * Sets one visibility on every listed item. updateMenuItemVisibility uses this as a baseline
     * and then overrides single items, so an item missing from this list is left as it was on each
     * update.
     */
    private void setMenuItemsVisible(Menu menu, boolean visible) {
        menu.findItem(R.id.menu_search).setVisible(visible);
        menu.findItem(R.id.action_new).setVisible(visible);
        menu.findItem(R.id.action_switch_theme).setVisible(visible);
        menu.findItem(R.id.scramble).setVisible(visible);
        menu.findItem(R.id.action_lock).setVisible(visible);
        menu.findItem(R.id.action_settings).setVisible(visible);
        menu.findItem(R.id.action_store).setVisible(visible);
        menu.findItem(R.id.action_feedback).setVisible(visible);

        menu.findItem(R.id.action_manage_journal).setVisible(visible);
        menu.findItem(R.id.action_delete_empty_journal).setVisible(visible);
        menu.findItem(R.id.action_rename_journal).setVisible(visible);
        menu.findItem(R.id.action_set_journal_color).setVisible(visible);
        menu.findItem(R.id.action_export_journal).setVisible(visible);

        menu.findItem(R.id.action_debug_dev).setVisible(visible);
        menu.findItem(R.id.action_sync_now).setVisible(visible);
        menu.findItem(R.id.action_crash_main).setVisible(visible);
        menu.findItem(R.id.action_app_log).setVisible(visible);
    }

    /**
     * Order matters here: a bulk set comes first, then per-item rules, each able to override the
     * ones before it. With invalidate true, the activity is asked to rebuild the menu at the end.
     * onCreateOptionsMenu passes false because the menu is being built at that moment.
     */
    public void updateMenuItemVisibility(Boolean invalidate) {
        logger.logVerbose("updateMenuItemVisibility invalidate: " + invalidate);
        new StringBuilder().append("updateMenuItemVisibility invalidate=").append(invalidate);

        Menu menu = optionsMenu;
        if (null == menu) {
            return;  // Options menu not created yet.
        }

        setupMenuLongClickListeners();

        // A false auth value is handled as locked. Everything is hidden, then only unlock, theme
        // switch and, optionally, new entry and the app log are turned back on. The method returns
        // before any of the unlocked rules below run.
        if (!getAppState().getAuthState().getValue()) {
            // The open menu closes on lock unless the keep-menu-open preference is set.
            if (! getPreferences().isKeepMenuOpen()) {
                menu.close();
            }
            setMenuItemsVisible(menu, false);
            menu.findItem(R.id.action_unlock).setVisible(true);

            // New entries stay available while locked only if the scramble-allow-new preference is
            // on and new entries are not disabled.
            if (getPreferences().isAuthScrambleAllowNew() && !getPreferences().isNewEntryDisabled()) {
                menu.findItem(R.id.action_new).setVisible(true);
            }

            menu.findItem(R.id.action_switch_theme).setVisible(true);

            // allow explicit log access
            if (AppConfig.timingLogEnabled) menu.findItem(R.id.action_app_log).setVisible(true);
            return;
        }

        menu.findItem(R.id.action_unlock).setVisible(false);
        setMenuItemsVisible(menu, true);

        if (getPreferences().isNewEntryDisabled()) {
            optionsMenu.findItem(R.id.action_new).setVisible(false);
        }

        // The journal items need an active journal; with none, the manage, rename and color items
        // are hidden. Example: an active journal named Work gives the title "Manage Work".
        Journal journal = getAppState().getActiveJournal().getValue();
        Boolean validJournal = journal != null;
        menu.findItem(R.id.action_manage_journal).setVisible(validJournal);
        if (validJournal) {
            menu.findItem(R.id.action_manage_journal).setTitle("Manage " + journal.getName());
        }
        menu.findItem(R.id.action_rename_journal).setVisible(validJournal);
        menu.findItem(R.id.action_set_journal_color).setVisible(validJournal);
        // Export is hidden here whatever the pro status, and no later line in this method shows it
        // again.
        menu.findItem(R.id.action_export_journal).setVisible(false);

        // Because of the short-circuit &&, the database is queried for emptiness only when a
        // journal is active. The delete item appears only for an empty active journal.
        Boolean journalEmpty = validJournal && Journal.isEmpty(getDatabaseHelper(), journal);
        menu.findItem(R.id.action_delete_empty_journal).setVisible(journalEmpty);

        // The progress value picks the title: true gives "Unscramble" and false gives "Scramble!".
        // The value is unboxed here, so it has to be non-null.
        Boolean scrambled = getAppState().getProgress().getValue();
        menu.findItem(R.id.scramble).setTitle(scrambled ? "Unscramble" : "Scramble!");

        // The lock item also needs AuthUtil to report authed, separately from the app-state check
        // above.
        if (!AuthUtil.getInstance().isAuthed()) {
            menu.findItem(R.id.action_lock).setVisible(false);
        }
        if (!AppConfig.offlineSyncEnabled) {
            menu.findItem(R.id.scramble).setVisible(false);
        }

        // A null pro status is handled the same as false: export and sync-now are hidden.
        Boolean purchased = ProStatusManager.getInstance().hasProAccess();
        if (purchased == null || purchased == false) {
            menu.findItem(R.id.action_export_journal).setVisible(false);
            menu.findItem(R.id.action_sync_now).setVisible(false);
        }

        // Sync-now needs both pro access and DriveSyncUtils reporting ready; failing either check
        // hides it.
        if (!DriveSyncUtils.isReadyToSync(activity)) {
            menu.findItem(R.id.action_sync_now).setVisible(false);
        }

        String upgradeTitle = "Upgrade \ud83d\udc51";
        menu.findItem(R.id.action_store).setTitle(upgradeTitle);
        // The store item is pinned to the app bar when remote config asks for that. The next lines
        // then hide it if pro is owned, if the store is switched off remotely, or in debug mode,
        // and any one of these is enough.
        if (RemoteConfig.isStoreAppbarEnabled()) menu.findItem(R.id.action_store).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (purchased != null && purchased == true) {
            // Even when store is visible, hide it when user has already purchased!
            menu.findItem(R.id.action_store).setVisible(false);
        }
        if (!RemoteConfig.isStoreVisible()) menu.findItem(R.id.action_store).setVisible(false);
        if (AppConfig.debugMode) menu.findItem(R.id.action_store).setVisible(false);

        menu.findItem(R.id.action_feedback).setVisible(false);

        // The dev item keeps the baseline visibility only when devMenuEnabled is set, and then
        // takes devTitle as its title.
        if (devMenuEnabled) {
            menu.findItem(R.id.action_debug_dev).setTitle(devTitle);
        } else {
            menu.findItem(R.id.action_debug_dev).setVisible(false);
        }

        menu.findItem(R.id.action_crash_main).setVisible(false);

        // The app log item is visible exactly when timing logging is enabled, overriding the
        // baseline.
        boolean timingLogEnabled = AppConfig.timingLogEnabled;
        MenuItem miAppLog = menu.findItem(R.id.action_app_log);
        if (!timingLogEnabled) {
            miAppLog.setVisible(false);
        } else {
            miAppLog.setVisible(true);
        }

        if (invalidate) {
            activity.invalidateOptionsMenu();
        }
    }

    /**
     * Does nothing before the menu has been created.
     */
    public void closeOptionsMenu() {
        if (optionsMenu != null) {
            optionsMenu.close();
        }
    }

    // This is null until onCreateOptionsMenu, so updateMenuItemVisibility can be
    // called from whenever, but the actual update is only done after first
    // createOptionsMenu.
    public android.view.Menu getOptionsMenu() {
        return optionsMenu;
    }

    /**
     * The menu is stored before inflating and updating because updateMenuItemVisibility reads the
     * field and returns early while it is null. The method then tints the icons and asks the menu
     * manager from getManagers to close the menu. Returning true tells the framework to display
     * the menu.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        logger.logVerbose("onCreateOptionsMenu");
        optionsMenu = menu;

        activity.getMenuInflater().inflate(R.menu.main, menu);

        updateMenuItemVisibility(false);

        activity.colorMenuIcons(menu);
        logger.logVerbose("onCreateOptionsMenu done");

        getManagers().getMainMenuManager().closeOptionsMenu();

        return true;
    }

    /**
     * Returns true when the item was handled here and false to leave it to the framework. Two
     * gates come first. While the auth manager reports locked, only unlock, theme switch, crash,
     * app log and, with the scramble-allow-new preference on, new entry get through. After that,
     * the activity must allow opening the menu.
     */
    public boolean onOptionsItemSelected(MenuItem item) {

        // While locked, only a few menu items are handled.
        if (    !getManagers().getAuthManager().isUnlocked() &&
                 !(item.getItemId() == R.id.action_new && getPreferences().isAuthScrambleAllowNew()) &&
                 !(item.getItemId() == R.id.action_unlock) &&
                 // Always allow functions that are safe/required to use.
                 !(item.getItemId() == R.id.action_switch_theme) &&
                 !(item.getItemId() == R.id.action_crash_main) &&
                 !(item.getItemId() == R.id.action_app_log)
                ) {
            return false;
        }

        if (!activity.canOpenMenu()) {
            return false;
        }

        // Most branches log an analytics event under a fixed name before delegating to another
        // manager.
        switch (item.getItemId()) {
            case R.id.action_app_log:
                LogDialog.showLogDialog(activity);
                return true;
            case R.id.action_crash_main:
                // Passes the lock gate above, so this deliberate crash can be triggered while
                // locked.
                throw new AssertionError("Deliberate crash, MainActivity");
            case R.id.action_debug_dev:
                runDevAction();
                return true;
            case R.id.action_delete_empty_journal:
                EventLogger.logEvent(activity, "menu_delete_journal");

                getManagers().getJournalActionsManager().deleteEmptyJournal(getJournal());
                return true;
            case R.id.action_export_journal:
                EventLogger.logEvent(activity, "export_single_journal");

                getManagers().getJournalActionsManager().exportJournal(getJournal());
                return true;
            case R.id.action_feedback:
                SupportUtil.openFeedbackPage(activity);
                return true;
            case R.id.action_lock:
                EventLogger.logEvent(activity, "menu_lock");

                AuthUtil.getInstance().unlockWithoutPrompt();
                return true;
            case R.id.action_manage_journal:
                EventLogger.logEvent(activity, "menu_manage_journal");

                getManagers().getJournalActionsManager().showCurrentJournalSettings();
                return true;
            case R.id.action_new:
                EventLogger.logEvent(activity, "menu_new_entry");

                getManagers().getUiActionsManager().addNewNote();
                return true;
            case R.id.action_rename_journal:
                EventLogger.logEvent(activity, "menu_rename_journal");

                getManagers().getJournalActionsManager().showRenameDialog(getJournal());
                return true;
            case R.id.action_set_journal_color:
                EventLogger.logEvent(activity, "menu_set_journal_color");

                getManagers().getJournalActionsManager().showColorPicker(getJournal());
                return true;
            case R.id.action_settings:
                EventLogger.logEvent(activity, "menu_open_settings");

                getManagers().getUiActionsManager().openSettings();
                return true;
            case R.id.action_store:
                EventLogger.logEvent(activity, "open_store_main_menu");

                getManagers().getUiActionsManager().openDocumentation();
                return true;
            case R.id.action_switch_theme:
                EventLogger.logEvent(activity, "menu_switch_theme");

                getManagers().getUiActionsManager().resetAndRecreate();
                return true;
            case R.id.action_sync_now:
                EventLogger.logEvent(activity, "sync_now_main_menu");

                getManagers().getDriveSyncManager().updateSyncNotification();
                return true;
            case R.id.action_unlock:
                EventLogger.logEvent(activity, "menu_unlock");

                AuthUtil.getInstance().initAuth();
                return true;
            case R.id.scramble:
                EventLogger.logEvent(activity, "menu_scramble");

                getManagers().getUiActionsManager().setScrambleLock(null);
                return true;
            // Unknown items return false so the framework or fragments can handle them.
            default:
                return false;
        }
    }

}
