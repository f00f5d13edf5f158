/*
 * Asks the user whether a saved journal entry should be pinned to the launcher for editing or as a
 * template, then requests the pin. pinEntry stops early in three cases: on Android versions before
 * 8, when requirePro returns false, and when the entry id is null or empty. Otherwise it shows a
 * dialog, and choosing Continue builds the ShortcutInfo through ShortcutHelper and passes it to
 * ShortcutPinCompat. Errors are reported to the user in a toast.
 */
package app.shortcut;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import fi.albedor.simplejournal.R;

import java.util.ArrayList;
import java.util.List;

import app.billing.ProStatusManager;
import app.log.FirebaseHelper;
import app.theme2.ThemedDialogBuilder;
import app.ui.ShortcutHelper;

public class ShortcutPinner {
    private final Activity activity;
    /**
     * Stays null below Android 7.1. pinEntry only reaches this field on Android 8+, where it has
     * been set.
     */
    private ShortcutManager shortcutManager = null;
    private ShortcutHelper entries;

    public ShortcutPinner(Activity activity) {
        this.activity = activity;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            shortcutManager = activity.getSystemService(ShortcutManager.class);
        }
        entries = new ShortcutHelper(activity);
    }

    public void pinEntry(final String entryId) {
        // Pinning needs requestPinShortcut, which exists from Android 8 (API 26) onward.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Toast.makeText(activity, "Pinning not supported on this device", Toast.LENGTH_SHORT).show();
            return;
        }

        if (!ProStatusManager.getInstance().requirePro(activity)) return;

        // A null or empty id means the entry has no id yet, so the user is told to save first.
        if (entryId != null && !"".equals(entryId)) {
            ThemedDialogBuilder alertDialogBuilder = new ThemedDialogBuilder(activity);
            final View promptsView = LayoutInflater.from(activity).inflate(R.layout.dialog_pin_mode, null);

            alertDialogBuilder.setView(promptsView);

            final Spinner spinner = (Spinner) promptsView.findViewById(R.id.pin_mode_spinner);
            final List<String> items = new ArrayList<String>();
            items.add("Edit this entry");
            items.add("Use as a template");
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, R.layout.spinner_item, items);
            spinner.setAdapter(adapter);
            final EditText titleEditText = (EditText) promptsView.findViewById(R.id.pin_shortcut_title);
            // This dialog only picks a mode, so the title field of the layout is hidden.
            titleEditText.setVisibility(View.GONE);

            alertDialogBuilder.setTitle("Choose mode");
            alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {}
            });
            alertDialogBuilder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // Position 1 is "Use as a template" because of the order the items were added;
                    // reordering the list changes which choice means template.
                    boolean isTemplate = spinner.getSelectedItemPosition() == 1;
                    try {
                        ShortcutInfo shortcutInfo = entries.createShortcut(entryId, isTemplate);

                        // With a null IntentSender no callback follows the pin, and the returned
                        // boolean is ignored.
                        ShortcutPinCompat.requestPin(shortcutManager, shortcutInfo, null);
                    }
                    catch (ShortcutHelper.ShortcutNotFoundException e) {
                        Toast.makeText(activity, "Entry no longer found", Toast.LENGTH_SHORT).show();
                    }
                    catch (Exception e) {
                        Toast.makeText(activity, "Error: " + e, Toast.LENGTH_SHORT).show();
                        FirebaseHelper.recordSoftError(e);
                    }
                }
            });

            alertDialogBuilder.show();
        }
        else {
            Toast.makeText(activity, "Save first", Toast.LENGTH_SHORT).show();
        }
    }
}
