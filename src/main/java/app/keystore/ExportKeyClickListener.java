/*
 * Handles the clear button by asking for confirmation in a note dialog. Only the positive "Clear"
 * action runs ClearKeyRunnable, which uses this listener's input, root view and owner.
 */
package app.keystore;

import android.view.View;
import android.widget.EditText;

import app.crypto2.CustomNoteDialog;

class ExportKeyClickListener implements View.OnClickListener {
	final EditText input;
	final View rootView;
	final ExportKeyDialog owner;

	ExportKeyClickListener(ExportKeyDialog owner, EditText input, View rootView) {
		this.owner = owner;
		this.input = input;
		this.rootView = rootView;
	}

	@Override
	public void onClick(View v) {
		CustomNoteDialog dialog = new CustomNoteDialog(owner.context);
		dialog.setTitle("Clear key?");
		dialog.setPositiveLabel("Clear");
		dialog.setNegativeLabel("Cancel");
		dialog.setPositiveAction(new ClearKeyRunnable(this));
		dialog.show();
	}
}
