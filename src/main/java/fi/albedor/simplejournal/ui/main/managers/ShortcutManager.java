/*
 * Turns key-down events on the main screen into actions: toggle the drawer, open search, add an
 * entry, or scramble, each only while the app state reports unlocked. Keys are matched as strings
 * built by the activity's keyEventToString. Every key-down is logged as a "shortcut" event before
 * matching, and any key not consumed here goes to the journal fragment.
 */
package fi.albedor.simplejournal.ui.main.managers;

import android.view.KeyEvent;

import authstate.AppState;
import app.entrylist.JournalFragment;
import app.log.EventLogger;

import fi.albedor.simplejournal.ui.main.MainActivity;
import fi.albedor.simplejournal.ui.main.MainActivityAppendix;

public class ShortcutManager extends MainActivityAppendix {

    public ShortcutManager(MainActivity activity) {
        super(activity);
    }

    public boolean handleShortcut(int keyCode, KeyEvent event) {
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }

        boolean authed = AppState.getInstance().getAuthState().getValue();
        boolean opened = getManagers().getMainSearchManager().isSearchExpanded();

        String keyPressed = activity.keyEventToString(event);

        EventLogger.logEvent(activity, "shortcut");

        // Cases fall through: a plain key is refused while search is open, then continues into its
        // ctrl variant, which checks auth. Example: "f" with search open and focused breaks, while
        // "f" with search open but unfocused falls into "ctrl+f" and opens search. A break leaves
        // the switch and passes the key to the fragment.
        switch (keyPressed) {
            case "d":
            case "\u00a7":
                if (opened) break;

            case "ctrl+d":
                if (!authed) break;
                getManagers().getDrawerManager().toggleDrawer();
                return true;

            case "f":
                if (opened && getManagers().getMainSearchManager().hasSearchFocus()) break;

            case "ctrl+f":
                if (!authed) break;

                getManagers().getDrawerManager().closeDrawer();

                getManagers().getMainSearchManager().openSearch();
                return true;

            case "n":
                if (opened) break;

            case "ctrl+n":
                if (!authed) break;
                getManagers().getDrawerManager().closeDrawer();

                getManagers().getUiActionsManager().addNewNote();
                return true;

            case "s":
                if (opened) break;
                if (!authed) break;

                getManagers().getUiActionsManager().setScrambleLock(null);
                return true;
        }

        // Pass other keys to the journal fragment.
        JournalFragment fragment = getManagers().getFragments().getJournalFragment();
        if (fragment != null && fragment.handleKeyShortcut(event)) return true;

        return false;
    }
}
