/*
 * Wraps one alias in the Android keystore, reading, checking, deleting and importing a secret key
 * under it. Each operation loads the keystore afresh. Reads and deletes turn failures into null,
 * false or nothing, while storeKey throws.
 */
package app.keystore;

import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;
import android.security.keystore.KeyProtection;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;

public class KeyStoreWrapper {

	private String alias;

	public KeyStoreWrapper(String alias) {
		this.alias = alias;
	}

	private KeyStore loadKeyStore()
			throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
		KeyStore wrapper = KeyStore.getInstance(getProviderName());
		// The Android keystore must be loaded with null arguments before use.
		wrapper.load(null, null);
		return wrapper;
	}

	private String getProviderName() {
		return "AndroidKeyStore";
	}

	public KeyInfo getKeyInfo()
			throws NoSuchAlgorithmException, NoSuchProviderException {
		// A missing key makes key.getAlgorithm throw NullPointerException to the caller; only a
		// failed getKeySpec yields null.
		SecretKey key = getKey();
		SecretKeyFactory sk = SecretKeyFactory.getInstance(
				key.getAlgorithm(), getProviderName()
		);
		try {
			KeyInfo ki = (KeyInfo) sk.getKeySpec(key, KeyInfo.class);
			return ki;
		} catch (Exception e) {
			return null;
		}
	}

	public SecretKey getKey() {
		try {
			// Any failure returns null, including an entry under the alias that is not a secret
			// key entry.
			KeyStore.SecretKeyEntry entry = (KeyStore.SecretKeyEntry) loadKeyStore().getEntry(alias, null);
			if (entry == null) {
				return null;
			}
			return (SecretKey) entry.getSecretKey();
		} catch (Exception e) {
			return null;
		}
	}

	public boolean hasKey() {
		try {
			return getKey() != null;
		} catch (Exception e) {
			return false;
		}
	}

	public void deleteKey() {
		try {
			KeyStore keyStore = loadKeyStore();
			keyStore.deleteEntry(alias);
		} catch (Exception e) {
		}
	}

	/**
	 * setEntry replaces any existing entry under the alias. The import allows only encryption and
	 * decryption with GCM and no padding. It turns off the randomized-encryption requirement so
	 * callers may supply their own IV.
	 */
	public void storeKey(SecretKey key) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
		KeyStore keyStore = loadKeyStore();
		KeyStore.SecretKeyEntry entry = new KeyStore.SecretKeyEntry(key);
		int purpose = KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT;
		String blockMode = KeyProperties.BLOCK_MODE_GCM;
		String padding = KeyProperties.ENCRYPTION_PADDING_NONE;
		KeyProtection spec = new KeyProtection.Builder(purpose)
				.setBlockModes(blockMode)
				.setEncryptionPaddings(padding)
				.setRandomizedEncryptionRequired(false)
				.build();
		keyStore.setEntry(alias, entry, spec);
	}
}
