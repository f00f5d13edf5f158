/*
 * Shows the shared AppLogger entries in a dialog, one line per entry, with a Clear button that
 * empties the process-wide list.
 */
package logging;

import android.content.Context;
import android.content.DialogInterface;

import app.settings.CustomTextDialog;

import java.util.ArrayList;

public class LogDialog {

	public static void showLogDialog(Context ctx) {
		String content = buildLogText();
		CustomTextDialog dlg = new CustomTextDialog(ctx);
		dlg.setTitle("App log");
		dlg.setMessage(content);
		dlg.setPositiveLabel("Close");
		dlg.setTextSizeMode(1);
		dlg.setLinksDisabled(true);
		DialogInterface.OnClickListener clearClick = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				AppLogger.clearEntries();
			}
		};
		dlg.getBuilder().setNeutralButton("Clear", clearClick);
		dlg.show();
	}
	
	/**
	 * Works on a snapshot copy, so entries added during building are left out. Each line ends with
	 * a space and a newline.
	 */
	private static String buildLogText() {
		ArrayList<String> entries = AppLogger.getEntries();
		StringBuilder b = new StringBuilder();
		for (String e: entries) {
			b.append(e + " \n");
		}
		return b.toString();
	}
	
}
