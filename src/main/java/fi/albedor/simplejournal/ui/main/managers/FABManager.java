/*
 * Keeps the main screen's floating action button hidden, shown or recolored to match the
 * preferences, app state and active journal. On ON_CREATE it runs updateFab once and then observes
 * the active journal so each change runs it again. updateFab finds the button, decides whether it
 * is visible, reattaches the new-entry click handler and picks the icon filter and background tint
 * from the theme and the journal color.
 */
package fi.albedor.simplejournal.ui.main.managers;

import android.content.res.ColorStateList;
import android.view.View;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.Observer;
import androidx.lifecycle.OnLifecycleEvent;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import fi.albedor.simplejournal.R;
import fi.albedor.simplejournal.db.model.Journal;
import fi.albedor.simplejournal.ui.main.MainActivity;
import fi.albedor.simplejournal.ui.main.MainActivityAppendix;

import app.log.EventLogger;

import app.theme2.CustomThemer;

public class FABManager extends MainActivityAppendix
{


    public FABManager(MainActivity mainActivity)
    {
        super(mainActivity);
    }

    /**
     * Shown from the start as updateFab decides, and redone whenever the active journal changes.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void onCreate() {
        updateFab();
        // Passing the activity as lifecycle owner ties this observer to the activity, so updates
        // stop once the activity is destroyed.
        getAppState().getActiveJournal().observe(activity, new Observer<Journal>() {
            @Override
            public void onChanged(Journal journal) {
                updateFab();
            }
        });
    }


    protected void updateFab() {
        FloatingActionButton fab = (FloatingActionButton) activity.findViewById(R.id.fab);
        // Layouts without an R.id.fab view are left alone.
        if (fab == null)
            return;

        // The material-fab preference wins over everything else: when it is off the button hides
        // whatever the show flag says.
        if (!getPreferences().isMaterialFab())
            fab.hide();
        else if (getAppState().getShowFab().getValue() || (getPreferences().isFabAllowed() && getPreferences().isFabReady())) {
            fab.show();
            // A fresh listener replaces the previous one on every update, so one click handler is
            // active at a time.
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventLogger.logEvent(activity, "fab_new_entry");
                    getManagers().getUiActionsManager().addNewNote();
                }
            });

            ColorStateList fabColor;


            int white = CustomThemer.primaryTextColor();
            int accent = CustomThemer.primaryColor();

            // If a journal is selected, set fab color according to the journal
            Journal journalToUse = getAppState().getActiveJournal().getValue();
            Integer journalColor = null;

            if (journalToUse != null) {
                journalColor = journalToUse.getColor();
            }

            boolean darkTheme = getPreferences().isDarkThemeEnabled();


            // Light theme with a journal color gives a journal-colored icon on an accent
            // background, and dark theme swaps the roles to an accent icon on a journal-colored
            // background. Without a journal color, light theme gives a primary-text-colored icon
            // on accent and dark theme gives an accent icon on primary-text color.
            if (journalToUse != null && journalColor != null) {
                // Set the journal color
                new StringBuilder().append("Set fab color to ").append(journalColor);
                if (!darkTheme) {
                    fab.setColorFilter(journalColor);
                    fabColor = ColorStateList.valueOf(accent);
                } else {
                    fab.setColorFilter(accent);
                    fabColor = ColorStateList.valueOf(journalColor);
                }
            } else {
                // No journal color, use the theme colors
                if (!darkTheme) {
                    fab.setColorFilter(white);
                    fabColor = ColorStateList.valueOf(accent);
                } else {
                    fab.setColorFilter(accent);
                    fabColor = ColorStateList.valueOf(white);

                }
            }

            // Runs in all four color branches, since each one assigns fabColor.
            fab.setBackgroundTintList(fabColor);
        }
        else
            fab.hide();
    }
}
