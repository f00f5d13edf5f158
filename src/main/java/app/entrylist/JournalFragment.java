/*
 * Shows the active journal's entries in a RecyclerView and keeps the list's scroll position
 * (adapter index, pixel offset and entry uuid) in the activity-scoped MainViewModel so it survives
 * reloads, journal switches and filter changes. onCreateView builds the swipe-to-refresh, adapter,
 * layout manager and touch and scroll listeners, and onStart gets the view model and registers
 * observers that push journals, entries and scramble state into the adapter and start reloads
 * through triggerEntryReload. onResume either asks the loader for a full load or for a reload,
 * depending on the busy value, and then reapplies the saved scroll state. The scroll state is
 * written when scrolling goes idle, and a second pre-filter copy lets clearing a search return to
 * the earlier spot. blockTriggerReload is set when observers register and is cleared when the busy
 * observer first sees true, so reloads requested by the first observer deliveries are dropped.
 */
package app.entrylist;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import fi.albedor.simplejournal.R;
import fi.albedor.simplejournal.db.model.Entry;
import fi.albedor.simplejournal.db.model.Journal;
import fi.albedor.simplejournal.ui.editnote.EditNoteActivity;
import fi.albedor.simplejournal.ui.main.MainActivity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import app.auth.AuthUtil;
import app.config.AppConfig;
import app.crypto2.FadeToast;
import app.db.JournalDbHelper;
import app.debug.DebugConfig;
import app.drivesync.DriveSyncUtils;
import app.journal.MainViewModel;
import app.loader.EntryLoadCoordinator;
import app.settings.AppSettings;
import app.sync2.DriveSyncScheduler;
import app.theme2.DeviceUtils;
import app.ui.BaseActivity;
import scrambler.WidgetUpdater;
import logging.AppLogger;

/**
 * Must be hosted by MainActivity: getDatabase, initAdapter, unlockEntry, onStart and onCreate all
 * cast getActivity() to it.
 */
public class JournalFragment extends Fragment {

    private EntryAdapter adapter;

    private MainViewModel viewModel;

    private LinearLayoutManager layoutManager;
    private FadeToast dateToast;
    private RecyclerView recyclerView;

    /**
     * Boxed flag, false until filterObserver's first delivery, so the initial filter value is only
     * recorded and is not treated as a change.
     */
    private Boolean filterInitialized = false;
    private boolean viewModelInitialized = false;
    /**
     * Set by scrollToEnd and scrollToTop and cleared when the list goes idle.
     */
    private boolean scrollRequested = false;
    /**
     * Last value seen by filterObserver; the next delivery is compared against it to tell adding,
     * changing and clearing a filter apart.
     */
    private String filterText;

    private AppLogger logger = new AppLogger("JournalFragment");
    /**
     * True from registerObservers until initialLoadObserver receives true; while set,
     * triggerEntryReload returns at once and journalObserver skips resetScrollState.
     */
    private boolean blockTriggerReload = false;
    /**
     * Journal last handled by journalObserver; only its uuid is used to decide whether a new
     * delivery is a real change.
     */
    private Journal currentJournal;
    private MainActivity activity;
    private AppSettings appSettings;
    private SwipeController gestureListener;

    /**
     * Registered on getProgress(); each value is forwarded to the adapter's scrambled mode once
     * the adapter exists.
     */
    final Observer<Boolean> scrambleObserver = new Observer<Boolean>() {
        @Override
        public void onChanged(Boolean state) {
            new StringBuilder().append("Scramble state changed: ").append(state);
            if (adapter != null) {
                adapter.setScrambled(state);
            }
        }
    };

    private final Observer<List<Journal>> journalsObserver = new Observer<List<Journal>>() {
        @Override
        public void onChanged(List<Journal> journals) {
            // Uses the view model's id map instead of the delivered list; getBusy must already
            // hold a value because it is unboxed here.
            Map<Integer, Journal> journalsById = viewModel.getJournalsById().getValue();
            if (adapter != null) {
                boolean busy = viewModel.getBusy().getValue();
                adapter.setJournals(journalsById, busy);
            }
        }
    };

