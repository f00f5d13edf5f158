/*
 * Handles the OK button of the hex color text dialog. The typed text is parsed with
 * Color.parseColor and stored through the owning ThemeEditorDialog under the row's key, and the
 * dialog closes only after both succeed.
 */
package app.theme2;

import android.app.AlertDialog;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

class ApplyClickListener implements View.OnClickListener {
    final ColorEditListener parent;
    final EditText input;
    final AlertDialog dialog;

    ApplyClickListener(ColorEditListener colorEditListener, EditText input, AlertDialog a2) {
        this.parent = colorEditListener;
        this.input = input;
        this.dialog = a2;
    }


    @Override
    public void onClick(View v) {
        try {
            String colorString = String.valueOf(this.input.getText());
            int color = Color.parseColor(colorString);
            this.parent.owner.setColor(this.parent.key, color);
            this.dialog.dismiss();
        } catch (Exception e) {
            Toast.makeText(this.parent.owner.activity, "cannot parse color", Toast.LENGTH_SHORT).show();
        }
    }
}
