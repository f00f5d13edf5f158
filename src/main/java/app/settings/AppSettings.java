/*
 * Provides typed getters and setters for app settings and saved state, kept in two stores. Most
 * keys live in the default SharedPreferences, while a few go through the database as ConfigKeyVal
 * rows: keyring, terms_agreed, state_puppy, state_nappy, the drive sync logfile id and the coffee
 * counters. The constructor fills a static defaults map once per process. The private preference
 * readers pass each key's default from that map, so boolean, long and integer keys need an entry
 * of the matching boxed type there. Nothing else is cached: each getter reads its store again on
 * every call, and some setters follow their asynchronous apply with a blocking commit.
 */
package app.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.PreferenceManager;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import fi.albedor.simplejournal.R;
import fi.albedor.simplejournal.db.model.ConfigKeyVal;

import app.crypto2.GsonFactory2;
import app.db.JournalDbHelper;
import app.log.FirebaseHelper;

import java.util.Date;
import java.util.HashMap;

import androidx.core.content.res.ResourcesCompat;

/*
 * All settings on 1 place.
 */
public class AppSettings
{

    /**
     * Used for the preferences lookup, the lazily fetched database helper, and the asset and
     * font-resource loads in getTypeface.
     */
    private Context context;

    /**
     * The readers dereference the static defaults map without a null check, so the map is filled
     * here, before any instance method can run.
     */
    public AppSettings(Context context)
    {
        this.context = context;
        initDefaults();
    }

    // DEFS

    private static HashMap<String, Object> defaults;

