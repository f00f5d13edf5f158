/*
 * Turns the phrases "Terms and Conditions" and "Privacy Policy" in a spannable string into
 * clickable spans that open the matching page, and supplies the disclaimer text. Opening a page
 * logs an analytics event and launches a browser view intent, falling back to a dialog that shows
 * the URL when the launch throws. In debug mode the privacy policy is shown as an in-app dialog
 * instead, with no event logged.
 */
package app.legal;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.SpannableString;

import app.config.AppConfig;
import app.crypto2.SpanUtil;
import app.log.EventLogger;
import app.settings.CustomTextDialog;

public class LegalLinks {

    public static void addLinks(Context context, SpannableString spannableString) {
        addLinks(context, spannableString, null);
    }

    /**
     * colorinteger is passed to SpanUtil unchanged, and the two-argument overload passes null; the
     * lambdas keep the context so a later click opens the page with it.
     */
    public static void addLinks(Context context, SpannableString spannableString, Integer colorinteger) {
        SpanUtil.setClickableSpan(spannableString, "Terms and Conditions", () -> openTerms(context), colorinteger);
        SpanUtil.setClickableSpan(spannableString, "Privacy Policy", () -> openPrivacy(context), colorinteger);
    }

    public static void showPrivacyPolicy(Context context) {
        // The debug branch returns without calling EventLogger, so no view_pp event is sent there.
        if (AppConfig.debugMode) {
            CustomTextDialog customTextDialog = new CustomTextDialog(context);
            customTextDialog.setTitle("Privacy Policy");
            customTextDialog.setMessage("This is an offline journal without internet permission. Nothing is collected or shared by this app.\n\nEntries are stored locally on device and you NEED to take care of backups yourself using the export functionality in settings.");
            customTextDialog.setPositiveLabel("Got it");
            customTextDialog.show();
        } else {
            EventLogger.logEvent(context, "view_pp");
            openUrl(context,"https://app.example/privacy");
        }
    }

    public static void showTerms(Context context) {
        EventLogger.logEvent(context, "view_terms");
        openUrl(context, "https://app.example/terms");
    }

    public static String getDisclaimer() {
        return "This software is provided on an 'as is' and 'as available' basis, without warranties of any kind, either express or implied. Developer expressly disclaims all liability for any loss related to or arising from this software.";
    }

    private static void openTerms(Context context) {
        showTerms(context);
    }

    private static void openPrivacy(Context context) {
        showPrivacyPolicy(context);
    }

    public static void openUrl(Context context, String url) {

        // Implicit view intent with no target package, so the system picks the activity that
        // handles the URL.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        browserIntent.setData(Uri.parse(url));
        try {
            context.startActivity(browserIntent);
        } catch (Exception e) {
            CustomTextDialog customAlert = new CustomTextDialog(context);
            customAlert.setMessage("You should navigate manually to:\n" + url);
            customAlert.setTitle("Unable to start browser");
            customAlert.setPositiveLabel("close");
            customAlert.show();
        }
    }
}
