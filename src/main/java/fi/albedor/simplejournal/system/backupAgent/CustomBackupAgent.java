/*
 * Backup agent that makes full backups depend on an app setting. onFullBackup reads AppSettings on
 * each call and hands off to the default BackupAgent full backup only when backup is allowed.
 * Key/value onBackup and the int-version onRestore are empty, and the other callbacks pass
 * straight to the superclass.
 */
package fi.albedor.simplejournal.system.backupAgent;

import android.app.backup.BackupAgent;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.FullBackupDataOutput;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;

import app.settings.AppSettings;

public class CustomBackupAgent extends BackupAgent {

    /**
     * Writes no key/value records, so app data can only leave the device through onFullBackup.
     */
    @Override
    public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState){
    }

    @Override
    public void onCreate () {
        super.onCreate();
    }

    @Override
    public void onDestroy () {
        super.onDestroy();
    }

    @Override
    public void onFullBackup (FullBackupDataOutput data) throws IOException {
        // A fresh AppSettings is built on every call, so the setting is read as it stands when the
        // backup runs.
        AppSettings store = new AppSettings(getApplicationContext());
        // Full backup only runs when the setting allows it
        if (!store.isSecurityAllowBackup()) {
            // Returning without calling super writes no files for this app into the full backup.
            return;
        } else {
            super.onFullBackup(data);
        }
    }

    @Override
    public void onQuotaExceeded (long backupDataBytes, long quotaBytes) {
        super.onQuotaExceeded(backupDataBytes, quotaBytes);
    }

    @Override
    public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState)  {

    }

    @Override
    public void onRestore (BackupDataInput data, long appVersionCode, ParcelFileDescriptor newState) throws IOException {
        super.onRestore(data, appVersionCode, newState);
    }

    @Override
    public void onRestoreFile (ParcelFileDescriptor data, long
            size, File destination, int type, long mode, long mtime) throws IOException {

        super.onRestoreFile(data, size, destination, type, mode, mtime);
    }

    @Override
    public void onRestoreFinished () {
        super.onRestoreFinished();
    }

}
