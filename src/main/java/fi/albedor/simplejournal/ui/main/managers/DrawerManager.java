/*
 * Sets up and controls the left navigation drawer. onStart finds the layout, builds an
 * ActionBarDrawerToggle, attaches the drawer fragment and applies the lock mode; onResume
 * registers an auth observer. Locking goes through AppState's ready flag, which updateDrawerLock
 * turns into a DrawerLayout lock mode. Opening is refused while unauthenticated unless the
 * scramble-lock and allow-drawer preferences are both on, and menu toggling needs an unlock or
 * allow-drawer.
 */
package fi.albedor.simplejournal.ui.main.managers;

import android.content.res.Configuration;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.Observer;
import androidx.lifecycle.OnLifecycleEvent;

import app.log.EventLogger;
import authstate.AppState;
import androidx.appcompat.app.ActionBarDrawerToggle;
import journal.drawer.DrawerFragment;
import logging.AppLogger;

import fi.albedor.simplejournal.R;
import fi.albedor.simplejournal.ui.main.MainActivity;
import fi.albedor.simplejournal.ui.main.MainActivityAppendix;

public class DrawerManager extends MainActivityAppendix {

    private DrawerLayout drawerLayout;
    private FrameLayout drawerFrame;
    private ActionBarDrawerToggle drawerToggle;
    private DrawerFragment drawerFragment;
    private AppLogger log = new AppLogger("DrawerManager");

    /**
     * drawerToggle is created in initDrawer, so this and syncDrawerState must not run before
     * onStart.
     */
    public void onConfigChanged(Configuration newConfig) {
        drawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Returns false without touching the toggle when the drawer may not open; otherwise true only
     * if the toggle consumed the item.
     */
    public boolean handleMenuItem(MenuItem menuItem) {
        boolean canOpenDrawer = getManagers().getAuthManager().isUnlocked() || getPreferences().isAuthScrambleAllowDrawer();
        return canOpenDrawer && drawerToggle.onOptionsItemSelected(menuItem);
    }

    /**
     * The auth value is unboxed, so it must be set. Example: unauthenticated with scramble-lock on
     * but allow-drawer off, the method returns and the drawer stays closed.
     */
    public void openDrawer() {
        if (drawerLayout == null) {
            return;
        }

        boolean auth = AppState.getInstance().getAuthState().getValue();
        boolean canDisplayLockedFromSettings = getPreferences().isAuthScrambleLock();
        boolean canUnlockFromSettings = getPreferences().isAuthScrambleAllowDrawer();

        if (!auth && !(canDisplayLockedFromSettings && canUnlockFromSettings)) {
            log.logVerbose("can't open drawer, locked");
            return;
        }


        drawerLayout.openDrawer(Gravity.LEFT);
    }

    public void syncDrawerState() {
        drawerToggle.syncState();
    }

    /**
     * Does nothing until initDrawer has found the layout.
     */
    protected void toggleDrawer() {
        if (drawerLayout == null) {
            return;
        }

        if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            closeDrawer();
        } else {
            openDrawer();
        }
    }

