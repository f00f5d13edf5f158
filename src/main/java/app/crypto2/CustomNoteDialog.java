/*
 * Builds and shows a configurable note dialog. Callers set the title, text, button labels, actions
 * and options through setters, then call show, which inflates the layout, wires the buttons and
 * keeps the built AlertDialog for later calls. The positive and neutral buttons share one click
 * listener, which runs the matching action and then closes the dialog unless keepOpen is set; the
 * negative button only closes it. When a required text is set, the positive button stays disabled
 * until the user types that text. Methods that touch the dialog or its views work only after show
 * has run, because those fields are assigned there.
 */
package app.crypto2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import fi.albedor.simplejournal.R;

import app.theme2.ThemedDialogBuilder;

public class CustomNoteDialog {
    private Context context;
    private String title;
    private String noteText;
    private AlertDialog dialog;
    private String positiveLabel;
    private String negativeLabel;
    private String neutralLabel;
    /**
     * When true, a positive or neutral click runs its action but leaves the dialog open; the
     * negative button still closes it.
     */
    private boolean keepOpen;

    private Runnable positiveAction;
    private Runnable neutralAction;
    private Runnable dismissAction;
    private TextView noteView;
    private EditText inputField;
    /**
     * Text the user must type before the positive button is enabled, compared without regard to
     * case; null skips the typed confirmation.
     */
    private String requiredText;

    public CustomNoteDialog(Context context) {
        this.context = context;
    }

    /**
     * Requires show to have run first, since dialog is only assigned there.
     */
    public void dismiss() {
        this.dialog.dismiss();
    }

    /**
     * Returns the neutral button of the shown dialog, so call it only after show.
     */
    public Button getNeutralButton() {
        return dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
    }

    public void setRequiredText(String requiredText) {
        this.requiredText = requiredText;
    }

    public void setNegativeLabel(String negativeLabel) {
        this.negativeLabel = negativeLabel;
    }

    public void setPositiveLabel(String positiveLabel) {
        this.positiveLabel = positiveLabel;
    }

    public void setKeepOpen(boolean keepOpen) {
        this.keepOpen = keepOpen;
    }

    public void setNeutralLabel(String neutralLabel) {
        this.neutralLabel = neutralLabel;
    }

    public void setPositiveAction(Runnable positiveAction) {
        this.positiveAction = positiveAction;
    }

    public void setDismissAction(Runnable dismissAction) {
        this.dismissAction = dismissAction;
    }

    public void setNeutralAction(Runnable neutralAction) {
        this.neutralAction = neutralAction;
    }

    public void setNoteText(String noteText) {
        this.noteText = noteText;
    }

    /**
     * Replaces the text of the displayed note; noteView is set in show, so this must come after
     * it.
     */
    public void updateText(String text) {
        this.noteView.setText(text);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void show() {
        AlertDialog.Builder alertDialogBuilder = new ThemedDialogBuilder(context);
        alertDialogBuilder.setTitle(title);

        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogView = inflater.inflate(R.layout.dialog_custom_text, null);
        alertDialogBuilder.setView(dialogView);

        noteView = dialogView.findViewById(R.id.custom_note_text);
        noteView.setText(this.noteText);
        // Lets links inside the note text respond to taps.
        noteView.setMovementMethod(LinkMovementMethod.getInstance());

        // The neutral button is added only when a label has been set.
        if (neutralLabel != null) {
            alertDialogBuilder.setNeutralButton(this.neutralLabel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    if (neutralAction != null) neutralAction.run();
                }
            });
        }
        // The negative button has no action of its own; clicking it just closes the dialog through
        // the builder's default handling.
        if (negativeLabel != null) {
            alertDialogBuilder.setNegativeButton(this.negativeLabel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                }
            });
        }

        // The positive button is always added. Once the dialog is shown, the shared View listener
        // below replaces this handler, and that listener runs positiveAction.
        alertDialogBuilder.setPositiveButton(positiveLabel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                if (positiveAction != null) positiveAction.run();
            }
        });
        // Both dismissal and cancellation run dismissAction.
        alertDialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (dismissAction != null) dismissAction.run();
            }
        });
        alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (dismissAction != null) dismissAction.run();
            }
        });

        // The buttons exist only once the dialog is shown, so the button lookups and listener
        // wiring below must follow this call.
        this.dialog = alertDialogBuilder.show();

        Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        Button neutralButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);

        final EditText input = dialogView.findViewById(R.id.custom_note_input_edittext);
        inputField = input;

        if (requiredText != null) {
            input.setVisibility(View.VISIBLE);
            // For example, with requiredText "delete" the hint reads "Type delete here to
            // continue".
            input.setHint("Type " + requiredText + " here to continue");
            // Starts disabled so the positive action cannot run before the text is typed.
            positiveButton.setEnabled(false);
            input.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    String text = input.getText().toString();
                    // Whole-text match ignoring case. For "delete", typing "DELETE" or "Delete"
                    // enables the button, while "delet" or "delete " keeps it disabled.
                    boolean valid = requiredText.toLowerCase().equals(text.toLowerCase());
                    positiveButton.setEnabled(valid);
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        }

        // Button clicks replace the default handlers so the dialog can stay open
        Button.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One listener serves both buttons and tells them apart by identity.
                if (v == positiveButton && positiveAction != null) {
                    positiveAction.run();
                }
                else if (v == neutralButton && neutralAction != null) {
                    neutralAction.run();
                }
                // keepOpen is read at click time, after the action has run.
                if (!keepOpen) {
                    dialog.dismiss();
                }
            }
        };

        positiveButton.setOnClickListener(listener);
        neutralButton.setOnClickListener(listener);
    }
}
