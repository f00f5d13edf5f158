/*
 * Posted to the UI thread by WipeDriveTask to show that the Drive file listing is under way.
 */
package app.drivesync;

class ShowListingStatusRunnable implements Runnable {
    final WipeDriveTask task;
    ShowListingStatusRunnable(WipeDriveTask task) {
        this.task = task;
    }
    @Override
    public void run() {
        this.task.statusView.setText("Getting list of files in Drive, please wait");
    }
}