    private final Observer<Journal> journalObserver = new Observer<Journal>() {
        @Override
        public void onChanged(Journal journal) {
            new StringBuilder().append("Journal changed! ").append(journal != null ? journal.toString() : "<null>");
            // Acts only on a real change: two nulls are ignored, and two journals with equal
            // non-null uuids count as the same. For example, going from journal A to null (all
            // journals) reloads and resets scroll, while a second delivery of A does nothing.
            if (currentJournal != null || journal != null) {
                if (!(currentJournal != null && journal != null
                        && currentJournal.getUuid() != null
                        && journal.getUuid() != null
                        && currentJournal.getUuid().equals(journal.getUuid())
                        )) {

                    // journalOrFilterChanged is true, so unless a full reload is pending or an
                    // entry was open, the reload ends in loader.loadDual.
                    triggerEntryReload(false, true);
                    if (!blockTriggerReload) {
                        resetScrollState();
                    }
                    // Updated even while reloads are blocked, so the next delivery is compared
                    // against this journal.
                    currentJournal = journal;
                }
            }
        }
    };

    private final Observer<List<Entry>> entriesObserver = new Observer<List<Entry>>() {
        @Override
        public void onChanged(List<Entry> sortedEntries) {
            logger.logVerbose("Entries changed! " + sortedEntries.size());

            if (adapter != null) {
                // The adapter receives the new list together with the page state saved in the view
                // model.
                app.journal.PageState previousPosition = viewModel.getEntryPosition();
                adapter.setEntries(sortedEntries, previousPosition);

                // Runs after the adapter has the new list, so the layout manager targets indices
                // of the current entries.
                restoreScrollPosition();
            }

            // Update widget
            List<Entry> list = new ArrayList<Entry>(sortedEntries);
            WidgetUpdater.getInstance().scrambleAll(activity, list);
        }
    };

    private final Observer<Boolean> initialLoadObserver = new Observer<Boolean>() {
        @Override
        public void onChanged(Boolean done) {
            // The busy LiveData holding true is treated here as the initial load having finished.
            if (done) {
                new StringBuilder().append("initialLoadDone observer ").append(done);
                new StringBuilder().append("Scroll ").append(viewModel.getScrollPosition()).append(" exact xy ")
                        .append(viewModel.getScrollOffset());
                restoreScrollPosition();
                // Clearing the block here is what lets later journal and filter changes start
                // reloads.
                blockTriggerReload = false;

                List<Entry> value = viewModel.getEntries().getValue();
                // Consistency check only: a size mismatch between adapter and LiveData list is
                // logged and nothing is corrected.
                if (adapter.getItemCount() != value.size()) {
                    logger.logError(new Exception("item count mismatch"));
                }
            }
        }
    };

    /**
     * Transitions, traced: null or "" to "abc" saves the current scroll state as pre-filter state,
     * resets scroll and reloads; "abc" to "abd" resets and reloads without saving; "abc" to "" or
     * null restores the pre-filter state and reloads; "" to "" does nothing.
     */
    private final Observer<String> filterObserver = new Observer<String>() {
        @Override
        public void onChanged(String s) {
            String previous = filterText;
            new StringBuilder().append("filterObserver, s: ").append(s).append(", previous: ").append(previous);
            filterText = s;

            boolean filterChanged = false;
            // The first delivery skips this block, so a filter already present when observers
            // register does not cause a reload.
            if (Boolean.TRUE.equals(filterInitialized)) {
                if (filterText != null) {
                    if ("".equals(filterText)) {
                        if (previous != null && !previous.equals("")){
                            // Filter removed, restore the position saved before filtering
                            Integer pos = viewModel.getPreScrollPosition();
                            Integer xy = viewModel.getPreScrollOffset();
                            String uuid = viewModel.getPreScrollKey();
                            viewModel.setScrollState(pos, xy, uuid);
                            filterChanged = true;
                        }
                    } else {
                        if (previous == null || !previous.equals(filterText)) {
                            // The pre-filter position is saved only when going from no filter to a
                            // filter, so refining a search keeps the original spot to return to.
                            if (previous == null || "".equals(previous)) {
                                // Save restore position
                                viewModel.setPreScrollState(viewModel.getScrollPosition(), viewModel.getScrollOffset(), viewModel.getScrollKey());
                            }
                            filterChanged = true;
                            // Resetting before the reload keeps a filtered list from opening at an
                            // index taken from the unfiltered one.
                            resetScrollState();
                        }
                    }
                } else {
                    if (previous != null && !previous.equals("")) {
                        // Filter removed, restore the position saved before filtering
                        Integer pos = viewModel.getPreScrollPosition();
                        Integer xy = viewModel.getPreScrollOffset();
                        String uuid = viewModel.getPreScrollKey();
                        viewModel.setScrollState(pos, xy, uuid);
                        filterChanged = true;
                    }
                }

                if (filterChanged) {
                    triggerEntryReload(false, true);
                }
            }

            // Set after the first call whatever its value, so every later delivery goes through
            // the change checks.
            filterInitialized = true;
        }
    };

