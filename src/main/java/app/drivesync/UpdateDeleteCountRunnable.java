/*
 * Shows, on the UI thread, how many deletes the latch still waits for when this runs, such as "3
 * files left to delete". It does nothing once the wipe dialog has closed.
 */
package app.drivesync;

class UpdateDeleteCountRunnable implements Runnable {
    final DeleteBackupFileTask task;
    UpdateDeleteCountRunnable(DeleteBackupFileTask task) {
        this.task = task;
    }
    @Override
    public void run() {
        if(!this.task.wipeTask.dialog.isShowing()) {
            return;
        }
        this.task.wipeTask.statusView.setText(this.task.latch.getCount() + " files left to delete");
    }
}
