package fi.albedor.simplejournal.ui.settings;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import fi.albedor.simplejournal.R;
import fi.albedor.simplejournal.importexport.ImportExportHelper;

import app.auth.AuthUtil;
import app.auth.PasswordHasher;
import app.billing.ProStatusManager;
import app.crypto2.ViewUtil;
import app.drivesync.DriveEncryptionDialogs;
import app.keystore.ExportKeyDialog;
import app.legal.LegalLinks;
import app.notices.HelpContent;
import app.settings.AppSettings;
import app.settings.CustomTextDialog;
import app.signin.GoogleSignInHelper;
import app.support.SupportUtil;
import app.theme2.CustomThemer;
import app.theme2.ThemeEditorDialog;
import app.theme3.DarkColorScheme;
import app.theme3.LightColorScheme;
import app.ui.BaseActivity;

/**
 * The settings screen, opened from the main menu (UIActionsManager.openSettings). The preferences
 * (res/xml/preferences.xml) are stored by the framework in the default SharedPreferences under
 * AppSettings' keys, which is where AppSettings reads them. The entries without a key of
 * AppSettings open the dialogs and pages that only this screen reaches.
 */
public class SettingsActivity extends BaseActivity {

    private CustomThemer themer;
    private GoogleSignInHelper signInHelper;
    private ImportExportHelper importExportHelper;
    private SettingsFragment fragment;

