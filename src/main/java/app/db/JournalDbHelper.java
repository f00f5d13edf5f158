/*
 * Opens the journal's SQLite database through ORMLite and keeps its schema current. A fresh
 * install gets all six tables straight from their model classes in onCreate. An older database
 * goes through onUpgrade, which runs, in ascending order, every schema step whose threshold is
 * above the stored version. After all column changes it calls migrateData, so any column that data
 * step fills already exists. DAOs are built on first request and reused. Failed schema SQL is
 * logged and skipped, while failed table creation or data migration throws.
 */
package app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import fi.albedor.simplejournal.db.model.CacheKeyVal;
import fi.albedor.simplejournal.db.model.ConfigKeyVal;
import fi.albedor.simplejournal.db.model.Entry;
import fi.albedor.simplejournal.db.model.Image;
import fi.albedor.simplejournal.db.model.Journal;
import fi.albedor.simplejournal.db.model.SyncState;

import java.sql.SQLException;

import logging.AppLogger;

/**
 * Assumption: only migration direction is up
 */

public class JournalDbHelper extends OrmLiteSqliteOpenHelper
{
	/**
	 * Passed to the open helper; raising it makes Android call onUpgrade with the stored version
	 * as oldVersion. Each new schema step must then be guarded by "oldVersion < new value" so
	 * every older database receives it.
	 */
	public static final int DATABASE_VERSION = 28;

	/**
	 * Each DAO field stays null until its getter first runs; from then on the getter returns the
	 * stored instance.
	 */
	private Dao<Entry, Integer>			entryDao 			= null;	
	private Dao<Journal, Integer>		journalDao 			= null;	
	private Dao<Image, Integer> 		imageDao 			= null;
	private Dao<SyncState, Integer>		syncStateDao		= null;
	private Dao<ConfigKeyVal, Integer> 	configKeyValDao 	= null;
	private Dao<CacheKeyVal, Integer> 	cacheKeyValDao 	= null;


	private AppLogger log = new AppLogger("DatabaseHelper");

	public JournalDbHelper(Context context) 
	{
		// Database file name and schema version; the null factory selects SQLite's default cursor
		// factory.
		super(context, "Journal.db", null, DATABASE_VERSION);
	}

	/**
	 * After DB column and table migraitons, data sometimes needs to be migrated manually, for example to generate UUIDs for each row after migrating UUID column.
	 */
	private void migrateData(int oldVersion, int newVersion) 
	{
		log.logVerbose("migrateData");

		// The uuid columns are added by the "< 10" step of onUpgrade, which has already run by the
		// time migrateData is called. Databases below 11 then get UUID values for their existing
		// rows.
		if (oldVersion < 11)
		{
			try {
				Entry.generateUUIDs(getEntryDao());
				Journal.generateUUIDs(getJournalDao());
			} catch (SQLException e) {
				// Wrapping as an unchecked exception lets the failure leave onUpgrade, so the
				// database open fails instead of continuing with unfilled UUIDs.
				throw new RuntimeException(e);
			}		
		}
		
		// Runs after UUID generation, so a database old enough to need both steps has journal
		// UUIDs before entry references are converted. The journal_uuid column comes from the "<
		// 20" step of onUpgrade.
		if (oldVersion < 20)
		{
			try {
				Entry.migrateJournalRefsToUuids(getEntryDao(), getJournalDao());
			} catch (SQLException e) {
				throw new RuntimeException(e);
			}		
		}

		log.logVerbose("migrateData done");
	}

