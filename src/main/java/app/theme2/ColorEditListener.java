/*
 * Opens a text dialog, prefilled with the row's current color as "#rrggbb", for editing one theme
 * color by hand; ApplyClickListener then parses and applies the entry.
 */
package app.theme2;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

class ColorEditListener implements View.OnClickListener {

    final ThemeEditorDialog owner;
    final String title;
    final String key;

    ColorEditListener(ThemeEditorDialog owner, String title, String key) {
        this.owner = owner;
        this.title = title;
        this.key = key;
    }

    @Override
    public void onClick(View v) {
        final AlertDialog.Builder b2 = new ThemedDialogBuilder(this.owner.activity);
        b2.setTitle(this.title);
        final EditText input = new EditText(this.owner.activity);
        input.setText(owner.formatHex(owner.lookupColor(key)));
        b2.setView(input);
        b2.setPositiveButton("OK", null);

        // getButton returns the OK button only once the dialog is shown, so the listener is
        // attached after show(); replacing the button's own click handler keeps the dialog open on
        // bad input.
        final AlertDialog a2 = b2.show();

        Button okButton = a2.getButton(AlertDialog.BUTTON_POSITIVE);
        okButton.setOnClickListener(new ApplyClickListener(this, input, a2));
    }
}
