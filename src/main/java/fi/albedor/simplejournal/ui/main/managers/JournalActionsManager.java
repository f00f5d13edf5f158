/*
 * Drives the journal actions of the main screen: the settings dialog and the rename, color, delete
 * and export actions it opens. Each open dialog is kept in a field so dismissDialogs can close all
 * of them together. Two observers, registered again on every resume, close the dialogs when the
 * auth state turns false or the active journal changes. Deleting a non-empty journal goes through
 * a confirmation dialog whose action is a JournalDeleteTask. That task marks the journal deleted
 * and schedules DeleteEntriesTask, which in turn shows DeleteDoneToast.
 */
package fi.albedor.simplejournal.ui.main.managers;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.Toast;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.Observer;
import androidx.lifecycle.OnLifecycleEvent;

import com.android.colorpicker.ColorPickerPalette;
import com.android.colorpicker.ColorPickerSwatch;

import app.billing.ProStatusManager;
import app.colorpicker.ColorDialogBuilder;
import picker.ColorPickerView;
import picker.OnColorChangedListener;
import picker.OnColorSelectedListener;
import app.config.AppConfig;
import app.crypto2.CustomNoteDialog;
import app.log.FirebaseHelper;
import app.theme2.DeviceUtils;
import app.theme2.ThemedDialogBuilder;
import logging.AppLogger;

import fi.albedor.simplejournal.R;
import fi.albedor.simplejournal.db.model.Entry;
import fi.albedor.simplejournal.db.model.EntryImage;
import fi.albedor.simplejournal.db.model.Journal;
import fi.albedor.simplejournal.ui.main.MainActivity;
import fi.albedor.simplejournal.ui.main.MainActivityAppendix;

import java.util.ArrayList;
import java.util.List;

public class JournalActionsManager extends MainActivityAppendix {
    private AlertDialog renameDialog;
    private Dialog colorDialog;
    private CustomNoteDialog deleteDialog;
    private AlertDialog settingsDialog;
    /**
     * Last active journal reported by journalObserver; it is compared by uuid to tell a real
     * journal switch from a refresh of the same journal.
     */
    private Journal currentJournal;

    private AppLogger logger = new AppLogger("JournalActionsManager");

    public JournalActionsManager(MainActivity activity) {
        super(activity);
    }

    /**
     * Reacts to the auth state: when the value becomes false, every open journal dialog is closed.
     */
    private Observer<? super Boolean> booleanObserver = new Observer<Boolean>() {
        @Override
        public void onChanged(Boolean loading) {
            if (!loading) {
                dismissDialogs();
            }
        }
    };

    /**
     * A null journal, or one without a uuid, closes all dialogs and clears currentJournal. A
     * journal with a different uuid closes the dialogs, because they were opened for the previous
     * journal. The same uuid, such as after a rename or color refresh, keeps the dialogs open and
     * only swaps in the new instance.
     */
    private Observer<? super Journal> journalObserver  = new Observer<Journal>() {
        @Override
        public void onChanged(Journal journal) {
        if (journal == null) {
            dismissDialogs();
            currentJournal = null;
            return;
        }
        if (journal.getUuid() == null) {
            logger.logError(new Exception("journal uuid is null"));
            dismissDialogs();
            currentJournal = null;
            return;
        }
        if (currentJournal != null && !currentJournal.getUuid().equals(journal.getUuid())) {
            dismissDialogs();
        }
        currentJournal = journal;
        }
    };

    /**
     * Each observer is removed before it is added, so repeated resumes leave one registration of
     * each rather than piling up duplicates.
     */
    private void observe() {
        getAppState().getAuthState().removeObserver(booleanObserver);
        getAppState().getAuthState().observe(activity, booleanObserver);

        getAppState().getActiveJournal().removeObserver(journalObserver);
        getAppState().getActiveJournal().observe(activity, journalObserver);
    }

    /**
     * Used by the flower picker, so it never toggles the color off. On failure the color dialog is
     * closed, because the journal it edits is gone.
     */
    private void applyColorSelection(Journal journal, int color) {
        try {
            updateJournalColor(journal, color, false);
        } catch (Exception e) {
            logger.logError(e);
            colorDialog.dismiss();
        }
    }

