/*
 * Deletes one Drive file for WipeDriveTask on an executor thread. It reports the result through
 * state shared with the other delete tasks: a failure set and a CountDownLatch.
 */
package app.drivesync;

import com.google.api.services.drive.model.File;

import java.util.Set;
import java.util.concurrent.CountDownLatch;

import app.crypto2.ThreadUtil;
import app.drive.DriveStorage;

class DeleteBackupFileTask implements Runnable {
final WipeDriveTask wipeTask;
final DriveStorage storage;
final com.google.api.services.drive.model.File file;
final Set<com.google.api.services.drive.model.File> failedFiles;
final CountDownLatch latch;

DeleteBackupFileTask(
            WipeDriveTask wipeTask,
            DriveStorage driveStorage,
            com.google.api.services.drive.model.File cloudFile,
            Set<com.google.api.services.drive.model.File> failedFiles,
            CountDownLatch latch
        ) {
    this.wipeTask = wipeTask;
    this.storage = driveStorage;
    this.file = cloudFile;
    this.failedFiles = failedFiles;
    this.latch = latch;
}

@Override
public void run() {
    try {
        this.storage.deleteFile(this.file);
    } catch (Exception e) {
        this.failedFiles.add(this.file);
    } finally {
        // Counted down in finally so that every task counts, failed or not, and WipeDriveTask's
        // await can return. This happens before the UI post, so the count the update shows already
        // excludes this file.
        this.latch.countDown();
        ThreadUtil.runOnUiThread(new UpdateDeleteCountRunnable(this));
    }
}
}
