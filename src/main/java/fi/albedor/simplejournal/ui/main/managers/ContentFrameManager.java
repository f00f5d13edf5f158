/*
 * Drives the main screen's content area from three sources: the active-journal LiveData, the
 * auth-state LiveData and the ProStatusManager observable. Auth changes go through refreshState
 * and updateState, which map authentication and the scramble-lock preference onto one of five
 * integer states. A state change, or a journal change of interest, calls updateUi. updateUi
 * refreshes the title, backup banner, toolbar, sync and drawer, then onStateChanged switches
 * between the journal and auth fragments. Pro-status changes only rebuild the banner, and onResume
 * re-applies the lock and re-registers all three observers, removing each first.
 */
package fi.albedor.simplejournal.ui.main.managers;

import android.text.SpannableString;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.Observer;
import androidx.lifecycle.OnLifecycleEvent;

import authstate.AppState;
import app.billing.ProStatusManager;
import app.crypto2.BulletList;
import app.crypto2.DateFormatter;
import app.crypto2.ErrorHandler;
import app.crypto2.SpanUtil;
import app.config.AppConfig;
import app.drivesync.DriveSyncUtils;
import logging.AppLogger;
import app.notices.TermsDialog;
import app.settings.CustomTextDialog;

import fi.albedor.simplejournal.R;
import fi.albedor.simplejournal.db.model.Entry;
import fi.albedor.simplejournal.db.model.Journal;
import fi.albedor.simplejournal.ui.main.MainActivity;
import fi.albedor.simplejournal.ui.main.MainActivityAppendix;

import java.util.Date;
import java.util.Observable;
import java.util.Random;

public class ContentFrameManager extends MainActivityAppendix {

    /**
     * Created once per manager in the constructor and shown again on each resume unless it is
     * already showing.
     */
    private TermsDialog billingClient;
    /**
     * Static, so one value is shared by every instance in the process; while true,
     * checkNagReminder returns before any check.
     */
    private static boolean nagSuppressed;

    /**
     * Static flag that keeps the entry-count log in checkNagReminder to one line per process, even
     * across new instances.
     */
    private static boolean entryWarningLogged;

    /**
     * One hour, 1000 × 60 × 60 = 3,600,000 ms; the banner stays hidden while the last dismissal is
     * at most this old.
     */
    long dismissPeriod = 1000 * 60 * 60;
    /**
     * Derived from dismissPeriod, so changing the dismissal window would also change the day and
     * week lengths behind every backup threshold below.
     */
    long dayMillis = dismissPeriod * 24; // 24h
    /**
     * 7 × 86,400,000 = 604,800,000 ms; non-pro users see no banner until their last export is at
     * least this old.
     */
    long weekMillis = dayMillis * 7;

    /**
     * Current screen state, one of the STATE_ constants; only updateState assigns it, and the
     * banner click listener reads it to refuse clicks while locked.
     */
    private int state = STATE_INIT;
    private AppLogger log = new AppLogger("ContentFrameManager");

    public ContentFrameManager(MainActivity activity) {
        super(activity);
        billingClient = new TermsDialog(activity);

        log.logVerbose("constructor");
    }

    /**
     * Counts every entry through the database helper; checkNagReminder calls it only after all
     * cheaper checks pass.
     */
    private long countEntries() {
        return Entry.getCount(getDatabaseHelper());
    }

    /**
     * Calls updateUi only when the journal appears, disappears, or differs from previousJournal in
     * uuid, name or colour; updateUi records previousJournal, so each comparison is against the
     * last journal shown. If a comparison throws, for example on a null uuid or name, the error is
     * logged and the update still runs.
     */
    final Observer<Journal> journalObserver = new Observer<Journal>() {
        @Override
        public void onChanged(Journal journal) {
            log.logVerbose("Journal changed! " + (journal != null ? journal.getUuid() : "<null>"));
            log.logVerbose("previousJournal " + (previousJournal != null ? previousJournal.getUuid() : "<null>"));

            // Both null means nothing shown would change, so no update.
            if (journal == null && previousJournal == null) {
                log.logVerbose("journal still null");
                return;
            }

            if (journal != null && previousJournal != null) {

                try {
                    if (!journal.getUuid().equals(previousJournal.getUuid())) {
                        log.logVerbose("journal uuid changed");
                    } else if (!journal.getName().equals(previousJournal.getName())) {
                        log.logVerbose("journal name changed");
                    } else if (journal.getColor() != null && !journal.getColor().equals(previousJournal.getColor())) {
                        log.logVerbose("journal color changed");
                    } else if (journal.getColor() == null && previousJournal.getColor() != null) {
                        log.logVerbose("journal color changed");
                    } else {
                        log.logVerbose("nothing of interest changed, do not trigger ui update");
                        return;
                    }
                } catch (Exception e) {
                    log.logError(e);
                }
            } else if (journal != previousJournal) {
                log.logVerbose("one is null, the other is not");
            }

            updateUi();
        }
    };

