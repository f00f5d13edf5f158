package app.keystore;

import android.util.Base64;

import com.google.gson.annotations.Expose;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Date;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * One entry of a keyring: a random AES data key, kept only wrapped (AES-GCM) by a wrapping key.
 * The wrapping key is either derived from a passphrase (salt and KDF version kept here) or given
 * directly. unlock or deriveKey unwraps the data key; the ciphers work only after that.
 */
public class EncryptionKeyInfo {
	private static final String CIPHER = "AES/GCM/NoPadding";
	private static final int TAG_BITS = 128;
	private static final int KEY_VERSION = 1;
	private static final int PASSWORD_VERSION = 3;

	@Expose
	private String uuid;
	@Expose
	private int version;
	/** KeyDerivation version used for the passphrase, 0 when the wrapping key was given. */
	@Expose
	private int password_version;
	@Expose
	private String salt;
	@Expose
	private String iv;
	@Expose
	private String wrapped_key;
	@Expose
	public Date modified_at;

	private transient SecretKey key;

	public EncryptionKeyInfo() {
	}

	/**
	 * Makes a new data key wrapped by a key derived from the passphrase, and returns that
	 * passphrase-derived key (the master key).
	 */
	public SecretKey generateKey(String passphrase)
			throws NoSuchAlgorithmException, InvalidKeySpecException, InvalidKeyException,
			InvalidAlgorithmParameterException, NoSuchPaddingException, BadPaddingException,
			IllegalBlockSizeException {
		byte[] saltBytes = KeyDerivation.randomBytes(16);
		SecretKey masterKey = KeyDerivation.deriveKey(passphrase, saltBytes, PASSWORD_VERSION, "AES");
		salt = encode(saltBytes);
		password_version = PASSWORD_VERSION;
		setKeyMaterial(KeyDerivation.randomBytes(32), masterKey);
		return masterKey;
	}

	/**
	 * Keeps keyData as the data key, wrapped by wrappingKey.
	 */
	public void setKeyMaterial(byte[] keyData, SecretKey wrappingKey)
			throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
			InvalidAlgorithmParameterException, BadPaddingException, IllegalBlockSizeException {
		byte[] ivBytes = KeyDerivation.randomBytes(12);
		Cipher cipher = Cipher.getInstance(CIPHER);
		cipher.init(Cipher.ENCRYPT_MODE, wrappingKey, new GCMParameterSpec(TAG_BITS, ivBytes));
		wrapped_key = encode(cipher.doFinal(keyData));
		iv = encode(ivBytes);
		key = new SecretKeySpec(keyData, "AES");
		uuid = UUID.randomUUID().toString();
		version = KEY_VERSION;
		modified_at = new Date();
	}

	/**
	 * Unwraps the data key. A wrong wrapping key fails the GCM tag check (AEADBadTagException).
	 */
	public void unlock(SecretKey wrappingKey)
			throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
			InvalidAlgorithmParameterException, BadPaddingException, IllegalBlockSizeException {
		if (wrapped_key == null || iv == null) {
			throw new InvalidKeyException("Keyring entry has no key");
		}
		Cipher cipher = Cipher.getInstance(CIPHER);
		cipher.init(Cipher.DECRYPT_MODE, wrappingKey, new GCMParameterSpec(TAG_BITS, decode(iv)));
		key = new SecretKeySpec(cipher.doFinal(decode(wrapped_key)), "AES");
	}

	/**
	 * Derives the wrapping key from the passphrase and unlocks with it, so a wrong passphrase
	 * throws. Returns the derived key.
	 */
	public SecretKey deriveKey(String passphrase)
			throws NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException,
			InvalidKeyException, InvalidAlgorithmParameterException, BadPaddingException,
			IllegalBlockSizeException {
		if (salt == null) {
			throw new InvalidKeyException("Key is not passphrase protected");
		}
		SecretKey masterKey = KeyDerivation.deriveKey(passphrase, decode(salt), password_version, "AES");
		unlock(masterKey);
		return masterKey;
	}

	public SecretKey getKey() {
		return key;
	}

	private SecretKey requireKey() throws InvalidKeyException {
		if (key == null) {
			throw new InvalidKeyException("Key is locked");
		}
		return key;
	}

	public Cipher getEncryptCipher()
			throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
			InvalidAlgorithmParameterException {
		Cipher cipher = Cipher.getInstance(CIPHER);
		cipher.init(Cipher.ENCRYPT_MODE, requireKey(),
				new GCMParameterSpec(TAG_BITS, KeyDerivation.randomBytes(12)));
		return cipher;
	}

	public Cipher getDecryptCipher(byte[] ivBytes)
			throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
			InvalidAlgorithmParameterException {
		Cipher cipher = Cipher.getInstance(CIPHER);
		cipher.init(Cipher.DECRYPT_MODE, requireKey(), new GCMParameterSpec(TAG_BITS, ivBytes));
		return cipher;
	}

	public String getUuid() {
		return uuid;
	}

	public int getVersion() {
		return version;
	}

	public int getPasswordVersion() {
		return password_version;
	}

	private static String encode(byte[] bytes) {
		return Base64.encodeToString(bytes, Base64.NO_WRAP);
	}

	private static byte[] decode(String text) {
		return Base64.decode(text, Base64.NO_WRAP);
	}

	@Override
	public String toString() {
		return "EncryptionKeyInfo{uuid=" + uuid + ", version=" + version
				+ ", password_version=" + password_version + ", modified_at=" + modified_at
				+ ", unlocked=" + (key != null) + "}";
	}
}