    /**
     * Returns the color actually stored. With toggleIfUnchanged, picking the color the journal
     * already has clears it. For example, if the stored color is 5 and 5 is picked, the result is
     * Color.TRANSPARENT (0); if 7 is picked, it stays 7.
     */
    private int updateJournalColor(Journal journal, int color, boolean toggleIfUnchanged) throws Exception {
        new StringBuilder().append("Color selected: ").append(color);
        if (journal == null) {
            throw new Exception("selected journal does not exist anymore");
        }

        int finalColor = color;
        Integer selectedColor = journal.getColor();
        if (toggleIfUnchanged) {
            if (selectedColor != null && selectedColor == color) {
                // Clear color for      this journal
                finalColor = Color.TRANSPARENT;
            }
        }

        // The journal is read again from the database, so a journal deleted since the dialog
        // opened makes this throw instead of saving.
        Journal freshJournal = Journal.getByUuid(getDatabaseHelper(), journal.getUuid());
        if (freshJournal == null || freshJournal.isDeleted()) {
            throw new Exception("journal does not exist anymore");
        }
        // Both the caller's instance and the fresh row get the new color, so open dialogs and the
        // stored record agree.
        journal.setColor(finalColor);

        freshJournal.setColor(finalColor);
        freshJournal.save(getDatabaseHelper());
        getAppState().refreshActiveJournal(getDatabaseHelper(), journal);
        return finalColor;
    }

    /**
     * Counts the journal's entries and their images up front. These numbers go into the dialog
     * text and into the JournalDeleteTask that runs on confirmation, so the task deletes exactly
     * the lists shown to the user.
     */
    private void confirmDeleteJournal(Journal journal) {
        if (journal == null) {
            logger.logError(new Exception("journal is null"));
            return;
        }

        String uuid = journal.getUuid();
        if (uuid == null || "".equals(uuid)) {
            logger.logError(new Exception("journal uuid null or empty"));
            return;
        }

        ArrayList<String> uuids = new ArrayList<>();
        uuids.add(journal.getUuid());
        final List<Entry> entries = Entry.getAll(getDatabaseHelper(), false, uuids);
        final int entryCount = entries.size();

        final List<EntryImage> images = new ArrayList<>();
        for (Entry entry: entries) {
            images.addAll(entry.getImages());
        }
        final int imageCount = images.size();

        // Emptiness comes from Journal.isEmpty, not from entryCount, and it decides whether a
        // required-text confirmation is set at all.
        boolean isEmpty = Journal.isEmpty(getDatabaseHelper(), journal);

        deleteDialog = new CustomNoteDialog(activity);
        deleteDialog.setNegativeLabel("Cancel");
        deleteDialog.setPositiveLabel("DELETE" + (entryCount > 100 ? " 😬": ""));
        deleteDialog.setTitle("Delete " + journal.getName() + "?");
        String noteText = "";
        if (!isEmpty) {
            // For example, 3 entries and 1 image give "DELETE 1 JOURNAL AND 3 ENTRIES AND 1
            // IMAGE"; with 1 entry and no images it is "DELETE 1 JOURNAL AND 1 ENTRY".
            String deleteLabel = "DELETE" + " 1 JOURNAL AND " + entryCount + " ENTR" + (entryCount == 1 ? "Y" : "IES");
            if (imageCount > 0) {
                deleteLabel += " AND " + imageCount + " IMAGE" + (imageCount == 1 ? "" : "S");
            }
            deleteDialog.setRequiredText(deleteLabel);

            noteText = "This journal is NOT empty! " + entryCount + " entr" + (entryCount == 1 ? "y" : "ies");
            if (imageCount > 0) {
                noteText += " and " + imageCount + " image" + (imageCount == 1 ? "" : "s");
            }
            noteText += " will be deleted. This is permanent and cannot be undone.";
        } else {
            noteText = journal.getName() + " is empty. No entries will be deleted.";
        }
        deleteDialog.setNoteText(noteText);
        deleteDialog.setPositiveAction(new JournalDeleteTask(this, journal, entries, images, imageCount, entryCount));
        deleteDialog.show();
    }

    /**
     * Only deletes when the database still reports the journal as empty, so a journal that gained
     * entries since the settings dialog opened is refused with a toast.
     */
    protected void deleteEmptyJournal(Journal journal) {
        if (journal == null) {
            Toast.makeText(activity, "No journals opens", Toast.LENGTH_SHORT).show();
            return;
        }

        boolean isEmpty = Journal.isEmpty(getDatabaseHelper(), journal);
        if (!isEmpty) {
            Toast.makeText(activity, journal.getName() + " is not empty", Toast.LENGTH_SHORT).show();
            return;
        }

        // The name is read before markAsDeleted, so the toast can still show it.
        String name = journal.getName();
        journal.markAsDeleted(getDatabaseHelper());
        getAppState().removeJournal(journal);
        Toast.makeText(activity, "Empty journal " + name + " deleted", Toast.LENGTH_SHORT).show();
        // Clearing the active journal makes journalObserver receive null, which closes the
        // remaining dialogs.
        selectJournal(null);
    }

