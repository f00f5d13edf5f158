package app.journal;

import androidx.lifecycle.q_2;
import androidx.lifecycle.z_2;

import app.crypto2.ThreadUtil;
import app.db.JournalDbHelper;
import app.tasks.TaskScheduler;
import authstate.AppState;
import fi.albedor.simplejournal.db.model.Entry;
import fi.albedor.simplejournal.db.model.Journal;
import logging.AppLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Holds the journal list, the id map, the active journal, entries, and scroll and filter state.
 * Holders are created lazily by their getters.
 */
public class MainViewModel extends z_2 {

    private boolean ready;
    private q_2<List<Journal>> journals = null;
    private q_2<Map<Integer, Journal>> journalsById = null;
    private q_2<Journal> activeJournal = null;
    private q_2<List<Entry>> entries = null;
    private PageState entryPosition = null;
    private q_2<Entry> selectedEntry = null;
    private q_2<Boolean> progress;
    private q_2<Boolean> activeProgress;
    private q_2<String> filterText = null;
    private String filterValue = null;
    private String submittedFilter = null;
    private Boolean searchEnabled = false;
    private q_2<Boolean> busy;
    private Boolean status;
    /**
     * Tracking starts enabled.
     */
    private boolean tracking = true;
    private boolean scrolling = false;
    private Integer scrollPosition;     // index
    private Integer scrollOffset;       // pixels
    private String scrollKey;           // item key
    private Integer preScrollPosition;
    private Integer preScrollOffset;
    private String preScrollKey;


    private AppLogger logger = new AppLogger("MainViewModel");

    public Integer getPreScrollPosition() { return preScrollPosition; }
    public Integer getPreScrollOffset() { return preScrollOffset; }
    public String getPreScrollKey() { return preScrollKey; }


    public q_2<Boolean> getProgress() {
        if (progress == null) {
            progress = new q_2<>();
            progress.l(false);
        }
        return progress;
    }

    public Integer getScrollPosition() { return scrollPosition;}

    public Integer getScrollOffset() {return scrollOffset;}
    public String getScrollKey() { return scrollKey; }

    public q_2<String> getFilterText() {
        if (filterText == null)
            filterText = new q_2<>();
        return filterText;
    }

    public Boolean getStatus() { return status; }
    public boolean isTracking() { return tracking; }

    /**
     * Refresh the active journal in case its state in memory is out of date
     */
    public void refreshActiveJournal(JournalDbHelper helper, Journal journal) {

        if (journal == null)
            return;

        // Checked by uuid before the reload, so the active journal can be republished with the
        // fresh instance.
        Journal activeJournal = getActiveJournal().e();
        boolean isActive = false;
        if (activeJournal != null && journal.getUuid().equals(activeJournal.getUuid()))
            isActive = true;

        // A journal that is no longer in the database leaves the lists untouched.
        Journal dbJournal = Journal.getByUuid(helper, journal.getUuid());
        if (dbJournal == null)
            return;

        // find journal to replace
        List<Journal> content = getJournals().e();
        // indexOf relies on equals. When the instance is not found, fall back to matching by uuid.
        int i = content.indexOf(journal);
        if (i == -1) {
            for(i = 0; i < content.size(); ++ i) {
                if (journal.getUuid().equals(content.get(i).getUuid())) {
                    logger.logVerbose("found journal by uuid match, idx " + i);
                    break;
                }
            }
            // The loop ran to the end without a break, so no uuid matched.
            if (i == content.size()) {
                logger.logVerbose("cannot refresh active journal, not found. list size " + content.size());
                return;
            }
        }

        // Replaces the entry in the same list instance, which updateJournals then republishes.
        content.set(i, dbJournal);
        updateJournals(content);

        if (isActive) {
            setActiveJournal(dbJournal);
        }
    }

    /**
     * Only ids present in newJournals are added or overwritten; existing map entries are kept. The
     * map is published before the list.
     */
    private void updateJournals(List<Journal> newJournals) {
        Map<Integer, Journal> map = getJournalsById().e();
        for (Journal journal : newJournals) {
            map.put(journal.get_id(), journal);
        }
        getJournalsById().l(map);
        getJournals().l(newJournals);
    }

    /**
     * Order-sensitive: a different size, modification time or uuid at any index counts as a
     * change. A null uuid is logged and also treated as a change.
     */
    private boolean hasJournalChanges(List<Journal> newList) {
        List<Journal> journals = getJournals().e();

        if (journals.size() != newList.size()) {
            return true;
        }

        for(int i = 0; i < journals.size(); ++ i) {
            Journal current = journals.get(i);
            Journal newJournal = newList.get(i);
            if (current.getModified_at().getTime() != newJournal.getModified_at().getTime())
                return true;

            if (current.getUuid() == null || newJournal.getUuid() == null) {
                logger.logError(new Exception("journal has null uuid"));
                return true;
            }
            if (!current.getUuid().equals(newJournal.getUuid())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Wraps the value in quotes for log text and shows null as <null>.
     */
    private String quoteOrNull(String s) {
        return (s != null) ? "\"" + s + "\"" : "<null>";

    }

    public void loadJournalsInBackground(JournalDbHelper helper) {
        List<Journal> current = getJournals().e();
        TaskScheduler.getInstance().schedule(new TaskScheduler.Task2() {
            @Override
            public void run() {
                loadJournals(helper);
            }
        });
    }

    /**
     * Gets the list of journals and publishes them to the view.
     */
    public void loadJournals(JournalDbHelper helper) {
        // Reads on the calling thread; publishing is posted to the UI thread below.
        List<Journal> tmpList = fi.albedor.simplejournal.db.model.Journal.getAll(helper, false);
        AtomicBoolean done = new AtomicBoolean(false);

        // Skips republishing when the list matches, so observers are not notified needlessly.
        if (!hasJournalChanges(tmpList)) {
            logger.logVerbose("no changes to journals, stop here");
            done.set(true);
            return;
        }

        ThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateJournals(tmpList);
                // Re-resolves the active journal by id so it points to the reloaded instance. If
                // the id is no longer in the map, the active journal becomes null.
                if (activeJournal.e() != null) {
                    Integer id = activeJournal.e().get_id();
                    if (id != null) {
                        Journal active = journalsById.e().get(id);
                        setActiveJournal(active);
                    }
                }
            }
        });
    }

