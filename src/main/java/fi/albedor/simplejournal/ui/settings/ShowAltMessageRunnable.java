/*
 * Callback for a code that PurchaseLookup reports unavailable; it shows the handler's thumbs-down
 * text as a toast.
 */
package fi.albedor.simplejournal.ui.settings;

class ShowAltMessageRunnable implements Runnable {
    final MagicCodeTask task;

    ShowAltMessageRunnable(MagicCodeTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.handler.toaster.toast(task.handler.toaster.thumbsDown());
    }
}
