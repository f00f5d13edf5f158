/*
 * Shows an editor for eight named theme colors held in a ThemeColorPalette, with one row per
 * color. Tapping a row's swatch opens a color picker, tapping the rest of the row opens a hex text
 * field through ColorEditListener, and a long press on either copies the hex value. Every edit
 * goes through setColor, which stores the value, refreshes that row, runs the change listener and
 * rebuilds a CustomThemer to recolor the open dialog. loadThemeJson has to run before showDialog
 * because building the rows reads the palette, and getThemeJson returns the edited colors as JSON.
 */
package app.theme2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import fi.albedor.simplejournal.R;

import app.colorpicker.ColorDialogBuilder;
import app.colorpicker.ColorSelectionListener;
import picker.ColorPickerView;
import picker.OnColorChangedListener;

import java.util.HashMap;

import logging.AppLogger;
import app.crypto2.ViewUtil;

public class ThemeEditorDialog {
    /**
     * Row widgets by color key; refreshColorButton looks entries up here.
     */
    private HashMap<String, ColorEntry> colorEntries = new HashMap<>();

    Activity activity;
    private AlertDialog dialog;
    private ThemeColorPalette themeStore;
    private final View view;
    private CustomThemer themer;
    private AppLogger logger = new AppLogger(this);
    private AlertDialog.Builder builder;
    private Runnable onChange;
    private androidx.appcompat.app.AlertDialog pickerDialog;