    /**
     * True while the RecyclerView reports any non-idle state; the date toast is only shown while
     * it is set.
     */
    private boolean isScrolling = false;
    int pendingPosition = -1;

    /**
     * Consumes the one-shot journal request stored in settings and returns true only if it changed
     * the active journal. The request is cleared before it is checked, so an unknown, deleted or
     * already active uuid is dropped rather than retried. "all" clears the active journal when one
     * is set; otherwise the value is looked up as a journal uuid.
     */
    private boolean applyRequestedJournal() {
        AppSettings settings = getSettings();
        String requested = settings.getStateRequestJournal();
        Journal activeJournal = viewModel.getActiveJournal().getValue();
        String activeUuid = activeJournal != null ? activeJournal.getUuid() : null;
        if (requested != null) {
            new StringBuilder().append("Requested journal change to -> ").append(requested);
            settings.setStateRequestJournal(null);
            if (!requested.equals(activeUuid)) {
                if ("all".equals(requested) && activeUuid != null) {
                    viewModel.setActiveJournal(null);
                    return true;
                }

                Journal journal = Journal.getByUuid(getDatabase(), requested);
                if (journal != null && !journal.isDeleted()) {
                    viewModel.setActiveJournal(journal);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Swipe-to-refresh is enabled only when DriveSyncUtils reports encryption support for this
     * activity.
     */
    private void updateSwipeEnabled(View v) {
        SwipeRefreshLayout swipeRefreshLayout = v.findViewById(R.id.swipeRefreshView);
        boolean canSync = DriveSyncUtils.isEncryptionSupported(activity);
        swipeRefreshLayout.setEnabled(canSync);
    }

    private EntryLoadCoordinator getEntryLoader() {
        return activity.getManagers().getViewModelManager().getEntryLoader();
    }

    private JournalDbHelper getDatabase() {
        return ((MainActivity) getActivity()).getDatabaseHelper();
    }

    /**
     * Ninety percent of the list height, truncated by the int cast: a 1000 px list pages by 900
     * px, so a strip of the previous page stays visible.
     */
    private int getPageScrollDistance() {
        int dist = (int) (recyclerView.getHeight() * 0.9);
        return dist;
    }

    private AppSettings getSettings() {
        return activity.getSettings();
    }

    /**
     * Always returns false, so handleKeyShortcut always goes on to map the key.
     */
    private boolean logKeyEvent(KeyEvent event) {
        new StringBuilder().append("KeyEvent ").append(event);
        event.getKeyCode();
        return false;
    }

    private void initDateToast() {
        dateToast = FadeToast.create(getActivity());
    }

    /**
     * Journal colouring follows the user setting only on devices where DeviceUtils reports colour
     * support. The layout manager made here may be replaced in setupRecyclerView when reverse sort
     * is on.
     */
    private void initAdapter(View view) {
        adapter = new EntryAdapter(this, (MainActivity) getActivity(), null, null);

        if (DeviceUtils.isColorSupported(activity)) {
            adapter.setUseJournalColor(activity.getSettings().isColorLinksByJournal());
        } else {
            adapter.setUseJournalColor(false);
        }

        layoutManager = new LinearLayoutManager(getContext());

        setupRecyclerView(view);
    }

    /**
     * Only active when AppConfig.timingLogEnabled; the three loader debug settings are copied into
     * the static DebugConfig fields only when a loader delay is stored.
     */
    private void applyDebugSettings() {
        if (!AppConfig.timingLogEnabled) {
            return;
        }

        AppSettings settings = new AppSettings(activity);
        if (settings.getDevLoaderDelay() != null) {
            logger.logVerbose("Loader debug delay:" + settings.getDevLoaderDelay());
            logger.logVerbose("Loader watchdog override: " + settings.getDevLoaderWatchdogOverride());
            logger.logVerbose("Loader block restart: " + settings.isDevLoaderBlockRestart());
            DebugConfig.loaderDelay = settings.getDevLoaderDelay();

            DebugConfig.loaderWatchdogOverride = settings.getDevLoaderWatchdogOverride();
            DebugConfig.loaderBlockRestart = settings.isDevLoaderBlockRestart();
        }
    }

    /**
     * The block is set before observing, so values each LiveData hands to a newly added observer
     * cannot start reloads. The fragment is the lifecycle owner, and viewModelInitialized keeps
     * this from running twice before onDestroy.
     */
    private void registerObservers() {
        logger.logVerbose("initObservers");
        blockTriggerReload = true;
        viewModel.getJournals().observe(this, journalsObserver);
        viewModel.getActiveJournal().observe(this, journalObserver);
        viewModel.getEntries().observe(this, entriesObserver);
        viewModel.getBusy().observe(this, initialLoadObserver);
        viewModel.getFilterText().observe(this, filterObserver);
        viewModel.getProgress().observe(this, scrambleObserver);
    }

    private void setupRecyclerView(View view) {

        initDateToast();

        final RecyclerView rv = view.findViewById(R.id.entryListRecyclerView);
        recyclerView = rv;

        rv.setHasFixedSize(false);
        rv.setLayoutManager(layoutManager);
        rv.setAdapter(adapter);
        RecyclerView.ItemAnimator itemAnimator = rv.getItemAnimator();
        new StringBuilder().append("itemAnimator ").append(itemAnimator);

        // With reverse sort a second manager, stacked from the end and laid out in reverse,
        // replaces the first one, and the field is updated so every later scroll call uses the
        // manager that is actually attached.
        Boolean reverseOrder = getSettings().isReverseSort();
        if (reverseOrder) {
            LinearLayoutManager reversedManager = new LinearLayoutManager(activity);
            reversedManager.setStackFromEnd(true);
            reversedManager.setReverseLayout(true);
            rv.setLayoutManager(reversedManager);
            layoutManager = reversedManager;
        }

        // One-element array so the swipe listener can write a label that the scroll listener later
        // appends to the date toast.
        final String[] scrollHelperLabel = {null};

        gestureListener = new SwipeController(getContext(), rv, new SwipeController.SwipeListener() {

            @Override
            public void onStateChanged(int newState) {
            }

            @Override
            public void onUpAction() {
                scrollToEnd();
            }

            // Last adapter index; with no items this is -1.
            private int pageIndex() {
                return rv.getAdapter().getItemCount() - 1;
            }

            @Override
            public void onDownAction() {
                scrollToTop();
            }

            @Override
            public void onSwipeCountChanged(int current, int remaining, int total) {
                String text = null;
                // When no swipes remain the label is "Go!"; otherwise it is cleared to null, so
                // the toast shows only the date.
                if (remaining <= 0) {
                    text = "Go!";
                }
                // Appended to the date toast while scrolling
                scrollHelperLabel[0] = text;
            }

            @Override
            public void onDownConfirmed() {
                rv.scrollToPosition(0);
            }

            @Override
            public void onUpConfirmed() {
                rv.scrollToPosition(pageIndex());
            }

        });
        // Must run after gestureListener is assigned, because updateGestureMode skips a null
        // listener.
        updateGestureMode();
        rv.setOnTouchListener(gestureListener);

        final String[] scrollLabelRef = scrollHelperLabel;
        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            private String dateText = "";

            // The first child being item 0 with its top at 0 means the list sits at its start; the
            // fling is stopped there and the toast hidden.
            private void checkForceStop(int first, int top) {
                boolean isForcedStop = first == 0 && top == 0;
                if (isForcedStop) {
                    logger.logVerbose("Force stop scroll");
                    recyclerView.stopScroll();
                    dateToast.cancel();
                }
            }

            private void showDateToast(int firstVisibleItem, int top) {
                boolean canHide = false;
                // At the very start the toast text is still updated but it is not shown.
                if (firstVisibleItem == 0 && top == 0) {
                    canHide = true;
                    if (!dateToast.isShown()) {
                        logger.logVerbose("showDateToast firstVisibleItem " + firstVisibleItem + " top " + top + " and boast not visible");
                        logger.logVerbose("boast state is " + dateToast.getState());
                    }
                }

                // A negative position with a zero top means no adapter item was found for the
                // first child, so there is nothing to show.
                if (firstVisibleItem < 0 && top == 0) {
                    logger.logVerbose("showDateToast firstVisibleItem " + firstVisibleItem + " top " + top);
                    return ;
                }

                Entry entry = null;
                // Any failure while fetching the entry is logged as a warning and handled like a
                // missing entry.
                try {
                    EntryAdapter adapter = (EntryAdapter) recyclerView.getAdapter();
                    entry = adapter.getEntry(firstVisibleItem);
                } catch(Exception e) {
                    logger.logWarning(new Exception("showDateToast", e));
                }

                if (entry == null) {
                    logger.logVerbose("showDateToast Entry is null");
                    return ;
                }
                Calendar date = entry.getCreated_at();

                // Uses a day, abbreviated month and four-digit year pattern in the entry's own
                // calendar time zone, not the device's.
                DateFormat dateFormatter = new SimpleDateFormat("dd MMM yyyy");
                dateFormatter.setTimeZone(date.getTimeZone());
                this.dateText = dateFormatter.format(date.getTime());
                if (scrollLabelRef[0] != null) {
                    dateText += " | " + scrollLabelRef[0];
                }
                dateToast.setText(dateText);
                if (!canHide) {
                    dateToast.show();
                }

            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Scroll state is saved only when the list goes idle, so positions passed during a
                // fling are never stored.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    logger.logVerbose("Scroll state idle");
                    scrollRequested = false;
                    isScrolling = false;
                    dateToast.cancel();
                    saveScrollPosition();
                } else {
                    logger.logVerbose("is scrolling");
                    isScrolling = true;
                }
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    if (recyclerView != null) {
                        int top = 0;
                        View firstChild = recyclerView.getChildAt(0);
                        // Adapter position of the first attached child; its top is a pixel offset
                        // that is negative when the child is partly scrolled off.
                        int firstVisibleItem = recyclerView.getChildAdapterPosition(firstChild);
                        if (firstChild != null) {
                            top = firstChild.getTop();
                        }
                        new StringBuilder().append("firstVisibleItem ").append(firstVisibleItem).append(", firstChild.top ").append(top);

                        checkForceStop(firstVisibleItem, top);
                        if (isScrolling) {
                            showDateToast(firstVisibleItem, top);
                        }
                    }

            }

        });
    }

    /**
     * Pulling to refresh asks for an immediate Drive sync; the spinner is turned off later through
     * stopRefreshing.
     */
    private void setupSwipeRefresh(final View view) {
        SwipeRefreshLayout swipeRefreshLayout = view.findViewById(R.id.swipeRefreshView);
        updateSwipeEnabled(view);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                DriveSyncScheduler.requestImmediateSync(activity, false);
            }
        });
    }

    /**
     * The provider is keyed on the activity, so the view model is shared with it and outlives this
     * fragment's views; onDestroy resets the guard.
     */
    private void initViewModel() {
        if (!viewModelInitialized) {
            viewModelInitialized = true;
            viewModel = new ViewModelProvider(getActivity()).get(MainViewModel.class);
            registerObservers();
        }
    }

    public static JournalFragment newInstance() {
        JournalFragment fragment = new JournalFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Only the open action carries entry_id; the restore action is started with a null entry and
     * no extra.
     */
    private void startEditActivity(String action, Entry entry) {
        Intent intent = new Intent(getActivity(), EditNoteActivity.class);
        intent.setAction(action);
        if ("custom.action.open".equals(action)) {
            intent.putExtra("entry_id", entry.get_id());
        }
        getActivity().startActivity(intent);
    }

    /**
     * Does nothing while activeProgress is true or no position is saved. If a selected entry uuid
     * exists and differs from the saved key, and the saved state is not the very top, the saved
     * key is looked up in the current list. Example: saved index 12, offset -40, key K; after a
     * reload K sits at index 15, so the list goes to 15 at -40. If K is gone, the offset is set to
     * 0 and the list goes to 12 at 0.
     */
    private void restoreScrollPosition() {
        if (viewModel.getActiveProgress().getValue()) {
            return;
        }
        if (viewModel.getScrollPosition() == null) {
            return;
        }

        int scrollPosition = viewModel.getScrollPosition();
        String selectedKey = viewModel.getSelectedEntryUuid();
        boolean hasOffset = viewModel.getScrollPosition() != 0
                || viewModel.getScrollOffset() != 0;
        if (selectedKey != null
                && !selectedKey.equals(viewModel.getScrollKey())
                && hasOffset) {
            int possiblePos = viewModel.findEntryIndex(viewModel.getScrollKey());
            if (possiblePos != -1) {
                scrollPosition = possiblePos;
            } else {
                clampScrollOffset();
            }
        }

        new StringBuilder().append("reset scroll to ").append(scrollPosition)
                .append(" (").append(viewModel.getScrollPosition()).append("), ")
                .append(viewModel.getScrollOffset()).append(", ").append(viewModel.getScrollKey());

        // The offset is read again from the view model, so a clamp done just above takes effect
        // here.
        layoutManager.scrollToPositionWithOffset(
                scrollPosition,
                viewModel.getScrollOffset()
        );
    }

    private void clampScrollOffset() {
        viewModel.setScrollState(
                viewModel.getScrollPosition(),
                0,
                viewModel.getScrollKey()
        );
    }

    /**
     * Sets the reload request first, so the next triggerEntryReload after the editor closes
     * reloads everything.
     */
    private void restoreUnsavedEntry() {
        logger.logVerbose("restoreUnsavedEntry");
        getSettings().setStateRequestReload(true);
        startEditActivity("custom.action.restore", null);
    }

    private void scrollByPixels(int dy) {
        recyclerView.scrollBy(0, dy);
    }

    /**
     * The smooth flag is true when the list is idle. An idle list scrolls smoothly to the end, and
     * a moving one jumps there and shows a delayed entry-count toast. The loop runs min(count /
     * 1000, 1) times: 2500 entries gives one pass, and 800 gives none, so the text is just "800
     * entries".
     */
    private void scrollToEnd() {
        scrollRequested = true;
        int entryCount = recyclerView.getAdapter().getItemCount();
        int lastVisibleItemPosition = entryCount - 1;
        final int scrollState = recyclerView.getScrollState();
        // Smooth scroll only when the list is idle
        boolean scrolling = scrollState == RecyclerView.SCROLL_STATE_IDLE;

        if (!scrolling) {
            String coolness = "";
            for (int i = 0; i < Math.min(entryCount / 1000, 1); i++) {
                if ("".equals(coolness)) {
                    coolness += " ";
                }
                coolness += " \uD83D\uDE0E";
            }
            dateToast.setText(entryCount + " entries" + coolness).setDelay(500).showBlocked();
        }
        scrollToPosition(lastVisibleItemPosition, scrolling);
    }


    private void scrollToTop() {
        scrollRequested = true;
        scrollToPosition(0, recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE);
    }

    private void pageDown() {
        scrollByPixels(getPageScrollDistance());
    }

    private void pageUp() {
        scrollByPixels(-getPageScrollDistance());
    }

    /**
     * The running scroll is stopped first so a fling cannot carry on after the jump or compete
     * with the smooth scroll.
     */
    private void scrollToPosition(int dest, boolean smooth) {
        new StringBuilder().append("nextPosition ").append(dest);
        new StringBuilder().append("smooth ").append(smooth);
        recyclerView.stopScroll();
        if (!smooth) {
            layoutManager.scrollToPosition(dest);
        } else {
            layoutManager.smoothScrollToPosition(recyclerView, null, dest);
        }
    }

    /**
     * Acts only while the busy LiveData holds true; it then zeroes the saved state, clears the key
     * and applies it at once.
     */
    private void resetScrollState() {
        if (!viewModel.getBusy().getValue()) {
            return;
        }
        viewModel.setScrollState(0, 0, null);
        restoreScrollPosition();
    }

    /**
     * Runs at setup and on each resume, so a change to the superscroll setting applies the next
     * time the fragment resumes.
     */
    private void updateGestureMode() {
        boolean enableSwipeGestures = activity.getSettings().isSuperscroll();
        if (gestureListener != null) {
            gestureListener.setEnabled(enableSwipeGestures);
        }
    }

    /**
     * A top-of-list reading of position 0 and offset 0 is not saved while busy is false or
     * activeProgress is true, so a list that is still loading cannot overwrite a real saved
     * position. The uuid comes from the LiveData list at the same index; any failure is logged and
     * the state is saved with a null key.
     */
    private void saveScrollPosition() {
        if (recyclerView == null) {
            return;
        }

        View firstVisibleChild = recyclerView.getChildAt(0);
        int position = recyclerView.getChildAdapterPosition(firstVisibleChild);
        int offset = firstVisibleChild != null ? firstVisibleChild.getTop() : 0;

        if (!viewModel.getBusy().getValue()
                && position == 0
                && offset == 0) {
            return;
        }
        if (viewModel.getActiveProgress().getValue()
                && position == 0
                && offset == 0) {
            return;
        }
        String selectedUuid = null;
        try {
            List<Entry> value = viewModel.getEntries().getValue();
            if (value.size() != 0 && position != RecyclerView.NO_POSITION) {
                Entry e = value.get(position);
                if (e != null) {
                    selectedUuid = e.getUuid();
                }
            }
        } catch(Exception e) {
            logger.logError(e);
        }
        viewModel.setScrollState(position, offset, selectedUuid);
    }

    /**
     * Order of decisions: the block flag, then the lifecycle, which must be RESUMED unless forced,
     * then a one-shot full-reload request consumed from settings. A pending journal request also
     * forces a full reload and clears the selection. Otherwise an entry left open is reloaded
     * alone, an unchanged journal and filter loads only changed entries, and a journal or filter
     * change falls through to loadDual. Example: returning from the editor after opening entry E
     * calls loadEntry(E).
     */
    private void triggerEntryReload(boolean force, boolean journalOrFilterChanged) {
        logger.logVerbose("triggerEntryReload, lifecycle " + getLifecycle().getCurrentState().name()
                + " force " + force + " journalOrFilterChanged " + journalOrFilterChanged);

        if (blockTriggerReload) {
            logger.logVerbose("triggerEntryReload blocked! blockTriggerReload set");
            return ;
        }
        if (getLifecycle().getCurrentState() != Lifecycle.State.RESUMED && !force) {
            logger.logVerbose("triggerEntryReload blocked, lifecycle state is " + getLifecycle().getCurrentState().name() + " and no force");
            return ;
        }
        boolean reload = getSettings().consumeStateRequestReload();
        Entry selectedEntry = viewModel.getSelectedEntry().getValue();

        EntryLoadCoordinator loader = getEntryLoader();
        boolean journalRequested = applyRequestedJournal();
        if (journalRequested) {
            viewModel.setSelectedEntry(null);
            reload = true;
        }
        if (reload) {
            logger.logVerbose("Reload all requested");
        } else if (selectedEntry != null) {
            logger.logVerbose("Entry was open, " + selectedEntry.getUuid());
            viewModel.setSelectedEntry(null);
            loader.loadEntry(selectedEntry);
            return;
        } else if (!journalOrFilterChanged) {
            logger.logVerbose("Reload new entries");
            loader.loadChanged();
            return;
        }
        loader.loadDual();
    }

    /**
     * With no unsaved entry the restore text is hidden; otherwise the editor opens at once in
     * restore mode and the text view is left as it is.
     */
    private void checkRestoreUnsavedEntry(View view) {
        final TextView restoreText = view.findViewById(R.id.restoreUnsavedEntryTextView);
        String unsavedUuid = activity.getSettings().getStateUnsavedEntry();
        if (unsavedUuid == null) {
            restoreText.setVisibility(View.GONE);
            return;
        }
        logger.logVerbose("Trigger restore unsaved entry from notification, len " + unsavedUuid.length());
        restoreUnsavedEntry();
    }

    /**
     * activity is assigned before initViewModel because the observers and helpers registered there
     * use it.
     */
    @Override
    public void onStart() {
        activity = (MainActivity) getActivity();
        logger.logVerbose("onStart context:" + activity);
        new StringBuilder().append("onStart ").append(this);
        super.onStart();
        logger.logVerbose("initViewModel");
        initViewModel();
        logger.logVerbose("initViewModel done");
        logger.logVerbose("onStart done");
    }


    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * The tap is refused with a toast only when locked and neither auth-on-tap nor open-after-auth
     * is on. wasUnlocked is read before authenticating, so with only auth-on-tap enabled a locked
     * tap unlocks without opening. The selection is set before the editor starts, so the reload on
     * return loads only that entry.
     */
    public void openEntry(final Entry entry) {
        if (!viewModel.getAuthState().getValue() && !activity.getSettings().isAuthInitOnEntryTap() && !activity.getSettings().isAuthOpenEntryAfterAuth()) {
            Toast.makeText(activity, "Unlock first", Toast.LENGTH_SHORT).show();
            return;
        }
        final boolean wasUnlocked = viewModel.getAuthState().getValue();
        activity.getManagers().getAuthManager().runAuthenticated(new Runnable() {
            @Override
            public void run() {
                if (activity.getSettings().isAuthOpenEntryAfterAuth() || wasUnlocked) {
                    viewModel.setSelectedEntry(entry);
                    startEditActivity("custom.action.open", entry);
                }
            }
        });
    }

    /**
     * Starts authentication only when locked and auth-on-tap is enabled; the callback does nothing
     * after unlocking.
     */
    public void unlockEntry(final Entry entry) {
        if (viewModel.getAuthState().getValue()) {
            return;
        }
        if (!((MainActivity) getActivity()).getSettings().isAuthInitOnEntryTap()) {
            return;
        }
        AuthUtil.getInstance().initAuthWithCallback(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    /**
     * Home, End, Page Up and Page Down are handled here; any other key only stops a running scroll
     * and is consumed if one was running.
     */
    public boolean handleKeyShortcut(KeyEvent event) {
        if (recyclerView == null) {
            return false;
        }

        if (logKeyEvent(event)) {
            return true;
        }
        String what = BaseActivity.keyEventToString(getActivity(), event);

        switch(what) {
            case "home":
                scrollToTop();
                return true;
            case "end":
                scrollToEnd();
                return true;
            case "page_up":
                pageUp();
                return true;
            case "page_down":
                pageDown();
                return true;
        }
        if (stopScrollIfMoving()) {
            return true;
        }
        return false;
    }

    /**
     * Also sets the activity field, which onCreateView relies on through setupSwipeRefresh and
     * initAdapter before onStart runs.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        logger.logVerbose("onCreate");
        new StringBuilder().append("onCreate ").append(this);
        super.onCreate(savedInstanceState);
        logger.logVerbose("super.onCreate done");
        setHasOptionsMenu(true);
        activity = (MainActivity) getActivity();
        appSettings = new AppSettings(activity);
        logger.logVerbose("onCreate done");
    }

    /**
     * After the spinner stops, a saved position of 0 is applied again so the list stays at its top
     * after a sync.
     */
    public void stopRefreshing() {
        View view = getView();
        if (view == null) return;
        SwipeRefreshLayout swipeRefreshLayout = view.findViewById(R.id.swipeRefreshView);
        swipeRefreshLayout.setRefreshing(false);
        if (viewModel.getScrollPosition() != null && viewModel.getScrollPosition() == 0) {
            restoreScrollPosition();
        }
    }

    /**
     * Swipe-refresh setup and the adapter, the RecyclerView and its listeners are all created
     * here, once per view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        logger.logVerbose("onCreateView");
        View view = inflater.inflate(R.layout.fragment_journal, container, false);

        setupSwipeRefresh(view);
        initAdapter(view);

        return view;
    }

    /**
     * Needs the RecyclerView and adapter from onCreateView; reapplies the theme to the list and
     * refreshes the adapter's styles.
     */
    public void attachToNavigation() {
        activity.getManagers().getThemeManager().getThemeHelper().themeRecycler(recyclerView);
        adapter.refreshStyles();
    }

    /**
     * Clearing the guard makes the next onStart get the view model and register the observers
     * again.
     */
    @Override
    public void onDestroy() {
        new StringBuilder().append("onDestroy ").append(this);
        viewModelInitialized = false;
        super.onDestroy();
    }

    public void focusList() {
        recyclerView.requestFocus();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Returns true only when a running scroll was stopped, which lets key handling consume the
     * event.
     */
    public boolean stopScrollIfMoving() {
        if (recyclerView == null) {
            return false;
        }
        if (recyclerView.getScrollState() != RecyclerView.SCROLL_STATE_IDLE) {
            recyclerView.stopScroll();
            return true;
        }
        return false;
    }

    /**
     * Adapter formatting, bar width and journals are refreshed from settings first, and journals
     * are then loaded in the background.
     */
    @Override
    public void onResume() {
        logger.logVerbose("onResume context: " + activity);
        adapter.initDateFormatter();
        adapter.setLeftBarThick(activity.getSettings().isThickLeftbar());
        adapter.setJournals(viewModel.getJournalsById().getValue(), false);

        viewModel.loadJournalsInBackground(getDatabase());

        applyDebugSettings();


        // When busy is false a pending journal request is applied and a full load is started;
        // otherwise a reload is asked for.
        if (!viewModel.getBusy().getValue()) {
            viewModel.getScrollPosition();
            boolean singleStageInitialLoad = false;
            new StringBuilder().append("request initial load of entries, singleStageInitialLoad ").append(singleStageInitialLoad);
            applyRequestedJournal();
            getEntryLoader().loadAll(singleStageInitialLoad);
        } else {
            // force is needed because super.onResume runs at the end of this method, so the
            // lifecycle is not RESUMED yet.
            triggerEntryReload(true, false);
        }

        // Applies the saved state to whatever list is shown now; entriesObserver applies it again
        // when new entries arrive.
        restoreScrollPosition();

        checkRestoreUnsavedEntry(getView());

        updateGestureMode();
        View v = getView();
        new StringBuilder().append("View ").append(v);
        if (v != null) {
            updateSwipeEnabled(v);
        }

        attachToNavigation();

        logger.logVerbose("super.onResume");
        super.onResume();
        logger.logVerbose("onResume done");
    }

}
