/*
 * Called on every resume by BaseActivity: it lets the window draw system bar backgrounds and adds
 * fullscreen when the settings ask for it. setFlags with equal value and mask only sets bits, so
 * FLAG_FULLSCREEN is never cleared here.
 */
package app.ui;

import android.view.Window;
import android.view.WindowManager;

import app.settings.AppSettings;

public class WindowHelper {
    public static void applyImmersiveFlags(Window window, AppSettings settings) {
        window.setFlags(
                WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS,
                WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        if (settings.isFullscreen()) {
            window.setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }
}
