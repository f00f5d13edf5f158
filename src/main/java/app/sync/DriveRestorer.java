/*
 * Restores a journal from Drive backup storage, then fetches any image files missing locally.
 * doRestore reads remote metadata.json and stops with null if none exists. It skips the journal
 * step when DriveSyncUtil already caches that backup's filename; otherwise it downloads, parses
 * and restores the backup, then caches it. Image downloading always follows. It runs on the shared
 * executor, and each task checks SyncStopFlag before fetching.
 */
package app.sync;

import android.content.Context;

import app.db.JournalDbHelper;
import app.drive.DriveStorage;
import app.drive.ImageNames;
import app.drive.SyncLogger;
import app.crypto2.FileUtils;
import app.imagecache.ImageFiles;
import app.log.FirebaseHelper;
import backup2.JournalRestorer;
import backup3.Backup;

import fi.albedor.simplejournal.db.model.Image;
import fi.albedor.simplejournal.online.drive.model.DriveBackupMetadata;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.SneakyThrows;

public class DriveRestorer {
    private Context context;
    private DriveStorage driveService;
    private SyncLogger log;
    private JournalDbHelper database;
    private ExecutorService executor;

    public DriveRestorer(Context context, DriveStorage driveService, JournalDbHelper database, SyncLogger log, ExecutorService executor) {
        this.context = context;
        this.driveService = driveService;
        this.database = database;
        this.log = log;
        this.executor = executor;
    }

    /**
     * Deleted images are never fetched. A zero-length local file is fetched again, and File.length
     * also reports 0 for a missing file.
     */
    private boolean isDownloadNeeded(Image image)
    {
        File localFile = ImageFiles.getImageFileFor(context, image);

        if(image.getDeleted()) // safety net
            return false;

        if(localFile.length()==0)
        {
            log.debug("Local image "+ image.getUuid()+" has zero length -> download");
            return true;
        }

        if(!localFile.exists()) {
            log.debug("Local image "+ image.getUuid()+" not found -> download");
            return true;
        }

        return false;
    }

    /**
     * Fetches one image and checks it, throwing Error or AssertionError on any failure so that
     * downloadImages records it. A non-empty local file is never overwritten. A copy whose byte
     * size or MD5 differs from the Drive values is deleted before the throw. The MD5 check is
     * skipped when Drive reports no MD5.
     */
    private void downloadImage(Image image) throws IOException {
        String keyName = ImageNames.imageKey(image);

        com.google.api.services.drive.model.File driveFile = driveService.findFileByName(keyName);
        if(driveFile == null)
            throw new Error("driveFile is null");

        File localFile = ImageFiles.getImageFileFor(context,image);

        if(localFile != null && localFile.exists())
        {
            log.debug("Target file " + localFile + " exists locally, size " + localFile.length());

            if(localFile.length()!=0)
                throw new Error("Target file exists locally, non-zero size");
        }

        File targetFileName = ImageFiles.getImageFile(context, image.getFilename());

        driveService.downloadToFile(keyName, targetFileName);

        if(targetFileName == null || !targetFileName.exists())
            throw new Error("Target file does not exist after download");

        long originalSize = driveService.getOriginalSize(driveFile);

        if(targetFileName.length() != originalSize) {
            targetFileName.delete();
            throw new Error("Target file size did not match original file size. Deleted.");
        }

        String originalMd5 = driveService.getOriginalMd5(driveFile);
        String localMd5 = FileUtils.md5(targetFileName);

        if(originalMd5 != null && !originalMd5.equals(localMd5)) {
            targetFileName.delete();
            log.debug("Image "+image.getUuid()+" md5 mismatch, original "+originalMd5+" local "+localMd5);
            throw new AssertionError("Downloaded file md5 mismatch. Deleted.");
        }
    }

