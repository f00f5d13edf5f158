package app.keystore;

import android.content.Context;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;

import app.crypto2.GsonFactory2;
import app.settings.AppSettings;

/**
 * The local keyring: named EncryptionKeyInfo entries ("drive-backup", "export-key"), kept as JSON
 * in the settings database under "keyring". Entries hold only wrapped keys. Changes are written
 * by save() / commit().
 */
public class DriveBackupStore {
	private final AppSettings settings;
	private final Map<String, EncryptionKeyInfo> entries;

	public DriveBackupStore(Context context) {
		this.settings = new AppSettings(context);
		this.entries = fromJson(settings.getKeyring());
	}

	public static Map<String, EncryptionKeyInfo> fromJson(String json) {
		Map<String, EncryptionKeyInfo> map = null;
		if (json != null && !json.isEmpty()) {
			map = GsonFactory2.createGsonWithDates().fromJson(json,
					new TypeToken<HashMap<String, EncryptionKeyInfo>>() {}.getType());
		}
		return map != null ? map : new HashMap<String, EncryptionKeyInfo>();
	}

	public static String toJson(Map<String, EncryptionKeyInfo> map) {
		return GsonFactory2.createGsonWithDates().toJson(map);
	}

	public EncryptionKeyInfo get(String name) {
		return entries.get(name);
	}

	public EncryptionKeyInfo loadKeyInfo(String name) {
		return get(name);
	}

	public void put(String name, EncryptionKeyInfo keyInfo) {
		entries.put(name, keyInfo);
	}

	public void save(String name, EncryptionKeyInfo keyInfo) {
		put(name, keyInfo);
	}

	public void remove(String name) {
		entries.remove(name);
	}

	public void save() {
		settings.setKeyring(toJson(entries));
	}

	public void commit() {
		save();
	}
}
