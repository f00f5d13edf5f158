/*
 * Keeps the journal screen's state across configuration changes. It holds lazily created LiveData
 * for the journal list, a journal-by-id map, the active journal, the entries, the selected entry
 * and busy/progress flags, plus plain fields for scroll positions, filter text and screen flags.
 * Journals flow from the database through loadJournals, which reads on the calling thread and then
 * applies the result on the UI thread only when hasJournalChanges reports a difference.
 * updateJournals publishes the id map and the list together; refreshActiveJournal, addJournal and
 * loadJournals go through it, while removeJournal sets only the list. MutableLiveData.setValue
 * must run on the main thread, so every method here that publishes a value must be called there.
 */
package app.journal;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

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

public class MainViewModel extends ViewModel {

    private boolean ready;
    private MutableLiveData<List<Journal>> journals = null;
    /**
     * Keyed by Journal.get_id(). Entries are added or overwritten by updateJournals and addJournal
     * but never removed here, so ids dropped from the list can remain.
     */
    private MutableLiveData<Map<Integer, Journal>> journalsById = null;
    private MutableLiveData<Journal> activeJournal = null;
    private MutableLiveData<List<Entry>> entries = null;
    /**
     * Page window that came with the current entries. It is set together with them in setEntries
     * and is not LiveData, so nothing observes it.
     */
    private PageState entryPosition = null;
    private MutableLiveData<Entry> selectedEntry = null;
    private MutableLiveData<Boolean> progress;
    private MutableLiveData<Boolean> activeProgress;
    private MutableLiveData<String> filterText = null;
    private String filterValue = null;
    private String submittedFilter = null;
    private Boolean searchEnabled = false;
    private MutableLiveData<Boolean> busy;
    private MutableLiveData<Boolean> showFab;
    private Boolean status;
    private boolean tracking = true;
    private boolean intentHandled = false;
    private Integer scrollPosition;     // index
    private Integer scrollOffset;       // pixels
    private String scrollKey;           // item key
    /**
     * A second, separately stored scroll state, written only through setPreScrollState and never
     * copied from scrollPosition.
     */
    private Integer preScrollPosition;
    private Integer preScrollOffset;
    private String preScrollKey;


    private AppLogger logger = new AppLogger("MainViewModel");

    public Integer getPreScrollPosition() { return preScrollPosition; }
    public Integer getPreScrollOffset() { return preScrollOffset; }
    public String getPreScrollKey() { return preScrollKey; }


    /**
     * Created on first use holding false, so observers see false rather than no value before
     * setProgress runs.
     */
    public MutableLiveData<Boolean> getProgress() {
        if (progress == null) {
            progress = new MutableLiveData<>();
            progress.setValue(false);
        }
        return progress;
    }

    public Integer getScrollPosition() { return scrollPosition;}

    public Integer getScrollOffset() {return scrollOffset;}
    public String getScrollKey() { return scrollKey; }

    /**
     * Created without an initial value, so getValue() returns null until setFilterText runs, which
     * also keeps the string in filterValue.
     */
    public MutableLiveData<String> getFilterText() {
        if (filterText == null)
            filterText = new MutableLiveData<>();
        return filterText;
    }

    public Boolean getStatus() { return status; }
    public boolean isTracking() { return tracking; }

