package app.sync;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.google.api.client.util.DateTime;
import com.google.api.services.drive.model.File;

import app.db.JournalDbHelper;
import app.drive.DriveStorage;
import app.drive.ImageNames;
import app.drive.SyncLogger;
import app.imagecache.ImageFiles;
import app.log.FirebaseHelper;
import app.settings.AppSettings;
import backup3.Backup;

import fi.albedor.simplejournal.db.model.Image;
import fi.albedor.simplejournal.online.drive.model.DriveBackupMetadata;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

public class DriveUploader {

    private Context context;
    private DriveStorage driveService;
    private SyncLogger log;
    private AppSettings preferences;
    private JournalDbHelper database;
    private ExecutorService executor;

    public DriveUploader(Context context, DriveStorage driveService,  JournalDbHelper database, SyncLogger log, ExecutorService executor) {
        this.context = context;
        this.driveService = driveService;
        this.database = database;
        this.log = log;
        this.preferences = new AppSettings(context);
        this.executor = executor;
    }

    /**
     * Indexes remote files by name. When several share a name, the one with the latest modified
     * time wins, and on equal times the one later in the list wins. E.g. times 100 and 200 under
     * one name keep the 200 file whatever the order.
     */
    private HashMap<String, com.google.api.services.drive.model.File> mapByName(List<com.google.api.services.drive.model.File> remoteFiles)
    {
        HashMap<String, com.google.api.services.drive.model.File> remoteMap = new HashMap<>();

        for(com.google.api.services.drive.model.File f: remoteFiles)
        {
            String key = f.getName();
            com.google.api.services.drive.model.File oldFile = remoteMap.get(key);

            if(oldFile != null) {
                DateTime oldFileDate = oldFile.getModifiedTime();
                DateTime thisFileDate = f.getModifiedTime();

                long oldFileTime = oldFileDate.getValue();
                long thisFileTime = thisFileDate.getValue();

                // Strictly greater, so an equal time falls through and replaces the earlier entry.
                if(oldFileTime > thisFileTime) // old file is newer
                    continue;

                log.debug(key + " already on map " + oldFileTime + " > " + thisFileTime + " = " +(oldFileTime>thisFileTime));
                log.debug("this "+f);
                log.debug("existing "+oldFile);
                log.debug("-> replaced");
            }
            remoteMap.put(key, f);
        }
        return remoteMap;
    }

    /**
     * Decides whether an image must be uploaded or re-uploaded. The checks run in this order:
     * deleted, no usable local file, absent on remote, checksum, sizes, encryption key.
     */
    private boolean needsUpload(Image image, com.google.api.services.drive.model.File existingFile)
    {
        if(image.getDeleted()) // safety
            return false;

        java.io.File localFile = ImageFiles.getImageFileFor(context,image);

        if(!localFile.exists()) {
            log.debug(image.getUuid() + " local file does not exist, can't upload");
            return false;
        }

        if(localFile.length()==0) {
            log.debug(image.getUuid() + " local file size is zero, can't upload");
            return false;
        }

        // Every check below requires a remote file.
        if(existingFile == null && localFile.exists()) // does not exist on remote, can upload
            return true;

        String remoteMd5 =  existingFile.getMd5Checksum();
        String refMd5 = driveService.getReferenceMd5(existingFile);

        // The stored reference MD5 describes the uploaded bytes, so a difference means the remote
        // copy is not the one that was recorded.
        if(!remoteMd5.equals(refMd5)) // link file md5 does not match md5 of uploaded file
        {
            log.debug(image.getUuid()+" remote md5 ("+remoteMd5+") does not match ref md5 ("+refMd5+") -> upload");
            return true;
        }

        long refSize = driveService.getReferenceSize(existingFile);
        long originalSize = driveService.getOriginalSize(existingFile);
        long driveFileSize = existingFile.getSize();
        long localFileSize = localFile.length();

        if(refSize != driveFileSize)
        {
            log.debug(image.getUuid()+ " remote ref size does not match remote size -> upload");
            return true;
        }

        // A recorded size of zero on remote, with a non-empty local file, means the remote copy
        // holds no image data.
        if((refSize == 0 || originalSize == 0) && localFileSize>0)
        {
            log.debug(image.getUuid()+ " remote ref or original size is zero, local filesize is more than zero -> upload");
            return true;
        }

        String remoteKeyUuid = driveService.getKeyUuid(existingFile);
        String localKeyUuid = driveService.getLocalKeyUuid();

        // These three key checks force a re-upload whenever the remote copy's key differs from the
        // one now held locally, including when only one side has a key.
        if(remoteKeyUuid == null && localKeyUuid!=null) {
            // old files uploaded without encryption (or key uuid missing)
            log.debug(image.getUuid() + " remote not encrypted (or key uuid missing), local key set -> re-upload");
            return true;
        }

        if(remoteKeyUuid != null && localKeyUuid==null) {
            // file was uploaded encrypted, local keyspec lacks key
            log.debug(image.getUuid() + " remote encrypted, no local key -> re-upload");
            return true;
        }

        if(remoteKeyUuid != null && localKeyUuid != null && !localKeyUuid.equals(remoteKeyUuid))
        {
            // encryption key does not match
            log.debug(image.getUuid() + " key mismatch -> re-upload");
            return true;
        }

        return false;
    }

