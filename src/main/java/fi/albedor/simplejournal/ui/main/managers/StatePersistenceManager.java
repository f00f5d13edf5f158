/*
 * Carries the main screen's state across activity recreation. saveState writes the active journal,
 * filter text, scroll positions, app bar and intent flags into the instance-state Bundle, and
 * restoreState reads the same keys back into the app state. The entry list does not travel in the
 * Bundle: it goes into the application's extras map under "mvm-entries" and is picked up from
 * there on restore. On ON_STOP the app bar's expanded flag and the search state are captured, so a
 * later save sees them.
 */
package fi.albedor.simplejournal.ui.main.managers;

import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.OnLifecycleEvent;

import com.google.android.material.appbar.AppBarLayout;

import fi.albedor.simplejournal.JournalApplication;
import fi.albedor.simplejournal.R;
import fi.albedor.simplejournal.db.model.Journal;
import fi.albedor.simplejournal.ui.main.MainActivity;
import fi.albedor.simplejournal.ui.main.MainActivityAppendix;

import java.util.List;

import logging.AppLogger;

public class StatePersistenceManager extends MainActivityAppendix { 

    /**
     * Set by UIActionsManager.resetAndRecreate just before recreate, and written to the Bundle as
     * "switching_theme".
     */
    protected boolean switchingTheme = false;
    private boolean restoredSwitchingTheme = false;
    /**
     * True after any restore from a Bundle written by saveState, because saveState always stores
     * "recreate" as true.
     */
    protected boolean recreating = false;
    private AppLogger logger8 = new AppLogger("StatePersistenceManager");


    public StatePersistenceManager(MainActivity activity) { super(activity); }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onStop() {
        storeAppBarState();
    }

    public void restoreState(Bundle savedInstanceState) {
        // message is built but not logged
        new StringBuilder().append("onRestoreInstanceState ").append(savedInstanceState);
        restoredSwitchingTheme = savedInstanceState.getBoolean("switching_theme", false);
        recreating = savedInstanceState.getBoolean("recreate", false);
        getAppState().setIntentHandled(savedInstanceState.getBoolean("intent_handled"));

        String journalId = savedInstanceState.getString("journal_uuid");
        // The journal is looked up again by UUID. If it no longer exists or is marked deleted, the
        // active journal stays as it was.
        if (journalId != null) {
            Journal journal = Journal.getByUuid(getDatabaseHelper(), journalId);

            if (journal != null && !journal.isDeleted())
                getAppState().setActiveJournal(journal);
        }

        getAppState().setFilterText(savedInstanceState.getString("filter"));
        getAppState().setScrollState(
                savedInstanceState.getInt("scroll"),
                savedInstanceState.getInt("scroll_xy"),
                savedInstanceState.getString("scroll_uuid")
        );

        getAppState().setTracking(savedInstanceState.getBoolean("appbar_expanded"));
        // Keys missing from the Bundle read as 0 and null. The pre-search scroll gets those values
        // when no filter was active at save time.
        getAppState().setPreScrollState(
            savedInstanceState.getInt("presearch_scroll"),
            savedInstanceState.getInt("presearch_scroll_xy"),
            savedInstanceState.getString("presearch_scroll_uuid")
        );

        // Entries come from the application-wide extras map that saveState fills. If nothing was
        // stored there, the current entries are left untouched.
        List persistedEntries = (List) ((JournalApplication) activity.getApplication())
                .getExtras()
                .get("mvm-entries");

        if (persistedEntries != null)
            getAppState().setEntries(persistedEntries, null);
    }

    public void saveState(Bundle outState) {
        outState.putBoolean("switching_theme", switchingTheme);
        outState.putBoolean("recreate",true);

        Journal journal = getAppState().getActiveJournal().getValue();
        String selectedJournal = journal == null ? null : journal.getUuid();
        outState.putString("journal_uuid", selectedJournal);

        String filter = getAppState().getFilterText().getValue();
        outState.putString("filter", filter);

        Integer scrollPosition = getAppState().getScrollPosition();
        Integer scrollValuePx = getAppState().getScrollOffset();
        String scrollUuid = getAppState().getScrollKey();

        Integer preScrollPosition = getAppState().getPreScrollPosition();
        Integer preScrollValuePx = getAppState().getPreScrollOffset();
        String preScrollUuid = getAppState().getPreScrollKey();

        // Missing scroll values are saved as 0, since putInt cannot hold null.
        outState.putInt("scroll", scrollPosition != null ? scrollPosition : 0);
        outState.putInt("scroll_xy", scrollValuePx != null ? scrollValuePx : 0);
        outState.putString("scroll_uuid", scrollUuid);

        // The position from before the search is kept only while a filter is non-empty. For
        // example, a filter of "" or null skips these three keys.
        if (filter != null && ! "".equals(filter)) {
            outState.putInt("presearch_scroll", preScrollPosition != null ? preScrollPosition : 0);
            outState.putInt("presearch_scroll_xy", preScrollValuePx != null ? preScrollValuePx : 0);
            outState.putString("presearch_scroll_uuid", preScrollUuid);
        }

        outState.putBoolean("appbar_expanded", getAppState().isTracking());
        outState.putBoolean("intent_handled", getAppState().isIntentHandled());

        ((JournalApplication) activity.getApplication())
                .getExtras()
                .put("mvm-entries", getAppState().getEntries().getValue());

        // message is built but not logged
        new StringBuilder().append("onSaveInstanceState ").append(outState);
    }

    public void storeAppBarState() {
        // Nothing is recorded unless the auth state is true, so the flag kept from an
        // authenticated session is not overwritten while locked.
        if (!getAppState().getAuthState().getValue())
            return;

        getAppState().setSearchEnabled(getManagers().getMainSearchManager().isSearchExpanded());

        AppBarLayout appBarLayout = activity.findViewById(R.id.appbar_layout);
        // A top of 0 means the bar sits fully expanded. Any scrolled-up position counts as
        // collapsed here.
        boolean fullyExpanded = appBarLayout.getTop() == 0;

        getAppState().setTracking(fullyExpanded);
    }

}
