/*
 * A rich-text journal editor view that keeps an entry's text, selection, style ranges and image
 * attachments in a shared EntryDraft and mirrors them as spans in the editable buffer.
 * reloadEditorData rebuilds the buffer from the draft: text, hanging indents, image spans,
 * formatting spans, then a span watcher. From then on the text watcher and span watcher write
 * buffer edits and span moves back into the draft. Styling goes through applyStyle, which merges
 * or splits StyledSpan records; optimizeSpans then drops records marked with start -1 and detaches
 * their buffer spans. Copy writes the selection as HTML with flat custom span tags, and paste
 * parses that HTML back into style ranges. Most methods read editorData without a null check, so
 * setEditorData must run before reloadEditorData or any edit.
 */
package fi.albedor.simplejournal.ui.editor;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Editable;
import android.text.Html;
import android.text.Layout;
import android.text.SpanWatcher;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.Scroller;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.widget.NestedScrollView;

import android.view.GestureDetector;

import com.google.android.material.appbar.AppBarLayout;

import app.richtext.EntryDraft;
import app.richtext.ImageAttachment;
import app.richtext.StyledSpan;
import app.richtext.FormattingSpan;
import app.richtext.HangingIndentSpan;
import app.richtext.WrappedIndentUtil;
import app.richtext.LineIndentWatcher;
import app.richtext.DebugArrowKeyMovementMethod;
import app.ui.BaseActivity;
import app.db.JournalDbHelper;
import app.imagecache.ImageFiles;
import app.crypto2.GsonFactory2;
import logging.AppLogger;
import com.google.gson.Gson;

import fi.albedor.simplejournal.R;
import fi.albedor.simplejournal.db.model.Image;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.XMLReader;

public class EditorEditText extends AppCompatEditText implements EditorImageSpan.DrawableCallback
{
    /**
     * Element name that carries style type names in its class attribute. copyToClipboard writes it
     * and the paste tag handler matches it, so both sides must use the same name.
     */
    private static String SPAN_TAG = "x-sj-span";
    private AppLogger logger = new AppLogger(this);

    /**
     * Set from the constructor's context in init. Used for the clipboard service, toasts and
     * looking up the scroll view and app bar by id.
     */
    private BaseActivity activity;

    /**
     * Set when the style action mode is created, so cut, copy, paste and dismissActionModeAndTouch
     * can finish it.
     */
    private ActionMode actionMode;
    /**
     * The draft that holds the entry state. Its span list and image list are returned directly by
     * getSpans and getImages and are changed in place.
     */
    private EntryDraft editorData;

    private NestedScrollView scrollView;
    private ImageFiles imageFiles;
    private SpanTouchHandler spanTouchHandler;
    private GestureDetector gestureDetector;

    /**
     * Two lookups in opposite directions, filled together by addEditorImage. imageSpans serves
     * syncImageLocations and replaceImage; attachments serves syncImageLocation, which the span
     * watcher calls with only the span in hand.
     */
    private HashMap<ImageAttachment, ImageSpan> imageSpans = new HashMap<>();
    private HashMap<ImageSpan, ImageAttachment> attachments = new HashMap<>();
    private EditorImageSpan.ImageSpanListener imageInteractionHandler;

    private LineIndentWatcher lineIndentWatcher;

    private boolean touchDown = false;
    /**
     * restoring stops onSelectionChanged from saving while a selection is set in code. redrawing
     * makes it skip both saving and scrolling during onDrawableReady.
     */
    private boolean restoring = false;
    private boolean redrawing = false;

    private boolean grayscaleThumbnails = false;
    private Integer highlighterBaseColor = null;

    private boolean autoIndentNewLines = false;
    private boolean autoIndentWrappedLines = false;

    /**
     * Stays -1 until the first valid selection change. While it is -1 the selection is not saved,
     * so the first selection event after a load cannot overwrite the draft's stored position.
     */
    private int lastSelectionStart = -1;
    private int lastSelectionEnd = -1;
    /**
     * True while removeSpansOfType runs. getSpanStart of a detached span is -1, so without this
     * guard, detaching spans in order to reattach them would make onSpanRemoved stamp -1 bounds
     * into every record. optimizeSpans and addEditorImage treat -1 bounds as deleted.
     */
    private boolean removingSpans = false;

