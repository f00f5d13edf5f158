/*
 * Sends a shortcut pin request straight to ShortcutManager and returns its boolean result.
 */
package app.shortcut;

import android.content.IntentSender;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

public final class ShortcutPinCompat {

    public static boolean requestPin(
            ShortcutManager manager, ShortcutInfo info, IntentSender intentSender) {
        return manager.requestPinShortcut(info, intentSender);
    }
}