    /**
     * A dialog field can be null if that dialog was never shown or was cleared by its own dismiss
     * or cancel listener.
     */
    public void dismissDialogs() {
        if (colorDialog != null) {
            colorDialog.dismiss();
        }
        if (renameDialog != null) {
            renameDialog.dismiss();
        }
        if (deleteDialog != null) {
            deleteDialog.dismiss();
        }
        if (settingsDialog != null) {
            settingsDialog.dismiss();
        }
    }

    public void exportJournal(Journal journal) {
        // Non-pro users stop here, leaving the rest to requirePro.
        if (!ProStatusManager.getInstance().requirePro(activity)) return;

        getManagers().getImportExportManager().exportJournal(journal);
    }

    public void selectJournal(Journal journal) {
        getAppState().setActiveJournal(journal);
    }

    protected void showColorPicker(final Journal journal) {
        if (journal == null) {
            logger.logError(new Exception("Journal is null, can't show colorpicker"));
            return;
        }
        // A user preference chooses between the advanced flower picker and the fixed palette.
        if (getPreferences().isButtonAdvancedColorpicker()) {
            showFlowerColorPicker(journal);
        } else {
            showPaletteColorPicker(journal);
        }
    }

    protected void showFlowerColorPicker(Journal journal) {
        // Only a final selection changes the journal; live color changes while dragging are
        // ignored.
        ColorDialogBuilder builder = ColorDialogBuilder
                .create(activity, DeviceUtils.getDialogTheme(activity))
                .setDensity(12)
                .lightnessOnly()
                .setRenderer(ColorPickerView.Renderer.FLOWER)
                .setColorChangedListener(new OnColorChangedListener() {
                    @Override
                    public void onColorChanged(int color) {
                        // Do nothing
                    }
                });
        builder.setColorSelectedListener(new OnColorSelectedListener() {
            @Override
            public void onColorSelected(int newColor) {
                applyColorSelection(journal, newColor);
            }
        });
        int m = getJournalColor(journal);
        // getJournalColor returns 0 both for no color and for a cleared transparent color, so in
        // those cases the picker keeps its own default.
        if (m != 0) {
            builder.setInitialColor(m);
        }
        colorDialog = builder.build();
        colorDialog.show();
        // themeDialogWindow takes an androidx AlertDialog, so this depends on the builder
        // producing that type.
        getManagers().getThemeManager().getThemeHelper().themeDialogWindow((androidx.appcompat.app.AlertDialog) colorDialog);
    }

    /**
     * Maps a null stored color to 0, so callers always get a number to compare or draw.
     */
    private Integer getJournalColor(Journal journal) {
        Integer selectedColor = journal.getColor();
        int m = 0;
        if (selectedColor != null) {
            m = selectedColor;
        }
        new StringBuilder().append("selectedColor: ").append(m);
        return m;
    }

