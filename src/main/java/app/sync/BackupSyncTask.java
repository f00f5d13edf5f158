/*
 * Runs one Drive sync and holds the resources it needs until onDestroy releases them. runSync
 * clears the sync state and stop flag, then checks in order: readiness, the device sync setting,
 * the Wi-Fi-only setting, DNS for the Drive host, and sign-in. It then creates DriveStorage,
 * checks that the local and Drive encryption keys agree, pulls with DriveRestorer and pushes with
 * DriveUploader, and purges old local files except the ones just synced. Both transfer phases
 * share the 10-thread executor and the database helper. Any failure is caught in runSync and
 * turned into a user message. The lock managers, the executor, the logger and the database helper
 * are released only by onDestroy calling cleanup, and flags make repeated calls do nothing.
 */
package app.sync;

import android.content.ContentResolver;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

import com.google.android.gms.common.api.ApiException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import fi.albedor.simplejournal.online.drive.model.DriveBackupMetadata;

import app.db.JournalDbHelper;
import app.drive.DriveStorage;
import app.drive.SyncLogger;
import app.drivesync.DriveSyncUtils;
import app.keyring.KeyringStore;
import app.keystore.EncryptionKeyInfo;
import app.keystore.MasterKeyStore;
import app.log.FirebaseHelper;
import app.remoteconfig.RemoteConfig;
import app.settings.AppSettings;
import app.signin.GoogleSignInHelper;
import welvevan.WelveVanManager;
import welvevan.LocalLockManager;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs one Drive sync: checks the preconditions, pulls remote data, then pushes local changes.
 * Locks and the thread pool stay held until onDestroy triggers cleanup.
 */
public class BackupSyncTask extends SyncCallback {

    private Context context;
    private JournalDbHelper dbHelper;
    private AppSettings settings;

    /**
     * Created in the constructor and passed to both DriveRestorer and DriveUploader.
     * shutdownExecutor sets it to null, so runSync must run before onDestroy.
     */
    private ExecutorService executor;

    private SyncLogger progress;

    private DriveStorage driveStorage;
    private LocalLockManager imageCleaner;
    private WelveVanManager imageCleanerBase;

    /**
     * Defaults to true. While true, the start, done and failure messages go through infoToUser;
     * otherwise they go through info.
     */
    private boolean silentMode = true;

    /**
     * destroyed guards onDestroy and cleanedUp guards cleanup, so each body runs at most once.
     */
    boolean destroyed = false;
    boolean cleanedUp = false;

    public BackupSyncTask(Context context) {
        this.context = context;

        // OpenHelperManager counts helper users, so this getHelper call is balanced by the single
        // releaseHelper call in releaseResources.
        this.dbHelper = OpenHelperManager.getHelper(this.context, JournalDbHelper.class);

        this.settings = new AppSettings(context);
        this.progress = new SyncLogger(this.context);

        imageCleaner = new LocalLockManager( this.progress);
        imageCleanerBase = new WelveVanManager(this.context, settings, this.progress);

        this.progress.debug("Starting executor with " + 10 + " threads");

        executor = Executors.newFixedThreadPool(10);
    }

    private void checkSyncEnabled() throws SyncException {
        // The device-wide auto-sync switch is consulted only when the app setting asks to obey it;
        // otherwise sync proceeds regardless of that switch.
        if (settings.isDriveObeyDeviceSyncSetting()) {
            if (!ContentResolver.getMasterSyncAutomatically()) {
                throw new SyncException("Sync disabled at device level");
            }
        }
    }

    /**
     * InetAddress.getByName throws UnknownHostException when the name cannot be resolved, and that
     * throw is what fails the check.
     */
    private void checkDnsResolves(String host) throws Exception {
        // Resolve the host; failure throws
        InetAddress address = InetAddress.getByName(host);
        if(address.equals("")) {
            throw new Exception("returned address is empty");
        }
    }

