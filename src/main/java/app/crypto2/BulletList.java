/*
 * Collects lines of text with style flags and joins them into one SpannableString with a given
 * separator. build makes two passes: the first concatenates the text and records where each line
 * starts, and the second hands each line's range and flags to SpanUtil.applyStyleToRange once the
 * full string exists.
 */
package app.crypto2;

import android.graphics.Typeface;
import android.text.SpannableString;

import java.util.ArrayList;

/**
 * Text block with formatted lines, using the SpanUtil functionality
 */
public class BulletList
{
    /**
     * One line of the list; flags is a SpanUtil style bitmask, and build also reads 0x4 in it as a
     * numbered bold item.
     */
    public static class BulletItem
    {
        public int flags;
        public CharSequence text;

        public BulletItem(CharSequence text, int flags)
        {
            this.text = text;
            this.flags = flags;
        }
    }


    private ArrayList<BulletItem> items;


    public BulletList()
    {
        items = new ArrayList<BulletItem>();
    }


    public void addItem(String text)
    {
        items.add(new BulletItem(text, 0));
    }


    public void addItemWithFlags(String text, int flags)
    {
        items.add(new BulletItem(text, flags));
    }


    public void addEmptyLine()
    {
        addItem("");
    }


    public int size()
    {
        return items.size();
    }


    /**
     * Generate the formatted text
     */
    public SpannableString build(String separator)
    {
        StringBuilder str = new StringBuilder();
        int offset = 0;
        int j = 0;
        int[] starts = new int[items.size()];

        // first loop to build text
        int idx = 1;
        for (BulletItem item : items)
        {
            // The separator goes only after some text has been appended, so leading empty lines
            // add none.
            if(offset > 0)
            {
                str.append(separator);
                offset += separator.length();
            }

            // flag 0x4: numbered item, rendered bold
            if ((item.flags & 0x4) == 0x4)
            {
                // Numbering counts only 0x4 items, e.g. the third such item becomes "3. text"; the
                // item is rewritten in place, so a later build treats it as a plain bold line.
                item.text = idx + ". " + item.text;
                item.flags = Typeface.BOLD;

                idx++;
            }

            starts[j++] = offset;

            str.append(item.text);
            offset += item.text.length();
        }

        // 2. pass to apply  formatting
        SpannableString res = new SpannableString(str.toString());
        int i = 0;
        for (BulletItem item : items)
        {
            int start = starts[i++];
            // The end uses the text length after any number prefix, matching what the first pass
            // appended.
            int end = start + item.text.length();

            SpanUtil.applyStyleToRange(res, new SpanUtil.SpanRange(start, end), item.flags);
        }

        return res;
    }
}
