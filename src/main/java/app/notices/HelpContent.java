/*
 * Builds the fixed in-app help text as one SpannableString. Entries are added to a BulletList in
 * display order, and addEmptyLine calls separate the groups. Each flagged heading has a blank
 * entry before and after it. After build, the keyboard recommendation phrase is made tappable so
 * that tapping it runs SupportUtil.openKeysToGo with the caller's activity.
 */
package app.notices;

import android.app.Activity;
import android.text.SpannableString;

import app.config.AppConfig;
import app.crypto2.BulletList;
import app.crypto2.SpanUtil;
import app.support.SupportUtil;

/**
 * The class holds no state, so buildText can be called repeatedly and returns a newly built string
 * each time.
 */
public class HelpContent {
	/**
	 * activity is used only by the anonymous Runnable attached to the clickable phrase, which is
	 * why it is final.
	 */
	static public SpannableString buildText(final Activity activity){

		BulletList content = new BulletList();

		content.addItemWithFlags("Simple Journal is a private place for you to write in.", 1);

		content.addEmptyLine();

		content.addItem("Data is stored locally on your device. With pro you can enable encrypted sync to Google Drive.");

		content.addEmptyLine();
		// Section headings use flag value 32, and each one has an addEmptyLine call before and
		// after it. Every heading below follows the same pattern.
		content.addItemWithFlags("General usage", 32);
		content.addEmptyLine();
		content.addItemWithFlags("Longtap an entry to edit", 3);
		content.addItemWithFlags("Swipe down to view the application bar and to add images in edit mode", 2);
		content.addItemWithFlags("See sidedrawer to categorize notes into multiple journals. Longtap to drag and sort in the drawer.", 2);

		content.addEmptyLine();
		content.addItemWithFlags("Advanced usage", 32);
		content.addEmptyLine();
		content.addItemWithFlags("Use plaintext #tags in your notes to make searching for them easier", 2);
		content.addItemWithFlags("Longtap an image in editor to open it for editing", 2);
		content.addItemWithFlags("Take a good look at all the settings available to make it your own.", 2);
		content.addItemWithFlags("Simple Journal has a focus on dark themes to avoid destroying your sleep. Tip: change the device keyboard into one that can be themed dark.", 2);
		content.addItemWithFlags("Auth: tap the lock icon to unlock if auth isn't initiated automatically (there's a setting for that)", 2);
		content.addItemWithFlags("Review the lock timeout settings if you think it locks too fast/slow. For example when adding images you are basically leaving this app and using a gallery app to choose the image to add.", 2);
		content.addItemWithFlags("Scramble lock: The core idea is that it allows you to add entries while keeping the app otherwise locked. In case you feel lazy or have smudgy fingertips. Or the sensor is throwing a fit.", 2);
		content.addItemWithFlags("Set colors to your journals (see the menu) to distinguish between them in the 'all journals' aggregate view.", 2);
		// The escape is a surrogate pair: two Java chars that together form one displayed
		// character.
		content.addItemWithFlags("Use your keyboard emojis in journal names and in your notes. They are simple and cool. \uD83D\uDE0E", 2);

		content.addItemWithFlags("Light theme: \"Switch theme\" in main screen menu will toggle between a light and the selected dark theme.", 2);

		content.addEmptyLine();
		content.addItemWithFlags("Shortcuts", 32);
		content.addEmptyLine();
		// The brand phrase is kept as a separate literal because the exact same text is passed to
		// SpanUtil.setClickable at the end. If either copy is edited alone, they no longer match.
		content.addItem("Any bluetooth keyboard should work if you want to use one. "+"Logitech keys-to-go"+" is a good portable & coffee resistant choice.");
		content.addEmptyLine();
		content.addItem("Editor");
		content.addEmptyLine();
		// The tab before the flag argument is only source spacing. These shortcut lines use the
		// same flag value as ordinary list items.
		content.addItemWithFlags("ctrl+s - save",	2);
		content.addItemWithFlags("ctrl+q - save and close entry",	2);
		content.addEmptyLine();
		content.addItem("Main screen");
		content.addEmptyLine();

		content.addItemWithFlags("ctrl+f or f - find",	2);
		content.addItemWithFlags("ctrl+n or n - new entry",	2);
		content.addItemWithFlags("ctrl+d or d or \u00a7 - open drawer",	2);
		content.addItemWithFlags("arrow keys - move around",	2);
		content.addItemWithFlags("s - scramble",	2);

		content.addEmptyLine();
		content.addItemWithFlags("More abstract instructions", 32);
		content.addEmptyLine();
		content.addItem("A few more abstract tips on how to make the most out of your Simple Journal.");
		content.addEmptyLine();
		content.addItem("Disclaimer: Your mileage may vary. These tips are from an app developer, not a practitioner, a guru, or an eastern wise man. If you need real help, seek real help.");
		content.addEmptyLine();
		content.addItemWithFlags("The best way to change the world, or your life, is to change yourself first. Writing and self-reflection are very powerful tools for figuring out the direction to go. Once you know the direction - going there suddenly becomes a lot easier. Consistency and taking small steps one at a time then becomes the key.",	2);
		content.addEmptyLine();
		content.addItemWithFlags("Know what you want to do but can't get started? Try this. Write in your journal one single thing you're going to do. A single baby step in the right direction. Tag it #focus. Then force yourself to work on it for just 5-15 minutes right after.",	2);
		content.addEmptyLine();
		// This item also ends in a surrogate-pair escape. Like the other items, it is one entry
		// with no internal line breaks.
		content.addItemWithFlags("Dealing with strong emotions? Try this. Write \"I feel x and y, and it's perfectly okay that I feel x and y.\" Add reasons why you feel like how you feel if you like, but try not to cast blame. To tame a feeling, give it a name, and accept it for what it is, a feeling. Inspect it, don't react to it, don't cling on to it. Let it be, then let it go. Think, accept, let go. Same applies for thoughts. While it is perfectly okay to feel bad about feeling bad, you are under no obligation to do so. \uD83E\uDD17", 2);
		content.addEmptyLine();
		content.addItemWithFlags("Manage your own #expectations and those of others by being aware of these expectations. Are these expectations worthy, or misguided? Do they serve you well? How do you feel if your expectations are not met or things don't go to plan? Write about it.", 2);
		content.addEmptyLine();
		content.addItemWithFlags("To practice #gratitude or to calm yourself down, try this: Write a list of three good things in life, big or small. Tag with #3gt or #gratitude. Then come up with a list of things you can do to help other people. Tip: When going to sleep, you can also visualize doing this without actually writing anything down.", 2);
		content.addEmptyLine();
		content.addItemWithFlags("In general, try to build good and healthy life #habits. Keeping a journal can be beneficial in this quest. One tip over others: Do a #digidetox. Put away your phone and laptop. Talk to real people, or just sit in silence as difficult as it may be.", 2);

		content.addEmptyLine();
		content.addItemWithFlags("Safety & Security", 32);

		content.addEmptyLine();
		content.addItem("Your entries are stored locally on your device and you are the only one with access to them.");

		content.addEmptyLine();
		content.addItem("If you upgrade and enable drive sync, your entries are synced directly from your device to your Google Drive, encrypted if you so choose.");

		content.addEmptyLine();
		content.addItem("For extra security, make sure you secure your device. These are all very good ideas:");

		content.addEmptyLine();
		content.addItemWithFlags("Full device encryption", 2);
		content.addItemWithFlags("A strong screen lock", 2);
		content.addItemWithFlags("Some way to remotely locate and wipe your device", 2);
		content.addItemWithFlags("Two-factor authentication (2FA) on your Google-account", 2);
		content.addItemWithFlags("Only install apps you trust, or at least try to be aware of the permissions all the random apps you install have access to.", 2);
		content.addItemWithFlags("Keep your device software updated and ditch an old end-of-life device to be recycled. Otherwise you risk it having unpatched & widely known security vulnerabilities.", 2);
		content.addItemWithFlags("Use the privacy & locking features provided in this app.", 2);
		content.addItemWithFlags("Do not forget your passphrase if you set one with drive sync \uD83D\uDE48 In fact, you will forget it. Store it in a password manager.", 2);
		content.addEmptyLine();
		content.addItem("All this said, still apply some consideration to what you write and store on your device, regardless of the apps you use. Consider what happens if you lose your device or it gets stolen and ends up the in the wrong hands.");

		content.addEmptyLine();
		content.addItemWithFlags("Support the effort", 32);
		content.addEmptyLine();
		content.addItem("Tell a friend, or a leave a rating or a review. A good one obviously would help more people find this app. A bad one will do the opposite and will hurt the project.");
		content.addEmptyLine();
		content.addItem("Upgrade if you can. This is the only revenue stream for this app as there are no ads and you are not the product.");
		content.addEmptyLine();
		content.addItem("If you think or feel that a detail is broken, an email is the best way to get it fixed. All feedback and questions are always welcome.");
		content.addEmptyLine();
		content.addItem("Thank you. \uD83D\uDE4F");

		content.addEmptyLine();
		// The contact address comes from AppConfig rather than a literal, so the help text follows
		// the configured value. A trailing space is added after it.
		content.addItem(AppConfig.contactEmail+" ");

		content.addEmptyLine();
		content.addEmptyLine();
		content.addItem("\"Don't lose your zen. Breathe in, breathe out.\"");
		content.addEmptyLine();
		content.addItem("- A friend");

		// Items are joined with a single newline, unlike the double newline ChangelogDialog uses,
		// so the vertical gaps in this text come from the addEmptyLine entries.
		SpannableString result = content.build("\n");


		// Styling is applied after build because it works on the finished SpannableString. The
		// Runnable uses the activity that was passed to buildText.
		SpanUtil.setClickable(result, "Logitech keys-to-go", new Runnable() {
			@Override
			public void run() {
				SupportUtil.openKeysToGo(activity);
			}
		});

		return result;
	}
}
