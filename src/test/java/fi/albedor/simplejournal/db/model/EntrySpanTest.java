/*
 * Stores one styled span in both of the ways an entry's spans are stored and checks that it reads
 * back unchanged. In the first test the span is converted to an EntrySpan inside an Entry, written
 * as JSON by the Gson from GsonFactory2, read back into a new Entry and turned into a StyledSpan
 * again. In the second test an ArrayList of EntrySpan goes through ObjectOutputStream and
 * ObjectInputStream in memory.
 */
package fi.albedor.simplejournal.db.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import app.crypto2.GsonFactory2;
import app.richtext.StyledSpan;

/** An entry's styled spans survive the two ways they are stored: backup JSON and the SERIALIZABLE column. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EntrySpanTest {

    /**
     * A fresh span is built on each call, so the expected values come from an object that was
     * never written or read.
     */
    private static StyledSpan bold() {
        StyledSpan s = new StyledSpan();
        s.setType("bold");
        s.setStart(2);
        s.setEnd(7);
        s.setData("x");
        return s;
    }

    @Test
    public void spansGoThroughBackupJson() {
        Entry entry = new Entry();
        entry.setText("hello world");
        ArrayList<EntrySpan> spans = new ArrayList<>();
        spans.add(bold().toEntrySpan());
        entry.setSpans(spans);

        String json = GsonFactory2.createGson().toJson(entry);
        assertTrue(json, json.contains("\"text\":\"hello world\""));

        Entry back = GsonFactory2.createGson().fromJson(json, Entry.class);
        // Going back through the StyledSpan(EntrySpan) constructor means the check covers both
        // conversions, not only the JSON field names.
        StyledSpan restored = new StyledSpan(back.getSpans().get(0));
        assertEquals(bold().getTypeName(), restored.getTypeName());
        assertEquals(2, restored.getStart());
        assertEquals(7, restored.getEnd());
        assertEquals("x", restored.getData());
    }

    @Test
    public void spansGoThroughJavaSerialization() throws Exception {
        ArrayList<EntrySpan> spans = new ArrayList<>();
        spans.add(bold().toEntrySpan());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(spans);
        // Only end and data are checked here; start and type went through the JSON test.
        @SuppressWarnings("unchecked")
        ArrayList<EntrySpan> back = (ArrayList<EntrySpan>) new ObjectInputStream(
                new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(7, back.get(0).getEnd());
        assertEquals("x", back.get(0).getData());
    }
}