    public EditorEditText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // Runs after the superclass constructor, so the view exists when listeners, the movement
        // method and the action-mode callback are installed.
        init(context);
    }

    /**
     * Any exception from the paste path is logged and turned into false, including a null primary
     * clip. onTextContextMenuItem then hands the paste to the default TextView handling.
     */
    private boolean pasteSafely() {
        try {
            return pasteFromClipboard();
        } catch (Exception e) {
            logger.logError(new Exception("paste failed", e));
            return false;
        }
    }

    /**
     * Inserts the clip's plain text over the selection first, then parses the HTML only to recover
     * style ranges. Offsets assume the parsed HTML yields the same characters one for one, which
     * copyToClipboard ensures by writing spaces as &nbsp; and newlines as <br/>. An empty or
     * missing clip throws, and the caller catches it.
     */
    private boolean pasteFromClipboard() throws Exception {

        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);

        ClipData clipData = clipboard.getPrimaryClip();
        ClipData.Item item = clipData.getItemAt(0);
        if (item == null) {
            throw new Exception("item is null");
        }

        // A clip with only plain text gives an empty HTML string. The parser then reports no span
        // tags and the text is pasted unstyled.
        String html = (item.getHtmlText() != null ? item.getHtmlText() : "");
        String text = item.getText() != null ? item.getText().toString() : "";

        // The selection start is captured before replace. The tag handler uses it as the buffer
        // offset of the first pasted character.
        int start = getSelectionStart();
        int end = getSelectionEnd();

        getText().replace(start, end, text);

        if (html == null) return true;

        // The four-argument Html.fromHtml used below needs API 24. Older devices keep the plain
        // text without styles.
        if (Build.VERSION.SDK_INT < 24) {
            logger.logError(new Exception("pre N, html not supported"));
            return true;
        }

        // Styles opened by the current span tag, waiting for its closing tag. copyToClipboard
        // closes the tag at every style boundary, so tags never nest and one flat list is enough.
        List<StyledSpan> list = new ArrayList<>();

        // The Spanned result is discarded; only the tag callbacks matter. At each callback,
        // output.length() is the number of characters emitted so far, which is the offset inside
        // the pasted text.
        Html.fromHtml(html, 0, null, new Html.TagHandler() {

            // Reads an attribute of the element being parsed through the parser's private fields
            private String getAttribute(String name, XMLReader reader)
                    throws IllegalAccessException, NoSuchFieldException
            {
                Field elementField = reader.getClass().getDeclaredField("theNewElement");
                elementField.setAccessible(true);
                Object element = elementField.get(reader);
                Field attsField = element.getClass().getDeclaredField("theAtts");
                attsField.setAccessible(true);
                Object atts = attsField.get(element);
                Field dataField = atts.getClass().getDeclaredField("data");
                dataField.setAccessible(true);
                String[] data = (String[]) dataField.get(atts);
                Field lengthField = atts.getClass().getDeclaredField("length");
                lengthField.setAccessible(true);
                int len = (Integer) lengthField.get(atts);
                // The attribute array holds five strings per attribute. Slot 1 is compared with
                // the wanted name and slot 4 is returned as its value. A name that is not present
                // gives an empty string.
                for (int i = 0; i < len; i++)
                    if (name.equals(data[i * 5 + 1]))
                        return data[i * 5 + 4];
                return "";
            }

            @Override
            public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {

                // A br counts as one newline character, matching the newlines that copyToClipboard
                // wrote as br.
                if ("br".equals(tag)) {
                    output.append("\n");
                } else if (SPAN_TAG.equals(tag)) {

                    if (opening) {
                        try {
                            String className = getAttribute("class", xmlReader);
                            int outLen = output.length();
                            // For example, pasting at offset 10 with 3 characters already emitted
                            // gives a start of 13. A class of "bold italic" then adds two records
                            // that both start at 13.
                            int relStart = start + outLen;
                            String[] types = className.split(" ");

                            for (String type : types) {
                                StyledSpan span = new StyledSpan();
                                span.setStart(relStart);
                                span.setType(type);
                                list.add(span);
                            }
                        } catch (Exception e) {
                            // If the attribute cannot be read, this tag adds no styles; the pasted
                            // text itself is already in place.
                            e.printStackTrace();
                        }
                    } else {

                        // The closing offset becomes the end of each pending record. Continuing
                        // the example, a close after 7 emitted characters gives an end of 17, so
                        // bold and italic each cover 13 to 17.
                        int begin = start + output.length();

                        for (StyledSpan span : list) {
                            span.setEnd(begin);
                            // applyStyle merges the pasted range with existing spans of the same
                            // type. A range already covered by such a span is left as it is.
                            if (!isCoveredBySameType(span))
                                applyStyleSpan(span);
                        }
                        // Clears the pending list so the next tag starts with an empty set.
                        list.clear();
                    }
                }
            }
        });

        return true;
    }

    private void init(Context context) {
        // Framework view-state saving is off; text and selection come back through the draft and
        // reloadEditorData instead.
        setSaveEnabled(false);
        addTextWatcher();
        // The context must be a BaseActivity; any other context throws ClassCastException here.
        activity = (BaseActivity)context;
        imageFiles = new ImageFiles((Activity)context);
        getMovementMethod().toString();
        setMovementMethod(new DebugArrowKeyMovementMethod());
        getMovementMethod().toString();
        spanTouchHandler = new SpanTouchHandler(this);
        initActionCallback();
        initLineIndentWatcher();
    }

    private void initLineIndentWatcher() {
        // The watcher gets this view; setAutoIndentNewLines switches it on or off.
        lineIndentWatcher = new LineIndentWatcher(this);
    }

    /**
     * Adds the style menu to the text selection action mode. Each menu id maps to a type name that
     * is stored in StyledSpan records and written to the clipboard HTML. Unknown ids return false,
     * so other items go to the default handling.
     */
    private void initActionCallback() {

        ActionMode.Callback callback = new ActionMode.Callback() {

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.editor_style, menu);
                // Kept so clipboard actions and touches outside the selection can close this mode.
                actionMode = mode;
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // False tells the framework the menu was not changed.
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

                int start = getSelectionStart();
                int end = getSelectionEnd();

                logger.logVerbose("itemId " + item.getItemId());

                // The strings written here, such as hl_fg and hl_bg, are also the targets of the
                // legacy conversion in optimizeSpans.
                String type;
                switch (item.getItemId()) {
                    case R.id.style_bold:
                        type = "bold";
                        break;
                    case R.id.style_italic:
                        type = "italic";
                        break;
                    case R.id.style_strikethrough:
                        type = "strike";
                        break;
                    case R.id.style_underline:
                        type = "underline";
                        break;
                    case R.id.style_highlight_fg:
                        type = "hl_fg";
                        break;
                    case R.id.style_highlight_bg:
                        type = "hl_bg";
                        break;
                    default:
                        return false;
                }

                // Styles the live selection. Applying a style to a range already inside the same
                // style removes it there, so the buttons act as toggles.
                applyStyle(type, start, end, null);

                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {

            }
        };

        setCustomSelectionActionModeCallback(callback);
    }

    /**
     * An attachment can be restored only when it has no position (sort order -1, meaning its span
     * left the text) and its image row, found by using the attachment URI as the uuid, exists and
     * is not flagged deleted.
     */
    private boolean isRestorable(JournalDbHelper dbHelper, ImageAttachment attachment)
    {
        if (attachment.getSortOrder() != -1) {
            return false;
        }

        Image image = Image.getByUuid(dbHelper, attachment.getUri());

        if (image == null) {
            return false;
        }

        if (image.getDeleted()) {
            return false;
        }

        return true;
    }

    /**
     * Also writes the end offset into the draft, so bringCursorIntoView and later reloads use the
     * new caret position.
     */
    private void moveSelectionToEnd() {
        int end = getText().length();
        new StringBuilder().append("moveSelectionToEnd ").append(end);
        editorData.setStartPos(end);
        editorData.setEndPos(end);
        setSelection(end, end);
    }

    private void applyStyleSpan(StyledSpan styledSpan) {
        applyStyle(styledSpan.getTypeName(), styledSpan.getStart(), styledSpan.getEnd(), styledSpan.getData());
    }

    /**
     * True when a live record of the same type already contains the candidate. Paste uses it
     * because applyStyle would split the covering record and remove the style there.
     */
    private boolean isCoveredBySameType(StyledSpan candidate) {
        for (StyledSpan styledSpan : getSpans()) {
            if (candidate.hasSameTypeAs(styledSpan) && styledSpan.getStart() != -1
                    && candidate.isWithin(styledSpan))
                return true;
        }
        return false;
    }

    /**
     * Only the first live record of the same type is handled. If the new range lies within it,
     * that record is marked removed and the parts outside the range are added back, which
     * un-styles the range. If the ranges overlap, the record's bounds are widened. If no record
     * matches, a new record is added. optimizeSpans then merges any remaining same-type overlaps.
     * For example, bold on 8–12 inside a bold record 5–20 gives records 5–8 and 12–20, so 8–12
     * loses bold.
     */
    private void applyStyle(String type, int start, int end, String data) {

        StyledSpan candidate = new StyledSpan();
        candidate.setType(type);
        candidate.setStart(start);
        candidate.setEnd(end);
        candidate.setData(data);

        boolean applied = false;

        for (StyledSpan styledSpan : getSpans()) {
            if (candidate.hasSameTypeAs(styledSpan) && styledSpan.getStart() != -1) {

                int oldStart = styledSpan.getStart();
                int oldEnd = styledSpan.getEnd();

                if (candidate.isWithin(styledSpan)) { // Split into 2
                    // The record is marked with -1 rather than removed, which keeps the for-each
                    // iterator valid. The loop breaks right after the splits are added, and
                    // optimizeSpans later drops the marked record and detaches its span.
                    styledSpan.setStart(-1); // Indicate removal
                    styledSpan.setEnd(-1);

                    StyledSpan split;

                    // A side piece is added only when it is non-empty: if the new range starts
                    // exactly at the old start, there is no left piece.
                    if (start != oldStart) {
                        // The piece is built from the marked record and then given its own bounds
                        // and its own FormattingSpan.
                        split = new StyledSpan(styledSpan);
                        split.setStart(oldStart);
                        split.setEnd(start);
                        getSpans().add(split);
                        attachFormattingSpan(split);
                    }

                    if (end != oldEnd) {
                        split = new StyledSpan(styledSpan);
                        split.setStart(end);
                        split.setEnd(oldEnd);
                        getSpans().add(split);
                        attachFormattingSpan(split);
                    }

                    applied = true;
                    break;

                } else if (candidate.overlaps(styledSpan)) {

                    // Each bound of the existing record is moved only on the side where the
                    // candidate reaches past it.
                    if (candidate.overlapsStartOf(styledSpan))
                        styledSpan.setStart(start);

                    if (candidate.overlapsEndOf(styledSpan))
                        styledSpan.setEnd(end);

                    // Reapplies the record's existing FormattingSpan so the buffer span follows
                    // the widened bounds.
                    applyToEditable(styledSpan);
                    applied = true;
                    break;
                }
            }
        }

        if (!applied) {
            getSpans().add(candidate);
            attachFormattingSpan(candidate);
        }

        optimizeSpans();
    }

    /**
     * Compacts the span list in a pairwise pass. It drops records marked -1 and records whose end
     * is before their start. For two live records of the same type, the earlier one is dropped if
     * it lies within the later one; if they only overlap, the later one is widened to cover both
     * and the earlier one is dropped. Removals happen after the scan, and then legacy type names
     * are rewritten.
     */
    private void optimizeSpans() {
        List<StyledSpan> list = getSpans();
        ArrayList<StyledSpan> remove = new ArrayList<>();

        for (int i = 0; i < list.size(); i++) {
            StyledSpan styledSpan = list.get(i);
            if (styledSpan.getStart() == -1) {
                remove.add(styledSpan);
                continue;
            }
            if (styledSpan.getEnd() < styledSpan.getStart()) {
                logger.logError(new Exception("end before start " + styledSpan.getStart() + " - " + styledSpan.getEnd()));
                remove.add(styledSpan);
                continue;
            }
            // Only later records are compared with record i; the i == j check skips comparing a
            // record with itself.
            for (int j = i; j < list.size(); j++) {
                StyledSpan styledSpan2 = list.get(j);
                if (styledSpan2.hasSameTypeAs(styledSpan) && styledSpan2.getStart() != -1 && i != j) {
                    if (styledSpan.isWithin(styledSpan2)) {
                        remove.add(styledSpan);
                        // Setting -1 keeps this record from being chosen as a partner later, since
                        // partners need a start other than -1.
                        styledSpan.setStart(-1);
                    } else if (styledSpan.overlaps(styledSpan2)) {

                        if (styledSpan.overlapsStartOf(styledSpan2))
                            styledSpan2.setStart(styledSpan.getStart());

                        if (styledSpan.overlapsEndOf(styledSpan2))
                            styledSpan2.setEnd(styledSpan.getEnd());

                        remove.add(styledSpan);
                        styledSpan.setStart(-1);
                        // The surviving record's buffer span is reapplied so it covers the merged
                        // range.
                        applyToEditable(styledSpan2);
                    }
                }
            }
        }

        // Removal waits until after the scan so the indices used above stay valid.
        for (StyledSpan styledSpan : remove) {
            list.remove(styledSpan);
            FormattingSpan formattingSpan = styledSpan.getSpan();
            // A record without a FormattingSpan is still dropped from the list; only the buffer
            // cleanup is skipped.
            if (formattingSpan == null) {
                logger.logError(new Exception("entryStyleSpan null"));
                continue;
            }

            // removeSpan fires the watcher's onSpanRemoved, which writes -1 bounds into the record
            // that was just dropped from the list.
            getEditableText().removeSpan(formattingSpan);
        }

        new StringBuilder().append("optimizeSpans removed ").append(remove.size())
                .append(" spans: ").append(GsonFactory2.createGson().toJson(getSpans()));

        // Convert legacy style types
        for (StyledSpan styledSpan : list) {

            String data = styledSpan.getData();
            String newType = null;

            // A "color" record with no data becomes hl_fg, and "highlight" becomes hl_bg. A color
            // record that has data keeps its type.
            switch (styledSpan.getRawType()) {
                case "color":
                    if (data == null || "".equals(data)) {
                        newType = "hl_fg";
                    }
                    break;
                case "highlight":
                    newType = "hl_bg";
                    break;
            }

            if (newType == null) continue;

            styledSpan.setType(newType);
        }

    }

    private void refreshHighlighter() {
        // Reattaching every span is enough, because attachFormattingSpan gives each new
        // FormattingSpan the current highlighterBaseColor.
        reapplyFormattingSpans();
    }

    /**
     * Posted, so the redraw runs after the current span callback returns rather than while the
     * buffer is in the middle of a change.
     */
    private void scheduleRedraw() {
        post(new Runnable(){
            @Override
            public void run() {
                onDrawableReady(null);
            }
        });
    }

    private void saveSelection() {
        // Selection events can arrive before setEditorData, so a missing draft is ignored.
        if (editorData == null)
            return;
        int start = getSelectionStart();
        int end = getSelectionEnd();
        editorData.setStartPos(start);
        editorData.setEndPos(end);
    }

    /**
     * Copies the span's live buffer bounds into its record. For a span that has been detached both
     * bounds are -1, which marks the record as removed. A FormattingSpan without a record breaks
     * the one-to-one link that attachFormattingSpan sets up, so it is treated as an assertion
     * failure.
     */
    private void syncSpanBounds(FormattingSpan span) {
        StyledSpan entryStyleSpan = span.getStyledSpan();
        if (entryStyleSpan == null) {
            throw new AssertionError("editorSpan is null");
        }

        int start = getText().getSpanStart(span);
        int end = getText().getSpanEnd(span);

        entryStyleSpan.setStart(start);
        entryStyleSpan.setEnd(end);
    }

    /**
     * The sort order is the image's character offset in the text. When the span has left the
     * buffer, it becomes -1, which makes the attachment restorable and makes addEditorImage skip
     * it.
     */
    private void syncImageLocation(ImageSpan textSpan) {
        ImageAttachment attachment = attachments.get(textSpan);
        if (attachment == null)
            throw new AssertionError("editorImage for span not found");
        int start = getText().getSpanStart(textSpan);
        new StringBuilder().append("updateImageLocation, set ").append(attachment.getUri()).append(" start from ")
                .append(attachment.getSortOrder()).append(" to ").append(start);
        attachment.setSortOrder(start);
    }

    private void applyToEditable(StyledSpan entryStyleSpan) {
        FormattingSpan span = entryStyleSpan.getSpan();
        if (span == null) {
            logger.logError(new Exception("styleSpan is null"));
            return;
        }
        span.apply(getEditableText());
    }

    /**
     * An image occupies a single placeholder character at its sort order. That offset must lie
     * inside the text, since setSpan throws IndexOutOfBoundsException for a range past the end.
     */
    private void addEditorImage(ImageAttachment attachment) {
        new StringBuilder().append("addEditorImage ").append(attachment.getImage().getFilename())
                .append(" @ ").append(attachment.getSortOrder());

        int start = attachment.getSortOrder();
        int end = start + 1;

        if (start == -1) {
            new StringBuilder().append("EditorImage ").append(attachment.getUri()).append(" removed, don't add");
            return;
        }

        // This view is passed as the DrawableCallback, so a drawable that loads later triggers
        // onDrawableReady and a redraw.
        EditorImageSpan editorImageSpan = EditorImageSpan.create(
                activity, attachment.getEntryImage(), this);
        editorImageSpan.setScaleBitmap(false);
        editorImageSpan.setClickable(false);
        editorImageSpan.setLongClickable(true);
        editorImageSpan.setFilterEnabled(grayscaleThumbnails);
        editorImageSpan.setListener(imageInteractionHandler);
        editorImageSpan.reloadImage();
        Editable editable = getEditableText();
        // The span is attached to the one-character range before that character is rewritten as
        // the placeholder.
        editable.setSpan(editorImageSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        editable.replace(start, end, "_");
        // Both maps are updated together so lookups work from either the attachment or the span.
        imageSpans.put(attachment, editorImageSpan);
        attachments.put(editorImageSpan, attachment);
    }

    /**
     * Replaces the range with "_ ": the underscore holds the image span and the space separates it
     * from the following text. Callers therefore move the caret by 2. For example, a selection
     * 10–14 becomes "_ " at 10, with the image at 10 and the caret then at 12.
     */
    private void insertImagePlaceholder(ImageAttachment attachment, int start, int end) {
        Editable editable = getEditableText();
        editable.replace(start, end, "_ ");
        attachment.setSortOrder(start);
        ArrayList<ImageAttachment> list = editorData.getImages();
        // Keeps the draft free of duplicates when an attachment that is already listed is inserted
        // again, as restoreImages does.
        if (!list.contains(attachment))
            list.add(attachment);
        addEditorImage(attachment);
    }

    /**
     * Links the record and its buffer span both ways. syncSpanBounds and copyToClipboard go from
     * the span to the record, and applyToEditable and optimizeSpans go from the record to the
     * span.
     */
    private void attachFormattingSpan(StyledSpan entryStyleSpan) {
        FormattingSpan formattingSpan = new FormattingSpan(entryStyleSpan);
        formattingSpan.setColor(highlighterBaseColor);
        entryStyleSpan.setSpan(formattingSpan);
        formattingSpan.applyTo(getEditableText());
    }

    private void addImageSpans() {
        ArrayList<ImageAttachment> list = getImages();
        if (list == null)
            return;
        for (ImageAttachment image : list) {
            addEditorImage(image);
        }
    }

    /**
     * Attaches a SpanWatcher across the whole text with inclusive ends, so it keeps covering text
     * typed at either end. Span moves and removals are then copied into the draft. setText
     * replaces the buffer, so reloadEditorData and onDrawableReady call this again after it.
     */
    private void watchSpans() {
        SpanWatcher watcher = new SpanWatcher() {
            @Override
            public void onSpanAdded(Spannable text, Object what, int start, int end) {
            }

            @Override
            public void onSpanRemoved(Spannable text, Object what, int start, int end) {
                if (removingSpans)
                    return;
                // The exact class is compared, so only spans of exactly these two classes are
                // synced.
                if (what != null && what.getClass() == EditorImageSpan.class) {
                    syncImageLocation((ImageSpan)what);
                    // An image leaving the text triggers a posted redraw.
                    scheduleRedraw();
                }
                if (what != null && what.getClass() == FormattingSpan.class) {
                    syncSpanBounds((FormattingSpan)what);
                }
            }

            @Override
            public void onSpanChanged(Spannable text, Object what, int ostart, int oend, int nstart, int nend) {
                if (what != null && what.getClass() == EditorImageSpan.class) {
                    syncImageLocation((ImageSpan)what);
                }
                if (what != null && what.getClass() == FormattingSpan.class) {
                    syncSpanBounds((FormattingSpan)what);
                }
            }
        };
        getEditableText().setSpan(watcher, 0, getText().length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
    }

    /**
     * All buffer spans are detached through removeSpansOfType, so the records keep their bounds. A
     * fresh FormattingSpan is then attached for each record at its stored bounds.
     */
    private void reapplyFormattingSpans()
    {
        // Detach all
        removeSpansOfType(FormattingSpan.class);

        ArrayList<StyledSpan> list = getSpans();
        if (list == null)
            return;
        for (StyledSpan span : list) {
            attachFormattingSpan(span);
        }
    }

    private void addTextWatcher() {
        // Every change copies the whole text into the draft. The draft is not null-checked here,
        // so it must be set before the first edit.
        addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = getText().toString();
                EntryDraft editorData = getEditorData();
                editorData.setText(text);
            }
        });
    }

    private boolean copySelection() {
        try {
            copyToClipboard();
            return true;
        } catch (Exception e) {
            logger.logError(new Exception("copy failed", e));
            return false;
        }
    }

    /**
     * Builds HTML in which style tags never nest. At every offset where any style starts or ends,
     * the open tag is closed and a new one lists all active types. Offsets are made relative to
     * the selection and clamped to it. For example, with selection 10–20, bold 5–15 and italic
     * 12–25, bold maps to 0–5 and italic to 2–10. The output is a bold tag for 2 characters, a
     * bold italic tag for 3, then an italic tag for 5.
     */
    private void copyToClipboard() throws Exception {
        int start = getSelectionStart();
        int end = getSelectionEnd();
        String escaped;

        FormattingSpan[] spans = getText().getSpans(start, end, FormattingSpan.class);

        if (getText() == null) throw new Exception("getText() == null");

        String plain;

        try {
            plain = getText().subSequence(start, end).toString();
        } catch (Exception e1) {
            throw new Exception("subsequence failed (start " + start + ", end " + end + ", len "
                + getText().length() + ")", e1);
        }

        // Maps from an offset inside the selection to the records that start or end there.
        Map<Integer, List<StyledSpan>> starting = new HashMap<>();
        Map<Integer, List<StyledSpan>> ending = new HashMap<>();

        for (FormattingSpan span : spans) {
            StyledSpan styledSpan = span.getStyledSpan();
            int s = styledSpan.getStart();
            int e = styledSpan.getEnd();
            int s2 = Math.max(0, s - start);
            int e2 = Math.min(end - start, e - start);

            List<StyledSpan> list1 = starting.get(s2);
            List<StyledSpan> list2 = ending.get(e2);

            if (list1 == null) {
                list1 = new ArrayList<>();
                starting.put(s2, list1);
            }

            if (list2 == null) {
                list2 = new ArrayList<>();
                ending.put(e2, list2);
            }

            list1.add(styledSpan);
            list2.add(styledSpan);
        }

        StringBuilder escapedBuilder = new StringBuilder();

        int len = plain.length();
        List<StyledSpan> openSpans = new ArrayList<>();

        for (int i = 0; i < len; i++) {

            List<StyledSpan> currentStart = starting.get(i);
            List<StyledSpan> currentEnd = ending.get(i);

            if (currentStart != null || currentEnd != null) {
                // The current tag is closed before the active set changes, then reopened below
                // with the new set.
                if (openSpans.size() > 0)
                    escapedBuilder.append("</" + SPAN_TAG + ">");

                // Ends are removed before starts are added, so one style ending where another
                // begins at the same offset switches over cleanly.
                if (currentEnd != null)
                    openSpans.removeAll(currentEnd);

                if (currentStart != null)
                    openSpans.addAll(currentStart);

                if (openSpans.size() > 0) {

                    StringBuilder classes = new StringBuilder();

                    for (StyledSpan span : openSpans) {
                        if (classes.length() > 0) {
                            classes.append(" ");
                        }
                        classes.append(span.getTypeName());
                    }

                    escapedBuilder.append("<" + SPAN_TAG + " class=\"" + classes + "\">");
                }
            }

            char c = plain.charAt(i);

            String replacement;

            if (c == '\n') replacement = "<br/>";
            else if (c == ' ') replacement = "&nbsp;";
            else {
                // A surrogate half is appended as it is, one char at a time, so a pair passes
                // through whole and is not escaped half by half.
                String s = "" + c;
                replacement = Character.isSurrogate(c) ? s : Html.escapeHtml(s);
            }

            escapedBuilder.append(replacement);
        }

        // Styles that run to the end of the selection have an end offset equal to its length,
        // which the loop never reaches, so their tag is closed here.
        if (openSpans.size() > 0)
            escapedBuilder.append("</" + SPAN_TAG + ">");

        escaped = escapedBuilder.toString();

        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The plain text is stored next to the HTML. The paste path reads it through getText, and
        // it also serves readers that ignore HTML.
        ClipData clipData = ClipData.newHtmlText("", plain, escaped);
        clipboard.setPrimaryClip(clipData);
    }

    private boolean cutSelection() {
        // Text is deleted only after a successful copy; a failed copy returns false, and the
        // default cut then runs.
        if (copySelection()) {
            int start = getSelectionStart();
            int end = getSelectionEnd();
            getText().replace(start, end, "");
            return true;
        }
        return false;
    }

    public boolean isAutoIndentWrappedLines() {
        return autoIndentWrappedLines;
    }

    /**
     * Records press state only. It returns false, so the event is not consumed.
     */
    public boolean trackTouch(MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            touchDown = true;
        } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            touchDown = false;
        }
        return false;
    }

    /**
     * Finishes action mode and lets the motion event go through.
     * @param motionEvent Used to process this event.
     * @return If the event was consumed, true is returned.
     */
    public boolean dismissActionModeAndTouch(MotionEvent motionEvent) {
        if (actionMode != null)
            actionMode.finish();
        return onTouchEvent(motionEvent);
    }

    /**
     * Rebuilds hanging indents from scratch: all HangingIndentSpans are removed, then recomputed
     * with the current paint. When wrapped-line indent is off, it returns first and any existing
     * indent spans stay.
     */
    public void refreshAutoIndentSpans() {

        if (!isAutoIndentWrappedLines()) {
            return;
        }

        logger.logVerbose("refreshAutoIndentSpans text len: "
                + getText().length() + " space width: " + getPaint().measureText(" "));

        removeSpansOfType(HangingIndentSpan.class);
        WrappedIndentUtil.applyWrappedIndents(getText(), getPaint());
    }

    /**
     * Called by the line indent watcher after an edit, so the hanging indents of wrapped lines
     * follow the changed text.
     */
    public void onTextEdited() {
        refreshAutoIndentSpans();
    }

    /**
     * The order matters. setText replaces the buffer and its spans, then indents, images and
     * formatting spans are attached, and only then the span watcher, so setup edits are not fed
     * back into the draft. restoring keeps onSelectionChanged from saving the reset selection over
     * the stored one. A stored start of -1 puts the caret at the end of the text.
     */
    public void reloadEditorData() {

        new StringBuilder().append("reloadEditorData ").append(editorData);

        restoring = true;

        int selectionStartB = editorData.getStartPos();
        int selectionEndB = editorData.getEndPos();

        new StringBuilder().append("selection ").append(selectionStartB).append(",").append(selectionEndB);

        new StringBuilder().append("editorData ").append(editorData.toJson());

        String text = editorData.getText();
        if (text == null) text = "";
        setText(text);

        refreshAutoIndentSpans();
        addImageSpans();
        reapplyFormattingSpans();
        watchSpans();

        new StringBuilder().append("selectionStartB ").append(selectionStartB);

        if (selectionStartB == -1) {
            moveSelectionToEnd();
        } else {
            restoreSelectionTo(selectionStartB, selectionEndB);
        }

        scrollToOffset(selectionStartB);

        restoring = false;
    }

    /**
     * The watcher's sync is suppressed for the duration, so detaching spans leaves records and
     * image sort orders as they are.
     */
    protected void removeSpansOfType(Class clazz) {

        removingSpans = true;

        Editable editable = getEditableText();

        Object[] spans = editable.getSpans(0, getText().length(), clazz);

        for (Object span : spans) {
            editable.removeSpan(span);
        }

        removingSpans = false;
    }

    /**
     * The new attachment takes the old position before the old span is removed. Once watchSpans
     * has run, removeSpan fires onSpanRemoved, which sets the old attachment's sort order to -1
     * and schedules a redraw; the old attachment then counts as restorable if its image still
     * exists.
     */
    public void replaceImage(ImageAttachment oldImage, ImageAttachment newAttachment) {

        new StringBuilder().append("Replace editor image ").append(oldImage.getUri())
                .append(" with ").append(newAttachment.getUri())
                .append(", start ").append(oldImage.getSortOrder());

        ArrayList<ImageAttachment> list = editorData.getImages();
        if (!list.contains(newAttachment))
            list.add(newAttachment);

        newAttachment.setSortOrder(oldImage.getSortOrder());

        EditorImageSpan span = (EditorImageSpan)imageSpans.get(oldImage);

        getEditableText().removeSpan(span);

        addEditorImage(newAttachment);
    }

    /**
     * Positions are first refreshed from the buffer. Each attachment with no position whose image
     * still exists is inserted at the draft's stored caret, and the caret moves 2 characters per
     * image so several restored images go in sequence. A toast reports how many were restored.
     */
    public synchronized void restoreImages(JournalDbHelper dbHelper)
    {
        syncImageLocations();
        int restored = 0;
        for (ImageAttachment attachment : editorData.getImages()) {

            new StringBuilder().append(attachment).append(" @ ").append(attachment.getSortOrder());

            int start = attachment.getSortOrder();
            int len = getText().length();
            new StringBuilder().append("textlen ").append(len);

            if (!isRestorable(dbHelper, attachment) || start != -1) {
                continue;
            }

            len = getText().length();
            // The insertion point is the draft's stored start, not the live selection.
            start = editorData.getStartPos();

            new StringBuilder().append("Restoring image ").append(attachment.getImage().getFilename())
                    .append(" @ ").append(start).append(",").append(start);
            insertImagePlaceholder(attachment, start, start);

            // 2 is the length of the "_ " placeholder inserted just above.
            start += 2;
            editorData.setStartPos(start);
            setSelection(start, start);
            restored++;
        }
        Toast toast;
        if (restored > 0) {
            toast = Toast.makeText(activity, "Restored "
                    + restored
                    + " image"
                    + (restored == 1 ? "" : "s")
                    , Toast.LENGTH_SHORT);
        } else {
            toast = Toast.makeText(activity, "Nothing to restore", Toast.LENGTH_SHORT);
        }
        toast.show();
    }

    /**
     * -1 means no stored selection, and the current selection is then kept.
     */
    public void restoreSelectionTo(int start, int end) {
        new StringBuilder().append("restoreSelectionTo ").append(start).append(", ").append(end);

        if (start != -1)
            setSelection(start, end);

    }

    /**
     * Reads each attachment's span start from the buffer into both its entry image and its sort
     * order. An attachment whose span is no longer in the text gets -1.
     */
    public void syncImageLocations()
    {
        Spanned text = getEditableText();

        for (ImageAttachment image : editorData.getImages()) {

            ImageSpan span = imageSpans.get(image);
            int start = text.getSpanStart(span);
            int end = text.getSpanEnd(span);

            image.getEntryImage().setStart(start);

            image.setSortOrder(start);
        }
    }

    /**
     * Copies the bounds of every FormattingSpan still in the buffer into its record. Records whose
     * span is not in the buffer are left as they are.
     */
    public void syncSpanLocations()
    {
        Editable text = getEditableText();
        FormattingSpan[] spans = getEditableText().getSpans(0, text.length(), FormattingSpan.class);
        for (int i = 0; i < spans.length; i++) {
            FormattingSpan span = spans[i];

            StyledSpan entryStyleSpan = span.getStyledSpan();
            int start = text.getSpanStart(span);
            int end = text.getSpanEnd(span);

            entryStyleSpan.setStart(start);
            entryStyleSpan.setEnd(end);
        }
    }

    /**
     * Setting the text to itself makes the view lay out and draw its spans again, so a newly
     * loaded image drawable appears. The selection is saved and restored around that call, and
     * redrawing keeps onSelectionChanged from saving or scrolling. The span watcher is then
     * attached to the buffer that setText produced.
     */
    @Override
    public void onDrawableReady(Drawable drawable) {
        redrawing = true;
        int start = getSelectionStart();
        int end = getSelectionEnd();
        setText(getText());
        restoreSelectionTo(start, end);
        watchSpans();
        redrawing = false;
    }

    /**
     * Returns false without scrolling, which turns off TextView's own caret scrolling. Scrolling
     * goes through scrollToOffset and the enclosing NestedScrollView instead.
     */
    @Override
    public boolean bringPointIntoView(int offset) {
        return false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }

    public EntryDraft getEditorData() {
        return editorData;
    }

    public Integer getHighlighterBaseColor() {
        return highlighterBaseColor;
    }

    /**
     * Both getters return the draft's own lists, so changes made through them change the draft.
     */
    public ArrayList<ImageAttachment> getImages() { return editorData.getImages(); }

    public ArrayList<StyledSpan> getSpans() { return editorData.getSpans(); }

    /**
     * An empty selection (-1, -1) inserts at offset 0. The caret and scroll are set in a posted
     * runnable, so they apply after the new text is laid out; +2 steps over the "_ " placeholder.
     */
    public void insertImage(ImageAttachment attachment)
    {
        restoring = true;

        int startTemp = getSelectionStart();
        int endTemp = getSelectionEnd();

        if (startTemp == -1 && endTemp == -1) {
            startTemp = 0;
            endTemp = 0;
        }

        final int start = startTemp;
        final int end = endTemp;

        insertImagePlaceholder(attachment, start, end);

        post(new Runnable() {
            @Override
            public void run() {
                editorData.setStartPos(start + 2);
                editorData.setEndPos(end + 2);

                restoreSelectionTo(start + 2, end + 2);
                scrollToOffset(start + 2);
            }
        });

        restoring = false;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        logger.logVerbose("onLayout changed:" + changed + " left:" + left + " top:" + top + " right:" + right + " bottom:" + bottom);
        super.onLayout(changed, left, top, right, bottom);
        // After every layout, the view scrolls back to the draft's stored caret.
        bringCursorIntoView();
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
    }

    @Override
    protected void onScrollChanged(int scrollX, int scrollY, int scrollXOld, int scrollYOld) {

        new StringBuilder().append("onScrollChanged ").append(scrollXOld).append(" -> ").
                append(scrollX).append(", ").
                append(scrollYOld).append(" -> ").append(scrollY);

        super.onScrollChanged(scrollX, scrollY, scrollXOld, scrollYOld);
    }

    /**
     * Saves the selection into the draft unless it was set in code or during a redraw. The first
     * valid change after a load only records its start. A scroll is posted only when the start
     * moved: dragging just the end, say from 5–8 to 5–12, saves the range but does not scroll.
     */
    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        new StringBuilder().append("onSelectionChanged ").append(selStart).append(", ").append(selEnd).append(" -- ").append(toString());
        super.onSelectionChanged(selStart, selEnd);

        if (restoring)
            return; // Don't continuously save while selection is set programmatically

        if (redrawing)
            return; // Ignore both save and scroll

        if (selStart == -1 || selEnd == -1)
            return; // Not valid

        if (lastSelectionStart != -1)
            saveSelection();

        final int scrollTo = selStart;
        if (scrollTo != lastSelectionStart) {
            post(new Runnable() {
                @Override
                public void run() {
                    scrollToOffset(scrollTo);
                }
            });
        }

        lastSelectionStart = selStart;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Cut, copy and paste are handled here so styles travel as HTML. On success the action mode is
     * finished. On failure, or for any other id, the default TextView handling runs, so a failed
     * styled copy falls back to a plain copy.
     */
    @Override
    public boolean onTextContextMenuItem(int id) {
        logger.logVerbose("onTextContextMenuItem " + id);

        boolean mode = false;

        switch (id) {
            case android.R.id.cut:
                logger.logVerbose("cut");
                mode = cutSelection();
                break;
            case android.R.id.copy:
                logger.logVerbose("copy");
                mode = copySelection();
                break;
            case android.R.id.paste:
                logger.logVerbose("paste");
                mode = pasteSafely();
                break;
        }

        if (mode) {
            if (actionMode == null) {
                logger.logVerbose("action mode is null");
            } else {
                actionMode.finish();
            }
        } else {
            mode = super.onTextContextMenuItem(id);
        }

        return mode;
    }

    /**
     * The handlers are tried in a fixed order: the gesture detector, then the span touch handler,
     * then the default EditText handling. The first one that consumes the event stops the chain.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touchDown = true;
        }

        // First let the gesture detector handle the event.
        if (gestureDetector != null && gestureDetector.onTouchEvent(event)) {
            return true;
        }

        // Next let the span touch handler try it.
        if (spanTouchHandler.onTouchEvent(event)) {
            return true;
        }

        // Otherwise handle the event by default EditText handler.
        return super.onTouchEvent(event);
    }

    @Override
    public void requestLayout() {
        super.requestLayout();
    }

    public void setAutoIndentNewLines(boolean autoIndentNewLines) {
        // lineIndentWatcher is created in init, so it exists whenever this is called.
        lineIndentWatcher.setEnabled(autoIndentNewLines);
        this.autoIndentNewLines = autoIndentNewLines;
    }

    /**
     * Existing indent spans are not changed; the new setting applies from the next
     * refreshAutoIndentSpans call.
     */
    public void setAutoIndentWrappedLines(boolean autoIndentWrappedLines) {
        this.autoIndentWrappedLines = autoIndentWrappedLines;
    }

    /**
     * Only the reference changes; the buffer shows the new draft after reloadEditorData.
     */
    public void setEditorData(EntryDraft editorData)
    {
        new StringBuilder().append("setEditorData ").append(new Gson().toJson(editorData));
        this.editorData = editorData;
    }

    public void setGestureDetector(GestureDetector detector) {
        this.gestureDetector = detector;
    }

    /**
     * Applies only to image spans created after this call.
     */
    public void setGrayscaleThumbnails(boolean grayscaleThumbnails) {
        this.grayscaleThumbnails = grayscaleThumbnails;
    }

    /**
     * Changing the color reattaches every formatting span so the new color shows at once.
     */
    public void setHighlighterBaseColor(Integer highlighterBaseColor) {
        this.highlighterBaseColor = highlighterBaseColor;
        refreshHighlighter();
    }

    public void setImageInteractionHandler(EditorImageSpan.ImageSpanListener imageInteractionHandler) { this.imageInteractionHandler = imageInteractionHandler; }

    @Override
    public void setScroller(Scroller scroller) {
        new StringBuilder().append("Scroller set! ").append(scroller);
        this.scroller = scroller;
        super.setScroller(scroller);
    }

    @Override
    public void setSelection(int start, int end) {
        new StringBuilder().append("setSelection ").append(start).append(", ").append(end);
        try {
            super.setSelection(start, end);
        } catch (Exception e) {
            // Invalid selection ranges are ignored
        }
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        super.setText(text, type);
    }

    private Scroller scroller;

    /**
     * Uses the draft's stored start, not the live selection. It returns false when there is no
     * draft or no stored position.
     */
    public boolean bringCursorIntoView() {
        if (editorData == null)
            return false;
        int startPos = editorData.getStartPos();
        logger.logVerbose("bringPointIntoView, start " + startPos);
        if (startPos == -1)
            return false;
        return scrollToOffset(startPos);
    }

    /**
     * Converts the line holding the offset into view coordinates by adding the top padding, then
     * checks it against the visible part of the view with a 20-pixel margin. If the line is
     * outside, the NestedScrollView scrolls by the difference, with 40 extra pixels when moving
     * down. It returns true whenever a layout exists, whether or not it scrolled.
     */
    public boolean scrollToOffset(int offset) {

        logger.logVerbose("bringPointIntoViewActual " + offset);

        boolean result = false;
        Layout layout = getLayout();

        if (layout == null) {
            logger.logVerbose("layout is null");
            return false;
        }

        int line = layout.getLineForOffset(offset);

        int lineTop = layout.getLineTop(line);
        int lineBottom = layout.getLineTop(line + 1);
        int layoutHeight = layout.getHeight();

        int[] coords = new int[2];
        getLocationOnScreen(coords);

        Rect localVisibleRect = new Rect();
        getLocalVisibleRect(localVisibleRect);

        int pad = getExtendedPaddingTop();
        int padBottom = getExtendedPaddingBottom();

        lineTop += pad;
        lineBottom += pad;

        int lineBottomMax = lineBottom;
        boolean visible = lineTop >= localVisibleRect.top + 20 && lineBottomMax <= localVisibleRect.bottom - 20;
        int scrollDiff = 0;

        if (lineTop < localVisibleRect.top + 20) {
            scrollDiff = (lineTop - localVisibleRect.top - 20);
        } else if (lineBottomMax > localVisibleRect.bottom - 20) {
            // For example, with a visible range 0–1000 and a line bottom at 1100, the scroll is
            // 1100 - 1000 + 40 = 140 pixels down.
            scrollDiff = (lineBottomMax - localVisibleRect.bottom + 40);
        }

        logger.logVerbose("point visible " + visible);

        if (!visible) {
            scrollView = (NestedScrollView) activity.findViewById(R.id.edit_note_scroll_view);
            if (scrollView != null) {
                logger.logVerbose("smoothScrollBy " + scrollDiff);

                AppBarLayout appBar = (AppBarLayout) activity.findViewById(R.id.appbar_layout_edit_note);
                int top = appBar.getTop();
                int height = appBar.getHeight();
                int appbarHeight = height + top;

                // When scrolling down while the app bar still shows, the bar is collapsed and its
                // visible height is subtracted. For example, a top of -50 and a height of 200
                // leave 150 pixels showing, so a 140-pixel scroll becomes max(0, -10) = 0 and only
                // the collapse moves the content.
                if (scrollDiff > 0 && appbarHeight > 0) {
                    logger.logVerbose("appbarHeight " + appbarHeight);
                    appBar.setExpanded(false, true);
                    scrollDiff = Math.max(0, scrollDiff - appbarHeight);
                }

                scrollView.smoothScrollBy(0, scrollDiff);
            } else {
                logger.logVerbose("scrollView is null");
            }
        }

        result = true;
        return result;
    }

    /**
     * Uses the same test as restoreImages, so the count matches what a restore would insert.
     */
    public int countRestorable(JournalDbHelper dbHelper)
    {
        int restorable = 0;

        for (ImageAttachment a : editorData.getImages()) {
            if (isRestorable(dbHelper, a)) {
                restorable++;
            }
        }

        return restorable;
    }

    /**
     * Returns the first attachment whose URI equals the uuid, or null when the uuid is null or
     * nothing matches.
     */
    public ImageAttachment findImage(String uuid) {

        if (uuid == null)
            return null;

        List<ImageAttachment> images = getImages();
        for (ImageAttachment image : images) {
            if (uuid.equals(image.getUri()))
                return image;
        }
        return null;
    }
}
