/*
 * Creates a ShortcutHelper on ON_CREATE and asks it to schedule a refresh on each ON_RESUME and
 * ON_STOP.
 */
package fi.albedor.simplejournal.ui.main.managers;

import app.ui.ShortcutHelper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.OnLifecycleEvent;

import fi.albedor.simplejournal.ui.main.MainActivity;
import fi.albedor.simplejournal.ui.main.MainActivityAppendix;

public class HomescreenManager extends MainActivityAppendix {

    private ShortcutHelper widget;

    public HomescreenManager(MainActivity mainActivity)
    {
        super(mainActivity);
        new StringBuilder().append("mainActivity: ").append(mainActivity);
    }


    private void refreshWidget() {
        // widget is set only in onCreate, and lifecycle order delivers ON_CREATE before ON_RESUME
        // or ON_STOP.
        widget.scheduleRefresh();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void onCreate() {
        widget = new ShortcutHelper(activity.getApplicationContext());
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onResume() {
       refreshWidget();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onStop() {
        refreshWidget();
    }
}
