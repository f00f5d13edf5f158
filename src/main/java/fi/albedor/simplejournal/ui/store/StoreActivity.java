/*
 * Shows the pro upgrade screen. onStart sets up authentication and blocks screen capture. onCreate
 * sets up the toolbar, the themer and a ProStatusManager observer, and onResume asks for the
 * billing connection before rebuilding the screen through updateUI. updateUI reads pro access once
 * and passes it to the layout, button, text and menu updates, which switch between a thank-you
 * view and a purchase view. The Buy button starts a one-off purchase unless pro access is already
 * present, and the menu opens help, rating and info pages. onCreate must run before onResume and
 * onCreateOptionsMenu, since both use fields it assigns.
 */
package fi.albedor.simplejournal.ui.store;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Layout;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import fi.albedor.simplejournal.R;
import app.auth.AuthUtil;
import app.billing.ProStatusManager;
import app.config.AppConfig;
import app.crypto2.BulletList;
import app.crypto2.ErrorHandler;
import app.crypto2.RateUtil;
import app.crypto2.SpanUtil;
import app.drivesync.DriveSyncUtils;
import app.experiment.ExperimentSelector;
import app.legal.LegalLinks;
import app.log.EventLogger;
import app.settings.CustomTextDialog;
import app.support.SupportUtil;
import app.theme2.CustomThemer;
import app.ui.BaseActivity;
import logging.AppLogger;

import java.util.Observable;
import java.util.Observer;

/**
 * This is the store screen. updateUI rebuilds it on every resume and on every ProStatusManager
 * notification, so each update method must be safe to repeat.
 */
