/*
 * Keeps a navigation drawer and the home icon of an action bar or toolbar in step. As a
 * DrawerLayout listener it moves an arrow drawable's progress with the drawer's slide offset and
 * switches the home action's content description between the open and close strings. A
 * ToggleDelegate hides whether the icon lives on a framework ActionBar, on a Toolbar, or on a
 * delegate the activity supplies. Home item clicks and toolbar navigation clicks call
 * toggleDrawer, which opens or closes the drawer depending on its lock mode. syncState must be
 * called once the drawer's state is known, and again on configuration changes, for the icon to
 * match the drawer.
 */
package actionbar;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

public class ActionBarDrawerToggle implements DrawerLayout.DrawerListener {

    /**
     * Chosen once in the constructor and used for every later icon and description change.
     */
    private final ToggleDelegate delegate;
    private final int openDescRes;
    private final int closeDescRes;
    private boolean animateIcon;
    private androidx.appcompat.graphics.drawable.DrawerArrowDrawable drawerArrow;
    private Drawable icon;
    private boolean drawerOpenedFlag;

    private final DrawerLayout drawerLayout;

    View.OnClickListener navigationClickListener;
    /**
     * When false, home item clicks no longer toggle the drawer and descriptions stop changing;
     * toolbar clicks go to navigationClickListener instead.
     */
    boolean flagAnimate = true;
    /**
     * Ensures the warning about a hidden navigation icon is logged at most once per instance.
     */
    private boolean warned;

    public interface ToggleDelegate {
        Drawable getThemeUpIndicator();

        Context getActionBarThemedContext();

        void setActionBarUpIndicator(Drawable icon, int contentDescRes);

        void setActionBarDescription(int contentDescRes);

        boolean isNavigationVisible();
    }

