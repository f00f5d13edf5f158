package app.shortcut;

import static fi.albedor.simplejournal.TestScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Looper;
import android.widget.Spinner;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowShortcutManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.billing.ProStatusManager;
import app.db.JournalDbHelper;
import app.settings.AppSettings;
import app.tasks.TaskScheduler;
import app.crypto2.GsonFactory2;

import fi.albedor.simplejournal.R;
import fi.albedor.simplejournal.db.model.Entry;
import fi.albedor.simplejournal.db.model.Journal;
import fi.albedor.simplejournal.ui.editnote.EditNoteActivity;
import fi.albedor.simplejournal.ui.editor.EditorEditText;
import fi.albedor.simplejournal.ui.main.MainActivity;

/**
 * Launcher shortcuts: pinned from the editor's menu (pro), kept current by the main screen
 * (HomescreenManager → ShortcutHelper.scheduleRefresh) after entries change, and opened into the
 * editor.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherShortcutsTest {

    private Application app;
    private JournalDbHelper db;

    @Before
    public void setUp() throws Exception {
        // The background executor is process-wide; a task another test left running must not
        // hold up this test's shortcut refresh.
        Field scheduler = TaskScheduler.class.getDeclaredField("instance");
        scheduler.setAccessible(true);
        scheduler.set(null, null);
        app = RuntimeEnvironment.getApplication();
        db = OpenHelperManager.getHelper(app, JournalDbHelper.class);
    }

    @After
    public void tearDown() throws Exception {
        fi.albedor.simplejournal.TestProcess.reset();
    }

    /** Test code only: the pro cache as ProStatusManager reads it (a fresh date in state_puppy). */
    private void setPro() {
        new AppSettings(app).setStatePuppy(GsonFactory2.createGson().toJson(new Date()));
    }

    private Entry storedEntry(String text, Journal journal) {
        Entry entry = new Entry();
        entry.setText(text);
        entry.setJournal(journal);
        entry.save(db);
        return entry;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private EditNoteActivity openInEditor(Entry entry) {
        Intent intent = new Intent(app, EditNoteActivity.class).setAction("custom.action.open");
        intent.putExtra("entry_id", entry.get_id());
        return Robolectric.buildActivity(EditNoteActivity.class, intent).setup().get();
    }

    /** The editor's "pin" menu action, then the mode dialog: 0 edit this entry, 1 template. */
    private void pinFromEditor(Entry entry, int mode) {
        EditNoteActivity editor = openInEditor(entry);
        shadowOf(editor).clickMenuItem(R.id.action_pin_entry);
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((Spinner) dialog.findViewById(R.id.pin_mode_spinner)).setSelection(mode);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private ShortcutManager shortcuts() {
        return app.getSystemService(ShortcutManager.class);
    }

    private ShortcutInfo pinned(String entryUuid) {
        for (ShortcutInfo info : shortcuts().getPinnedShortcuts()) {
            Intent[] intents = info.getIntents();
            if (entryUuid.equals(intents[intents.length - 1].getStringExtra("entryUuid"))) return info;
        }
        return null;
    }

    /**
     * The ids the app has disabled. Robolectric's shortcut service keeps disabled pinned shortcuts
     * apart but does not mark them (isEnabled() stays true), so they are read from it.
     */
    @SuppressWarnings("unchecked")
    private static Set<String> disabledIds() {
        try {
            Field field = ShadowShortcutManager.class.getDeclaredField("disabledPinnedShortcuts");
            field.setAccessible(true);
            return ((Map<String, ?>) field.get(null)).keySet();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void pinnedShortcutsFollowTheirEntriesAndOpenTheEditor() {
        setPro();
        Journal home = new Journal();
        home.setName("Home");
        home.save(db);
        Entry diary = storedEntry("\nMorning pages\nwoke early", home);
        Entry groceries = storedEntry("Groceries:\n- ", home);

        pinFromEditor(diary, 0);
        pinFromEditor(groceries, 1);

        ShortcutInfo edit = pinned(diary.getUuid());
        ShortcutInfo template = pinned(groceries.getUuid());
        // The label is the entry's first line of text, even when the text starts with a newline.
        assertEquals("Morning pages", edit.getShortLabel().toString());
        assertEquals("Groceries:", template.getShortLabel().toString());
        Intent[] editIntents = edit.getIntents();
        assertEquals("custom.action.open_shortcut", editIntents[editIntents.length - 1].getAction());
        Intent[] templateIntents = template.getIntents();
        assertEquals("custom.action.template_shortcut", templateIntents[templateIntents.length - 1].getAction());

        // The entries change; the main screen refreshes the shortcuts when it resumes.
        diary.setText("Evening notes\nslept late");
        diary.save(db);
        groceries.markAsDeleted(db);
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor("label follows the entry", () -> "Evening notes".equals(pinned(diary.getUuid()).getShortLabel().toString()));
        String templateId = template.getId();
        waitFor("deleted entry's shortcut disabled", () -> disabledIds().contains(templateId));
        assertFalse(disabledIds().contains(edit.getId()));

        // Opening the shortcut (its last intent is the editor's) shows that entry.
        Intent[] intents = pinned(diary.getUuid()).getIntents();
        EditNoteActivity opened = Robolectric.buildActivity(EditNoteActivity.class, intents[intents.length - 1]).setup().get();
        EditorEditText text = opened.findViewById(R.id.entryText);
        assertEquals("Evening notes\nslept late", text.getText().toString());
    }

    @Test
    public void pinningNeedsPro() {
        Entry entry = storedEntry("Private note", null);
        EditNoteActivity editor = openInEditor(entry);
        ShadowAlertDialog.reset();
        shadowOf(editor).clickMenuItem(R.id.action_pin_entry);
        idle();

        assertEquals("👑 Pro feature, upgrade first", ShadowToast.getTextOfLatestToast());
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(shortcuts().getPinnedShortcuts().iterator().hasNext());
    }
}
