/*
 * Keeps a local file cache named "drive_sync" that holds downloaded backups, keyed by their remote
 * filename. A filename present in the cache marks that backup as handled. The class also ages out
 * cached backups and sync logs, and reads sync state from AppSettings. Most cache failures are
 * swallowed and reported as false, null or no change.
 */
package app.sync;

import android.content.Context;

import fi.albedor.simplejournal.online.drive.model.DriveBackupMetadata;

import app.crypto2.FileCache;
import app.db.JournalDbHelper;
import app.drive.SyncLogger;
import app.settings.AppSettings;
import backup3.Backup;

import java.util.ArrayList;
import java.util.Date;

public class DriveSyncUtil {
    /**
     * Any failure, including a null metadata filename, counts as not handled, so the caller
     * restores again.
     */
    protected static boolean isHandled(Context context, JournalDbHelper datastore, DriveBackupMetadata metadata) {
        try{
            String remoteFilename = metadata.getFilename();
            FileCache cache = cacheStore(context);
            return cache.contains(remoteFilename);
        }
        catch(Exception x)
        {
            return false;
        }
    }

    /**
     * A retention of 180 days is 15,552,000,000 ms. Cache keys in retainKeys are passed to
     * evictOld alongside that age.
     */
    public static void purgeOld(Context c, ArrayList<String> retainKeys)
    {
        int retentionDays = 180;
        setRetention(c, retentionDays);
        expireCache(c,retainKeys,retentionDays);
    }

    /**
     * Returns null when the entry is missing or cannot be decoded or parsed.
     */
    public static Backup readBackupData(Context context, JournalDbHelper datastore, DriveBackupMetadata metadata) {
        String filename = metadata.getFilename();

        try{
            FileCache cache = cacheStore(context);
            byte[] data = cache.get(filename);
            String str = new String (data, "UTF-8");

            Backup backup = Backup.deserialize(str);
            return backup;
        }
        catch(Exception x) {
            return null;
        }
    }

    private static FileCache cacheStore(Context c) {
        FileCache cache = new FileCache(c,"drive_sync");
        return cache;
    }

    public static Date getLastBackupDate(Context context)
    {
        AppSettings prefs = new AppSettings(context);
        return prefs.getStateDriveLastsync();
    }

    protected static void writeBackupData(Context context, JournalDbHelper database, DriveBackupMetadata metadata, Backup backup) {
        String filename = metadata.getFilename();
        try{
            // Removes any existing entry before the put. A failure in either step is ignored,
            // which leaves the backup unmarked.
            cacheStore(context).remove(filename);

            byte[] str = backup.serialize().getBytes();
            cacheStore(context).put(filename, str);
        }
        catch(Exception x) {
        }
    }

    protected static void expireCache(Context c, ArrayList<String> retainKeys, int retentionDays)
    {
        // The int product 180*86400 = 15,552,000 fits, and the final 1000L multiply makes the
        // result long.
        long evictAfterMilliseconds = retentionDays * 24*60*60*1000L;
        cacheStore(c).evictOld(evictAfterMilliseconds, retainKeys);
    }

    private static void setRetention(Context context, int retentionDays) {
        long evictAfterMilliseconds = retentionDays * 24*60*60*1000L;
        SyncLogger.deleteOldLogs(context, evictAfterMilliseconds);
    }

    public static void clearSyncState(Context context)
    {
        AppSettings prefs = new AppSettings(context);
        prefs.markDriveSyncNow();
    }
}
