/*
 * Drives EditNoteActivity under Robolectric with the custom intent actions new, open, restore and
 * template_shortcut, then checks what reached the database through the helper. launch sets the
 * activity component and runs the whole create-to-resume lifecycle. type inserts text at the
 * cursor or at the end, applyStyle selects a range and invokes the selection action callback, and
 * save clicks the save menu item. Each of these idles the main looper so posted work finishes
 * before the assertions. journal and storedEntry seed rows through the same helper the activity
 * uses, and tearDown gives each test a fresh database and application.
 */
package fi.albedor.simplejournal.ui.editnote;

import static fi.albedor.simplejournal.TestScreens.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.Editable;
import android.view.View;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.io.ByteArrayInputStream;
import java.util.List;

import app.db.JournalDbHelper;
import app.richtext.FormattingSpan;
import app.settings.AppSettings;
import authstate.AppState;

import fi.albedor.simplejournal.R;
import fi.albedor.simplejournal.TestScreens;
import fi.albedor.simplejournal.db.model.Entry;
import fi.albedor.simplejournal.db.model.EntrySpan;
import fi.albedor.simplejournal.db.model.Image;
import fi.albedor.simplejournal.db.model.Journal;
import fi.albedor.simplejournal.ui.editor.EditorEditText;

/**
 * The editor started with the intents the main screen, the list and the launcher shortcuts send:
 * write and save, edit and save, style a selection, images, autosave and restore.
 */
@RunWith(RobolectricTestRunner.class)
public class EditNoteActivityTest {

