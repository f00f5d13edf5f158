/*
 * Saves and restores the main screen's UI state: the open journal, list scroll position, expanded
 * entries, app-bar state and search filter. The UI part is written as Gson JSON into one
 * preference and the filter text into another. Restore runs on start and journal observation
 * starts on resume. Persist runs on stop and, through the task scheduler, whenever the open
 * journal changes. The remember-open-journal and remember-search-and-scroll preferences decide
 * which parts are written and restored.
 */
package fi.albedor.simplejournal.ui.main.managers;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.Observer;
import androidx.lifecycle.OnLifecycleEvent;

import app.crypto2.GsonFactory2;
import app.entrylist.ExpandedEntries;
import com.google.gson.annotations.Expose;
import app.tasks.TaskScheduler;
import logging.AppLogger;

import fi.albedor.simplejournal.db.model.Journal;
import fi.albedor.simplejournal.ui.main.MainActivity;
import fi.albedor.simplejournal.ui.main.MainActivityAppendix;

public class RememberStateBehavior extends MainActivityAppendix {

    public RememberStateBehavior(MainActivity activity) {
        super(activity);
    }

    /**
     * The boxed fields stay null when nothing was recorded, and restore either passes that null on
     * or skips the field.
     */
    private static class UiStateObject {
        // Serialized field names are the stored keys.
        @Expose
        public int v = 0;

        @Expose
        public String activeJournalUuid;

        @Expose
        public Integer scroll;

        @Expose
        public Integer scrollExactY;

        @Expose
        public String scrollUuid;

        @Expose
        public String expandedUuid;

        @Expose
        public Integer preSearchScroll;

        @Expose
        public Integer preSearchScrollExactY;

        @Expose
        public String preSearchScrollUuid;

        @Expose
        public String preSearchExpandedUuid;

        @Expose
        public Boolean appbar;

        /**
         * Returns null for null input or any parse error, and restoreState treats null as nothing
         * to restore.
         */
        public static UiStateObject deserialize(String s) {
            if (s == null) return null;
            try {
                return GsonFactory2.createGson().fromJson(s, UiStateObject.class);
            } catch (Exception e) {
                new AppLogger("UiStateObject").logError(new Exception("Ui state deserialization failed", e));
                return null;
            }
        }

        /**
         * Returns null if Gson fails, and persistState then stores that null as the preference
         * value.
         */
        public String serialize() {
            try {
                return GsonFactory2.createGson().toJson(this);
            } catch (Exception e) {
                new AppLogger("UiStateObject").logError(new Exception("Ui state serialization failed", e));
                return null;
            }
        }
    }

    /**
     * Journal seen by journalObserver the last time it scheduled a persist, compared against to
     * detect journal switches.
     */
    private Journal lastJournal;

    private Observer<? super Journal> journalObserver = new Observer<Journal>() {
        @Override
        public void onChanged(Journal journal) {
            // Example: A open then B opens means the uuids differ, so persist. B again means no
            // persist. Then null means persist, and A after null means persist again.
            boolean persistRequired = false;
            // Persists when the journal closes, when a different journal is opened, or on the
            // first open after none. lastJournal changes only when a persist is scheduled.
            if (journal == null && lastJournal != null || journal != null && lastJournal != null && !journal.getUuid().equals(lastJournal.getUuid())) {
                persistRequired = true;
            } else if (journal != null && lastJournal == null) {
                // new open after null
                persistRequired = true;
            }

            if (persistRequired) {
                lastJournal = journal;
                // persisting requires that ui state has been update accordingly, so we must schedule it instead of calling directly
                TaskScheduler.getInstance().schedule(new TaskScheduler.Task2() {
                    @Override
                    public void run() {
                        persistState();
                    }
                });
            }
        }
    };

    /**
     * Returns the key only when ExpandedEntries marks that entry as expanded, otherwise null.
     */
    private String resolveExpandedUuid(String filter) {
        new StringBuilder().append("getExpandedUuid ").append(filter).append(" -> ").append(ExpandedEntries.isExpanded(filter));
        if (!ExpandedEntries.isExpanded(filter)) return null; // Entry not expanded.
        return filter;
    }

    /**
     * Removing first keeps a single registration across repeated resumes.
     */
    private void observeJournal() {
        getAppState().getActiveJournal().removeObserver(journalObserver);
        getAppState().getActiveJournal().observe(activity, journalObserver);
    }