    /**
     * Entry point for the framework ActionBar case: with no toolbar and no preset arrow, the
     * constructor below picks a delegate from the activity and builds its own arrow.
     */
    public ActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout, int openDrawerContentDescRes, int closeDrawerContentDescRes) {
        this(activity, (Toolbar)null, drawerLayout, (androidx.appcompat.graphics.drawable.DrawerArrowDrawable)null, openDrawerContentDescRes, closeDrawerContentDescRes);
    }

    ActionBarDrawerToggle(Activity activity, Toolbar toolbar, DrawerLayout drawerLayout, androidx.appcompat.graphics.drawable.DrawerArrowDrawable slider, int openDrawerContentDescRes, int closeDrawerContentDescRes) {
        this.animateIcon = true;
        this.warned = false;
        // Delegate choice, in order: a given toolbar, then an activity implementing
        // DelegateProvider, otherwise the activity's own ActionBar.
        if (toolbar != null) {
            this.delegate = new ToolbarDelegate(toolbar);
            // The listener reads flagAnimate at click time, so changing the flag later changes
            // what a click does.
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (ActionBarDrawerToggle.this.flagAnimate) {
                        ActionBarDrawerToggle.this.toggleDrawer();
                    } else if (ActionBarDrawerToggle.this.navigationClickListener != null) {
                        ActionBarDrawerToggle.this.navigationClickListener.onClick(v);
                    }
                }
            });
        } else if (activity instanceof DelegateProvider) {
            this.delegate = ((DelegateProvider)activity).getDrawerToggleDelegate();
        } else {
            this.delegate = new ActivityDelegate(activity);
        }

        this.drawerLayout = drawerLayout;
        this.openDescRes = openDrawerContentDescRes;
        this.closeDescRes = closeDrawerContentDescRes;
        if (slider == null) {
            // The arrow is themed with the delegate's context, so the delegate has to be assigned
            // before this point.
            this.drawerArrow = new androidx.appcompat.graphics.drawable.DrawerArrowDrawable(this.delegate.getActionBarThemedContext());
        } else {
            this.drawerArrow = slider;
        }

        // Keeps the up indicator from the theme; onConfigurationChanged reloads it only while
        // drawerOpenedFlag is false.
        this.icon = this.getThemeUpIndicator();
    }

    public void syncState() {
        // Snaps the arrow to fully open (1) or closed (0) with no animation; when the drawer is
        // open the close string is used, since the next click would close it.
        this.setPosition(this.drawerLayout.isDrawerOpen(8388611) ? 1.0F : 0.0F);
        if (this.flagAnimate) {
            this.setActionBarUpIndicator(this.drawerArrow, this.drawerLayout.isDrawerOpen(8388611) ? this.closeDescRes : this.openDescRes);
        }

    }

    /**
     * Only the exact ends 0 and 1 call setVerticalMirror. Values in between only change what is passed to setProgress.
     */
    private void setPosition(float position) {
        if (position == 1.0F) {
            this.drawerArrow.setVerticalMirror(true);
        } else if (position == 0.0F) {
            this.drawerArrow.setVerticalMirror(false);
        }

        this.drawerArrow.setProgress(position);
    }

    Drawable getThemeUpIndicator() {
        return this.delegate.getThemeUpIndicator();
    }

    void toggleDrawer() {
        // A visible drawer under lock mode 2 is not closed, and a hidden drawer under lock mode 1
        // is not opened. Example: a visible drawer with lock mode 0 is closed, while a hidden one
        // with lock mode 2 is opened.
        int lockMode = this.drawerLayout.getDrawerLockMode(8388611);
        if (this.drawerLayout.isDrawerVisible(8388611) && lockMode != 2) {
            this.drawerLayout.closeDrawer(8388611);
        } else if (lockMode != 1) {
            this.drawerLayout.openDrawer(8388611);
        }

    }

    public void onConfigurationChanged(Configuration newConfig) {
        // A new configuration can bring a different theme up indicator, so it is reloaded before
        // syncState repaints the arrow.
        if (!this.drawerOpenedFlag) {
            this.icon = this.getThemeUpIndicator();
        }

        this.syncState();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // Consumes only android.R.id.home, and only while flagAnimate is true; returning false
        // leaves other items to the activity.
        if (item != null && item.getItemId() == android.R.id.home && this.flagAnimate) {
            this.toggleDrawer();
            return true;
        } else {
            return false;
        }
    }

    public void onDrawerStateChanged(int newState) {
    }

    public void onDrawerSlide(View drawerView, float slideOffset) {
        if (this.animateIcon) {
            // Offsets are clamped to 0..1, so 1.2 becomes 1.0 and -0.1 becomes 0.0; with
            // animateIcon off the arrow stays in its closed pose throughout the slide.
            this.setPosition(Math.min(1.0F, Math.max(0.0F, slideOffset)));
        } else {
            this.setPosition(0.0F);
        }

    }

    public void onDrawerOpened(View drawerView) {
        this.setPosition(1.0F);
        if (this.flagAnimate) {
            // Once the drawer is open the home action would close it, so its description becomes
            // the close string.
            this.setActionBarDescription(this.closeDescRes);
        }

    }

    public void onDrawerClosed(View drawerView) {
        this.setPosition(0.0F);
        if (this.flagAnimate) {
            this.setActionBarDescription(this.openDescRes);
        }
    }

    void setActionBarUpIndicator(Drawable upDrawable, int contentDescRes) {
        // Warns only once when the delegate reports the navigation icon as hidden, and applies the
        // indicator either way.
        if (!this.warned && !this.delegate.isNavigationVisible()) {
            Log.w("ActionBarDrawerToggle", "DrawerToggle may not show up because NavigationIcon is not visible. You may need to call actionbar.setDisplayHomeAsUpEnabled(true);");
            this.warned = true;
        }

        this.delegate.setActionBarUpIndicator(upDrawable, contentDescRes);
    }

    void setActionBarDescription(int contentDescRes) {
        this.delegate.setActionBarDescription(contentDescRes);
    }

    public void setToolbarNavigationClickListener(View.OnClickListener listener) {
        this.navigationClickListener = listener;
    }

    private static class ActivityDelegate implements ToggleDelegate {
        private final Activity activity;

        ActivityDelegate(Activity activity) {
            this.activity = activity;
        }

        public Context getActionBarThemedContext() {
            ActionBar actionBar = this.activity.getActionBar();
            // Falls back to the activity itself when it has no ActionBar.
            return actionBar != null ? actionBar.getThemedContext() : this.activity;
        }

        public boolean isNavigationVisible() {
            ActionBar actionBar = this.activity.getActionBar();
            // Counts as visible only when an ActionBar exists and display option bit 4 is set.
            return actionBar != null && (actionBar.getDisplayOptions() & 4) != 0;
        }

        public Drawable getThemeUpIndicator() {
            int[] attrs = new int[]{android.R.attr.homeAsUpIndicator};
            // Reads homeAsUpIndicator through actionBarStyle with the themed context, so the
            // drawable follows the action bar's theme; the array is recycled once the drawable is
            // read.
            TypedArray a = this.getActionBarThemedContext().obtainStyledAttributes(null, attrs, android.R.attr.actionBarStyle, 0);
            Drawable result = a.getDrawable(0);
            a.recycle();
            return result;
        }

        public void setActionBarUpIndicator(Drawable upDrawable, int contentDescRes) {
            ActionBar actionBar = this.activity.getActionBar();
            if (actionBar != null) {
                actionBar.setHomeAsUpIndicator(upDrawable);
                actionBar.setHomeActionContentDescription(contentDescRes);
            }

        }

        public void setActionBarDescription(int contentDescRes) {
            ActionBar actionBar = this.activity.getActionBar();
            if (actionBar != null) {
                actionBar.setHomeActionContentDescription(contentDescRes);
            }

        }
    }

    /**
     * Captures the toolbar's icon and description at construction; they serve as the theme up
     * indicator and as the description restored for resource id 0.
     */
    static class ToolbarDelegate implements ToggleDelegate {
        final Toolbar toolbar;
        final Drawable navigationIcon;
        final CharSequence navigationDescription;

        ToolbarDelegate(Toolbar toolbar) {
            this.toolbar = toolbar;
            this.navigationIcon = toolbar.getNavigationIcon();
            this.navigationDescription = toolbar.getNavigationContentDescription();
        }

        public Context getActionBarThemedContext() {
            return this.toolbar.getContext();
        }

        public boolean isNavigationVisible() {
            // Always reports true, since the toolbar's navigation icon is set directly by
            // setActionBarUpIndicator.
            return true;
        }

        public Drawable getThemeUpIndicator() {
            return this.navigationIcon;
        }

        public void setActionBarUpIndicator(Drawable upDrawable, int contentDescRes) {
            this.toolbar.setNavigationIcon(upDrawable);
            this.setActionBarDescription(contentDescRes);
        }

        public void setActionBarDescription(int resId) {
            // Resource id 0 means no string, so the description captured at construction is put
            // back.
            if (resId == 0) {
                this.toolbar.setNavigationContentDescription(this.navigationDescription);
            } else {
                this.toolbar.setNavigationContentDescription(resId);
            }

        }
    }

    public interface DelegateProvider {
        ToggleDelegate getDrawerToggleDelegate();
    }
}