    /**
     * Returns true when local data differs from the backup cached for existingMetadata. It also
     * returns true when no cached copy can be read, so a cache miss leads to a full data upload.
     */
    private boolean hasLocalChanges(DriveBackupMetadata existingMetadata, Backup backup)
    {
        if(existingMetadata == null)
        {
            log.debug("No existing metadata, should upload");
            return true;
        }

        Backup cachedRemoteBackup = DriveSyncUtil.readBackupData(context, database,existingMetadata);

        if(cachedRemoteBackup == null)
        {
            log.debug("Cached remote backup is null");
            return true;
        }

        log.debug("Compare items");
        Set<Object> changedItems = backup.findChanges(cachedRemoteBackup);
        new StringBuilder().append(changedItems.size()).append(" items changed locally compared to remote");
        return changedItems.size() > 0;
    }

    /**
     * Deletes only files last modified more than 30 days ago: 30 * 86,400,000 = 2,592,000,000 ms.
     * The 60L keeps the product in long arithmetic.
     */
    private void deleteOldFiles(ArrayList<com.google.api.services.drive.model.File> obsoleteFiles) throws IOException {
        long deleteAfterMillis = 30 * 24 * 60 * 60L * 1000;
        for (com.google.api.services.drive.model.File obsoleteFile : obsoleteFiles) {
            DateTime lastModifiedDate = obsoleteFile.getModifiedTime();
            Date now = new Date();
            // Uses the modified time from the listing taken at the start of doBackup.
            long modifiedAgoMilliseconds = now.getTime() - lastModifiedDate.getValue();

            if (modifiedAgoMilliseconds > deleteAfterMillis) {
                log.debug("Delete existing file " + obsoleteFile.getName() + " size " + obsoleteFile.getSize());
                driveService.deleteFile(obsoleteFile);
            }
        }
    }

    private List<com.google.api.services.drive.model.File> listDriveFiles() throws IOException {
        log.infoToUser("Getting a list of files in Drive");

        List<com.google.api.services.drive.model.File> result = driveService.listFiles();
        log.debug("Found " + result.size() + " files");
        return result;
    }

    /**
     * totalSize sums the sizes reported by Drive.
     */
    private void logFileList(List<com.google.api.services.drive.model.File> files, boolean includeList)
    {
        List<String> lines = new ArrayList<>();
        long totalSize = 0;

        for (com.google.api.services.drive.model.File f : files) {
            String name = f.getName();
            long size = f.getSize();
            totalSize += size;
            DateTime modifiedTime = f.getModifiedTime();
            lines.add("    "+name+" ("+size+" bytes)");
        }

        if(includeList) {
            String s = TextUtils.join("\n", lines);
            log.debug(s);
        }

        log.debug("Total " + files.size() + " files, " + totalSize + " bytes");
    }

    private void logUploadResult(com.google.api.services.drive.model.File uploaded)
    {
        String uploadedSize = (String) uploaded.getProperties().get("reference_size");
        String originalSize = (String) uploaded.getProperties().get("original_size");
        String encrypted =  "encrypted:" + (String) uploaded.getProperties().get("encrypted");
        String compressed =  "compressed:" + (String) uploaded.getProperties().get("compressed");

        log.debug("Uploaded " + uploaded.getName() +
                " uploadedSize:" + uploadedSize +
                " originalSize:"+originalSize+
                " " + encrypted +
                " " + compressed);

        log.debug("drive size: " + uploaded.getSize());
    }

