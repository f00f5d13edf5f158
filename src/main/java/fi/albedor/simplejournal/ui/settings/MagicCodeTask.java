/*
 * Checks one magic code when run. Success goes to ApplyCodeRunnable, an unavailable result to a
 * thumbs-down toast, and a lookup failure to a shrug toast.
 */
package fi.albedor.simplejournal.ui.settings;

class MagicCodeTask implements Runnable {
    final MagicCodeHandler handler;
    final String code;

    MagicCodeTask(MagicCodeHandler handler, String code) {
        this.handler = handler;
        this.code = code;
    }

    @Override
    public void run() {
        handler.checkMagicCode(code, new ApplyCodeRunnable(this), new ShowAltMessageRunnable(this), new ShowDefaultMessageRunnable(this));
    }
}
