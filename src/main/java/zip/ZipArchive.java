package zip;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes a zip archive to an output stream, one entry at a time: text entries as UTF-8, file
 * entries copied from a path on disk.
 */
public class ZipArchive {

    private ZipOutputStream zip;

    public ZipArchive() {
    }

    public void setOutput(OutputStream outputStream) {
        zip = new ZipOutputStream(outputStream);
    }

    public void addEntry(String name, String text) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
    }

    public void addFile(String name, String path) throws IOException {
        // The source is opened first, so a missing file throws before the entry is started.
        InputStream in = new FileInputStream(path);
        try {
            zip.putNextEntry(new ZipEntry(name));
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                zip.write(buffer, 0, read);
            }
        } finally {
            in.close();
        }
    }

    public void closeEntry() throws IOException {
        zip.closeEntry();
    }

    public void finish() throws IOException {
        zip.finish();
    }

    public void close() throws IOException {
        zip.close();
    }
}
