/*
 * Shows the welcome and terms notice until the user acknowledges the current terms version. show()
 * compares the stored read level with the static termsVersion and also checks that terms were
 * agreed. If either check fails, show() builds the text with buildMessage, adds legal links, and
 * displays a non-cancelable dialog. That dialog's OK action stores the level, accepts the terms
 * and dismisses the dialog.
 */
package app.notices;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.SpannableString;
import android.widget.Button;

import app.theme2.CustomThemer;
import app.theme2.DeviceUtils;

import app.billing.ProStatusManager;
import app.config.AppConfig;
import app.crypto2.BulletList;
import app.crypto2.SpanUtil;
import app.legal.LegalLinks;
import logging.AppLogger;
import app.remoteconfig.RemoteConfig;
import app.settings.AppSettings;
import app.settings.CustomTextDialog;

public class TermsDialog {


	//version number of used in the latest state
	private static int termsVersion = 3;
	private static AppLogger logger = new AppLogger("ImportantNotification");
	private CustomTextDialog dialog;
	private Activity activity;




	public TermsDialog(Activity activity){
		this.activity = activity;
	}

	public void show(){

		final AppSettings settings = new AppSettings(activity);
		int readVersion = settings.getStateImportantReadLevel();
		String oldTerms = settings.getTermsAgreed();


		// Both conditions must hold. A stored level of 3 with no agreed terms still shows the
		// dialog. Agreed terms with a stored level of 2 also show it, because 2 is below
		// termsVersion 3.
		boolean agree = readVersion >= termsVersion && oldTerms != null;

		final boolean showAccessCodeAgreement = !agree;

		if(agree){
			logger.logVerbose("Terms agreed, show " + showAccessCodeAgreement);
		}else {

			SpannableString content = buildMessage();
			LegalLinks.addLinks(activity, content);

			final CustomTextDialog dialog = new CustomTextDialog(activity);
			dialog.setMessage(content);

			dialog.setCancelable(false);
			// Because the dialog is non-cancelable, the positive action is the path this code
			// gives for closing it and recording acceptance.
			dialog.setPositiveLabel("GOT IT");
			dialog.setPositiveAction(new Runnable() {
				@Override
				public void run() {
					if (true || !showAccessCodeAgreement) {
						settings.setStateImportantReadLevel(termsVersion);
						settings.acceptTerms();
					}
					// The dialog is dismissed explicitly here because back or outside taps cannot
					// close it.
					dialog.getDialog().dismiss();

					boolean pro = ProStatusManager.getInstance().hasProAccess();

				}
			});
			dialog.show();
			this.dialog = dialog;
			// The button colour is set after dialog.show(), once the positive button can be looked
			// up on the displayed dialog. It uses CustomThemer's accent colour, and only when a
			// dark theme is active.
			if (DeviceUtils.isDarkTheme(activity)) {
				Button button = dialog.getDialog().getButton(DialogInterface.BUTTON_POSITIVE);
				button.setTextColor(CustomThemer.accentColor());
			}
		}
	}

	/**
	 * Builds the welcome text. In debugMode, a longer set of notes that includes the contact
	 * address replaces the three short tips.
	 */
	public SpannableString buildMessage(){

		BulletList content = new BulletList();

		boolean storeVisible = RemoteConfig.isStoreVisible();
		content.addEmptyLine();
		content.addEmptyLine();
		content.addItemWithFlags("Welcome", 32);
		content.addEmptyLine();

		if(AppConfig.debugMode){
			content.addItemWithFlags("Longtap to edit & swipe down if toolbar not visible", 2);
			content.addItemWithFlags("Data stored locally on device. You NEED to do backups using the export functionality in settings.", 2);
			content.addItemWithFlags("Look into our other product, Simple Journal, if you need something that has an optional backup & sync feature.", 2);

			content.addItemWithFlags("This edition has no internet permission and thus no error or crash reporting. If you notice anything behaving badly \u2764\ufe0fPLEASE\u2764\ufe0f drop an email at " + AppConfig.contactEmail + " because otherwise we will not know about it and can't fix it.", 2);
		} else {
			content.addItemWithFlags("Longtap to edit", 2);
			content.addItemWithFlags("Swipe down if toolbar not visible", 2);
			content.addItemWithFlags("Data stored locally on device by default. Export or upgrade to backup.", 2);
		}

		content.addEmptyLine();
		// The last item ends with "Terms and Conditions" followed by a space. show() passes the
		// built text to LegalLinks.addLinks.
		content.addItemWithFlags("By continuing to use this app, you agree to\n"+"Terms and Conditions"+" ", 512);

		SpannableString result = content.build("\n");



		String[] emphasize = new String[]{
				"Optional pro upgrade",
				"Support"
		};
		// The same flags value is applied to each phrase in emphasize, on the text after it has
		// been built.
		int flags = 65;
		for(String phrase : emphasize) {
			SpanUtil.applyStyle(result, phrase, flags);
		}

		return result;
	}


	/**
	 * Returns false before show() has run, and also when terms were already agreed, because no
	 * dialog is created in that branch.
	 */
	public boolean isShowing(){
		return dialog != null && dialog.isShowing();
	}
}
