/*
 * Drives journal import and export from a host activity: it opens system document pickers, asks
 * the user through dialogs, and hands the chosen URI and options to ImportExportIntentService as
 * intent extras. Export runs export, then showExportDialog, then createExportDocument, which saves
 * the ExportParams as JSON in settings before opening the create-document picker; onActivityResult
 * then routes to onExportPicked, which restores them and asks for confirmation before
 * startExportService. Import runs importFile, launchImportPicker and onImportPicked, which detects
 * the file format to decide whether to ask for a password. A LiveData state shared through the
 * application's ImportExportStateReceiver is copied into the state field, blocks new operations
 * while one runs, and fires the optional callback; the host must forward onActivityResult here.
 */
package fi.albedor.simplejournal.importexport;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.provider.OpenableColumns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;
import androidx.lifecycle.OnLifecycleEvent;

import backup3.BackupFormatDetector;
import app.billing.ProStatusManager;
import app.config.AppConfig;
import app.crypto2.ErrorHandler;
import app.crypto2.GsonFactory2;
import app.db.JournalDbHelper;
import fi.albedor.simplejournal.JournalApplication;
import fi.albedor.simplejournal.R;
import fi.albedor.simplejournal.db.model.Journal;
import fi.albedor.simplejournal.importexport.intent.ImportExportIntentService;
import fi.albedor.simplejournal.importexport.intent.ImportExportStateReceiver;
import app.keystore.ExportKeyDialog;
import app.log.FirebaseHelper;
import logging.AppLogger;
import com.google.gson.annotations.Expose;
import app.settings.AppSettings;
import app.theme2.ThemedDialogBuilder;
import app.ui.BaseActivity;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Registers itself as a lifecycle observer of the host in the constructor so that destroy runs on
 * ON_DESTROY.
 */
public class ImportExportHelper implements LifecycleObserver {

    private AppLogger log = new AppLogger("ImportExportHelper");
    private Activity activity;
    private Context appContext;
    private JournalDbHelper database;
    /**
     * Stays null until the receiver has a value; canStartOperation treats null like any non-zero
     * value and lets an operation start.
     */
    private Integer state = null;
    private ImportExportStateReceiver stateReceiver;
    /**
     * Run after every state change; setCallback replaces it, and null means nothing is run.
     */
    private Runnable callback = null;
    private final AppSettings settings;
    private final ErrorHandler notifier;

    /**
     * Copies the new value into state before running the callback, so a callback that calls
     * getState() sees the value that triggered it.
     */
    private Observer<Integer> stateObserver = new Observer<Integer>() {

        @Override
        public void onChanged(Integer integer) {
            log.logVerbose("import export state changed: "+integer);
            state = integer;
            if (callback != null) {
                callback.run();
            }
        }

    };

    /**
     * Options for one export, carried two ways: as a Parcelable extra to the service, and as JSON
     * kept in settings while the create-document picker is open.
     */
    public static class ExportParams implements Parcelable {
        @Expose
        private int mode;
        @Expose
        private ArrayList<String> journalUuids;
        @Expose
        @Deprecated
        private String password;
        @Expose
        private String filename;
        @Expose
        private boolean encryption;

        /**
         * Lets callers build params field by field; Gson can also use a no-argument constructor
         * when it deserializes.
         */
        public ExportParams() {

        }

        public static final Parcelable.Creator<ImportExportHelper.ExportParams> CREATOR = new Parcelable.Creator<ImportExportHelper.ExportParams>() {

            public ImportExportHelper.ExportParams createFromParcel(Parcel parcel) {
                return new ImportExportHelper.ExportParams(parcel);
            }

            public ImportExportHelper.ExportParams[] newArray(int size) {
                return new ImportExportHelper.ExportParams[size];
            }
        };

        /**
         * Must read the fields in exactly the order writeToParcel writes them, with encryption as
         * an int where 1 means true; changing one side alone shifts every later field.
         */
        public ExportParams(Parcel parcel) {
            mode = parcel.readInt();
            // A null list written by writeStringList comes back here as null, not as an empty
            // list.
            journalUuids = parcel.createStringArrayList();
            password = parcel.readString();
            filename = parcel.readString();
            encryption = parcel.readInt() == 1;
        }
        @Override
        public int describeContents() {
            return 0;
        }

        public boolean isEncryption() {
            return encryption;
        }

        public String getFilename() {
            return filename;
        }

        public ArrayList<String> getJournalUuids() {
            return journalUuids;
        }

        public int getMode() {
            return mode;
        }

        public String getPassword() {
            return password;
        }

        public void setEncryption(boolean encryption) {
            this.encryption = encryption;
        }

        public void setFilename(String filename) {
            this.filename = filename;
        }

        public void setJournalUuids(ArrayList<String> journalUuids) {
            this.journalUuids = journalUuids;
        }

