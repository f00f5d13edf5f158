package welvevan;

import android.content.Context;

import com.google.api.services.drive.model.File;

import java.io.IOException;
import java.util.Date;

import app.crypto2.DeviceInfo;
import app.drive.DriveStorage;
import app.drive.SyncLogger;
import app.settings.AppSettings;

/**
 * Coordinates a lock between devices through lockfiles on Drive tagged with this device's hash.
 * release does nothing while driveApi is null.
 */
public class WelveVanManager {

    private Context context;

    private DriveStorage driveApi;
    private AppSettings settings;

    private SyncLogger logger;

    public WelveVanManager(Context context, AppSettings settings, SyncLogger logger) {
        this.context = context;
        this.driveApi = driveApi;
        this.settings = settings;
        this.logger = logger;
    }

    /**
     * Checks the lockfiles on Drive.
     * A lockfile is acceptable if it belongs to us or has expired.
     * @throws Exception if a lockfile of another device has not expired,
     * or if lockFileMustExist is set and no acceptable lockfile was found
     */
    private void verifyLockfiles(boolean lockFileMustExist) throws Exception {
        String deviceHash = accountName();

        Date currentDate = new java.util.Date();
        boolean seenOurLockfile = false;
        for (File f : driveApi.listLockFiles()) {
            logger.debug("Lockfile: " + f);
            String guid = driveApi.getLockGuid(f);
            String description = driveApi.getLockDescription(f);
            Date expiry = driveApi.getLockExpiry(f);
            Date modifiedDate = driveApi.getModifiedDate(f);

            boolean isOurs = deviceHash.equals(guid);
            // A positive difference means the expiry time has already passed.
            boolean isExpired = (currentDate.getTime() - expiry.getTime()) > 0;
            // a lockfile not modified for 10 mins counts as expired
            if (currentDate.getTime() - modifiedDate.getTime() > 1000 * 60 * 10) {
                isExpired = true;
            }
            logger.debug("heldByUs " + isOurs + " expired " + isExpired);

            // Any foreign lockfile that has not expired aborts at once, even if ours is also
            // present.
            if (!isOurs && !isExpired) {
                throw new Exception("Drive lock held by " + description);
            } else {
                // Both our own lockfiles and expired ones set this flag, so an expired foreign
                // lockfile also satisfies lockFileMustExist.
                if (!seenOurLockfile) {
                    // 1 lockfile is ok
                    seenOurLockfile = true;
                }
            }
        }
        if (lockFileMustExist && !seenOurLockfile) {
            throw new Exception("Valid lockfile not found");
        }
    }

    private String accountName() {
        return DeviceInfo.getDeviceHash(this.context);
    }

    /**
     * Try to acquire the drive lock by creating a lockfile.
     * Checks that the local clock does not drift too far from the lockfile's creation time.
     * @throws Exception if the lock is held elsewhere or the clock check fails.
     */
    public void acquire() throws Exception {
        String deviceHash = accountName();
        logger.debug("Check for existing lockfiles");
        // The first pass accepts having no lockfile. The second pass, after creation, requires one
        // and fails if a foreign live lockfile appeared meanwhile.
        verifyLockfiles(false);

        logger.debug("Create lockfile");
        // Expiry is 10 minutes ahead, the same as the staleness window in verifyLockfiles.
        final Date expiry = new Date(new java.util.Date().getTime() + 1000 * 60 * 10);
        final String deviceModel = DeviceInfo.getDeviceModel();
        File lockfile = driveApi.createLockFile(deviceHash, expiry, deviceModel);
        new StringBuilder().append("xx lockfile: ").append(lockfile);
        // Re-fetched so that the creation time recorded by Drive can be compared with the local
        // clock below.
        lockfile = driveApi.fetchFileMetadata(lockfile);
        new StringBuilder().append("yy lockfile2: ").append(lockfile);

        long createdTime = lockfile.getCreatedTime().getValue();
        long drift2 = new java.util.Date().getTime() - createdTime;
        // allow 2 mins drift, goal is to discover a broken local clock
        final int maxDrift = 1000 * 60 * 2;

        logger.debug("Lockfile age " + drift2 + "ms, maxDrift " + maxDrift);
        // Rejects drift beyond 2 minutes either way. For example, a local clock 3 minutes fast
        // gives drift2 of about 180000, which exceeds 120000.
        if (drift2 > maxDrift || drift2 + maxDrift < 0) {
            throw new Exception("Time drift of " + drift2 +
                    "ms detected - check that your device time is correct");
        }

        logger.debug("Check for conflicting lockfiles");
        verifyLockfiles(true);

        logger.debug("Acquired drive lock");
    }

    public void release() throws IOException {
        if (driveApi == null) {
            return;
        }

        try {
            String deviceHash = accountName();
            // Deletes every lockfile carrying this device hash, not just one. Any failure is
            // logged and then rethrown.
            for (File f : driveApi.listLockFiles()) {
                String guid = driveApi.getLockGuid(f);
                if (deviceHash.equals(guid)) {
                    driveApi.deleteFile(f);
                    logger.debug("Released lockfile modified at " + f.getModifiedTime());
                }
            }
        } catch (Exception e) {
            logger.error("Drive lock release failed");
            logger.logException(e);
            throw e;
        }
    }

    public void setDriveApi(DriveStorage driveApi) {
        this.driveApi = driveApi;
    }
}