    /**
     * While AppState reports authentication in progress, the update is skipped if a grace period
     * above zero is set, and otherwise skipped unless the dev preference to update anyway is on.
     * Past that, progress is adjusted and state re-derived.
     */
    final Observer<Boolean> authObserver = new Observer<Boolean>() {
        @Override
        public void onChanged(Boolean authState) {
            log.logVerbose("authState changed " + authState);

            if (AppState.getInstance().isAuthenticating()) {
                log.logVerbose("Leaving ui");

                if (getPreferences().getAuthGracePeriod() > 0.0F) {
                    log.logVerbose("grace period set, do not update when leaving ui");
                    return;
                }

                if (getPreferences().isDevUpdateUiWhenLeaving()) {
                    log.logVerbose("... dev override, do update");
                } else {
                    log.logVerbose("no dev override, do not update");
                    return;
                }
            }

            log.logVerbose("do update");

            // authState is unboxed, so it must be non-null. True clears progress unless the
            // scramble preference is on; false sets it only when the scramble-lock preference is
            // on.
            if (authState) {
                if (!getPreferences().isScramble()) {
                    getAppState().setProgress(false);
                }
            } else {
                if (getPreferences().isAuthScrambleLock()) {
                    getAppState().setProgress(true);
                }
            }


            // Re-derives the screen state from auth; updateUi runs only if the state actually
            // changes.
            refreshState();


        }
    };

    /**
     * Journal last shown by updateUi; journalObserver compares each new value against it.
     */
    Journal previousJournal;
    /**
     * State last acted on by onStateChanged; it starts equal to state, so a first call while still
     * in STATE_INIT does nothing.
     */
    int lastState = state;

    /**
     * Removing before observing keeps one registration when onResume runs repeatedly; observing
     * with the activity ties delivery to its lifecycle.
     */
    private void initJournalObserver() {
        getAppState().getActiveJournal().removeObserver(journalObserver);
        getAppState().getActiveJournal().observe(activity, journalObserver);
    }

    private void initAuthObserver() {
        getAppState().getAuthState().removeObserver(authObserver);
        getAppState().getAuthState().observe(activity, authObserver);
    }

    /**
     * ProStatusManager takes java.util.Observer instances rather than LiveData observers; a pro
     * change only rebuilds the backup banner.
     */
    final java.util.Observer proObserver = new java.util.Observer() {
        @Override
        public void update(Observable o, Object arg) {
            log.logVerbose("pro status changed");
            updateBackupWarning();
        }
    };

    /**
     * Delete then add, so repeated resumes leave a single registration; onDestroy deletes it
     * again.
     */
    private void observeProChanges() {
        ProStatusManager.getInstance().deleteObserver(proObserver);
        ProStatusManager.getInstance().addObserver(proObserver);
    }

    /**
     * Progress ends up true when the scramble preference is on, or when scramble-lock is on and
     * the user is not authenticated. Example: scramble off, scramble-lock on, not authenticated
     * gives true. The auth value is unboxed, so it must be set.
     */
    private void applyLockState() {
        boolean isLocked = getPreferences().isScramble();
        boolean isAuthed = AppState.getInstance().getAuthState().getValue();
        boolean isConfiguredForDecryption = getPreferences().isAuthScrambleLock();
        if (isConfiguredForDecryption && !isAuthed) {
            isLocked = true;
        }
        getAppState().setProgress(isLocked);

    }

