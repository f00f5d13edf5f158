package fi.albedor.simplejournal.ui.settings;

import app.ui.BaseActivity;

/**
 * The settings screen, opened from the main menu (UIActionsManager.openSettings). Its preference
 * screen belongs to the settings issue; until that lands this activity holds no content of its
 * own.
 */
public class SettingsActivity extends BaseActivity {
}
