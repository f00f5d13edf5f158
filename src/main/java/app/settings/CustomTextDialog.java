/*
 * Wraps an AlertDialog that shows a text message: callers set the title, message, positive label,
 * action and link or text-size options, then call show(). show() inflates the text layout, applies
 * those options to the themed builder and displays the dialog. Settings must be made before
 * show(), and getDialog(), getMessageView() and isShowing() depend on state that show() sets.
 */
package app.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import fi.albedor.simplejournal.R;

import app.theme2.ThemedDialogBuilder;

public class CustomTextDialog {

    private Context context;

    private AlertDialog.Builder builder;
    private AlertDialog dialog;
    private TextView dialogText;

    /**
     * These options sit in fields and reach the builder only inside show(), so changing them
     * afterwards does not alter a dialog already shown.
     */
    private CharSequence message = null;
    private String title = null;
    private String buttonTitle = null;
    private Runnable action = null;
    /**
     * Only mode 1 is acted on, shrinking the message to 10dp; 0 or any other value keeps the
     * layout's size.
     */
    private int fontSize = 0;
    private boolean disableLinks = false;
    private boolean scrollingEnabled = false;
    private boolean dismissable = true;

    public CustomTextDialog(Context context) {
        this.context = context;
        builder = new ThemedDialogBuilder(context);
    }

    public AlertDialog.Builder getBuilder() {
        return builder;
    }

    public AlertDialog getDialog() {
        return dialog;
    }

    public TextView getMessageView() {
        return dialogText;
    }

    /**
     * Before show() the dialog field is null, so this call throws NullPointerException.
     */
    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void setPositiveAction(Runnable action) {
        this.action = action;
    }

    public void setPositiveLabel(String buttonTitle) {
        this.buttonTitle = buttonTitle;
    }

    public void setLinksDisabled(boolean disableLinks) {
        this.disableLinks = disableLinks;
    }

    public void setCancelable(boolean dismissable) {
        this.dismissable = dismissable;
    }

    public void setTextSizeMode(int fontSize) {
        this.fontSize = fontSize;
    }

    public void addNeutralButton(String buttonTitle, Runnable action) {
        // Set on the builder at once rather than stored; a null action makes the button just close
        // the dialog.
        builder.setNeutralButton(buttonTitle, new AlertDialog.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (action == null) return; //  dismiss dialog
                action.run(); // process action
            }
        });
    }

    public void setMessage(CharSequence message) {
        this.message = message;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void show() {
        builder.setTitle(title);

        View dialogLayout = LayoutInflater.from(context).inflate(R.layout.dialog_custom_text, null);
        builder.setView(dialogLayout);
        TextView dialogText = (TextView) dialogLayout.findViewById(R.id.custom_note_text);
        // Kept so getMessageView() returns the view inflated by the latest show().
        this.dialogText = dialogText;

        if (fontSize == 1) {
            dialogText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10.0f);
        }
        // A zero mask stops URLs being auto-linked; otherwise LinkMovementMethod makes link spans
        // in the message respond to taps.
        if (disableLinks) {
            dialogText.setLinksClickable(false);
            dialogText.setAutoLinkMask(0); // Link.None
        } else {
            dialogText.setMovementMethod(LinkMovementMethod.getInstance());
        }
        dialogText.setHorizontallyScrolling(scrollingEnabled);
        dialogText.setText(message);

        builder.setPositiveButton(buttonTitle, new AlertDialog.OnClickListener() {
            // The action field is read at click time, so a later setPositiveAction() call still
            // takes effect.
            public void onClick(DialogInterface arg0, int arg1) {
                if (action == null) return; //  dismiss dialog
                action.run(); // process action
            }
        });

        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface p1) {
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface p1) {
            }
        });

        // False blocks closing by Back or by tapping outside; the buttons still close it.
        builder.setCancelable(dismissable);

        dialog = builder.show();
    }
}
