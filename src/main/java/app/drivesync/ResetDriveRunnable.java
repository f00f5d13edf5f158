/*
 * Runs as resetDrive's confirmed action. It shows a progress dialog with a single grey status
 * line, then schedules WipeDriveTask with that line and dialog. WipeDriveTask and its helpers
 * write progress into the status view and restore cancelling and the positive button when the wipe
 * finishes.
 */
package app.drivesync;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.theme2.ThemedDialogBuilder;
import app.tasks.TaskScheduler;

class ResetDriveRunnable implements Runnable {
    final DriveEncryptionDialogs owner;
    final Runnable onComplete;

    ResetDriveRunnable(DriveEncryptionDialogs driveEncryptionDialogs, Runnable onComplete) {
        this.owner = driveEncryptionDialogs;
        this.onComplete = onComplete;
    }

    @Override
    public void run() {
        AlertDialog.Builder builder = new ThemedDialogBuilder(this.owner.activity);
        builder.setTitle("Wiping remote data... you need to let this finish.");
        final TextView statusView = new TextView(this.owner.activity);
        statusView.setLayoutParams(
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                )
        );
        statusView.setText("Please wait...");
        statusView.setTextColor(Color.GRAY);
        LinearLayout layout = new LinearLayout(this.owner.activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(statusView);
        builder.setView(layout);
        final AlertDialog dialog = builder.show();
        // Cancelling is blocked so the dialog stays up while files are deleted; WipeDriveTask
        // turns it back on at the end.
        dialog.setCancelable(false);
        Button okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        okButton.setVisibility(View.GONE);
        // The wipe runs on a TaskScheduler thread, so this method returns at once on the UI
        // thread.
        TaskScheduler.getInstance().schedule(
                new WipeDriveTask(this, statusView, dialog));

    }
}
