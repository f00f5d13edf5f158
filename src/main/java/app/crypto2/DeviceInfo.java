/*
 * Static helpers that read device identifiers: the platform Android ID, the manufacturer and
 * model, the app's stored GUID, and an MD5 hex hash of the GUID joined with the Android ID.
 */
package app.crypto2;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.security.NoSuchAlgorithmException;

import app.settings.AppSettings;

public class DeviceInfo {
    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    public static String getDeviceModel() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /**
     * If MD5 is unavailable, the unhashed concatenation is returned instead, so callers may
     * receive either form.
     */
    public static String getDeviceHash(Context context) {
        String text = getDeviceId(context) + getAndroidId(context);
        try {
            String result = Md5Utils.md5(text);
            return result;
        }
        catch (NoSuchAlgorithmException e) {
            return text;
        }
    }

    public static String getDeviceId(Context context) {
        return new AppSettings(context).getGuid();
    }
}
