/*
 * Hashes a string or byte array with MD5 and returns the 16-byte digest as 32 lowercase hex
 * characters.
 */
package app.crypto2;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Utils {
    public static String md5(String content) throws NoSuchAlgorithmException {
        // The string is encoded with the platform default charset, so the same text yields the
        // same hash only under the same charset.
        return md5Bytes(content.getBytes());
    }

    public static String md5Bytes(byte[] bytes) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("MD5");
        md.update(bytes);
        byte[] mdbytes = md.digest();

        //convert the byte to hex format
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < mdbytes.length; i++) {
            sb.append(String.format("%02x", mdbytes[i] & 0xff));
        }

        String md5str = sb.toString();

        return md5str;
    }
}