    /**
     * The log parameter shadows the field. Blocks until every queued task has counted down the
     * latch, so it returns only after all downloads have finished or failed. With an empty list
     * the latch starts at zero and await returns at once.
     */
    private void downloadImages(ArrayList<Image> imagesToDownload, final SyncLogger log)
    {
        final int total = imagesToDownload.size();

        final AtomicInteger counter= new AtomicInteger();
        counter.set(0);

        final AtomicInteger failedCount = new AtomicInteger();
        failedCount.set(0);

        final CountDownLatch latch = new CountDownLatch(total);

        for(final Image image : imagesToDownload)
        {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // The counter is shared across threads. With total 5, the first task to run
                    // reads 0 and reports "5 left", and the last reports "1 left".
                    int leftGoal = (total- counter.getAndIncrement());
                    log.infoToUser("Downloading images, "+leftGoal+" left");

                    try {
                        SyncStopFlag.throwIfStopped();
                        downloadImage(image);
                    } catch(Exception | Error e)
                    {
                        // Locks on the logger so that the failure line and its exception stay
                        // together when several tasks fail at once.
                        synchronized (log) {
                            log.debug("Failed to download image " + image.getUuid());
                            log.logException(e);
                        }

                        failedCount.incrementAndGet();
                    }

                    // Reached after both success and failure, so the latch always hits zero and
                    // await cannot hang on a failed image.
                    latch.countDown();
                }
            });
        }

        try {
            latch.await();
        } catch (InterruptedException e) {
            FirebaseHelper.recordSoftError(e);
            throw new AssertionError(e);
        }

        // Records the failure count, which is 0 when all downloads succeed.
        log.setDebugCount(failedCount.get());

        if(failedCount.get()>0)
            log.info(failedCount + " images failed to download");
    }

    /**
     * The metadata names the remote backup file. Its JSON text is downloaded whole and parsed with
     * Backup.deserialize.
     */
    private Backup readBackupData(DriveBackupMetadata metadata) throws Exception {
        log.debug("getBackupData()");
        String filename = metadata.getFilename();

        if(filename == null)
            throw new Exception("Metadata error, filename is null");

        log.debug("filename " + filename);

        String json = driveService.downloadAsString(filename);
        log.debug("parse backup data");
        Backup backup = Backup.deserialize(json);
        log.debug("parsed");
        return backup;
    }

        @SneakyThrows
        private DriveBackupMetadata readRemoteMetadata() {
        String filename = "metadata.json";
        String json = null;
        try {
            json = driveService.downloadAsString(filename);
            new StringBuilder().append("Metadata ").append(json);

            log.debug("Metadata: " + json);

            DriveBackupMetadata metadata = DriveBackupMetadata.fromJson(json);
            log.debug("deserialized");
            return metadata;

        } catch (FileNotFoundException e) {
            // not found
            log.debug("No pre-existing metadata found");
            return null;

        } catch (Exception e) {
            throw e;
        }
     }

    private ArrayList<Image> getImagesToDownload() {
         ArrayList<Image> imagesToDownload = new ArrayList<>();
         // Scans every image row from the database and keeps those that isDownloadNeeded selects.
         for (Image image : Image.getAll(database,false)) {
             if(isDownloadNeeded(image))
                imagesToDownload.add(image);
         }
         return imagesToDownload;
     }

    private void restoreJournal(Backup backup) {
         JournalRestorer restorer = new JournalRestorer(context, database);
         // The restorer fills this list with conflicts. It is only logged here.
         ArrayList conflicts = new ArrayList<>();
         restorer.restoreBackup(backup, conflicts, true);

         log.debug("DataRestoreUtil " + conflicts);
     }

     /**
      * Returns the remote metadata, or null when Drive holds none. Images are checked even when
      * the backup was already handled, so files that failed in an earlier run are retried.
      */
     protected DriveBackupMetadata doRestore(SyncLogger log) throws Exception {
        log.debug("doRestore");

        DriveBackupMetadata metadata = readRemoteMetadata();

        if(metadata == null)
            return metadata; // nothing to do

        if(DriveSyncUtil.isHandled(context, database, metadata))
            log.debug("Remote file "+metadata.getFilename()+" already handled.");
        else{
            Backup backup = readBackupData(metadata);
            restoreJournal(backup);
            // Caches the backup only after restoreJournal returns. If the restore throws, the next
            // run treats the backup as unhandled and restores it again.
            DriveSyncUtil.writeBackupData(context, database, metadata, backup);
        }

        ArrayList<Image> imagesToDownload = getImagesToDownload();

        downloadImages(imagesToDownload,log);

        return metadata;
    }

}
