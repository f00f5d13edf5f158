/*
 * Shows a non-cancelable "Changes" dialog with notes for users upgrading from an older
 * acknowledged level. show() reads the stored acknowledged level and the terms state from
 * AppSettings and gets the notes that apply from buildChangelog. It stores the new level only when
 * the user taps OK, so a dialog that is never confirmed comes back on the next show() call.
 */
package app.notices;

import fi.albedor.simplejournal.ui.main.MainActivity;

import app.crypto2.BulletList;
import app.billing.ProStatusManager;
import logging.AppLogger;
import app.settings.AppSettings;
import app.settings.CustomTextDialog;

public class ChangelogDialog {
	private final MainActivity activity;
	private final AppSettings settings;
	private AppLogger logger = new AppLogger(this);
	private CustomTextDialog dialog;

	public ChangelogDialog(MainActivity activity){
		this.activity = activity;
		this.settings = new AppSettings(activity);
	}

	/**
	 * Notes are added only when the stored level is below 133. For example, ackLevel 120 gives one
	 * note, or two without pro access, while 150 gives an empty list. currentLevel is not read
	 * here.
	 */
	private BulletList buildChangelog(Integer ackLevel, int currentLevel){

		boolean hasPro = ProStatusManager.getInstance().hasProAccess();
		logger.logVerbose("hasPro "+hasPro);

		BulletList changelog = new BulletList();


		if(ackLevel < 133){
			changelog.addItemWithFlags("Some default settings have changed if you never touched them, including save on back button. Please review settings to avoid surprises!", 2);

			if(!hasPro) changelog.addItemWithFlags("Due to reports from people about losing their data due to no backups - there is now unfortunately a nag about the necessity of backing up your data. Backups are invaluable when you lose or break your device, change devices, accidentally uninstall, your device throws a fit or is stolen, or anything comparable happens.\n\nAnd yes, it tries to sell you the automatic solution to that problem now that one is available. Consider it, and remember that there are no third party ads or trackers to make money off of you. This project needs your help as it is not a product where you are the product.", 2);
		}

		return changelog;
	}


	public void show(){
		// Changing this value shows the dialog again to every user whose stored level differs from
		// it.
		int currentLevel = 184;

		String oldTerms = settings.getTermsAgreed();
		int ackLevel = settings.getChangesAckVersion();

		//don't show changelog for new installations
		if(oldTerms == null){
			// Saving the current level means a later show() call, once terms are agreed, stops at
			// the equality check instead of listing old notes.
			settings.setChangesAckVersion(currentLevel);
			return;
		}

		if(currentLevel == ackLevel) {
			return;
		}

		BulletList changelog = buildChangelog(ackLevel, currentLevel);
		// An empty list returns without saving the level, so the check runs again on every show()
		// call.
		if(changelog.size() == 0) return;

		CustomTextDialog dialog = new CustomTextDialog(activity);
		dialog.setTitle("Changes");
		dialog.setMessage(changelog.build("\n\n"));

		dialog.setCancelable(false);
		dialog.setPositiveLabel("OK");
		dialog.setPositiveAction(new Runnable() {
			@Override
			public void run() {
				settings.setChangesAckVersion(currentLevel);
			}
		});

		dialog.show();

		this.dialog = dialog;
	}

	public boolean isShowing(){
		// This stays false until show() actually displays a dialog, because the early returns
		// leave the field null.
		return dialog != null && dialog.isShowing();
	}
}
