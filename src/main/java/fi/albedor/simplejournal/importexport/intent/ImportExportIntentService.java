/*
 * Runs one import or export of journal data per incoming intent on the service's background
 * thread. It reads the file URI, password, operation type, viewer and export parameters from the
 * intent's extras. onCreate acquires the shared ORMLite database helper that doExport and doImport
 * use, and onDestroy releases it. Each run reports its state through reportStatus, which updates
 * the notification and sends a local broadcast: started first, then finished with a message, or
 * error with the exception text. Export progress from the exporter's listener goes to the
 * notification only and is never broadcast.
 */
package fi.albedor.simplejournal.importexport.intent;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import app.db.JournalDbHelper;
import app.log.FirebaseHelper;
import app.notification.ImportExportNotification;
import app.settings.AppSettings;

import backup.BackupExporter;

import backup3.Backup;

import fi.albedor.simplejournal.db.model.Image;

import importer.DataImporter;

import logging.AppLogger;

import fi.albedor.simplejournal.importexport.ImportExportHelper;

import java.util.ArrayList;
import java.util.List;

public class ImportExportIntentService extends IntentService {

    public static int UNSET_VALUE = -1;
    /**
     * A viewer equal to this makes doExport pass true as the exporter's last argument; any other
     * value, including a missing extra read as -1, passes false.
     */
    public static int VIEWER_DEFAULT = 1;

    private AppLogger errorLogger = new AppLogger(this);
    private Context context;
    private ImportExportNotification progressReporter;
    private JournalDbHelper databaseHelper;


    public ImportExportIntentService() {
        super("ImportExportIntentService");
    }

