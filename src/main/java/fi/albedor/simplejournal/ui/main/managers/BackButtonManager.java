package fi.albedor.simplejournal.ui.main.managers;

import fi.albedor.simplejournal.ui.main.MainActivity;
import fi.albedor.simplejournal.ui.main.MainActivityAppendix;

/**
 * Back on the main screen closes what is open before leaving: the drawer, then the search, then
 * the selected journal goes back to "All journals" unless that is blocked in the settings.
 */
public class BackButtonManager extends MainActivityAppendix {

    public BackButtonManager(MainActivity activity) {
        super(activity);
    }

    /**
     * Returns true when back was used here; false lets the activity handle it.
     */
    public boolean onBackPressed() {
        DrawerManager drawer = getManagers().getDrawerManager();
        if (drawer.isDrawerOpen()) {
            drawer.closeDrawer();
            return true;
        }
        MainSearchManager search = getManagers().getMainSearchManager();
        if (search.isSearchExpanded()) {
            search.onSearchClosed();
            return true;
        }
        if (getJournal() != null && !getPreferences().isBlockResetJournalOnBack()) {
            getManagers().getJournalActionsManager().selectJournal(null);
            return true;
        }
        return false;
    }
}
