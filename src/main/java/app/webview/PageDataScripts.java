/*
 * Builds one HTML document for the viewer by placing a script that defines METADATA, DATA and
 * SETTINGS between the shell and page HTML from ViewerAssets.
 */
package app.webview;

import android.content.Context;

import java.util.HashMap;

import app.crypto2.GsonFactory2;
import app.settings.AppSettings;
import backup3.Backup;

/**
 * Assembles the HTML page with embedded JSON data, settings, and scripts.
 */
public class PageDataScripts {
    /**
     * Only the font family is exported, giving JSON such as {"font":"serif"}.
     */
    private static String buildSettingsJson(Context context) {
        AppSettings settings = new AppSettings(context);
        HashMap<String, String> map = new HashMap<>();
        map.put("font", settings.getFontFamily());

        return GsonFactory2.createGson().toJson(map);
    }

    public static String buildHtml(Context context, Backup backup) {
        return assemble(
                backup.serializeMetadata(),
                backup.serializeData(),
                buildSettingsJson(context)
        );
    }

    /**
     * Each JSON string is inserted verbatim as a JavaScript expression, so it must be valid JSON.
     * The script sits before pageHtml so that markup and scripts later in the page can read the
     * constants.
     */
    private static String assemble(String metadataJson, String dataJson,
                                   String settingsJson) {
        StringBuilder js = new StringBuilder("<script>");
        js.append("const METADATA = ").append(metadataJson).append(";\n");
        js.append("const DATA = ").append(dataJson).append(";\n");
        js.append("const SETTINGS = ").append(settingsJson).append(";\n");
        js.append("</script>");

        return ViewerAssets.shellHtml
                + "\n" + js.toString() + "\n"
                + ViewerAssets.pageHtml;
    }
}
