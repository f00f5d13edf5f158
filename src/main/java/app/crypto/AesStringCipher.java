/*
 * Decrypts Base64 strings with an AES key made from a password. The constructor calls
 * RemoteConfig.checkEncryption, then hashes the UTF-8 password with SHA-1 and cuts the 20-byte
 * digest to 16 bytes for an AES-128 key. decrypt Base64-decodes the input and runs a fresh AES
 * cipher on it. A failure in either step comes out as a plain Exception that wraps the cause.
 */
package app.crypto;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import app.remoteconfig.RemoteConfig;

public class AesStringCipher {

    private SecretKey key = null;

    @Deprecated
    public AesStringCipher(String password) throws Exception {
        RemoteConfig.checkEncryption();
        try {
            initKey(password);
        } catch (Exception ex){
            throw new Exception("Unable to initialize AES", ex);
        }

    }

    @Deprecated
    private void initKey(String password) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        MessageDigest sha = MessageDigest.getInstance("SHA-1");
        byte[] data = password.getBytes("UTF-8");
        byte[] hash = sha.digest(data);
        hash = Arrays.copyOf(hash, 16); // use only first 128 bit
        key = new SecretKeySpec(hash, "AES");
    }

    @Deprecated
    public String decrypt(String strToDecrypt) throws Exception {
        try {
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, key);
            byte[] clear = Base64.decode(strToDecrypt, Base64.DEFAULT);
            byte[] decoded = cipher.doFinal(clear);
            // new String decodes the bytes with the platform default charset.
            return new String(decoded);
        } catch (Exception ex) {
           throw new Exception("Decrypt failed", ex);
        }

    }
}
