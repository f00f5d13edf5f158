/*
 * Lets the user set up an export/import key from a hex string that is either typed or generated
 * from random bytes. Saving stores the key in the Android keystore under "exportKey" and also
 * saves an EncryptionKeyInfo under "export-key" in DriveBackupStore. The key counts as configured
 * only when both exist. showDialog builds the dialog and wires its buttons, and updateViews
 * switches the layout between the configured and unconfigured states.
 */
package app.keystore;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.security.keystore.KeyInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import fi.albedor.simplejournal.R;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import app.crypto2.ErrorHandler;
import app.crypto2.HexUtils;
import app.theme2.ThemedDialogBuilder;

public class ExportKeyDialog {
	/**
	 * These fields are package-visible so ExportKeyClickListener and ClearKeyRunnable can reach
	 * them.
	 */
	final Context context;
	final ErrorHandler notifier;
	final KeyStoreWrapper keyStore;

	public ExportKeyDialog(Context context) {
		this.context = context;
		keyStore = new KeyStoreWrapper("exportKey");
		notifier = new ErrorHandler(context);
	}

	private void storeExportedKey(byte[] keyData)
			throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
			KeyStoreException, NoSuchAlgorithmException, CertificateException,
			InvalidParameterSpecException, BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException {
		// The raw bytes become an AES key, which is imported into the keystore. The key and its
		// bytes are then handed to the EncryptionKeyInfo before the Drive entry is saved and
		// committed.
		SecretKeySpec key = new SecretKeySpec(keyData, "AES");
		keyStore.storeKey(key);
		DriveBackupStore driveStore = new DriveBackupStore(context);
		final EncryptionKeyInfo keyInfo = new EncryptionKeyInfo();
		keyInfo.setKeyMaterial(keyData, key);
		driveStore.save("export-key", keyInfo);
		driveStore.commit();
	}

	public SecretKey getMasterKey() {
		return keyStore.getKey();
	}


	public SecretKey loadExportKey()
			throws InvalidAlgorithmParameterException, InvalidKeyException,
			NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException {
		// The keystore entry serves as the key that unlocks the Drive entry. A null result from
		// loadKeyInfo would throw at unlock, so this relies on isKeyConfigured having returned
		// true.
		final SecretKey masterKey = getMasterKey();
		final DriveBackupStore driveStore = new DriveBackupStore(context);
		final EncryptionKeyInfo keyInfo = driveStore.loadKeyInfo("export-key");
		keyInfo.unlock(masterKey);
		return keyInfo.getKey();
	}

	public boolean isKeyConfigured() {
		boolean masterKeyPresent = keyStore.hasKey();
		final DriveBackupStore driveStore = new DriveBackupStore(context);
		final EncryptionKeyInfo keyInfo = driveStore.loadKeyInfo("export-key");
		boolean keyringKeyPresent = keyInfo != null;
		return masterKeyPresent && keyringKeyPresent;
	}

