/*
 * Runs once the clear is confirmed: empties the input, deletes the export key's keystore entry,
 * and refreshes the dialog views.
 */
package app.keystore;

class ClearKeyRunnable implements Runnable {
	final ExportKeyClickListener listener;

	ClearKeyRunnable(ExportKeyClickListener owner) {
		this.listener = owner;
	}

	@Override
	public void run() {
		listener.input.setText("");
		listener.owner.keyStore.deleteKey();
		listener.owner.notifier.toast("key cleared");
		listener.owner.updateViews(listener.rootView, false);
	}
}