    /**
     * Starts with an empty list, so callers get a list rather than null.
     */
    public q_2<List<Journal>> getJournals() { if (journals == null) {
        journals = new q_2<>();
        journals.l(new ArrayList<>());
    }
        return journals; }

    public q_2<Map<Integer, Journal>> getJournalsById() { if (journalsById == null) {
        journalsById = new q_2<>();
        journalsById.l(new HashMap<Integer, Journal>());
    }
        return journalsById; }

    public void setActiveJournal(Journal j) {
        logger.logVerbose("setActiveJournal " + (j==null ? "null" : j.getUuid()));
        getActiveJournal().l(j); }

    public void setTracking(boolean tracking) { this.tracking = tracking; }
    public void setReady(boolean ready) { this.ready = ready; }

    /**
     * The page state is stored alongside the entries it describes.
     */
    public void setEntries(List<Entry> items, PageState pageSource) {
        this.entryPosition = pageSource;
        getEntries().l(items);
    }

    public void setSelectedEntry(Entry item) {
        getSelectedEntry().l(item);
    }

    public void setScrolling(boolean val) {this.scrolling = val;}


    public void setPreScrollState(Integer position, Integer pixels, String key) {
        new StringBuilder().append("setPreSearchScroll() ").append(position).append(", ").append(pixels).append(", ").append(key);
        preScrollPosition = position;
        preScrollOffset = pixels;
        preScrollKey = key;

    }

    public void setProgress(boolean b) {
        getProgress().l(b);
    }

    public void setScrollState(Integer position, Integer pixels, String key) {
        new StringBuilder().append("setScroll() ").append(position).append(", ").append(pixels).append(", ").append(key);

        scrollPosition = position;
        scrollOffset = pixels;
        scrollKey = key;
    }

    public void setFilterText(String s) {
        filterValue = s;
        new StringBuilder().append("set filterDebug to: ").append(s);
        getFilterText().l(s);
        new StringBuilder().append("MainViewModel searchFilter: set ").append(s).append(" got ").append(getFilterText().e());
    }

    public void setSubmittedFilter(String s) {
        submittedFilter = s;
        new StringBuilder().append("MainViewModel searchFilterSubmitted: ").append(quoteOrNull(submittedFilter));
    }

    public void setSearchEnabled(Boolean b) {
        searchEnabled = b;
    }

    public void setStatus(Boolean isEnabled) {
        this.status = isEnabled;
    }

    @Override
    public void d() {
        new StringBuilder().append("onCleared() ").append(toString());
    }

    /**
     * Mutates the current list in place, then republishes both the list and the id map.
     */
    public void addJournal(Journal newJournal) {
        List<Journal> journals = getJournals().e();
        journals.add(newJournal);
        getJournalsById().e().put(newJournal.get_id(), newJournal);
        updateJournals(journals);
    }

    public void removeJournal(Journal j) {
        List<Journal> journals = getJournals().e();
        journals.remove(j);
        getJournals().l(journals);
    }

    public q_2<Journal> getActiveJournal() {
        if (activeJournal == null)
            activeJournal = new q_2<>();

        return activeJournal;
    }

    public q_2<Boolean> getBillingStatus() {
        return AppState.getInstance().getAuthState();
    }

    public boolean isReady() {
        return ready;
    }

    public q_2<Boolean> getActiveProgress() {
        if (activeProgress == null)
            activeProgress = new q_2<>(false);
        return activeProgress;
    }

    public q_2<List<Entry>> getEntries() {
        if (entries == null) {
            entries = new q_2<>();
            entries.l(new ArrayList<>());
        }
        return entries;
    }

    public PageState getEntryPosition() {
        return entryPosition;
    }

    /**
     * Starts holding null, meaning no entry is selected.
     */
    public q_2<Entry> getSelectedEntry() {
        if (selectedEntry == null) {
            selectedEntry = new q_2<>();
            selectedEntry.l(null);
        }
        return selectedEntry;
    }

    /**
     * Returns -1 for a null uuid, for no match, or after a logged exception.
     */
    public int findEntryIndex(String uuid) {
        if (uuid == null)
            return -1;

        try {
            List<Entry> list = getEntries().e();
            for(int i = 0; i < list.size(); ++ i) {
                if (uuid.equals(list.get(i).getUuid())) {
                    return i;
                }
            }
        }
        catch (Exception ex) {
            logger.logError(ex);
        }
        return -1;

    }

    /**
     * Uses the scroll position as an index into the entries. Returns null for an empty list, a
     * null, -1 or out-of-range position, or a null entry.
     */
    public String getSelectedEntryUuid() {
        try {
            List<Entry> list = getEntries().e();
            Integer i = getScrollPosition();
            if (list == null || list.size() == 0 || i == null || i.intValue() == -1)
                return null;
            if (i >= list.size())
                return null;

            Entry delete = list.get(i);
            if (delete == null)
                return null;
            return delete.getUuid();
        }
        catch (Exception ex) {
            logger.logError(ex);
            return null;
        }
    }

    public boolean isScrolling() { return scrolling; }

    public q_2<Boolean> getBusy() {
        if (busy == null)
            busy = new q_2<>(false);
        return busy;
    }
}
