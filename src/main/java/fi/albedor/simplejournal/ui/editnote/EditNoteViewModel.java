package fi.albedor.simplejournal.ui.editnote;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.richtext.EntryDraft;

import fi.albedor.simplejournal.db.model.Entry;

/**
 * Editor state that outlives a configuration change: the Entry being edited (read by Autosave from
 * its worker thread), the editor's draft of it, the file a camera capture writes and the image a
 * replacement is picked for.
 */
public class EditNoteViewModel extends ViewModel {

    private final MutableLiveData<Entry> entry = new MutableLiveData<>();
    private EntryDraft draft;
    private boolean template;
    private String pendingPhotoFilename;
    private String replaceUuid;

    public MutableLiveData<Entry> getEntry() {
        return entry;
    }

    public EntryDraft getDraft() {
        return draft;
    }

    public void setDraft(EntryDraft draft) {
        this.draft = draft;
    }

    public boolean isTemplate() {
        return template;
    }

    public void setTemplate(boolean template) {
        this.template = template;
    }

    public String getPendingPhotoFilename() {
        return pendingPhotoFilename;
    }

    public void setPendingPhotoFilename(String pendingPhotoFilename) {
        this.pendingPhotoFilename = pendingPhotoFilename;
    }

    /** The image a long-press asked to replace. */
    public String getReplaceUuid() {
        return replaceUuid;
    }

    public void setReplaceUuid(String replaceUuid) {
        this.replaceUuid = replaceUuid;
    }
}
