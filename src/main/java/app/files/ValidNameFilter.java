/*
 * Accepts directory entries whose names FileUtils.isValidName approves for their directory,
 * exposed as one shared stateless instance from getInstance.
 */
package app.files;

import java.io.File;
import java.io.FilenameFilter;

final class ValidNameFilter implements FilenameFilter {
    private static final ValidNameFilter instance = new ValidNameFilter();

    private ValidNameFilter() {
    }

    public static FilenameFilter getInstance() {
        return instance;
    }

    @Override
    public boolean accept(File dir, String name) {
        return FileUtils.isValidName(dir, name);
    }
}