    /**
     * Refresh the active journal in case its state in memory is out of date
     */
    public void refreshActiveJournal(JournalDbHelper helper, Journal journal) {

        // Re-reads the journal from the database by uuid and swaps it into the list. Whether it is
        // the active journal is decided by uuid before the read, and the active LiveData is
        // republished with the fresh instance only in that case. A null argument, or a journal
        // missing from the database or from the list, leaves everything unchanged.
        if (journal == null)
            return;

        Journal activeJournal = getActiveJournal().getValue();
        boolean isActive = false;
        if (activeJournal != null && journal.getUuid().equals(activeJournal.getUuid()))
            isActive = true;

        Journal dbJournal = Journal.getByUuid(helper, journal.getUuid());
        if (dbJournal == null)
            return;

        // find journal to replace
        List<Journal> content = getJournals().getValue();
        // indexOf relies on Journal.equals; when that finds nothing, the loop below matches by
        // uuid instead. Example: for list [A, B, C] and a reloaded copy of B that does not equal
        // B, the loop stops at i = 1.
        int i = content.indexOf(journal);
        if (i == -1) {
            for(i = 0; i < content.size(); ++ i) {
                if (journal.getUuid().equals(content.get(i).getUuid())) {
                    logger.logVerbose("found journal by uuid match, idx " + i);
                    break;
                }
            }
            // The loop only leaves i equal to the size when no uuid matched.
            if (i == content.size()) {
                logger.logVerbose("cannot refresh active journal, not found. list size " + content.size());
                return;
            }
        }

        // Replaces the element inside the same list object the LiveData holds, then republishes it
        // so observers are notified.
        content.set(i, dbJournal);
        updateJournals(content);

        if (isActive) {
            setActiveJournal(dbJournal);
        }
    }

    /**
     * Writes every journal into the existing id map, then sets the map before the list. An
     * observer of the list that looks journals up by id therefore already sees the new instances.
     */
    private void updateJournals(List<Journal> newJournals) {
        Map<Integer, Journal> map = getJournalsById().getValue();
        for (Journal journal : newJournals) {
            map.put(journal.get_id(), journal);
        }
        getJournalsById().setValue(map);
        getJournals().setValue(newJournals);
    }

