/*
 * Picks an import format code from the file path and the first line of content, read through
 * StreamUtil up to 512 characters. Returns 5 for an empty or unreadable file, 4 for ".encrypted"
 * with parsed metadata in state 2, 1 for any other ".encrypted", 0 for ".zip", 2 or 3 for ".json"
 * depending on the first character, and 6 otherwise. The path checks run in this order, so a name
 * containing both ".encrypted" and ".zip" gets 1 or 4.
 */
package backup3;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

import app.crypto.EncryptedStreams;
import app.crypto2.StreamUtil;

public class BackupFormatDetector {
    // Based on file name and content, tries to figure out the import backupFormat
    public static int detectFormat(String filePath, FileDescriptor fd) {

        try {
            FileInputStream inputStream = new FileInputStream(fd);
            String headerLine = StreamUtil.readLine(inputStream, 512);
            inputStream.close();

            if (headerLine.length() <= 0) {
                return 5;
            }

            // indexOf matches anywhere in the path, so "x.json.bak" is also handled as JSON.
            if (filePath.indexOf(".encrypted") != -1) {

                // try to parse as metadata
                try {
                    EncryptedStreams.Metadata metadata = EncryptedStreams.Metadata.parse(headerLine);
                    String message = "Metadata: " + metadata;
                    if (metadata != null && metadata.getState() == 2) {
                        return 4;
                    }
                } catch (Exception e) {

                }
                // Reached when metadata parsing throws, returns null or has a state other than 2.
                return 1;
            } else if (filePath.indexOf(".zip") != -1) {
                // zip
                return 0;

            } else if (filePath.indexOf(".json") != -1) {
                // The empty-line check above guarantees that charAt(0) exists here.
                char firstChar = headerLine.charAt(0);
                if (firstChar == '{') {
                    return 2;
                } else {
                    return 3;
                }
            }
            return 6;
        } catch (IOException e) {
        }
        // IOException gives the same code as an empty file. Other exceptions, such as a null
        // filePath, are not caught here.
        return 5;
    }
}
