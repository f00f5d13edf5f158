package app.theme2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;

/**
 * A platform dialog builder that follows the app's light/dark setting and, once shown, takes the
 * colors of the current color scheme.
 */
public class ThemedDialogBuilder extends AlertDialog.Builder {
    private final Context context;

    public ThemedDialogBuilder(Context context) {
        super(context, DeviceUtils.isDarkTheme(context)
                ? android.R.style.Theme_DeviceDefault_Dialog_Alert
                : android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        this.context = context;
    }

    /**
     * The dialog's views exist only after show(), so the scheme colors are applied here.
     */
    @Override
    public AlertDialog show() {
        AlertDialog dialog = super.show();
        Context c = context;
        while (!(c instanceof Activity) && c instanceof ContextWrapper) {
            c = ((ContextWrapper) c).getBaseContext();
        }
        if (c instanceof Activity) {
            new CustomThemer((Activity) c).applyDialogThemeSafely(dialog);
        }
        return dialog;
    }
}
