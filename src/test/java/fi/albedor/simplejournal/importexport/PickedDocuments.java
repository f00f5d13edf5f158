/*
 * Serves the files of one static directory to tests through a content provider registered with
 * Robolectric, so import code can open picked-document URIs. register must run first: it sets the
 * shared directory and installs the provider under the authority. uriOf builds URIs whose last
 * path segment is a file name, and query and openFile both turn that segment back into a file in
 * the directory. query answers one row holding the name and byte length, openFile opens the file
 * in the requested mode, and insert, delete and update throw.
 */
package fi.albedor.simplejournal.importexport;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Test double for the system document picker's provider: it serves the files of one directory
 * under content://test.documents/<name>, with the display name and size the import code asks for.
 */
public class PickedDocuments extends ContentProvider {
    public static final String AUTHORITY = "test.documents";
    /**
     * Static, so every provider instance and every test sees the directory set by the latest
     * register call; it is read at each query or open, not copied when the provider starts.
     */
    static File dir;

    public static void register(File directory) {
        dir = directory;
        Robolectric.setupContentProvider(PickedDocuments.class, AUTHORITY);
    }

    public static Uri uriOf(String name) {
        return Uri.parse("content://" + AUTHORITY + "/" + name);
    }

    private static File fileOf(Uri uri) {
        // Only the last segment counts, so uriOf("sub/photo") resolves to "photo" directly inside
        // dir.
        return new File(dir, uri.getLastPathSegment());
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        File file = fileOf(uri);
        MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        // File.length() is 0 for a file that does not exist, so query still returns a row;
        // openFile on the same URI throws FileNotFoundException instead.
        cursor.addRow(new Object[] {file.getName(), file.length()});
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // parseMode turns the resolver's mode string, such as "r" or "rw", into
        // ParcelFileDescriptor flags.
        return ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        return "application/octet-stream";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The provider is read-only: insert, delete and update all throw.
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }
}
