/*
 * Builds launcher shortcuts that open an entry for editing or start a new one from it as a
 * template, and keeps pinned shortcuts current. createShortcut picks the next shortcut-N id, and
 * buildShortcut looks up the entry, draws a rounded-square icon tinted with the journal color,
 * takes a label from the entry text and attaches an intent stack into EditNoteActivity.
 * scheduleRefresh queues refreshShortcuts on TaskScheduler. That rebuilds each enabled pinned
 * shortcut from the entryUuid in its intent and disables those whose entry is gone.
 * shortcutManager is set only on API 25 and up, and the methods that use it rely on that.
 */
package app.ui;

import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.os.BaseBundle;
import android.os.Build;
import android.os.PersistableBundle;

import fi.albedor.simplejournal.JournalApplication;
import fi.albedor.simplejournal.R;
import fi.albedor.simplejournal.db.model.Entry;
import fi.albedor.simplejournal.db.model.Journal;
import fi.albedor.simplejournal.ui.editnote.EditNoteActivity;

import java.util.ArrayList;
import java.util.List;

import app.db.JournalDbHelper;
import androidx.appcompat.content.res.AppCompatResources;
import app.log.FirebaseHelper;
import app.settings.AppSettings;
import app.tasks.TaskScheduler;
import app.theme2.CustomThemer;

public class ShortcutHelper {

    private Context context;
    private ShortcutManager shortcutManager;
    private AppSettings settings;

