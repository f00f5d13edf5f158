/*
 * Writes a journal backup to a document Uri as a zip archive, optionally wrapped in encryption.
 * export opens the output stream and wraps it in key-based encryption when the export params ask
 * for it, or in password encryption when a non-empty password is given. writeArchive then adds
 * data.json, the non-deleted images under images/ when requested, and a viewer.html page when
 * requested. After closing, verifyExport reads the file back and rejects it if its start is all
 * zero characters. Images that fail to copy are collected and returned rather than aborting the
 * export, and progress goes out through the ProgressListener.
 */
package backup;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import app.crypto.EncryptedStreams;
import app.db.JournalDbHelper;
import app.imagecache.ImageFiles;
import app.keystore.ExportKeyDialog;
import app.log.FirebaseHelper;
import app.webview.PageDataScripts;
import zip.ZipArchive;
import backup3.Backup;
import fi.albedor.simplejournal.db.model.Image;
import fi.albedor.simplejournal.importexport.ImportExportHelper;
import logging.AppLogger;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class BackupExporter {

    private AppLogger log = new AppLogger("ExportUtil");

    private Context context;
    private JournalDbHelper settings;
    private final ImportExportHelper.ExportParams helper;

    private final BackupExporter.ProgressListener progressListener;

    public interface ProgressListener {
        void onProgress(String text, Integer progressMax, Integer progress);
    }

    public BackupExporter(Context context, JournalDbHelper settings, ImportExportHelper.ExportParams helper, BackupExporter.ProgressListener progressListener) {
        this.context = context;
        this.settings = settings;
        this.progressListener = progressListener;
        this.helper = helper;
    }

    private void writeImage(ZipArchive archive, Image image) throws IOException {
        final String filename = image.getFilename();
        final String imagePath = ImageFiles.getImagePath(context, filename);
        // Copies the image file from local image storage into the archive under images/ plus its
        // filename; closeEntry ends that entry before the next one starts.
        archive.addFile("images/" + filename, imagePath);
        archive.closeEntry();
    }

    private List<Image> writeImages(ZipArchive archive, Backup backup) {

        List<Image> imageList = backup.getData().getImages();
        List<Image> failedImages = new ArrayList<>();
        List<Image> validImages = new ArrayList<>();
        // Deleted images are filtered out first, so the progress total counts only images that are
        // actually written.
        for (Image image : imageList) {
            if (!image.getDeleted())
                validImages.add(image);
        }

        int numImages = validImages.size();
        int imgProcessed = 0;

        for (Image image : validImages) {
            new StringBuilder().append("Add image to zip: ").append(image);

            imgProcessed++;
            try {
                // The counter is incremented before reporting, so progress runs from 1/n to n/n;
                // for example, 3 images report 1/3, 2/3 and 3/3.
                updateStatus("Image " + imgProcessed + " / " + numImages, numImages, imgProcessed);
                writeImage(archive, image);
            }
            catch (Exception ex) {
                // A failure on one image is recorded and the loop moves on; the caller receives
                // the list.
                failedImages.add(image);
            }
        }

        // Zero max and zero progress after the loop tell the listener that image work has ended.
        updateStatus("", 0, 0);
        return failedImages;
    }

    // Reads the first characters back from the written file and fails if they are all zero
    private void verifyExport(Uri uri) throws Exception {

        ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "r");
        FileDescriptor fd = pfd.getFileDescriptor();

        new StringBuilder().append("pfd ").append(pfd);
        new StringBuilder().append("fd ").append(fd);

        FileInputStream fileInputStream = new FileInputStream(fd);
        InputStreamReader streamReader = new InputStreamReader(fileInputStream);
        // Only the first 20 characters are checked; if read fills fewer, the rest stay zero.
        char[] buffer = new char[20];
        try {
            streamReader.read(buffer);
        }
        finally {
            // Closing in finally releases the descriptor even when read throws.
            streamReader.close();
            pfd.close();
        }

        new StringBuilder().append("buffer: ").append((Object) buffer);

        boolean isEmpty = true;
        for (char c: buffer) {
            new StringBuilder().append("c: ").append(c);
            if (c != 0) {
                isEmpty = false;
            }
        }

        if (isEmpty) {
            FirebaseHelper.recordSoftError(new Exception("Export - Integrity check failed"));
            throw new Exception("Integrity check failed");
        }

    }

    private void updateStatus(String message, Integer progressMax, Integer progress) {

        new StringBuilder().append("updateStatus ")
            .append(message)
            .append(" progress ")
            .append(progress).append("/").append(progressMax);

        // Called on the current thread; the constructor must have been given a non-null listener.
        progressListener.onProgress(message, progressMax, progress);

    }

    private List<Image> writeArchive(Backup source, OutputStream outputStream, boolean isRunOnUiThread, boolean exportViewerForRestore) throws IOException {

        List<Image> failedImages = null;
        ZipArchive archive = new ZipArchive();
        archive.setOutput(outputStream);

        // data.json is always the first entry, and the importer fails if it is missing.
        String json = source.serialize();
        archive.addEntry("data.json", json);
        archive.closeEntry();

        // Images are written only when isRunOnUiThread is true; otherwise failedImages stays null
        // and null is returned.
        if (isRunOnUiThread) {
            failedImages = writeImages(archive, source);
        }

        if(exportViewerForRestore) {
            String html = PageDataScripts.buildHtml(context, source);
            archive.addEntry("viewer.html", html);
            archive.closeEntry();
        }

        archive.finish();
        archive.close();

        return failedImages;
    }

    public List<Image> export(Uri uri, Backup source, String password, boolean isRunOnUiThread, boolean exportViewerForRestore) throws Exception {

        ContentResolver resolver = this.context.getContentResolver();
        // Read and write permission is taken before the Uri is opened and released after the
        // export has been verified.
        resolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        OutputStream fileOutputStream = resolver.openOutputStream(uri, "w");
        // Key encryption takes priority: when it is enabled, any password is ignored.
        if(helper.isEncryption()) {
            fileOutputStream = new EncryptedStreams().encryptWithKey(fileOutputStream, new ExportKeyDialog(context).loadExportKey());
        }
        else if(password != null && !"".equals(password)) {
            fileOutputStream = new EncryptedStreams().encryptWithPassword(fileOutputStream, password);
        }

        List<Image> failedImages;
        try {
            failedImages = writeArchive(source, fileOutputStream, isRunOnUiThread, exportViewerForRestore);
        }
        catch (Exception ex) {
            // Tries to close the stream before the write failure is rethrown, so the document is
            // not left open.
            try {
                fileOutputStream.close();
            }
            catch (IOException closeEx) {
                // The original failure is the one reported.
            }
            throw ex;
        }

        new StringBuilder().append("failedImages: ").append(failedImages);

        // Flushing and closing first means the written bytes are in the document when verifyExport
        // reopens it for reading.
        fileOutputStream.flush();
        fileOutputStream.close();

        try {
            verifyExport(uri);
        }
        catch (Exception ex) {
            // Logs the integrity failure and then passes it on to the caller.
            log.logError(ex);
            throw ex;
        }

        resolver.releasePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        return failedImages;
    }

}
