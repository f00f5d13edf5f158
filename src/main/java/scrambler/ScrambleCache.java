/*
 * Maps cache keys to scrambled text for the whole process. ConcurrentHashMap lets the background
 * scrambler and UI callers use it at the same time, and this class offers no way to remove
 * entries.
 */
package scrambler;

import java.util.concurrent.ConcurrentHashMap;

public class ScrambleCache {

	private static ConcurrentHashMap<String, String> cache = new ConcurrentHashMap<>();

	public static String getCached(final String uuid) {
		return cache.get(uuid);
	}

	public static void putCached(final String uuid, final String scrambled) {
		cache.put(uuid, scrambled);

	}
}
