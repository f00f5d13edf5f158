/*
 * Restores journal entries from a stream of JSON in an older export format. restore reads the
 * whole stream into a string and passes it to restoreJson, which parses it with Gson as a list of
 * Entry objects and hands that list to an EntryImporter built from the context and restore
 * callback given at construction. Success depends on parsing alone; problems during the import
 * itself are shown as toasts and do not change the result.
 */
package fi.albedor.simplejournal.importexport.legacy;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import app.crypto2.StreamUtil;
import callback.RestoreCallback;
import fi.albedor.simplejournal.db.model.Entry;
import importer.EntryImporter;

import java.io.FileInputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class LegacyImportUtilV0 {
    private Context context;

    private RestoreCallback restoreCallback;

    public LegacyImportUtilV0(Context context, RestoreCallback restoreCallback) {
        this.context = context;
        this.restoreCallback = restoreCallback;
    }

    /**
     * Returns true only when the stream's text parses as a JSON list of entries; anything thrown
     * while reading the stream propagates to the caller.
     */
    public boolean restore(FileInputStream fileInputStream, String fileName, List filesToRestore) throws Exception {

        // Try to restore as JSON
        String docJson = StreamUtil.readAll(fileInputStream);
        if (restoreJson(docJson)) {
            return true;
        }

        return false;
    }

    boolean restoreJson(String docJson) {

        // List type
        Type listType = new TypeToken<List<Entry>>() {}.getType();
        List<Entry> entriesV2 = null;

        // Try to load old format
        try {
            // Any Date values in the JSON are read with this pattern.
            Gson gson = new GsonBuilder()
                    .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ")
                    .create();
            entriesV2 = gson.fromJson(docJson, listType);
        } catch (JsonSyntaxException e) {
            return false;
        }

        // If no entries imported, then failed
        if (entriesV2 == null) {
            return false;
        }

        List<String> errors = new ArrayList<>();

        // An exception from the importer shows a toast but still leads to a true result, and
        // errors collected before it are still displayed below.
        try {
            Toast.makeText(context, "Restoring data in old format", Toast.LENGTH_SHORT).show();
            EntryImporter importer = new EntryImporter(context, restoreCallback);
            importer.importEntries(entriesV2, errors);
        } catch (Exception e) {
            Toast.makeText(context, "Error while restoring entries", Toast.LENGTH_LONG).show();
        }

        if (errors.size() > 0) {
            String allErrors = TextUtils.join("\n", errors);
            Toast.makeText(context, allErrors, Toast.LENGTH_LONG).show();
        }

        return true;
    }
}