    /**
     * Returns the process-wide map. The static field is tested first, so only the first
     * construction runs the initializer and every later instance shares the same map.
     */
    private HashMap<String, Object> initDefaults()
    {
        if (defaults != null)
            return defaults;

        // Each default's Java type must match the accessor that reads it: Boolean for getBoolean,
        // String for getString and the parsing getters, Integer for getInteger, and Long with the
        // L suffix for getLong. The cast on the default fails otherwise. Numbers picked from
        // lists, such as "120" or "5", stay Strings because they are read as text and then parsed.
        defaults =
                new HashMap<String, Object>()
                {{
                    // Double-brace initialization: these puts run in the instance initializer of
                    // an anonymous HashMap subclass, which is then assigned to the static field.
                    put("font_family", "monospace");
                    put("font_size", "medium");
                    put("superscroll", true);
                    put("auth_fingerprint", false);
                    put("auth_backup_password", "");
                    put("auth_backup_password_hash", "");
                    put("auth_with_device_credential", true);
                    put("auth_allow_recovery", false);
                    put("auth_rejection_message", "");
                    put("auth_ask_password_automatically", true);
                    // The three grace periods are read by getFloatValue, so "120" becomes 120.0f.
                    // A stored string that fails to parse yields 0, not this default.
                    put("auth_grace_period", "120");
                    put("auth_grace_period_edit", "120");
                    put("auth_grace_period_other", "120");
                    put("auth_keep_unlocked", false);
                    put("auth_scramble_lock", false);
                    put("auth_scramble_allow_drawer", false);
                    put("auth_scramble_allow_new", false);
                    put("auth_onscreen_sensor", false);
                    put("auth_init_automatically", true);
                    put("auth_init_on_entry_tap", true);
                    put("auth_open_entry_after_auth", true);
                    put("security_allow_screenshots_main_view", false);
                    put("security_allow_screenshots_edit_view", true);
                    put("security_allow_screenshots_settings", true);
                    put("security_allow_backup", true);
                    put("location_tags", false);
                    put("dark_theme", "default");
                    put("dark_theme_enabled", true);
                    put("light_theme", "light");
                    put("theme_dark_sepia", false);
                    put("scramble", false);
                    put("scramble_random_shift", false);
                    // Read through getIntegerValue, so "5" becomes 5. A stored value that fails to
                    // parse falls back to parsing this "5" again.
                    put("scramble_image_grid_size", "5");
                    put("fullscreen", true);
                    put("material_fab", true);
                    put("material_fab_hide", false);
                    put("material_fab_reverse", true);
                    put("fab_allowed", true);
                    put("state_fab_ready", true);
                    put("sync_enabled", false);
                    // A null default means getString returns null while the key is unset. The same
                    // holds for the other null entries.
                    put("sync_key", null);
                    put("sync_socket", false);
                    put("sync_auto", false);
                    // The keyring getter reads the database through getConfigValue, which never
                    // consults this map, so this entry affects only preference reads of the same
                    // name.
                    put("keyring", null);
                    put("master_key", null);
                    // Read by getFloat: "1" becomes 1.0f, which getThumbnailSize widens to a
                    // double.
                    put("thumbnail_size", "1");
                    put("grayscale_thumbnails", true);
                    put("drive_autosync", false);
                    put("drive_autosync_delay", "5");
                    put("drive_sync_enabled", false);
                    put("timestamp_format", "default");
                    put("remember_open_journal", true);
                    put("remember_search_and_scroll", true);
                    put("dev_simulate_no_fingerprint_sensor", false);
                    put("dev_allow_auth_overrides", false);
                    put("dev_update_ui_when_leaving", false);
                    put("dev_disable_fa", false);
                    put("dev_disable_sel", false);
                    put("dev_disable_cal", false);
                    put("dev_disable_cpdf", false);
                    put("dev_disable_crashlytics", false);
                    put("dev_disable_applog", false);
                    put("color_links_by_journal", true);
                    put("edit_start_appbar_collapsed", false);
                    put("edit_save_on_back", true);
                    put("drive_wifi_only", false);
                    put("drive_obey_device_sync_setting", true);
                    put("auth_keep_unlocked_in_edit", false);
                    put("auth_return_to_main", false);
                    put("thick_leftbar", false);
                    put("prevent_default_journal", false);
                    put("new_entry_disabled", false);
                    put("keep_menu_open", false);
                    // terms_agreed is read from the database by getTermsAgreed, so its null there
                    // comes from a missing row, not from this entry.
                    put("terms_agreed", null);
                    put("dev_loader_delay", "0");
                    // getIntegerValue turns "-1" into -1, the value returned when nothing parsable
                    // is stored.
                    put("dev_loader_watchdog_override", "-1");
                    put("dev_loader_block_restart", false);
                    put("advanced_colorpicker", false);
                    put("dev_disable_autosave", false);
                    put("reverse_sort", false);
                    put("backup_nag", true);
                    put("drive_warn_failure", true);
                    // Plain Integer (no quotes) because getChangesAckVersion reads it through
                    // getInteger. The same applies to bucket and the state_sorting entries.
                    put("changes_ack_version", 0);
                    put("custom_theme_dark", null);
                    put("custom_theme_light", null);
                    put("use_custom_themes", false);
                    put("thick_divider", false);
                    put("block_reset_journal_on_back", false);
                    put("bucket", 0);
                    put("autoindent", false);
                    put("autoindent_wrapped_lines", false);

                    put("export_key", null);

                    put("auth_allow_new_from_template", false);

                    put("state_request_reload", false);
                    put("state_sorting_all_journals", 0);
                    // The create-journal sort starts at 1000, while the all-journals sort starts
                    // at 0. Both are returned by getInteger until a setter writes them.
                    put("state_sorting_create_journal", 1000);
                    put("state_unsaved_entry", null);

                    put("state_name_change_notification_shown", false);

                    // Version keys start at -1, which callers get back from getInteger until the
                    // matching setter runs.
                    put("state_current_version", -1);
                    put("state_previous_version", -1);
                    put("state_updated_to_version", -1);
                    put("state_features_cached", null);
                    put("state_enable_cloud_available", false);
                    put("state_drive_sync_logfile_newest", null);
                    // Timestamps use 0L so getLong has a Long to unbox. Each of these is read
                    // through getDate.
                    put("state_drive_lastsync", 0L);
                    put("state_important_read", false);
                    put("state_important_read_level", 0);
                    put("state_puppy", null);
                    put("state_nappy", null);
                    put("state_drive_sync_status", null);
                    put("state_drive_sync_local_lock", 0L);
                    put("state_remember_ui", null);
                    put("state_remember_search", null);
                    put("state_fingerprint_sensor_type_onscreen_guess", false);
                    put("state_export_params", null);
                    put("state_last_export_success", 0L);
                    put("state_last_drive_sync_success", 0L);
                    put("state_backup_warning_dismissed", 0L);
                    put("state_backup_nag_dismissed", 0L);
                    put("state_pro_upgrade", false);
                    put("state_nag_removal", false);
                    // getFirstUseDate stores the current time before its first read, so this 0L is
                    // only what the type requires.
                    put("state_first_use", 0L);
                    put("state_show_longtap_edit_hint", true);
                    put("state_export_encryption", 0);
                    put("state_request_journal", null);

                }};
        return defaults;
    }

    // CONVENIENT METHODS

