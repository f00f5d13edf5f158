/*
 * Turns a byte count into a short size string with 1024-based units. For example, 1536 becomes
 * "1.5 KB", and any count of zero or less becomes "0 B".
 */
package app.crypto2;

import java.text.DecimalFormat;

public class ByteFormat {
    public static String formatSize(long bytes) {
        if(bytes <= 0) return "0 B";
        String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
        int digitGroups = (int)(Math.log10(bytes)/Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(bytes/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }
}
