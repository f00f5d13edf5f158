/*
 * Copies one backup image stream into the image directory under a bare file name. If a file
 * already exists at that path it writes nothing and returns false.
 */
package backup2;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import app.crypto2.StreamUtil;
import app.db.JournalDbHelper;
import app.imagecache.ImageFiles;

public class ImageRestorer {
    private Context context;
    private JournalDbHelper database;

    public ImageRestorer(Context context, JournalDbHelper database) {
        this.context = context;
        this.database = database;
    }

    public boolean restoreImage(String name, InputStream inputStream) throws IOException {
        // File.getName keeps only the last path segment, so a name like "a/b.png" fails the
        // equality test. "." and ".." pass that test unchanged and need their own checks.
        if (name == null || !new File(name).getName().equals(name) || name.equals(".") || name.equals("..")) {
            throw new IOException("Invalid image name: " + name);
        }
        String targetPath = ImageFiles.getImagePath(context, name);
        if (new File(targetPath).exists()) {
            return false;
        }
        StreamUtil.writeToFile(targetPath, inputStream);
        return true;
    }

}
