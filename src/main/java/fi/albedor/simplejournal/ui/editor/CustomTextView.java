/*
 * Renders a journal entry in a text view: render builds a spannable from the entry text or its
 * scrambled form, adds inline image spans and stored formatting spans, turns e-mail addresses and
 * web URLs into interactive links, cuts the text to a length limit and applies wrapped-line
 * indents from the activity settings. setEntry and setJournal are expected before render, while
 * setScramble and setExpanded call render themselves. Image spans report loaded drawables back
 * through onDrawableReady, and link and image taps go to one interaction handler. The view also
 * holds a list of async tasks that cancelTasks stops together.
 */
package fi.albedor.simplejournal.ui.editor;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import app.richtext.FormattingSpan;
import app.richtext.StyledSpan;
import app.richtext.WrappedIndentUtil;

import scrambler.EntryScrambler;

import app.ui.BaseActivity;

import fi.albedor.simplejournal.db.model.Entry;
import fi.albedor.simplejournal.db.model.EntryImage;
import fi.albedor.simplejournal.db.model.EntrySpan;
import fi.albedor.simplejournal.db.model.Journal;

import java.util.ArrayList;
import java.util.List;

public class CustomTextView extends AppCompatTextView
    implements EditorImageSpan.DrawableCallback
{
    /**
     * Context cast to BaseActivity in the constructor; it supplies the settings for typeface, font
     * size, thumbnails and indentation.
     */
    private BaseActivity host;
    /**
     * Set by render when the text was cut to the length limit; setExpanded reads it.
     */
    private boolean truncated;
    private List<AsyncTask> tasks = new ArrayList<>();
    private EditorImageSpan.ImageSpanListener interactionHandler;
    private SpanTouchHandler touchHandler;
    private boolean scrambled = false;

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initContext(context);
    }

    /**
     * Null when no journal is set; the value is handed to every formatting span as its color.
     */
    private Integer getHighlighterBaseColor()
    {
        return journal == null ? null : journal.getColor();
    }

    private void linkify(SpannableStringBuilder sb)
    {
        Linkify.addLinks(sb, Linkify.EMAIL_ADDRESSES|Linkify.WEB_URLS);
        replaceUrlSpans(sb);
    }

    private String getDisplayText(Entry entry)
    {
        final String text = entry.getText();

        if (scrambled)
            return EntryScrambler.scrambledText(host, entry);

        return text;
    }

    private void initContext(Context context) {
        host = (BaseActivity) context;

        this.touchHandler = new SpanTouchHandler(this);
    }

    public interface ClickInterceptor {
        boolean consumeClick();
    }

    public class InteractiveUrlSpan extends URLSpan
    {
        public InteractiveUrlSpan(String url)
        {
            super(url);
        }

        @Override
        public void onClick(View widget)
        {
            new StringBuilder()
                .append("onClick! ")
                .append(getURL());

            // The link is only opened when a handler is set and does not consume the click
            if (interactionHandler != null) {
                // The handler is cast to ClickInterceptor, so any handler set on this view must
                // implement that as well as ImageSpanListener.
                if (!((ClickInterceptor) interactionHandler).consumeClick()) {
                    super.onClick(widget);
                }
            }
        }

        @Override
        public void updateDrawState(TextPaint ds)
        {
            super.updateDrawState(ds);

            // Applied after super, so the link color it sets stays while the underline it adds is
            // removed.
            ds.setUnderlineText(false);
        }
    }

    private boolean addImageSpans(Entry entry, SpannableStringBuilder sb)
    {
        final boolean filterEnabled = host.getSettings().isGrayscaleThumbnails();
        final ArrayList<EntryImage> images = entry.getImages();

        for ( EntryImage image : images ) {
            final int position = image.getStart();

            // A position at or past the end has no character to cover, e.g. start 12 in a
            // 12-character text is skipped.
            if (position >= sb.length())
                continue;

            if (position == -1)
                continue;

            EditorImageSpan imageSpan = EditorImageSpan.create(host, image, this);

            imageSpan.setScaleBitmap(scrambled);

            imageSpan.setClickable(true);
            imageSpan.setLongClickable(true);

            imageSpan.setFilterEnabled(filterEnabled);

            imageSpan.setListener(interactionHandler);
            // This view was passed as drawable callback, so a reload that finishes later calls
            // onDrawableReady and redraws.
            imageSpan.reloadImage();

            sb.setSpan(imageSpan, position, position + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // True whenever the entry has images, even if every one was skipped, which makes render
        // use a spannable buffer.
        return images.size() > 0;
    }

    private boolean addEntrySpans(Entry entry, SpannableStringBuilder sb)
    {
        final ArrayList<EntrySpan> spans = entry.getSpans();
        boolean spansUsed = false;

        if (spans == null) {
            return spansUsed;
        }

        if(spans.size() == 0) {
            return spansUsed;
        }

        for (EntrySpan span : spans) {
            // Only spans with both ends at -1 are skipped; a span with one end at -1 is still
            // applied.
            if (span.getStart() == -1 && span.getEnd() == -1)
                continue;

            StyledSpan styledSpan = new StyledSpan(span);
            FormattingSpan formattingSpan = new FormattingSpan(styledSpan);

            formattingSpan.setColor(getHighlighterBaseColor());
            formattingSpan.applyTo(sb);

            spansUsed = true;
        }

        return spansUsed;
    }

    /**
     * getSpans returns an array taken before the loop, so removing and adding spans inside it does
     * not change what is iterated; each URL span is replaced by an InteractiveUrlSpan over the
     * same range.
     */
    private void replaceUrlSpans(SpannableStringBuilder builder)
    {

        final int length = builder.length();

        URLSpan[] spans = builder.getSpans(0, length, URLSpan.class);

        for (URLSpan urlSpan : spans) {
            final int start = builder.getSpanStart(urlSpan);
            final int end = builder.getSpanEnd(urlSpan);
            builder.removeSpan(urlSpan);

            final String url = urlSpan.getURL();

            builder.setSpan(new InteractiveUrlSpan(url), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    @Override
    public void onDrawableReady(Drawable drawable)
    {
        invalidate();
    }

    private Entry entry = null;

    public Entry getEntry() {
        return entry;
    }

    private Journal journal = null;

    public Journal getJournal() {
        return journal;
    }

    private boolean expanded = false;

    public boolean getExpanded()
    {
        return expanded;
    }

    public boolean getIsTruncated()
    {
        return truncated;
    }

    public List<AsyncTask> getTasks () { return tasks; }

    public void cancelTasks()
    {
        // Iterates over a copy because tasks are removed from the live list inside the loop, which
        // an ArrayList iterator would reject.
        final List<AsyncTask> taskList = new ArrayList<>(this.tasks);
        int nKilled = 0;

        for ( AsyncTask task : taskList ) {
            task.cancel(true);
            tasks.remove(task);
            ++nKilled;
        }

        if (nKilled > 0)
            new StringBuilder().append("Killed ").append(nKilled).append(" tasks");
    }

    public void render()
    {
        setTypeface(host.getSettings().getTypeface());
        setTextSize(TypedValue.COMPLEX_UNIT_SP, host.getSettings().getFontSizePt());

        // The entry must be set first; getDisplayText reads its text directly.
        final String text = getDisplayText(entry);

        final SpannableStringBuilder sb = new SpannableStringBuilder(text);

        // Images and formatting go in before truncation, so their positions refer to the full
        // text.
        boolean hasImages = addImageSpans(entry, sb);
        boolean hasFormattedText = addEntrySpans(entry, sb);

        if (!scrambled)
            linkify(sb);

        // Only images or formatting choose SPANNABLE; text whose only spans are links still gets
        // NORMAL.
        TextView.BufferType type
            = hasImages || hasFormattedText
                ? TextView.BufferType.SPANNABLE
                : TextView.BufferType.NORMAL;

        boolean wasTruncated = false;

        // Collapsed shows 10,000 characters, expanded 1,000,000; e.g. a 12,000-character entry
        // collapsed is cut to 10,000, gets a newline and ellipsis for 10,002 in all, and truncated
        // becomes true.
        final int CHAR_LIMIT = expanded ? 1000000 : 10000;

        if (sb.length() > CHAR_LIMIT)
        {
            sb.delete(CHAR_LIMIT, sb.length());
            sb.append("\n…");
            wasTruncated = true;
        }

        setIsTruncated(wasTruncated);

        // Indents are computed after truncation, on the text actually shown, with this view's
        // paint.
        if (host.getSettings().isAutoindentWrappedLines()) {
            WrappedIndentUtil.applyWrappedIndents(sb, getPaint());
        }

        setText(sb, type);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e)
    {
        // The span touch handler sees each event first; only events it does not consume reach the
        // default TextView handling.
        if (this.touchHandler.onTouchEvent(e))
            return true;

        return super.onTouchEvent(e);
    }

    public void setEntry(Entry entry)
    {
        this.entry = entry;
    }

    public void setExpanded(boolean expand)
    {
        // Re-renders only when the flag changes and the last truncation equals the new value:
        // expanding renders when the text had been cut, collapsing when it had not, e.g. a
        // truncated entry set to expanded renders again at the larger limit.
        boolean needsRender = expand != this.expanded;
        this.expanded = expand;

        if (truncated == expand && needsRender) {
            render();
        }
    }

    public void setInteractionHandler(EditorImageSpan.ImageSpanListener handler)
    {
        // Image spans copy the handler when render builds them, so images see a new handler only
        // after the next render, while links read it at click time.
        interactionHandler = handler;
    }

    public void setIsTruncated(boolean ellipsised)
    {
        this.truncated = ellipsised;
    }

    public void setJournal(Journal journal)
    {
        this.journal = journal;
    }

    public void setScramble(boolean scrambled)
    {
        this.scrambled = scrambled;
        // Renders immediately, so the entry must already be set.
        render();
    }

    public void setTasks ( List<AsyncTask> taskList )
    {
        this.tasks = taskList;
    }

}
