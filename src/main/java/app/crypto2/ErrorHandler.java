/*
 * Reports errors to the user and the log. It shows a closable text dialog, toasts messages on the
 * UI thread when the context is an Activity, and logs each reported error before notifying the
 * user. A few helpers return fixed strings for use in messages.
 */
package app.crypto2;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;

import app.config.AppConfig;
import app.log.FirebaseHelper;
import app.settings.CustomTextDialog;
import logging.AppLogger;

public class ErrorHandler {
    private AppLogger log = new AppLogger(this);
    private final Context context;

    public ErrorHandler(Context context) {
        this.context = context;
    }

    public static void showDialog(Context context, String title, String message) {
        CustomTextDialog dialog = new CustomTextDialog(context);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setPositiveLabel("Close");
        dialog.setTextSizeMode(1);
        dialog.setLinksDisabled(true);
        dialog.show();
    }

    /**
     * Same as reportThrowable.
     */
    public void report(Throwable error) {
        reportThrowable(error);
    }

    public void reportThrowable(Throwable error) {
        final String msg;
        log.logError(error);
        // isAssignableFrom also matches subclasses, so any subtype of
        // UserRecoverableAuthIOException gets the re-login hint instead of its own message.
        if (UserRecoverableAuthIOException.class.isAssignableFrom(error.getClass())) {
            msg = "Logout and login again";
        } else {
            // When the throwable has no message, this reads "Error: null".
            msg = "Error: " + error.getMessage();
        }
        toast(msg);
    }

    public void reportException(Exception e) {
        log.logError(e);
        // Shows a generic long toast with the contact address instead of the exception message.
        // Unlike toast, it calls Toast directly on the current thread.
        Toast.makeText(context, "Something went wrong. Contact " + AppConfig.contactEmail + " if this problem persists.", Toast.LENGTH_LONG).show();
    }

    public void toast(final String message) {
        toastOnUiThread(message, Toast.LENGTH_SHORT);
    }

    public void toastOnUiThread(final String message, final int duration) {
        // A null context is recorded as a soft error, and nothing is shown.
        if (context == null) {
            FirebaseHelper.recordSoftError(new Exception("Context null"));
            return;
        }
        if (!Activity.class.isAssignableFrom(context.getClass())) {
            // Toasting needs an activity to post to the UI thread
            return;
        }

        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, duration).show();
            }
        });
    }

    public String randomShrug() {
        String[] emoticons = new String[] {
                "\uD83E\uDD37\u200D♂️",
                "\uD83E\uDD37\u200D♀️"
        };
        double rand = Math.random();
        // Math.random returns a value in [0, 1), so rounding gives 0 below 0.5 and 1 from 0.5 up.
        // Each entry is picked about half the time.
        int pick = (int) Math.round(rand * 1);
        return emoticons[pick];
    }

    public String thumbsDown() {
        return "\uD83D\uDC4E";
    }

    public String thumbsUp() {
        return "\uD83D\uDC4D";
    }
}
