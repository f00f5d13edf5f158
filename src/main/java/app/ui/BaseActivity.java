/*
 * Base activity for the app's screens. onCreate installs the custom view factory, takes a database
 * helper reference and settings, and applies the theme, all before super.onCreate; onDestroy
 * releases the helper. Leaving through finish or back, starting another activity, or a
 * configuration change marks AppState to keep authentication, except finish or back from
 * MainActivity itself. onStop reports the stop to AuthUtil. It also keeps the navigation-hidden
 * flag across state saves, reapplies window flags on resume, refuses menu opens within 300 ms, and
 * formats key events as text.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import fi.albedor.simplejournal.ui.main.MainActivity;

import androidx.appcompat.app.AppCompatActivity;
import app.auth.AuthUtil;
import app.config.AppConfig;
import app.crypto2.FadeToast;
import app.db.JournalDbHelper;
import app.settings.AppSettings;
import app.theme2.CustomThemer;
import app.theme2.DeviceUtils;
import authstate.AppState;
import logging.AppLogger;

public class BaseActivity extends AppCompatActivity {
    private JournalDbHelper databaseHelper;
    private AppSettings settings;
    private Toast toast;
    private boolean navigationHidden = false;
    private long lastMenuTime = 0;
    /**
     * getClass returns the runtime subclass, so the tag reads, for example,
     * BaseActivity[MainActivity].
     */
    private AppLogger logger = new AppLogger("BaseActivity["+getClass().getSimpleName()+"]");
    private FadeToast helper;

    /**
     * Called only from onStopCleanup, after AuthUtil.onActivityStopped.
     */
    private void unregisterBus() {
        AuthUtil.getInstance().cancelAuthIfHolder(this);
    }

    /**
     * Each OpenHelperManager.getHelper call adds to ORMLite's reference count, the same way
     * onCreate's call does; releaseHelper in onDestroy undoes one.
     */
    public static JournalDbHelper databaseHelperFrom(Context ctx) {
        return OpenHelperManager.getHelper(ctx, JournalDbHelper.class);
    }

    /**
     * Builds strings such as ctrl+shift+a. Modifiers always come in the order ctrl, shift, alt.
     * Named keys get words and other keys get their character with no meta state, so Shift+A
     * yields shift+a.
     */
    public static String keyEventToString(Context ctx, KeyEvent event) {
        String ret = "";
        int key = event.getKeyCode();
        boolean ctrl = event.isCtrlPressed();
        boolean alt = event.isAltPressed();
        boolean _shift = event.isShiftPressed();
        char c;
        KeyCharacterMap map = event.getKeyCharacterMap();
        int ch = map.get(key, 0);
        // Character.toChars throws for negative or too-large values. The empty string is then
        // returned, even for keys such as enter that would otherwise get a name.
        try {
            c = Character.toChars(ch)[0];
        } catch (Exception ex) {
            return ret;
        }
        String s;
        if (key == KeyEvent.KEYCODE_ENTER || key == KeyEvent.KEYCODE_NUMPAD_ENTER)
            s = "enter";
        else if (key == KeyEvent.KEYCODE_DEL)
            s = "delete";
        else if (key == KeyEvent.KEYCODE_ESCAPE)
            s = "escape";
        else if (key == KeyEvent.KEYCODE_SPACE)
            s = "space";
        else if (key == KeyEvent.KEYCODE_PAGE_DOWN)
            s = "page_down";
        else if (key == KeyEvent.KEYCODE_PAGE_UP)
            s = "page_up";
        else if (key == KeyEvent.KEYCODE_MOVE_HOME)
            s = "home";
        else if (key == KeyEvent.KEYCODE_MOVE_END)
            s = "end";
        else {
            s = ""+c;
        }
        if (ctrl)
            ret += "ctrl+";
        if (_shift)
            ret+="shift+";
        if (alt)
            ret+="alt+";
        ret+=s;
        return ret;
    }

    public void initBoast() {
        helper = FadeToast.create(this);
    }
    /**
     * Compares the exact class, so a subclass of MainActivity would still set keepAuth.
     */
    private void keepAuthOnLeave() {
        logger.logVerbose("keepAuthOnActivityLeft");
        Class clazz = this.getClass();
        if (clazz == MainActivity.class) {
            logger.logVerbose("Leaving MainActivity, do not set keepAuth");
        } else {
            logger.logVerbose("leaving "+clazz+", set keepAuth");
            setKeepAuth();
        }
    }

    private void setKeepAuth() {
        logger.logVerbose("setKeepAuth");
        AppState.getInstance().setKeepAuth();
    }

    /**
     * The intent is only logged; keepAuth is set whatever the target.
     */
    private void setKeepAuthForIntent(Intent i) {
        logger.logVerbose("setKeepAuthStartActivity");
        logger.logVerbose("component: "+i.getComponent());
        setKeepAuth();
    }

    /**
     * lastMenuTime is set in onPrepareOptionsMenu, and this check does not update it.
     * elapsedRealtime counts from boot and ignores wall-clock changes. Example: prepared at 10000
     * ms and asked at 10250 ms gives 250 < 300, so false.
     */
    public boolean canOpenMenu() {
        long timeNow = SystemClock.elapsedRealtime();
        if (timeNow-lastMenuTime < 300) {
            String str = "Menu was opened less than " + 300 + "ms ago, prevent double tap";
            // sometimes a double-tap is detected, protect against it
            return false;
        }
        return true;
    }

    /**
     * The textColorSecondary color is applied with SRC_IN, which keeps each icon's alpha shape and
     * replaces its colors. Items without an icon are skipped.
     */
    public void colorMenuIcons(Menu menu) {
        logger.logVerbose("colorMenuIcons");
        for (int i = 0; i < menu.size(); i++) {
            MenuItem menuItem = menu.getItem(i);
            Drawable menuIcon = menuItem.getIcon();
            if (menuIcon != null) {
                Resources.Theme theme = getTheme();
                TypedValue taColorSecondary = new TypedValue();
                theme.resolveAttribute(android.R.attr.textColorSecondary, taColorSecondary, true);
                int colorPrimary = taColorSecondary.data;
                int color = colorPrimary;

                menuIcon.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
                menuItem.setIcon(menuIcon);
            }
        }
    }

    public JournalDbHelper getDatabaseHelper () {
        return this.databaseHelper;
    }

    public AppSettings getSettings() {
        return this.settings;
    }

    public String keyEventToString(KeyEvent keyEvent) {
        return keyEventToString(this, keyEvent);
    }

    /**
     * The flag set here is saved in onSaveInstanceState and read back in onRestoreInstanceState,
     * so hidden navigation survives recreation.
     */
    protected void hideNavigation() {
        navigationHidden = true;
        this.getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    protected void superOnBackPressed() {
        super.onBackPressed();
    }

    /**
     * Cancelling the previous toast shows the newest message at once instead of queuing it behind
     * the old one.
     */
    public void showToast(String msg) {
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
        toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
        toast.show();
    }

    @Override
    public void finish() {
        logger.logVerbose("finish()");
        keepAuthOnLeave();
        super.finish();
    }

    @Override
    public void onBackPressed() {
        logger.logVerbose("onBackPressed");
        keepAuthOnLeave();
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        logger.logVerbose("onConfigurationChanged "+newConfig);
        // This callback only arrives for configuration changes the activity handles itself, and
        // keepAuth is set for any of them.
        setKeepAuth();
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        logger.logVerbose("onCreate "+savedInstanceState);


        // AppCompat's onCreate installs its own inflater factory only if none is set yet.
        // Installing first lets CustomThemer's factory be the one used.
        CustomThemer.installFactory(getLayoutInflater());

        logger.logVerbose("getHelper");
        // Paired with releaseHelper in onDestroy; both go through OpenHelperManager's count.
        databaseHelper = OpenHelperManager.getHelper(this, JournalDbHelper.class);
        settings = new AppSettings(this);
        logger.logVerbose("applyTheme");
        // Runs before super.onCreate and before any content view exists.
        DeviceUtils.applyTheme(this);

        logger.logVerbose("super.onCreate");
        super.onCreate(savedInstanceState);
        logger.logVerbose("onCreate done");
    }

    @Override
    protected void onDestroy() {
        logger.logVerbose("onDestroy");
        OpenHelperManager.releaseHelper();
        super.onDestroy();
        logger.logVerbose("onDestroy done");
    }

    @Override
    protected void onPause() {
        logger.logVerbose("onPause");
        super.onPause();
        logger.logVerbose("onPause done");
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        logger.logVerbose("onPostCreate");
        super.onPostCreate(savedInstanceState);
        logger.logVerbose("onPostCreate initBoast");
        // Runs after super.onPostCreate, once the subclass's onCreate has finished.
        this.initBoast();
        logger.logVerbose("onPostCreate done");
    }

    @Override
    protected void onPostResume() {
        logger.logVerbose("onPostResume");
        super.onPostResume();
        logger.logVerbose("onPostResume done");
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Records when the menu was last prepared, for canOpenMenu.
        lastMenuTime = SystemClock.elapsedRealtime();
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        logger.logVerbose("onRestoreInstanceState");
        super.onRestoreInstanceState(savedInstanceState);
        // The key must match the one written in onSaveInstanceState; false is used when the key is
        // absent.
        if (savedInstanceState.getBoolean("navigation_hidden", false)) {
            this.hideNavigation();
        }
        logger.logVerbose("onRestoreInstanceState done");
    }

    @Override
    protected void onResume() {
        logger.logVerbose("onResume");
        // Applied on every resume, before super.onResume; WindowHelper only adds flags.
        WindowHelper.applyImmersiveFlags(this.getWindow(), this.getSettings());
        logger.logVerbose("super.onResume");
        super.onResume();
        logger.logVerbose("onResume done");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        logger.logVerbose("onSaveInstanceState");
        outState.putBoolean("navigation_hidden", navigationHidden);
        super.onSaveInstanceState(outState);
        logger.logVerbose("onSaveInstanceState done");
    }

    @Override
    protected void onStart() {
        logger.logVerbose("onStart");

        super.onStart();
        logger.logVerbose("onStart done");
    }

    private void onStopCleanup() {
        if (AppConfig.debugMode) {
        }
        // onActivityStopped is called before the holder check in unregisterBus, and both run
        // before super.onStop.
        AuthUtil.getInstance().onActivityStopped(this);
        unregisterBus();
    }

    @Override
    protected void onStop() {
        logger.logVerbose("onStop");
        onStopCleanup();
        super.onStop();
        logger.logVerbose("onStop done");
    }


    @Override
    public void recreate() {
        logger.logVerbose("recreate");
        super.recreate();
        logger.logVerbose("recreate done");
    }

    @Override
    public void startActivity(Intent intent) {
        logger.logVerbose("startActivity "+intent);
        try {
            // keepAuth is set before the launch, so it stays set even when the launch fails. Any
            // exception, such as no activity matching the intent, is logged and shown as a short
            // toast instead of reaching the caller. Only this single-argument overload passes
            // through here.
            setKeepAuthForIntent(intent);
            super.startActivity(intent);
        } catch (Exception ex) {
            logger.logError(ex);
            Toast.makeText(this, ex.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
}