    /**
     * Only logs, and only when every gate passes: not suppressed, no recorded pro or nag-removal
     * state (each logged as an error), export gap at least the required gap, first use at least
     * three days ago, and at least 10 entries. updateBackupWarning passes the export age and 30
     * days.
     */
    private void checkNagReminder(long entryDeltaMillis, long requiredEntryDeltaMillis) {
        if (nagSuppressed) {
            return;
        }

        if (getPreferences().isStateProUpgrade()) {
            log.logError(new Exception("pro"));
            return;
        }

        if (getPreferences().isStateNagRemoval()) {
            log.logError(new Exception("nag removal"));
            return;
        }

        if (entryDeltaMillis < requiredEntryDeltaMillis) {
            return;
        }

        Date lastSync = getPreferences().getFirstUseDate();
        // Time since the first-use date; the minimum is 3 × 86,400,000 = 259,200,000 ms, and
        // getFirstUseDate must return a Date.
        Long lastSyncDelta = new Date().getTime() - lastSync.getTime();
        long minimumSyncDelta = dayMillis * 3L;
        if (lastSyncDelta < minimumSyncDelta) {
            return;
        }

        long entries = countEntries();
        if (entries < 10) {
            return;
        }

        // Logged only once per process
        if (!entryWarningLogged) {
            log.log(entries + " entries, "  + formatDays(entryDeltaMillis), true);
            entryWarningLogged = true;
        }
    }

    /**
     * Integer division truncates to whole days: 2,678,400,000 ms gives "31 days", and 1.9 days of
     * milliseconds gives "1 days".
     */
    private String formatDays(long deltaMillis) {
        return deltaMillis / 1000 / 60 / 60 / 24 + " days";
    }

