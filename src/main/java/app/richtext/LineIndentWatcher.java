/*
 * Keeps leading indentation in an editor field consistent: a newline copies the previous line's
 * leading spaces and tabs, a space typed inside leading whitespace is padded to keep the count
 * even, and a backspace that leaves an odd run of leading spaces removes one more. onTextChanged
 * inspects single-character edits and records pending work in the watcher's fields;
 * afterTextChanged applies it to the Editable, then calls editText.onTextEdited. Nothing happens
 * until setEnabled(true), as enabled starts false.
 */
package app.richtext;

import android.text.Editable;
import android.text.TextWatcher;

import fi.albedor.simplejournal.ui.editor.EditorEditText;
import logging.AppLogger;

public class LineIndentWatcher {

    private EditorEditText editText;
    private boolean enabled;

    private AppLogger log = new AppLogger(this);

    public LineIndentWatcher(EditorEditText parent) {
        this.editText = parent;
        attachWatcher();
    }

    private void attachWatcher() {

        editText.addTextChangedListener(new TextWatcher() {

            // Set while afterTextChanged edits the text; those inserts and deletes fire this
            // watcher again, and both callbacks return early instead of reacting to them.
            private boolean busy = false;
            private boolean indentPending = false;
            private boolean spacesPending = false;
            private boolean deletePending = false;
            private int cursorPos = 0;
            private String indentString = "";
            private int spaceCount = 0;

            @Override
            public void afterTextChanged(Editable s) {
                log.logVerbose("afterTextChanged ");
                if (!enabled) {
                    log.logVerbose("disabled");
                    return;
                }
                if (busy) return;
                busy = true;

                if (indentPending) {
                    log.logVerbose("add lineIndent at " + cursorPos + " |" + indentString + "|");
                    s.insert(cursorPos, indentString);
                }

                if (spacesPending) {
                    // Inserts spaceCount - 1 spaces before the typed space: 2 adds one space, 1
                    // adds none.
                    for (int i = 1; i < spaceCount; i++) s.insert(cursorPos, " ");
                }

                if (deletePending) {
                    // Removes the space just before the backspaced position, the extra deletion
                    // recorded for an odd run.
                    s.delete(cursorPos, cursorPos + 1);
                }

                editText.onTextEdited();

                indentPending = false;
                spacesPending = false;
                deletePending = false;
                busy = false;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                log.logVerbose("beforeTextChanged (" + start + ", " + count + ", " + after + ") ");
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                log.logVerbose("onTextChanged (" + start + ", " + count + ", " + before + ") ");
                if (busy) return;

                if (!enabled) {
                    log.logVerbose("disabled");
                    return;
                }


                if (s.length() == 0) {
                    log.logVerbose("zero len");
                    return;
                }

                // One character removed and none inserted, meaning a single backspace or delete.
                if (count == 0 && before == 1) {
                    log.logVerbose("backspace!");

                    deletePending = false;

                    // an odd run of leading spaces loses one more space, keeping the indent even

                    cursorPos = start - 1;

                    // A deletion at position 0 has nothing before it, so no extra space can go.
                    if (cursorPos == -1) return;

                    int spaceCount = 0;
                    int i = cursorPos;

                    // Walks back over spaces; stopping at a newline or the text start keeps the
                    // run as indentation, any other character cancels. Example: backspacing the
                    // fourth of four leading spaces leaves three, an odd count, so one more goes
                    // and two remain.
                    while (i > -1) {
                        char ch = s.charAt(i);
                        if (ch == ' ') {
                            deletePending = true;
                            spaceCount++;
                            i--;
                        } else {
                            if (ch != '\n') deletePending = false;
                            break;
                        }
                    }

                    log.logVerbose("spaceCount " + spaceCount);

                    if (deletePending)
                        if (spaceCount % 2 == 0) deletePending = false;
                    log.logVerbose("shouldMultiDelete " + deletePending);

                    return;
                }

                // Guards the charAt(start) below when the change lies at the very end.
                if (start >= s.length()) {
                    log.logVerbose("backspace end of text?");
                    return;
                }

                if (count == 0) {
                    log.logVerbose("backspace or delete multiple?");
                    return;
                }

                if (count != 1) {
                    log.logVerbose("count not 1, paste perhaps?");
                    return;
                }

                char ch = s.charAt(start);
                log.logVerbose("char " + (int)ch);

                if (ch == '\n') {

                    log.logVerbose("newline!");

                    // Scans back to the previous newline to find where the line holding the new
                    // newline begins.
                    int i = start - 1;
                    while (i >= 0 && s.charAt(i) != '\n') i--;

                    int startOfCurrentLine = i + 1;

                    log.logVerbose("startOfCurrentLine " + startOfCurrentLine);

                    // collect the leading spaces and tabs of the current line

                    cursorPos = start + 1;
                    indentString = "";
                    // Copies spaces and tabs from the line start until another character, at
                    // latest the newline itself. Example: Enter after "  - item" records two
                    // spaces to insert at start + 1, just after the newline.
                    for (int x = startOfCurrentLine; x <= start; x++) {
                        ch = s.charAt(x);
                        if (ch == ' ' || ch == '\t') {
                            indentString = indentString + ch;
                        } else break;
                    }
                    if (indentString.length() > 0)
                        indentPending = true;
                    return;
                }

                // a space typed within the leading whitespace of a line
                // gets another space when needed to keep the indent even

                if (ch == ' ') {
                    // check that only whitespace precedes it on this line
                    int i = start - 1;
                    spacesPending = true;
                    cursorPos = start;
                    // Only spaces and tabs may precede the typed space back to a newline or the
                    // text start; any other character means it is not indentation.
                    while (i >= 0) {
                        ch = s.charAt(i);
                        if (ch == ' ' || ch == '\t') {
                            i--;
                        } else {
                            if (ch != '\n') {
                                spacesPending = false;
                            }
                            break;
                        }
                    }
                    if (spacesPending) {
                        // count number of spaces between i and start
                        int spaceCount = 0;
                        // i sits on the newline or at -1, so the pre-increment starts at the first
                        // whitespace character; tabs are not counted. Example: with no spaces
                        // before, 0 is even, spaceCount becomes 2 and one extra space gives two;
                        // with one before, none is added.
                        while(++i < start) {
                            if (s.charAt(i) == ' ') spaceCount++;
                        }
                        this.spaceCount = 0;
                        if (spaceCount % 2 == 0) this.spaceCount = 2;
                        else this.spaceCount = 1;
                        return;
                    }
                }


            }
        });

    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