    private Application app;
    private JournalDbHelper db;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        db = OpenHelperManager.getHelper(app, JournalDbHelper.class);
    }

    @After
    public void tearDown() throws Exception {
        // Release every use of the database helper (the application holds one too), so the next
        // test opens its own database; process-wide singletons go with this test's application.
        fi.albedor.simplejournal.TestProcess.reset();
    }

    private ActivityController<EditNoteActivity> launch(Intent intent) {
        intent.setClass(app, EditNoteActivity.class);
        // setup() runs create, start, postCreate and resume, so the editor is fully shown when the
        // test gets it.
        return Robolectric.buildActivity(EditNoteActivity.class, intent).setup();
    }

    private static EditorEditText editor(Activity activity) {
        return activity.findViewById(R.id.entryText);
    }

    private static void type(EditorEditText editText, String text) {
        Editable editable = editText.getText();
        // A negative selection start means there is no cursor yet, so the text goes at the end;
        // otherwise it goes at the cursor, for example at 8 after setSelection(8, 8). A selected
        // range is not replaced: the text is inserted at its start.
        editable.insert(editText.getSelectionStart() < 0 ? editable.length() : editText.getSelectionStart(), text);
        // Lets work posted by the editor's text watchers run before the caller checks the text.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Selects start..end and picks the style from the selection's action menu. */
    private static void applyStyle(EditorEditText editText, int start, int end, int styleId) {
        editText.setSelection(start, end);
        // Calls the callback directly with a null ActionMode and a fake item carrying the style
        // id, without showing the selection menu.
        editText.getCustomSelectionActionModeCallback().onActionItemClicked(null, new RoboMenuItem(styleId));
    }

    private static void save(Activity activity) {
        shadowOf(activity).clickMenuItem(R.id.action_save_entry);
        // Runs the work that saving posts, including the finish checked by isFinishing().
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Journal journal(String name) {
        Journal journal = new Journal();
        journal.setName(name);
        journal.save(db);
        return journal;
    }

    private Entry storedEntry(String text, Journal journal) {
        Entry entry = new Entry();
        entry.setText(text);
        entry.setJournal(journal);
        entry.save(db);
        return entry;
    }

    @Test
    public void newEntryTypedAndSavedLandsInTheChosenJournal() {
        Journal work = journal("Work");
        Intent intent = new Intent("custom.action.new");
        // The journal is chosen by database id; the test checks it through the entry's journal
        // UUID.
        intent.putExtra("journal_id", work.get_id());
        ActivityController<EditNoteActivity> controller = launch(intent);
        EditNoteActivity activity = controller.get();

        type(editor(activity), "Met the team today");
        save(activity);

        assertTrue(activity.isFinishing());
        List<Entry> all = Entry.getAll(db);
        assertEquals(1, all.size());
        assertEquals("Met the team today", all.get(0).getText());
        assertEquals(work.getUuid(), all.get(0).getJournalUuid());
    }

    @Test
    public void emptyNewEntryIsNotStored() {
        EditNoteActivity activity = launch(new Intent("custom.action.new")).get();
        // Whitespace-only text counts as empty, so saving stores nothing but still closes the
        // editor.
        type(editor(activity), "   ");
        save(activity);

        assertTrue(activity.isFinishing());
        assertEquals(0, Entry.getAll(db).size());
    }

    @Test
    public void openedEntryIsChangedAndSaved() {
        Journal travel = journal("Travel");
        Entry entry = storedEntry("First line", travel);
        Intent intent = new Intent("custom.action.open");
        intent.putExtra("entry_id", entry.get_id());
        EditNoteActivity activity = launch(intent).get();
        EditorEditText editText = editor(activity);
        assertEquals("First line", editText.getText().toString());

        // Moves the cursor to the end, so type appends after "First line" instead of inserting at
        // the cursor.
        editText.setSelection(editText.getText().length());
        type(editText, "\nSecond line");
        save(activity);

        Entry stored = Entry.getById(db, entry.get_id());
        assertEquals("First line\nSecond line", stored.getText());
        assertEquals(travel.getUuid(), stored.getJournalUuid());
        // Saving an opened entry updates its row instead of adding a second one.
        assertEquals(1, Entry.getAll(db).size());
    }

    @Test
    public void openingAMissingEntryClosesTheEditor() {
        // The list screen the editor is opened from has set up the lock state.
        AppState.getInstance().getAuthState();
        Intent intent = new Intent("custom.action.open");
        // No entry has this id in the fresh database.
        intent.putExtra("entry_id", 12345);
        EditNoteActivity activity = Robolectric.buildActivity(EditNoteActivity.class,
                intent.setClass(app, EditNoteActivity.class)).create().get();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void styledSelectionSurvivesSaveAndReopen() {
        EditNoteActivity activity = launch(new Intent("custom.action.new")).get();
        EditorEditText editText = editor(activity);
        type(editText, "Hello world");

        // "Hello" (0..5) gets bold and "world" (6..11) gets the background highlight.
        applyStyle(editText, 0, 5, R.id.style_bold);
        applyStyle(editText, 6, 11, R.id.style_highlight_bg);
        save(activity);

        Entry stored = Entry.getAll(db).get(0);
        assertEquals(2, stored.getSpans().size());
        // The bold span comes first in the stored list, ahead of the highlight.
        EntrySpan bold = stored.getSpans().get(0);
        assertEquals("bold", bold.getType());
        assertEquals(0, bold.getStart());
        assertEquals(5, bold.getEnd());
        assertEquals("hl_bg", stored.getSpans().get(1).getType());

        Intent open = new Intent("custom.action.open");
        open.putExtra("entry_id", stored.get_id());
        EditorEditText reopened = editor(launch(open).get());
        FormattingSpan[] spans = reopened.getText().getSpans(0, reopened.length(), FormattingSpan.class);
        assertEquals(2, spans.length);
        // getSpans does not promise an order, so the bold span is picked by its type name.
        FormattingSpan boldSpan = "bold".equals(spans[0].getStyledSpan().getTypeName()) ? spans[0] : spans[1];
        assertEquals("bold", boldSpan.getStyledSpan().getTypeName());
        assertEquals(0, reopened.getText().getSpanStart(boldSpan));
        assertEquals(5, reopened.getText().getSpanEnd(boldSpan));
    }

    @Test
    public void styleTwiceOnTheSameRangeTogglesItOff() {
        EditNoteActivity activity = launch(new Intent("custom.action.new")).get();
        EditorEditText editText = editor(activity);
        type(editText, "Hello world");
        applyStyle(editText, 0, 11, R.id.style_italic);
        // Applying italic again to 0..5, inside the italic range 0..11, removes it there, so only
        // 5..11 stays italic.
        applyStyle(editText, 0, 5, R.id.style_italic);
        save(activity);

        List<EntrySpan> spans = Entry.getAll(db).get(0).getSpans();
        assertEquals(1, spans.size());
        assertEquals(5, spans.get(0).getStart());
        assertEquals(11, spans.get(0).getEnd());
    }

    @Test
    public void pickedImageIsInsertedAndSavedWithTheEntry() throws Exception {
        EditNoteActivity activity = launch(new Intent("custom.action.new")).get();
        type(editor(activity), "Look: ");

        shadowOf(activity).clickMenuItem(R.id.action_insert_image);
        // The insert-image item starts a chooser for a result; the same intent is used below to
        // deliver the result.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, pick.getAction());

        Uri uri = Uri.parse("content://test.images/photo1");
        // The resolver returns these three bytes when the editor opens the picked URI.
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(new byte[]{1, 2, 3}));
        // Delivers the pick to onActivityResult as if the user had chosen the image.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        shadowOf(Looper.getMainLooper()).idle();
        save(activity);

        Entry stored = Entry.getAll(db).get(0);
        assertEquals(1, stored.getImages().size());
        // The image sits at offset 6, the length of "Look: ", where the cursor was.
        assertEquals(6, stored.getImages().get(0).getStart());
        Image image = Image.getByUuid(db, stored.getImages().get(0).getUuid());
        assertNotNull(image);
        // The copied file in the app's pictures directory has the same 3 bytes that were
        // registered for the URI.
        assertTrue(app.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES)
                .toPath().resolve(image.getFilename()).toFile().length() == 3);
    }

    @Test
    public void draftIsAutosavedAndRestoredAfterTheEditorIsGone() throws Exception {
        AppSettings settings = new AppSettings(app);
        ActivityController<EditNoteActivity> controller = launch(new Intent("custom.action.new"));
        type(editor(controller.get()), "Unsaved thoughts");

        // Autosave runs on its own thread and copies the editor text on the UI thread.
        for (int i = 0; i < 100 && !String.valueOf(settings.getStateUnsavedEntry()).contains("Unsaved thoughts"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        String json = settings.getStateUnsavedEntry();
        assertNotNull(json);
        assertTrue(json.contains("Unsaved thoughts"));

        // The editor goes away without saving (the process is killed).
        controller.pause().stop().destroy();
        assertEquals(0, Entry.getAll(db).size());

        // The restore action loads the stored draft into a new editor.
        EditNoteActivity restored = launch(new Intent("custom.action.restore")).get();
        assertEquals("Unsaved thoughts", editor(restored).getText().toString());
        save(restored);

        // Saving the restored draft stores it as an entry and clears the draft.
        assertNull(settings.getStateUnsavedEntry());
        assertEquals("Unsaved thoughts", Entry.getAll(db).get(0).getText());
    }

    @Test
    public void discardClearsTheDraft() throws Exception {
        AppSettings settings = new AppSettings(app);
        // The restore action reads the draft's "text" field into the editor.
        settings.setStateUnsavedEntry("{\"text\":\"old draft\"}");
        EditNoteActivity activity = launch(new Intent("custom.action.restore")).get();
        assertEquals("old draft", editor(activity).getText().toString());

        // Discard closes the editor and deletes the draft without storing an entry.
        shadowOf(activity).clickMenuItem(R.id.action_discard_entry);
        assertTrue(activity.isFinishing());
        assertNull(settings.getStateUnsavedEntry());
        assertEquals(0, Entry.getAll(db).size());
    }

    @Test
    public void templateShortcutStartsANewEntryFromTheTemplate() {
        Journal home = journal("Home");
        Entry template = storedEntry("Groceries:\n- ", home);
        Intent intent = new Intent("custom.action.template_shortcut");
        // The template is found by its UUID, not by its database id.
        intent.putExtra("entryUuid", template.getUuid());
        EditNoteActivity activity = launch(intent).get();
        EditorEditText editText = editor(activity);
        // Puts the cursor after "- " so "milk" completes the list line.
        editText.setSelection(editText.length());
        type(editText, "milk");
        save(activity);

        // The template row is left as it was and a new entry is added, in the template's journal.
        assertEquals(2, Entry.getAll(db).size());
        assertEquals("Groceries:\n- ", Entry.getById(db, template.get_id()).getText());
        boolean found = false;
        for (Entry e : Entry.getAll(db)) {
            if ("Groceries:\n- milk".equals(e.getText())) {
                found = true;
                assertEquals(home.getUuid(), e.getJournalUuid());
            }
        }
        assertTrue(found);
    }

    @Test
    public void copiedStyledTextKeepsItsStyleWhenPasted() {
        EditNoteActivity activity = launch(new Intent("custom.action.new")).get();
        EditorEditText editText = editor(activity);
        type(editText, "Hello world ");
        // Underline on "Hello", 0..5, which stays selected for the copy below.
        applyStyle(editText, 0, 5, R.id.style_underline);

        editText.onTextContextMenuItem(android.R.id.copy);
        // Collapses the selection to the end, offset 12, so the paste inserts there.
        editText.setSelection(editText.length(), editText.length());
        editText.onTextContextMenuItem(android.R.id.paste);
        assertEquals("Hello world Hello", editText.getText().toString());
        save(activity);

        List<EntrySpan> spans = Entry.getAll(db).get(0).getSpans();
        assertEquals(2, spans.size());
        assertEquals("underline", spans.get(1).getType());
        // The pasted "Hello" sits at 12..17 and carries its own underline span, next to the
        // original one at 0..5.
        assertEquals(12, spans.get(1).getStart());
        assertEquals(17, spans.get(1).getEnd());
    }

    @Test
    public void boldTextPastedInsideBoldTextStaysBold() {
        EditNoteActivity activity = launch(new Intent("custom.action.new")).get();
        EditorEditText editText = editor(activity);
        type(editText, "Hello world");
        applyStyle(editText, 0, 11, R.id.style_bold);

        editText.setSelection(0, 5);
        editText.onTextContextMenuItem(android.R.id.copy);
        // Offset 8 lies inside the bold range 0..11, so the paste lands in bold text.
        editText.setSelection(8, 8);
        editText.onTextContextMenuItem(android.R.id.paste);
        assertEquals("Hello woHellorld", editText.getText().toString());
        save(activity);

        List<EntrySpan> spans = Entry.getAll(db).get(0).getSpans();
        assertEquals(1, spans.size());
        assertEquals("bold", spans.get(0).getType());
        assertEquals(0, spans.get(0).getStart());
        // The pasted text joins the surrounding bold span, so one span covers the whole 16
        // characters instead of several pieces.
        assertEquals(16, spans.get(0).getEnd());
    }

    @Test
    public void newLineKeepsTheIndentWhenAutoindentIsOn() {
        // Committed before launch, so the editor reads autoindent as on.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("autoindent", true).commit();
        EditNoteActivity activity = launch(new Intent("custom.action.new")).get();
        EditorEditText editText = editor(activity);
        type(editText, "  - one");
        type(editText, "\n");
        // Only the leading whitespace, two spaces, is carried to the new line, not the "- "
        // marker.
        assertEquals("  - one\n  ", editText.getText().toString());
    }

    @Test
    public void focusedEditorIsScrolledBackIntoViewWhenTheScreenShrinks() {
        EditNoteActivity activity = launch(new Intent("custom.action.new")).get();
        EditorEditText editText = editor(activity);
        // A tap on the editor focuses it, then a few lines are typed.
        assertTrue(editText.requestFocus());
        for (String line : new String[]{"Met the team today", "\nWrote it down", "\nPlanned the week", "\nWent home"}) {
            type(editText, line);
        }
        View scroll = activity.findViewById(R.id.edit_note_scroll_view);
        // Before the resize nothing is scrolled.
        assertEquals(0, scroll.getScrollY());

        // The keyboard opens and the window resizes (adjustResize): the scroll view is left with
        // room for the editor, but not for the journal and date line above it as well.
        int width = scroll.getWidth();
        // The new height leaves 10 px beyond the editor's own height, which is less than the
        // editor plus the journal and date line above it.
        int height = editText.getHeight() + 10;
        scroll.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        // Measuring and laying out with exact sizes makes the scroll view go through the shrink
        // that a keyboard with adjustResize causes.
        scroll.layout(0, 0, width, height);

        // Both bounds hold only if the scroll view has scrolled down past the header, so the whole
        // editor is inside the viewport.
        assertTrue("editor top on screen", editText.getTop() >= scroll.getScrollY());
        assertTrue("editor bottom on screen, scrolled to " + scroll.getScrollY(),
                editText.getBottom() <= scroll.getScrollY() + height);
    }

    @Test
    public void newEntryFromTheMainScreensButtonAndMenuShowsInTheList() {
        ActivityController<fi.albedor.simplejournal.ui.main.MainActivity> main = TestScreens.launchMain();
        TestScreens.acceptTermsIfShown();

        // getNextStartedActivity below removes the intent this menu item started, so the FAB's
        // intent is the next one checked.
        shadowOf(main.get()).clickMenuItem(R.id.action_new);
        settle();
        assertEquals("custom.action.new", shadowOf(main.get()).getNextStartedActivity().getAction());

        android.view.View fab = main.get().findViewById(R.id.fab);
        assertEquals(android.view.View.VISIBLE, fab.getVisibility());
        fab.performClick();
        settle();
        Intent started = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(EditNoteActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("custom.action.new", started.getAction());

        // Stops the main screen as if the editor covered it, then the editor is built from the
        // exact intent the FAB sent.
        main.pause().stop();
        EditNoteActivity editor = Robolectric.buildActivity(EditNoteActivity.class, started).setup().get();
        type(editor(editor), "From the button");
        save(editor);
        // Bringing the main screen back should make it show the new entry in its list.
        main.restart().start().resume();
        settle();

        assertEquals("From the button", Entry.getAll(db).get(0).getText());
        androidx.recyclerview.widget.RecyclerView list = main.get().findViewById(R.id.entryListRecyclerView);
        // The list holds exactly the one entry saved from the editor.
        assertEquals(1, list.getAdapter().getItemCount());
        // Gone before the next test, so its menu is not built against that test's process.
        main.pause().stop().destroy();
        settle();
    }
}
