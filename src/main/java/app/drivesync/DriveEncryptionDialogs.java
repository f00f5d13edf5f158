/*
 * Runs the Drive Sync encryption setup and maintenance dialogs for one Activity. setupEncryption
 * first reconciles, on a background thread, the local drive-backup key info with the entry
 * KeyringStore loads, which the code treats as the Drive copy. Back on the UI thread it then
 * reports encryption as already set up, asks for the existing passphrase, or offers to create a
 * new key. Store and key work runs through TaskScheduler, and results come back through
 * ThreadUtil.runOnUiThread. Reset and wipe actions go to ResetDriveRunnable and its helpers, which
 * read this object's activity and messenger fields.
 */
package app.drivesync;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import fi.albedor.simplejournal.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Date;

import app.config.AppConfig;
import app.crypto2.CustomNoteDialog;
import app.crypto2.DateFormatter;
import app.crypto2.ErrorHandler;
import app.crypto2.SpanUtil;
import app.crypto2.ThreadUtil;
import app.crypto2.ValueCallback;
import app.drive.SyncLogger;
import app.keyring.KeyringStore;
import app.keystore.DriveBackupStore;
import app.keystore.EncryptionKeyInfo;
import app.keystore.KeyDerivation;
import app.keystore.MasterKeyStore;
import app.remoteconfig.RemoteConfig;
import app.settings.AppSettings;
import app.settings.CustomTextDialog;
import app.tasks.TaskScheduler;
import app.theme2.DeviceUtils;
import app.theme2.ThemedDialogBuilder;
import logging.AppLogger;

public class DriveEncryptionDialogs {

    private AppLogger logger = new AppLogger(this);
    /**
     * Package-private so that ResetDriveRunnable and WipeDriveTask can build views and a
     * DriveStorage from it.
     */
    final Activity activity;
    /**
     * WipeDriveTask also uses this to report errors and to show the final toast.
     */
    final ErrorHandler messenger;
    private final AppSettings settings;
    /**
     * Holds the imported master key; it is cleared by resetLocalKey and by a failed
     * checkPassphrase.
     */
    private final MasterKeyStore keyStore;
    public DriveEncryptionDialogs(Activity currentActivity) {
        this.activity = currentActivity;
        this.messenger = new ErrorHandler(this.activity);
        this.settings = new AppSettings(this.activity);
        this.keyStore = new MasterKeyStore((this.activity));
    }

