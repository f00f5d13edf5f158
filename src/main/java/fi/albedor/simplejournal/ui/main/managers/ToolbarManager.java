/*
 * Shows or hides the main app bar from the auth state and scramble lock, and tracks whether the
 * bar is expanded. At ON_CREATE it attaches an offset listener and sets the first visibility from
 * the current auth state. At ON_RESUME it registers an observer that repeats that decision on each
 * auth change. The offset listener writes the expanded flag into the app state and fades the fab
 * as the bar collapses, and showToolbar reads that flag back to restore the bar's expansion.
 */
package fi.albedor.simplejournal.ui.main.managers;

import android.view.View;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.Observer;
import androidx.lifecycle.OnLifecycleEvent;

import authstate.AppState;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import fi.albedor.simplejournal.R;
import fi.albedor.simplejournal.ui.main.MainActivity;
import fi.albedor.simplejournal.ui.main.MainActivityAppendix;

import androidx.appcompat.app.ActionBar;

import logging.AppLogger;

public class ToolbarManager extends MainActivityAppendix {

    /**
     * Reacts to auth changes. While an authentication is under way with a grace period above 0, it
     * leaves the toolbar as it is, unless the dev preference to update the UI when leaving is on.
     */
    private Observer<? super Boolean> authStateObserver = new Observer<Boolean>() {
        @Override
        public void onChanged(Boolean newAuthState) {
            logger.logVerbose("authStateObserver " + newAuthState);

            AppState state = AppState.getInstance();

            if (state.isAuthenticating() && getPreferences().getAuthGracePeriod() > 0) {

                logger.logVerbose("do not update, leaving ui and grace period set");
                if (getPreferences().isDevUpdateUiWhenLeaving())
                    logger.logVerbose("... dev override, do update");
                else return;
            }

            // Scramble lock counts as authenticated here. For example, a false auth state with
            // scramble on still shows the toolbar.
            newAuthState = newAuthState || getPreferences().isScramble();

            if (newAuthState) {
                showToolbar();
            } else {
                hideToolbar();
            }
        }
    };

    public ToolbarManager(MainActivity activity) {
        super(activity);
    }

    private void setupAppBarListener() {
        AppBarLayout appBarLayout = activity.findViewById(R.id.appbar_layout);
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
                                         @Override
                                         public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                                             // Vertical offset == 0 indicates appBar is fully expanded.
                                             if (verticalOffset != 0) {
                                                 // Only a full collapse is recorded. An offset
                                                 // between the two ends, such as -100 with a range of
                                                 // 200, changes no flag and only fades the fab.
                                                 if (Math.abs(verticalOffset) >= appBarLayout.getTotalScrollRange()) {
                                                     logger.logVerbose("fully collapsed");
                                                     Boolean authState = getAppState().getAuthState().getValue();
                                                     // hideToolbar also collapses the bar. Because a
                                                     // collapse is only stored while the status is true,
                                                     // the expanded flag set before hiding survives for
                                                     // showToolbar.
                                                     if (authState == null) {
                                                         logger.logVerbose("authState is null, do not store collapsed state");
                                                     }
                                                     else if (authState) {
                                                         logger.logVerbose("store collapsed state");
                                                         getAppState().setTracking(false);
                                                     }
                                                     else {
                                                         logger.logVerbose("not authed, do not store collapsed state");
                                                     }
                                                 }
                                             } else {
                                                 logger.logVerbose("fully expanded");
                                                 // Expanded is stored whatever the auth state is,
                                                 // unlike the collapsed case above.
                                                 getAppState().setTracking(true);
                                             }

                                             updateFabAlpha(Math.abs(verticalOffset), appBarLayout.getTotalScrollRange());
                                         }
                                     }
        );
    }

    private void registerObservers() {
        // Removing the observer first keeps repeated ON_RESUME calls from registering it more than
        // once.
        getAppState().getAuthState().removeObserver(authStateObserver);
        getAppState().getAuthState().observe(activity, authStateObserver);
    }

    private void applyInitialVisibility() {
        Boolean authState = getAppState().getAuthState().getValue();
        Boolean expanded = getAppState().isTracking();
        boolean scrambleLocked = getPreferences().isScramble();

        logger.logVerbose("authState " + authState + " expanded " + expanded + " scrambleLock " + scrambleLocked);

        // A null auth state only logs an error and leaves the bar's visibility as the layout set
        // it.
        if (authState == null)
            logger.logError(new Exception("authState is null?"));
        else if (authState || scrambleLocked)
        {
            logger.logVerbose("initial showToolbar");
            showToolbar();
        }
        else {
            logger.logVerbose("initial hideToolbar");
            hideToolbar();
        }
    }

    private void updateFabAlpha(int verticalOffset, int totalScrollRange) {
        // Fraction of the scroll range covered, from 0 when expanded to 1 when fully collapsed.
        // For example, offset 150 of range 200 gives 0.75 and a fab alpha of 0.25.
        double alpha = (double) verticalOffset / totalScrollRange;
        // The fade applies only when both material fab preferences are on. Otherwise the fab keeps
        // its current alpha.
        if (getPreferences().isMaterialFabHide() && getPreferences().isMaterialFab()) {
            FloatingActionButton fab = activity.findViewById(R.id.fab);
            fab.setAlpha(1.0F - (float) alpha);
        }
    }

    protected void hideToolbar() {
        logger.logVerbose("hideToolbar()");

        ActionBar supportActionBar = getActionBar();
        AppBarLayout toolbarLayout = activity.findViewById(R.id.appbar_layout);

        // Both hide and show act only when the activity has a support action bar. Without one, the
        // bar is left alone.
        if (supportActionBar != null) {
            toolbarLayout.setExpanded(false, false);
            logger.logVerbose("set invisible");
            toolbarLayout.setVisibility(View.INVISIBLE);
        } else
            logger.logVerbose("supportActionBar is null");
    }

    protected void showToolbar() {
        logger.logVerbose("showToolbar()");
        ActionBar supportActionBar = getActionBar();
        AppBarLayout toolbarLayout = activity.findViewById(R.id.appbar_layout);

        if (supportActionBar != null) {
            logger.logVerbose("set visible");
            toolbarLayout.setVisibility(View.VISIBLE);
            // The bar returns to the expansion recorded in the tracking flag, again without
            // animation.
            if (getAppState().isTracking())
                toolbarLayout.setExpanded(true, false);
            else
                toolbarLayout.setExpanded(false, false);
        } else
            logger.logVerbose("supportActionBar is null");
    }

    public void setExpanded(boolean expanded) {
        AppBarLayout toolbarLayout = activity.findViewById(R.id.appbar_layout);
        // Unlike show and hide, this uses the one-argument form, which leaves AppBarLayout free to
        // animate the change.
        toolbarLayout.setExpanded(expanded);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void onCreate() {
        setupAppBarListener();
        applyInitialVisibility();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onResume() {
        registerObservers();
    }
}
