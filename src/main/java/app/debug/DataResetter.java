/*
 * Clears the puppy state in AppSettings by setting it to null, then shows a short "reset!" toast.
 */
package app.debug;

import android.content.Context;
import android.widget.Toast;

import app.settings.AppSettings;

public class DataResetter {
    public static void reset(Context ctx) {
        AppSettings settings = new AppSettings(ctx);
        settings.setStatePuppy(null);

        Toast.makeText(ctx, "reset!", Toast.LENGTH_SHORT).show();
    }
}