        public void setMode(int mode) {
            this.mode = mode;
        }

        @Override
        public void writeToParcel(Parcel outParcel, int flags) {
            outParcel.writeInt(mode);
            outParcel.writeStringList(journalUuids);
            outParcel.writeString(password);
            outParcel.writeString(filename);
            outParcel.writeInt(encryption ? 1 : 0);
        }

        /**
         * Reads the encryption flag, so it must run after setEncryption; the name is
         * "journal_export_" plus a yyyyMMdd_HHmmss timestamp in the default time zone, ending in
         * ".encrypted" when encrypted and ".zip" otherwise.
         */
        public void generateFilename() {
            SimpleDateFormat dateParser = new SimpleDateFormat("yyyyMMdd_HHmmss");
            String baseStr = "journal_export_"+dateParser.format(new Date());

            String zipfile = baseStr+".zip";

            setFilename(encryption ? baseStr+".encrypted" : zipfile);
        }

        /**
         * Gson returns null when the string is null, and unknown JSON fields are ignored.
         */
        public static ExportParams fromJson(String stateExportParams) {
            return GsonFactory2.createGson().fromJson(stateExportParams, ExportParams.class);
        }

        public String toJson() {
            return GsonFactory2.createGson().toJson(this);
        }
    }

    /**
     * The host must also be a LifecycleOwner or the cast throws; it is registered as a lifecycle
     * observer before observeState subscribes to the shared state.
     */
    public ImportExportHelper(Activity hostActivity) {
        ((LifecycleOwner) hostActivity).getLifecycle().addObserver(this);
        activity = hostActivity;
        appContext = activity.getApplicationContext();
        database = BaseActivity.databaseHelperFrom(hostActivity);
        notifier = new ErrorHandler(hostActivity);
        settings = new AppSettings(hostActivity);
        observeState();
    }

