/*
 * Keeps a process-wide, synchronized set of expanded entry uuids. A null uuid is ignored when
 * added and reported as not expanded.
 */
package app.entrylist;

import java.util.HashSet;

/**
 * Remembers which entries in the list are expanded, by uuid.
 */
public class ExpandedEntries {
    /**
     * Nothing here removes uuids, so an entry stays expanded.
     */
    private static HashSet<String> expandedUuids = new HashSet<String>();

    public synchronized static void addExpanded(String uuid) {
        if (uuid == null) {
            return;
        }
        expandedUuids.add(uuid);
    }

    public synchronized static boolean isExpanded(String uuid) {
        if (uuid == null) {
            return false;
        }
        return expandedUuids.contains(uuid);
    }
}
