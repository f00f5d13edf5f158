/*
 * Wipes the backup area in Drive. It removes the backup keys, lists the files of the backup
 * DriveStorage, and deletes them in parallel, one DeleteBackupFileTask per file. A CountDownLatch
 * sized to the file count tracks completion and a synchronized set gathers failures; the delete
 * tasks share both. When every task has counted down, the final status and restored dialog
 * controls are posted to the UI thread, then onComplete runs there if given.
 */
package app.drivesync;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.api.services.drive.model.File;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.Executors;

import app.crypto2.ThreadUtil;
import app.drive.DriveStorage;
import app.tasks.TaskScheduler;

class WipeDriveTask extends TaskScheduler.Task2 {
final ResetDriveRunnable parent;
final TextView statusView;
final AlertDialog dialog;

WipeDriveTask(ResetDriveRunnable resetDriveRunnable, TextView statusView, AlertDialog dialog) {
    this.parent = resetDriveRunnable;
    this.statusView = statusView;
    this.dialog = dialog;
}

@Override
public void run() {
    // At most 20 deletes run at once; with 45 files, 25 wait in the queue until threads free up.
    final ExecutorService executor = Executors.newFixedThreadPool(20);
    try {
        ThreadUtil.runOnUiThread(new ShowListingStatusRunnable(this));
        // Key removal reports its own errors and does not stop the wipe.
        this.parent.owner.removeBackupKeys();
        final DriveStorage driveStorage =
                new DriveStorage(this.parent.owner.activity, "backup");
        List<com.google.api.services.drive.model.File> cloudFiles = driveStorage.listFiles();
        final Set<com.google.api.services.drive.model.File> failedFiles =
                Collections.synchronizedSet(new HashSet());
        // With no files the latch starts at zero, so await returns at once and the status reads
        // All done.
        final CountDownLatch latch = new CountDownLatch(cloudFiles.size());
        for (final com.google.api.services.drive.model.File cloudFile : cloudFiles) {
            executor.execute(new DeleteBackupFileTask(
                            this, driveStorage, cloudFile, failedFiles, latch));
        }
        latch.await();
        // Each delete posts its count after counting down: let those posts finish before the result.
        executor.shutdown();
        executor.awaitTermination(1, TimeUnit.MINUTES);
        // The dialog's views may only be changed on the UI thread.
        ThreadUtil.runOnUiThread(new Runnable() {
        @Override
        public void run() {
        if (failedFiles.size() > 0) {
            statusView.setText("Failed to remove " + failedFiles.size() + " files");
        } else {
            statusView.setText("All done");
        }
        dialog.setCancelable(true);
        Button okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        okButton.setVisibility(View.VISIBLE);
        }
        });
        this.parent.owner.messenger.toast("Backups in drive removed");
        if (this.parent.onComplete != null) {
            this.parent.owner.activity.runOnUiThread(this.parent.onComplete);
        }

    } catch (Exception e) {
        this.parent.owner.messenger.reportThrowable(e);
    }
    // Runs after both the normal path and the catch, so pool threads are stopped even when listing
    // or waiting throws.
    executor.shutdownNow();
}
}