    /**
     * Request code 275 is what onActivityResult matches to send the result to onImportPicked; one
     * file of any MIME type, and providers that are not local are allowed.
     */
    private void launchImportPicker() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, false);

        activity.startActivityForResult(intent, 275);
    }

    /**
     * A null data intent is handled as "nothing chosen"; otherwise the data URI is the single
     * picked document.
     */
    private void onImportPicked(int resultCode, Intent data) {
        if (data == null) {
            notifier.toast("No file selected");
            return;
        }

        // guaranteed to have only 1 item
        Uri uri = data.getData();

            try {
                ContentResolver contentResolver = activity.getContentResolver();
                String type = contentResolver.getType(uri);

                // Looks up the provider's display name, which the format detector and the dialog
                // title both use.
                Cursor returnCursor =
                        contentResolver.query(uri, null, null, null, null);
                int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
                returnCursor.moveToFirst();
                String filename = returnCursor.getString(nameIndex);
                Long size = returnCursor.getLong(sizeIndex);
                returnCursor.close();

                ParcelFileDescriptor pfd =
                        contentResolver.openFileDescriptor(uri, "r");
                FileDescriptor fd = pfd.getFileDescriptor();

                // Detection reads through the open descriptor, which is closed right after; a
                // failed close is only logged and the import goes on.
                int formatId = BackupFormatDetector.detectFormat(filename, fd);
                try {
                    pfd.close();
                } catch (IOException e) {
                    log.logError(e);
                }
                int status = formatId;
                boolean isEncrypted;
                boolean encryptedByExportKey = false;

                // the detected format decides whether a password has to be asked
                switch (status) {
                    // Codes 0 and 2 import without a password, 1 and 3 show a password field, and
                    // 4 only shows a toast about the export key; any other code ends the import
                    // with an error toast.
                    case 0:
                    case 2:
                        isEncrypted = false;
                        break;
                    case 1:
                    case 3:
                        isEncrypted = true;
                        break;
                    case 4:
                        encryptedByExportKey = true;
                        isEncrypted = false;
                        break;
                    default:
                        notifier.toast("Error reading file 0x" + status);
                        log.logError(new Exception("import file read error " + status));
                        return;
                }

                AlertDialog.Builder builder = new ThemedDialogBuilder(activity);
                builder.setTitle("Import " + filename + "?");
                if (encryptedByExportKey) {
                    notifier.toast("encrypted with export key");
                }
                AlertDialog dialog;
                if (isEncrypted) {
                    View v = LayoutInflater.from(activity).inflate(R.layout.dialog_password_input, null);
                    builder.setView(v);

                }
                // Placeholder listener; the real handler is attached to the button after show(),
                // so a tap does not close the dialog on its own and the handler closes it itself.
                builder.setPositiveButton("Import", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // No default action
                    }
                });
                builder.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                // getButton only returns the button once the dialog is shown, so the handler below
                // must be set after this call.
                dialog = builder.show();
                // Effectively-final copies that the anonymous listener can capture.
                boolean finalIsEncrypted = isEncrypted;
                final Uri finalUri = uri;

                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        String password = null;
                        if (finalIsEncrypted) {
                            // The field exists only when the password layout was inflated; an
                            // empty entry becomes null, so the service receives a null password
                            // rather than an empty string.
                            password = ((EditText)dialog.findViewById(R.id.edittext_input_password)).getText().toString();
                            if (password.isEmpty()) {
                                password = null;
                            }
                        }
                        startImportService(finalUri, password);
                        dialog.dismiss();
                    }
                });

            } catch (FileNotFoundException e) {
                log.logError(e);
                notifier.report(e);
                return;
            }
    }

    /**
     * Reads the LiveData value directly instead of relying on the observer having fired, and
     * updates the cached state as it does so.
     */
    private boolean canStartOperation() {
        state = stateReceiver.getState().getValue();

        // state 0 means an operation is still running
        if (state != null && state == 0) {
            Toast.makeText(activity, "Previous operation still in progress", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Operation type 1 marks an export (imports use 2); the params object travels whole as a
     * Parcelable extra alongside its password and the target URI.
     */
    private void startExportService(ExportParams params, Uri uri) {
        if (!isExternalStorageWritable()) {
            Toast.makeText(appContext, "External storage is not writable", Toast.LENGTH_SHORT).show();
            return;
        }

        String password = params.getPassword();
        Intent intent = new Intent(activity, ImportExportIntentService.class);
        intent.putExtra("operation_type", 1);
        intent.putExtra("password", password);
        intent.putExtra("uri", uri.toString());
        Boolean hasPro = ProStatusManager.getInstance().hasProAccess();
        // A null or false pro status sends UNSET_VALUE, so only confirmed pro access sends
        // VIEWER_DEFAULT.
        intent.putExtra("viewer", hasPro == null || !hasPro ? ImportExportIntentService.UNSET_VALUE : ImportExportIntentService.VIEWER_DEFAULT);
        intent.putExtra("exportParams", params);

        activity.startService(intent);
    }

    private void startImportService(Uri uri, String password) {
        Intent intent = new Intent(activity, ImportExportIntentService.class);
        intent.putExtra("operation_type", 2);
        intent.putExtra("uri", uri.toString());
        intent.putExtra("password", password);
        activity.startService(intent);
    }

    /**
     * Removing first means a repeated call does not register the same observer twice; the
     * observation is tied to the activity's lifecycle, and the current value is copied at once.
     */
    private void observeState() {

        stateReceiver = ((JournalApplication)activity.getApplication()).getImportExportReceiver();
        stateReceiver.getState().removeObserver(stateObserver);
        stateReceiver.getState().observe((LifecycleOwner)activity, stateObserver);
        state = stateReceiver.getState().getValue();
    }

    /* Checks if external storage is available for read and write */
    private boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Picks the MIME type from the generated name: names containing ".zip" get application/zip and
     * all others application/binary.
     */
    private void createExportDocument(ExportParams params) {
        params.generateFilename();
        String filename = params.getFilename();
        String mimeType = filename.indexOf(".zip") != -1 ? "application/zip" : "application/binary";

        Intent intent = new Intent(Intent. ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setTypeAndNormalize(mimeType);
        intent.putExtra(Intent.EXTRA_TITLE, filename);


        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);

        // Saved in settings so that onExportPicked can read the params back after the picker
        // returns, even if this helper instance has been recreated in the meantime; request code
        // 274 routes that result.
        String json = params.toJson();
        settings.setStateExportParams(json);
        activity.startActivityForResult(intent,274);
    }

    /**
     * Spinner position 0 means no encryption and 1 means export-key encryption; the positive
     * button checks pro access and that an export key is set up before it opens the target picker.
     */
    public void showExportDialog(ExportParams params) {

        AlertDialog.Builder builder = new ThemedDialogBuilder(activity);
        builder.setTitle("Export");
        View v = LayoutInflater.from(activity).inflate(R.layout.dialog_pre_export, null);
        builder.setView(v);

        boolean hasPro = ProStatusManager.getInstance().hasProAccess();

        TextView textview = (TextView)v.findViewById(R.id.export_dialog_text);
        if (AppConfig.debugMode) {
            textview.setVisibility(View.VISIBLE);
            textview.setText("If using manual exports for backup, make sure to store the file somewhere else than on your device.\n\nCheck out our other app, Simple Journal, if you desire something that can automatically do encrypted sync and backup to your Google Drive.");
        } else if (hasPro) {
            textview.setVisibility(View.VISIBLE);
            textview.setText("If using manual exports for backup, make sure to store the file somewhere else than on your device. If you use encryption, make sure you have stored the key somewhere safe & outside of your device.");
        } else {
            textview.setVisibility(View.VISIBLE);
            textview.setText("If using manual exports for backup, make sure to store the file somewhere else than on your device.");
        }

        List<String> list = new ArrayList<>();
        list.add("No encryption");
        // Non-pro users still see the encrypted option, marked as a pro feature; choosing it opens
        // the pro prompt.
        list.add("Encrypt using export key" + (hasPro ? "" :  " \uD83D\uDC51 pro feature"));

        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, R.layout.spinner_item, list);
        Spinner spinner = (Spinner) v.findViewById(R.id.export_pre_spinner_enc);
        spinner.setAdapter(adapter);
        if (AppConfig.debugMode) {
            spinner.setVisibility(View.GONE);
        }

        // The last stored position is restored only for pro users; an invalid stored index is
        // recorded as a soft error and the default stays selected.
        int selectedEncryption = settings.getStateExportEncryption();
        if (hasPro) {
            try {
                spinner.setSelection(selectedEncryption);
            } catch (Exception e) {
                FirebaseHelper.recordSoftError(e);
            }
        }

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setPositiveButton("Choose target", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // configured in code below
            }
        });
        AlertDialog dialog = builder.show();

        Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Object selected = spinner.getSelectedItem();
                int selectedPosition = spinner.getSelectedItemPosition();
                if (selectedPosition == 0) {
                    params.setEncryption(false);


                } else if (selectedPosition == 1) {
                    // Pro access is checked again at the moment of the tap; returning here leaves
                    // the dialog open.
                    if (ProStatusManager.getInstance().hasProAccess() == false) {
                        ProStatusManager.getInstance().requirePro(activity);
                        return;
                    }
                    ExportKeyDialog exportKeyDialog = new ExportKeyDialog(activity);
                    // Without a configured export key a hint is shown and the dialog stays open,
                    // so encryption cannot be chosen with no key.
                    if (!exportKeyDialog.isKeyConfigured()) {
                        new ErrorHandler(activity).toast("Use \"Manage export key\" to setup encryption");
                        return;
                    }
                    params.setEncryption(true);
                } else {
                    // The adapter holds only two items, so any other position means the list and
                    // this check have drifted apart.
                    throw new AssertionError("Unknown selection: "+selectedPosition);
                }
                // Saved only after a valid choice, so the next dialog opens on it.
                settings.setStateExportEncryption(selectedPosition);
                createExportDocument(params);

                dialog.dismiss();
            }
        });
    }

    /**
     * Does nothing when canStartOperation reports that an operation is running.
     */
    public void export(ExportParams params) {
        if (!canStartOperation()) return;
        showExportDialog(params);
    }

    public Integer getState() {
        return state;
    }

    public void importFile() {
        if (!canStartOperation()) return;

        launchImportPicker();
    }

    /**
     * The host must call this from its own onActivityResult; 274 belongs to export and 275 to
     * import.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 274) {
            onExportPicked(resultCode, data);
        }
        if (requestCode == 275) {
            onImportPicked(resultCode, data);
        }

    }

    /**
     * Null data means the picker was cancelled; the saved params stay in settings until a later
     * result reads and clears them.
     */
    private void onExportPicked(int resultCode, Intent data) {
        if (data == null) {
            notifier.toast("Cancelled");
            return;
        }
        final Uri uri = data.getData();
        AlertDialog.Builder builder = new ThemedDialogBuilder(activity);
        final ExportParams params = ExportParams.fromJson(settings.getStateExportParams());
        // Cleared at once so a later picker result cannot reuse these params.
        settings.setStateExportParams(null);

        String target = "all data";
        // Mode 1 lists the chosen journals by name: UUIDs of journals named "Work" and "Travel"
        // give the title "Export Work, Travel to chosen location?"; any other mode says "all
        // data".
        if (params.getMode() == 1) {
            target = "";
            for (String uid : params.getJournalUuids()) {
            if (target.length() > 0) target += ", ";
                target += Journal.getByUuid(database, uid).getName();
            }
        }

        builder.setTitle("Export "+target+" to chosen location?")
                .setMessage(params.isEncryption() ? "Encryption enabled. Make sure you have the export key stored somewhere safe, otherwise you will not be able to restore this backup." : "Encryption disabled")
                .setPositiveButton("Export", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        startExportService(params, uri);

                    }})

                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                })
                .show();
    }

    /**
     * Only one callback is kept; a new one replaces the old.
     */
    public void setCallback(Runnable r) {
        callback = r;
    }

    /**
     * Detaches the state observer and releases the OrmLite helper reference held for this
     * activity.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    private void destroy() {
        stateReceiver.getState().removeObserver(stateObserver);
        OpenHelperManager.releaseHelper();
    }
}