    /**
     * The order matters: stopComponents and shutdownExecutor both write to progress, so the logger
     * is closed only after them. The database helper is released last.
     */
    private void cleanup() {
        if (cleanedUp) {
            return;
        }

        cleanedUp = true;

        progress.debug("cleanup()");

        stopComponents();

        shutdownExecutor();

        progress.close();
        releaseResources();
    }

    /**
     * Returns true only when there is an active network, it is connected, and its capabilities
     * include Wi-Fi transport. Every other case logs the reason and returns false.
     */
    private boolean isWifiAvailable() {

            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo info = connectivityManager.getActiveNetworkInfo();

            if (info == null) {
                this.progress.debug("network is null");
                return false;
            } else {
                if (info.isConnected()) {

                    NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
                    if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        progress.debug("Connected to wifi");
                        return true;
                    } else {
                        progress.debug("Not on wifi");
                        return false;
                    }

                } else {
                    if (!settings.isDriveWifiOnly()) {
                        FirebaseHelper.recordSoftError(new Exception("network not connected & wifi only disabled"));
                    }
                    this.progress.debug("network is not connected");
                    return false;
                }
            }
    }

    /**
     * DriveStorage must exist before verifyEncryptionKeys, because that method calls setKeyInfo on
     * it.
     */
    private void startBackup(SyncLogger progress) throws Exception {
        driveStorage = new DriveStorage(context, "backup");
        driveStorage.setLogger(progress);
    }

    /**
     * There are two valid states: both keys present with equal non-null UUIDs, or both absent. For
     * example, a local UUID "a" and a Drive UUID "b" throw "Key mismatch". A local key with no
     * Drive key throws, and a Drive key with no local key throws too. RemoteConfig.checkEncryption
     * runs only after the keys match.
     */
    private void verifyEncryptionKeys(SyncLogger progress) throws Exception {
        EncryptionKeyInfo localKeyInfo = (new MasterKeyStore(context)).loadKeyring("drive-backup");
        KeyringStore driveKeyStore = new KeyringStore(context);
        driveKeyStore.load();

        EncryptionKeyInfo driveKeyInfo = driveKeyStore.get("drive-backup");

        if (localKeyInfo != null) {

            driveStorage.setKeyInfo(localKeyInfo);

            progress.debug("Encryption enabled, local key uuid " + localKeyInfo.getUuid() + ", v " + localKeyInfo.getVersion() + ", pv " + localKeyInfo.getPasswordVersion());

            if(driveKeyInfo == null) {
                throw new Exception("Local key present but no key in Drive.");
            }

            if (driveKeyInfo.getUuid() == null) {
                throw new Exception("Drive key uuid is null");
            }

            if (localKeyInfo.getUuid() == null) {
                throw new Exception("Local key uuid is null");
            }

            if (!driveKeyInfo.getUuid().equals(localKeyInfo.getUuid())) {
                throw new Exception("Key mismatch. Try resetting local key.");
            }

            RemoteConfig.checkEncryption();

        } else {
            progress.debug("No local key, encryption disabled");

            if (driveKeyInfo != null) {
                throw new Exception("Drive data is encrypted, but no local key found.");
            }

        }
    }

    private void checkInternet() throws Exception {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Result unused; the DNS check below decides
        if (connectivityManager.getActiveNetworkInfo() != null) {
            connectivityManager.getActiveNetworkInfo().isConnected();
        }

        try {
            // A malformed root URL and a failed lookup are both wrapped into the same DNS failure
            // message.
            checkDnsResolves(new java.net.URL(DriveStorage.getRootUrl()).getHost());
        } catch (Exception ex) {
            throw new Exception("DNS resolution failed. Check your internet connection.", ex);
        }
    }

    private void releaseResources() {
        OpenHelperManager.releaseHelper();
    }

    /**
     * Each release sits in its own try, so a failure in the first does not skip the second. Errors
     * are reported and swallowed, so cleanup goes on to shut down the executor.
     */
    private void stopComponents() {
        try {
            imageCleanerBase.release();
        } catch (Exception ex) {
            FirebaseHelper.recordSoftError(ex, true);
        }

        try {
            imageCleaner.release();
        } catch (Exception ex) {
            FirebaseHelper.recordSoftError(ex, true);
        }
    }

    private void shutdownExecutor() {
        if (executor == null) {
            this.progress.debug("Executor is null");
            return;
        }
        this.progress.debug("Shutdown executor");
        // shutdownNow interrupts running tasks and returns only the tasks that were queued and
        // never started, so count is the number of those unstarted tasks.
        List<Runnable> left = executor.shutdownNow();
        int count = left.size();

        if (count > 0) {
            progress.debug(count + " tasks still running");
            FirebaseHelper.recordSoftError(new Exception(count + " tasks still running"));
        }
        // Setting the field to null makes a later call log "Executor is null" instead of shutting
        // down twice.
        executor = null;
    }

    @Override
    public void onDestroy() {
        if (destroyed) {
            return;
        }
        destroyed = true;
        progress.debug("onDestroy()");

        cleanup();
    }

    /**
     * Exceptions here are reported as soft errors and never propagate, so this step cannot fail an
     * otherwise finished sync.
     */
    private void updateLastSync(DriveBackupMetadata res) {
        try {
            settings.getGuid();
        } catch(Exception ex) {
            FirebaseHelper.recordSoftError(new Exception("lastsync update failed", ex));
        }
    }

    private void checkWifiOnly() throws SyncException {
        if (settings.isDriveWifiOnly()) {
            if (!isWifiAvailable()) {
                throw new SyncException("Not on Wi-FI");
            }
        }
    }

    public void runSync() {

        // This runs outside the try, so an exception here reaches the caller instead of becoming a
        // sync failure message.
        DriveSyncUtil.clearSyncState(context);

        // The start and done messages use this snapshot, while the catch block reads the
        // silentMode field directly.
        boolean isSilent = silentMode;
        String msgSilent = "Silent " + silentMode;

        try {

            // The stop flag is cleared so that an earlier stop request does not abort this run.
            // The throwIfStopped calls before the backup setup, the pull and the push are the only
            // places a stop takes effect.
            SyncStopFlag.clearStop();

            if (!DriveSyncUtils.isReadyToSync(context)) {
                throw new SyncException("Drive sync not enabled");
            }

            if(isSilent) {
                this.progress.infoToUser("Drive sync started");
            } else {
                this.progress.info("Drive sync started");
            }

            // This lock is taken before the precondition checks and is not released when they
            // fail. It stays held until cleanup.
            imageCleaner.acquire();

            checkSyncEnabled();
            checkWifiOnly();
            checkInternet();

            GoogleSignInHelper gsignin = new GoogleSignInHelper(context);
            gsignin.checkSignedIn();

            SyncStopFlag.throwIfStopped();

            startBackup(progress);

            verifyEncryptionKeys(progress);

            // imageCleanerBase needs the DriveStorage instance, so it is given the storage and
            // acquired only after the key check passes.
            imageCleanerBase.setDriveApi(driveStorage);

            imageCleanerBase.acquire();

            DriveBackupMetadata res = null;

            // The inner catch only adds a log line and rethrows, so pull failures still reach the
            // outer handler.
            try {
                SyncStopFlag.throwIfStopped();

                progress.infoToUser("Pulling data");
                // The log type follows the phase: 3 during the pull, 4 during the push, 1 after
                // success and 2 in the failure handler.
                progress.setLogType(3);
                DriveRestorer restorer = new DriveRestorer(context, driveStorage, dbHelper, progress, executor);
                res = restorer.doRestore(progress);

            } catch (Exception ex) {
                progress.debug("Pull operation failed");
                throw ex;
            }

            SyncStopFlag.throwIfStopped();

            progress.setLogType(4);
            progress.infoToUser("Pushing data");
            DriveUploader uploader = new DriveUploader(context, driveStorage, dbHelper, progress, executor);
            // The pull metadata res goes to the uploader and may be null.
            DriveBackupMetadata res2 = uploader.doBackup(progress, res);

            // The last-sync update runs when the push returned metadata or any info message was
            // logged. It prefers the push result res2 and falls back to the pull result res.
            if(res2 != null || progress.getInfoCount() > 0) {
                updateLastSync((res2 != null) ? res2 : res);
            }

            progress.debug("Local cleanup");

            // The filenames of whichever pull and push results are non-null are collected so
            // purgeOld keeps them.
            ArrayList<String> keepfiles = new ArrayList<>();
            if(res != null) {
                keepfiles.add(res.getFilename());
            }
            if(res2 != null) {
                keepfiles.add(res2.getFilename());
            }
            DriveSyncUtil.purgeOld(context, keepfiles);
            progress.debug("Local cleanup done");

            progress.setLogType(1);

            String msg = "Drive sync done";

            // The debug count is reported as download failures and the error count as upload
            // failures. For example, debug 2 and error 0 gives "Done, 2 images failed to download,
            // 0 images failed to upload", and success is not marked.
            if(progress.getDebugCount() != 0 || progress.getErrorCount() != 0) {
                msg = "Done, " + progress.getDebugCount() + " images failed to download, " + progress.getErrorCount() + " images failed to upload";
            }

            if(progress.getDebugCount() == 0 && progress.getErrorCount() == 0) {
                settings.markDriveSyncSuccess();
            }

            if (isSilent) {
                progress.infoToUser(msg);
            } else {
                progress.info(msg);
            }

        } catch (Exception|Error caught) {

            // Authentication problems are reported with a fixed message
            Throwable ex = caught;
            // The replacement is a plain Exception, so the original auth exception is not logged.
            // The replacement then also falls into the soft-error report at the end of the
            // handler.
            if (caught instanceof UserRecoverableAuthIOException) {
                ex = new Exception("Drive authentication failed. Logout and login again.");
            }

            progress.error("Error class " + ex.getClass());
            progress.setLogType(2);
            progress.logException(ex);
            progress.debug("Error message: --" + ex.getMessage() + "--");
            String shortMsg;
            // When the message contains either status text, it is swapped for a fixed re-login
            // message with that code in parentheses. All other failures show their own message.
            if((ex instanceof ApiException || ex instanceof ExecutionException) && (ex.getMessage() != null && ex.getMessage().contains("ApiException: 4: 4"))) {
                shortMsg = "Drive authentication failed (4). Logout and login again.";
            } else if((ex instanceof ApiException || ex instanceof ExecutionException) && (ex.getMessage() != null && ex.getMessage().contains("ApiException: 8: 8"))) {
                shortMsg = "Drive authentication failed (8). Logout and login again if this issue persists.";
            } else {
                if (ex instanceof Exception || ex instanceof Error) {
                    shortMsg = ex.getMessage();
                } else {
                    shortMsg = ex.toString();
                }
            }

            String fullMsg = "Drive sync failed: " + shortMsg;

            if (silentMode) {
                progress.infoToUser(fullMsg);
            } else {
                progress.info(fullMsg);
            }

            // SyncException covers the precondition failures thrown by this class. Those are shown
            // to the user but not reported; every other failure is reported with shortMsg and the
            // cause.
            if(!(ex instanceof SyncException)) {
                FirebaseHelper.recordSoftError(new Error(shortMsg, ex));
            }
        }
    }

    /**
     * Must be called before runSync to affect the start and done messages. The failure message
     * reads the field at the time of the failure.
     */
    public void setSilentMode(boolean silent) {
        this.silentMode = silent;
    }

}
