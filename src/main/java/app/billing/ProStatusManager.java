/*
 * Tracks whether the user owns Pro purchases by querying BillingManager, stores a JSON timestamp
 * in AppSettings when a purchase is confirmed, and tells Observers about connection state and
 * status changes on the UI thread. The single instance is built by create; its constructor
 * registers as the purchase listener and as an observer of BillingManager, then schedules a
 * connection attempt on TaskScheduler. Billing callbacks and observer updates schedule
 * checkPurchases2, which refreshes the in-memory flags, writes or clears the stored timestamps and
 * notifies observers. hasProAccess and requirePro use the in-memory flag and fall back to a
 * timestamp up to 30 days old.
 */
package app.billing;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.widget.Toast;

import com.android.billingclient.api.Purchase;

import fi.albedor.simplejournal.JournalApplication;
import fi.albedor.simplejournal.ui.store.StoreActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import app.config.AppConfig;
import app.crypto2.BulletList;
import app.crypto2.ErrorHandler;
import app.crypto2.GsonFactory2;
import app.crypto2.SpanUtil;
import app.crypto2.ThreadUtil;
import app.log.EventLogger;
import app.settings.AppSettings;
import app.settings.CustomTextDialog;
import app.tasks.TaskScheduler;
import billing2.BillingManager;
import logging.AppLogger;

/**
 * Handles all Pro upgrade things such as querying current sub status
 */
public class ProStatusManager extends Observable implements BillingManager.PurchaseListener {
    private AppLogger logger = new AppLogger(this);

    /**
     * Initial state, billing client not set up yet.
     */
    public static int STATE_NONE = 0;
    /**
     * Client is connected and ready.
     */
    public static int STATE_CONNECTED = 1;
    /**
     * Billing client setup reported that billing is unavailable on this device.
     */
    public static int STATE_SUPPORTED = 1 << 1;
    /**
     * Client disconnected.
     */
    public static int STATE_DISCONNECTED = 1 << 2;
    /**
     * Billing client setup failed.
     */
    public static int STATE_ERROR = -1;

    private final Context context;
    private final ErrorHandler exceptionReporter;
    private final AppSettings store;
    final private BillingManager billingManager;
    private boolean connected;

    /**
     * Set once by create; getInstance throws until then, and the public constructor does not
     * assign it.
     */
    private static ProStatusManager instance;
    /**
     * Holds one of the STATE_* values; written only through setState from billing callbacks and
     * read through getState.
     */
    private int state;
    private List<Runnable> pendingTasks = new ArrayList<>();

    /**
     * Latest query results. Both are null until checkPurchases2 runs with a connected client, and
     * a query can also leave them null. hasProAccess reads null hasPro as "unknown, use the
     * cache".
     */
    private Boolean hasNagRemoval;
    private Boolean hasPro;

    /**
     * Throws AssertionError on a second call, so only one manager registers as BillingManager's
     * listener through this path.
     */
    public static ProStatusManager create(JournalApplication context) {
        if (instance != null) {
            throw new AssertionError("Instance already created");
        }
        instance = new ProStatusManager(context);
        return instance;
    }

