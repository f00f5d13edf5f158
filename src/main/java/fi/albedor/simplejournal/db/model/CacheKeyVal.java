/*
 * Maps one row of the cache table: a string value stored under a key that is namespaced by type as
 * "type::key". Static helpers read rows, or delete them by type or by namespaced key, through the
 * ORMLite DAO from JournalDbHelper. save writes an instance back with createOrUpdate. Lookups
 * build the same type + DELIMITER + key string that save produces. For example, a value saved with
 * type "img" and key "42" is stored under "img::42" and found by getOne(helper, "img", "42").
 */
package fi.albedor.simplejournal.db.model;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import app.db.JournalDbHelper;
import com.google.gson.annotations.Expose;

@DatabaseTable(tableName = "cache")
public class CacheKeyVal {

	/**
	 * Matches on the type column rather than the key prefix. SQL errors are rethrown as
	 * AssertionError.
	 */
	public static void deleteAllOfType(JournalDbHelper dbHelper, String t) {
		try {
			Dao<CacheKeyVal, Integer> dao = dbHelper.getCacheKeyValDao();

			DeleteBuilder<CacheKeyVal, Integer> deleteBuilder = dao
					.deleteBuilder();
			Where<CacheKeyVal, Integer> where = deleteBuilder.where();

			where.eq("type", t);

			PreparedDelete<CacheKeyVal> prepared = deleteBuilder.prepare();
			int count = dao.delete(prepared);

			new StringBuilder().append("Cache deleted ")
					.append(count)
					.append(
							" rows").toString();

		}
		catch (SQLException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Pass the plain key; the type and delimiter are prepended here.
	 */
	public static void deleteByKey(final JournalDbHelper dbHelper, String t,
			String key) {
		try {
			Dao<CacheKeyVal, Integer> dao = dbHelper.getCacheKeyValDao();

			DeleteBuilder<CacheKeyVal, Integer> deleteBuilder = dao
					.deleteBuilder();
			Where<CacheKeyVal, Integer> where = deleteBuilder.where();

			String combinedKey = t + DELIMITER + key;
			where.eq("key", combinedKey);

			final PreparedDelete<CacheKeyVal> prepared = deleteBuilder
					.prepare();
			int count = dao.delete(prepared);

			new StringBuilder().append("Cache deleted ")
					.append(count)
					.append(
							" rows").toString();

		}
		catch (SQLException e) {
			throw new AssertionError(e);
		}

	}

	/**
	 * Returns rows of every type. SQL errors become AssertionError.
	 */
	public static List<CacheKeyVal> getAll(final JournalDbHelper dbHelper) {
		try {

			if (false) {
				throw (SQLException) null;
			}

			Dao<CacheKeyVal, Integer> dao = dbHelper.getCacheKeyValDao();

			QueryBuilder<CacheKeyVal, Integer> queryBuilder = dao
					.queryBuilder();

			PreparedQuery<CacheKeyVal> prepared = queryBuilder.prepare();
			List<CacheKeyVal> vals = dao.query(prepared);

			new StringBuilder().append("cacheKeyVals, ").append(vals)
					.toString();

			return vals;
		}
		catch (SQLException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Returns null both when no row matches and when the query fails.
	 */
	public static CacheKeyVal getOne(final JournalDbHelper dbHelper, String t,
			String key) {
		try {

			if (false) {
				throw (SQLException) null;
			}

			Dao<CacheKeyVal, Integer> dao = dbHelper.getCacheKeyValDao();
			QueryBuilder<CacheKeyVal, Integer> queryBuilder = dao
					.queryBuilder();
			Where<CacheKeyVal, Integer> where = queryBuilder.where();

			String combinedKey = t + DELIMITER + key;
			where.eq("key", combinedKey);

			PreparedQuery<CacheKeyVal> prepared = queryBuilder.prepare();
			CacheKeyVal userList = dao.queryForFirst(prepared);
			return userList;
		}
		catch (SQLException e) {
			return null;
		}

	}

	/**
	 * Joins type and key into the stored key column.
	 */
	public static String DELIMITER = "::";

	@DatabaseField
	@Expose
	private String type;

	@DatabaseField
	@Expose
	private String value;

	/**
	 * Set by the database on first insert; createOrUpdate uses it to choose between insert and
	 * update.
	 */
	@DatabaseField(generatedId = true)
	@Expose
	private Integer _id;

	/**
	 * Unique index: inserting a second row with the same namespaced key and no _id fails, and save
	 * turns that failure into an AssertionError.
	 */
	@Expose
	@DatabaseField(uniqueIndex = true)
	private String key;

	/**
	 * Stored as epoch milliseconds in a column declared as DATE.
	 */
	@DatabaseField(index = true, columnDefinition = "DATE",
			dataType = DataType.DATE_LONG)
	@Expose
	private Date modified_at;

	@DatabaseField(index = true, columnDefinition = "DATE",
			dataType = DataType.DATE_LONG)
	@Expose
	private Date created_at;

	/**
	 * Adds the prefix only when the key has no delimiter, so repeated saves do not stack prefixes.
	 * A key that already contains "::" is stored unchanged.
	 */
	private void ensureNamespaced() {
		if (!this.key.contains(DELIMITER)) {
			this.key = this.type + DELIMITER + this.key;
		}
	}

	public Date getCreated_at() {
		return created_at;
	}

	public String getKey() {
		return key;
	}

	public Date getModified_at() {
		return modified_at;
	}

	public String getType() {
		return type;
	}

	public String getValue() {
		return value;
	}

	public Integer get_id() {
		return _id;
	}

	/**
	 * Stamps the dates and namespaces the key before writing, so a plain key "42" of type "img" is
	 * stored as "img::42".
	 */
	public void save(JournalDbHelper dbHelper) {
		try {

			Dao<CacheKeyVal, Integer> dao = dbHelper.getCacheKeyValDao();
			updateDatesBeforeSave();
			ensureNamespaced();
			dao.createOrUpdate(this);

		}
		catch (SQLException e) {
			throw new AssertionError(e);
		}

	}

	public void setCreated_at(final Date createdAt) {
		this.created_at = createdAt;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setModified_at(final Date modifiedAt) {
		this.modified_at = modifiedAt;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void set_id(Integer _id) {
		this._id = _id;
	}

	/**
	 * modified_at is refreshed on every save, while created_at is set only the first time.
	 */
	private void updateDatesBeforeSave() {
		Date now = new Date();
		setModified_at(now);
		if (this.created_at == null) {
			setCreated_at(now);
		}
	}

}
