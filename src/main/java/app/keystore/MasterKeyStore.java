/*
 * Manages a master key kept in the Android keystore under "masterKeyWrap" and the
 * EncryptionKeyInfo entries it unlocks. createKeyring and importMasterKey put a key obtained from
 * an EncryptionKeyInfo into the keystore. loadKeyring reads an entry from DriveBackupStore and
 * unlocks it with the stored key.
 */
package app.keystore;

import android.content.Context;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public class MasterKeyStore {

	private final KeyStoreWrapper keyStore;
	private final Context context;


	public MasterKeyStore(Context context) {
		this.context = context;
		this.keyStore = new KeyStoreWrapper("masterKeyWrap");
	}

	private SecretKey loadMasterKey() {
		return keyStore.getKey();
	}

	private void storeMasterKey(SecretKey key)
			throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
		keyStore.storeKey(key);
	}


	public EncryptionKeyInfo createKeyring(String userKey)
			throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
			KeyStoreException, NoSuchAlgorithmException, CertificateException,
			InvalidKeySpecException, InvalidParameterSpecException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException {
		EncryptionKeyInfo keyInfo = new EncryptionKeyInfo();
		// Only the key is stored here; this method does not save the returned keyInfo to
		// DriveBackupStore.
		SecretKey secret = keyInfo.generateKey(userKey);
		storeMasterKey(secret);
		return keyInfo;
	}


	public EncryptionKeyInfo loadKeyring(String userKey) {
		DriveBackupStore driveStore = new DriveBackupStore(context);
		// The userKey argument is the entry name. When there is no entry, null is returned without
		// touching the keystore.
		EncryptionKeyInfo keyInfo = driveStore.loadKeyInfo(userKey);
		if (keyInfo != null) {
			try {
				SecretKey masterKey = loadMasterKey();
				if (masterKey == null) {
					// Error is not an Exception, so this one escapes the catch below and reaches
					// the caller with its own message.
					throw new Error("Master key not found");
				}
				keyInfo.unlock(masterKey);
			} catch (Exception e) {
				// Any Exception from unlocking becomes an unchecked Error without the original
				// cause attached, and handlers for Exception will not catch it.
				throw new Error("Key unwrap failed");
			}
		}
		return keyInfo;
	}


	public boolean hasMasterKey() {
		return keyStore.hasKey();
	}

	public void deleteMasterKey() {
		keyStore.deleteKey();
	}


	public void importMasterKey(EncryptionKeyInfo keyInfo, String password)
			throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
			KeyStoreException, NoSuchAlgorithmException, CertificateException,
			InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException {
		// The key derived from the password overwrites any stored master key.
		SecretKey secret = keyInfo.deriveKey(password);
		storeMasterKey(secret);
	}
}
