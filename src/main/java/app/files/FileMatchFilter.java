/*
 * Filters File objects against a pattern fixed when of() creates the filter; each accept call
 * passes that pattern and the file to FileUtils.matchesPattern.
 */
package app.files;

import java.io.File;
import java.io.FileFilter;

final class FileMatchFilter implements FileFilter {
    private final String pattern;

    private FileMatchFilter(String pattern) {
        this.pattern = pattern;
    }

    public static FileFilter of(String pattern) {
        return new FileMatchFilter(pattern);
    }

    @Override
    public boolean accept(File file) {
        return FileUtils.matchesPattern(pattern, file);
    }
}
