/*
 * Connects the action-bar SearchView in the options menu to the shared filter text in app state,
 * and handles search-related keys. The view is looked up each time through the menu held by
 * MainMenuManager, so most methods return early or false until that menu exists. setupSearch and
 * openSearch use the view without a null check, so the menu must exist before they are called.
 * Opening search hides the home-up arrow and title and makes sure a filter string exists. Closing
 * restores them, sets the filter to null and rebuilds the menu. Query changes go through the auth
 * manager's runWhenUnlocked before reaching the filter.
 */
package fi.albedor.simplejournal.ui.main.managers;

import android.app.SearchManager;
import android.content.Context;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import androidx.appcompat.widget.SearchView;

import fi.albedor.simplejournal.R;
import fi.albedor.simplejournal.db.model.Journal;
import fi.albedor.simplejournal.ui.main.MainActivity;
import fi.albedor.simplejournal.ui.main.MainActivityAppendix;

public class MainSearchManager extends MainActivityAppendix {

    public MainSearchManager(MainActivity activity) {
        super(activity);
    }

    /**
     * onSearchClosed sets the filter to null, so setting an empty string here marks search as open
     * without filtering anything.
     */
    private void prepareSearch() {
        getActionBar().setDisplayHomeAsUpEnabled(false);
        getActionBar().setDisplayShowTitleEnabled(false);
        updateQueryHint();

        // Make sure filter exists.
        if (getAppState().getFilterText().getValue() == null) getAppState().setFilterText("");
    }

    /**
     * Returns null until the options menu has been created.
     */
    private SearchView getSearchView() {
        Menu m = getManagers().getMainMenuManager().getOptionsMenu();
        if (m == null) return null;
        return (SearchView)m.findItem(R.id.menu_search).getActionView();
    }

    /**
     * findFocus searches the view's subtree, so this is true when the search view or any of its
     * children holds focus.
     */
    protected boolean hasSearchFocus() {
        View searchView = getSearchView();
        if (searchView == null) {
            return false;
        }
        return searchView.findFocus() != null;
    }

    protected boolean isSearchExpanded() {
        SearchView searchView = getSearchView();
        if (searchView == null) {
            return false;
        }
        return !searchView.isIconified();
    }

    /**
     * The search view is used without a null check, so this needs the options menu to exist.
     */
    protected void openSearch() {
        getSearchView().setIconified(false);
        prepareSearch();
    }

    /**
     * Must run after the options menu exists. It links the view to the activity's searchable
     * configuration, lets it take the full bar width, and keeps the keyboard out of fullscreen
     * extract mode. It ends by restoring any saved filter.
     */
    public void setupSearch() {
        logger.logVerbose("setupSearch");
        SearchManager searchManager = (SearchManager) activity.getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = getSearchView();

        searchView.setSearchableInfo(searchManager.getSearchableInfo(activity.getComponentName()));
        searchView.setIconifiedByDefault(true);
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchView.setImeOptions(searchView.getImeOptions() | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prepareSearch();
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                onSearchClosed();
                // Returning false lets SearchView run its default close handling after
                // onSearchClosed.
                return false;
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                getManagers().getAuthManager().runWhenUnlocked(new Runnable() {
                    @Override
                    public void run() {
                        getAppState().setFilterText(s);
                    }
                });

                return true;
            }

            @Override
            public boolean onQueryTextChange(String filter) {
                getManagers().getAuthManager().runWhenUnlocked(new Runnable() {
                    @Override
                    public void run() {
                        getAppState().setFilterText(filter);
                    }
                });
                return true;
            }
        });
        searchManager.setOnDismissListener(new SearchManager.OnDismissListener() {
            @Override
            public void onDismiss() {
            }
        });
        searchManager.setOnCancelListener(new SearchManager.OnCancelListener() {
            @Override
            public void onCancel() {
            }
        });

        activateSavedFilter();
    }

    /**
     * Example: an active journal named Work gives "Search in Work"; with no journal it gives
     * "Search in all journals".
     */
    protected void updateQueryHint() {
        SearchView sv = getSearchView();
        if (sv == null) {
            return;
        }

        Journal current = getAppState().getActiveJournal().getValue();
        String hint = "Search in ";
        if (current != null) {
            hint += current.getName();
        } else {
            hint += "all journals";
        }
        sv.setQueryHint(hint);
    }

    /**
     * Any non-null filter, even an empty one, reopens search. setQuery with true also submits,
     * which writes the same filter back through runWhenUnlocked. The view is then expanded and
     * focus is cleared so the field is not left focused.
     */
    public void activateSavedFilter() {
        SearchView searchView = getSearchView();
        String filter = getAppState().getFilterText().getValue();

        // Restore filter state to search view.
        if (filter != null && searchView != null) {
            new StringBuilder().append("filter not null, activate searchView. value is ").append(filter);
            searchView.setQuery(filter, true);
            openSearch();
            searchView.clearFocus();
            prepareSearch();
        }
    }

    protected void onSearchClosed() {
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setDisplayShowTitleEnabled(true);
        getAppState().setFilterText(null);
        activity.invalidateOptionsMenu();
    }

    protected void applyFilter(String filter) {
        getAppState().setFilterText(filter);
    }

    /**
     * Manage keyboard shortcut for search.
     */
    public boolean handleKeyEvent(KeyEvent event) {
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }

        if (isSearchExpanded()) {
            // handle switching out of search into navigation or for removing focus
            boolean isNavigationKey = event.getKeyCode() == KeyEvent.KEYCODE_TAB || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN;
            boolean isShiftTab = event.getKeyCode() == KeyEvent.KEYCODE_TAB && event.isShiftPressed();
            boolean isEscape = event.getKeyCode() == KeyEvent.KEYCODE_ESCAPE || event.getKeyCode() == KeyEvent.KEYCODE_BACK;

            if (isNavigationKey && hasSearchFocus()) {
                getManagers().getFragments().releaseJournalFragment();
                return true;
            } else if (isShiftTab) {
                openSearch();
                return true;
            } else if (isEscape) {
                // Close search.
                onSearchClosed();
                return true;
            }

            return false;
        }

        // When search is collapsed but still focused, any key-down releases focus to the journal
        // fragment and is consumed.
        if (hasSearchFocus()) {
            getManagers().getFragments().releaseJournalFragment();
            return true;
        }

        // Not expanded, not having focus.
        return false;
    }

}