    private SharedPreferences getPreferences()
    {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
    private boolean getBoolean(String name)
    {
        // The default is unboxed for the primitive call. A key missing from the map and unset in
        // preferences throws NullPointerException, and a non-Boolean default throws
        // ClassCastException.
        return getPreferences().getBoolean(name, (Boolean) defaults.get(name));
    }
    private String getString(String name)
    {
        // A key with no entry at all, such as guid, reads as null until it is stored.
        return getPreferences().getString(name, (String) defaults.get(name));
    }
    private Long getLong(String name)
    {
        // Unboxes the Long default. For a key with 0L and nothing stored, the result is 0, not
        // null.
        return getPreferences().getLong(name, (Long) defaults.get(name));
    }
    private void putBoolean(String name, boolean value)
    {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // following read in this process already sees the new value.
        getPreferences().edit().putBoolean(name, value).apply();
    }
    private void putString(String name, String value)
    {
        // With null, the key is removed and committed synchronously. The putString below then also
        // receives null, which SharedPreferences.Editor treats as a removal too, so either way the
        // getter falls back to its default.
        if (value == null)
            getPreferences().edit().remove(name).commit();
        getPreferences().edit().putString(name, value).apply();
    }
    private void putInt(String name, Integer value)
    {
        // The Integer is unboxed for putInt. The public setters all pass an int, so a value is
        // always present.
        getPreferences().edit().putInt(name, value).apply();
    }
    private void putLong(String name, Long value)
    {
        getPreferences().edit().putLong(name, value).apply();
    }

    // stored in the database instead of the shared preferences
    private void saveConfigValue(String key, String value)
    {
        // Reuses the row found for this key when there is one. Otherwise a new row is created with
        // the key set, and the value is written to whichever row is held.
        ConfigKeyVal dbKey = ConfigKeyVal.getOne(getDbHelper(), key);
        if (dbKey == null)
        {
            dbKey = new ConfigKeyVal();
            dbKey.setKey(key);
        }
        dbKey.setValue(value);
        dbKey.save(getDbHelper());
    }

    /**
     * Returns null when no row exists for the key, which callers such as isProConfirmed rely on.
     */
    private String getConfigValue(String key)
    {
        ConfigKeyVal value = ConfigKeyVal.getOne(getDbHelper(), key);
        if (value == null) return null;
        return value.getValue();
    }

    /**
     * A missing row and unparsable text both end at 0. For example, a stored "7" gives 7 and
     * "seven" gives 0.
     */
    private int getConfigInt(String key)
    {
        String val = getConfigValue(key);
        if (val == null) return 0;
        Integer parsed = null;
        try
        {
            parsed = Integer.valueOf(val);
        }
        catch (Exception e)
        {
            // not a number, falls back to 0
        }

        if (parsed == null) parsed = 0;

        return parsed;
    }



    /**
     * Converts the stored milliseconds to a Date. With a 0L default and nothing stored, the result
     * is the epoch Date, so callers see a very old timestamp rather than null.
     */
    private Date getDate(String key)
    {
        Long value = getLong(key);
        if (value == null)
            return null;
        return new Date(value);
    }
    /**
     * The default must be an Integer for the cast. A Long default such as 0L would throw
     * ClassCastException here.
     */
    private Integer getInteger(String key)
    {
        return getPreferences().getInt(key, (Integer) defaults.get(key));
    }
    /**
     * For numeric settings stored as text, as list preferences store them. The stored string is
     * parsed first. On any failure, including a null string, the key's default is turned into text
     * with "" + and parsed instead, so a stored "abc" for dev_loader_delay gives 0.
     */
    public Integer getIntegerValue(String key)
    {
        Integer value;
        String str = getString(key);
        try
        {
            value = Integer.valueOf(str);
        }
        catch (Exception ex)
        {
            // fall back to the key's default
            value = Integer.valueOf("" + defaults.get(key));
        }
        return value;
    }
    /**
     * Shortcut whose fallback is 0, so an unset or unparsable grace period reads as zero.
     */
    public float getFloatValue(String key)
    {
        return getFloatValueOr(key, 0);
    }
    /**
     * A null string makes Float.parseFloat throw, which the catch turns into defValue, as it does
     * for text like "abc". A stored "45.5" gives 45.5f.
     */
    public float getFloatValueOr(String key, float defValue)
    {
        float value;
        String str = getString(key);
        try
        {
            value = Float.parseFloat(str);
        }
        catch (Exception ex)
        {
            // fall back to the given default
            value = defValue;
        }
        return value;
    }
    /**
     * Thick dividers scale by 2, normal ones by 0.5, making thick dividers four times as thick.
     */
    public float getDividerScale()
    {
        return isThickDivider()?2:0.5f;
    }

    // DB

    JournalDbHelper dbHelper;

    /**
     * Fetched on the first database call and then kept on the instance, so an instance that only
     * reads preferences never asks OpenHelperManager for a helper.
     */
    private JournalDbHelper getDbHelper()
    {
        if (dbHelper == null)
            dbHelper = OpenHelperManager.getHelper(context, JournalDbHelper.class);

        return dbHelper;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // PERSISTENCE
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public String getStateDriveSyncLogfileNewest()
    {
        // Database-backed, returning null until a value is saved for this key.
        return getConfigValue("state_drive_sync_logfile_newest");
    }
    public void setStateDriveSyncLogfileNewest(String id)
    {
        saveConfigValue("state_drive_sync_logfile_newest", id);
    }

    /**
     * Read from the database, not preferences. A missing row gives null.
     */
    public String getKeyring()
    {
        return getConfigValue("keyring");
    }

    public void setKeyring(String keyring)
    {
        saveConfigValue("keyring", keyring);
    }

    public String getTermsAgreed()
    {
        return getConfigValue("terms_agreed");
    }

    public void acceptTerms()
    {
        // Records acceptance as the current time serialized to JSON by the Gson from GsonFactory2,
        // so getTermsAgreed returns that JSON text, or null before acceptance.
        saveConfigValue("terms_agreed", GsonFactory2.createGson().toJson(new Date()));
    }



    public String getGuid()
    {
        // guid has no entry in defaults, so this returns null until setGuid stores one.
        return getString("guid");
    }

    public void setGuid(String guid)
    {
        putString("guid", guid);
        // putString applies its change asynchronously. This follows it with a blocking commit on
        // the same preferences.
        getPreferences().edit().commit();
    }

    /**
     * Returns -1 from the defaults until setStateCurrentVersion runs.
     */
    public Integer getStateCurrentVersion()
    {
        return getInteger("state_current_version");
    }

    public void setStateCurrentVersion(int version)
    {
        // Same pattern as setGuid: the apply inside putInt is followed by a synchronous commit.
        putInt("state_current_version", version);
        getPreferences().edit().commit();
    }

    public void setStateUpdatedToVersion(int version)
    {
        // Written with the same apply-then-commit pair. No getter for this key appears in this
        // class.
        putInt("state_updated_to_version", version);
        getPreferences().edit().commit();
    }

    public Boolean isStateRequestReload()
    {
        return getBoolean("state_request_reload");
    }

    /**
     * Read-and-clear: a true flag is reset to false before returning true, so a second call
     * returns false until setStateRequestReload(true) sets it again.
     */
    public boolean consumeStateRequestReload()
    {
        Boolean state = isStateRequestReload();
        if (state)
            setStateRequestReload(false);
        return state;
    }

    public void setStateRequestReload(boolean val)
    {
        putBoolean("state_request_reload", val);
    }

    public Integer getStatePreviousVersion()
    {
        return getInteger("state_previous_version");
    }

    public void setStatePreviousVersion(int version)
    {
        putInt("state_previous_version", version);
        getPreferences().edit().commit();
    }

    public Date getStateDriveLastsync()
    {
        return getDate("state_drive_lastsync");
    }

    public void setStateDriveLastsync(Date date)
    {
        // Stores milliseconds since the epoch, which getDate converts back. A null date fails at
        // getTime.
        putLong("state_drive_lastsync", date.getTime());
    }

    public void markDriveSyncNow()
    {
        setStateDriveLastsync(new Date());
    }

    public Date getStateBackupWarningDismissed()
    {
        return getDate("state_backup_warning_dismissed");
    }

    /**
     * Records the dismissal time as now. Before the first dismissal, the getter returns the epoch
     * Date from the 0L default.
     */
    public void markBackupWarningDismissed()
    {
        putLong("state_backup_warning_dismissed", new Date().getTime());
    }

    public Date getStateBackupNagDismissed()
    {
        return getDate("state_backup_nag_dismissed");
    }

    public Date getStateLastExportSuccess()
    {
        return getDate("state_last_export_success");
    }

    /**
     * Stamps the current time. getStateLastExportSuccess reads it back as a Date, with the epoch
     * before any export.
     */
    public void markExportSuccess()
    {
        putLong("state_last_export_success", new Date().getTime());
    }

    public Date getStateLastDriveSyncSuccess()
    {
        return getDate("state_last_drive_sync_success");
    }

    public void markDriveSyncSuccess()
    {
        putLong("state_last_drive_sync_success", new Date().getTime());
    }

    /**
     * getInteger returns an Integer, unboxed here to int. The default of 0 makes that unboxing
     * succeed.
     */
    public int getStateImportantReadLevel()
    {
        return getInteger("state_important_read_level");
    }

    public void setStateImportantReadLevel(int level)
    {
        putInt("state_important_read_level", level);
    }

    /**
     * Database-backed and null until set. isProConfirmed treats any non-null value as
     * confirmation.
     */
    public String getStatePuppy()
    {
        return getConfigValue("state_puppy");
    }

    public void setStatePuppy(String puppy)
    {
        saveConfigValue("state_puppy", puppy);
    }

    /**
     * Database-backed like state_puppy, with null when no row exists.
     */
    public String getStateNappy()
    {
        return getConfigValue("state_nappy");
    }

    public void setStateNappy(String puppy)
    {
        saveConfigValue("state_nappy", puppy);
    }

    public String getStateDriveSyncStatus()
    {
        return getString("state_drive_sync_status");
    }

    /**
     * Passing null removes the key, after which the getter returns the null default.
     */
    public void setStateDriveSyncStatus(String status)
    {
        putString("state_drive_sync_status", status);
    }

    public String getStateRememberUi()
    {
        return getString("state_remember_ui");
    }

    public void setStateRememberUi(String ui)
    {
        putString("state_remember_ui", ui);
    }

    public String getStateRememberSearch()
    {
        return getString("state_remember_search");
    }

    public void setStateRememberSearch(String search)
    {
        putString("state_remember_search", search);
    }

    public boolean isStateFingerprintSensorTypeOnscreenGuess()
    {
        return getBoolean("state_fingerprint_sensor_type_onscreen_guess");
    }

    public void setStateFingerprintSensorTypeOnscreenGuess(boolean onscreen)
    {
        putBoolean("state_fingerprint_sensor_type_onscreen_guess", onscreen);
    }

    public String getStateExportParams()
    {
        return getString("state_export_params");
    }

    public void setStateExportParams(String exportParams)
    {
        putString("state_export_params", exportParams);
    }

    /**
     * 0 until set, read via getInteger.
     */
    public Integer getStateSortingAllJournals()
    {
        return getInteger("state_sorting_all_journals");
    }

    public void setStateSortingAllJournals(int sort)
    {
        putInt("state_sorting_all_journals", sort);
    }

    public Integer getStateSortingCreateJournal()
    {
        return getInteger("state_sorting_create_journal");
    }

    public void setStateSortingCreateJournal(int sort)
    {
        putInt("state_sorting_create_journal", sort);
    }

    public String getStateUnsavedEntry()
    {
        return getString("state_unsaved_entry");
    }

    /**
     * A null entry removes the key. The blocking commit afterwards puts the change on disk before
     * this returns.
     */
    public void setStateUnsavedEntry(String entry)
    {
        putString("state_unsaved_entry", entry);
        getPreferences().edit().commit();
    }

    public void setStateEnableCloudAvailable(Boolean yes)
    {
        // The Boolean argument is unboxed for putBoolean, and the change is flushed with a
        // blocking commit.
        putBoolean("state_enable_cloud_available", yes);
        getPreferences().edit().commit();
    }

    public String getStateRequestJournal()
    {
        return getString("state_request_journal");
    }
    public void setStateRequestJournal(String key)
    {
        putString("state_request_journal", key);
    }

    public void setStateProUpgrade(boolean val)
    {
        putBoolean("state_pro_upgrade", val);
    }

    public boolean isStateProUpgrade()
    {
        return getBoolean("state_pro_upgrade");
    }

    public void setStateNagRemoval(boolean val)
    {
        putBoolean("state_nag_removal", val);
    }

    // A pro status confirmed by a purchase check is cached in state_puppy.
    public boolean isProConfirmed()
    {
        return getStatePuppy() != null;
    }

    public Date getFirstUseDate()
    {
        // The first call records the current time, so first use is when this was first asked.
        if (!getPreferences().contains("state_first_use"))
            putLong("state_first_use", new Date().getTime());
        // The apply above has already updated the in-memory values, so this read sees the
        // just-stored time even before the disk write finishes.
        return getDate("state_first_use");
    }

    // The getters read the preferences on every call, so there is nothing cached to reload.
    public void reload()
    {
    }

    public boolean isStateNagRemoval()
    {
        return getBoolean("state_nag_removal");
    }

    public boolean isStateShowLongtapEditHint()
    {
        return getBoolean("state_show_longtap_edit_hint");
    }

    public void setStateShowLongtapEditHint(boolean val)
    {
        putBoolean("state_show_longtap_edit_hint", val);
    }

    public int getStateExportEncryption()
    {
        return getInteger("state_export_encryption");
    }

    public void setStateExportEncryption(int method)
    {
        putInt("state_export_encryption", method);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // PROP >>> SETTINGS
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public boolean isDevSimulateNoFingerprintSensor()
    {
        return getBoolean("dev_simulate_no_fingerprint_sensor");
    }

    public boolean isDevAllowAuthOverrides()
    {
        return getBoolean("dev_allow_auth_overrides");
    }

    public boolean isDevUpdateUiWhenLeaving()
    {
        return getBoolean("dev_update_ui_when_leaving");
    }

    // always disallowed, the stored preference is not read
    public Boolean isSecurityAllowBackup()
    {
        return false;
    }

    public Boolean isSecurityAllowScreenshotsMainView()
    {
        return getBoolean("security_allow_screenshots_main_view");
    }

    public Boolean isSecurityAllowScreenshotsEditView()
    {
        return getBoolean("security_allow_screenshots_edit_view");
    }

    public boolean isSecurityAllowScreenshotsSettings()
    {
        return getBoolean("security_allow_screenshots_settings");
    }

    public Boolean isScramble()
    {
        return getBoolean("scramble");
    }

    public void setScramble(boolean val)
    {
        putBoolean("scramble", val);
    }

    public Boolean isScrambleRandomShift()
    {
        return getBoolean("scramble_random_shift");
    }

    public Integer getScrambleImageGridSize()
    {
        // "5" by default, parsed to 5. An unparsable stored value gives 5 again through the
        // default.
        return getIntegerValue("scramble_image_grid_size");
    }

    public boolean isFullscreen()
    {
        return getBoolean("fullscreen");
    }

    public boolean isMaterialFab()
    {
        return getBoolean("material_fab");
    }

    public boolean isMaterialFabHide()
    {
        return getBoolean("material_fab_hide");
    }

    public boolean isFabAllowed()
    {
        return getBoolean("fab_allowed");
    }

    public boolean isFabReady()
    {
        return getBoolean("state_fab_ready");
    }

    public boolean isMaterialFabReverse()
    {
        return getBoolean("material_fab_reverse");
    }

    public boolean isSuperscroll()
    {
        return getBoolean("superscroll");
    }

    /**
     * Maps the size name to points, with "medium" (the default) giving 14. Any unrecognized name
     * gives 10, the same as extra-small.
     */
    public float getFontSizePt()
    {
        String size = getString("font_size");

        switch (size)
        {
            case "extra-large":
                return 18;
            case "large":
                return 16;
            case "medium":
                return 14;
            case "small":
                return 12;
            case "extra-small":
                return 10;
            default:
                return 10;
        }
    }

    public String getFontFamily()
    {
        return  getString("font_family");
    }

    /**
     * serif and monospace use built-in faces, sans-serif loads Roboto from the app assets, and
     * three names load bundled font resources. Any other name gives Typeface.DEFAULT. An exception
     * during loading is reported through FirebaseHelper.recordSoftError, and Typeface.DEFAULT is
     * returned instead.
     */
    public Typeface getTypeface()
    {
        String font = getFontFamily();
        Typeface fontface;
        try
        {
            switch (font)
            {
                case "serif":
                    fontface = Typeface.SERIF;
                    break;
                case "monospace":
                    fontface = Typeface.MONOSPACE;
                    break;
                case "sans-serif":
                    fontface = Typeface.createFromAsset(context.getAssets(), "roboto/Roboto-Regular.ttf");
                    break;
                case "bad script":
                    // ResourcesCompat.getFont throws if the resource can't be retrieved. The catch
                    // below turns that into the default face.
                    fontface = ResourcesCompat.getFont(context, R.font.bad_script);
                    break;
                case "macondo":
                    fontface = ResourcesCompat.getFont(context, R.font.macondo);
                    break;
                case "indie flower":
                    fontface = ResourcesCompat.getFont(context, R.font.indie_flower);
                    break;
                default:
                    fontface = Typeface.DEFAULT;
                    break;
            }
        }
        catch (Exception e)
        {
            // weird situation
            FirebaseHelper.recordSoftError(e);

            fontface = Typeface.DEFAULT;
        }



        return fontface;
    }

    public boolean isDarkThemeEnabled()
    {
        return getBoolean("dark_theme_enabled");
    }

    public String getDarkTheme()
    {
        return getString("dark_theme");
    }

    public String getLightTheme()
    {
        return getString("light_theme");
    }

    public double getThumbnailSize()
    {
        // Goes through getFloat, which has no fallback, so a non-numeric stored value propagates
        // an exception to the caller.
        return getFloat("thumbnail_size");
    }

    public String getTimestampFormat()
    {
        return getString("timestamp_format");
    }

    public boolean isGrayscaleThumbnails()
    {
        return getBoolean("grayscale_thumbnails");
    }

    public boolean isEditSaveOnBack()
    {
        return getBoolean("edit_save_on_back");
    }

    public boolean isEditStartAppbarCollapsed()
    {
        return getBoolean("edit_start_appbar_collapsed");
    }

    public boolean isRememberOpenJournal()
    {
        return getBoolean("remember_open_journal");
    }

    public boolean isRememberSearchAndScroll()
    {
        return getBoolean("remember_search_and_scroll");
    }

    public boolean isPreventDefaultJournal()
    {
        return getBoolean("prevent_default_journal");
    }

    public boolean isNewEntryDisabled()
    {
        return getBoolean("new_entry_disabled");
    }

    public boolean isKeepMenuOpen()
    {
        return getBoolean("keep_menu_open");
    }

    public boolean isColorLinksByJournal()
    {
        return getBoolean("color_links_by_journal");
    }

    public boolean isReverseSort()
    {
        return getBoolean("reverse_sort");
    }

    /**
     * Unlike getFloatValueOr, there is no fallback here: text that fails to parse throws
     * NumberFormatException, and a null string throws from Float.valueOf.
     */
    private Float getFloat(String key)
    {
        // stored as a String but read as float
        return Float.valueOf(getString(key));
    }

    public boolean isThickLeftbar()
    {
        return getBoolean("thick_leftbar");
    }

    public boolean isThickDivider()
    {
        return getBoolean("thick_divider");
    }

    public void setThickDivider(Boolean val)
    {
        putBoolean("thick_divider", val);
    }



    public boolean isButtonAdvancedColorpicker()
    {
        return getBoolean("advanced_colorpicker");
    }

    public boolean isBlockResetJournalOnBack()
    {
        return getBoolean("block_reset_journal_on_back");
    }

    /**
     * Integer default 0, read with getInt and unboxed to int.
     */
    public int getBucket()
    {
        return getInteger("bucket");
    }

    public void setBucket(int bucket)
    {
        putInt("bucket", bucket);
    }

    public boolean isAutoindent()
    {
        return getBoolean("autoindent");
    }
    public boolean isAutoindentWrappedLines()
    {
        return getBoolean("autoindent_wrapped_lines");
    }

    public int getChangesAckVersion()
    {
        return getInteger("changes_ack_version");
    }

    public void setChangesAckVersion(int value)
    {
        putInt("changes_ack_version", value);
    }

    public String getCustomThemeDark()
    {
        return getString("custom_theme_dark");
    }

    public void setCustomThemeDark(String val)
    {
        putString("custom_theme_dark", val);
    }

    public String getCustomThemeLight()
    {
        return getString("custom_theme_light");
    }

    public void setCustomThemeLight(String val)
    {
        putString("custom_theme_light", val);
    }

    public int getCoffeeCups()
    {
        // Database-backed counter. A missing row or unparsable text reads as 0 through
        // getConfigInt.
        return getConfigInt("coffee_cups");
    }

    public void setCoffeeCups(int count)
    {
        // Stored as decimal text, for example 3 becomes "3", which getConfigInt parses back.
        saveConfigValue("coffee_cups", Integer.toString(count));
    }

    public int getCoffeeTotal()
    {
        return getConfigInt("coffee_total");
    }

    public void setCoffeeTotal(int count)
    {
        saveConfigValue("coffee_total", Integer.toString(count));
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////
    //
    //            AUTH  (initial auth, access granted, whatever)
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////


    public Boolean isAuthAllowRecovery()
    {
        return getBoolean("auth_allow_recovery");
    }

    public void setAuthAllowRecovery(boolean tru)
    {
        // Written with apply and then a blocking commit, as the other auth setters are.
        putBoolean("auth_allow_recovery", tru);
        getPreferences().edit().commit();
    }

    public boolean isAuthAllowNewFromTemplate()
    {
        return getBoolean("auth_allow_new_from_template");
    }

    public Boolean isAuthInitAutomatically()
    {
        return getBoolean("auth_init_automatically");
    }

    // the stored value only counts when auth overrides are allowed
    public boolean isAuthInitOnEntryTap()
    {
        if (isDevAllowAuthOverrides())
            return getBoolean("auth_init_on_entry_tap");
        // With overrides off, this path is taken and the stored value is not read.
        return true;
    }

    public boolean isAuthOnscreenSensor()
    {
        return getBoolean("auth_onscreen_sensor");
    }

    // the stored value only counts when auth overrides are allowed
    public boolean isAuthOpenEntryAfterAuth()
    {
        if (isDevAllowAuthOverrides())
            return getBoolean("auth_open_entry_after_auth");
        return true;
    }

    public Boolean isAuthKeepUnlocked()
    {
        return getBoolean("auth_keep_unlocked");
    }

    public boolean isAuthKeepUnlockedInEdit()
    {
        return getBoolean("auth_keep_unlocked_in_edit");
    }

    public boolean isAuthReturnToMain()
    {
        return getBoolean("auth_return_to_main");
    }

    public float getAuthGracePeriod()
    {
        // "120" by default, giving 120.0f. An unparsable or missing value gives 0 through
        // getFloatValue.
        return getFloatValue("auth_grace_period");
    }

    public float getAuthGracePeriodEdit()
    {
        return getFloatValue("auth_grace_period_edit");
    }

    public float getAuthGracePeriodOther()
    {
        return getFloatValue("auth_grace_period_other");
    }
    public String getAuthRejectionMessage()
    {
        // Empty string by default, so callers get "" rather than null while nothing is stored.
        return getString("auth_rejection_message");
    }

    public Boolean isAuthScrambleAllowDrawer()
    {
        return getBoolean("auth_scramble_allow_drawer");
    }

    public Boolean isAuthScrambleAllowNew()
    {
        return getBoolean("auth_scramble_allow_new");
    }

    public Boolean isAuthScrambleLock()
    {
        return getBoolean("auth_scramble_lock");
    }

    public boolean isAuthFingerprint()
    {
        return getBoolean("auth_fingerprint");
    }
    public void setAuthFingerprint(Boolean auth)
    {
        putBoolean("auth_fingerprint", auth);
        getPreferences().edit().commit();
    }

    public String getAuthBackupPassword()
    {
        // Reads "" while unset, because the default here is the empty string.
        return getString("auth_backup_password");
    }
    public void setAuthBackupPassword(String password)
    {
        // A null password removes the key, after which the getter returns "" from the defaults.
        putString("auth_backup_password", password);
        getPreferences().edit().commit();
    }

    public String getAuthBackupPasswordHash()
    {
        return getString("auth_backup_password_hash");
    }
    public void setAuthBackupPasswordHash(String password)
    {
        // As with the password setter, null removes the key, so the hash reads as "" again.
        putString("auth_backup_password_hash", password);
        getPreferences().edit().commit();
    }

    public Boolean isAuthWithDeviceCredential()
    {
        return getBoolean("auth_with_device_credential");
    }
    public void setAuthWithDeviceCredential(boolean auth)
    {
        // Unlike the drive and dev setters, which only apply, this one also forces a synchronous
        // commit.
        putBoolean("auth_with_device_credential", auth);
        getPreferences().edit().commit();
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////
    //
    //            DRIVE
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public boolean isDriveSyncEnabled()
    {
        return getBoolean("drive_sync_enabled");
    }

    public void setDriveSyncEnabled(boolean enabled)
    {
        // apply only, with no following commit, so the disk write may finish after this returns.
        putBoolean("drive_sync_enabled", enabled);
    }

    public boolean isDriveWifiOnly()
    {
        return getBoolean("drive_wifi_only");
    }

    public boolean isDriveObeyDeviceSyncSetting()
    {
        return getBoolean("drive_obey_device_sync_setting");
    }

    @Deprecated
    public boolean isDriveWarnFailure()
    {
        return getBoolean("drive_warn_failure");
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //
    //            LOCATION
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public Boolean isLocationTags()
    {
        return getBoolean("location_tags");
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    public void setDarkTheme(String darktheme)
    {
        putString("dark_theme", darktheme);
    }

    public void setDarkThemeEnabled(boolean val)
    {
        putBoolean("dark_theme_enabled", val);
    }

    public void setLightTheme(String theme)
    {
        putString("light_theme", theme);
    }

    public void setMaterialFabReverse(boolean reverse)
    {
        putBoolean("material_fab_reverse", reverse);
    }

    public void setBackupNag(boolean enabled)
    {
        putBoolean("backup_nag", enabled);
    }

    @Deprecated
    public boolean isBackupNag()
    {
        return getBoolean("backup_nag");
    }

    public boolean isDevLoaderBlockRestart()
    {
        return getBoolean("dev_loader_block_restart");
    }

    public Integer getDevLoaderWatchdogOverride()
    {
        // Parsed from text, defaulting to -1 when nothing parsable is stored.
        return getIntegerValue("dev_loader_watchdog_override");
    }

    public Integer getDevLoaderDelay()
    {
        // Parsed from text. "0" is the default and also the fallback when the stored value fails
        // to parse.
        return getIntegerValue("dev_loader_delay");
    }

    public boolean isDevDisableCrashlytics()
    {
        return getBoolean("dev_disable_crashlytics");
    }

    public boolean isDevDisableFa()
    {
        return getBoolean("dev_disable_fa");
    }

    public boolean isDevDisableSel()
    {
        return getBoolean("dev_disable_sel");
    }

    public boolean isDevDisableCal()
    {
        return getBoolean("dev_disable_cal");
    }

    public boolean isDevDisableCpdf()
    {
        return getBoolean("dev_disable_cpdf");
    }

    public boolean isDevDisableAutosave()
    {
        return getBoolean("dev_disable_autosave");
    }

    public boolean isDevDisableApplog()
    {
        return getBoolean("dev_disable_applog");
    }

    public void setDevDisableCrashlytics(boolean disabled)
    {
        // The dev setters use apply only, so the value is visible in this process at once but
        // reaches disk in the background.
        putBoolean("dev_disable_crashlytics", disabled);
    }

    public void setDevDisableFa(boolean disabled)
    {
        putBoolean("dev_disable_fa", disabled);
    }

    public void setDevDisableSel(boolean disabled)
    {
        putBoolean("dev_disable_sel", disabled);
    }

    public void setDevDisableCal(boolean disabled)
    {
        putBoolean("dev_disable_cal", disabled);
    }

    public void setDevDisableCpdf(boolean disabled)
    {
        putBoolean("dev_disable_cpdf", disabled);
    }

    public void setDevDisableApplog(boolean disabled)
    {
        putBoolean("dev_disable_applog", disabled);
    }

}
