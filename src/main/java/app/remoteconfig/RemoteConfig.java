/*
 * Serves feature flags, store SKUs and limits through static getters that all delegate to one
 * RemoteConfigSource held in a static field. init() must run before any getter, because that field
 * starts null. init() tries to load a firebase helper class by name, installs an in-memory source
 * if none is set, and asks the source whether its cache has expired against the defaults. The
 * in-memory source answers every lookup from the lazily built defaults map, so with it callers get
 * the values listed in loadDefaults.
 */
package app.remoteconfig;

import app.billing.ProStatusManager;
import app.config.AppConfig;

import java.util.HashMap;

public class RemoteConfig {

    /**
     * Assigned only in init() and null until then.
     */
    private static RemoteConfigSource source;

    // Default values served by the in-memory config
    private static HashMap<String, Object> defaults;

    public static boolean isAnalyticsEnabled() {return (boolean)getBoolean("enable_analytics");}

    public static boolean getBoolean(String key) {
        return source.getBoolean(key);
    }

    public static boolean isCrashlyticsAppLogEnabled() {
        return (boolean)getBoolean("crashlytics_applog");
    }

    public static boolean isCrashlyticsEnabled() {
        return (boolean)getBoolean("crashlytics");
    }

    public static boolean isCrashlyticsPrefsEnabled() {
        return (boolean)getBoolean("crashlytics_prefs");
    }

    /**
     * Builds the map once on the first call and returns the same instance afterwards. Both init()
     * and every in-memory lookup call it.
     */
    private static HashMap<String, Object> loadDefaults() {

        if (defaults == null) {

            defaults = new HashMap();
            defaults.put("store_visible", true);    // store button visible
            defaults.put("store_lifetime", true);   // lifetime purchase button visible
            defaults.put("store_lifetime_menu", true);   // lifetime purchase menu visible
            defaults.put("store_monthly", false);   // monthly purchase button visible
            defaults.put("store_annual", false);    // annual purchase button visible

            defaults.put("store_text","");          // store banner text
            defaults.put("store_features","");      // pro features text
            defaults.put("store_appbar", false);    // show button in appbar


            defaults.put("lifetime_sku", "pro_upgrade_8");                              // lifetime SKU
            defaults.put("lifetime_sku_reduced", "pro_upgrade_reduced");                // reduced lifetime SKU

            defaults.put("annual_sku", "pro_subscription_annual_3");                    // annual SKU
            defaults.put("monthly_sku", "pro_subscription_monthly_3");                  // monthly SKU

            defaults.put("enable_analytics", false);    // analytics
            defaults.put("enable_perfmon", false);      // perf monitoring
            defaults.put("enable_events", false);       // event logging
            defaults.put("sync_log_upload", 0);         // sync log upload
            defaults.put("log_soft_errors", true);      // log 'soft' errors
            defaults.put("crashlytics", true);          // enable crashlytics
            defaults.put("crashlytics_applog", false);  // log application log messages to crashlytics
            defaults.put("crashlytics_prefs", true);    // log preferences
            defaults.put("enable_applog", AppConfig.timingLogEnabled);      // applog
            defaults.put("rate_app_visible", true);     // show option to rate app
            // Stored as a Long so the in-memory getLong cast succeeds.
            defaults.put("rate_app_limit", 10L);        // rate app limit
            defaults.put("limit_crypto", false);        // limit crypto features
        }
        return defaults;
    }

    private static Long getLong(String key) {
        return source.getLong(key);
    }

    /**
     * A missing value becomes 0 instead of a null unboxing; with the defaults the result is 10.
     */
    static public long getRateAppLimit() {
        Long val = getLong("rate_app_limit");
        if (val == null)
            return 0L;
        return val;
    }

    static public boolean isRateAppVisible() {
        return (boolean)getBoolean("rate_app_visible");
    }

    /**
     * True whenever timing logging is enabled in AppConfig; otherwise the enable_applog flag
     * decides. That default equals timingLogEnabled, so with the in-memory source the result is
     * false when the setting is false.
     */
    public static boolean isApplogEnabled() {
        if (!AppConfig.timingLogEnabled)
            return (boolean) getBoolean("enable_applog");
        return true;
    }

