/*
 * Restores a journal backup from a zip stream, decrypting it first with a password or the stored
 * export key when asked. restore picks the stream, then readZipEntries walks every entry.
 * data.json goes to JournalRestorer, each file directly under images/ with a usable name goes to
 * ImageRestorer, and any other entry is skipped. Messages and a summary of image counts are
 * appended to the caller's errors list. An archive with no entries, or one without data.json,
 * raises an exception.
 */
package backup;

import android.content.Context;

import app.crypto.EncryptedStreams;
import app.db.JournalDbHelper;
import app.keystore.ExportKeyDialog;
import backup2.ImageRestorer;
import backup2.JournalRestorer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.AEADBadTagException;

public class BackupImporter {

    private Context context;
    private JournalDbHelper settings;

    public BackupImporter(Context context, JournalDbHelper settings) {
        this.context = context;
        this.settings = settings;
    }

    /**
     * errors receives messages from the journal restore plus the final image summary.
     */
    private void readZipEntries(InputStream inputStream, List<String> errors) throws Exception {

        boolean openedCorrectly = false;
        boolean restoredJson = false;
        int imagesRestored = 0;
        int imagesSkipped = 0;

        ZipInputStream zipInputStream = new ZipInputStream(inputStream);
        while (true) {
            ZipEntry zipEntry = zipInputStream.getNextEntry();
            if (zipEntry == null)
                break;

            new StringBuilder().append("zipEntry! ").append(zipEntry.getName());

            String zipEntryFilename = zipEntry.getName();

            new StringBuilder().append("zipEntryFilename ").append(zipEntryFilename);

            boolean isDir = zipEntry.isDirectory();

            // Entries are matched by exact name; the zip stream is positioned at this entry when
            // it is handed over.
            if ("data.json".equals(zipEntryFilename)) {
                restoreDataJson(zipEntry, zipInputStream, errors);
                restoredJson = true;
            }
            else if (zipEntryFilename.equals("images/")) {
                // noop
            }
            else if (zipEntryFilename.indexOf("images/") == 0 && isImageEntryName(zipEntryFilename)) {
                // A false result from restoreImage counts as skipped, which the summary reports as
                // an existing image.
                if (restoreImage(zipEntry, zipInputStream))
                    imagesRestored++;
                else
                    imagesSkipped++;
            }

            zipInputStream.closeEntry();
            // any entry that could be read means the archive was opened
            openedCorrectly = true;
        }

        // An archive that yields no entries at all is reported as a password or corruption
        // problem.
        if (!openedCorrectly) {
            throw new Exception("Wrong password or file corrupt?");
        }

        if (!restoredJson) {
            throw new Exception("Data file was not found inside backup");
        }

        // Example: 5 restored and 2 skipped adds "5 images restored, 2 skipped due to existing
        // images"; with no images, nothing is added.
        if (imagesRestored > 0 || imagesSkipped > 0) {
            String info = imagesRestored + " images restored";
            if (imagesSkipped > 0)
                info += ", " + imagesSkipped + " skipped due to existing images";
            errors.add(info);
        }
    }


    private void restoreDataJson(ZipEntry zipEntry, ZipInputStream zipInputStream, List<String> errors) throws IOException
    {
        JournalRestorer journalRestorer = new JournalRestorer(context, settings);
        // Passes the zip stream itself, so reads stop at the end of this entry.
        journalRestorer.restoreFromStream(zipInputStream, errors, false);
    }

    private static boolean isImageEntryName(String zipEntryFilename) {
        // The -1 limit keeps trailing empty parts, so "images/a/" splits into three parts and
        // "images/" into two with an empty name; both are rejected.
        String[] parts = zipEntryFilename.split("/", -1);
        if (parts.length != 2) {
            return false;
        }
        String name = parts[1];
        // Rejects empty names, dot names and backslashes, so the name stays a single plain file
        // name.
        return !name.isEmpty() && !".".equals(name) && !"..".equals(name) && name.indexOf('\\') < 0;
    }

    private boolean restoreImage(ZipEntry zipEntry, ZipInputStream zipInputStream) throws IOException
    {
        String zipEntryFilename = zipEntry.getName();
        String[] zipEntryParts = zipEntryFilename.split("/");
        // isImageEntryName has already ensured exactly one slash, so part 1 is the file name,
        // which is used as the image uid.
        String uid = zipEntryParts[1];
        ImageRestorer imageRestorer = new ImageRestorer(context, settings);
        return imageRestorer.restoreImage(uid, zipInputStream);
    }

    public void restore(FileInputStream fileInputStream, String password, boolean usePersonalKey, List<String> errors) throws Exception {

        InputStream inputStream = null;
        // With usePersonalKey, a non-empty password takes precedence over the stored key; without
        // usePersonalKey the stream is read as plain zip.
        if(usePersonalKey) {
            if(password != null && !"".equals(password)) {
                inputStream = new EncryptedStreams().openWithPassword(fileInputStream, password);
            }
            else {
                inputStream = new EncryptedStreams().openWithKey(fileInputStream, new ExportKeyDialog(context).loadExportKey());
            }
        }
        else {
            inputStream = fileInputStream;
        }

        try {
            readZipEntries(inputStream, errors);
        }
        catch (AEADBadTagException ex) {
            throw new Exception("Cannot decrypt. Incorrect password or file corrupt?");
        }

    }

}
