/*
 * Backend behind RemoteConfig: typed lookups by key, a cache-expiry check taking defaults and a
 * lifetime in seconds, and fetch.
 */
package app.remoteconfig;

import java.util.HashMap;

public interface RemoteConfigSource {
    boolean isCacheExpired(HashMap<String, Object> defaults, int cacheSeconds);

    boolean getBoolean(String s);

    String getString(String s);

    Long getLong(String s);

    void fetch();
}
