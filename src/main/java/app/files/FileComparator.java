/*
 * Orders File objects by handing each pair to FileUtils.compareFiles, exposed as one shared
 * stateless instance obtained from getInstance.
 */
package app.files;

import java.io.File;
import java.util.Comparator;

final class FileComparator implements Comparator<File> {
    private static final FileComparator instance = new FileComparator();

    private FileComparator() {
    }

    public static Comparator<File> getInstance() {
        return instance;
    }

    @Override
    public int compare(File file1, File file2) {
        return FileUtils.compareFiles(file1, file2);
    }
}
