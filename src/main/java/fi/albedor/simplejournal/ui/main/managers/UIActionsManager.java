/*
 * Runs the main screen's user actions: starting note editing, opening settings, the store page and
 * the changelog dialog, toggling the scramble lock and resetting the theme. Each action reads
 * preferences and app state, then hands off to other managers such as the drawer, menu, refresh
 * and state persistence managers.
 */
package fi.albedor.simplejournal.ui.main.managers;

import android.content.Intent;
import android.widget.Toast;

import fi.albedor.simplejournal.ui.editnote.EditNoteActivity;
import fi.albedor.simplejournal.ui.main.MainActivity;
import fi.albedor.simplejournal.ui.main.MainActivityAppendix;
import fi.albedor.simplejournal.ui.settings.SettingsActivity;

import app.notices.ChangelogDialog;

import app.billing.ProStatusManager;

import app.theme2.DeviceUtils;

public class UIActionsManager extends MainActivityAppendix {

    public UIActionsManager(MainActivity activity) {
        super(activity);
    }

    private void launchEditNote(String intentName) {
        Intent editNoteIntent = new Intent(activity, EditNoteActivity.class);
        editNoteIntent.setAction(intentName);
        // Only a new-note launch with an active journal carries its id. Other actions, or no
        // active journal, start the editor without one.
        if ("custom.action.new".equals(intentName) && getJournal() != null)
            editNoteIntent.putExtra("journal_id", getJournal().get_id());
        activity.startActivity(editNoteIntent);
    }

    protected void addNewNote() {
        // if journal is default (null) and option to enforce journal is on, launch drawer

        if (getAppState().getActiveJournal().getValue() == null && getPreferences().isPreventDefaultJournal()) {
            logger.logVerbose("prevent adding to default journal");
            // A user who is not authenticated and lacks the drawer-while-scrambled setting only
            // gets a toast. Everyone else gets the drawer to pick a journal.
            if (!activity.getManagers().getAuthManager().isAuthenticated() && !getPreferences().isAuthScrambleAllowDrawer())
                Toast.makeText(activity, "Adding to default journal prevented - you need to enable 'allow drawer while scramble locked' setting to be able to choose a journal without unlocking", Toast.LENGTH_SHORT).show();
            else
                getManagers().getDrawerManager().openDrawer();
        } else
            launchEditNote("custom.action.new");
    }

    public void showDialog() {
        new ChangelogDialog(activity).show();
    }

    protected void openSettings() {
        getManagers().getDrawerManager().closeDrawer();

        // A theme changed there shows once this screen is made again on its return.
        getManagers().getRefreshManager().requestRecreate();
        Intent settingsActivity = new Intent(activity, SettingsActivity.class);
        activity.startActivity(settingsActivity);
    }

    protected void openDocumentation() {
        ProStatusManager.openStore(activity);
    }

    public void setScrambleLock(Boolean scramble) {
        // A null argument toggles the lock by taking the opposite of the current progress value;
        // for example, true becomes false.
        if (scramble == null)
            scramble = ! getAppState().getProgress().getValue();

        getPreferences().setScramble(scramble);

        getAppState().setProgress(scramble);
        getManagers().getMainMenuManager().updateMenuItemVisibility(true);
    }

    public void resetAndRecreate() {
        DeviceUtils.resetTheme(activity);
        // The flag is set before recreate so that saveState writes it into the Bundle as
        // "switching_theme".
        getManagers().getStatePersistenceManager().switchingTheme = true;
        getManagers().getMainMenuManager().closeOptionsMenu();
        activity.recreate();
    }
}