    /**
     * Palette picks toggle: tapping the current color clears it, and the palette is redrawn with
     * the returned color so the selection mark follows what was saved.
     */
    protected void showPaletteColorPicker(final Journal journal) {
        final int[] journalColorsPalette = activity.getResources().getIntArray(R.array.journal_colors_palette);
        final Integer selectedColor = getJournalColor(journal);

        LayoutInflater inflater = activity.getLayoutInflater();
        final ColorPickerPalette palette = (ColorPickerPalette) inflater.inflate(R.layout.journal_color_picker, null);
        ColorPickerSwatch.OnColorSelectedListener colorListener = new ColorPickerSwatch.OnColorSelectedListener() {
            @Override
            public void onColorSelected(int color) {
                try {
                    int finalColor = updateJournalColor(journal, color, true);
                    palette.drawPalette(journalColorsPalette, finalColor);
                } catch (Exception e) {
                    logger.logError(e);
                    // A failed update means the journal no longer exists, so the dialog is closed
                    // rather than left editing a missing journal.
                    colorDialog.dismiss();
                    return;
                }
            }
        };
        palette.init(journalColorsPalette.length, 5, colorListener);
        palette.drawPalette(journalColorsPalette, selectedColor);

        AlertDialog.Builder builder = new ThemedDialogBuilder(activity)
                .setTitle(R.string.pick_a_color)
                .setView(palette);
        // Both listeners null the field, so dismissDialogs skips a picker that is already closed.
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                colorDialog = null;
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                colorDialog = null;
            }
        });
        colorDialog = builder.show();
    }

    public void showCurrentJournalSettings() {
        Journal journal = getCurrentJournal();
        showJournalSettings(journal);
    }

    /**
     * Only one of the two delete buttons is shown, depending on whether the journal is empty.
     * Every action except export first closes all dialogs, this one included, and then opens its
     * own.
     */
    public void showJournalSettings(final Journal journal) {
        if (journal == null) {
            logger.logError(new Exception("journal can't be null"));
            return;
        }

        ThemedDialogBuilder builder = new ThemedDialogBuilder(activity);
        builder.setTitle(journal.getName());
        View dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_journal_settings, null);
        builder.setView(dialogView);
        builder.setPositiveButton("Close", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Do nothing
            }
        });
        settingsDialog = builder.show();

        View syncControl = (View) dialogView.findViewById(R.id.manage_action_sync_control);
        Switch offlineSwitch = (Switch) dialogView.findViewById(R.id.manage_journal_offline_switch);
        // The sync control is always hidden in this dialog.
        syncControl.setVisibility(View.GONE);

        Button renameButton = (Button) dialogView.findViewById(R.id.manage_action_rename_journal);
        Button colorButton = (Button) dialogView.findViewById(R.id.manage_action_set_journal_color);
        Button deleteButton = (Button) dialogView.findViewById(R.id.manage_action_delete_journal);
        Button deleteEmptyButton = (Button) dialogView.findViewById(R.id.manage_action_delete_empty_journal);
        Button exportButton = (Button) dialogView.findViewById(R.id.manage_action_export_single_journal);

        boolean hasPro = ProStatusManager.getInstance().hasProAccess();
        // A crown is appended to the export label for users without pro access; the button still
        // opens and is then gated by exportJournal.
        exportButton.setText("Export " + journal.getName() + (hasPro ? "" : " 👑"));
        deleteButton.setText("Delete " + journal.getName());
        // In debug mode the export button is hidden entirely.
        if (AppConfig.debugMode) {
            exportButton.setVisibility(View.GONE);
        }

        boolean isEmpty = Journal.isEmpty(getDatabaseHelper(), journal);
        deleteEmptyButton.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        deleteButton.setVisibility(!isEmpty ? View.VISIBLE : View.GONE);

        renameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialogs();
                showRenameDialog(journal);
            }
        });

        colorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialogs();
                showColorPicker(journal);
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialogs();
                confirmDeleteJournal(journal);
            }
        });

        deleteEmptyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialogs();
                deleteEmptyJournal(journal);
            }
        });

        exportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exportJournal(journal);
            }
        });
    }

    protected void showRenameDialog(final Journal journal) {
        if (journal == null) {
            return;
        }

        ThemedDialogBuilder builder = new ThemedDialogBuilder(activity);
        builder.setTitle("Rename journal");
        View dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_journal_create_rename, null);
        builder.setView(dialogView);

        final EditText nameInput = (EditText) dialogView.findViewById(R.id.create_journal_name);
        nameInput.setText(journal.getName());
        builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The journal is re-read on Save, so a journal deleted while the dialog was open
                // is reported as a soft error instead of being recreated. The name is saved as
                // entered.
                Journal freshJournal = Journal.getByUuid(getDatabaseHelper(), journal.getUuid());
                if (freshJournal == null || freshJournal.isDeleted()) {
                    FirebaseHelper.recordSoftError(new Exception("journal not found anymore"));
                    renameDialog.dismiss();
                    return;
                }

                freshJournal.setName(nameInput.getText().toString());
                freshJournal.save(getDatabaseHelper());

                // The original instance is passed, as in updateJournalColor, to refresh the app
                // state's copy of the active journal.
                getAppState().refreshActiveJournal(getDatabaseHelper(), journal);
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                renameDialog = null;
            }
        });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                renameDialog = null;
            }
        });
        renameDialog = builder.show();
    }

    /**
     * Observers are bound to the activity, so they are re-registered on every resume through
     * observe.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onResume() {
        observe();
    }
}
