/*
 * Static file helpers that write a whole byte array to a file, read a whole file into memory, and
 * compute or compare MD5 digests of file contents as lowercase hex strings.
 */
package app.crypto2;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;

import lombok.SneakyThrows;

public class FileUtils {
    public static void writeBytes(File file, byte[] data) throws IOException {
        // FileOutputStream replaces any existing content of the file.
        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            dos.write(data);
        } finally {
            // Closing the outer stream flushes the buffer and closes the underlying file, so the
            // data is complete on disk only after this.
            dos.close();
        }
    }

    public static byte[] readBytes(File file) throws IOException{
        // The whole file goes into one array sized from its length, so it must fit in memory and
        // its length in an int.
        int size = (int) file.length();
        byte [] bytes = new byte[size];
        BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file));
        DataInputStream dis = new DataInputStream(buf);
        try {
            // readFully throws if fewer bytes arrive than the length read above.
            dis.readFully(bytes);
        } finally {
            dis.close();
        }
        return bytes;
    }

    /**
     * SneakyThrows lets the checked I/O and algorithm exceptions escape without a throws clause,
     * so callers must still be ready for them.
     */
    @SneakyThrows
    public static String md5(File file) {
        MessageDigest md = MessageDigest.getInstance("MD5");
        FileInputStream fis;

        fis = new FileInputStream(file);

        byte[] dataBytes = new byte[1024 * 8];

        int nread = 0;

        try {
            // Reads in 8 KiB chunks and stops once read returns no more bytes.
            while ((nread = fis.read(dataBytes)) > 0) {
                md.update(dataBytes, 0, nread);
            };
        } finally {
            fis.close();
        }

        byte[] mdbytes = md.digest();

        //convert the byte to hex format
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < mdbytes.length; i++) {
            // Masking with 0xff writes each byte as two lowercase hex digits, so a 16-byte digest
            // becomes 32 characters.
            sb.append(String.format("%02x", mdbytes[i] & 0xff));
        }

        String md5str = sb.toString();

        if (md5str == null) throw new AssertionError("md5 can't be null");

        if (md5str.length() < 30) {
            throw new AssertionError("md5 too short (" + md5str.length() + ")");
        }

        return md5str;
    }

    public static boolean md5Matches(File origFile, File copyFile) {
        try {
            String origMd5 = md5(origFile);
            String copyMd5 = md5(copyFile);

            if (origMd5 == null || copyMd5 == null)
                throw new Error("md5 can't be null");

            // The two files match when their content digests are equal; any exception from hashing
            // reaches the caller.
            boolean isMatch = origMd5.equals(copyMd5);

            return isMatch;
        }
        catch (Exception e) {
            throw e;
        }
    }
}