    public ThemeEditorDialog(Activity activity) {
        this.activity = activity;
        this.builder = new ThemedDialogBuilder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        view = inflater.inflate(R.layout.dialog_theme_editor, null);
        this.builder.setView(view);
        this.themer = new CustomThemer(activity);
        // The empty listener still closes the dialog, because AlertDialog buttons dismiss after
        // their listener runs.
        this.builder.setPositiveButton("Close", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {}
        });
    }


    private class ColorEntry {
        String key;
        String label;
        LinearLayout row;
        Button button;
        TextView labelView;
    }

    /**
     * The swatch is 50 dp tall and 1.618 times as wide; for example, a height of 100 px gives a
     * width of (int) 161.8 = 161 px.
     */
    private void addColorButton(String key, String title) {
        ColorEntry ce = new ColorEntry();
        ce.key = key;
        ce.label = title;
        Button b = new Button(this.activity);
        ce.button = b;

        int buttonHeight = ViewUtil.dpToPx(activity, 50.0f);
        int buttonWidth = (int)(buttonHeight * 1.618f);
        b.setWidth(buttonWidth);
        b.setHeight(buttonHeight);
        b.setMinimumHeight(buttonHeight);
        b.setMinimumWidth(buttonHeight);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showColorPicker(key, title);
            }
        });

        View.OnLongClickListener copyListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                int c = lookupColor(key);
                String hex = formatHex(c);
                copyToClipboard(title, hex);
                Toast.makeText(activity, "copied "+hex+" to clipboard", Toast.LENGTH_SHORT).show();
                return true;
            }
        };
        b.setOnLongClickListener(copyListener);

        TextView tv = new TextView(activity);
        ce.labelView = tv;
        tv.setText(title);
        tv.setTextColor(CustomThemer.secondaryTextColor());
        tv.setPadding(ViewUtil.dpToPx(activity, 10.0f),0,0,0);
        LinearLayout row = new LinearLayout(this.activity);
        ce.row = row;
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setVerticalGravity(Gravity.CENTER_VERTICAL);
        row.setOnClickListener(new ColorEditListener(this, title, key));
        row.setOnLongClickListener(copyListener);

        row.addView(b);
        row.addView(tv);

        LinearLayout colorButtonContainer = (LinearLayout)this.view.findViewById(R.id.color_button_container);
        colorButtonContainer.addView(row);

        // The entry must be in the map before refreshColorButton, which reads it back by key to
        // paint the swatch and label. A repeated key replaces the map entry but leaves the earlier
        // row in the layout.
        this.colorEntries.put(key, ce);
        refreshColorButton(key);
    }

    private void addDefaultColors() {
        addColorButton("primary_color", "Toolbar background");
        addColorButton("primary_text_color", "Toolbar text");
        addColorButton("secondary_color", "Content background");
        addColorButton("secondary_text_color", "Content text");
        addColorButton("accent_color", "Accent");
        addColorButton("secondary_accent_color", "Links");
        addColorButton("divider_color", "Divider");
        addColorButton("tertiary_text_color", "Tertiary text");
    }

    /**
     * The new CustomThemer re-reads the settings and replaces the static current scheme before the
     * open dialog is recolored.
     */
    private void reapplyTheme() {
        this.themer = new CustomThemer(this.activity);
        this.themer.applyDialogThemeSafely(this.dialog);
    }

    private void copyToClipboard(String name, String hexColor) {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Activity.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(name, hexColor);
        clipboard.setPrimaryClip(clip);
    }

    /**
     * Alpha is masked off and the rest is padded to six lowercase hex digits: 0xFF00A0FF gives
     * "#00a0ff", and 0 gives "#000000". Color.parseColor reads such a string back as an opaque
     * color.
     */
    final String formatHex(int c) {
        c = c & 0xffffff;
        String hex = String.format("#%06x", c);
        return hex;
    }

    /**
     * The listener runs before reapplyTheme, so anything it saves is already in place when the new
     * CustomThemer reads the settings.
     */
    private void notifyChanged() {
        if (this.onChange != null) {
            this.onChange.run();
        }
        reapplyTheme();
    }

    /**
     * An absent key reads as 0, the same as a stored fully transparent black.
     */
    final int lookupColor(String key) {
        Integer color = themeStore.getColorValue(key);
        return color == null ? 0 : color.intValue();
    }

    private int resolveColor(String key) {
        switch (key) {
            case "primary_color":
                return lookupColor("primary_text_color");

            case "primary_text_color":
                return lookupColor("primary_color");

            case "secondary_color":
                return lookupColor("secondary_text_color");

            case "secondary_text_color":
                return lookupColor("secondary_color");

            case "accent_color":
                break;
        }
        return lookupColor("secondary_color");
    }

    final void setColor(String key, int i) {
        this.themeStore.putColor(key, i);
        refreshColorButton(key);
        notifyChanged();
    }

    /**
     * The label shows the name and hex value on two lines, for example "Accent" then "#ff8800".
     */
    private void refreshColorButton(String key) {
        ColorEntry ce = this.colorEntries.get(key);
        Button b = ce.button;
        TextView tv = ce.labelView;

        int color = lookupColor(key);
        resolveColor(key);
        b.setBackgroundColor(color);
        String hex = formatHex(color);
        tv.setText(ce.label+"\n"+hex);
    }

    public AlertDialog.Builder getBuilder() {
        return builder;
    }

    public String getThemeJson() {
        return this.themeStore.toJson();
    }

    public void setChangeListener(Runnable listener) {
        this.onChange = listener;
    }

    /**
     * A null string or a parse failure, which is logged, leaves an empty palette instead, so
     * themeStore is set after every call.
     */
    public void loadThemeJson(String json) {
        if (json != null) {
            try {
                this.themeStore = ThemeColorPalette.fromJson(json);
                return;
            } catch (Exception e) {
                this.logger.logError(e);
            }
        }
        this.themeStore = new ThemeColorPalette();
    }

    /**
     * Rows are built here rather than in the constructor, so they read the palette that
     * loadThemeJson has loaded.
     */
    public void showDialog() {
        this.addDefaultColors();
        this.dialog = this.builder.show();
    }

    protected void showColorPicker(final String key, final String label) {
        Activity act = this.activity;
        ColorDialogBuilder dlg = ColorDialogBuilder.create(act, DeviceUtils.getDialogTheme(act));
        dlg = dlg.setDensity(12);
        dlg = dlg.lightnessOnly();
        dlg = dlg.setTitle(label);
        dlg = dlg.setRenderer(ColorPickerView.Renderer.FLOWER);
        // Live changes in the picker are ignored; only the Set button stores the color through
        // setColor.
        dlg = dlg.setColorChangedListener(new OnColorChangedListener() {
            @Override
            public void onColorChanged(int newColor) {
            }
        });
        dlg.setNegativeButton("Set", new ColorSelectionListener() {
            @Override
            public void onColorSelected(DialogInterface dialog, int selectedColor, Integer[] allColors) {
                setColor(key, selectedColor);

            }
        });
        dlg.setPositiveButton("Cancel",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        int color = lookupColor(key);
        // A color of 0, whether absent or stored, leaves the picker's own starting color in place.
        if (color != 0) {
            dlg.setInitialColor(color);
        }

        this.pickerDialog = dlg.build();
        this.pickerDialog.show();
        // The window is themed after show(), once the picker dialog's views exist.
        this.themer.themeDialogWindow(this.pickerDialog);
    }

}
