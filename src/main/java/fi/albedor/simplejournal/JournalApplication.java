/*
 * Prepares process-wide state when the app process starts. onCreate reads settings first, then
 * starts remote config and crash reporting, opens the journal database and logs row counts. It
 * then assigns an install id and rollout bucket, builds the bitmap cache and registers
 * local-broadcast receivers for import/export and drive sync status. The object is published in
 * the static instance field, so other code can reach the database helper, receivers, bitmap cache
 * and shared extras map. Logging can be switched off twice: once by a developer setting before
 * services start, and once by remote config after they do.
 */
package fi.albedor.simplejournal;

import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.widget.Toast;

import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.multidex.MultiDexApplication;
import androidx.work.Configuration;

import app.billing.ProStatusManager;
import app.config.AppConfig;
import app.crypto2.DatedMessage;
import app.db.JournalDbHelper;
import app.debug.DebugDump;
import app.experiment.RolloutBucket;
import app.imagecache.BitmapCache;
import app.log.EventLogger;
import app.log.FirebaseHelper;
import app.remoteconfig.RemoteConfig;
import app.settings.AppSettings;

import fi.albedor.simplejournal.importexport.intent.ImportExportStateReceiver;
import fi.albedor.simplejournal.util.GenericStateReceiver;

import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;
import java.util.UUID;

import logging.AppLogger;

import startup.StartupHelper;

