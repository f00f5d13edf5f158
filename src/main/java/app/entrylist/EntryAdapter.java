/*
 * Feeds a RecyclerView with journal entries, turning each Entry and its Journal (looked up by
 * journal id in a map) into one row: a date-and-journal title, a rendered CustomTextView body, a
 * colored left bar and a divider. onCreateViewHolder inflates a row and records its holder.
 * onBindViewHolder runs bindEntry, which stores the entry and journal on the holder first, because
 * every later styling, title, editor and listener step reads them back from there. The entry list
 * and the display flags are set from outside through setters that issue the matching notify calls.
 * Taps expand an entry and remember it in ExpandedEntries, while a long press or Enter opens it
 * through the JournalFragment.
 */
package app.entrylist;

import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import app.crypto2.DateFormatter;
import app.crypto2.ViewUtil;
import app.imagecache.ImageFiles;
import app.journal.PageState;
import app.settings.AppSettings;
import app.theme2.CustomThemer;
import fi.albedor.simplejournal.R;
import fi.albedor.simplejournal.db.model.Entry;
import fi.albedor.simplejournal.db.model.Journal;
import fi.albedor.simplejournal.ui.editor.CustomTextView;
import fi.albedor.simplejournal.ui.main.MainActivity;
import logging.AppLogger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class EntryAdapter extends RecyclerView.Adapter<EntryAdapter.EntryViewHolder> {
    /**
     * Divider height in pixels, converted from the settings' divider scale in the constructor. It
     * is static so the static styleItem can read it, so the most recently constructed adapter sets
     * it for every row.
     */
    private static int leftBarHeight;

    /**
     * Caches the row's child views along with the entry and journal last bound to it, so styleItem
     * and the listeners can work from the holder alone.
     */
    static class EntryViewHolder extends RecyclerView.ViewHolder {
        View leftBar;
        CustomTextView contentView;
        TextView dateView;
        View itemView;

        View divider;
        Entry entry;
        Journal journal;
        public EntryViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            this.contentView = itemView.findViewById(R.id.textView1);
            this.dateView = this.itemView.findViewById(R.id.textView2);
            this.leftBar = this.itemView.findViewById(R.id.leftbar);
            this.divider = this.itemView.findViewById(R.id.entryListDivider);
        }

        public Entry getEntry() {
            return entry;
        }

        public CustomTextView getContentView() {
            return contentView;
        }

        public Journal getJournal() {
            return journal;
        }

        public View getItemView() {
            return itemView;
        }

        /**
         * Re-applies colors from the journal already stored on the holder, without rebinding the
         * text or listeners.
         */
        public void refreshStyle() {
            styleItem(this);
        }

        public void setEntry(Entry entry) {
            this.entry = entry;
        }

        public void setJournal(Journal journal) {
            this.journal = journal;
        }
    }

    private Toast toast;
    private DateFormatter dateFormatter;
    /**
     * Handed to each row's CustomTextView on every bind; changed only through setScrambled, which
     * rebinds all rows.
     */
    private boolean scrambleEnabled;
    private boolean leftBarThick;
    /**
     * Static flag read by the static styleItem. When true, a row whose journal has a color uses
     * that color for links as well as for the left bar.
     */
    private static boolean scrambled;

    private MainActivity activity;
    private JournalFragment listener;
    private List<Entry> entries = null;
    private Map<Integer,Journal> journals = null;
    private ImageFiles resourceHelper;
    private boolean editHintShown = false;

    /**
     * Every holder created by this adapter, kept so refreshStyles can reach each one; nothing
     * removes them.
     */
    private ArrayList<EntryViewHolder> holders = new ArrayList<EntryViewHolder>();
    private AppLogger log = new AppLogger("EntryAdapter");

    public EntryAdapter(JournalFragment listener, MainActivity activity,
                        List<Entry> items, Map<Integer,Journal> journals) {
        this.activity = activity;
        this.listener = listener;
        this.journals = journals;
        this.resourceHelper = new ImageFiles(activity);
        // Must run after activity is assigned, because the formatter is built from it.
        this.initDateFormatter();

        // Rows appear only after setEntries supplies a list; until then getItemCount returns 0.
        leftBarHeight = ViewUtil.dpToPx(activity, activity.getSettings().getDividerScale());
    }

    private void notifyEntryLongPress(Entry entry) {
        listener.openEntry(entry);
    }

    private void bindEntry(EntryViewHolder holder, int position) {
        // Get the data model based on position
        Entry entry = entries.get(position);
        holder.setEntry(entry);
        // Deleted entries have to be filtered out before they reach the adapter; binding one fails
        // hard with an AssertionError.
        if (entry != null && entry.getDeleted() != null && entry.getDeleted()) {
            throw new AssertionError("Should not try to render deleted items.");
        }
        Journal journal = null;
        if (journals != null) {
            // A journal id missing from the map gives a null journal, so styleItem falls back to
            // the theme bar color and the title shows only the date.
            journal = journals.get(entry.getJournalId());
        }
        else{
            // With no map yet, the row still binds with a null journal, and the problem is logged
            // instead of thrown.
            log.logError(new Exception("journalsMap is null, not yet set"));
        }
        holder.setJournal(journal);

        styleItem(holder);
        bindTitle(holder);
        bindEditor(holder);
        setLeftBarWidth(holder);
        bindInteractions(holder);
        bindExpanded(holder);
    }

    private void bindEditor(EntryViewHolder holder) {
        Entry entry = holder.getEntry();
        Journal journal = holder.getJournal();
        CustomTextView contentView = holder.contentView;
        contentView.setEntry(entry);
        contentView.setJournal(journal);
        contentView.render();
        contentView.setScramble(scrambleEnabled);
    }

    private void bindTitle(EntryViewHolder holder) {
        Entry entry = holder.getEntry();
        Journal journal = holder.getJournal();

        // tz aware
        Calendar created_at = entry.getCreated_at();
        String created_at_timezone = entry.getCreated_at_timezone();

        String datePart =
                dateFormatter.formatWithZone(created_at, created_at_timezone);
        String journalPart = null;
        String title = datePart;
        if (journal != null) {
            journalPart = journal.getName();
            if (journalPart != null) {
                // For example, a journal named "Work" gives "<formatted date>  •  Work", while a
                // journal with a null name leaves just the date.
                title = datePart + "  •  " + journalPart;
            }
        }
        holder.dateView.setText(title);
    }

    /**
     * Static so holder.refreshStyle can call it without an adapter; it takes everything it needs
     * from the holder and the static fields.
     */
    private static void styleItem(
            EntryViewHolder holder) {
        View item = holder.getItemView();
        View leftbar = item.findViewById(R.id.leftbar);

        Journal journal = holder.getJournal();
        Integer colorInt = null;
        if (journal != null) {
            colorInt = holder.getJournal().getColor();
        }
        // The journal color is used only when both a journal and its color exist; otherwise the
        // themed left-bar color applies.
        if (journal != null && colorInt != null) {
            Drawable background = new ColorDrawable(colorInt);
            leftbar.setBackground(background);
        } else {
            int stateColor = CustomThemer.getLeftBarColor();
            Drawable background = new ColorDrawable(stateColor);
            leftbar.setBackground(background);
        }

        // Links take the journal color only while the scrambled flag is on; every other row gets
        // the theme link color.
        if (journal != null && colorInt != null && scrambled) {
            holder.contentView.setLinkTextColor(colorInt);
        } else {
            int stateColor = CustomThemer.linkColor();
            holder.contentView.setLinkTextColor(stateColor);
        }

        int textColor = CustomThemer.primaryTextColor();
        holder.contentView.setTextColor(textColor);

        int dividerColor = CustomThemer.dividerColor();
        holder.divider.setBackgroundColor(dividerColor);
        holder.divider.getLayoutParams().height = leftBarHeight;

        int secondaryTextColor = CustomThemer.secondaryTextColor();
        holder.dateView.setTextColor(secondaryTextColor);

        // The theme is applied to the whole row after the individual colors above have been set.
        CustomThemer.themeView(item);
    }

    private void setLeftBarWidth(EntryViewHolder holder) {
        ViewGroup.LayoutParams lp = holder.leftBar.getLayoutParams();
        int width;
        // Width comes from the thick or thin dimension resource. setLeftBarThick does not notify,
        // so a change shows on the next bind.
        if (leftBarThick) {
            width = activity.getResources().
                    getDimensionPixelSize(R.dimen.leftbar_thick);
        } else {
            width = activity.getResources().
                    getDimensionPixelSize(R.dimen.leftbar_thin);
        }
        lp.width = width;
    }

    private void bindInteractions(EntryViewHolder holder) {
        attachListeners(holder);
    }

    private void bindExpanded(EntryViewHolder holder) {
        boolean expanded = false;
        try {
            // Any exception here is logged, and the row shows collapsed instead of failing the
            // whole bind.
            expanded = ExpandedEntries.isExpanded(
                    holder.getEntry().getUuid());
        } catch (Exception e) {
            log.logError(e);
        }
        holder.getContentView().setExpanded(expanded);
    }

    /**
     * Listeners are replaced on every bind and capture this bind's entry and content view, so a
     * recycled row acts on its current entry.
     */
    private void attachListeners(EntryViewHolder holder) {
        View item = holder.getItemView();
        Entry entry = holder.getEntry();
        CustomTextView contentView = holder.getContentView();

        Boolean enabled = true;

        item.setLongClickable(true);
        item.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (!enabled) {
                    return false;
                }
                // Opens the entry, then switches off the long-tap hint setting so taps stop
                // showing it, and cancels any hint toast still on screen.
                notifyEntryLongPress(entry);
                AppSettings settings = new AppSettings(activity);
                if (settings.isStateShowLongtapEditHint()) {
                    settings.setStateShowLongtapEditHint(false);
                }
                if (toast != null) {
                    toast.cancel();
                }
                // Returning true consumes the long press, so the click listener does not also
                // fire.
                return true;
            }
        });
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.unlockEntry(entry);
                // The uuid is recorded so that bindExpanded keeps this entry expanded after its
                // row is recycled and rebound.
                contentView.setExpanded(true);
                ExpandedEntries.addExpanded(entry.getUuid());
                AppSettings settings = new AppSettings(activity);
                if (settings.isStateShowLongtapEditHint()) {
                    // The previous hint is cancelled first so that repeated taps replace the toast
                    // instead of queueing several.
                    if (toast != null) {
                        toast.cancel();
                    }
                    toast = Toast.makeText(activity, "Longtap to edit", Toast.LENGTH_SHORT);
                    toast.show();
                    editHintShown = true;
                }
            }
        });
        item.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // enter and numpad enter
                if (keyCode == 66 || keyCode == 160) {
                    // Enter opens the entry just as a long press does; other keys return false and
                    // keep their default handling.
                    notifyEntryLongPress(entry);
                    return true;
                }
                return false;
            }
        });
    }

    public Entry getEntry(int position) {
        if (entries == null) {
            return null;
        }

        // Valid positions run from 0 to size-1. With 3 entries, -1 and 3 both return null, as do a
        // null list, a null entry and a deleted entry.
        if (position < 0 || position > entries.size() - 1) {
            return null;
        }

        Entry entry = entries.get(position);
        if (entry == null) {
            return null;
        }
        if (entry.getDeleted() != null && entry.getDeleted()) {
            return null;
        } //filter

        return entry;
    }

    @Override
    public void onBindViewHolder(EntryViewHolder holder, int position) {
        this.bindEntry(holder, position);
    }

    @Override
    public EntryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View entryView = inflater.inflate(R.layout.entry_list_item, parent, false);
        CustomTextView ctv = entryView.findViewById(R.id.textView1);
        ctv.setInteractionHandler(activity.getManagers().getCustomTextViewInteractionHandler());
        EntryViewHolder holder = new EntryViewHolder(entryView);
        holders.add(holder);
        return holder;
    }

    @Override
    public void onViewRecycled(EntryViewHolder holder) {
        super.onViewRecycled(holder);
        // Stops the content view's running tasks when the row leaves the screen, before
        // RecyclerView reuses it for another position.
        holder.contentView.cancelTasks();
    }

    public void refreshStyles() {
        for (EntryViewHolder holder : holders) {
            holder.refreshStyle();
        }
    }

    public void initDateFormatter() {
        dateFormatter = new DateFormatter(activity);
    }

    /**
     * Handle a color change.
     */
    public void setUseJournalColor(boolean enabled) {
        // Rows are rebound only when the value actually changes; setting the same value again does
        // nothing.
        if (enabled != scrambled) {
            scrambled = enabled;
            notifyDataSetChanged(); // coarse approach
        }
    }

    /**
     * Replace shown data set. Notify data change.
     * @param items new list of Entries
     * @param changeInfo specialized mode
     */
    public void setEntries(List<Entry> items, PageState changeInfo) {
        // A null list clears the rows; getItemCount then returns 0.
        if (items == null) {
            log.logVerbose( "Entries set to null");
            this.entries = null;
            notifyDataSetChanged();
            return;
        }

        log.logVerbose(  "setEntries "+items.size() + " changeInfo "+new com.google.gson.Gson().toJson(changeInfo));

        // The new list is stored before any notify call, because RecyclerView reads the updated
        // items as soon as it is notified.
        this.entries = items;

        if (changeInfo != null) {
            if (changeInfo.getIndex() == 1) {
                // For an insert, getLimit is the position and getOffset is the count. Limit 5 with
                // offset 3 gives notifyItemRangeInserted(5, 3); offset 1 gives
                // notifyItemInserted(5).
                int position = changeInfo.getLimit();
                int count = changeInfo.getOffset();
                log.logVerbose(  "Insert " + count + " items at pos "+position);
                // optimization
                if (count == 1) {
                    notifyItemInserted(position);
                } else {
                    notifyItemRangeInserted(position, count);
                }
                return;
            } else if (changeInfo.getIndex() == 3) {
                // Index 3 marks the single row at getLimit as changed and index 4 removes it.
                // Index 2 and any other value fall through to a full refresh.
                notifyItemChanged(changeInfo.getLimit());
                return;
            } else if (changeInfo.getIndex() == 4) {
                notifyItemRemoved(changeInfo.getLimit());
                return;
            } else if (changeInfo.getIndex() == 2) {
                // default
            } else {
                new StringBuilder().append("Unknown changeInfo type ").append(changeInfo.getIndex());
            }
        }

        // Also reached when changeInfo is null.
        notifyDataSetChanged();
    }

    public void setJournals(Map<Integer,Journal> hash, boolean refresh) {
        log.logVerbose(  "setJournalsMap "+(hash == null ? "null" : hash.size()) + " refresh "+refresh);
        this.journals = hash;
        // With refresh false the map is only stored, and visible rows keep their old journal until
        // they are next bound.
        if (refresh) {
            notifyDataSetChanged();
        }
    }

    public void setScrambled(boolean content) {
        if (content != scrambleEnabled) {
            scrambleEnabled = content;
            notifyDataSetChanged();
        }
    }

    public void setLeftBarThick(boolean result) {
        this.leftBarThick = result;
    }

    @Override
    public int getItemCount() {
        return entries != null ? entries.size() : 0;
    }
}