    /**
     * Rebuilds the backup banner from scratch. It hides the banner, records pro and nag-removal
     * flags in preferences, then exits for a recent dismissal or, for non-pro users, a recent
     * export. Otherwise it picks a message from sync state or export age, shows it and wires both
     * clicks. A null message leaves the banner hidden. The three views must exist in the activity
     * layout.
     */
    private void updateBackupWarning() {
        log.logVerbose("updateBackupWarning ENTER");

        final RelativeLayout warning = ((RelativeLayout) activity.findViewById(R.id.backup_warning_layout));
        TextView warningText = ((TextView) activity.findViewById(R.id.backup_warning_textview));
        ImageView dismiss = ((ImageView) activity.findViewById(R.id.backup_warning_dismiss));

        // Hidden first so that every early return below leaves both the banner and the dismiss
        // icon hidden.
        warning.setVisibility(View.GONE);
        dismiss.setVisibility(View.GONE);

        Date lastSync = getPreferences().getStateLastDriveSyncSuccess();
        Date lastExport = getPreferences().getStateLastExportSuccess();
        Date lastDismiss = getPreferences().getStateBackupWarningDismissed();

        boolean isSyncEnabled = DriveSyncUtils.isReadyToSync(activity);

        boolean hasPro = ProStatusManager.getInstance().hasProAccess();

        boolean hasNagRemoval = false;
        try {
            hasNagRemoval = ProStatusManager.getInstance().isPro();
        } catch (Exception e) {
            // treated as no nag removal
        }

        // True when the backup-nag preference is off; only then are the pro and nag-removal
        // histories inspected below.
        boolean checkNagState = !getPreferences().isBackupNag();

        boolean isPublicBuild = !AppConfig.debugMode;

        // This code only ever sets these flags to true, so they record that pro or nag removal was
        // seen at some point, even after it lapses.
        if (hasPro) {
            log.logVerbose("has pro, can dismiss");
            if (!getPreferences().isStateProUpgrade()) {
                getPreferences().setStateProUpgrade(true);
            }
        }
        if (hasNagRemoval) {
            log.logVerbose("user has nag removal");
            if (!getPreferences().isStateNagRemoval()) {
                getPreferences().setStateNagRemoval(true);
            }
        }

        boolean getPrefWasProNoNag = getPreferences().isStateProUpgrade();
        boolean getPrefHasNagRemoval = getPreferences().isStateNagRemoval();

        // With the nag preference off, current nag removal ends the method, as does a recorded nag
        // removal that has lapsed; the other cases only log and continue to the normal checks.
        if (checkNagState) {
            if (hasNagRemoval) {
                return;
            } else {
                if (hasPro) {
                    DriveSyncUtils.isReadyToSync(activity);
                } else {
                    if (getPrefHasNagRemoval) {
                        // user had nag removal, revoked
                        log.logError(new Exception("nag disabled 3"));
                        return;
                    } else if (getPrefWasProNoNag) {
                        if (getPreferences().isProConfirmed()) {
                            log.logError(new Exception("nag disabled 1"));
                        } else {
                            log.logError(new Exception("nag disabled 2"));
                        }
                    } else {
                        log.logError(new Exception("nag disabled 4"));
                    }

                }
            }
        }

        // lastDismiss is dereferenced, so the preference must return a Date; a zero timestamp
        // means no dismissal and skips the check below.
        long dismissDelta = new Date().getTime() - lastDismiss.getTime();
        log.logVerbose("dismissDelta " + dismissDelta);


        if (lastDismiss.getTime() != 0) {
            // A dismissal time in the future is reset through markBackupWarningDismissed and the
            // banner still proceeds; a past dismissal at most one hour old hides it.
            if (dismissDelta < 0) {
                getPreferences().markBackupWarningDismissed();
                log.logError(new Exception("dismissed time in future"));
            } else if (dismissDelta <= dismissPeriod * 1) {
                log.logVerbose("dismissed");
                warning.setVisibility(View.GONE);
                return;
            }
        }

        // A never-set export (time 0) makes this delta the whole epoch time, far above every
        // threshold below.
        long lastExportDelta = new Date().getTime() - lastExport.getTime();
        log.logVerbose("lastExportDelta " + lastExportDelta);

        // Non-pro users see no warning within a week of the last export
        if (!hasPro) {

            // A future export time is logged and skips the one-week quiet period, so those users
            // still reach the message checks.
            if (lastExportDelta < 0) {
                log.logError(new Exception("last export time in future"));
            } else {

                if (lastExportDelta < weekMillis) {
                    return;
                }

            }


        }

        String warningString = null;

        // Decides at the end whether the dismiss icon is shown; true hides it so the banner stays
        // until conditions change.
        boolean cantDismiss = false;
        // Without Drive sync ready, the message depends on export age (non-pro) or is a sync hint
        // (pro); with sync ready it depends on the last sync time and status.
        if (!isSyncEnabled) {
            if (!hasPro) {
                if (lastExportDelta < 0) {
                    warningString = "\u26A0\uFE0F" + " Backups";
                    cantDismiss = true;
                } else if (lastExport.getTime() == 0 || lastExportDelta < (dayMillis * 31)) {
                    if (lastExport.getTime() != 0 && lastExportDelta >= (weekMillis * 2)) {
                        // This branch is below 31 days and requires 30, so the nag log fires only
                        // for exports 30 to 31 days old.
                        checkNagReminder(lastExportDelta, dayMillis * 30);

                        warningString = "Over two weeks since last export.\nUpgrade to pro to backup your notes automatically.";
                    } else if (lastExport.getTime() != 0 && lastExportDelta >= weekMillis) {
                        if (AppConfig.debugMode) {
                            warningString = "backups";
                        } else {
                            warningString = "Over a week since last export.\nUpgrade to pro to backup your notes automatically.";
                        }
                    } else {
                        String[] phrases = {
                                "Your notes are not backed up.\nUpgrade to pro to backup your notes automatically,\nor do a manual export to get rid of this notice for a while.",
                        };
                        if (AppConfig.debugMode) {
                            phrases = new String[] {
                                    "important: backups"
                            };
                        }
                        // With a single phrase, nextInt(1) always returns 0.
                        int rand = new Random().nextInt(phrases.length);
                        warningString = phrases[rand];
                    }
                    cantDismiss = false;
                } else {
                    warningString = "\u26A0\uFE0F"
                        + "\n"
                        + "Over a month since last export.\nUpgrade to pro to backup your notes automatically.";
                    cantDismiss = true;
                }


            } else {
                warningString = "drive sync not enabled";
                cantDismiss = false;
            }
        } else {
            getPreferences().isDriveWarnFailure();
            // A null or zero last-sync date means no sync has succeeded; that message stays
            // dismissable.
            if (lastSync == null || lastSync.getTime() == 0) {
                log.logVerbose("no last sync timestamp");
                warningString = "Sync never finished";
                cantDismiss = false;
            } else {
                Long lastSyncDelta = new Date().getTime() - lastSync.getTime();

                log.logVerbose("drive sync delta " + lastSyncDelta);
                log.logVerbose("warn on failure: " + getPreferences().isDriveWarnFailure());

                String driveSyncError = getPreferences().getStateDriveSyncStatus();
                // Matches either capitalisation of "authentication failed" in the stored status;
                // such an error forces the check below even within a day of the last sync.
                boolean showDriveSyncError = driveSyncError != null && (
                        driveSyncError.indexOf("authentication failed") != -1
                        || driveSyncError.indexOf("Authentication failed") != -1
                );

                // With a day or more since sync, or an auth error, a status containing "failed"
                // shows the failure text, dismissable up to 7 days. Otherwise the plain last-sync
                // text appears only after 3 days. Between 1 and 3 days with no failure,
                // warningString stays null and nothing shows.
                if (lastSyncDelta >= dayMillis || showDriveSyncError) {

                    if (driveSyncError != null && driveSyncError.indexOf("failed") != -1) {
                        warningString = "Drive sync failed. Last sync " + new DateFormatter(activity).formatDate(lastSync);
                        cantDismiss = lastSyncDelta > (dayMillis * 7);
                    } else if (lastSyncDelta > (dayMillis * 3)) {
                        warningString = "Last sync " + new DateFormatter(activity).formatDate(lastSync);
                        cantDismiss = false;
                    }

                }
            }
        }

        log.logVerbose("Warning: " + warningString);

        if (warningString == null) {
            return;
        } else {
            warning.setVisibility(View.VISIBLE);
            warningText.setText(warningString);
        }

        // state is read when clicked, so a later lock still blocks the click, while hasPro is the
        // value from when the banner was built. Pro users get a toast pointing to settings if sync
        // is not ready; others get the backup explanation.
        warning.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                boolean locked = state == STATE_LOCKED || state == STATE_WAITING_TO_BE_LOCKED;
                if (locked) {
                    Toast.makeText(activity, "Unlock first", Toast.LENGTH_SHORT).show();
                    return;
                }

                if (hasPro) {
                    if (!DriveSyncUtils.isReadyToSync(activity)) {
                        String msg = "See settings to enable Drive sync";
                        ErrorHandler handler = new ErrorHandler(activity);
                        handler.toast(msg);
                    }
                    return;
                }

                CustomTextDialog dialog = new CustomTextDialog(activity);

                BulletList items = new BulletList();
                String museum = AppConfig.debugMode
                        ? "Data stored locally on device. You NEED to backup your data periodically using the export functionality in settings. Otherwise you risk eventually losing your notes."
                        : "Data stored locally on device. Export or upgrade to back up.";
                items.addItem(museum);
                if (AppConfig.debugMode) {
                    items.addItem("Look into our other product, Simple Journal, if you need something that can optionally sync & backup automatically.");
                    items.addItem("After an export this reminder will be gone for a week.");
                }
                // Items are joined with blank lines between them; the three style calls then apply
                // style 1 to the listed phrases through SpanUtil.
                SpannableString finalMessage = items.build("\n\n");

                SpanUtil.applyStyleToRange(finalMessage, SpanUtil.findRange(finalMessage, "Automatic & Encrypted Backup to your Google Drive."), 1);
                String backupMsg = "encrypted automatic backup";
                SpanUtil.applyStyleToRange(finalMessage, SpanUtil.findRange(finalMessage, backupMsg), 1);

                String searchMsg = "printable exports";
                SpanUtil.applyStyleToRange(finalMessage, SpanUtil.findRange(finalMessage, searchMsg), 1);

                Runnable action = new Runnable() {
                    @Override
                    public void run() {
                        getManagers().getUiActionsManager().openDocumentation();
                    }
                };
                dialog.setMessage(finalMessage);
                if (!AppConfig.debugMode) {
                    dialog.setPositiveAction(action);
                }
                dialog.setPositiveLabel(AppConfig.debugMode
                        ? "Got it"
                        : "Upgrade \uD83D\uDC51"
                );

                // In a non-debug build the action runs at once, calling openDocumentation, and the
                // dialog is never shown; debug builds show the dialog with the "Got it" label and
                // no action.
                if (isPublicBuild) {
                    action.run();
                } else {
                    dialog.show();
                }
            }

        });

        // The dismiss icon records the dismissal through markBackupWarningDismissed and hides the
        // banner until the next rebuild.
        if (!cantDismiss) {
            dismiss.setVisibility(View.VISIBLE);
            dismiss.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    getPreferences().markBackupWarningDismissed();
                    warning.setVisibility(View.GONE);
                }

            });
        } else {
            dismiss.setVisibility(View.GONE);
        }

        log.logVerbose("updateBackupWarning EXIT");

    }

    /**
     * Swaps fragments only when state differs from lastState: ready, unlocked and
     * waiting-to-be-locked show the journal fragment, locked shows the auth fragment, init does
     * nothing. lastState is recorded first, so repeated updateUi calls do not re-show the same
     * fragment.
     */
    private void onStateChanged() {
        log.logVerbose("state "  + state);

        if (state == lastState) {
            log.logVerbose("state hasn't changed, do nothing");
            return;
        }

        lastState = state;

        switch (state) {
            case STATE_READY:
                getManagers().getFragments().showJournalFragment();
                break;
            case STATE_WAITING_TO_BE_LOCKED:
            case STATE_UNLOCKED:
                getManagers().getFragments().showJournalFragment();
                break;
            case STATE_LOCKED:
                getManagers().getFragments().showAuthFragment();
                break;
            case STATE_INIT:
                log.logVerbose("initial state, do nothing?");
                break;
        }
    }

    /**
     * Only an explicit newState passed to updateState can produce STATE_READY; refreshState never
     * does.
     */
    private static final int STATE_INIT = 0;
    private static final int STATE_LOCKED = 1;
    private static final int STATE_WAITING_TO_BE_LOCKED = 2;
    private static final int STATE_UNLOCKED = 3;

    private static final int STATE_READY = 4;

    /**
     * Records the shown journal first, so the journal observer compares later values against it.
     * Then it refreshes the title, banner, toolbar, sync notification and drawer; DrawerManager
     * applies its own auth rules before opening. onStateChanged switches fragments last.
     */
    private void updateUi() {
        previousJournal = getJournal();
        updateTitle();
        updateBackupWarning();

        getManagers().getToolbarManager().setExpanded(false);
        getManagers().getDriveSyncManager().updateSyncNotification();
        getManagers().getDrawerManager().openDrawer();
        onStateChanged();
    }

    private void refreshState() {
        updateState(null);
    }
    /**
     * Computes a target state. Not authenticated gives WAITING_TO_BE_LOCKED with scramble-lock on,
     * otherwise LOCKED. Authenticated takes newState if given, or moves INIT, LOCKED and
     * WAITING_TO_BE_LOCKED to UNLOCKED and keeps UNLOCKED or READY. Only a change is stored and
     * triggers updateUi. Example: LOCKED, authenticated, newState null gives UNLOCKED and one UI
     * update.
     */
    private void updateState(Integer newState) {
        log.logVerbose("updateState " + newState);
        // A local copy shadows the field, so the field keeps the old value for the comparison and
        // log below.
        int state = this.state;
        // Unboxed auth value, so the auth LiveData must already hold a value.
        boolean authed = AppState.getInstance().getAuthState().getValue();
        if (!authed) {
            boolean decryptionEnabled = getPreferences().isAuthScrambleLock();
            if (decryptionEnabled) {
                state = STATE_WAITING_TO_BE_LOCKED;
            } else {
                state = STATE_LOCKED;
            }
        } else {
            if (newState != null) {
                state = newState;
            } else {
                if (this.state == STATE_INIT
                        || this.state == STATE_LOCKED
                        || this.state == STATE_WAITING_TO_BE_LOCKED
                ) {
                    state = STATE_UNLOCKED;
                }
            }
        }

        if (state == this.state) {
            log.logVerbose("state not changed, " + this.state);
        } else {
            log.logVerbose("update state from " + this.state + " to " + state);
            this.state = state;
            log.logVerbose("trigger ui update");
            updateUi();
        }
    }

    private void updateTitle() {
        Journal journal = getJournal();
        // With no active journal the title falls back to "All".
        String title = (journal != null) ? journal.getName() : "All";
        activity.setTitle(title);
    }

    private CustomTextDialog dialog = null;

    /**
     * The lock is applied and the state refreshed before the observers attach. Once attached,
     * LiveData delivers any current value to the new observers, which may trigger their own
     * updates.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onResume() {
        log.logVerbose("onResume");

        applyLockState();
        refreshState();

        getManagers().getDrawerManager().syncDrawerState();

        initJournalObserver();
        initAuthObserver();
        observeProChanges();

        // Showing only when not already showing keeps a single visible instance across repeated
        // resumes.
        if (!billingClient.isShowing()) {
            billingClient.show();
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onStop() {
        log.logVerbose("onStop"); }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onDestroy() {
        // Only the pro observer needs manual removal here; the two LiveData observers were
        // registered with the activity and follow its lifecycle.
        ProStatusManager.getInstance().deleteObserver(proObserver);
    }

}