	/**
	 * Because createTableIfNotExists is used, calling this for a table that already exists does
	 * nothing. That lets onCreate and the upgrade steps share it. Failures become AssertionError,
	 * an Error that catch(Exception) blocks do not catch.
	 */
	private void createTable(ConnectionSource connectionSource, Class cls) 
	{
		try {
			TableUtils.createTableIfNotExists(connectionSource, cls);
		} catch (SQLException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Executes given query. Ignores errors. 
	 */
	private void executeSql(SQLiteDatabase db, String sql) {

		// Each statement is logged before it runs. Any exception is logged and swallowed so the
		// remaining upgrade steps still run. For example, adding a column that a freshly created
		// table already has fails here and is skipped.
		log.logVerbose(sql);
		try {
			db.execSQL(sql);
		} catch (Exception e) {
			new StringBuilder().append("onUpgrade sql failed: ").append(sql);
			log.logError(e);
		}
	}

	/**
	 * On the first call getDao builds the DAO and it is stored; later calls return the stored one.
	 * A SQLException surfaces as AssertionError. The other five getters follow the same pattern.
	 */
	public Dao<ConfigKeyVal, Integer> getConfigKeyValDao() {
		if (configKeyValDao == null) {
			try {
				configKeyValDao = getDao(ConfigKeyVal.class);
			} catch (SQLException e) {
				throw new AssertionError(e);
			}
		}

		return configKeyValDao;
	}

	public Dao<CacheKeyVal, Integer> getCacheKeyValDao() {
		if (cacheKeyValDao == null) {
			try {
				cacheKeyValDao = getDao(CacheKeyVal.class);
			} catch (SQLException e) {
				throw new AssertionError(e);
			}
		}

		return cacheKeyValDao;
	}

	public Dao<Entry, Integer> getEntryDao() {
		if (entryDao == null) {
			try {
				entryDao = (Dao<Entry, Integer>)getDao(Entry.class);
			} catch (SQLException e) {
				throw new AssertionError(e);
			}
		}

		return entryDao;
	}

	public Dao<Image, Integer> getImageDao() {
		if (imageDao == null) {
			try {
				imageDao = (Dao<Image, Integer>)getDao(Image.class);
			} catch (SQLException e) {
				throw new AssertionError(e);
			}
		}

		return imageDao;
	}

	/**
	 * Also called from migrateData while onUpgrade is still in progress.
	 */
	public Dao<Journal, Integer> getJournalDao() {
		if (journalDao == null) {
			try {
				journalDao = (Dao<Journal, Integer>)getDao(Journal.class);
			} catch (SQLException e) {
				throw new AssertionError(e);
			}
		}

		return journalDao;
	}

	public Dao<SyncState, Integer> getSyncStateDao() {
		if (syncStateDao == null) {
			try {
				syncStateDao = (Dao<SyncState, Integer>)getDao(SyncState.class);
			} catch (SQLException e) {
				throw new AssertionError(e);
			}
		}

		return syncStateDao;
	}	

	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		// A fresh install never runs onUpgrade, so every table must be created here at its current
		// shape. Any new table needs both a line here and an upgrade step.
		log.logVerbose("onCreate");

		createTable(connectionSource, Entry.class);
		createTable(connectionSource, Journal.class);
		createTable(connectionSource, Image.class);
		createTable(connectionSource, SyncState.class);
		createTable(connectionSource, ConfigKeyVal.class);
		createTable(connectionSource, CacheKeyVal.class);
		
		log.logVerbose("onCreate done");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db,
			ConnectionSource connectionSource, int oldVersion, int newVersion) {

		log.logVerbose("onUpgrade " + oldVersion + " -> " + newVersion);
		new StringBuilder().append("onUpgrade oldVersion ").append(oldVersion).append(" newVersion ").append(newVersion);

		// The blocks are cumulative and independent. For oldVersion 5, the "< 2" to "< 5" blocks
		// are skipped and every block from "< 6" through "< 28" runs in order.
		if (oldVersion < 2) 
			executeSql(db, "alter table entry add column location_latitude DECIMAL(9,6)");


		if (oldVersion < 3) { 
			executeSql(db, "alter table entry add column location_longitude DECIMAL(9,6)");
			executeSql(db, "alter table entry add column location_accuracy DECIMAL(6,2)");
		}


		if (oldVersion < 4) { 
			executeSql(db, "alter table entry add column location_altitude DECIMAL(8,2)");		
			executeSql(db, "alter table entry add column location_provider TEXT");			
		}

		if ( oldVersion < 5 ) {
			executeSql(db, "alter table entry add column created_at_timezone TEXT");		
		}
  
		// The journal table must exist before the entry column that references it is added.
		if (oldVersion < 6)
		{
			// add Journal table and then add references into Entry

			createTable(connectionSource, Journal.class);
			// With SQLite foreign-key enforcement on, deleting a journal clears the entries'
			// journal_id rather than deleting the entries.
			executeSql(db, "ALTER TABLE entry ADD COLUMN journal_id INTEGER REFERENCES journal(_id) ON DELETE SET NULL");
		}

		if (oldVersion < 7) 
			executeSql(db, "alter table journal add column color INTEGER");

		if (oldVersion < 8) 
			executeSql(db, "alter table entry add column location_time INTEGER");

		if (oldVersion < 9) 
			executeSql(db, "alter table journal add column deleted TINYINT");

		// Values are filled later by migrateData. SQLite unique indexes accept any number of
		// NULLs, so the indexes can be created while the new columns are still empty.
		if (oldVersion < 10)
		{
			executeSql(db, "alter table entry add column uuid TEXT");
			executeSql(db, "alter table journal add column uuid TEXT");
			
			executeSql(db, "create unique index if not exists entry_uuid_idx on entry (uuid)");
			executeSql(db, "create unique index if not exists journal_uuid_idx on journal (uuid)");
		}

		if (oldVersion < 12)
			executeSql(db, "alter table journal add column sorting INTEGER");
		

		if (oldVersion < 13)
			executeSql(db, "create index if not exists entry_created_at_idx on entry (created_at)");
		
		if (oldVersion < 14)
			executeSql(db, "alter table entry add column deleted TINYINT");

	
		if (oldVersion < 16)
		{
			// Dropping first means the three indexes end up with exactly these definitions,
			// whatever existed before.
			executeSql(db, "drop index if exists entry_deleted_idx");
			executeSql(db, "drop index if exists journal_deleted_idx");
			executeSql(db, "drop index if exists journal_sorting_idx");
			
			
			executeSql(db, "create index if not exists entry_deleted_idx on entry (deleted)");
			executeSql(db, "create index if not exists journal_deleted_idx on journal (deleted)");			
			executeSql(db, "create index if not exists journal_sorting_idx on journal (sorting)");
		}
		
		
		// The image table is built from the current model class. If that class already declares a
		// column that a later ALTER adds, that ALTER fails and executeSql logs and skips it.
		if (oldVersion < 18)
			createTable(connectionSource, Image.class);
		
		if (oldVersion < 19)
		{
			// images and spans
			executeSql(db, "alter table entry add column images VARBINARY");
			executeSql(db, "alter table entry add column spans VARBINARY");
		}
		
		
		// The journal_uuid column is populated by migrateData's "< 20" block once all schema steps
		// are done.
		if (oldVersion < 20)
		{
			executeSql(db, "ALTER TABLE entry ADD COLUMN journal_uuid TEXT");			
			executeSql(db, "create index if not exists entry_journal_uuid on entry (journal_uuid)");
		}
		
		if (oldVersion < 21)
		{
			executeSql(db, "ALTER TABLE entry ADD COLUMN modified_at DATE");
			executeSql(db, "create index if not exists `entry_modified_at_idx` ON `entry` ( `modified_at` )");
		}
		
		if (oldVersion < 22)
		{
			executeSql(db, "ALTER TABLE image ADD COLUMN created_at DATE");
			executeSql(db, "ALTER TABLE image ADD COLUMN modified_at DATE");
		}
		
		if (oldVersion < 23)
		{
			executeSql(db, "CREATE INDEX if not exists `image_created_at_idx` ON `image` ( `created_at` )");
			executeSql(db, "CREATE INDEX if not exists `image_modified_at_idx` ON `image` ( `modified_at` )");
			
			executeSql(db, "ALTER TABLE journal ADD COLUMN created_at DATE");
			executeSql(db, "ALTER TABLE journal ADD COLUMN modified_at DATE");
			
			executeSql(db, "CREATE INDEX if not exists `journal_created_at_idx` ON `journal` ( `created_at` )");
			executeSql(db, "CREATE INDEX if not exists `journal_modified_at_idx` ON `journal` ( `modified_at` )");
		}
		
		// The SyncState, ConfigKeyVal and CacheKeyVal tables are created whole from their model
		// classes, like the image table.
		if (oldVersion < 24)
		{
			createTable(connectionSource, SyncState.class);
		}
		
		if (oldVersion < 25)
		{
			createTable(connectionSource, ConfigKeyVal.class);
		}
		
		if (oldVersion < 26)
		{
			executeSql(db, "ALTER TABLE image ADD COLUMN deleted TINYINT");
		}		
		
		if (oldVersion < 27)
		{
			createTable(connectionSource, CacheKeyVal.class);
		}
		
		if (oldVersion < 28)
		{
			executeSql(db, "ALTER TABLE entry ADD COLUMN custom_at DATE");
			executeSql(db, "ALTER TABLE entry ADD COLUMN custom_at_timezone DATE");
			executeSql(db, "CREATE INDEX if not exists `entry_custom_at_idx` ON `entry` ( `custom_at` )");
		}
		
		// Runs last so that every column the data steps write already exists.
		migrateData(oldVersion, newVersion);

		log.logVerbose("onUpgrade done");
	}
}