    /**
     * Always overwrites both preferences. The journal uuid is kept only with remember-open-journal
     * on. Scroll, expansion and app-bar fields are kept only with remember-search-and-scroll on.
     * Pre-search fields are kept only while a non-empty filter is set. The filter is read only
     * under the search-and-scroll preference, so null is stored otherwise.
     */
    private void persistState() {
        logger.logVerbose("persistState");

        Journal activeJournal = getJournal();
        if (activeJournal == null) {
            logger.logVerbose("activeJournal is null");
        }

        UiStateObject uiStateObject = new UiStateObject();

        String filter = null;

        if (activeJournal != null && getPreferences().isRememberOpenJournal()) {
            uiStateObject.activeJournalUuid = activeJournal.getUuid();
        } else {
            // No journal, or journal persistence disabled: store null.
            uiStateObject.activeJournalUuid = null;
        }

        if (getPreferences().isRememberSearchAndScroll()) {
            uiStateObject.scroll = getAppState().getScrollPosition();
            uiStateObject.scrollExactY = getAppState().getScrollOffset();
            uiStateObject.scrollUuid = getAppState().getScrollKey();
            uiStateObject.expandedUuid = resolveExpandedUuid(getAppState().getScrollKey());
            uiStateObject.appbar = getAppState().isTracking();

            filter = getAppState().getFilterText().getValue();
            if (filter != null && !"".equals(filter)) {
                uiStateObject.preSearchScroll = getAppState().getPreScrollPosition();
                uiStateObject.preSearchScrollExactY = getAppState().getPreScrollOffset();
                uiStateObject.preSearchScrollUuid = getAppState().getPreScrollKey();
                uiStateObject.preSearchExpandedUuid = resolveExpandedUuid(getAppState().getPreScrollKey());
            }
        }

        String stateString = uiStateObject.serialize();
        new StringBuilder().append("persist ui state: ").append(stateString);

        getPreferences().setStateRememberUi(stateString);

        // Persist search state, even when persistence is disabled.
        new StringBuilder().append("persist search state: ").append(filter);
        getPreferences().setStateRememberSearch(filter);
    }

    /**
     * Returns without restoring anything if parsing fails, or if the saved uuid finds no journal
     * or finds one marked deleted; scroll and search are skipped too in that case. A saved null
     * uuid with remember-open-journal on sets the active journal to null.
     */
    private void restoreState() {
        logger.logVerbose("restoreState");

        String json = getPreferences().getStateRememberUi();
        UiStateObject uiStateObject = UiStateObject.deserialize(json);

        new StringBuilder().append("restore ui state: ").append(json);

        if (uiStateObject == null) {
            logger.logVerbose("nothing to restore");
            return;
        }

        Journal activeJournal = uiStateObject.activeJournalUuid == null ? null : Journal.getByUuid(getDatabaseHelper(), uiStateObject.activeJournalUuid);
        if (uiStateObject.activeJournalUuid != null && (activeJournal == null || activeJournal.isDeleted() == true)) {
            // Not only should the journal not be re-opened, but search should also not be reopened.
            logger.logVerbose("previously open journal is now marked as deleted, do not re-open");
            return;
        }

        if (getPreferences().isRememberOpenJournal()) {
            getAppState().setActiveJournal(activeJournal);
        }

        if (getPreferences().isRememberSearchAndScroll()) {
            Integer resStrictScroll = uiStateObject.scroll;
            Integer resFuzzyScroll = uiStateObject.scrollExactY;
            String resExpandUuid = uiStateObject.scrollUuid;
            // Saved scroll goes back into the current scroll state, and the pre-search fields go
            // into the pre-scroll state.
            getAppState().setScrollState(resStrictScroll, resFuzzyScroll, resExpandUuid);

            Integer presearchScroll = uiStateObject.preSearchScroll;
            Integer presearchFuzzyScroll = uiStateObject.preSearchScrollExactY;
            String presearchExpandUuid = uiStateObject.preSearchScrollUuid;
            getAppState().setPreScrollState(presearchScroll, presearchFuzzyScroll, presearchExpandUuid);

            // Skip null values.
            if (uiStateObject.appbar != null) {
                getAppState().setTracking(uiStateObject.appbar);
            }

            String normalExpand = uiStateObject.expandedUuid;
            // Both saved expanded entries are added back to the expanded set.
            if (normalExpand != null) ExpandedEntries.addExpanded(normalExpand);
            String searchExpand = uiStateObject.preSearchExpandedUuid;
            if (searchExpand != null) ExpandedEntries.addExpanded(searchExpand);

            // The filter comes from its own preference, and a stored null sets the filter to null.
            String searchFilter = getPreferences().getStateRememberSearch();
            new StringBuilder().append("restore search state: ").append(searchFilter);
            getAppState().setFilterText(searchFilter);
        }
    }

    /**
     * Restoring on start pairs with persisting on stop, so the state saved when the screen was
     * last hidden is applied before it shows again.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        restoreState();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onResume() {
        observeJournal();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void onPause() {
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onStop() {
        persistState();
    }


}
