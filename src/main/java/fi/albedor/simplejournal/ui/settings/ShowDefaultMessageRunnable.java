/*
 * Callback for a failed code check, from connection or lookup; it shows one random shrug as a
 * toast.
 */
package fi.albedor.simplejournal.ui.settings;

class ShowDefaultMessageRunnable implements Runnable {
    final MagicCodeTask task;

    ShowDefaultMessageRunnable(MagicCodeTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.handler.toaster.toast(task.handler.toaster.randomShrug());
    }
}
