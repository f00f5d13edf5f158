/*
 * Lifecycle observer tied to EditNoteActivity. The executor is made on ON_CREATE, a repeating save
 * is scheduled on ON_RESUME and cancelled on ON_PAUSE, and the executor shuts down on ON_DESTROY.
 * Each run flushes the editor text on the UI thread, serialises the Entry to JSON, and stores it
 * as the unsaved entry in AppSettings only if it changed. discardAutosave clears that slot and
 * blocks all later writes. saveNow queues one run at once on the same executor.
 */
package fi.albedor.simplejournal.ui.editnote;

import android.widget.Toast;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import app.config.AppConfig;
import app.crypto2.GsonFactory2;
import app.crypto2.ThreadUtil;
import app.log.FirebaseHelper;
import app.settings.AppSettings;
import logging.AppLogger;

import fi.albedor.simplejournal.db.model.Entry;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Periodically saves the edited entry as unsaved state while the editor is resumed
 */
public class Autosave implements LifecycleObserver {

    private static int STATE_IDLE = 0;
    private static int STATE_DISCARDED = 1;
    private final EditNoteActivity editor;
    /**
     * Volatile so the worker thread sees a discard made on the UI thread. Nothing sets it back to
     * STATE_IDLE, so a discard is final for this instance.
     */
    private volatile int state = STATE_IDLE;
    private Object lock = new Object();
    private AppLogger logger = new AppLogger("Autosave");
    private final AppSettings store;

    private ScheduledExecutorService executor;
    private ScheduledFuture<?> scheduledTask;
    private static int instanceCount;
    /**
     * A single Runnable is shared by the scheduled saves and by saveNow.
     */
    private Runnable autosaveTask = new Runnable() {
        private int instanceId = ++instanceCount;
        @Override
        public void run() {
            autosaveSafely();
        }
    };

    public Autosave(EditNoteActivity editor) {
        this.editor = editor;
        this.store = editor.getSettings();
        editor.getLifecycle().addObserver(this);
    }

    /**
     * Catching every exception keeps the fixed-delay schedule alive, since scheduleWithFixedDelay
     * stops repeating after a run throws. Failures are reported and shown as a toast on the UI
     * thread.
     */
    private synchronized void autosaveSafely() {
        // Skip if the autosave has been discarded
        if (state == STATE_DISCARDED) {
            return;
        }
        try {
            performAutosave();
        } catch (Exception e) {
            FirebaseHelper.recordSoftError(e);
            ThreadUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(editor, "Autosave failed", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /** Performs actual autosave in worker thread */
    private synchronized void performAutosave() throws Exception {
        // A null entry throws, so each scheduled run shows "Autosave failed" until the view model
        // holds an entry.
        final Entry entry = editor.getViewModel().getEntry().getValue();
        if (entry == null) {
            throw new Exception("Entry is null");
        }

        // Flush current editor contents to the Entry on the UI thread and wait for it
        ThreadUtil.runOnUiThreadAndWait(new Runnable() {
            @Override
            public void run() {
                editor.flushEditorText();
            }
        }, "updateEntryFromEditor");

        final String json;
        // Lock the entry while serializing it
        synchronized (entry) {
            json = GsonFactory2.createGsonWithDates().toJson(entry);
        }

        // Skip if unchanged since the previous autosave
        String previousJson = store.getStateUnsavedEntry();
        // Example: if nothing is typed between two runs, the JSON strings match and nothing is
        // written. A null stored value, as after a discard, always leads to a write.
        if (previousJson != null && previousJson.equals(json)) {
            return;
        }

        new StringBuilder().append("Autosaving... json len ").append(json.length());

        // Rechecks under the same lock as discardAutosave, so a discard made during serialisation
        // either runs before this and the write is skipped, or runs after it and clears the value.
        synchronized (lock) {
            // Check again in case the autosave was discarded meanwhile
            if (state == STATE_DISCARDED) {
                return;
            }
            logger.logVerbose("Autosave " + json.length());
            store.setStateUnsavedEntry(json);
        }
    }

    public void discardAutosave() {
        logger.logVerbose("Discard & cancel autosave");
        synchronized (lock) {
            state = STATE_DISCARDED;
            store.setStateUnsavedEntry(null);
        }
    }

    public void saveNow() {
        logger.logVerbose("Immediate autosave");
        // Needs the executor made in onCreate. After ON_DESTROY shuts it down, execute rejects the
        // task.
        executor.execute(autosaveTask);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void onCreate() {
        executor = Executors.newSingleThreadScheduledExecutor();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onDestroy() {
        executor.shutdown();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void onPause() {
        if (scheduledTask != null) {
            logger.logVerbose("Cancel autosave");
            // cancel(true) also interrupts a save that is running at that moment.
            scheduledTask.cancel(true);
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onStop() {
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onResume() {
        // The first save runs 1 ms after resume. After that, each run starts 1000 ms after the
        // previous one ends, because the delay is fixed rather than the rate.
        long initialDelay = 1L;
        long autoSaveInterval = 1000L;
        // Autosave is skipped only when both the timing-log config flag and the developer setting
        // are on.
        if (AppConfig.timingLogEnabled &&  store.isDevDisableAutosave()) {
            logger.logVerbose("Autosave disabled");
        } else {
            logger.logVerbose("Init autosave, delay " + autoSaveInterval);
            scheduledTask = executor.scheduleWithFixedDelay(autosaveTask, initialDelay, autoSaveInterval,
                    TimeUnit.MILLISECONDS);
        }
    }
}