    /**
     * Sorts each image in the backup into upload, deleted or keep. Only images needing neither
     * upload nor removal add their remote file to keepFiles. Every other listed file becomes a
     * candidate for deleteOldFiles.
     */
    private ArrayList<Image> getImagesToUpload(Backup backup, HashMap<String, com.google.api.services.drive.model.File> remoteMap, HashSet<com.google.api.services.drive.model.File> keepFiles) {
        List<Image> allImages = backup.getData().getImages();

        ArrayList<Image> imagesToUpload = new ArrayList<>();
        ArrayList<Image> imagesToRemove = new ArrayList<>();

        for(Image i: allImages) {
            com.google.api.services.drive.model.File existingFile = remoteMap.get(ImageNames.imageKey(i));

            if (needsUpload(i, existingFile)) {
                if(existingFile != null)
                {
                    log.debug("Image "+i.getUuid()+" needs to be re-uploaded, existingFile: "+existingFile);

                    java.io.File localFile = ImageFiles.getImageFileFor(context, i);
                    log.debug("localFile exists:"+localFile.exists()+" length:"+localFile.length()+" lastModified:"+localFile.lastModified());
                }
                imagesToUpload.add(i);
            }
            else if(i.getDeleted()) // does not need upload, still as deleted
            {
                if(existingFile != null)
                {
                    log.debug("Image "+i.getUuid() + " marked as deleted but found on remote, should be removed");
                    imagesToRemove.add(i);
                }
            }
            else
                keepFiles.add(existingFile);
        }

        log.debug(imagesToUpload.size() + " images to be uploaded, "+imagesToRemove.size()+" to be removed");

        return imagesToUpload;
    }

    /**
     * Membership is by the File objects from the same listing that went into keepFiles.
     */
    private ArrayList<com.google.api.services.drive.model.File> getObsoleteFiles(List<com.google.api.services.drive.model.File> files, HashSet<com.google.api.services.drive.model.File> keepFiles) {
        ArrayList<com.google.api.services.drive.model.File> obsoleteFiles = new ArrayList<>();

        for (com.google.api.services.drive.model.File f : files) {
            if(!keepFiles.contains(f))
                obsoleteFiles.add(f);
        }

        return obsoleteFiles;
    }

    /**
     * Uploads the backup as data_<guid>_<yyyyMMdd_HHmmss>.json, then overwrites metadata.json to
     * point at it. The timestamp uses local time at one-second resolution.
     */
    private DriveBackupMetadata createBackupMetadata(Backup backup) throws IOException {
        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String guid = preferences.getGuid();
        String fileName = "data_" + guid + "_" + timestamp + ".json";

        DriveBackupMetadata metadata = new DriveBackupMetadata();
        metadata.setFilename(fileName);
        metadata.setGuid(guid);
        String deviceDescription = Build.MANUFACTURER + " " + Build.MODEL;
        metadata.setDeviceDescription(deviceDescription);
        metadata.setEntryCount(backup.getData().getEntries().size());
        metadata.setJournalCount(backup.getData().getJournals().size());
        metadata.setImageCount(backup.getData().getImages().size());

        log.debug("Generate backup data");
        String data = backup.serialize();
        String metadataString = metadata.toJson();

        // upload the data file
        log.debug("Upload backup data");
        String contentType = "text/json";

        // The data file goes up first. If that upload throws, metadata.json is not replaced and
        // still names the previous data file.
        com.google.api.services.drive.model.File uploadedDataFile = driveService.uploadStringWithProperties(data, fileName, contentType, null);

        logUploadResult(uploadedDataFile);

        // upload the metadata file with a conventionally named filename
        log.debug("Upload metadata");

        com.google.api.services.drive.model.File uploadedMetadataFile = driveService.uploadStringWithProperties(metadataString, "metadata.json", contentType, null);

        logUploadResult(uploadedMetadataFile);

        log.debug("Metadata json: " + metadataString);

        return metadata;
    }