    /**
     * The framework preference list; its ListView takes the colour scheme once it exists.
     */
    public static class SettingsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);
        }

        /**
         * Runs after the activity's onCreate, also when the fragment is restored inside it.
         */
        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            ((SettingsActivity) getActivity()).bindPreferences(this);
            ((SettingsActivity) getActivity()).themeList((ListView) getView().findViewById(android.R.id.list));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!getSettings().isSecurityAllowScreenshotsSettings()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
        setContentView(R.layout.activity_settings);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_settings);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.settings_title);
        themer = new CustomThemer(this);
        themer.themeToolbar(toolbar);

        signInHelper = new GoogleSignInHelper(this);
        // Registers itself on this activity's lifecycle; onActivityResult hands it the import
        // picker's result.
        importExportHelper = new ImportExportHelper(this);

        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(R.id.settings_frame, new SettingsFragment()).commit();
        }
    }

    /**
     * Like the store, this screen asks for the lock after the grace period for other screens, as
     * the lock itself is turned off here.
     */
    @Override
    public void onStart() {
        super.onStart();
        AuthUtil.getInstance().setGraceSeconds(getSettings().getAuthGracePeriodOther());
        AuthUtil.getInstance().setReturnToMain(getSettings().isAuthReturnToMain());
        AuthUtil.getInstance().requireAuth(this, true);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 273 is the Google sign-in, 275 the import file picker; each ignores the other codes.
        signInHelper.onActivityResult(requestCode, resultCode, data);
        importExportHelper.onActivityResult(requestCode, resultCode, data);
        AuthUtil.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    void themeList(final ListView listView) {
        themer.themeSettings(listView);
        // Switch rows are created and recycled as the list lays out, so they are tinted after
        // each layout.
        listView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                for (View v : ViewUtil.getAllChildViews(listView)) {
                    if (v instanceof Switch) {
                        themer.tintSwitch((Switch) v);
                    }
                }
            }
        });
    }

    void bindPreferences(SettingsFragment f) {
        fragment = f;
        Preference.OnPreferenceClickListener clicks = new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                return onEntryClick(preference.getKey());
            }
        };
        for (String key : new String[]{"settings_custom_theme", "settings_import", "settings_export_key",
                "settings_google_account", "settings_drive_encryption", "settings_magic_code", "settings_help",
                "settings_learn", "settings_feedback", "settings_terms", "settings_privacy"}) {
            f.findPreference(key).setOnPreferenceClickListener(clicks);
        }
        f.findPreference("settings_disclaimer").setSummary(LegalLinks.getDisclaimer());

        Preference.OnPreferenceChangeListener changes = new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                return onSettingChange(preference.getKey(), newValue);
            }
        };
        bindChanges(f.getPreferenceScreen(), changes);
        updateAccountSummary();
    }

    private void bindChanges(PreferenceGroup group, Preference.OnPreferenceChangeListener changes) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference p = group.getPreference(i);
            if (p instanceof PreferenceGroup) {
                bindChanges((PreferenceGroup) p, changes);
            } else if (p.isPersistent()) {
                p.setOnPreferenceChangeListener(changes);
            }
        }
    }

    private boolean onEntryClick(String key) {
        switch (key) {
            case "settings_custom_theme":
                editCustomTheme();
                return true;
            case "settings_import":
                importExportHelper.importFile();
                return true;
            case "settings_export_key":
                new ExportKeyDialog(this).showDialog(null);
                return true;
            case "settings_google_account":
                toggleSignIn();
                return true;
            case "settings_drive_encryption":
                new DriveEncryptionDialogs(this).showManageDialog();
                return true;
            case "settings_magic_code":
                new MagicCodeHandler(this, new Runnable() {
                    @Override
                    public void run() {
                        updateAccountSummary();
                    }
                }).showMagicCodeDialog();
                return true;
            case "settings_help":
                CustomTextDialog help = new CustomTextDialog(this);
                help.setTitle(getString(R.string.settings_help));
                help.setMessage(HelpContent.buildText(this));
                help.setPositiveLabel("Close");
                help.show();
                return true;
            case "settings_learn":
                SupportUtil.openLearnPage(this);
                return true;
            case "settings_feedback":
                SupportUtil.openFeedbackForm(this);
                return true;
            case "settings_terms":
                LegalLinks.showTerms(this);
                return true;
            case "settings_privacy":
                LegalLinks.showPrivacyPolicy(this);
                return true;
        }
        return false;
    }

    /**
     * Returns whether the new value is stored.
     */
    private boolean onSettingChange(String key, Object newValue) {
        switch (key) {
            case "auth_backup_password":
                // Only the hash is kept; PasswordHasher clears the plain-text key.
                String password = (String) newValue;
                new PasswordHasher(this).setPassword(password);
                showToast(getString(password == null || password.isEmpty()
                        ? R.string.settings_auth_password_removed : R.string.settings_auth_password_set));
                return false;
            case "dark_theme":
            case "light_theme":
                // Applying a custom scheme is a pro feature; unpaid, the store is opened instead.
                if ("custom".equals(newValue) && !ProStatusManager.getInstance().requirePro(this)) {
                    ProStatusManager.openStore(this);
                    return false;
                }
                recreateAfterChange();
                break;
            case "dark_theme_enabled":
            case "thick_divider":
                recreateAfterChange();
                break;
            case "thumbnail_size":
            case "auth_grace_period":
            case "auth_grace_period_edit":
            case "auth_grace_period_other":
            case "scramble_image_grid_size":
            case "dev_loader_delay":
            case "dev_loader_watchdog_override":
                try {
                    Float.parseFloat((String) newValue);
                } catch (NumberFormatException e) {
                    showToast(getString(R.string.settings_not_a_number));
                    return false;
                }
                break;
        }
        // The entry list reloads fully on return, so it shows the changed setting.
        getSettings().setStateRequestReload(true);
        return true;
    }

    /**
     * The theme is chosen when an activity is created, so this screen is made again once the new
     * value is stored.
     */
    private void recreateAfterChange() {
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                recreate();
            }
        });
    }

    /**
     * Edits the custom scheme of the theme in use (dark or light), starting from the stored one
     * or else from the built-in scheme; each change is stored at once.
     */
    private void editCustomTheme() {
        final AppSettings settings = getSettings();
        final boolean dark = settings.isDarkThemeEnabled();
        String json = dark ? settings.getCustomThemeDark() : settings.getCustomThemeLight();
        if (json == null) {
            json = (dark ? new DarkColorScheme() : new LightColorScheme()).createPalette().toJson();
        }
        final ThemeEditorDialog editor = new ThemeEditorDialog(this);
        editor.loadThemeJson(json);
        editor.setChangeListener(new Runnable() {
            @Override
            public void run() {
                if (dark) {
                    settings.setCustomThemeDark(editor.getThemeJson());
                } else {
                    settings.setCustomThemeLight(editor.getThemeJson());
                }
            }
        });
        editor.showDialog();
    }

    private void toggleSignIn() {
        Runnable update = new Runnable() {
            @Override
            public void run() {
                updateAccountSummary();
            }
        };
        if (signInHelper.getLastSignedInAccount() != null) {
            signInHelper.signOut(update, false);
        } else {
            signInHelper.startSignIn(update, update);
        }
    }

    private void updateAccountSummary() {
        if (fragment == null) return;
        GoogleSignInAccount account = signInHelper.getLastSignedInAccount();
        fragment.findPreference("settings_google_account").setSummary(account != null
                ? getString(R.string.settings_google_signed_in, account.getEmail())
                : getString(R.string.settings_google_signed_out));
    }
}