public class JournalApplication extends MultiDexApplication
implements Configuration.Provider
{

	private AppLogger logger = new AppLogger("JournalApplication");

	private JournalDbHelper dbHelper;
	private AppSettings settings;

	private BitmapCache bitmapCache;
	/**
	 * Stays null until the first getExtras call creates it, so read it through that getter.
	 */
	HashMap<String, Object> extras;

	/**
	 * Assigned at the very start of onCreate, so it is null before the application object has been
	 * created.
	 */
	public static JournalApplication instance;

	private void afterDbInit() {}

	private void initServices() {

		StartupHelper.init(this);

		FirebaseHelper.setApplication(this);
		RemoteConfig.init();

		FirebaseHelper.initCrashlytics();
		FirebaseHelper.initialize();

	}

	public GenericStateReceiver getGenericStateReceiver() {
		return genericStateReceiver;
	}

	public HashMap<String, Object> getExtras() {
		if (this.extras == null) {
			this.extras = new HashMap<String, Object>();
		}
		return this.extras;
	}

	public JournalDbHelper getDbHelper() {
		return dbHelper;
	}

	/**
	 * Lazily builds a cache if it is read before onCreate reaches initBitmapCache, which then
	 * replaces it unconditionally.
	 */
	public BitmapCache getBitmapCache() {
		if (bitmapCache == null) {
			bitmapCache = new BitmapCache(this);
		}
		return bitmapCache;
	}

	public ImportExportStateReceiver getImportExportReceiver() {
		return importExportReceiver;
	}

	private SQLiteDatabase database;

	/**
	 * Generates a random install id only once; on later starts the stored guid is non-null and
	 * kept. Needs settings, so it must run after onCreate creates AppSettings.
	 */
	private void ensureUuid() {
		if (settings.getGuid() == null) {
			String guid = UUID.randomUUID().toString();
			settings.setGuid(guid);
		}
	}

	private void initBitmapCache() {
		bitmapCache = new BitmapCache(this);
	}

	private ImportExportStateReceiver importExportReceiver;

	private GenericStateReceiver genericStateReceiver;

	/**
	 * Listens for import/export status broadcasts sent through LocalBroadcastManager, so only
	 * senders in this process reach it, and turns each state change into a short toast.
	 */
	private void registerImportExportReceiver() {
		final IntentFilter importExportFilter = new IntentFilter(
				"fi.albedor.simplejournal.BROADCAST_IMPORT_EXPORT_STATUS");
		this.importExportReceiver = new ImportExportStateReceiver();
		LocalBroadcastManager.getInstance(this).registerReceiver(
				importExportReceiver,
				importExportFilter);
		final androidx.lifecycle.Observer<Integer> obs = new androidx.lifecycle.Observer<Integer>() {

			@Override
					public void onChanged(Integer i) {
				// Type 1 means export and 2 means import; any other value throws, so the
				// receiver's type must be set before its state changes.
				int type = importExportReceiver.getType().getValue();
				String typeStr = null;
				switch (type) {
					case 1:
						typeStr = "export";
						break;
					case 2:
						typeStr = "import";
						break;
					default:
						throw new AssertionError("Unknown type");

				}

				// other states show just the type
				String status = typeStr;
				// For an export, state 1 shows "export done", 2 shows "export failed", 0 shows
				// "exporting", and any other state shows plain "export".
				if (i == 1) {
					status = typeStr + " done";
				} else if (i == 2) {
					status = typeStr + " failed";
				} else if (i == 0) {
					status = typeStr + "ing";
				}
				if (status != null) {
					Toast.makeText(
							getApplicationContext(),
							status,
							Toast.LENGTH_SHORT).show();
				}
			}
		};
		importExportReceiver.getState().removeObserver(obs);
		// Tying the observer to the process lifecycle owner keeps it active for the whole process
		// rather than for one screen.
		importExportReceiver.getState().observe(ProcessLifecycleOwner.get(), obs);
	}

	/**
	 * Also registers the import/export receiver, so this one call wires up both status channels.
	 * Drive sync states are stored as text in settings instead of being shown.
	 */
	private void registerDriveSyncReceiver() {

		registerImportExportReceiver();
		String prefix = "drive_sync";

		this.genericStateReceiver = GenericStateReceiver.register(this, prefix);
		final androidx.lifecycle.Observer<DatedMessage> obs = new androidx.lifecycle.Observer<DatedMessage>() {

			@Override
			public void onChanged(DatedMessage o) {
				new StringBuilder().append(
						"drive sync status changed, ").append(
								o).toString();
				DatedMessage status = (DatedMessage) o;
				String text = status.getLabel(JournalApplication.this);
				settings.setStateDriveSyncStatus(text);
			}
		};
		genericStateReceiver.getState().observe(ProcessLifecycleOwner.get(), obs);

	}

	private void beforeInit() {}

	private void assignRolloutBucket() {
		RolloutBucket rolloutBucket = new RolloutBucket(this);
		rolloutBucket.assignBucketIfMissing();
	}

	@Override
	public void onCreate() {
		super.onCreate();

		instance = this;

		beforeInit();

		// Settings must exist before the logging check, ensureUuid and the drive sync observer,
		// all of which read or write it.
		settings = new AppSettings(this);

		if (settings.isDevDisableApplog()) {
			logger.log("AppLogger disabled by setting", true);
			AppLogger.setDisabled(true);
		}

		initServices();

		dbHelper = new JournalDbHelper(this);

		// Opened eagerly so that logCounts can query the tables immediately afterwards.
		database = dbHelper.getWritableDatabase();

		logCounts();

		ensureUuid();

		assignRolloutBucket();

		afterDbInit();

		initBitmapCache();
		registerDriveSyncReceiver();

		logger.log("release 4.4.3 / 184 " + AppConfig.timingLogEnabled, true);

		// Checked only after initServices has run RemoteConfig.init.
		if (!RemoteConfig.isApplogEnabled()) {
			logger.log("AppLogger disabled by config", true);
			AppLogger.setDisabled(true);
		}

		String dump = app.debug.DebugDump.dumpAll(getApplicationContext());
		// The second flag is true only when remote config allows it and the developer setting does
		// not turn it off.
		logger.log(
				dump,
				RemoteConfig.isCrashlyticsPrefsEnabled()
				&& !settings.isDevDisableCpdf());
		logger.logVerbose("init store helper");

		ProStatusManager proStatusManager = ProStatusManager.create(this);

		proStatusManager.addObserver(new Observer() {

			@Override
			public void update(Observable o, Object event) {

			}

		});

		logger.logVerbose("onCreate done");
	}

	/**
	 * Counts entries, journals and images, then logs them and sends them as a "counts" event. Any
	 * exception is swallowed, so a failure here never stops startup.
	 */
	private void logCounts() {

		final JournalDbHelper dbhelper = this.dbHelper;
		try {

			logger.logVerbose("get counts start");

			long entryCount = dbhelper.getEntryDao().countOf();
			long journalCount = dbhelper.getJournalDao().countOf();
			long imageCount = dbhelper.getImageDao().countOf();

			logger.logVerbose("got counts");
			String s = "entryCount:" + entryCount + " journalCount:"
					+ journalCount + " imageCount:" + imageCount;

			Bundle b = new Bundle();
			b.putLong("entryCount", entryCount);
			b.putLong("journalCount", journalCount);
			b.putLong("imageCount", imageCount);

			logger.logVerbose(s);

			EventLogger.logEvent(this, "counts", b);
		} catch (Exception ex) {
			// nothing
		}
	};

	@Override
	public Configuration getWorkManagerConfiguration() {

		logger.logVerbose("getWorkManagerConfiguration");

		// Level 4 equals android.util.Log.INFO, so WorkManager's verbose and debug messages are
		// dropped.
		Configuration workManagerConfiguration =
				new Configuration.Builder()
						.setMinimumLoggingLevel(4)
						.build();

		return workManagerConfiguration;

	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();

	}

	@Override
	public void onTerminate() {
		super.onTerminate();

	}

	@Override
	public void onTrimMemory(int level) {
		new StringBuilder().append("onTrimMemory ").append(level).toString();
		super.onTrimMemory(level);

	}

}