    // Broadcasts only when the state differs from the last one sent
    private void broadcastStatus(int status, Integer type, String message, Integer progressMax, Integer progressValue) {
        // Only the state is compared, so a repeated state is dropped even if its type, message or
        // progress changed; the null start lets the first call through.
        if (lastState == null || status != lastState) {
            lastState = status;
            Intent intent = new Intent("fi.albedor.simplejournal.BROADCAST_IMPORT_EXPORT_STATUS")
                    .putExtra("status_type", type)
                    .putExtra("status_state", status)
                    .putExtra("status_message", message)
                    .putExtra("status_progress_max", progressMax)
                    .putExtra("status_progress_current", progressValue);
            // ImportExportStateReceiver reads these same extra keys, so renaming one here breaks
            // that receiver.
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    private String doExport(Uri outFileUri, String password, int viewer, ImportExportHelper.ExportParams exportParams) throws Exception {
        Log.d("MAETAG", "doExport! " + outFileUri);

        BackupExporter exporter = new BackupExporter(context, databaseHelper, exportParams,
            new BackupExporter.ProgressListener() {
                @Override
                public void onProgress(String message, Integer maxValue, Integer currentValue) {
                    onExportProgress(message, maxValue, currentValue);
                }
            });
        Backup backup = null;

        // Mode 0 exports everything, mode 1 only the selected journals
        if (exportParams.getMode() == 0) {
            backup = Backup.fromDatabase(databaseHelper, false);
        } else if (exportParams.getMode() == 1) {
            backup = Backup.fromJournals(databaseHelper, exportParams);
        } else {
            throw new Exception("Unknown mode " + exportParams.getMode());
        }

        if (backup == null) {
            throw new Exception("backup is null");
        }

        String message = null;
        // The returned list names the images that failed, and an empty list counts as full
        // success.
        List<Image> failedImages = exporter.export(outFileUri, backup, password, true, viewer == VIEWER_DEFAULT);
        if (failedImages.size() > 0) {
            // Worked: one failure gives "1 image failed" and three give "3 images failed"; with no
            // failures the message stays null.
            message = failedImages.size() + " image" + (failedImages.size() > 1 ? "s" : "") + " failed";
        }
        Log.d("MAETAG" , "Message: " + message);

        // Only a run with no failed images marks the export as successful in settings. Otherwise
        // the failure count is logged as an error, but the method still returns normally, so the
        // run is reported as finished rather than as an error.
        if (failedImages.size() == 0) {
            AppSettings settings = new AppSettings(context);
            settings.markExportSuccess();
        } else {
            errorLogger.logError(new Exception("Export failed, failedImages count " + failedImages.size()));
        }

        return message;
    }

    private String doImport(Uri inFileUri, String password) throws Exception {
        Log.d("MAETAG", "doImport " + inFileUri);
        // The list is created outside the try so that lines the importer added before failing are
        // kept and joined into the exception text below.
        List<String> messages = new ArrayList<>();
        try {
            DataImporter importer = new DataImporter(context, databaseHelper);
            importer.importFile(inFileUri, password, messages);
            return TextUtils.join("\n", messages);
        } catch (Exception e) {
            messages.add("Import failed: " + e.getMessage());
            // This message, the importer's lines joined by newlines and ending with the failure
            // line, becomes the error message that onHandleIntent broadcasts.
            throw new Exception(TextUtils.join("\n", messages));
        }
    }

    /**
     * Used only to label soft-error reports; 1 and 2 match the operation types handled in
     * onHandleIntent.
     */
    private String typeName(Integer type) {
        if (type == null) {
            return "null";
        }
        if (type == 1) {
            return "export";
        }
        if (type == 2) {
            return "import";
        }
        return "unknown type (" + type + ")";
    }

    /**
     * Shared across calls on this instance, it holds the last state that was broadcast.
     */
    Integer lastState = null;

    private void reportStatus(int state, Integer type, String message, Integer progressMax, Integer progressValue) {
        this.progressReporter.setState(state, message, progressMax, progressValue);
        broadcastStatus(state, type, message, progressMax, progressValue);
    }

    private void onExportProgress(String message, Integer maxValue, Integer currentValue) {
        progressReporter.setProgress(message, maxValue, currentValue);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        // ORMLite's OpenHelperManager counts the helper's users, so this getHelper is paired with
        // the releaseHelper in onDestroy.
        databaseHelper = OpenHelperManager.getHelper(this, JournalDbHelper.class);
    }

    @Override
    public void onDestroy() {
        OpenHelperManager.releaseHelper();
        databaseHelper = null;
        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {

        Log.d("MAETAG", "onHandleIntent " + intent);
        String password = intent.getStringExtra("password");
        // Missing extras read as -1: a type of -1 falls into the unknown-type branch below, and a
        // viewer of -1 means a non-default viewer.
        Integer type = intent.getIntExtra("operation_type", -1);
        Integer viewer = intent.getIntExtra("viewer", -1);
        ImportExportHelper.ExportParams exportParams = intent.getParcelableExtra("exportParams");

        String urlStr = intent.getStringExtra("uri");
        Log.d("MAETAG", "uriString " + urlStr);

        Uri fileUri = Uri.parse(urlStr);
        Log.d("MAETAG", "URI " + fileUri);

        // A new notification is made for each intent, and it must exist before the first
        // reportStatus because reportStatus writes to it.
        this.progressReporter = new ImportExportNotification(this, type);

        // States: 0 started, 1 finished, 2 error; types: 1 export, 2 import
        reportStatus(0, type, null, null, null);
        try {
            String message = "";
            if (type == 1) {
                message = doExport(fileUri, password, viewer, exportParams);
            } else if (type == 2) {
                message = doImport(fileUri, password);
            } else {
                throw new AssertionError("Unknown type " + type);
            }
            // A finished run reports progress 100 of 100 so the notification shows completion; the
            // message may be null or an import summary.
            reportStatus(1, type, message, 100, 100);
        } catch (Exception e) {
            String logMessage = typeName(type);
            FirebaseHelper.recordSoftError(new Exception(logMessage + " op failed", e));
            // The exception's own message, not the logged label, goes to the notification and the
            // broadcast.
            reportStatus(2, type, e.getMessage(), null, null);
        }
    }


}
