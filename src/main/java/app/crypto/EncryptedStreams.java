/*
 * Writes and reads a chunked AES-GCM format. The stream starts with a header line: the Base64 of
 * the JSON Metadata, then '\n'. Chunks follow, each a 12-byte IV, then the ciphertext and 16-byte
 * tag of up to 1 MiB of plaintext. encryptWithKey or encryptWithPassword writes the header and
 * wraps the output in EncryptingOutputStream; openWithKey or openWithPassword parses the header
 * into the shared metadata field and wraps the rest in DecryptingInputStream. The constructor
 * makes the salt, the header carries it, and opening replaces it with the parsed one, so a
 * password key must be derived after parsing.
 */
package app.crypto;

import android.annotation.SuppressLint;
import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import app.crypto2.GsonFactory2;
import com.google.gson.annotations.Expose;

public class EncryptedStreams {

    /**
     * NO_WRAP keeps the encoded header free of line breaks, so the '\n' written after it is the
     * only separator readHeaderLine has to find.
     */
    private static int base64Flags = Base64.NO_PADDING | Base64.NO_WRAP | Base64.NO_CLOSE;

    /**
     * Header fields serialized to JSON with Gson. t holds the state set when encrypting: 0 until
     * set, 1 after encryptWithPassword, 2 after encryptWithKey.
     */
    public static class Metadata {

        @Expose
        public String iv;

        @Expose
        public String salt;

        @Expose
        public int pv = 3;

        @Expose
        public int v = 0;

        @Expose
        public int t = 0;

        /**
         * Reverses toString: Base64-decode, then JSON. Gson returns null for empty input, such as
         * an empty header line, and that case is turned into an exception here.
         */
        public static Metadata parse(String string) throws Exception {
            String jsonStr = new String(Base64.decode(string, base64Flags));
            Metadata md = GsonFactory2.createGson().fromJson(jsonStr, Metadata.class);
            if (md == null) {
                throw new Exception("Cannot read metadata");
            }
            return md;
        }

        public int getState() {
            return t;
        }

        public void setState(int state) {
            this.t = state;
        }

        @Override
        public String toString() {
            String jsonStr = GsonFactory2.createGson().toJson(this);
            return Base64.encodeToString(jsonStr.getBytes(), base64Flags);
        }
    }

    private Metadata metadata = new Metadata();

    /**
     * Each instance gets a fresh 32-byte salt, which decides the password-derived key, and a
     * 12-byte IV. The per-chunk IVs are drawn separately in flushChunk.
     */
    public EncryptedStreams()  {
        byte[] salt = app.keystore.KeyDerivation.randomBytes(32);
        byte[] iv = app.keystore.KeyDerivation.randomBytes(12);

        metadata.salt = Base64.encodeToString(salt, base64Flags);
        metadata.iv = Base64.encodeToString(iv, base64Flags);
    }

