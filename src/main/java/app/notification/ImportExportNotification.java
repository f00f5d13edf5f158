/*
 * Shows and updates one system notification for a running import or export, keyed by a type code
 * where 1 means export and 2 means import. The constructor registers the channel on Android 8+ and
 * posts a first "running" notification at once. Later calls to setProgress or setState store text,
 * max and progress in fields, and updateNotification rebuilds the notification from those fields
 * and posts it again under the same id, so each post replaces the previous one. Success is final:
 * once state 1 is set, both update methods return without doing anything.
 */
package app.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import fi.albedor.simplejournal.R;

public class ImportExportNotification {
    private static final int TYPE_EXPORT = 1;
    private static final int TYPE_IMPORT = 2;
    private static final int STATE_RUNNING = 0;
    private static final int STATE_SUCCESS = 1;
    private static final int STATE_ERROR = 2;

    private NotificationManager manager;
    private Integer type;
    private Notification.Builder builder;
    /**
     * State codes accepted by setState: 0 running, 1 success, 2 error. Any other value matches no
     * title branch, so the previous title stays.
     */
    private int state = STATE_RUNNING;
    private String text;
    private Integer max;
    private Integer progress;
    private Notification notification;
    /**
     * Last percentage that was posted; null until the first setProgress, so the first call always
     * posts.
     */
    private Integer lastPercent = null;
    private Context context;

    public ImportExportNotification(Context context, Integer type) {
        this.context = context;
        this.type = type;
        this.manager = (NotificationManager) context.getSystemService( Context.NOTIFICATION_SERVICE );
        // The channel is created before initBuilder posts the first notification, because on
        // Android 8+ posting needs the channel to exist already.
        createChannel();
        initBuilder();
    }

    private void initBuilder() {
        builder = new Notification.Builder(context.getApplicationContext());
        builder.setSmallIcon(R.drawable.ic_notification_icon);
        builder.setOnlyAlertOnce(true);
        updateNotification();
    }

    private void createChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            CharSequence name = "Import/Export";
            String description = "Import and export notifications";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // Must stay equal to the id passed to setChannelId in updateNotification.
            String channelId = "import_export_channel_2";
            NotificationChannel mChannel = new NotificationChannel(channelId, name, importance);
            mChannel.setDescription(description);
            // Register the channel with the system.
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(mChannel);
        }
    }

    /**
     * Export and import use different ids (100 and 101), so both can be on screen at once while
     * repeated updates of one type replace each other.
     */
    private int notificationId() {
        if (type == TYPE_EXPORT) return 100;
        else if (type == TYPE_IMPORT) return 101;
        else throw new AssertionError("Unknown type");
    }

    private void updateNotification() {
        if (state == STATE_RUNNING) {
            // Ongoing while running, so the user cannot swipe it away. Alerting only once stops
            // each progress update from sounding again.
            builder.setOngoing(true);
            builder.setContentTitle(type == TYPE_EXPORT ? "Exporting data" : "Importing data");
            builder.setOnlyAlertOnce(true);
        }
        else if (state == STATE_SUCCESS) {
            builder.setOngoing(false);
            builder.setContentTitle(type == TYPE_EXPORT ? "Export done" : "Import done");
            // The final notification may alert again, so the user notices that the job has ended.
            builder.setOnlyAlertOnce(false);
        }
        else if (state == STATE_ERROR) {
            builder.setOngoing(false);
            builder.setContentTitle(type == TYPE_EXPORT ? "Export failed" : "Import failed");
            builder.setOnlyAlertOnce(false);
        }

        // The bar shows only while running and when a max is known. In every other case it is
        // cleared with (0, 0).
        if (max != null && state == STATE_RUNNING) {
            builder.setProgress(max, progress, false);
        }
        else {
            builder.setProgress(0, 0, false);
        }
        builder.setContentText(text);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setStyle(new Notification.BigTextStyle().bigText(text));
            builder.setChannelId("import_export_channel_2");
        }

        notification = builder.build();
        manager.notify(notificationId(), notification);
    }

    public void setProgress(String text, Integer max, Integer progress) {
        if (state == STATE_SUCCESS) return;
        this.text = text;
        this.max = max;
        this.progress = progress;

        // Only refresh the notification when the rounded percentage changes
        int percent = (int) Math.round((progress * 100.0) / max);
        if (lastPercent == null || percent != lastPercent) {
            updateNotification();
            lastPercent = percent;
        }
    }

    public void setState(int state, String text, Integer max, Integer progress) {
        // A success state cannot be overwritten, but an error state can be replaced by a later
        // call.
        if (this.state == STATE_SUCCESS) return;
        this.state = state;
        this.text = text;
        this.max = max;
        this.progress = progress;
        updateNotification();
    }
}
