/*
 * Filters directory entries against a name fixed when of() creates the filter; accept hands that
 * name, the directory and the entry name to FileUtils.matchesName.
 */
package app.files;

import java.io.File;
import java.io.FilenameFilter;

final class NameFilter implements FilenameFilter {
    private final String name;

    private NameFilter(String name) {
        this.name = name;
    }

    public static FilenameFilter of(String name) {
        return new NameFilter(name);
    }

    @Override
    public boolean accept(File file, String filename) {
        return FileUtils.matchesName(name, file, filename);
    }
}
