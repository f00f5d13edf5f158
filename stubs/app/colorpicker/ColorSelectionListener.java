package app.colorpicker;

import android.content.DialogInterface;

/**
 * Stand-in for the colour-wheel picker library's dialog-button listener (the library is not served
 * by any reachable registry): gets the picked colour when the button is pressed.
 */
public interface ColorSelectionListener {
    void onColorSelected(DialogInterface dialog, int selectedColor, Integer[] allColors);
}