    /**
     * needsUpload checked this earlier, but the file may change before the task runs on the
     * executor.
     */
    private void uploadImage(Image image) throws IOException {
        String key = ImageNames.imageKey(image);
        java.io.File localFile = ImageFiles.getImageFileFor(context,image);

        if(localFile == null || !localFile.exists() || localFile.length() == 0)
            throw new Error("Failsafe: Do not upload non-existent or empty files");

        com.google.api.services.drive.model.File uploadedImageFile = driveService.uploadFile(localFile, key, "image/image");
        logUploadResult(uploadedImageFile);
    }

    // returns number of successfully uploaded files
    private int uploadImages(ArrayList<Image> imagesToUpload, HashMap<String, com.google.api.services.drive.model.File> remoteMap, HashSet<com.google.api.services.drive.model.File> filesToKeep) {
        final int total = imagesToUpload.size();
        final AtomicInteger counter = new AtomicInteger();
        counter.set(0);

        final AtomicInteger failedCount = new AtomicInteger();
        failedCount.set(0);

        final AtomicInteger uploadedCount = new AtomicInteger();
        uploadedCount.set(0);

        // One count per image, so with an empty list await() returns at once.
        final CountDownLatch latch = new CountDownLatch(total);

        for(final Image i : imagesToUpload)
        {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    log.debug("Uploading image "+i.getUuid());

                    int leftGoal = (total- counter.get());
                    log.infoToUser("Uploading images, "+leftGoal+" left");

                    try {
                        // After a stop request, tasks not yet started fail here and are handled
                        // like any other failure.
                        SyncStopFlag.throwIfStopped();
                        uploadImage(i);
                        uploadedCount.incrementAndGet();
                    } catch(Exception | Error e)
                    {
                        synchronized (log) {
                            log.debug("Failed to upload image " + i.getUuid());
                            log.logException(e);
                        }
                        failedCount.incrementAndGet();

                        // if upload fails, use the existing file, no need to delete it

                        synchronized (filesToKeep) {
                            // keepFiles is a plain HashSet shared by all tasks, hence the lock.
                            String key = ImageNames.imageKey(i);
                            com.google.api.services.drive.model.File existing = remoteMap.get(key);

                            if(existing != null) {
                                log.debug("Upload failed and existing remote file found -> keep remote");
                                filesToKeep.add(existing);
                            }
                        }
                    }
                    finally
                    {
                        counter.getAndIncrement();
                    }
                    // Counted down outside the try, so a failed task still releases the latch.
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

        log.setErrorCount(failedCount.get());

        if(failedCount.get()>0)
            log.info(failedCount + " images failed to upload");

        return uploadedCount.get();
    }

    /**
     * Order matters. The data file and its cache are written first, then images are uploaded, and
     * only afterward are obsolete files computed. This lets a failed upload add its existing
     * remote file to keepFiles before anything is deleted. Returns null when there were no local
     * changes.
     */
    protected DriveBackupMetadata doBackup(SyncLogger log, DriveBackupMetadata existingMetadata) throws IOException {
        List<com.google.api.services.drive.model.File> files = listDriveFiles();
        boolean includeLog = false;
        logFileList(files, includeLog);

        HashMap<String, com.google.api.services.drive.model.File> remoteMap = mapByName(files);
        HashSet<com.google.api.services.drive.model.File> keepFiles = new HashSet<>();

        Backup backup = Backup.fromDatabase(database, true);

        boolean hasLocalChanges = hasLocalChanges(existingMetadata, backup);
        DriveBackupMetadata metadata = null;

        if(!hasLocalChanges){
            log.debug("No new data locally, nothing to push");
            // Nothing new is uploaded, so the current metadata and its data file must stay.
            keepFiles.add(remoteMap.get("metadata.json"));
            if (existingMetadata != null) keepFiles.add(remoteMap.get(existingMetadata.getFilename()));
        }
        else {
            metadata = createBackupMetadata(backup);
            // Caching what was just uploaded makes it the comparison base for the next
            // hasLocalChanges.
            DriveSyncUtil.writeBackupData(context, database, metadata, backup);
        }

        ArrayList<Image> imagesToUpload = getImagesToUpload(backup, remoteMap, keepFiles);

        int uploaded = uploadImages(imagesToUpload, remoteMap, keepFiles);
        log.setInfoCount(uploaded);

        ArrayList<com.google.api.services.drive.model.File> obsoleteFiles = getObsoleteFiles(files, keepFiles);

        log.debug("Obsolete files:");
        logFileList(obsoleteFiles, false);

        deleteOldFiles(obsoleteFiles);

        return metadata;
    }
}
