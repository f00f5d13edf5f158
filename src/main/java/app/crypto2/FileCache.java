/*
 * Stores byte arrays as files in the app's cache directory, one file per key, named by the
 * instance's prefix followed by the key. Keys are checked against a character pattern before any
 * path is built. Reads and writes go through FileUtils. evictOld removes this prefix's files that
 * are older than a given age, skips a keep list, and reports how many bytes it freed.
 */
package app.crypto2;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

public class FileCache {
    private Context context;
    private String prefix;

    public FileCache(Context context, String prefix) {
        this.context = context;
        this.prefix = prefix;
    }

    private String getPath(String key) {
        // Allows only letters, digits, '-', ':', '_' and '.'; a key containing '/' or whitespace
        // fails the check.
        String regex = "[A-Za-z0-9\\-\\:_\\-\\.]+";

        if (!key.matches(regex)) {
            // AssertionError is an Error, so callers that catch Exception will not catch an
            // invalid key.
            throw new AssertionError("cache key doesn't match regex. Key: " + key);
        }

        String filePath = context.getCacheDir() + "/" + prefix + key;
        return filePath;
    }

    private File getFile(String key) {
        return new File(getPath(key));
    }

    public void put(String key, byte[] data) throws IOException {
        File file = getFile(key);
        FileUtils.writeBytes(file, data);
    }

    public long evictOld(long ageMs, ArrayList<String> neverDelete) {
        ArrayList<File> cachedFiles = getCachedFiles();
        long freed = 0;

        for (File file: cachedFiles) {
            // A failure on one file is ignored, so the sweep continues with the rest.
            try {
                Date now = new Date();
                // Age in ms since the last write. For example, with ageMs of 3600000, a file
                // written 30 minutes ago is kept and one written two hours ago is deleted.
                long age = now.getTime() - file.lastModified();
                if (age < ageMs) {
                    continue;
                }
                // Matched against the full file name, which includes the prefix, not the bare key.
                if (neverDelete.contains(file.getName())) {
                    continue;
                }
                long bytes = file.length();
                file.delete();
                freed += bytes;
            }
            catch (Exception e) {

            }

        }

        return freed;
    }

    public boolean contains(String key) {
        return getFile(key).exists();
    }

    public ArrayList<File> getCachedFiles() {
        ArrayList<File> fileList = new ArrayList<>();
        File[] files = context.getCacheDir().listFiles();
        for (File file: files) {
            try {
                String filename = file.getName();
                // Files in the shared cache directory whose names do not begin with this prefix
                // are left out.
                if (filename.startsWith(this.prefix)) {
                    fileList.add(file);
                }
            }
            catch (Exception e) {

            }
        }
        return fileList;
    }

    public byte[] get(String key) throws IOException {
        // Throws if the key was never stored, because the file cannot be opened.
        return FileUtils.readBytes(getFile(key));
    }

    public void remove(String key) {
        File file = getFile(key);
        // A directory at that path is left in place.
        if (file.isDirectory()) return;
        if (file.exists()) {
            file.delete();
        }
    }
}
