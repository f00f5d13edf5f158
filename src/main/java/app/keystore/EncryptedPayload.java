/*
 * Holds one encrypted blob and its serialized form: one version byte (1), a 12-byte IV, then the
 * ciphertext. Either encrypt or parse fills iv and encryptedData, which decrypt and toBytes then
 * read. The ciphers come from the EncryptionKeyInfo passed in.
 */
package app.keystore;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class EncryptedPayload {
	public byte[] encryptedData;
	public byte[] iv;
	public byte[] version;

	private final EncryptionKeyInfo cipherProvider;
	private int revision = Base64.NO_CLOSE | Base64.NO_WRAP | Base64.NO_PADDING;

	public EncryptedPayload(EncryptionKeyInfo cipherProvider) {
		version = new byte[]{1};
		this.cipherProvider = cipherProvider;
	}

	public byte[] decrypt() throws InvalidAlgorithmParameterException, InvalidKeyException,
			NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException {

		Cipher cipher = cipherProvider.getDecryptCipher(iv);
		return cipher.doFinal(encryptedData);
	}

	public void encrypt(byte[] data) throws InvalidAlgorithmParameterException,
			InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException {

		Cipher cipher = cipherProvider.getEncryptCipher();
		iv = cipher.getIV();
		// The IV size is checked here because parse and toBytes hard-code a 12-byte IV slot.
		if (iv.length != 12) {
			throw new AssertionError("iv length not 12");
		}
		encryptedData = cipher.doFinal(data);
	}

	public void parse(byte[] bytes) {
		ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
		// Reads into the existing one-byte version array, so any value other than 1 is rejected.
		stream.read(version, 0, 1);
		if (version[0] != 1) {
			throw new AssertionError("Unknown keyspec");
		}
		iv = new byte[12];
		stream.read(iv, 0, 12);
		// Everything after the 13 header bytes is ciphertext, so a 45-byte input yields 32 bytes.
		// Input shorter than 13 bytes makes the array size negative and throws.
		final int dataLength = bytes.length - 1 - 12;
		encryptedData = new byte[dataLength];
		stream.read(encryptedData, 0, dataLength);
	}

	public byte[] toBytes() throws IOException {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		if (iv.length != 12) {
			throw new AssertionError("iv length should be 12");
		}
		stream.write(version);
		stream.write(iv);
		stream.write(encryptedData);
		return stream.toByteArray();
	}
}