public class StoreActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Tagged with this activity; it takes verbose traces and errors that are logged rather than
     * thrown.
     */
    private AppLogger log = new AppLogger(this);

    /**
     * Themes the toolbar, buttons and menu icons; it is created in initPresenter from onCreate and
     * used later by onCreateOptionsMenu and onResume.
     */
    private CustomThemer toolbarPresenter;
    private Menu optionsMenu;
    /**
     * Holds the ProStatusManager singleton, assigned in onCreate, so updateUI and onClick must not
     * run before onCreate.
     */
    private ProStatusManager purchases;
    /**
     * Kept in a field so onDestroy removes the same instance that onCreate added; otherwise the
     * singleton would keep calling into, and holding on to, this activity.
     */
    private Observer proStatusObserver;
    /**
     * Created on first use by getBillingClient and then reused; it supplies the optional opening
     * text for non-pro users.
     */
    private ExperimentSelector billingClient;

    private int firstFlag = 0;
    private int secondFlag = 1;

    private int pendingIndex = -1;
    private int counter = 0;

     /**
      * Runs on every start, so authentication is required each time the screen comes back to the
      * foreground, using the grace period and return-to-main settings read just before.
      */
     @Override
    public void onStart() {
        super.onStart();
        disableScreenCapture();
        AuthUtil.getInstance().setGraceSeconds(getSettings().getAuthGracePeriodOther());
        AuthUtil.getInstance().setReturnToMain(getSettings().isAuthReturnToMain());
        AuthUtil.getInstance().requireAuth(this, true);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Needs setContentView to have run, since findToolbar looks the toolbar up in the inflated
     * layout.
     */
    private void initPresenter() {
        toolbarPresenter = new CustomThemer(this);
        Toolbar toolbar = findToolbar();
        toolbarPresenter.themeToolbar(toolbar);
        toolbarPresenter.themeStore();
    }

    private void setButtonState(Button button, boolean value) {
        toolbarPresenter.themeButton(button);
    }

    /**
     * Builds a check-marked feature list, one item per line, then bolds each phrase from
     * highlights wherever SpanUtil finds it in the built text.
     */
    private SpannableString buildFeaturesText(boolean owned) {

        // white heavy check mark
        String bullet = "\u2714 ";

        BulletList list = new BulletList();

        list.addItemWithFlags(bullet + "Sync to Google Drive", 0);

        list.addItemWithFlags(bullet + "Printable html in exports", 0);

        list.addItemWithFlags(bullet + "Custom color themes", 0);

        SpannableString buff = list.build("\n");
        String highlights[] = {
                "Drive sync:",
        };

        for(String piece : highlights) {
            SpanUtil.applyStyleToRange(buff, SpanUtil.findRange(buff, piece), Typeface.BOLD);
        }

        return buff;
    }

    /**
     * Creates the selector on the first call and returns the same instance afterwards, so the
     * result is never null.
     */
    private ExperimentSelector getBillingClient() {
        if(billingClient == null) {
            billingClient = new ExperimentSelector(this);
        }

        return billingClient;
    }

    /**
     * Looked up on each call; it returns a valid toolbar only after setContentView in onCreate.
     */
    private Toolbar findToolbar() {
        return (Toolbar) findViewById(R.id.toolbar_store);
    }

    /**
     * Shows troubleshooting tips for purchases that are not recognized, as bullets separated by
     * blank lines, with the app name taken from AppConfig.
     */
    private void showAlreadyPurchasedDialog() {
        CustomTextDialog dialog = new CustomTextDialog(this);
        dialog.setTitle("Already purchased?");

        BulletList list = new BulletList();
        list.addItemWithFlags("The purchase is valid on all your Android devices as long as you've installed the app with the same account you've purchased with.", 2);
        list.addItemWithFlags("Often the problem is related to having multiple Google accounts on the device. Make sure you've installed the app with the correct one.", 2);
        String appName = AppConfig.appName;
        list.addItemWithFlags("If you've already purchased, check your purchase history at the Play Store app, clear the Play Store app's data & cache, and then force stop and restart " + appName + ". " +
                "Be careful not to clear " + appName +  "'s data to avoid losing data.", 2);
        list.addItemWithFlags("If you can't get your upgrade to work, do contact us: contact@app.example ", 2);

        dialog.setMessage(list.build("\n\n"));
        dialog.setPositiveLabel("Close");
        dialog.show();
    }

    /**
     * Reached only from the features menu item, which updateMenuVisibilities keeps hidden.
     */
    private void showFeaturesDialog() {
        CustomTextDialog dialog = new CustomTextDialog(this);
        dialog.setTitle("Current pro features");
        dialog.setMessage(buildFeaturesText(true));

        dialog.setPositiveLabel("Close");

        dialog.show();
    }

    /**
     * Sets this activity as click listener on all three buttons on every pass, so repeated updates
     * just replace the same listener. The monthly and annual buttons end up hidden, leaving only
     * the Buy button visible.
     */
    private void updateBottomButtons(boolean hasPro) {
        Button bottomButton = (Button) findViewById(R.id.store_button_bottom);
        Button monthlyButton = (Button) findViewById(R.id.store_button_monthly);
        Button annualButton = (Button) findViewById(R.id.store_button_annual);

        bottomButton.setOnClickListener(this);
        monthlyButton.setOnClickListener(this);
        annualButton.setOnClickListener(this);

        bottomButton.setVisibility(View.VISIBLE);
        monthlyButton.setVisibility(View.VISIBLE);
        annualButton.setVisibility(View.VISIBLE);

        monthlyButton.setVisibility(View.GONE);
        annualButton.setVisibility(View.GONE);

        bottomButton.setText("Buy");

        setButtonState(bottomButton, true);
    }

    /**
     * FLAG_SECURE keeps the window out of screenshots and recent-apps thumbnails; passing it as
     * both flags and mask changes only that bit.
     */
    private void disableScreenCapture() {
        Window w = getWindow();
        int flags = WindowManager.LayoutParams.FLAG_SECURE;
        w.setFlags(flags, flags);
    }


    /**
     * Exactly one of the upgraded and available layouts is shown. Pro users get the upgraded
     * layout with the button container hidden; others get the available layout and the buttons.
     * The unavailable layout is always hidden, and a missing billing connection is only logged,
     * never shown to the user.
     */
    private void updateLayouts(boolean hasPro) {
        View layoutUnavailable = findViewById(R.id.store_layout_unavailable);
        View layoutAvailable = findViewById(R.id.store_layout_available);
        View layoutUpgraded = findViewById(R.id.store_layout_upgraded);
        View buttonContainer = findViewById(R.id.button_container);

        ProStatusManager.getInstance().getState();

        if(!purchases.isBillingConnected()) {
            log.logVerbose("updateLayouts: not connected");
            log.logError(new Exception("not connected"));
        }

        if(hasPro) {
            log.logVerbose("updateLayouts: has pro");

            layoutUnavailable.setVisibility(View.GONE);
            layoutAvailable.setVisibility(View.GONE);
            buttonContainer.setVisibility(View.GONE);
            layoutUpgraded.setVisibility(View.VISIBLE);
            return;
        }

        layoutUnavailable.setVisibility(View.GONE);
        layoutAvailable.setVisibility(View.VISIBLE);
        buttonContainer.setVisibility(View.VISIBLE);
        layoutUpgraded.setVisibility(View.GONE);
    }

    /**
     * The menu is null if updateUI runs before onCreateOptionsMenu. In that case
     * onCreateOptionsMenu applies the visibilities later. The rating item is shown only with pro
     * access, and failures are logged rather than thrown.
     */
    private void updateMenuVisibilities() {
        if(optionsMenu == null) {
            return;
        }
        try {
            boolean hasPro = ProStatusManager.getInstance().hasProAccess();
            optionsMenu.findItem(R.id.action_features).setVisible(false);
            optionsMenu.findItem(R.id.action_hello).setVisible(false);
            optionsMenu.findItem(R.id.action_learn_more).setVisible(true);
            optionsMenu.findItem(R.id.action_support).setVisible(true);
            optionsMenu.findItem(R.id.action_rating).setVisible(hasPro);
            optionsMenu.findItem(R.id.action_already_purchased).setVisible(false);

            optionsMenu.findItem(R.id.action_lifetime).setVisible(false);
            ProStatusManager.getInstance().isPro();
            optionsMenu.findItem(R.id.action_remove_nag).setVisible(false);
            optionsMenu.findItem(R.id.action_support_development).setVisible(false);
        } catch(Exception e) {
            log.logError(new Exception("updateMenuVisibilities failed", e));
        }
    }

    /**
     * Each pass first clears the big text and shows the feature and upgraded texts again, then
     * fills either the pro branch or the non-pro branch. A switch from non-pro to pro therefore
     * starts from the same reset state.
     */
    private void updateTexts(boolean pro) {
        log.logVerbose("updateTexts " + pro);

        TextView textViewBig = (TextView) findViewById(R.id.textview_store_bigtext);
        TextView upgradedSmallText = (TextView) findViewById(R.id.store_upgraded_smalltext);

        TextView textOpening = (TextView) findViewById(R.id.store_opening_text);
        TextView textFeatures = (TextView) findViewById(R.id.store_features_text);
        TextView textFeatures2 = (TextView) findViewById(R.id.store_features_text2);
        TextView textDisclaimer = (TextView) findViewById(R.id.store_disclaimer);

        textViewBig.setText("");
        textFeatures.setVisibility(View.VISIBLE);
        textFeatures2.setVisibility(View.VISIBLE);
        upgradedSmallText.setVisibility(View.VISIBLE);

        // The labeled block lets the pro branch leave with break threepart and skip all of the
        // non-pro setup.
        threepart:
        {
            if (pro) {
                String msgBig = "Thank you for upgrading!";
                textViewBig.setText(msgBig);

                BulletList listSmall = new BulletList();

                // Pro users get a Drive Sync reminder only while sync is not ready; otherwise no
                // item is added to the list.
                if (!DriveSyncUtils.isReadyToSync(this)) {
                    listSmall.addItem("Remember to enable Drive Sync \uD83E\uDD17");
                }

                upgradedSmallText.setText(listSmall.build("\n"));
                break threepart;
            }

            BulletList list;

            // The opening text is shown only when the selector returns a variant; a null variant
            // hides the view.
            if(getBillingClient() != null && (list = getBillingClient().createVariant()) != null) {
                textOpening.setText(list.build("\n\n"));
                textOpening.setVisibility(View.VISIBLE);
            } else {
                textOpening.setVisibility(View.GONE);
            }

            textFeatures.setText(buildFeaturesText(false));

            getSettings().getTypeface();
            textFeatures.setTypeface(Typeface.DEFAULT);

            textFeatures2.setText("Already purchased?");
            textFeatures2.setVisibility(View.GONE);
            textFeatures2.setTextColor(Color.GRAY);

            textFeatures2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAlreadyPurchasedDialog();
                }
            });

            String text = "";

            text += " Terms and Conditions \n Privacy Policy ";

            SpannableString spannableText = new SpannableString(text);
            LegalLinks.addLinks(this, spannableText);

            textDisclaimer.setText(spannableText);
            textDisclaimer.setMovementMethod(LinkMovementMethod.getInstance());
            // Inter-word justification exists only from API 26, hence the version check.
            if(Build.VERSION.SDK_INT >= 26) {
                textDisclaimer.setJustificationMode(Layout.JUSTIFICATION_MODE_INTER_WORD);
            }
            text = "questions & support\n " + AppConfig.contactEmail + " ";
            textDisclaimer.setText(text);
            textDisclaimer.setVisibility(View.GONE);
        }
    }

    /**
     * Reads pro access once so the layout, button and text updates all see the same value during
     * one pass; the menu update does its own lookup.
     */
    private void updateUI() {
        log.logVerbose("updateUI()");
        boolean hasPro = purchases.hasProAccess();

        log.logVerbose("hasPro " + hasPro);

        updateLayouts(hasPro);
        updateBottomButtons(hasPro);
        updateTexts(hasPro);
        updateMenuVisibilities();
    }

    /**
     * Routes the toolbar Up arrow through back handling, so Up behaves the same as Back.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Each purchase button checks pro access again; if it is already present, the click is logged
     * as an error and nothing is bought. Otherwise the event is logged before the purchase starts,
     * with product ids oneoff, monthly or annual. Any Exception is reported instead of crashing
     * the click.
     */
    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                case R.id.store_button_bottom:
                    if (purchases.hasProAccess()) {
                        log.logError(new Exception("already owned 1"));
                        return;
                    }
                    EventLogger.logEvent(this, "store_button_purchase");
                    purchases.purchase(this, "oneoff");
                    break;
                case R.id.store_button_monthly:
                    if (purchases.hasProAccess()) {
                        log.logError(new Exception("already owned 2"));
                        return;
                    }
                    EventLogger.logEvent(this, "store_button_subscribe_monthly");
                    purchases.purchase(this, "monthly");
                    break;
                case R.id.store_button_annual:
                    if (purchases.hasProAccess()) {
                        log.logError(new Exception("already owned 3"));
                        return;
                    }
                    EventLogger.logEvent(this, "store_button_subscribe_annual");
                    purchases.purchase(this, "annual");
                    break;
            }
        } catch(Exception e) {
            new ErrorHandler(this).reportException(new Exception("store btn failed", e));
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        log.logVerbose("onConfigurationChanged");
        super.onConfigurationChanged(newConfig);

    }

    /**
     * Order matters: the layout must be set before the toolbar is found and themed, and the
     * observer is added only after purchases is assigned.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store);

        Toolbar toolbar = findToolbar();

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        initPresenter();

        purchases = ProStatusManager.getInstance();

        // Every ProStatusManager notification rebuilds the whole screen through updateUI.
        proStatusObserver = new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                StoreActivity.this.updateUI();
            }
        };
        purchases.addObserver(proStatusObserver);

        EventLogger.logEvent(this, "view_store");
    }

    /**
     * Removes the observer before destruction so the singleton no longer calls updateUI on this
     * activity or keeps a reference to it.
     */
    @Override
    protected void onDestroy() {
        purchases.deleteObserver(proStatusObserver);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        log.logVerbose("onCreateOptionsMenu");
        // The menu is kept so that later updateUI passes can change item visibility.
        optionsMenu = menu;
        MenuInflater inflater = getMenuInflater();
        // Inflation has to come before updateMenuVisibilities, which looks items up by id; an item
        // missing from the menu would make findItem return null, and the resulting failure would
        // only be logged.
        inflater.inflate(R.menu.store, menu);

        updateMenuVisibilities();
        // Tinting runs after inflation so the store menu's icons exist.
        toolbarPresenter.tintMenuIcons(menu);

        return true;
    }

    /**
     * Returns true only for handled items. Unhandled ids and handlers that throw return false, and
     * failures are reported rather than rethrown.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            switch (item.getItemId()) {
                case R.id.action_features:
                    showFeaturesDialog();
                    return true;
                case R.id.action_already_purchased:
                    showAlreadyPurchasedDialog();
                    return true;
                case R.id.action_learn_more:
                    SupportUtil.openProPage(this);
                    return true;
                case R.id.action_support:
                    SupportUtil.openHelp(this);
                    return true;
                case R.id.action_hello:
                    SupportUtil.sayHello(this);
                    return true;
                case R.id.action_remove_nag:
                    purchases.showBackupWarning(this);
                    return true;
                case R.id.action_rating:
                    RateUtil.rateApp(this);
                    return true;
            }
        } catch(Exception e) {
            new ErrorHandler(this).reportException(new Exception("store menu item failed", e));
            return false;
        }

        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        // The connection is requested before the refresh. updateUI runs before super.onResume()
        // and possibly before the menu exists, which updateMenuVisibilities allows for.
        ProStatusManager.getInstance().ensureConnection();

        updateUI();

        toolbarPresenter.tintToolbarButtons();

        super.onResume();
    }
}
