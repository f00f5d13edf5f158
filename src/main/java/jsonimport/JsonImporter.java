package jsonimport;

import android.content.Context;

import app.crypto.AesStringCipher;
import app.crypto2.StreamUtil;
import app.db.JournalDbHelper;
import backup2.JournalRestorer;

import java.io.FileInputStream;
import java.util.List;

/**
 * Imports a backup kept as JSON text: the data.json of an export (metadata line, then data). Text
 * that is not JSON is taken as the password-encrypted form (Base64 of AES) and decrypted with the
 * given password first. Existing journals and entries are not overwritten.
 */
public class JsonImporter {
    private final Context context;
    private final JournalDbHelper database;

    public JsonImporter(Context context, JournalDbHelper database) {
        this.context = context;
        this.database = database;
    }

    public void importData(FileInputStream fileInputStream, String password, List<String> result) throws Exception {
        String json = StreamUtil.readAll(fileInputStream);
        if (password != null && !json.trim().startsWith("{")) {
            json = new AesStringCipher(password).decrypt(json);
        }
        new JournalRestorer(context, database).restoreFromJson(json, result, false);
    }
}
