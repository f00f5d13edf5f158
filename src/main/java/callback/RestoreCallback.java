package callback;

/**
 * Handed by the legacy importer to EntryImporter along with the entries to restore. The tree
 * calls no member of it.
 */
public interface RestoreCallback {
}