    public static boolean isPerfmonEnabled() {
        return (boolean)getBoolean("enable_perfmon");
    }

    public static boolean isEventsEnabled() {
        return (boolean)getBoolean("enable_events");
    }

    public static boolean isStoreAppbarEnabled() {
        return (boolean)getBoolean("store_appbar");
    }

    public static boolean isLogSoftErrors() {
        return (boolean)getBoolean("log_soft_errors");
    }

    public static String getLifetimeSku() {
        return (String)getString("lifetime_sku");
    }

    public static String getLifetimeSkuReduced() {
        return (String)getString("lifetime_sku_reduced");
    }

    public static String getAnnualSku() {
        return (String)getString("annual_sku");
    }

    public static String getMonthlySku() {
        return (String)getString("monthly_sku");
    }

    public static boolean isCryptoLimited() {
        return (boolean)getBoolean("limit_crypto");
    }

    /**
     * Returns false whenever AppConfig.legacyFlag is off. Otherwise pro access forces true, and
     * only users without pro access depend on store_visible. The flag is read before the pro
     * check, so the source is queried in every legacy case. With the defaults store_visible is
     * true, so the result is true whenever legacyFlag is on.
     */
    public static Boolean isStoreVisible() {
        if (!AppConfig.legacyFlag)
            return false;
        boolean flagVisible = getBoolean("store_visible");
        boolean isPro = ProStatusManager.getInstance().hasProAccess();
        if (isPro)
            return true;

        return flagVisible;
    }

    public static String getString(String key) {
        return (String)source.getString(key);
    }

    public static void init() {

        // Passed to isCacheExpired as the cache lifetime in seconds: 3*60*60 = 10800 in the normal
        // case.
        int cacheTime = AppConfig.timingLogEnabled ? 10 : 3*60*60;  // 3 hours, or 10 seconds with timing log enabled

        // Load the firebase helper class if it is bundled
        try {
            // Class.forName initializes the class, so its static initializer runs if the class is
            // bundled. When it is absent, the ClassNotFoundException is swallowed and startup
            // continues.
            Class.forName("fi.albedor.simplejournal.online.firebase.RemoteConfigHelper");
        }
        catch (Exception e) {
            // ignore, continue
        }

        // Keeps a source that is already set, so calling init() again does not replace it at this
        // step.
        if (source == null)
            source = new RemoteConfig.InMemoryRemoteConfig();

        // fall back to the in-memory defaults
        if (!source.isCacheExpired(loadDefaults(), cacheTime)) {
            source = new RemoteConfig.InMemoryRemoteConfig();
        }
    }

    public static void refresh() {
        source.fetch();
    }

    /**
     * Throws whenever limit_crypto is true; with the in-memory default of false it returns
     * normally.
     */
    public static void checkEncryption() throws Exception {
        if (RemoteConfig.isCryptoLimited()) {
            throw new Exception("Encryption not available");
        }
    }

    /**
     * Fallback source: it always reports its cache as expired, does nothing on fetch, and looks
     * every key up in the shared defaults map.
     */
    private static class InMemoryRemoteConfig implements RemoteConfigSource {

        @Override
        public boolean isCacheExpired(HashMap<String, Object> keys, int secondsExpire) {
            return true;
        }

        @Override
        public boolean getBoolean(String s) {
            HashMap<String, Object> settings = loadDefaults();
            // Unboxing a missing key throws NullPointerException, so this only works for keys
            // present in the defaults; getString and getLong instead return null for missing keys.
            return (boolean)settings.get(s);
        }

        @Override
        public String getString(String s) {
            HashMap<String, Object> defaults = loadDefaults();
            return (String) defaults.get(s);
        }

        @Override
        public Long getLong(String s) {
            HashMap<String, Object> defaults = loadDefaults();
            return (Long)defaults.get(s);
        }

        @Override
        public void fetch() {
            // no-op
        }
    }
}
