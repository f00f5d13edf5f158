package app.keyring;

import android.content.Context;

import com.google.api.services.drive.model.File;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.drive.DriveStorage;
import app.keystore.DriveBackupStore;
import app.keystore.EncryptionKeyInfo;

/**
 * The keyring kept in Drive (appDataFolder, file "keyring.json" under its own label, so the backup
 * sweep never touches it). It holds only wrapped keys, so it is stored unencrypted. load() reads
 * the newest copy; save() uploads a new copy and deletes the older ones.
 */
public class KeyringStore {
	private static final String LABEL = "keyring";
	private static final String FILENAME = "keyring.json";

	private final Context context;
	private DriveStorage storage;
	private Map<String, EncryptionKeyInfo> entries = new HashMap<>();

	public KeyringStore(Context context) {
		this.context = context;
	}

	private DriveStorage storage() throws Exception {
		if (storage == null) {
			storage = new DriveStorage(context, LABEL);
		}
		return storage;
	}

	public void load() throws Exception {
		List<File> files = storage().listFilesByName(FILENAME);
		if (files.isEmpty()) {
			entries = new HashMap<>();
			return;
		}
		entries = DriveBackupStore.fromJson(storage().downloadAsString(FILENAME));
	}

	public EncryptionKeyInfo get(String name) {
		return entries.get(name);
	}

	public void put(String name, EncryptionKeyInfo keyInfo) {
		entries.put(name, keyInfo);
	}

	public void remove(String name) {
		entries.remove(name);
	}

	public void save() throws Exception {
		List<File> old = storage().listFilesByName(FILENAME);
		File saved = storage().uploadString(DriveBackupStore.toJson(entries), FILENAME, LABEL);
		for (File f : old) {
			if (!f.getId().equals(saved.getId())) {
				storage().deleteFile(f);
			}
		}
	}
}
