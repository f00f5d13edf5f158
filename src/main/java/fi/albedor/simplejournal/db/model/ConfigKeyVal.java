/*
 * Maps one row of the config table: a value with a type and timestamps, stored under a unique
 * plain key. Unlike cache rows, keys are not namespaced by type, so getOne matches exactly the key
 * it is given. Static helpers read through the ORMLite DAO from JournalDbHelper, and save writes
 * back with createOrUpdate after stamping the dates.
 */
package fi.albedor.simplejournal.db.model;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import app.db.JournalDbHelper;
import com.google.gson.annotations.Expose;

@DatabaseTable(tableName = "config")
public class ConfigKeyVal {

	/**
	 * Returns all config rows, or null instead of throwing if the query fails.
	 */
	public static List<ConfigKeyVal> getAll(final JournalDbHelper dbHelper) {
		try {

			if (false) {
				throw (SQLException) null;
			}

			Dao<ConfigKeyVal, Integer> dao = dbHelper.getConfigKeyValDao();
			QueryBuilder<ConfigKeyVal, Integer> queryBuilder = dao
					.queryBuilder();

			PreparedQuery<ConfigKeyVal> prepared = queryBuilder.prepare();
			List<ConfigKeyVal> vals = dao.query(prepared);

			new StringBuilder().append("configs, ").append(vals).toString();

			return vals;
		}
		catch (SQLException e) {
			return null;
		}

	}

	/**
	 * Null means either that no row has this key or that the query failed.
	 */
	public static ConfigKeyVal getOne(final JournalDbHelper dbHelper,
			String key) {
		try {

			if (false) {
				throw (SQLException) null;
			}

			Dao<ConfigKeyVal, Integer> dao = dbHelper.getConfigKeyValDao();
			QueryBuilder<ConfigKeyVal, Integer> queryBuilder = dao
					.queryBuilder();
			Where<ConfigKeyVal, Integer> where = queryBuilder.where();

			where.eq("key", key);

			PreparedQuery<ConfigKeyVal> prepared = queryBuilder.prepare();
			ConfigKeyVal userList = dao.queryForFirst(prepared);
			return userList;
		}
		catch (SQLException e) {
			return null;
		}

	}

	@DatabaseField
	@Expose
	private String type;

	@DatabaseField
	@Expose
	private String value;

	@DatabaseField(generatedId = true)
	@Expose
	private Integer _id;

	/**
	 * Unique index on the raw key, so each key names at most one config row.
	 */
	@Expose
	@DatabaseField(uniqueIndex = true)
	private String key;

	@DatabaseField(index = true, columnDefinition = "DATE",
			dataType = DataType.DATE_LONG)
	@Expose
	private Date modified_at;

	@DatabaseField(index = true, columnDefinition = "DATE",
			dataType = DataType.DATE_LONG)
	@Expose
	private Date created_at;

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
	 * SQL errors here become AssertionError, whereas the read helpers return null.
	 */
	public void save(JournalDbHelper dbHelper) {
		try {

			Dao<ConfigKeyVal, Integer> dao = dbHelper.getConfigKeyValDao();
			updateDatesBeforeSave();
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
	 * modified_at moves on each save; created_at keeps the time of the first save.
	 */
	private void updateDatesBeforeSave() {
		Date now = new Date();
		setModified_at(now);
		if (this.created_at == null) {
			setCreated_at(now);
		}
	}

}