    /**
     * Appends a full-width button with left-aligned text and a black background to the vertical
     * layout; a tap runs onTap on the UI thread, where click listeners run.
     */
    private void addButton(LinearLayout layout, String label, Runnable onTap) {
        Button btn = new Button(activity);
        btn.setGravity((Gravity.LEFT | Gravity.CENTER_VERTICAL));
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        btn.setLayoutParams(params);

        btn.setText(label);
        btn.setBackgroundColor(Color.BLACK);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onTap.run();
            }
        });
        layout.addView(btn);
    }

    /**
     * Offers to create a new key, and the positive button decides the outcome. An empty passphrase
     * calls onDone at once and leaves encryption off. A non-empty one creates the key on a
     * TaskScheduler thread and calls onDone on the UI thread only if createBackupKey returns true,
     * so on failure onDone is not called.
     */
    private void showSetupDialog(final Runnable onDone) {
        KeyDerivation.generateRandomKeyString();
        AlertDialog.Builder builder = new ThemedDialogBuilder(activity);
        builder.setTitle("Encrypted Drive Sync");
        LayoutInflater inflater = LayoutInflater.from(activity);
        View dialogView = inflater.inflate(R.layout.dialog_drive_sync_encryption, null);
        builder.setView(dialogView);
        View dialogPasswordView = dialogView.findViewById(R.id.drive_encryption_password_layout);
        TextView instructions = dialogView.findViewById(R.id.textview_encryption_instructions);
        instructions.setVisibility(View.VISIBLE);
        instructions.setText(
                SpanUtil.bulletList(new String[]{
                        "Set a passphrase if you wish to enable encryption.",
                        "Make sure you remember it exactly, and consider if you need or want encryption in the first place. In fact, you will not remember it when the eventual day comes that you'll need it. Use a password manager."
                }, "\n\n")
        );

        final EditText passphraseInput = dialogView.findViewById(R.id.drive_encryption_password);
        passphraseInput.setHint("Passphrase");

        String positiveText = "Continue";
        // When crypto is limited the passphrase field is emptied and hidden, so the positive
        // button takes the empty-passphrase path and continues unencrypted.
        if (RemoteConfig.isCryptoLimited()) {
            instructions.setText(
                    "Encryption not available \uD83E\uDD37\u200D♂\uFE0F"
            );
            passphraseInput.setText("");
            dialogPasswordView.setVisibility(View.GONE);
            positiveText = "Continue unencrypted";
        }
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final String passphrase = passphraseInput.getText().toString();
                // Empty text means no encryption: nothing is created and setup finishes at once.
                if ("".equals(passphrase)) {
                    onDone.run();
                    return;
                }
                // Checked again at click time; this is reached only with a non-empty passphrase.
                if (RemoteConfig.isCryptoLimited()) {
                    messenger.toast("Encryption not available \uD83E\uDD37\u200D♂\uFE0F");
                    return;
                }
                messenger.toast("Creating keys...");
                // Key creation runs off the UI thread; createBackupKey reports its own errors
                // through the messenger.
                TaskScheduler.getInstance().schedule(
                        new TaskScheduler.Task2() {
                            @Override
                            public void run() {
                                if(createBackupKey(passphrase)) {
                                    ThreadUtil.runOnUiThread(onDone);
                                }
                            }
                        }
                );
            }
        });
        builder.show();

        // The status views exist once the layout is inflated, so the live hint can be wired after
        // show(). It runs once to set the first text, then again after every edit.
        final TextView statusView = dialogView.findViewById(R.id.drive_encryption_feedback);
        final Runnable updateStatus = new Runnable() {
            @Override
            public void run() {
                boolean empty = passphraseInput.getText().length() == 0;
                if(empty) {
                    statusView.setText("Empty passphrase, encryption will not be enabled.");
                } else {
                    statusView.setText("Passphrase set, encryption will be enabled.");
                }
            }
        };
        updateStatus.run();
        passphraseInput.addTextChangedListener(
                new TextWatcher() {
                    @Override
                    public void beforeTextChanged(
                            CharSequence charSequence,
                            int start, int before, int after) {
                    }
                    @Override
                    public void onTextChanged(
                            CharSequence charSequence,
                            int start, int before, int count) {
                        updateStatus.run();
                    }
                    @Override
                    public void afterTextChanged(Editable editable) {
                    }
                }
        );

    }

    /**
     * Asks for the passphrase of an existing key; the title shows the key info's modified_at date.
     * Next hands the text to PasswordConfirmListener, which checks it in the background. Either
     * button closes the dialog, as AlertDialog buttons do, so a wrong passphrase only yields a
     * toast and onDone does not run.
     */
    private void showPasswordDialog(final EncryptionKeyInfo keyInfo, final Runnable onDone) {
        // Key info is logged only when timing logging is on.
        if(AppConfig.timingLogEnabled) {
            logger.logVerbose("Existing keyinfo: " + keyInfo.toString());
        }
        AlertDialog.Builder builder = new ThemedDialogBuilder(activity);
        Date modified_at = keyInfo.modified_at;
        builder.setTitle("Enter the passphrase you used to set up Drive Sync on " + new DateFormatter(activity).formatDate(modified_at));
        LayoutInflater inflater = LayoutInflater.from(activity);
        View dialogView = inflater.inflate(R.layout.dialog_password_input, null);
        builder.setView(dialogView);
        TextView instructions = dialogView.findViewById(R.id.textview_password_instructions);
        instructions.setText("");
        instructions.setVisibility(View.GONE);
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setPositiveButton("Next", new PasswordConfirmListener(this, dialogView, keyInfo, onDone));
        builder.show();
    }

    /**
     * Creates a new keyring from the passphrase and records its key info under drive-backup, first
     * in the local DriveBackupStore, then in KeyringStore. It refuses when KeyringStore already
     * holds a drive-backup entry. Any exception is reported and yields false. If it happens after
     * the local save, the local entry stays written. Runs on a TaskScheduler thread.
     */
    private boolean createBackupKey(String passphrase) {
        DriveBackupStore backupAsker = new DriveBackupStore(activity);
        try {
            KeyringStore keyDeriv = new KeyringStore(activity);
            keyDeriv.load();
            if(null != keyDeriv.get("drive-backup")) {
                // Takes the same path as a store error: reported, and false returned.
                throw new Exception("Key already exists in drive, cannot overwrite");
            }
            EncryptionKeyInfo keyInfo = this.keyStore.createKeyring(passphrase);
            backupAsker.put("drive-backup", keyInfo);
            backupAsker.save();
            keyDeriv.put("drive-backup", keyInfo);
            keyDeriv.save();
        } catch (Exception e) {
            this.messenger.reportThrowable(e);
            return false;
        }
        this.messenger.toast("Done!");
        return true;
    }

    /**
     * Runs on a TaskScheduler thread and compares the local drive-backup entry with the one
     * KeyringStore loads. The local key is reset when KeyringStore has no entry, or when the local
     * entry's UUID is null or differs; a keyring entry without a UUID is only logged. Example:
     * local UUID A against keyring UUID B clears the local key, so setupEncryption then asks for
     * B's passphrase. If loading fails, the error is reported and callback never runs.
     */
    private void checkExistingKey(final ValueCallback<EncryptionKeyInfo>callback) {
        TaskScheduler.getInstance().schedule(
                new TaskScheduler.Task2() {
                    @Override
                    public void run() {
                        DriveBackupStore backupAsker = new DriveBackupStore(activity);
                        EncryptionKeyInfo localKeyInfo = backupAsker.get("drive-backup");
                        final KeyringStore keyDeriv;
                        try {
                            keyDeriv = new KeyringStore(activity);
                            keyDeriv.load();
                        } catch (Exception e) {
                            messenger.reportThrowable(e);
                            return;
                        }
                        final EncryptionKeyInfo keyInfo = keyDeriv.get("drive-backup");
                        if(keyInfo != null) {
                            // key exists in drive
                            if(keyInfo.getUuid() == null) {
                                // but its UUID is missing
                                logger.logVerbose("drive key uuid null");
                            } else if (localKeyInfo != null) {
                                // local key available, compare it with the one in drive
                                if(localKeyInfo.getUuid() == null) {
                                    logger.logVerbose("local key uuid null, reset local key");
                                    resetLocalKey();
                                } else if(!localKeyInfo.getUuid().equals(keyInfo.getUuid())) {
                                    logger.logVerbose("Key uuid mismatch, reset local key");
                                    resetLocalKey();
                                }
                            } else {
                                logger.logVerbose("local key missing, continue with setup");
                            }
                        } else {
                            logger.logVerbose("no drive key, reset local key");
                            // no key in drive
                            resetLocalKey();
                        }

                        // The keyring entry, possibly null, is delivered on the UI thread because
                        // setupEncryption's callback opens dialogs.
                        ThreadUtil.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onResult(keyInfo);
                            }
                        });
                    }
                }
        );
    }

    /**
     * Removes only the KeyringStore entry; load and save exceptions pass to the caller.
     */
    private void deleteBackupKey() throws Exception {
        KeyringStore keyDeriv = new KeyringStore(activity);
        keyDeriv.load();
        keyDeriv.remove("drive-backup");
        keyDeriv.save();
    }

    /**
     * Opens a CustomNoteDialog whose required text is RESET. Its positive action clears the local
     * key, then runs onReset when one is given.
     */
    private void confirmResetLocalKey(final Runnable onReset) {
        CustomNoteDialog dialog = new CustomNoteDialog(activity);
        dialog.setTitle("Reset local key");
        dialog.setNoteText(
                "This will remove the local drive encryption key. " +
                        "This will not affect data in Drive."
        );
        dialog.setRequiredText("RESET");
        dialog.setNegativeLabel("CANCEL");
        dialog.setPositiveLabel("RESET");
        dialog.setPositiveAction(new Runnable() {
            @Override
            public void run() {
                resetLocalKey();
                messenger.toast("Local key removed");
                if(onReset != null) {
                    onReset.run();
                }
            }
        });
        dialog.show();
    }

    /**
     * Called from PassphraseCheckTask off the UI thread. If the master key imports with this
     * passphrase, keyInfo is saved as the local drive-backup entry, so a later setupEncryption
     * reports encryption as set up. Any exception is treated as a wrong passphrase: its message is
     * toasted and the master key store is cleared before returning false.
     */
    final boolean checkPassphrase(String passphrase, EncryptionKeyInfo keyInfo) {
        try {
            this.keyStore.importMasterKey(keyInfo, passphrase);
            DriveBackupStore backupAsker = new DriveBackupStore(activity);
            backupAsker.put("drive-backup", keyInfo);
            backupAsker.save();
            this.messenger.toast("Passphrase ok!");
            return true;
        } catch (Exception e) {
            this.messenger.toast("Wrong passphrase? Try again. " + e.getMessage());
            this.keyStore.deleteMasterKey();
            return false;
        }
    }

    /**
     * Opens a confirmation whose required text is ERASE. Its positive action, ResetDriveRunnable,
     * shows the progress dialog and starts WipeDriveTask. After a completed wipe, WipeDriveTask
     * runs onComplete on the UI thread when it is non-null.
     */
    public void resetDrive(final Runnable onComplete) {
        CustomNoteDialog dialog = new CustomNoteDialog(activity);
        dialog.setTitle("Reset Drive");
        dialog.setNoteText("This will erase all existing backups in Drive, related metadata, and encryption keys. " +
                "You should disable Drive Sync first and make sure it is not currently running. BE CAREFUL.");
        dialog.setRequiredText("ERASE");
        dialog.setPositiveLabel("Erase");
        dialog.setNegativeLabel("Cancel");
        dialog.setPositiveAction(new ResetDriveRunnable(this , onComplete));
        dialog.show();
    }

    /**
     * Clears the local key first, then the KeyringStore entry. If the second step throws, the
     * local key is already gone and the error is reported. WipeDriveTask calls this before listing
     * files.
     */
    public void removeBackupKeys() {
        try {
            resetLocalKey();
            deleteBackupKey();
            this.messenger.toast("Backup keys removed");
        } catch (Exception e) {
            this.messenger.reportThrowable(e);
        }
    }

    /**
     * Drops the master key and the local drive-backup entry, leaving the KeyringStore entry in
     * place.
     */
    public void resetLocalKey() {
        this.keyStore.deleteMasterKey();
        DriveBackupStore backupAsker = new DriveBackupStore(this.activity);
        backupAsker.remove("drive-backup");
        backupAsker.save();
    }

    /**
     * After checkExistingKey finishes, the local entry is read again, so a reset made during the
     * check is seen. A local entry means setup is done and onDone runs. No local entry but a
     * keyring entry asks for the existing passphrase. Neither starts a new setup.
     */
    public void setupEncryption(final Runnable onDone) {
        this.messenger.toast("Checking for existing data");
        checkExistingKey(new ValueCallback<EncryptionKeyInfo>() {
            @Override
            public void onResult(final EncryptionKeyInfo keyInfo) {
                DriveBackupStore backupAsker = new DriveBackupStore(activity);
                EncryptionKeyInfo localKeyInfo = backupAsker.get("drive-backup");
                if(localKeyInfo != null) {
                    messenger.toast("Encryption already set up.");
                    onDone.run();
                } else if(localKeyInfo == null && keyInfo != null) {
                    showPasswordDialog(keyInfo, onDone);
                } else {
                    showSetupDialog(onDone);
                }
            }
        });
    }

    /**
     * Shows fixed instructions only; nothing is deleted from here.
     */
    public void showResetHelp() {
        CustomTextDialog dialog = new CustomTextDialog(this.activity);
        SpannableString message = SpanUtil.bulletList(
                new String[]{
                        "Do this if you want to remove " + AppConfig.appName + " data in Drive permanently, " +
                                "or if you wish to reset the encryption key. " +
                                "Make sure you have a full copy of your data, including all images downloaded, " +
                                "on your device before you proceed. Be careful and thoughtful, and if in doubt, do ask first.",
                        "Go to https://drive.google.com preferably on a desktop browser. Mobile Chrome works too if you request the desktop site.",
                        "Click on the cog/settings icon > Settings > Manage apps, scroll down to Simple Journal, click Options. " +
                                "Choose 'Disconnect from Drive' and delete data.",
                        "This will likely take a few minutes to have effect. Patience. " +
                                "If it does not seem to work, repeat the previous step a few times. \uD83E\uDD37\u200D♂\uFE0F",
                        "Sign out and sign in again in Simple Journal"


                },
                "\n\n"
        );
        dialog.setTitle("How to remove data in Drive");
        dialog.setMessage(message);
        dialog.setPositiveLabel("Close");
        dialog.show();
    }

    /**
     * Shows the newest Drive Sync log named in settings. The file is read on a TaskScheduler
     * thread, capped at 1024 lines, and the dialog is built back on the UI thread. Read errors are
     * reported and no dialog opens.
     */
    public void viewLog() {
        final String logFileName = this.settings.getStateDriveSyncLogfileNewest();
        if(logFileName == null) {
            this.messenger.toast("No log file found");
            return;
        }
        final File logFile = SyncLogger.cacheFile(this.activity, logFileName);
        // Above 1024*1024 = 1,048,576 bytes, a toast shows first because reading may take a
        // moment.
        if(logFile.length() > (1024*1024)) {
            this.messenger.toast("Loading...");
        }
        TaskScheduler.getInstance().schedule(
                new TaskScheduler.Task2() {
                    @Override
                    public void run() {
                        try {
                            BufferedReader br = new BufferedReader(new FileReader(logFile));
                            String line;
                            StringBuilder sb = new StringBuilder();
                            int maxLines = 1024;
                            int count = 0;
                            try {
                                while (true) {
                                    line = br.readLine();
                                    if(line == null) break;
                                    sb.append(line).append("\n");
                                    count++;
                                    // Example: a 3000-line file shows its first 1024 lines and
                                    // then the marker. A file of exactly 1024 lines also gets the
                                    // marker, because the cap is hit before the end is read.
                                    if(count == maxLines){
                                        sb.append("... ").append(maxLines).append(" lines reached.");
                                        break;
                                    }
                                }
                            } finally {
                                // Closed even when a read throws; the exception still reaches the
                                // outer catch.
                                br.close();
                            }
                            final String text = sb.toString();
                            ThreadUtil.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    CustomTextDialog dialog = new CustomTextDialog(activity);
                                    dialog.setTitle(logFileName);
                                    dialog.setMessage(text);
                                    dialog.setPositiveLabel("Close");
                                    dialog.setTextSizeMode(1);
                                    dialog.setLinksDisabled(true);
                                    dialog.show();
                                }
                            });
                        } catch (Exception e) {
                            messenger.reportThrowable(e);
                        }

                    }
                }
        );

    }

    /**
     * Lists management actions in a vertical layout inside the shown dialog. The key button is
     * chosen once, when the dialog opens: reset when a master key is stored, setup otherwise. Help
     * is always listed. The log viewer appears only with timing logging on.
     */
    public void showManageDialog() {
        AlertDialog.Builder builder = new ThemedDialogBuilder(new ContextThemeWrapper(activity, DeviceUtils.getThemeResId(activity)));
        builder.setTitle("Manage Drive Sync");
        builder.setPositiveButton("Close", null);
        LinearLayout layout = new LinearLayout (activity);
        layout.setPadding(10, 10, 10, 10);
        layout.setOrientation(LinearLayout.VERTICAL);
        builder.setView(layout);
        // Views added to the layout after show() still appear, since the dialog holds this layout.
        final AlertDialog dialog = builder.show();
        MasterKeyStore store = new MasterKeyStore(this.activity);
        if(store.hasMasterKey()) {
            addButton(layout, "Reset local key", new Runnable() {
                @Override
                public void run() {
                    confirmResetLocalKey(
                            new Runnable() {
                                @Override
                                public void run() {
                                    // After a confirmed reset the manage dialog closes, because
                                    // its key button was chosen for the old key state.
                                    dialog.dismiss();
                                }
                            }
                    );
                }
            });
        } else {
            addButton(layout, "Setup or restore encryption key", new Runnable() {
                @Override
                public void run() {
                    // nothing to continue with once setup is done
                    setupEncryption(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                }
            });
        }
        addButton(layout, "How to reset data in Drive", new Runnable() {
            @Override
            public void run() {
                showResetHelp();
            }
        });
        if(AppConfig.timingLogEnabled) {
            addButton(layout, "View log", new Runnable() {
                @Override
                public void run() {
                    viewLog();
                }
            });
        }

    }

}
