/*
 * Opens outside pages and mail apps from an activity by firing ACTION_VIEW intents. Most entry
 * points pass a link to openUrl, which adds a light-theme marker to links on the app's own site.
 * The help path builds a mailto link with a subject in emailSupport, which shows an in-app dialog
 * if the mail app cannot be started. The say-hello and feedback-page paths record an analytics
 * event before launching.
 */
package app.support;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import fi.albedor.simplejournal.ui.settings.SettingsActivity;
import fi.albedor.simplejournal.ui.store.StoreActivity;

import app.billing.ProStatusManager;
import app.theme2.DeviceUtils;
import app.log.EventLogger;
import app.settings.CustomTextDialog;
import logging.AppLogger;

public class SupportUtil {

    private static AppLogger LOG = new AppLogger("SupportUtil");

    /**
     * The subject depends on pro access, so pro users' help mails are marked in their subject
     * line.
     */
    public static void openHelp(Activity context) {
        if (ProStatusManager.getInstance().hasProAccess())
            emailSupport(context, "Need help (pro)");
        else
            emailSupport(context, "Need help");
    }

    public static void openKeysToGo(Activity context) {
        openUrl(context, "https://diary-app.example/keys-to-go");
    }


    public static void openLearnPage(SettingsActivity context) {
        openUrl(context, "https://diary-app.example/learn");
    }


    public static void openProPage(StoreActivity context) {
        openUrl(context, "https://diary-app.example/pro");
    }

    /**
     * The site check matches the prefix anywhere in the string, and the marker is appended as is.
     * For the learn page with the dark theme off, the link opened ends in "?light"; with the dark
     * theme on, it is left unchanged. Exceptions from startActivity are not caught here, so they
     * reach the caller.
     */
    private static void openUrl(Activity context, String s) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Own pages are told to use the light look when the dark theme is off
        if (s.indexOf("https://diary-app.example") != -1) {
            String param = !DeviceUtils.isDarkTheme(context) ? "?light" : "";
            s += param;
        }

        intent.setData(Uri.parse(s));
        context.startActivity(intent);


    }


    public static void openFeedbackForm(Activity context) {

        openUrl(context, "https://forms.gle/YOUR_FORM_ID");

    }

    public static void sayHello(Activity context) {
        // The event is logged before the launch attempt, so it is recorded even when no mail app
        // can open the link.
        EventLogger.logEvent(context, "open_say_hello");
        try {
            openUrl(context, "mailto:hello@diary-app.example");
        } catch (Exception e) {
            LOG.logError(e);
        }

    }

    public static void openFeedbackPage(Activity context) {
        EventLogger.logEvent(context, "open_feedback");
        openUrl(context, "https://diary-app.example/feedback");
    }

    /**
     * A null subject becomes empty, giving a link that ends in "subject=". If the launch throws,
     * the error is logged and a dialog shows the contact address instead.
     */
    public static void emailSupport(Activity context, String subj) {
        try {

            String subject = subj != null ? subj : "";
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("mailto:hello@diary-app.example?subject=" + subject));

            context.startActivity(intent);
        } catch (Exception e) {
            LOG.logError(e);

            CustomTextDialog rateConfirm = new CustomTextDialog(context);
            rateConfirm.setMessage("Let us know what's wrong so we can improve things. Reach us at hello@diary-app.example");
            rateConfirm.setPositiveLabel("Close");
            rateConfirm.show();
        }
    }

}
