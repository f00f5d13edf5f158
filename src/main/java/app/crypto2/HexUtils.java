/*
 * Converts bytes to spaced, line-broken uppercase hex for display, and parses such text back into
 * bytes.
 */
package app.crypto2;

public class HexUtils {
    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < bytes.length; i++) {
            byte val = bytes[i];
            String hex = String.format("%02X", val);
            sb.append(hex);
            // Adds a newline after every 8th byte and a space after every other byte; for example,
            // the bytes 01 02 03 give "0102 03".
            if ((i + 1) % 8 == 0) {
                sb.append("\n");
            }
            else if ((i + 1) % 2 == 0) {
                sb.append(" ");
            }
        }
        String result = sb.toString();
        return(result);
    }

    public static byte[] fromHex(String val) {
        // Removing all whitespace lets this read toHex output; each remaining pair of hex digits
        // then becomes one byte.
        val = val.replaceAll("\\s+","");
        int len = val.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(val.charAt(i), 16) << 4)
                    + Character.digit(val.charAt(i+1), 16));
        }
        return data;
    }
}
