package app.sync;

import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.Context;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPInputStream;

import androidkeystore.InMemoryAndroidKeyStore;
import app.billing.ProStatusManager;
import app.crypto2.GsonFactory2;
import app.drive.DriveStorage;
import app.drive.standin.DriveReplacementServer;
import app.settings.AppSettings;
import app.signin.GoogleSignInStandIn;
import fi.albedor.simplejournal.JournalApplication;

/**
 * Shared set-up for the Drive sync tests: a fresh Drive replacement server the app is pointed at
 * through its root-URL setting, the sign-in stand-in, the in-memory key store, and pro set by test
 * code (the cached pro confirmation the app itself writes after a purchase).
 */
public class SyncTestSupport {
    public static final String ACCOUNT = "journal.user@example.com";

    public final Context context = RuntimeEnvironment.getApplication();
    public final DriveReplacementServer server;

    public SyncTestSupport() throws Exception {
        server = new DriveReplacementServer();
        System.setProperty(DriveStorage.ROOT_URL_PROPERTY, server.getRootUrl());
        GoogleSignInStandIn.reset();
        GoogleSignInStandIn.server = server;
        InMemoryAndroidKeyStore.install();
        ContentResolver.setMasterSyncAutomatically(true);
        forgetWorkManager();
    }

    /** WorkManager keeps its instance in statics; a new test's application needs a new one. */
    private static void forgetWorkManager() throws Exception {
        for (String name : new String[]{"sDefaultInstance", "sDelegatedInstance"}) {
            Field f = WorkManagerImpl.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    /** The states of the unique work "full-sync" that DriveSyncScheduler enqueues. */
    public List<WorkInfo.State> syncWorkStates() throws Exception {
        List<WorkInfo.State> states = new ArrayList<>();
        for (WorkInfo info : WorkManager.getInstance(context).getWorkInfosForUniqueWork("full-sync").get()) {
            states.add(info.getState());
        }
        return states;
    }

    /**
     * Also lets go of the process-wide singletons the app keeps (the sync's shared database helper,
     * the pro status service), so that the next test's application starts afresh in this JVM.
     */
    public void close() throws Exception {
        server.stop();
        System.clearProperty(DriveStorage.ROOT_URL_PROPERTY);
        Field helper = OpenHelperManager.class.getDeclaredField("helper");
        helper.setAccessible(true);
        for (int i = 0; i < 1000 && helper.get(null) != null; i++) {
            OpenHelperManager.releaseHelper();
        }
        Field pro = ProStatusManager.class.getDeclaredField("instance");
        pro.setAccessible(true);
        pro.set(null, null);
    }

    /** Test code only: pro as the store would cache it after a verified purchase. */
    public void setPro() {
        new AppSettings(context).setStatePuppy(GsonFactory2.createGson().toJson(new Date()));
    }

    public void enableSync() {
        setPro();
        GoogleSignInStandIn.signIn(ACCOUNT);
        new AppSettings(context).setDriveSyncEnabled(true);
    }

    public JournalApplication app() {
        return (JournalApplication) context;
    }

    /** Runs one sync the way DriveSyncWorker does, on a background thread. */
    public void runSync() throws Exception {
        final Throwable[] failure = new Throwable[1];
        Thread t = new Thread(() -> {
            BackupSyncTask task = new BackupSyncTask(context);
            try {
                task.setSilentMode(false);
                task.runSync();
            } catch (Throwable e) {
                failure[0] = e;
            } finally {
                task.onDestroy();
            }
        });
        t.start();
        t.join(TimeUnit.SECONDS.toMillis(60));
        ShadowLooper.idleMainLooper();
        if (failure[0] != null) throw new AssertionError(failure[0]);
    }

    public List<DriveReplacementServer.StoredFile> files(String prefix) {
        List<DriveReplacementServer.StoredFile> out = new ArrayList<>();
        for (DriveReplacementServer.StoredFile f : server.getFiles(ACCOUNT)) {
            if (f.name != null && f.name.startsWith(prefix)) out.add(f);
        }
        return out;
    }

    public static String gunzip(byte[] data) throws Exception {
        GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toString("UTF-8");
    }

    /** Forgets what this device knows of earlier syncs (the local cache of applied backups). */
    public void clearSyncCache() {
        for (File f : context.getCacheDir().listFiles()) {
            if (f.getName().startsWith("drive_sync")) assertTrue(f.delete());
        }
    }

    public static void waitFor(BooleanSupplier condition, String what) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }
}