    /**
     * Reports a change when the sizes differ, or when any position has a different modified_at
     * time in milliseconds or a different uuid. Comparison is by index, so the same journals in a
     * new order count as a change. A null uuid on either side is logged and also counts as a
     * change.
     */
    private boolean hasJournalChanges(List<Journal> newList) {
        List<Journal> journals = getJournals().getValue();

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
     * Example: abc becomes "abc" with quotes, and null becomes <null>.
     */
    private String quoteOrNull(String s) {
        return (s != null) ? "\"" + s + "\"" : "<null>";

    }

    /**
     * Runs loadJournals inside a TaskScheduler task, so the database read happens off the caller's
     * thread.
     */
    public void loadJournalsInBackground(JournalDbHelper helper) {
        List<Journal> current = getJournals().getValue();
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
        // The database read happens on the calling thread; only the comparison and publishing are
        // posted to the UI thread, where LiveData values may be set.
        List<Journal> tmpList = fi.albedor.simplejournal.db.model.Journal.getAll(helper, false);
        AtomicBoolean done = new AtomicBoolean(false);

        ThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Stopping when nothing changed avoids republishing the same data and
                // re-triggering observers.
                if (!hasJournalChanges(tmpList)) {
                    logger.logVerbose("no changes to journals, stop here");
                    done.set(true);
                    return;
                }
                updateJournals(tmpList);
                // Looks the active journal's id up in the refreshed map and republishes the object
                // now stored under that id. The active LiveData then holds the instance from the
                // new load rather than the previous one.
                if (activeJournal.getValue() != null) {
                    Integer id = activeJournal.getValue().get_id();
                    if (id != null) {
                        Journal active = journalsById.getValue().get(id);
                        setActiveJournal(active);
                    }
                }
            }
        });
    }

    /**
     * Starts with an empty list, so hasJournalChanges and refreshActiveJournal can read its size
     * without a null check.
     */
    public MutableLiveData<List<Journal>> getJournals() { if (journals == null) {
        journals = new MutableLiveData<>();
        journals.setValue(new ArrayList<>());
    }
        return journals; }

    public MutableLiveData<Map<Integer, Journal>> getJournalsById() { if (journalsById == null) {
        journalsById = new MutableLiveData<>();
        journalsById.setValue(new HashMap<Integer, Journal>());
    }
        return journalsById; }

    public void setActiveJournal(Journal j) {
        logger.logVerbose("setActiveJournal " + (j==null ? "null" : j.getUuid()));
        getActiveJournal().setValue(j); }

    public void setTracking(boolean tracking) { this.tracking = tracking; }
    public void setReady(boolean ready) { this.ready = ready; }

    /**
     * The page state is stored before the list is published, so an entries observer that calls
     * getEntryPosition reads the matching page.
     */
    public void setEntries(List<Entry> items, PageState pageSource) {
        this.entryPosition = pageSource;
        getEntries().setValue(items);
    }

    public void setSelectedEntry(Entry item) {
        getSelectedEntry().setValue(item);
    }

    public void setIntentHandled(boolean val) {this.intentHandled = val;}


    /**
     * Keeps position, pixel offset and item key apart from the values set by setScrollState;
     * neither method reads the other's fields.
     */
    public void setPreScrollState(Integer position, Integer pixels, String key) {
        new StringBuilder().append("setPreSearchScroll() ").append(position).append(", ").append(pixels).append(", ").append(key);
        preScrollPosition = position;
        preScrollOffset = pixels;
        preScrollKey = key;

    }

    public void setProgress(boolean b) {
        getProgress().setValue(b);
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
        getFilterText().setValue(s);
        new StringBuilder().append("MainViewModel searchFilter: set ").append(s).append(" got ").append(getFilterText().getValue());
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
    public void onCleared() {
        new StringBuilder().append("onCleared() ").append(toString());
    }

    /**
     * Appends to the list the LiveData holds and registers the journal under its id, then
     * republishes both holders through updateJournals.
     */
    public void addJournal(Journal newJournal) {
        List<Journal> journals = getJournals().getValue();
        journals.add(newJournal);
        getJournalsById().getValue().put(newJournal.get_id(), newJournal);
        updateJournals(journals);
    }

    /**
     * Removes by Journal.equals and republishes only the list; the id map keeps the removed
     * journal.
     */
    public void removeJournal(Journal j) {
        List<Journal> journals = getJournals().getValue();
        journals.remove(j);
        getJournals().setValue(journals);
    }

    public MutableLiveData<Journal> getActiveJournal() {
        if (activeJournal == null)
            activeJournal = new MutableLiveData<>();

        return activeJournal;
    }

    /**
     * Returns the holder owned by the AppState singleton, so every caller shares one auth state
     * rather than one per view model.
     */
    public MutableLiveData<Boolean> getAuthState() {
        return AppState.getInstance().getAuthState();
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Like getBusy and getShowFab, created on first use with an initial false.
     */
    public MutableLiveData<Boolean> getActiveProgress() {
        if (activeProgress == null)
            activeProgress = new MutableLiveData<>(false);
        return activeProgress;
    }

    public MutableLiveData<List<Entry>> getEntries() {
        if (entries == null) {
            entries = new MutableLiveData<>();
            entries.setValue(new ArrayList<>());
        }
        return entries;
    }

    public PageState getEntryPosition() {
        return entryPosition;
    }

    /**
     * Starts explicitly holding null, meaning no entry is selected.
     */
    public MutableLiveData<Entry> getSelectedEntry() {
        if (selectedEntry == null) {
            selectedEntry = new MutableLiveData<>();
            selectedEntry.setValue(null);
        }
        return selectedEntry;
    }

    /**
     * Linear scan of the current entries by uuid. It returns -1 for a null uuid, for no match, or
     * for any exception while reading, which is logged.
     */
    public int findEntryIndex(String uuid) {
        if (uuid == null)
            return -1;

        try {
            List<Entry> list = getEntries().getValue();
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
     * Uses the stored scroll position as an index into the entries. Example: with three entries,
     * position 1 returns the second entry's uuid, while null, -1, 3 or an empty list return null.
     * Other negative positions make list.get throw, which is logged and also yields null.
     */
    public String getSelectedEntryUuid() {
        try {
            List<Entry> list = getEntries().getValue();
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

    public boolean isIntentHandled() { return intentHandled; }

    public MutableLiveData<Boolean> getBusy() {
        if (busy == null)
            busy = new MutableLiveData<>(false);
        return busy;
    }

    public MutableLiveData<Boolean> getShowFab() {
        if (showFab == null)
            showFab = new MutableLiveData<>(false);
        return showFab;
    }
}
