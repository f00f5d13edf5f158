package jsonimport;

import android.content.Context;

import app.db.JournalDbHelper;
import fi.albedor.simplejournal.importexport.legacy.LegacyImportUtilV0;

import java.io.FileInputStream;
import java.util.List;

/**
 * Imports the oldest export format, a plain JSON list of entries, through the legacy importer.
 * Returns false when the file is not such a list.
 */
public class PlainJsonImporter {
    private final Context context;

    public PlainJsonImporter(Context context, JournalDbHelper database) {
        this.context = context;
    }

    public boolean importData(FileInputStream fileInputStream, String password, List<String> result) throws Exception {
        // The caller hands over the stream another importer may already have read: start over.
        fileInputStream.getChannel().position(0);
        return new LegacyImportUtilV0(context, null).restore(fileInputStream, null, result);
    }
}
