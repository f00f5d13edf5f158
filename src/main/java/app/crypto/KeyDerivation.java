/*
 * Turns a password and salt into an AES SecretKey by delegating to app.keystore.KeyDerivation with
 * the fixed argument 3.
 */
package app.crypto;

import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.SecretKey;

public class KeyDerivation {
    public static SecretKey deriveKey(String password, byte[] salt) throws NoSuchAlgorithmException, InvalidKeySpecException {
        return app.keystore.KeyDerivation.deriveKey(password, salt, 3, "AES");
    }
}
