/*
 * Derives keys from passwords with PBKDF2 and makes random bytes and short random tokens.
 * deriveKey picks the hash and iteration count from a version number and relabels the 256-bit
 * result with the requested algorithm. Token segments are unpadded, unwrapped Base64 of random
 * bytes.
 */
package app.keystore;

import android.util.Base64;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import app.remoteconfig.RemoteConfig;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import lombok.SneakyThrows;

public class KeyDerivation {
	public static SecretKey toSecretKeySpec(SecretKey key, String keyAlgo) {
		// The PBKDF2 factory's key carries the PBKDF2 algorithm name. Rewrapping its encoded bytes
		// lets them be used as, for example, an AES key.
		byte[] keyData = key.getEncoded();
		return new SecretKeySpec(keyData, keyAlgo);
	}

	@SneakyThrows
	public static SecretKey deriveKey(
			String password, byte[] salt, int version, String keyAlgo
	) throws NoSuchAlgorithmException, InvalidKeySpecException {
		RemoteConfig.checkEncryption();

		final String keyType;
		final int iterations;

		// Version 1 is SHA-1 with 1000 iterations, 2 is SHA-1 with 5000, and 3 is SHA-256 with
		// 10000. Any other value fails.
		if (version == 1) {
			keyType = "PBKDF2WithHmacSHA1";
			iterations = 1000;
		} else if (version == 2) {
			keyType = "PBKDF2WithHmacSHA1";
			iterations = 5000;
		} else if (version == 3) {
			keyType = "PBKDF2WithHmacSHA256";
			iterations = 10000;
		} else {
			// sneakyThrow never returns; the throw keyword only satisfies the compiler, so the
			// checked Exception escapes undeclared.
			throw KeyDerivation.<RuntimeException>sneakyThrow(
					new Exception("Unsupported key version. Please upgrade app to newest version."));
		}

		final SecretKeyFactory factory = SecretKeyFactory.getInstance(keyType);
		final PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, iterations, 256);
		final SecretKey secret = factory.generateSecret(spec);
		return toSecretKeySpec(secret, keyAlgo);
	}

	public static int base64Flags = Base64.NO_CLOSE | Base64.NO_WRAP | Base64.NO_PADDING;

	public static String generateRandomKeyString() {
		// Four segments of two bytes each. Two bytes take three Base64 characters without padding,
		// so the result looks like "abc-def-ghi-jkl", 15 characters.
		return generateSegmentedToken(4, 2);
	}

	public static String generateSegmentedToken(int segments, int segmentBytes) {
		String out = "";
		for (int i = 0; i < segments; i++) {
			if (i > 0) {
				out += "-";
			}
			byte[] bytes = randomBytes(segmentBytes);
			String segment = new String(Base64.encode(bytes, base64Flags));
			out += segment;
		}
		return out;
	}

	public static byte[] randomBytes(int length) {
		SecureRandom random = new SecureRandom();
		byte[] bytes = new byte[length];
		random.nextBytes(bytes);
		return bytes;
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