	public boolean isSecureHardware() {
		// Any failure, including the exception getKeyInfo throws when no key exists, counts as not
		// secure hardware.
		try {
			KeyInfo keyInfo = keyStore.getKeyInfo();
			if (keyInfo.isInsideSecureHardware()) {
				return true;
			}
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Set by showDialog and read by updateViews and the button handlers. It stays null until the
	 * first dialog is shown, so updateViews skips the button changes before then.
	 */
	private AlertDialog dialog;

	public void showDialog(final Runnable okCallback) {
		AlertDialog.Builder builder = new ThemedDialogBuilder(context);
		builder.setTitle("Key for export/import");
		View exportKeyView = LayoutInflater.from(context).inflate(
				R.layout.dialog_export_key, null
		);
		builder.setView(exportKeyView);


		final View view = exportKeyView;
		final View layout = view.findViewById(R.id.export_key_layout);
		final EditText input = view.findViewById(R.id.export_key_input);
		final TextView text = view.findViewById(R.id.export_key_textview);
		input.setText("");
		final Button generateButton = view.findViewById(R.id.export_key_button_generate);
		final Button clearButton = view.findViewById(R.id.export_key_button_clear);
		final Button onSaveButton = view.findViewById(R.id.export_key_button_save);
		// This call runs before this dialog is shown, so it can only set the content views. The
		// call at the end of the method also updates this dialog's buttons.
		updateViews(view, true);


		final Runnable saveAction = new Runnable() {
			@Override
			public void run() {
				String keyString = input.getText().toString();
				try {
					// Any parse or store failure lands in the catch and is reported with a hint to
					// check the format, and the dialog stays open.
					byte[] keyBytes = HexUtils.fromHex(keyString);
					String hex = HexUtils.toHex(keyBytes);
					boolean inputCheckMatches = hex.equals(keyString);
					storeExportedKey(keyBytes);
					notifier.toast("Saved");
					dialog.dismiss();
				} catch (Exception e) {
					notifier.reportThrowable(new Exception("Save failed. Check the format or use generate new key.", e));
				}
			}
		};

		AlertDialog.OnClickListener noop = new AlertDialog.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		};

		// Both builder listeners do nothing. The positive one is replaced after show, and the
		// negative one only lets the dialog dismiss.
		builder.setPositiveButton("Close", noop);
		builder.setNegativeButton("Cancel", noop);
		builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Runs on every dismissal, whether it comes from Save, Close or Cancel.
				if (okCallback != null) {
					okCallback.run();
				}
			}
		});
		dialog = builder.show();
		// Setting the listener on the shown button replaces the default dismiss-on-click. Save
		// with empty input, or a failed save, therefore leaves the dialog open. Once a key is
		// configured, the button acts as Close.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!isKeyConfigured()) {
							if (!input.getText().toString().equals("")) {
								saveAction.run();
							}
						} else {
							dialog.dismiss();
						}
					}
				}
		);
		generateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new Runnable() {
					@Override
					public void run() {
						// 32 random bytes give a 256-bit key, which only fills the input until it
						// is saved.
						byte[] key = KeyDerivation.randomBytes(32);
						String keyString = HexUtils.toHex(key);
						input.setText(keyString);
					}
				}.run();
			}
		});
		onSaveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		clearButton.setOnClickListener(new ExportKeyClickListener(this, input, view));
		updateViews(view, false);
	}


	/**
	 * Shows the status text and clear button when a key is configured, and otherwise the key
	 * input, generate button and hint. The save button is always hidden.
	 */
	public void updateViews(View view, boolean disableDialogEvents) {
		final View view2 = view;
		final View layout = view2.findViewById(R.id.export_key_layout);
		final EditText input = view2.findViewById(R.id.export_key_input);
		final TextView text = view2.findViewById(R.id.export_key_textview);
		final TextView hintText = view2.findViewById(R.id.export_key_hint_text);
		final Button generateButton = view2.findViewById(R.id.export_key_button_generate);
		final Button clearButton = view2.findViewById(R.id.export_key_button_clear);
		final Button onSaveButton = view2.findViewById(R.id.export_key_button_save);

		boolean configured = isKeyConfigured();
		String keyText;
		if (configured) {
			boolean secure = isSecureHardware();
			keyText = "key set" + (secure ? " (secure)" : "");
		} else {
			keyText = "no key";
		}
		text.setText(keyText);

		text.setVisibility(configured ? View.VISIBLE : View.GONE);
		clearButton.setVisibility(configured ? View.VISIBLE : View.GONE);
		layout.setVisibility(configured ? View.GONE : View.VISIBLE);
		generateButton.setVisibility(configured ? View.GONE : View.VISIBLE);
		onSaveButton.setVisibility(View.GONE);
		hintText.setVisibility(configured ? View.GONE : View.VISIBLE);

		// update contents of the dialog
		if (dialog != null) {
			// The positive button reads "Close" when configured and "Save" otherwise. Cancel is
			// hidden when there is nothing to save.
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).setText(configured ? "Close" : "Save");
			dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setVisibility(configured ? View.GONE : View.VISIBLE);
		}
	}

}
