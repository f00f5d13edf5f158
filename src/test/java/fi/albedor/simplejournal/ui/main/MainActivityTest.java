/*
 * Exercises the main screen the way a user does: drawer rows, toolbar menu items, keys, dialogs
 * and the search view. Results are checked both on screen and in the database opened through
 * JournalDbHelper. Journals and entries are either written straight to the database with journal()
 * and entry() before launch, or created through the drawer's dialog. close() tears the screen
 * down, and launching again reads the same database and preferences, which is how the restart
 * tests check what was kept. TestScreens' settle() and waitFor() let posted and background work
 * finish before assertions.
 */
package fi.albedor.simplejournal.ui.main;

import static fi.albedor.simplejournal.TestScreens.settle;
import static fi.albedor.simplejournal.TestScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.config.AppConfig;
import app.db.JournalDbHelper;
import app.entrylist.EntryAdapter;
import app.settings.AppSettings;
import fi.albedor.simplejournal.R;
import fi.albedor.simplejournal.TestScreens;
import fi.albedor.simplejournal.db.model.Entry;
import fi.albedor.simplejournal.db.model.Journal;
import fi.albedor.simplejournal.ui.editor.CustomTextView;

/**
 * The main screen as the launcher starts it: journals in the drawer, the entry list, search,
 * menu, theme switch and the backup banner, driven through its views, menu and keys.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The test application, used for preferences and settings.
     */
    private Application app;
    /**
     * Used to seed journals and entries and to verify what the screen saved.
     */
    private JournalDbHelper db;
    /**
     * Holds the running screen, and is null whenever no screen is open.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        db = OpenHelperManager.getHelper(app, JournalDbHelper.class);
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) {
            // close() nulls the field, so a test that already closed its last screen is not torn
            // down twice.
            close();
        }
        // The application keeps a database helper too: release every use so the next test opens
        // its own database.
        AppConfig.timingLogEnabled = false;
        fi.albedor.simplejournal.TestProcess.reset();
    }

    // ---- driving the screen ----

    private MainActivity launch(Intent intent) {
        controller = TestScreens.launchMain(intent);
        return controller.get();
    }

    private MainActivity launch() {
        controller = TestScreens.launchMain();
        return controller.get();
    }

    private void close() {
        // Lifecycle order: pause, stop, destroy; settle() then drains the work posted during
        // teardown.
        controller.pause().stop().destroy();
        settle();
        // Nulling the field marks that no screen is open.
        controller = null;
    }

    private static AlertDialog latestDialog() {
        // Returns null when no dialog has been shown, and the cast fails if the latest dialog is
        // not an AlertDialog.
        Dialog d = ShadowDialog.getLatestDialog();
        return (AlertDialog) d;
    }

    /**
     * Asserts that the latest dialog is the terms dialog with the "Welcome" text, presses its
     * positive button and checks that the dialog has closed.
     */
    private void acceptTerms() {
        AlertDialog terms = latestDialog();
        assertNotNull("terms dialog shown", terms);
        assertTrue(terms.isShowing());
        TextView message = terms.findViewById(R.id.custom_note_text);
        assertTrue(message.getText().toString().contains("Welcome"));
        terms.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertFalse(terms.isShowing());
    }

    private static void clickMenu(MainActivity activity, int id) {
        // Runs main-looper tasks due within the next second so the toolbar menu is ready before
        // its item is checked.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Toolbar toolbar = activity.findViewById(R.id.toolbar_main);
        assertTrue("menu item visible", toolbar.getMenu().findItem(id).isVisible());
        // Triggers the item as if the user chose it, without opening the overflow.
        toolbar.getMenu().performIdentifierAction(id, 0);
        settle();
    }

    private static void key(MainActivity activity, int keyCode) {
        // A full down/up pair, since the screen may act on either key event.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        settle();
    }

    /**
     * Measures and lays out the drawer at 600×2000 so RecyclerView binds its rows as child views.
     * Returns the row whose text equals the title, or null when none matches.
     */
    private static View drawerRow(MainActivity activity, String title) {
        RecyclerView drawer = activity.findViewById(R.id.drawer_journals_recycler);
        drawer.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        drawer.layout(0, 0, 600, 2000);
        for (int i = 0; i < drawer.getChildCount(); i++) {
            View row = drawer.getChildAt(i);
            TextView text = row.findViewById(R.id.drawer_journal_item_textview);
            if (title.equals(text.getText().toString())) return row;
        }
        return null;
    }

    private static List<String> drawerTitles(MainActivity activity) {
        // Called only to get the drawer laid out; no row has an empty title, so the result is
        // ignored.
        drawerRow(activity, "");
        RecyclerView drawer = activity.findViewById(R.id.drawer_journals_recycler);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < drawer.getChildCount(); i++) {
            TextView text = drawer.getChildAt(i).findViewById(R.id.drawer_journal_item_textview);
            titles.add(text.getText().toString());
        }
        return titles;
    }

    private static View firstSwatch(AlertDialog dialog) {
        return find(dialog.getWindow().getDecorView());
    }

    /**
     * Depth-first search that returns the first ColorPickerSwatch in view order, or null.
     */
    private static View find(View view) {
        if (view instanceof com.android.colorpicker.ColorPickerSwatch) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static RecyclerView entryList(MainActivity activity) {
        return activity.findViewById(R.id.entryListRecyclerView);
    }

    /**
     * Reads the adapter rather than the row views, so entries scrolled off screen are included.
     */
    private static List<String> entryTexts(MainActivity activity) {
        EntryAdapter adapter = (EntryAdapter) entryList(activity).getAdapter();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) texts.add(adapter.getEntry(i).getText());
        return texts;
    }

    private static Journal active(MainActivity activity) {
        // Null while "All journals" is selected.
        return activity.getAppState().getActiveJournal().getValue();
    }

    private void createJournalFromDrawer(MainActivity activity, String name) {
        // The "+ create journal" row opens the name dialog. The name is typed into it and
        // confirmed with the positive button.
        drawerRow(activity, "+ create journal").performClick();
        settle();
        AlertDialog dialog = latestDialog();
        EditText input = dialog.findViewById(R.id.create_journal_name);
        input.setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /**
     * Saves a journal straight to the database, usually before the screen is launched.
     */
    private Journal journal(String name) {
        Journal j = new Journal();
        j.setName(name);
        j.save(db);
        return j;
    }

    private Entry entry(Journal journal, String text, int daysAgo) {
        Entry e = new Entry();
        e.setJournal(journal);
        e.setText(text);
        Calendar c = Calendar.getInstance();
        // Moves the creation time back by the given number of days, so daysAgo 2 is older than
        // daysAgo 1 and lists after it, newest first.
        c.add(Calendar.DAY_OF_YEAR, -daysAgo);
        e.setCreated_at(c);
        e.save(db);
        return e;
    }

    // ---- job 1: start ----

    @Test
    public void startShowsToolbarDrawerAndListAndTheTermsOnlyUntilAccepted() {
        MainActivity activity = launch();

        Toolbar toolbar = activity.findViewById(R.id.toolbar_main);
        assertNotNull(activity.getSupportActionBar());
        // With no journal selected the toolbar title is "All".
        assertEquals("All", toolbar.getTitle().toString());
        assertTrue(activity.findViewById(R.id.drawer_layout) instanceof DrawerLayout);
        // On an empty database the drawer holds only the two fixed rows.
        assertEquals(java.util.Arrays.asList("All journals", "+ create journal"), drawerTitles(activity));
        assertNotNull("entry list shown in the content frame", entryList(activity));
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("JOURNAL"));

        acceptTerms();
        // Accepting the terms stores an agreement in the app settings.
        assertNotNull(new AppSettings(activity).getTermsAgreed());
        close();

        launch();
        // A second launch on the same settings shows no dialog at all.
        assertTrue("no terms dialog after accepting", ShadowDialog.getShownDialogs().isEmpty());
    }

    // ---- job 2: journals in the drawer ----

    @Test
    public void createPickRenameAndDeleteJournalsFromTheDrawerAndMenu() {
        MainActivity activity = launch();
        acceptTerms();

        // An empty name is refused.
        createJournalFromDrawer(activity, "");
        assertEquals("Name can't be empty", ShadowToast.getTextOfLatestToast());
        // The empty name leaves the database without any journal.
        assertTrue(Journal.getAll(db, false).isEmpty());

        createJournalFromDrawer(activity, "Work");
        createJournalFromDrawer(activity, "Home");
        assertEquals(2, Journal.getAll(db, false).size());
        // A newly created journal becomes the active one.
        assertEquals("Home", active(activity).getName());
        assertEquals("Home", ((Toolbar) activity.findViewById(R.id.toolbar_main)).getTitle().toString());
        // Created journals sit between the fixed rows in creation order.
        assertEquals(java.util.Arrays.asList("All journals", "Work", "Home", "+ create journal"), drawerTitles(activity));

        // Pick a journal, then "All journals".
        drawerRow(activity, "Work").performClick();
        settle();
        assertEquals("Work", active(activity).getName());
        drawerRow(activity, "All journals").performClick();
        settle();
        assertNull(active(activity));
        assertEquals("All", ((Toolbar) activity.findViewById(R.id.toolbar_main)).getTitle().toString());

        // Rename from the menu.
        drawerRow(activity, "Work").performClick();
        settle();
        clickMenu(activity, R.id.action_rename_journal);
        AlertDialog rename = latestDialog();
        ((EditText) rename.findViewById(R.id.create_journal_name)).setText("Office");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // Read back from the database by uuid to confirm the rename was saved, not just shown.
        assertEquals("Office", Journal.getByUuid(db, active(activity).getUuid()).getName());
        assertTrue(drawerTitles(activity).contains("Office"));

        // Colour from the palette: picking a swatch stores it, picking it again clears it.
        clickMenu(activity, R.id.action_set_journal_color);
        // Assumes the first swatch found in the dialog shows the first palette colour.
        int firstColor = activity.getResources().getIntArray(R.array.journal_colors_palette)[0];
        firstSwatch(latestDialog()).performClick();
        settle();
        // getColor is compared as an int here and checked for null below, so it is a nullable
        // boxed value.
        assertEquals(firstColor, (int) Journal.getByUuid(db, active(activity).getUuid()).getColor());
        firstSwatch(latestDialog()).performClick();
        settle();
        assertNull("picking the same colour clears it", Journal.getByUuid(db, active(activity).getUuid()).getColor());
        // The colour dialog stays open after the second pick, so it is closed by hand.
        latestDialog().dismiss();

        // The empty journal "Home" is deleted from the menu.
        drawerRow(activity, "Home").performClick();
        settle();
        // Deleting "Home" is allowed because it has no entries.
        clickMenu(activity, R.id.action_delete_empty_journal);
        assertEquals("Empty journal Home deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(1, Journal.getAll(db, false).size());
        // Deleting the active journal leaves no journal selected.
        assertNull(active(activity));
        assertFalse(drawerTitles(activity).contains("Home"));
    }

    @Test
    public void dragReordersTheDrawerAndLongPressThenTapOpensTheJournalSettings() throws Exception {
        MainActivity activity = launch();
        acceptTerms();
        createJournalFromDrawer(activity, "Work");
        createJournalFromDrawer(activity, "Home");
        createJournalFromDrawer(activity, "Travel");
        assertEquals(java.util.Arrays.asList("All journals", "Work", "Home", "Travel", "+ create journal"), drawerTitles(activity));

        // Drag "Travel" above "Work", through the drawer's own touch helper callback.
        RecyclerView drawer = activity.findViewById(R.id.drawer_journals_recycler);
        // Looks for the drawer's ItemTouchHelper among its item decorations, where an attached
        // helper is registered.
        ItemTouchHelper helper = null;
        for (int i = 0; i < drawer.getItemDecorationCount(); i++) {
            if (drawer.getItemDecorationAt(i) instanceof ItemTouchHelper) helper = (ItemTouchHelper) drawer.getItemDecorationAt(i);
        }
        // The callback is read through reflection on the private mCallback field so that moves can
        // be called directly instead of simulating a drag gesture.
        Field callbackField = ItemTouchHelper.class.getDeclaredField("mCallback");
        callbackField.setAccessible(true);
        ItemTouchHelper.Callback callback = (ItemTouchHelper.Callback) callbackField.get(helper);
        RecyclerView.ViewHolder travel = drawer.getChildViewHolder(drawerRow(activity, "Travel"));
        // Each move must be accepted: Travel first passes Home, then Work, ending at the top of
        // the journal rows.
        assertTrue(callback.onMove(drawer, travel, drawer.getChildViewHolder(drawerRow(activity, "Home"))));
        assertTrue(callback.onMove(drawer, travel, drawer.getChildViewHolder(drawerRow(activity, "Work"))));
        // Ending the drag is the point after which the test expects the new order to be saved.
        callback.clearView(drawer, travel);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        waitFor("order saved", () -> {
            List<String> order = new ArrayList<>();
            List<Journal> all = Journal.getAll(db, false);
            // Sorts ascending by the stored sorting value to rebuild the saved order.
            all.sort((a, b) -> a.getSorting() - b.getSorting());
            for (Journal j : all) order.add(j.getName());
            return order.equals(java.util.Arrays.asList("Travel", "Work", "Home"));
        });
        waitFor("drawer reordered", () -> drawerTitles(activity).equals(
                java.util.Arrays.asList("All journals", "Travel", "Work", "Home", "+ create journal")));

        // A tap within two seconds of a long press opens the journal's settings.
        View work = drawerRow(activity, "Work");
        // Long press and click follow at once, well inside the two-second window.
        work.performLongClick();
        work.performClick();
        settle();
        AlertDialog settings = latestDialog();
        // The settings dialog is titled with the journal's name.
        assertEquals("Work", shadowOf(settings).getTitle().toString());
        assertNotNull(settings.findViewById(R.id.manage_action_rename_journal));
    }

    @Test
    public void theFlowerPickerSetsTheJournalColourWhenChosenInTheSettings() {
        Journal work = journal("Work");
        // This preference makes the colour menu show the picker.ColorPickerView wheel instead of
        // swatches. It is committed before launch so the screen reads it.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("advanced_colorpicker", true).commit();
        MainActivity activity = launch();
        acceptTerms();
        drawerRow(activity, "Work").performClick();
        settle();
        clickMenu(activity, R.id.action_set_journal_color);

        View wheel = findView(ShadowDialog.getLatestDialog().getWindow().getDecorView(), picker.ColorPickerView.class);
        assertNotNull("colour wheel shown", wheel);
        // The dialog is never laid out under the test, so the wheel is sized to 300×300 by hand
        // before it is touched.
        wheel.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        wheel.layout(0, 0, 300, 300);
        long t = android.os.SystemClock.uptimeMillis();
        // The tap at (280,150) is on the middle row, 130 px right of the square's centre.
        wheel.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 280, 150, 0));
        wheel.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, 280, 150, 0));
        settle();
        assertNotNull("colour stored", Journal.getByUuid(db, work.getUuid()).getColor());
    }

    /**
     * Same depth-first search as find(), but for any view class.
     */
    private static View findView(View view, Class<?> type) {
        if (type.isInstance(view)) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findView(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void deletingAJournalWithEntriesNeedsTheTypedConfirmation() {
        Journal work = journal("Work");
        entry(work, "first", 2);
        entry(work, "second", 1);
        MainActivity activity = launch();
        acceptTerms();

        drawerRow(activity, "Work").performClick();
        settle();
        clickMenu(activity, R.id.action_manage_journal);
        AlertDialog manage = latestDialog();
        View deleteEmpty = manage.findViewById(R.id.manage_action_delete_empty_journal);
        // "Delete empty journal" is hidden because Work has two entries.
        assertEquals(View.GONE, deleteEmpty.getVisibility());
        manage.findViewById(R.id.manage_action_delete_journal).performClick();
        settle();

        AlertDialog confirm = latestDialog();
        TextView note = confirm.findViewById(R.id.custom_note_text);
        assertTrue(note.getText().toString().contains("NOT empty"));
        EditText typed = confirm.findViewById(R.id.custom_note_input_edittext);
        // Text other than the required phrase, here in lower case, keeps the positive button
        // disabled.
        typed.setText("delete");
        assertFalse("a wrong text keeps DELETE disabled", confirm.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());

        // The phrase carries the counts: one journal and the two entries seeded above.
        typed.setText("DELETE 1 JOURNAL AND 2 ENTRIES");
        assertTrue(confirm.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // Waits for both changes because they are expected only after the click, and waitFor polls
        // until each holds.
        waitFor("journal deleted", () -> Journal.getByUuid(db, work.getUuid()).isDeleted());
        waitFor("entries deleted", () -> Entry.getAll(db, false).isEmpty());
        assertNull(active(activity));
        assertFalse(drawerTitles(activity).contains("Work"));
    }

    // ---- job 3: the entry list ----

    @Test
    public void entriesOfTheSelectedJournalNewestFirstExpandAndKeys() {
        Journal work = journal("Work");
        Journal home = journal("Home");
        // Thirty Work entries dated 1 to 30 days ago, so "work entry 1" is the newest of them and
        // "work entry 30" the oldest.
        for (int i = 1; i <= 30; i++) entry(work, "work entry " + i, i);
        entry(home, "home entry", 0);
        StringBuilder longText = new StringBuilder("long");
        while (longText.length() < 12000) longText.append(" and more");
        entry(work, longText.toString(), 0);

        MainActivity activity = launch();
        acceptTerms();
        // 32 = the 30 dated entries, plus the home entry, plus the long entry.
        waitFor("all entries", () -> entryTexts(activity).size() == 32);
        // Home and long are both dated today, and home was created first, so it lists second
        // behind long.
        assertEquals("home entry", entryTexts(activity).get(1));

        drawerRow(activity, "Work").performClick();
        waitFor("work entries", () -> entryTexts(activity).size() == 31);
        List<String> texts = entryTexts(activity);
        assertTrue(texts.get(0).startsWith("long"));
        assertEquals("work entry 1", texts.get(1));
        assertEquals("work entry 30", texts.get(30));

        // Tap expands the long entry past the collapsed limit.
        RecyclerView list = entryList(activity);
        CustomTextView first = list.getChildAt(0).findViewById(R.id.textView1);
        // Collapsed, the row shows 10002 characters; after the tap it shows all 12001.
        assertEquals(10002, first.getText().length());
        list.getChildAt(0).performClick();
        settle();
        assertEquals(longText.length(), first.getText().length());

        // End, Home, PageDown and PageUp move the list.
        LinearLayoutManager lm = (LinearLayoutManager) list.getLayoutManager();
        key(activity, KeyEvent.KEYCODE_MOVE_END);
        // Index 30 is the last of the 31 Work entries.
        waitFor("at end", () -> lm.findLastVisibleItemPosition() == 30);
        // While the list moves, the date of the top entry is shown over it.
        TextView dateDisplay = activity.findViewById(R.id.scroll_date_display_text);
        // While scrolling, the overlay shows the top entry's date as two digits, a month word and
        // a four-digit year.
        assertTrue(dateDisplay.getText().toString().matches("\\d\\d \\S+ \\d{4}"));
        key(activity, KeyEvent.KEYCODE_MOVE_HOME);
        waitFor("at top", () -> lm.findFirstVisibleItemPosition() == 0);
        key(activity, KeyEvent.KEYCODE_PAGE_DOWN);
        int afterPageDown = lm.findFirstVisibleItemPosition();
        // PageDown must move the first visible row past the top.
        assertTrue(afterPageDown > 0);
        key(activity, KeyEvent.KEYCODE_PAGE_UP);
        assertTrue(lm.findFirstVisibleItemPosition() < afterPageDown);
    }

    @Test
    public void reverseSortLaysTheListOutFromTheEnd() {
        Journal work = journal("Work");
        entry(work, "older", 2);
        entry(work, "newer", 1);
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("reverse_sort", true).commit();

        MainActivity activity = launch();
        acceptTerms();
        waitFor("entries", () -> entryTexts(activity).size() == 2);
        assertEquals("newer", entryTexts(activity).get(0));
        LinearLayoutManager lm = (LinearLayoutManager) entryList(activity).getLayoutManager();
        // Entries keep the newest at adapter index 0, and the layout is reversed instead.
        assertTrue(lm.getReverseLayout());
        key(activity, KeyEvent.KEYCODE_MOVE_END);
        // With two entries, End makes index 1 the last visible position.
        assertEquals(1, lm.findLastVisibleItemPosition());
    }

    @Test
    public void entryDeletedWhileOpenIsRemovedFromTheListOnReload() {
        Journal work = journal("Work");
        Entry opened = entry(work, "opened", 2);
        entry(work, "kept", 1);
        MainActivity activity = launch();
        acceptTerms();
        waitFor("entries", () -> entryTexts(activity).size() == 2);

        // The entry held outside the list is deleted, then reloaded alone as after the editor.
        opened.markAsDeleted(db);
        activity.getManagers().getViewModelManager().getEntryLoader().loadEntry(opened);
        // Index 4 is the entry-position value this test waits for before checking that the single
        // reload has finished.
        waitFor("single reload", () -> activity.getAppState().getEntryPosition().getIndex() == 4);
        settle();

        // Both the app state and the adapter drop the deleted entry.
        assertEquals(1, activity.getAppState().getEntries().getValue().size());
        assertEquals(java.util.Arrays.asList("kept"), entryTexts(activity));
    }

    @Test
    public void journalAndSearchAreRememberedAcrossARestart() {
        Journal work = journal("Work");
        entry(work, "apple pie", 2);
        entry(work, "pear", 1);
        // "apple tree" belongs to Home, so it must stay hidden while Work is selected.
        entry(journal("Home"), "apple tree", 1);

        MainActivity activity = launch();
        acceptTerms();
        drawerRow(activity, "Work").performClick();
        settle();
        SearchView search = (SearchView) ((Toolbar) activity.findViewById(R.id.toolbar_main))
                .getMenu().findItem(R.id.menu_search).getActionView();
        search.setIconified(false);
        // The query is not submitted, so the list filters on the text alone.
        search.setQuery("apple", false);
        waitFor("filtered", () -> entryTexts(activity).equals(java.util.Arrays.asList("apple pie")));
        // The screen is closed and launched again on the same database and preferences.
        close();

        MainActivity again = launch();
        assertEquals("Work", active(again).getName());
        // Both the selected journal and the filter text come back after the restart.
        assertEquals("apple", again.getAppState().getFilterText().getValue());
        waitFor("filtered after restart", () -> entryTexts(again).equals(java.util.Arrays.asList("apple pie")));
    }

    @Test
    public void backClosesTheDrawerThenReturnsToAllJournalsThenLeaves() {
        journal("Work");
        MainActivity activity = launch();
        acceptTerms();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawerRow(activity, "Work").performClick();
        settle();
        // The drawer is opened without animation so it is open at once.
        drawer.openDrawer(android.view.Gravity.LEFT, false);
        assertTrue(drawer.isDrawerOpen(android.view.Gravity.LEFT));

        activity.onBackPressed();
        // The first back press only starts closing the drawer and leaves the journal selected.
        assertEquals("back closes the drawer first", "Work", active(activity).getName());
        // The drawer slides on frames drawn by the window; frames are driven here.
        waitFor("drawer closed", () -> {
            // computeScroll advances the drawer's slide one step, standing in for a drawn frame.
            drawer.computeScroll();
            return !drawer.isDrawerOpen(android.view.Gravity.LEFT);
        });
        assertEquals("Work", active(activity).getName());

        activity.onBackPressed();
        settle();
        assertNull(active(activity));
        // The second back returns to "All journals" without finishing the screen; only the third
        // back finishes it.
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    // ---- job 4: search ----

    @Test
    public void searchFromTheMenuAndTheFKeyShowsOnlyMatches() {
        Journal work = journal("Work");
        entry(work, "apple pie", 3);
        entry(work, "pear", 2);
        entry(work, "green apple", 1);
        MainActivity activity = launch();
        acceptTerms();
        waitFor("entries", () -> entryTexts(activity).size() == 3);

        SearchView search = (SearchView) ((Toolbar) activity.findViewById(R.id.toolbar_main))
                .getMenu().findItem(R.id.menu_search).getActionView();
        assertTrue(search.isIconified());
        // The F key opens the search view.
        key(activity, KeyEvent.KEYCODE_F);
        assertFalse("f opens the search", search.isIconified());

        search.setQuery("apple", false);
        // Matches list newest first: "green apple" is 1 day old and "apple pie" 3 days old.
        waitFor("matches", () -> entryTexts(activity).equals(java.util.Arrays.asList("green apple", "apple pie")));

        // Escape closes the search and the full list comes back.
        key(activity, KeyEvent.KEYCODE_ESCAPE);
        waitFor("all again", () -> entryTexts(activity).size() == 3);
        // Closing the search clears the filter to null, not to an empty string.
        assertNull(activity.getAppState().getFilterText().getValue());
    }

    @Test
    public void searchIntentFiltersTheList() {
        Journal work = journal("Work");
        entry(work, "apple pie", 2);
        entry(work, "pear", 1);
        // The screen is launched with a search intent and no terms dialog is accepted; filtering
        // is expected anyway.
        MainActivity activity = launch(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "pear"));
        waitFor("matches", () -> entryTexts(activity).equals(java.util.Arrays.asList("pear")));

        // A second search reaches the running screen as a new intent.
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "apple"));
        waitFor("new matches", () -> entryTexts(activity).equals(java.util.Arrays.asList("apple pie")));
    }

    // ---- job 5: theme ----

    @Test
    public void switchThemeFromTheMenuRecolorsTheScreen() {
        MainActivity activity = launch();
        acceptTerms();
        AppSettings settings = new AppSettings(activity);
        boolean dark = settings.isDarkThemeEnabled();
        // Assumes the content frame's background is a plain ColorDrawable.
        int before = ((ColorDrawable) activity.findViewById(R.id.content_frame).getBackground()).getColor();

        clickMenu(activity, R.id.action_switch_theme);
        assertEquals(!dark, settings.isDarkThemeEnabled());
        // The menu only flips the setting, and the recreated screen is where the new colours
        // appear.
        controller.recreate();
        settle();
        MainActivity recreated = controller.get();
        int after = ((ColorDrawable) recreated.findViewById(R.id.content_frame).getBackground()).getColor();
        assertTrue("content colour changes", before != after);
    }

    // ---- job 6: app log and backup banner ----

    @Test
    public void appLogOpensFromTheMenu() {
        // This static flag is reset in tearDown.
        AppConfig.timingLogEnabled = true;
        MainActivity activity = launch();
        acceptTerms();
        clickMenu(activity, R.id.action_app_log);
        assertTrue(latestDialog().isShowing());
    }

    @Test
    public void backupBannerShowsUntilDismissed() {
        MainActivity activity = launch();
        acceptTerms();
        View banner = activity.findViewById(R.id.backup_warning_layout);
        // On a fresh database and settings the banner is shown.
        assertEquals(View.VISIBLE, banner.getVisibility());
        TextView text = activity.findViewById(R.id.backup_warning_textview);
        assertTrue(text.getText().toString().startsWith("Your notes are not backed up."));

        activity.findViewById(R.id.backup_warning_dismiss).performClick();
        // The banner hides at once on the click, and stays hidden after a restart.
        assertEquals(View.GONE, banner.getVisibility());
        close();

        MainActivity again = launch();
        assertEquals(View.GONE, again.findViewById(R.id.backup_warning_layout).getVisibility());
    }
}
