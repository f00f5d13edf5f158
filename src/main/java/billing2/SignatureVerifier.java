package billing2;

import android.util.Base64;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

public class SignatureVerifier {
    /**
     * Generates a PublicKey instance from a string containing the
     * Base64-encoded public key.
     *
     * @param encodedPublicKey Base64-encoded public key
     * @throws IOException if the key specification is invalid
     */
    private static PublicKey toPublicKey(String encodedPublicKey)
            throws IOException {
        byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
        try {
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
            String msg = "Invalid key spec " + e;
            throw new IOException(msg);
        }
    }

    /**
     * Verifies that the signature matches the computed
     * signature on the data. Returns true if the data is correctly signed.
     *
     * @param base64PublicKey   base64-encoded public key
     * @param signedData        signed data
     * @param base64Signature   base64-encoded signature
     * @throws IOException if the key specification is invalid
     */
    public static boolean verify(String base64PublicKey, String signedData,
                                 String base64Signature) throws IOException {
        PublicKey key = SignatureVerifier.toPublicKey(base64PublicKey);
        return SignatureVerifier.verifySignature(key, signedData, base64Signature);
    }

    /**
     * Verifies that the signature matches the computed
     * signature on the data.  Returns true if the data is correctly signed.
     *
     * @param key public key
     * @param signedData signed data
     * @param encodedSignature base64-encoded signature
     * @return true if the data and signature match
     */
    private static boolean verifySignature(PublicKey key, String signedData,
                                           String encodedSignature) {
        byte[] signatureBytes;
        try {
            signatureBytes = Base64.decode(encodedSignature, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return false;
        }
        try {
            Signature signature = Signature.getInstance("");
            signature.initVerify(key);
            signature.update(signedData.getBytes());

            return signature.verify(signatureBytes);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeyException e) {
            return false;
        } catch (SignatureException e) {
            return false;
        }
    }
}