    public ProStatusManager(Context context) {
        this.context = context;
        exceptionReporter = new ErrorHandler(context);
        this.store = new AppSettings(context);

        // The billing manager must exist before the observer is added and before ensureConnection,
        // whose scheduled task reads it.
        this.billingManager = new BillingManager(this.context, this);
        billingManager.addObserver(new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                // Any change BillingManager reports triggers a fresh purchase check rather than
                // using its argument.
                scheduleCheckPurchases();
            }
        });
        connected = false;
        state = STATE_NONE;
        // The connection is made on a scheduled task, so the constructor returns with state still
        // STATE_NONE until onReady or onSetupFailed runs.
        ensureConnection();
    }

    /**
     * Saves the new state and notifies observers to update their state.
     */
    private void setState(int newState) {
        logger.logVerbose("setState " + newState + ", old " + this.state);
        this.state = newState;
        // Calls the overridden notifyObservers, so observers are told on the UI thread even when
        // billing callbacks arrive on another thread.
        notifyObservers();
    }

    /**
     * Only called from checkPurchases2 after a non-null query result, so unboxing hasNagRemoval
     * does not meet null there.
     */
    private void updateNagRemoval() {
        if (this.hasNagRemoval) {
            logger.logError(new Exception("nr"));
            this.store.setStateNappy(currentTimestamp());
        } else {
            this.store.setStateNappy(null);
        }
    }

    /**
     * A null flag leaves the stored timestamp untouched, so an unknown result does not wipe the
     * cache; only a definite false clears it.
     */
    private void updateProStatus() {
        if (this.hasPro != null && this.hasPro) {
            this.store.setStatePuppy(currentTimestamp());
        } else if (this.hasPro == null) {
            logger.logVerbose("null");
            return;
        } else {
            if (this.store.getStatePuppy() != null) {
                logger.logError(new Exception("status cleared"));
            }
            this.store.setStatePuppy(null);
        }
    }

    private Boolean queryNagRemoval() {
        return this.billingManager.isPurchased("nag_remove");
    }

    /**
     * checkPurchases2 treats a null result from either query as unknown and leaves the cache
     * alone.
     */
    private Boolean queryProStatus() {
        return this.billingManager.arePurchased(BillingManager.PRODUCT_IDS);
    }

    private boolean hasCachedPro() {
        return isCacheValid(this.store.getStateNappy());
    }

    private boolean hasCachedNag() {
        return isCacheValid(this.store.getStatePuppy());
    }

    /**
     * Parses the Gson-written date and accepts it when it is at most two hours in the future and
     * at most 30 days old. Example: a stamp from 10 days ago gives about 864,000,000 ms, below
     * 2,592,000,000, so true; one 3 hours ahead gives -10,800,000, below -7,200,000, so false.
     */
    private boolean isCacheValid(String cachedValue) {
        logger.logVerbose("cachedValue: " + cachedValue);
        if (cachedValue == null) {
            return false;
        }

        try {
            Date offlineDate = GsonFactory2.createGson().fromJson(cachedValue,
            Date.class);
            Date now = new Date();

            long timeDiff = now.getTime() - offlineDate.getTime();
            // Up to two hours of forward clock skew is tolerated; such a negative difference then
            // passes the age check below.
            if (timeDiff < 0) {
                // future date, not good
                if (timeDiff < -AlarmManager.INTERVAL_HOUR * 2) {
                    logger.logError(new Exception("Cached value (" + cachedValue + ") in the future"));
                    return false;
                }
            }

            // 30 days
            long maxDuration = AlarmManager.INTERVAL_DAY * 30;
            if (timeDiff > maxDuration) {
                logger.logError(new Exception("Cached value (" + cachedValue + ") too old. " + timeDiff + " > " + maxDuration));
                return false;
            }
            return true;

        } catch (Throwable e) {
            logger.logError(new Exception("Cached value " + cachedValue + " check failed", e));
            return false;
        }
    }

    /**
     * Runs checkPurchases2 through TaskScheduler, so callers such as billing callbacks return at
     * once; each trigger schedules its own check.
     */
    private void scheduleCheckPurchases() {
        TaskScheduler.getInstance().schedule(new TaskScheduler.Task2() {
            @Override
            public void run() {
                logger.logVerbose("check purchases delayed run");
                ProStatusManager.this.checkPurchases2();
            }
        });
    }

    /**
     * Uses the same GsonFactory2 format that isCacheValid parses, so the stored value round-trips.
     */
    private String currentTimestamp() {
        return GsonFactory2.createGson().toJson(new Date());
    }

    public static ProStatusManager getInstance() {
        if (instance == null) {
            throw new AssertionError("Instance not created");
        }
        return instance;
    }

    /**
     * Static so screens can open the store without holding the manager.
     */
    public static void openStore(Activity activity) {
        Intent intent = new Intent(activity, StoreActivity.class);
        activity.startActivity(intent);
    }

    /**
     * Builds a bulleted message, bolds the first item and offers an "Upgrade" button that opens
     * StoreActivity through openStore.
     */
    public void showBackupWarning(final Activity activity) {
        CustomTextDialog dialog = new CustomTextDialog(activity);
        dialog.setTitle("Mobile devices aren't forever");

        BulletList list = new BulletList();

        String oem = AppConfig.appName + " will not send or backup your data anywhere. In general Simple Journal is also excluded from device backups.";
        list.addItemWithFlags(oem, 2);

        String priv = "Lose or break your device, fail to transfer notes to a new device, uninstall or clear app data accidentally, and you will lose your notes forever unless you have backups.";
        list.addItemWithFlags(priv, 2);

        list.addItemWithFlags("Two ways to take care of backups: either export your data periodically and store the file somewhere outside of your device, or upgrade to pro for automatic backup to your Google Drive with optional encryption and support for syncing between multiple devices.", 2);

        list.addItemWithFlags("If you wish to disregard backups and not see a reminder about them, pro upgrade also allows you to disable the reminder.", 2);

        SpannableString s = list.build("\n\n");
        // The bold range is looked up in the built text, after the bullets have been joined with
        // blank lines.
        SpanUtil.applyStyleToRange(s, SpanUtil.findRange(s, oem), Typeface.BOLD);

        dialog.setMessage(s);
        dialog.addNeutralButton("Not now", null);
        dialog.setPositiveLabel("Upgrade");
        dialog.setPositiveAction(new Runnable() {
            @Override
            public void run() {
                openStore(activity);
            }
        });
        dialog.show();
    }


    /** Checks only the locally cached status. */
    public boolean isPro() {
        return hasCachedPro();
    }

    /**
     * Example: right after launch hasPro is null, so a Pro timestamp stored 5 days ago gives true;
     * once checkPurchases2 sets hasPro to false, the result is false even if that timestamp is
     * still within 30 days.
     */
    public boolean hasProAccess() {
        boolean tryCached;
        if (this.hasPro == null) {
            tryCached = true;
        } else {
            tryCached = false;
        }

        if (tryCached) {
            if (hasCachedNag()) {
                logger.logVerbose("user has pro (from cache)");
                return true;
            }

            logger.logVerbose("unlock or sub is null");
            return false;
        } else {
            if (this.hasPro) {
                logger.logVerbose("user has pro");
                return true;
            } else {
                logger.logVerbose("user has no pro");
                return false;
            }
        }
    }

    @Override
    public void onPurchasesLoaded(List<Purchase> purchases) {
        logger.logVerbose("Purchases updated: " + purchases);
        scheduleCheckPurchases();
    }

    @Override
    public void onPurchaseFailed(String token, int responseCode) {
        logger.logVerbose("consume finished, token " + token + " result " + responseCode);
    }

    @Override
    public void onReady() {
        logger.logVerbose("onBillingClientSetupFinished");
        if (this.billingManager.isConnected()) {
            logger.logVerbose("is connected");
        } else {
            logger.logVerbose("not connected");
        }

        this.connected = true;
        setState(STATE_CONNECTED);
    }

    @Override
    public void onDisconnected() {
        logger.logVerbose("onBillingClientDisconnected");
        setState(STATE_DISCONNECTED);
    }

    @Override
    public void onSetupFailed(int result) {
        int newState;
        // 3: billing unavailable
        if (result == 3) {
            newState = STATE_SUPPORTED;
        } else {
            logger.logError(new Exception("billing client setup failed: " + result));
            newState = STATE_ERROR;
        }
        setState(newState);
    }

    /**
     * Notify observers of state or data changes on the UI thread.
     */
    @Override
    public void notifyObservers() {
        ThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                logger.logVerbose("Update status in ui thread");
                // Observable only notifies when its changed flag is set and clears it afterwards,
                // so setChanged must run right before the super call inside the same runnable.
                ProStatusManager.this.setChanged();
                ProStatusManager.super.notifyObservers();
            }
        });
    }

    /**
     * Returns true if user can continue. False if "nag" was shown and further action is needed.
     */
    public boolean requirePro(Activity activity) {
        // When access is missing, the user sees a toast and a "pro_nag" event is logged before
        // returning false.
        Boolean status = hasProAccess();
        if (status == null) {
            Toast.makeText(activity, "Could not check upgrade status", Toast.LENGTH_SHORT).show();
            logger.logError(new Exception("Could not check upgrade status"));
            return false;

        } else {
            if (!status) {
                logger.logVerbose("nag about pro");
                EventLogger.logEvent(this.context, "pro_nag");
                Toast.makeText(activity, "👑 Pro feature, upgrade first", Toast.LENGTH_SHORT).show();
                return false;
            } else {
                // no nag
                return true;
            }
        }
    }

    /**
     * Does nothing while the client is disconnected. Otherwise it snapshots the old flags, queries
     * both purchases, and updates the cache and notifies only when a non-null result differs from
     * the previous one. Example: first run with hasPro null, query returns true, the timestamp is
     * written and observers are told.
     */
    public void checkPurchases2() {
        logger.logVerbose("checkPurchases()");
        Boolean oldProStatus = this.hasPro;
        Boolean oldNagStatus = this.hasNagRemoval;
        boolean notify = false;

        if (!billingManager.isConnected()) {
            logger.logVerbose("billing manager not connected!");
            return;
        }

        try {
            this.hasPro = queryProStatus();
            this.hasNagRemoval = queryNagRemoval();

            if (this.hasPro != null) {
                if (this.hasPro != oldProStatus) {
                    updateProStatus();
                    notify = true;
                }
            }

            if (this.hasNagRemoval != null) {
                if (this.hasNagRemoval != oldNagStatus) {
                    updateNagRemoval();
                    notify = true;
                }
            }

            if (notify) {
                notifyObservers();
            }


        } catch (Exception e) {
            logger.logError(new Exception("check purchases failed", e));
        }
    }

    /**
     * Public so callers can retry after STATE_DISCONNECTED; the background task starts a
     * connection when none is live and otherwise schedules a purchase check.
     */
    public void ensureConnection() {
        logger.logVerbose("ensureConnection");
        TaskScheduler.getInstance().schedule(new TaskScheduler.Task2() {
            @Override
            public void run() {
                logger.logVerbose("ensure connection bg task");
                if (!ProStatusManager.this.billingManager.isConnected()) {
                    logger.logVerbose("try to connect");
                    ProStatusManager.this.billingManager.startConnection();
                } else {
                    scheduleCheckPurchases();
                }
            }
        });
    }

    public int getState() {
        return this.state;
    }

    /**
     * Purchases without an offer id.
     */
    public void purchase(Activity activity, String sku) {
        launchPurchase(activity, sku, null);
    }

    /**
     * Maps the sku to a flow index, then the index to a BillingManager buy call; offerId reaches
     * only the "oneoff" flow. An unknown sku throws inside the try and is logged and reported
     * through ErrorHandler instead of propagating.
     */
    public void launchPurchase(Activity activity, String sku, String offerId) {
        int flow;
        try {
            switch(sku) {
                case ("oneoff"):
                    flow = 0;
                    break;

                case ("oneoff_reduced"):
                    flow = 1;
                    break;

                case ("monthly"):
                    flow = 2;
                    break;

                case ("annual"):
                    flow = 3;
                    break;

                default: throw new Exception("Invalid variant");
            }

            switch (flow) {
                case 0:
                    // one off
                    billingManager.buyProduct(activity, offerId);
                    break;

                case 1:
                    // reduced one off
                    billingManager.buyUpgrade(activity);
                    break;

                case 2:
                    // monthly
                    billingManager.buyAnnualSubscription(activity);
                    break;

                case 3:
                default:
                    // annual
                    billingManager.buySubscription(activity);
                    break;
            }

        } catch (Exception e) {
            logger.logError(new Exception("init purchase error", e));
            ErrorHandler reporter = new ErrorHandler(activity);
            reporter.report(e);
        }
    }

    /**
     * Asks the billing client directly rather than the connected field.
     */
    public boolean isBillingConnected() {
        return this.billingManager.isConnected();
    }
}
