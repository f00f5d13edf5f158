package fi.albedor.simplejournal.ui.main;

import static fi.albedor.simplejournal.TestScreens.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.Editable;
import android.text.Spanned;

import androidx.recyclerview.widget.RecyclerView;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayInputStream;
import java.util.Date;

import app.crypto2.GsonFactory2;
import app.db.JournalDbHelper;
import app.settings.AppSettings;
import fi.albedor.simplejournal.R;
import fi.albedor.simplejournal.TestScreens;
import fi.albedor.simplejournal.db.model.Entry;
import fi.albedor.simplejournal.ui.editnote.EditNoteActivity;
import fi.albedor.simplejournal.ui.editor.CustomTextView;
import fi.albedor.simplejournal.ui.editor.EditorEditText;
import fi.albedor.simplejournal.ui.editor.EditorImageSpan;

/**
 * An image saved with an entry is opened for viewing when tapped in the expanded entry of the
 * main list.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageTapTest {

    /**
     * Set only by launchMainAndTapImageInFirstEntry, so it stays null in a test that never reaches
     * the main screen and tearDown then skips closing it.
     */
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() throws Exception {
        if (controller != null) {
            // Walks the screen down through pause, stop and destroy in lifecycle order. settle()
            // then lets the work posted on the way down finish before state is reset.
            controller.pause().stop().destroy();
            settle();
        }
        fi.albedor.simplejournal.TestProcess.reset();
        // FileProvider keeps each authority's roots for the process; the next test has new app directories.
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
    }

    @Test
    public void tappedImageOpensForViewingThroughTheFileProvider() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Opening images belongs to the paid version; only the test sets it.
        new AppSettings(app).setStatePuppy(GsonFactory2.createGson().toJson(new Date()));

        String filename = saveEntryWithPickedImage(app);

        // A picture viewer is installed.
        android.content.ComponentName viewer = new android.content.ComponentName("com.example.gallery", "com.example.gallery.View");
        org.robolectric.shadows.ShadowPackageManager pm = shadowOf(app.getPackageManager());
        // The component has to exist before an intent filter can be attached to it.
        pm.addActivityIfNotPresent(viewer);
        android.content.IntentFilter filter = new android.content.IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        pm.addIntentFilterForActivity(viewer, filter);

        MainActivity activity = launchMainAndTapImageInFirstEntry();

        Intent view = shadowOf(activity).getNextStartedActivity();
        assertNotNull(view);
        // If the app wrapped the view intent in a chooser, the test checks the inner intent from
        // EXTRA_INTENT, and otherwise the started intent itself.
        Intent target = Intent.ACTION_CHOOSER.equals(view.getAction())
                ? view.getParcelableExtra(Intent.EXTRA_INTENT) : view;
        assertEquals(Intent.ACTION_VIEW, target.getAction());
        assertEquals("content", target.getData().getScheme());
        assertEquals("fi.albedor.simplejournal.fileprovider", target.getData().getAuthority());
        // endsWith is used because the content path also carries the provider's root segment in
        // front of the file name.
        assertTrue(target.getData().getPath().endsWith(filename));
    }

    @Test
    public void tappedImageWithNoViewerInstalledStillHandsOverThePicture() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        new AppSettings(app).setStatePuppy(GsonFactory2.createGson().toJson(new Date()));
        String filename = saveEntryWithPickedImage(app);
        // No activity is registered for viewing images.

        MainActivity activity = launchMainAndTapImageInFirstEntry();

        // With nothing to resolve it, the view intent is still expected to be started and recorded
        // by Robolectric.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertNotNull(view);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/*", view.getType());
        assertNotNull("the viewer intent lost the picture's URI", view.getData());
        assertEquals("content", view.getData().getScheme());
        assertEquals("fi.albedor.simplejournal.fileprovider", view.getData().getAuthority());
        assertTrue(view.getData().getPath().endsWith(filename));
    }

    /** Writes an entry with a picked image in the editor, saves it and returns the image's file name. */
    private static String saveEntryWithPickedImage(Application app) throws Exception {
        // The same helper is used afterwards to read back the saved entry and its image record.
        JournalDbHelper db = OpenHelperManager.getHelper(app, JournalDbHelper.class);
        EditNoteActivity editor = Robolectric.buildActivity(EditNoteActivity.class,
                new Intent("custom.action.new").setClass(app, EditNoteActivity.class)).setup().get();
        Editable editable = ((EditorEditText) editor.findViewById(R.id.entryText)).getText();
        // Adds some text before the image so the entry has text and an image span.
        editable.insert(editable.length(), "Look: ");
        shadowOf(Looper.getMainLooper()).idle();
        // The insert-image menu item starts a picker for a result, and the next line captures that
        // request so it can be answered.
        shadowOf(editor).clickMenuItem(R.id.action_insert_image);
        Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
        Uri picked = Uri.parse("content://test.images/photo1");
        // When the editor opens the picked URI, the resolver returns these three bytes.
        shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(new byte[]{1, 2, 3}));
        // Delivers RESULT_OK with the picked URI as the answer to the captured picker request.
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(editor).clickMenuItem(R.id.action_save_entry);
        shadowOf(Looper.getMainLooper()).idle();
        // Takes index 0 because this entry is the only one saved in the fresh database.
        Entry stored = Entry.getAll(db).get(0);
        // The stored file name comes from the image record, looked up by the uuid the entry
        // references; the tap's URI path is matched against it.
        return fi.albedor.simplejournal.db.model.Image.getByUuid(db,
                stored.getImages().get(0).getUuid()).getFilename();
    }

    /** Starts the main screen, expands the first entry of the list and taps (down, up) on its image. */
    private MainActivity launchMainAndTapImageInFirstEntry() {
        controller = TestScreens.launchMain();
        MainActivity activity = controller.get();
        TestScreens.acceptTermsIfShown();
        RecyclerView list = activity.findViewById(R.id.entryListRecyclerView);
        // Settles up to 100 times, until the adapter exists, has items and the list has laid out
        // at least one row view.
        for (int i = 0; i < 100 && (list.getAdapter() == null || list.getAdapter().getItemCount() == 0 || list.getChildCount() == 0); i++) {
            settle();
        }
        // Clicking the row expands the entry so its text, including the image span, is shown.
        list.getChildAt(0).performClick();
        settle();
        CustomTextView text = list.getChildAt(0).findViewById(R.id.textView1);
        EditorImageSpan[] spans = ((Spanned) text.getText()).getSpans(0, text.length(), EditorImageSpan.class);
        // Exactly one image span is expected, matching the single picked image.
        assertEquals(1, spans.length);
        android.text.Layout layout = text.getLayout();
        int start = ((Spanned) text.getText()).getSpanStart(spans[0]);
        // The point is 1 px right of and below the span's start, measured from the text view's
        // padding and the top of the span's line, so it lands inside the image rather than on its
        // corner.
        float x = text.getTotalPaddingLeft() + layout.getPrimaryHorizontal(start) + 1;
        float y = text.getTotalPaddingTop() + layout.getLineTop(layout.getLineForOffset(start)) + 1;
        long now = android.os.SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart make a tap on the span.
        text.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        text.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        settle();
        return activity;
    }
}
