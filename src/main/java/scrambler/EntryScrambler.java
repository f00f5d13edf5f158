/*
 * Returns a scrambled copy of an entry's text. The result is computed once per entry version and
 * random-shift setting, then reused from ScrambleCache.
 */
package scrambler;

import app.ui.BaseActivity;

import fi.albedor.simplejournal.db.model.Entry;

public class EntryScrambler {

    /**
     * Joins uuid, modification time in milliseconds and an "r" flag, for example "abc:5000:r".
     * Editing an entry changes the time, so the old cached text is no longer hit.
     */
    private static String cacheKey(Entry entry, boolean withRandomShift) {
        return entry.getUuid() + ":" + entry.getModified_at()
            .getTime() + ":" + (withRandomShift ? "r" : "");
    }

    public static String scrambledText(BaseActivity activity, Entry entry) {
        boolean withRandomShift = activity.getSettings().isScrambleRandomShift();

        String cacheKey = cacheKey(entry, withRandomShift);

        String scrambled = ScrambleCache.getCached(cacheKey);

        // On a hit the earlier result is returned, so a given entry looks the same each time even
        // though scrambling is random.
        if (scrambled != null) {

            return scrambled;
        }

        String text = entry.getText();
        scrambled = TextScrambler.scramble(text, withRandomShift);

        ScrambleCache.putCached(cacheKey, scrambled);

        return scrambled;

    }

}