    /**
     * A new cipher is built for every chunk because each chunk carries its own IV.
     */
    public Cipher newDecryptCipher(SecretKey key, byte[] iv) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key, gcmParams(iv));
        return cipher;
    }

    public Cipher newEncryptCipher(SecretKey key, byte[] iv) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key, gcmParams(iv));
        return cipher;
    }

    public InputStream decryptingStream(SecretKey key, InputStream in) {
        return new DecryptingInputStream(key, in);
    }

    public OutputStream encryptingStream(SecretKey key, OutputStream out) {
        return new EncryptingOutputStream(key, out);
    }

    public byte[] getSalt() {
        byte[] decodedKey = Base64.decode(metadata.salt, base64Flags);
        return decodedKey;
    }

    private SecretKey deriveKey(String password) throws NoSuchAlgorithmException, InvalidKeySpecException {
        SecretKey key = KeyDerivation.deriveKey(password, getSalt());
        return key;
    }

    /**
     * The 128-bit tag adds 16 bytes to every chunk's ciphertext, which is why readChunk reads
     * 1024*1024+16 bytes. A null IV fails with an Error, not a checked exception.
     */
    private AlgorithmParameterSpec gcmParams(byte[] iv) {
        if (iv == null) {
            throw new Error("iv can't be null");
        }
        int authenticationTagSize = 128;
        AlgorithmParameterSpec params = new GCMParameterSpec(authenticationTagSize, iv, 0, iv.length);
        return params;
    }

    /**
     * Bytes are read one at a time, so nothing past the '\n' is consumed and the stream is left at
     * the first chunk's IV; the '\n' itself is dropped. Each byte is cast straight to a char.
     * After 255 bytes without a newline reading stops, and any further header bytes stay in the
     * stream.
     */
    @SuppressLint("TimberArgTypes")
    private String readHeaderLine(InputStream in) throws IOException {
        // reads the header line up to the first '\n', at most 255 chars
        int i = 0;
        String header = "";
        while (i < 255) {
            int r = in.read();
            if (r == -1 || r == '\n')
                break;
            char b = (char) r;
            header += b;
            i++;
        }
        return header;
    }

    /**
     * Decrypts chunk by chunk: buffer holds the current decrypted chunk and bufferPos the next
     * byte to hand out. The empty initial buffer makes the first read call readChunk. A null
     * buffer marks the end, after which read keeps returning -1.
     */
    private class DecryptingInputStream extends InputStream {

        private final InputStream input;
        private final SecretKey key;

        private byte[] buffer = new byte[0];
        private int bufferPos = 0;
        /**
         * history keeps a copy of the first 4096 bytes delivered, while historyLength counts every
         * byte, so it can grow past the array size.
         */
        private int historyLength = 0;

        private byte[] history = new byte[4096];

        public DecryptingInputStream(SecretKey key, InputStream input) {
            this.input = input;
            this.key = key;
        }

        /**
         * Chunk boundaries are found by length alone. It reads the 12-byte IV, then fills up to
         * 1048592 bytes or until the input ends, so every chunk except the last must be full, as
         * EncryptingOutputStream writes them. Example: 1.5 MiB of plaintext is stored as one chunk
         * of 12+1048592 bytes, then one of 12+524304 bytes.
         */
        private byte[] readChunk() throws IOException {
            byte[] iv = new byte[12];
            int readIv = input.read(iv, 0, 12);
            // No IV byte at all means a clean end. An IV that is cut short reaches end of input in
            // the data loop, leaves len at 0, and also ends the stream.
            if (readIv == -1) {
                return null;
            }
            while (readIv < 12) {
                int ivNow = input.read(iv, readIv, 12 - readIv);
                if (ivNow == -1)
                    break;
                readIv += ivNow;
            }
            int blockSize = (1024*1024)+16;
            byte[] data = new byte[blockSize];
            int len = 0;
            while (len < blockSize) {
                int lenNow = input.read(data, len, blockSize-len);
                if (lenNow == -1)
                    break;
                len += lenNow;
            }
            if (len == 0)
                return null;
            try {
                Cipher cipher = newDecryptCipher(key, iv);
                byte[] trimmed = new byte[len];
                for (int i = 0; i < len; i++) {
                    trimmed[i] = data[i];
                }
                // doFinal checks the GCM tag, so a wrong key or altered bytes fail here and
                // surface as an IOException.
                byte[] result = cipher.doFinal(trimmed);
                return result;
            } catch (Exception e) {
                throw new IOException(e);
            }
        }

        @Override
        public int available() throws IOException {
            // Counts only the bytes already decrypted in the current chunk, not data still waiting
            // in the wrapped stream.
            return buffer == null ? 0 : buffer.length-bufferPos;
        }

        @Override
        public void close() throws IOException {
            // InputStream.close does nothing, so the wrapped input stays open for its owner to
            // close.
            super.close();
        }

        /**
         * Only the single-byte read is overridden, so bulk reads go through InputStream's default
         * loop over this method.
         */
        @Override
        @SuppressLint("TimberArgCount")
        public int read() throws IOException {
            if (buffer == null)
                return -1;
            if (bufferPos == buffer.length) {
                buffer = readChunk();
                if (buffer == null)
                    return -1;
                bufferPos = 0;
            }
            byte by = buffer[bufferPos++];
            int b = by & 0xFF;
            if (historyLength < history.length) {
                history[historyLength] = by;
            }
            historyLength++;
            return b;
        }
    }

    /**
     * Buffers plaintext in a 1 MiB array and encrypts it as one chunk when the array is full or on
     * close. flush does not push out a partial chunk, so written bytes reach the output only at
     * those two points.
     */
    public class EncryptingOutputStream extends OutputStream {

        private final OutputStream output;
        private final SecretKey key;

        private byte[] buffer = new byte[1024*1024];
        private int bufferLength = 0;

        public EncryptingOutputStream(SecretKey key, OutputStream output) {
            this.output = output;
            this.key = key;
        }

        /**
         * The IV is written before the ciphertext, the order readChunk expects. bufferLength is
         * reset only after both writes succeed.
         */
        private void flushChunk() throws IOException {
            byte[] iv = app.keystore.KeyDerivation.randomBytes(12);
            try {
                Cipher cipher = newEncryptCipher(key, iv);
                byte[] trimmed = new byte[bufferLength];
                for (int i = 0; i < bufferLength; i++) {
                    trimmed[i] = buffer[i];
                }

                byte[] encrypted = cipher.doFinal(trimmed);
                output.write(iv);
                output.write(encrypted);
                bufferLength = 0;
            } catch (Exception e) {
                throw new IOException(e);
            }
        }

        @Override
        public void close() throws IOException {
            // An empty final buffer writes no chunk, so empty plaintext leaves only the header.
            // super.close does nothing, so the wrapped output is neither flushed nor closed here.
            if (bufferLength > 0) {
                flushChunk();
            }
            super.close();
        }

        @Override
        public void flush() throws IOException {
            super.flush();
        }

        @Override
        public void write(int b) throws IOException {
            // The check right after each store brings bufferLength back to 0 once it reaches
            // 1024*1024, so the index stays in range on the next write.
            buffer[bufferLength++] = (byte) b;

            if (bufferLength == 1024*1024) {
                flushChunk();
                bufferLength = 0;
            }
        }
    }

    /**
     * The header must be read before the chunks. Parsing replaces the metadata field, so a later
     * encrypt on this instance reuses the opened stream's salt and state.
     */
    public InputStream openWithKey(InputStream in, SecretKey key) throws Exception {
        String firstLine = readHeaderLine(in);
        String firstLineText = "FIRST LINE: " + firstLine + "XX";
        metadata = Metadata.parse(firstLine);
        String metadataText = "Metadata: " + metadata;
        return decryptingStream(key, in);
    }

    /**
     * deriveKey reads metadata.salt, so it runs only after the header is parsed. Deriving first
     * would use this instance's own random salt, and the tag check would fail.
     */
    @Deprecated
    public InputStream openWithPassword(InputStream in, String password) throws Exception {
        String firstLine = readHeaderLine(in);
        String firstLineText = "FIRST LINE: " + firstLine + "XX";
        metadata = Metadata.parse(firstLine);

        return decryptingStream(deriveKey(password), in);
    }

    /**
     * State becomes 1 only if none was set before. The key is then derived from the same salt that
     * the header written next will carry.
     */
    @Deprecated
    public OutputStream encryptWithPassword(OutputStream out, String password) throws NoSuchAlgorithmException, InvalidKeySpecException {
        if (metadata.getState() == 0) {
            metadata.setState(1);
        }
        return encryptWithKey(out, deriveKey(password));
    }

    /**
     * The header is written and flushed before any chunk, as openWithKey expects. An IOException
     * from out is rethrown unchecked through sneakyThrow.
     */
    public OutputStream encryptWithKey(OutputStream out, SecretKey key) {
        try {
            if (metadata.getState() == 0) {
                metadata.setState(2);
            }
            String metadataString =metadata.toString();
            metadataString = metadataString + "\n";

            String metadataText = "METADATA: " + metadataString + "X";
            out.write(metadataString.getBytes());
            out.flush();
            return encryptingStream(key, out);
        } catch (Exception e) {
            throw sneakyThrow(e);
        }

    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Generic casts are erased, so no check happens at runtime and the checked exception
        // leaves as it is. The RuntimeException return type only lets callers write throw
        // sneakyThrow(e).
        throw (T) thrown;
    }

}
