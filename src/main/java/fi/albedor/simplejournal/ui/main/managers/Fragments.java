/*
 * Switches the activity's content frame between the journal list, manage and auth screens. Journal
 * and auth fragments are cached in fields, recovered by tag from the FragmentManager when they
 * already exist, and otherwise built new. The manage fragment is built fresh for every show.
 * ON_CREATE fills both caches, and showFragment replaces the frame's content under a tag so later
 * tag lookups find it.
 */
package fi.albedor.simplejournal.ui.main.managers;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.OnLifecycleEvent;

import app.auth.AuthFragment;

import fi.albedor.simplejournal.R;
import fi.albedor.simplejournal.ui.main.MainActivity;
import fi.albedor.simplejournal.ui.main.MainActivityAppendix;

import app.entrylist.JournalFragment;

import manage.ManageFragment;

public class Fragments extends MainActivityAppendix {

    /**
     * Both fields stay null until onCreate or a show call fills them, and once filled they are
     * never cleared here.
     */
    private JournalFragment journalFragment;
    private AuthFragment authFragment;


    public Fragments(MainActivity mainActivity)
    {
        super(mainActivity);
    }

    private void showFragment(final Fragment fragment, final String tag) {
        logger.logVerbose("showFragment() " + tag + " " + fragment);
        FragmentManager fm = getFragmentManager();
        resetPendingState();

        // replace drops whatever fragment is in content_frame. The commit is applied
        // asynchronously, so the runOnCommit callback runs only after the new fragment is
        // attached.
        fm.beginTransaction()
            .replace(R.id.content_frame, fragment,tag)
            .runOnCommit(new Runnable() {
                @Override
                public void run() {
                    logger.logVerbose("runOnCommit: " + tag + " " + fragment + " " + fragment.getLifecycle().getCurrentState().name());
                    resetPendingState();
                }
            })
            .commit();
    }

    private void resetPendingState() {
    }

    private AuthFragment ensureAuthFragment() {
        FragmentManager fm = getFragmentManager();

        if (authFragment == null) {
            // A fragment restored by the FragmentManager after recreation is reused, which avoids
            // adding a second instance under the same tag.
            authFragment = (AuthFragment) fm.findFragmentByTag("AUTH");
            if (authFragment == null) {
                logger.logVerbose("Create new auth fragment");
                authFragment = new AuthFragment();
            }
            else {
                logger.logVerbose("Found existing auth fragment");
            }
        }
        return authFragment;
    }

    private JournalFragment ensureJournalFragment() {
        FragmentManager fm = getFragmentManager();

        if (journalFragment == null) {
            journalFragment = (JournalFragment) fm.findFragmentByTag("JOURNAL");
            if (journalFragment == null) {
                logger.logVerbose("Create new journal fragment");
                journalFragment = JournalFragment.newInstance();
            } else {
                logger.logVerbose("Found existing journal fragment");
            }
        }
        return journalFragment;
    }

    /**
     * No caching, so each showManageFragment call displays a new instance.
     */
    private ManageFragment createManageFragment() {
        return ManageFragment.newInstance();
    }

    public void showJournalFragment() {
        logger.logVerbose("showJournalFragment()");
        showFragment(ensureJournalFragment(), "JOURNAL");
    }

    public void showManageFragment() {
        logger.logVerbose("showManageFragment()");
        showFragment(createManageFragment(), "MANAGE");
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void onCreate() {
        logger.logVerbose("authFragment");
        ensureAuthFragment();

        logger.logVerbose("journalFragment");
        ensureJournalFragment();
    }

    public void releaseJournalFragment() {
        // Needs onCreate to have run first; after that the field is never null, because
        // ensureJournalFragment always assigns it.
        journalFragment.focusList();
    }

    public JournalFragment getJournalFragment() {
        // Returns null if onCreate has not yet run.
        return journalFragment;
    }



    public void showAuthFragment() {
        logger.logVerbose("showAuthFragment()");
        showFragment(ensureAuthFragment(), "AUTH");
    }
}
