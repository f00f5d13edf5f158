/*
 * Success callback for MagicCodeTask: it applies the checked code through the handler, then runs
 * the handler's onDone.
 */
package fi.albedor.simplejournal.ui.settings;

class ApplyCodeRunnable implements Runnable {
    final MagicCodeTask task;

    ApplyCodeRunnable(MagicCodeTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.handler.applyCodeAction(task.code);
        task.handler.onDone.run();
    }
}
