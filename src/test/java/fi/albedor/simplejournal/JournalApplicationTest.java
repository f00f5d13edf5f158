/*
 * Checks what starting the application under Robolectric leaves behind. The static instance refers
 * to the running application. The readable database file ends in Journal.db and holds the entry,
 * journal and image tables. Settings hold a 36-character install guid, and both receiver getters
 * return objects.
 */
package fi.albedor.simplejournal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

import app.settings.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class JournalApplicationTest {

    @Test
    public void startCreatesTheDatabaseAndTheInstallGuid() {
        JournalApplication app = (JournalApplication) RuntimeEnvironment.getApplication();
        assertSame(app, JournalApplication.instance);

        SQLiteDatabase db = app.getDbHelper().getReadableDatabase();
        assertTrue(db.getPath().endsWith("Journal.db"));
        Set<String> tables = new HashSet<>();
        // sqlite_master lists every schema object, so filtering on type 'table' keeps indexes and
        // views out of the set.
        try (Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null)) {
            while (c.moveToNext()) tables.add(c.getString(0));
        }
        for (String table : new String[] {"entry", "journal", "image"}) {
            assertTrue(table + " in " + tables, tables.contains(table));
        }

        String guid = new AppSettings(app).getGuid();
        assertNotNull(guid);
        assertEquals(36, guid.length());
        assertNotNull(app.getGenericStateReceiver());
        assertNotNull(app.getImportExportReceiver());
    }
}