    private boolean supportsShortcuts() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1;
    }

    /**
     * On the 200 px bitmap both the corner radius and the margin are 20%, that is 40 px, so the
     * glyph fills the 120 px box from 40 to 160. The canvas is cleared to transparent, clipped to
     * the rounded square, then filled, which leaves the corners transparent.
     */
    private Icon createIcon(boolean isCustomTemplate, int bgColor, int imageColor) {
        final int sizeNormal = 200;
        final double cornerPerc = 0.20;
        final float cornerRadius = (float) (sizeNormal*cornerPerc);
        final int margin = (int) (sizeNormal*cornerPerc);
        final Bitmap bmp = Bitmap.createBitmap(sizeNormal, sizeNormal, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);

        c.drawColor(0);

        Path p = new Path();
        float r = cornerRadius;
        p.addRoundRect(new RectF(0, 0, sizeNormal, sizeNormal), new float[] { r, r, r, r, r, r, r, r }, Path.Direction.CW);

        c.clipPath(p);
        c.drawColor(bgColor);

        int iconId = isCustomTemplate ? R.drawable.ic_add_black_24dp : R.drawable.ic_baseline_text_snippet_24;

        Drawable dr = AppCompatResources.getDrawable(context, iconId);
        dr.setBounds(margin, margin, c.getWidth()-margin, c.getHeight()-margin);
        dr.setTint(imageColor);
        dr.draw(c);
        return Icon.createWithBitmap(bmp);
    }

    public class ShortcutNotFoundException extends Exception {

    }

    /**
     * getIntent returns the last intent of the stack, which buildIntents makes the
     * EditNoteActivity intent carrying entryUuid. Its action tells a template shortcut from an
     * edit shortcut. A missing extras bundle raises AssertionError, which is not a
     * ShortcutNotFoundException and so does not lead to a disable.
     */
    private ShortcutInfo rebuildShortcut(String id, ShortcutInfo existing) throws ShortcutNotFoundException {
        Intent intent = existing.getIntent();
        String intentText = "intent: " + intent;
        String action = intent.getAction();
        BaseBundle bundle = intent.getExtras();
        if (bundle == null) {
            throw new AssertionError("no extras");
        }
        return buildShortcut(id, bundle.getString("entryUuid"), "custom.action.template_shortcut".equals(action));
    }

    private ShortcutInfo buildShortcut(String id, String entryUuid, boolean isCustomTemplate) throws ShortcutNotFoundException {
        Entry entry = Entry.getByUuid(getDatabase(), entryUuid);

        // A missing or deleted entry is reported as ShortcutNotFoundException, which
        // refreshShortcuts turns into disabling the shortcut.
        if (entry == null || entry.isDeleted()) {
            String notFoundText = "Entry not found or is deleted: " + entryUuid;
            throw new ShortcutNotFoundException();
        }
        // The black background and white glyph stay in use if reading the theme or journal colors
        // throws. The error is recorded and building continues.
        int bgColor = 0xFF000000;
        int imageColor = 0xFFFFFFFF;
        try {
            bgColor = CustomThemer.secondaryColor();
            int defaultTextColor = CustomThemer.secondaryTextColor();
            imageColor = getJournalColor(entry, defaultTextColor);
        } catch (Exception ex) {
            FirebaseHelper.recordSoftError(ex);
        }
        settings.reload();
        Icon icon = createIcon(isCustomTemplate, bgColor, imageColor);
        String defaultLabel = "Edit entry";
        if (isCustomTemplate) {
            defaultLabel = "New entry";
        }
        String label = buildLabel(entry, defaultLabel);
        String description = isCustomTemplate ? "Create a new entry from template" : "Edit a previously saved entry";
        Intent[] intents = buildIntents(entryUuid, isCustomTemplate);

        // extras is an empty PersistableBundle; entryUuid travels in the intent extras instead.
        PersistableBundle extras = new PersistableBundle();

        return new ShortcutInfo.Builder(context, id)
                .setShortLabel(label)
                .setLongLabel(description)
                .setIntents(intents)
                .setIcon(icon)
                .setExtras(extras)
                .build();
    }

    public ShortcutHelper(Context ctx) {
        context = ctx;

        if (supportsShortcuts()) {
            shortcutManager = (ShortcutManager) ctx.getSystemService(Context.SHORTCUT_SERVICE);
        }
        settings = new AppSettings(ctx);
    }

    private JournalDbHelper getDatabase() {
        return ((JournalApplication)context.getApplicationContext()).getDbHelper();
    }

    /**
     * Takes the highest number among pinned ids of the form shortcut-N and adds one. With
     * shortcut-2 and shortcut-7 pinned it returns 8; with none it returns 1. Ids whose suffix does
     * not parse are recorded and skipped, and shortcuts that are not pinned are not considered.
     */
    private int nextShortcutId() {
        List<ShortcutInfo> list = shortcutManager.getPinnedShortcuts();
        int max = 0;
        for (ShortcutInfo sc : list) {
            String id = sc.getId();
            if (!id.startsWith("shortcut-")) {
                continue;
            }
            try {
                String[] parts = id.split("-");
                int num = Integer.parseInt(parts[1]);
                if (num > max) {
                    max = num;
                }
            } catch (Exception ex) {
                FirebaseHelper.recordSoftError(ex);
            }
        }
        int next = max+1;
        String nextText = "max "+max+" next "+next;
        return next;
    }

    /**
     * The journal's color is used only when the entry names a journal that exists, is not deleted
     * and has a color; otherwise the theme's text color is returned.
     */
    private int getJournalColor(Entry entry, int defaultTextColor) {
        if (entry.getJournalUuid() != null) {
            Journal journal = Journal.getByUuid(getDatabase(), entry.getJournalUuid());
            String journalText = "Journal: " + journal;
            if (journal != null && !journal.isDeleted()) {
                String colorText = "journal: "+journal.getName()+" color "+journal.getColor();
                if (journal.getColor() != null) {
                    return journal.getColor();
                }
            }
        }
        return defaultTextColor;
    }

    /**
     * addNextIntentWithParentStack puts the parent activities declared for EditNoteActivity ahead
     * of the edit intent, so back from the editor leads to them. The edit intent comes last in the
     * returned array.
     */
    private Intent[] buildIntents(String entryUuid, boolean isCustomTemplate) {
        Intent subIntent = new Intent(context, EditNoteActivity.class);
        String action = "custom.action.open_shortcut";
        if (isCustomTemplate) {
            action = "custom.action.template_shortcut";
        }
        subIntent.setAction(action);
        subIntent.putExtra("entryUuid", entryUuid);

        TaskStackBuilder builder = TaskStackBuilder.create(context);
        builder.addNextIntentWithParentStack(subIntent);

        return builder.getIntents();
    }

    /**
     * Cuts the text to 30 characters, trims it, falls back to the default if that is empty, then
     * keeps the first line. Example: Groceries\nmilk gives Groceries, and three spaces give the
     * default.
     */
    private String buildLabel(Entry entry, String defaultValue) {
        int len = Math.min(30, entry.getText().length());
        String entryText = entry.getText().substring(0, len).trim();
        if (entryText.isEmpty()) {
            entryText = defaultValue;
        }
        String[] lines = entryText.split("\n");
        String line1 = lines[0];
        return line1;
    }

    /**
     * Requires API 25 or later, since nextShortcutId uses shortcutManager. The shortcut is only
     * returned; this method does not publish it.
     */
    public ShortcutInfo createShortcut(String entryUuid, boolean isTemplate) throws ShortcutNotFoundException {
        int nextId = this.nextShortcutId();
        String strId = "shortcut-"+nextId;

        return buildShortcut(strId, entryUuid, isTemplate);
    }

    /**
     * Rebuild all pinned shortcuts and disable shortcuts with entries that don't exist.
     */
    private void refreshShortcuts() {
        // While the launcher rate-limits this app, the whole refresh is skipped rather than partly
        // applied.
        if (shortcutManager.isRateLimitingActive()) {
            return;
        }
        List<ShortcutInfo> list = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            list = (List<ShortcutInfo>) shortcutManager.getPinnedShortcuts();
        }
        List<ShortcutInfo> newValues = new ArrayList<>();
        List<String> disableIds = new ArrayList<>();
        for (ShortcutInfo sc : list) {
            String shortcutText = "=>> "+sc.getId()+"  "+sc;
            String id = sc.getId();
            CharSequence shortLabel = sc.getShortLabel();
            CharSequence longLabel = sc.getLongLabel();
            Intent[] intents = sc.getIntents();

            // Already disabled shortcuts whose id lacks the shortcut- prefix are listed for
            // disabling again. Every disabled shortcut is skipped below and not rebuilt.
            if (!id.startsWith("shortcut-") && !sc.isEnabled()) {
                disableIds.add(id);
            }
            if (!sc.isEnabled()) {
                continue;
            }
            try {
                ShortcutInfo newValue = rebuildShortcut(id, sc);
                newValues.add(newValue);
            } catch (ShortcutNotFoundException ex) {
                disableIds.add(id);
            }
        }
        // Updates and disables each go out as one batch after the loop.
        shortcutManager.updateShortcuts(newValues);
        shortcutManager.disableShortcuts(disableIds);
    }

    /**
     * Both checks test for API 25. The refresh runs on TaskScheduler, and any Exception it throws
     * is recorded instead of escaping the task.
     */
    public void scheduleRefresh() {
        if (!supportsShortcuts()) {
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            return;
        }
        TaskScheduler.getInstance().schedule(new TaskScheduler.Task2() {

            @Override
            public void run() {
                try {
                    refreshShortcuts();
                } catch (Exception ex) {
                    FirebaseHelper.recordSoftError(ex);
                }
            }
        });
    }
}