    /**
     * Runs from onStart; the lock mode is applied from AppState before the toggle exists, and the
     * fragment lookup comes last so the open callbacks can reach it.
     */
    public void initDrawer() {
        log.logVerbose("initDrawer");
        drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        drawerFrame = (FrameLayout) activity.findViewById(R.id.drawer_frame);

        updateDrawerLock();

        drawerToggle = new ActionBarDrawerToggle(
                activity,
                drawerLayout,
                R.string.drawer_open,
                R.string.drawer_close
        ) {
            @Override
            public void onDrawerOpened(View drawerView) {
                EventLogger.logEvent(activity, "drawer_open");
                super.onDrawerOpened(drawerView);
                // Refreshes the fragment's item states each time the drawer finishes opening.
                drawerFragment.updateItemStates(true);
            }

            @Override
            public void onDrawerClosed(View view) {
                EventLogger.logEvent(activity, "drawer_close");
                super.onDrawerClosed(view);
            }
        };

        drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // navigation clicks are ignored
            }
        });

        drawerLayout.addDrawerListener(drawerToggle);
        // Refreshes item states as soon as a slide begins, once per opening: the flag is set on
        // the first positive offset and cleared when the offset returns to 0.
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            boolean opened;
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                if (slideOffset > 0 && !opened) {
                    drawerFragment.updateItemStates(true);
                    opened = true;
                } else if (slideOffset == 0) {
                    opened = false;
                }
            }

            @Override
            public void onDrawerOpened(View drawerView) {

            }

            @Override
            public void onDrawerClosed(View drawerView) {

            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });
        // Any exception from getting the action bar or enabling home-as-up is logged, and setup
        // continues with the fragment.
        try {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception e) {
            log.logError(e);
        }
        initDrawerFragment();

        log.logVerbose("initDrawer done");
    }

    /**
     * Needs both views found in initDrawer; before that it does nothing.
     */
    public void closeDrawer() {
        if (drawerLayout != null && drawerFrame != null) {
            drawerLayout.closeDrawer(Gravity.LEFT);
        }
    }

    /**
     * Looks the layout up again, so it works before initDrawer stores the field; a ready AppState
     * gives lock mode 1, otherwise 0.
     */
    private void updateDrawerLock() {
        DrawerLayout drawer = ((DrawerLayout) activity.findViewById(R.id.drawer_layout));
        if (drawer == null) {
            return;
        }
        drawer.setDrawerLockMode(getAppState().isReady() ? 1 : 0);
    }

    /**
     * Reuses a fragment already in the drawer frame and only otherwise adds a new one; commit is
     * asynchronous, so a new fragment may not be attached when this returns.
     */
    private void initDrawerFragment() {
        log.logVerbose("initDrawerFragment");
        FragmentManager fragmentManager = getFragmentManager();

        Fragment fragment = fragmentManager.findFragmentById(R.id.drawer_frame);

        if (fragment != null) {
            log.logVerbose("Found existing DrawerFragment");
        } else {
            log.logVerbose("Creating new DrawerFragment");
            fragment = new DrawerFragment();
            fragmentManager.beginTransaction().replace(R.id.drawer_frame, fragment).commit();
        }

        drawerFragment = (DrawerFragment) fragment;
        log.logVerbose("initDrawerFragment done");
    }

    public DrawerManager(MainActivity activity) {
        super(activity);
    }

    /**
     * Null values are logged and ignored; the drawer locks when unauthenticated with allow-drawer
     * off, and unlocks otherwise.
     */
    final Observer<Boolean> authObserver = new Observer<Boolean>() {
        @Override
        public void onChanged(Boolean authState) {
            if (authState == null) {
                log.logError(new Exception("authed is null"));
                return;
            }

            if (!authState && !getPreferences().isAuthScrambleAllowDrawer()) {
                lockDrawer();
            } else {
                unlockDrawer();
            }

        }
    };

    /**
     * Remove-then-observe keeps one registration across repeated resumes.
     */
    private void observeAuth() {
        getAppState().getAuthState().removeObserver(authObserver);
        getAppState().getAuthState().observe(activity, authObserver);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onResume() {
        observeAuth();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        initDrawer();
    }

    public DrawerFragment getDrawerFragment() {
        return drawerFragment;
    }

    protected boolean isDrawerOpen() {
        if (drawerLayout == null) return false;
        return (drawerLayout.isDrawerOpen(Gravity.LEFT));
    }

    /**
     * Lock and unlock only flip AppState's ready flag and reapply the lock mode from it; anything
     * else reading isReady sees the same flag.
     */
    protected void lockDrawer() {
        getAppState().setReady(true);
        updateDrawerLock();
    }

    protected void unlockDrawer() {
        getAppState().setReady(false);
        updateDrawerLock();
    }

}
