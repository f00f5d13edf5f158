/*
 * Builds plain-text debug dumps of the default shared preferences and of the ConfigKeyVal and
 * CacheKeyVal tables. The database dumps borrow a JournalDbHelper from ORMLite's OpenHelperManager
 * and release it in a finally block. dumpAll joins the preferences dump and the config dump. Both
 * of those pass each key and value through formatEntry, which masks any key found in
 * sensitiveKeyList. The cache dump prints only each value's length, never its text.
 */
package app.debug;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import app.db.JournalDbHelper;
import fi.albedor.simplejournal.db.model.CacheKeyVal;
import fi.albedor.simplejournal.db.model.ConfigKeyVal;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class DebugDump {

    /** Keys whose values are masked in the dumps. */
    private static String[] sensitiveKeys = {
        "auth_backup_password",
        "auth_backup_password_hash",
        "auth_rejection_message",
        "keyring",
        "sync_key",
        "master_key",
        "state_unsaved_entry",
        "guid",
        "state_remember_search",
        "state_export_params",
        "export_key"
    };

    /**
     * List view over sensitiveKeys so formatEntry can call contains; each lookup is a linear scan
     * of the eleven keys.
     */
    private static List<String> sensitiveKeyList =  Arrays.asList(sensitiveKeys);

    public static String dumpCacheKeyVals(Activity ctx) {
        final StringBuilder sb = new StringBuilder();
        sb.append("CKV\n\n");
        final JournalDbHelper helper = getDatabaseHelper(ctx);
        try {
            for (CacheKeyVal ckv : CacheKeyVal.getAll(helper)) {
                // Only the length is shown: a value "hello" prints as 5, and a null value prints
                // the word null.
                final String v = ckv.getValue() == null ? "null" : String.valueOf(ckv.getValue().length());
                sb.append(ckv.getType() + " " + ckv.getKey() + " " + v + "\n");
            }
        } finally {
            // OpenHelperManager counts users of its shared helper, so each getHelper call must be
            // paired with one releaseHelper; the finally keeps that pairing even when getAll
            // throws.
            OpenHelperManager.releaseHelper();
        }
        return sb.toString();
    }

    public static String dumpConfigKeyVals(Context ctx) {
        final JournalDbHelper helper = getDatabaseHelper(ctx);
        final List<ConfigKeyVal> conf;
        try {
            conf = ConfigKeyVal.getAll(helper);
        } finally {
            // The helper is released straight after the query and before formatting, so it is held
            // only while the database is read.
            OpenHelperManager.releaseHelper();
        }
        final StringBuilder sb = new StringBuilder();
        for (ConfigKeyVal e: conf) {
            sb.append(formatEntry(e.getKey(), e.getValue()));
            sb.append("\n");
        }
        return sb.toString();
    }

    private static JournalDbHelper getDatabaseHelper(Context ctx) {
        return OpenHelperManager.getHelper(ctx, JournalDbHelper.class);
    }

    /**
     * Cache entries are not part of this dump; dumpCacheKeyVals must be called separately for
     * them.
     */
    public static String dumpAll(Context ctx) {
        final StringBuilder sb = new StringBuilder();
        sb.append("Prefs\n\n");
        sb.append(dumpPreferences(ctx));
        sb.append("\n");
        sb.append("ConfigKeyVal\n\n");
        sb.append(dumpConfigKeyVals(ctx));
        return sb.toString();
    }

    private static String formatEntry(String key, String value) {
        if (sensitiveKeyList.contains(key)) {
            if (value == null) {
                value = "<null>";
            } else {
                // For example, key sync_key with value abcd gives "sync_key = <obscured 4bytes>".
                value = "<obscured " + value.length() + "bytes>";
            }
        }
        return key + " = " + value;
    }

    private static SharedPreferences getDefaultPreferences(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    public static String dumpPreferences(Context ctx) {
        Map<String, ?> dat = getDefaultPreferences(ctx).getAll();
        StringBuilder sb = new StringBuilder();
        String v;
        for (Map.Entry<String, ?> entry : dat.entrySet()) {
            // Non-string values such as booleans or string sets are turned into text with toString
            // before masking is applied.
            v = entry.getValue() != null ? entry.getValue().toString() : "<null>";
            sb.append(formatEntry(entry.getKey().toString(), v));
            sb.append("\n");
        }
        return sb.toString();
    }

}
