package fi.albedor.simplejournal.importexport.intent;

import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/**
 * Runs one started ImportExportIntentService intent the way its worker thread does: the service is
 * created and its onHandleIntent gets the intent, then it is destroyed.
 */
public class ServiceRun {
    public static void handle(Intent intent) {
        ServiceController<ImportExportIntentService> controller =
                Robolectric.buildService(ImportExportIntentService.class, intent).create();
        controller.get().onHandleIntent(intent);
        controller.destroy();
    }
}
