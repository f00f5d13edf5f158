/*
 * Hosts the journal drawer. It builds a sorted DrawerItem list (All journals, one row per journal,
 * Create journal) from the activity-scoped MainViewModel and rebuilds it whenever the active
 * journal or the journal list changes. Rows can be dragged up and down: each move swaps the shared
 * list in place, then a 500 ms debounced save writes the new positions to the database for
 * journals and to AppSettings for the two fixed rows. While a drag is active, rebuilds are skipped
 * and the reload after saving waits until the drag ends. Actions go through the activity's auth
 * manager.
 */
package journal.drawer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.j256.ormlite.dao.Dao;

import fi.albedor.simplejournal.R;
import fi.albedor.simplejournal.db.model.Journal;
import fi.albedor.simplejournal.ui.main.MainActivity;

import app.log.FirebaseHelper;
import app.log.EventLogger;
import app.db.JournalDbHelper;
import logging.AppLogger;
import app.settings.AppSettings;
import app.tasks.TaskScheduler;
import app.theme2.CustomThemer;
import app.theme2.ThemedDialogBuilder;
import app.journal.MainViewModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DrawerFragment extends Fragment {

	private AppLogger log = new AppLogger("DrawerFragment");

	private RecyclerView recyclerView;
	private DrawerAdapter adapter;
	private LinearLayoutManager layoutManager;

	private CustomThemer drawerController;
	private Dao<Journal, Integer> journalDao = null;

	/**
	 * Rows in display order; the adapter holds this same list, so in-place swaps here are what it
	 * shows.
	 */
	private List<DrawerItem> drawerItems;

	private MainViewModel journalViewModel = null;
	/**
	 * Set when saveDrawerOrder finishes during a drag, so that clearView performs the reload
	 * afterwards.
	 */
	private boolean pendingSave = false;
	/**
	 * True from the first move of a drag until clearView; it blocks rebuildDrawerItems so observer
	 * updates cannot replace the list mid-drag.
	 */
	private boolean dragging = false;
	private Long lastActionTime = 0L;

	
	/**
	 * Set by the first move of a gesture, so that later moves only query isActionAllowed instead
	 * of running the guard again.
	 */
	private boolean actionPending = false;

	private Handler handler;
	private Runnable saveRunnable;
	
	public DrawerFragment() {
		log.logVerbose("constructor");

		setHasOptionsMenu(true);
		
		initHandler();
	}

	private void bindNavigation() {
		MainActivity activity = ((MainActivity) getContext());
		CustomThemer themer = activity.getManagers().getThemeManager().getThemeHelper();
		drawerController = themer;
		drawerController.themeDrawer();
	}

	/**
	 * Builds a fresh list on each call. All is active when no journal is active, and each journal
	 * is active when its uuid matches the active one. If that comparison throws, a soft error is
	 * recorded and the row is still added as inactive.
	 */
	private void rebuildDrawerItems() {
        
        if (dragging) {
            return;
        }

        
        drawerItems = new ArrayList<>();
        List<DrawerItem> uiItems = drawerItems;
        AppSettings  prefs = getPreferences();
        
        // ---- ALL JOURNALS ----
        DrawerItem allJournalsItem = new DrawerItem("All journals", DrawerItem.TYPE_ALL);
        allJournalsItem.setSorting(prefs.getStateSortingAllJournals());
        Journal active = journalViewModel.getActiveJournal().getValue();
        if (active == null) {
            allJournalsItem.setActive(true);
        }
        uiItems.add(allJournalsItem);

        
        // ---- JOURNALS ----
        List<Journal> fromDb = journalViewModel.getJournals().getValue();
        if (fromDb != null) {
            for (Journal journal : fromDb) {
                DrawerItem journalItem =
                    new DrawerItem(journal.getName(), DrawerItem.TYPE_JOURNAL, journal);

                try {
                    if (active != null && journal.getUuid().equals(active.getUuid())) {
						journalItem.setActive(true);
                    } else {
						journalItem.setActive(false);
                    }
                } catch (Exception e) {
                    FirebaseHelper.recordSoftError(e); 
                }

                journalItem.setSorting(journal.getSorting());
                uiItems.add(journalItem);
            }
        }

        // ---- CREATE JOURNAL ----
        DrawerItem createJournalItem = new DrawerItem("+ create journal", DrawerItem.TYPE_CREATE);
        createJournalItem.setSorting(prefs.getStateSortingCreateJournal());
        uiItems.add(createJournalItem);

        // Sort by sorting value
        Collections.sort(uiItems, new Comparator<DrawerItem>() {
            @Override
            public int compare(DrawerItem o1, DrawerItem o2) {
                return o1.getSorting() - o2.getSorting();
            }
        });

        adapter.setItems(uiItems);
        adapter.setCompact(prefs.isThickLeftbar());

    }
	
	/**
	 * The journal is saved and placed in drawerItems with its order persisted, and only then is it
	 * added to the view model and opened.
	 */
	private void createJournal(String name) {
		Journal newJournal = new Journal();
		newJournal.setName(name);
		newJournal.save(getDatabase());
		log.logVerbose("Created journal with id " + newJournal.get_id() + " uuid "+newJournal.getUuid());

		insertJournalItem(newJournal);

		// Add new journal to view model
		journalViewModel.addJournal(newJournal);

		openJournal(newJournal);
	}



	/**
	 * Gate for a drag gesture. The first move runs the full guard if more than 1000 ms passed
	 * since the last guarded start; otherwise it only checks isAllowed. Later moves of the same
	 * gesture go straight to isAllowed until resetDragState clears actionPending. After a reset
	 * lastActionTime is 0, so the delta equals time since boot and the guard runs.
	 */
	private boolean tryStartAction() {
        
        if (actionPending) {
            return isActionAllowed();
        }
        
        actionPending = true;
        Long now = SystemClock.elapsedRealtime();

        Long DRAWER_ACTION_COOLDOWN_MS = 1000L;
        Long delta = (now - lastActionTime);
        if (lastActionTime == null || delta > DRAWER_ACTION_COOLDOWN_MS) {
            lastActionTime = SystemClock.elapsedRealtime();
            return runGuarded(null);
        }

        return isActionAllowed();
    }

 
	/**
	 * With a null action this serves as a yes/no check, and its result decides whether the caller
	 * continues.
	 */
	protected boolean runGuarded(Runnable action) {
		return ((MainActivity) getActivity()).getManagers().getAuthManager().runIfAllowed(action);
	}
	
	private JournalDbHelper getDatabase () {
		return ((MainActivity)getActivity()).getDatabaseHelper();
	}
	
	private boolean isActionAllowed() {
		MainActivity activity = (MainActivity) getActivity();

		boolean allow = activity.getManagers().getAuthManager().isAllowed();
		return allow;
	}


	private AppSettings getPreferences () {
		return ((MainActivity)getActivity()).getSettings();
	}

	/**
	 * A null journal selects all journals; changing the active journal fires the observer that
	 * rebuilds the drawer.
	 */
	protected void openJournal(Journal journal) {
		EventLogger.logEvent(getContext(), "drawer_open_journal");
		journalViewModel.setActiveJournal(journal);
		((MainActivity)getActivity()).getManagers().getDrawerManager().closeDrawer();
	}

	private void observeActiveJournal() {
		Observer<Journal> onDbJournalChanged = new Observer<Journal>() {
			@Override
			public void onChanged(final Journal journal) {
				rebuildDrawerItems();
			}
		};

		journalViewModel.getActiveJournal().removeObserver(onDbJournalChanged);
		journalViewModel.getActiveJournal().observe(this, onDbJournalChanged);
	}

    private ItemTouchHelper touchHelper;

    private void setupItemTouchHelper(RecyclerView recyclerView) {
        ItemTouchHelper.SimpleCallback callback =
            new ItemTouchHelper.SimpleCallback(
                ItemTouchHelper.UP | ItemTouchHelper.DOWN, 
                0
            ) {

            // Moves one element by adjacent swaps so the others shift by one. Example: moving from
            // 1 to 3 swaps (1,2) then (2,3), leaving the old items 2 and 3 at positions 1 and 2.
            private void moveItem(int from, int to) {
                dragging = true;

                if (from < to) {
                    for (int i = from; i < to; i++) {
                        Collections.swap(drawerItems, i, i + 1);
                    }
                } else {
                    for (int i = from; i > to; i--) {
                        Collections.swap(drawerItems, i, i - 1);
                    }
                }

                adapter.moveItem(from, to);
				scheduleSaveDelayed();


                EventLogger.logEvent(getContext(), "drawer_drag_journal");
            }

            @Override
            public boolean onMove(RecyclerView recyclerView,
								  RecyclerView.ViewHolder source,
								  RecyclerView.ViewHolder target) {

                // Positions are read before the guard; when the guard refuses, returning false
                // leaves the list untouched.
                int from = source.getAdapterPosition();
                int to   = target.getAdapterPosition();
                if (!tryStartAction()) {
                    return false;
                }

                // Reset long-press state
                ((DrawerAdapter.ViewHolder) source).clearPress();
                ((DrawerAdapter.ViewHolder) target).clearPress();
				moveItem(from, to);
				return true;
            }
			@Override
			public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
				// swiping is not enabled
			}
			
            // Runs when the drag ends. It releases the gesture lock, allows rebuilds again and
            // lets a save that finished mid-drag trigger its reload.
            @Override
            public void clearView(RecyclerView recyclerView,
								  RecyclerView.ViewHolder viewHolder) {

                if (! dragging) {
					DrawerAdapter.ViewHolder dviewHolder = (DrawerAdapter.ViewHolder) viewHolder;
					Integer type = dviewHolder.getItem().getType();
                }
                
                resetDragState();
                dragging = false;

                if (pendingSave) {
                    commitSortChanges();
                }

                super.clearView(recyclerView, viewHolder);
            }
        };

        touchHelper = new ItemTouchHelper(callback);
        touchHelper.attachToRecyclerView(recyclerView);
    }

	private void setupViews(View rootView) {
		MainActivity activity = (MainActivity) getActivity();
		adapter = new DrawerAdapter(this, activity);
		layoutManager =  new LinearLayoutManager(getContext());

		initRecyclerView(rootView);
	}

	private void observeJournalList() {
		Observer<List<Journal>> journalObserver = new Observer<List<Journal>>() {
			@Override
			public void onChanged(List<Journal> journals) {
				rebuildDrawerItems();
			}
		};

		journalViewModel.getJournals().removeObserver(journalObserver);
		journalViewModel.getJournals().observe(this, journalObserver);
	}

	private void initRecyclerView(View rootView) {
		recyclerView = (RecyclerView) rootView.findViewById(R.id.drawer_journals_recycler);
		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setAdapter(adapter);

		setupItemTouchHelper(recyclerView);
	}


	/**
	 * Returns early on repeat calls so the same runnable stays registered, which removeCallbacks
	 * needs in order to cancel an earlier post.
	 */
	private void initHandler() {
		if (handler != null) {
			return;
		}

		// lazy loading 
		handler = new Handler();

		saveRunnable = new Runnable() {
			@Override
			public void run() {
				saveDrawerOrderAsync();
			}
		};
	}

	public void onCreate(Bundle savedInstanceState) {
		log.logVerbose("onCreate "+savedInstanceState);
		super.onCreate(savedInstanceState);
		log.logVerbose("super.onCreate done");

		initViewModel();
		log.logVerbose("onCreate done");
	}
	
	private void initViewModel() {
		log.logVerbose("initViewModel");
		// Scoped to the activity, so this instance is shared with anything else that asks the
		// activity's ViewModelProvider.
		journalViewModel = new ViewModelProvider(getActivity()).get(MainViewModel.class);
		log.logVerbose("got view model");
		// Observers are bound to this fragment's lifecycle, so LiveData delivers changes only
		// while it is started, which is after onCreateView has created the adapter.
		observeActiveJournal();
		observeJournalList();
		log.logVerbose("initViewModel done");
	}
	
    public void refreshNavigation () {
		bindNavigation();
    }

    /**
     * Reapplies the activated state to visible rows from drawerItems without rebinding. It records
     * a soft error and stops at the first row that has no adapter position yet.
     */
    public void updateItemStates(boolean b) {

		int childCount = recyclerView.getChildCount();
        
        for (int i = 0; i < childCount; i++) {
			View rowView = recyclerView.getChildAt(i);
			
			int position = recyclerView.getChildAdapterPosition(rowView);

			if (position == RecyclerView.NO_POSITION) {
				FirebaseHelper.recordSoftError(new Exception("adapter pos -1"));
				
				return;
			}
			DrawerItem item = drawerItems.get(position);

			Boolean activeItem = item.isActive();

			if (activeItem) {
				rowView.setActivated(true);
				rowView.requestFocus();
			} else {
				rowView.setActivated(false);
			}
		}


    }

    protected void requestCreateJournal() {
        
        runGuarded( new Runnable () {

                @Override
                public void run() {
                    showCreateJournalDialog();
                }
            } );
    }

    protected void showCreateJournalDialog () {

		final Context context = getActivity();

        EventLogger.logEvent(getContext(), "drawer_view_create_journal");

		AlertDialog.Builder alert = new ThemedDialogBuilder(getActivity());
		alert.setTitle("Create journal");
		alert.setMessage("Name your new journal:");
		View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_journal_create_rename, null);
		alert.setView(dialogView);


		// Set up the buttons
		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Canceled.
				}
			});
		alert.setPositiveButton("Create", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {

					EventLogger.logEvent(getContext(), "drawer_create_journal");

					EditText etName = (EditText) dialogView.findViewById(R.id.create_journal_name);
					String tName = etName.getText().toString();

					// Only an exactly empty string is rejected; the dialog still closes and
					// nothing is created.
					if (tName.equals("")) {
						Toast.makeText(context, "Name can't be empty", Toast.LENGTH_LONG).show();
					} else {
						

						createJournal(tName);
					}
				}
			});

		alert.show();
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
        View rootView = inflater.inflate(R.layout.fragment_drawer, container, false);

		setupViews(rootView);
		return rootView;
    }

	
	/**
	 * Called from clearView so the next drag gesture gets a fresh check in tryStartAction.
	 */
	private void resetDragState() {
		// Release the gesture lock and clear cooldown
        actionPending = false;
        lastActionTime = 0L;
	}

	/**
	 * Asks the view model to reload journals from the database; if that updates the journal list,
	 * observeJournalList rebuilds the drawer with the saved sortings.
	 */
	private void commitSortChanges() {
		pendingSave = false;

		// Reload everything once
		journalViewModel.loadJournalsInBackground(getDatabase());
	}

	/**
	 * Places the new row right after the journal with the highest sorting above 0, or at index 1
	 * when there is none. Example: for All 0, A 1, B 2, Create 3 it lands at index 3, before
	 * Create, and saveDrawerOrder then stores 3 for it and 4 for Create.
	 */
	private void insertJournalItem(Journal journal) {
        int maxPosJournal = -1;
        int maxSorting = 0;

        for (int i = 0; i < drawerItems.size(); i++) {
            DrawerItem item = drawerItems.get(i);
            if (item.getType() == DrawerItem.TYPE_JOURNAL &&
                item.getSorting() > maxSorting) {
                maxSorting = item.getSorting();
                maxPosJournal = i;
            }
        }

        // If no journal exists yet, insert at position 1
        int newIndex = (maxPosJournal == -1) ? 1 : maxPosJournal + 1;

        DrawerItem newItem = new DrawerItem(
			journal.getName(),
			DrawerItem.TYPE_JOURNAL,
			journal
			);

        drawerItems.add(newIndex, newItem);

		journal.setSorting(newIndex);
		saveDrawerOrder();
    }

	/**
	 * Walks the list with a running position starting at 0 and writes only the items whose stored
	 * sorting differs. Journals are reloaded by uuid and saved with the new value; the All and
	 * Create rows store theirs in AppSettings. Example: dragging Create above B in All 0, A 1, B
	 * 2, Create 3 writes only Create 2 and B 3.
	 */
	private void saveDrawerOrder() {

		int loc = 0;
        for (DrawerItem item : drawerItems) {

            if (item.getSorting() != loc) {

                int type = item.getType();

                if (type == DrawerItem.TYPE_JOURNAL) {

                    Journal j = item.getJournal();
                    // A journal without a uuid is saved first and a soft error is recorded,
                    // because the lookup below goes by uuid.
                    if (j.getUuid() == null) {
						FirebaseHelper.recordSoftError(new Exception("uuid missing, remedy"));
						j.save(getDatabase());
                    }

                    Journal fresh = Journal.getByUuid(getDatabase(), j.getUuid());
                    // A journal that can no longer be found is skipped and gets no new sorting.
                    if (fresh == null) {
						FirebaseHelper.recordSoftError(new Exception("journal no longer found"));
                        continue;
                    }

                    fresh.setSorting(loc);
                    fresh.save(getDatabase());

                } else if (type == DrawerItem.TYPE_ALL) {
                    getPreferences().setStateSortingAllJournals(loc);

                } else if (type == DrawerItem.TYPE_CREATE) {
                    getPreferences().setStateSortingCreateJournal(loc);
                }

                item.setSorting(loc);
            }
            loc++;
        }

		// After saving DB
		if (dragging) {
			pendingSave = true;   // flag only
		} else {
			commitSortChanges(); // safe to reload immediately
		}
        

    }


	private void saveDrawerOrderAsync() {
		TaskScheduler.getInstance().schedule(new TaskScheduler.Task2() {
				public void run() {

					saveDrawerOrder();
				}
			});
	}

	/**
	 * Debounces saves: each move cancels the pending save and reposts it, so a drag of several
	 * moves saves once, 500 ms after the last move. Nothing is scheduled while the auth manager
	 * disallows actions.
	 */
	private void scheduleSaveDelayed() {
        if (! isActionAllowed()) {
            return;
        }
		handler.removeCallbacks(saveRunnable);
		handler.postDelayed(saveRunnable, 500);
	}

    @Override
    public void onStart() {
        log.logVerbose("onStart");
        super.onStart();
        log.logVerbose("super.onStart done");

        JournalDbHelper dbHelper = ((MainActivity)getActivity()).getDatabaseHelper();
        journalDao = dbHelper.getJournalDao();
        log.logVerbose("onStart done");
    }
    
    @Override
    public void onResume() {
        log.logVerbose("onResume");
        super.onResume();
		rebuildDrawerItems();
        bindNavigation();

        log.logVerbose("onResume done");
    }

	@Override
	public void onDestroy() {
		log.logVerbose("onDestroy");

		// Drops a pending debounced save so it cannot run after the fragment is destroyed.
		handler.removeCallbacks(saveRunnable);
		super.onDestroy();
		log.logVerbose("onDestroy done");
	}
    
}
