/*
 * Wraps the Play Billing client: it connects with backoff-based readiness checks, launches
 * purchase flows for product IDs, loads owned in-app and subscription purchases, and keeps the
 * signature-verified ones in a list that isPurchased and arePurchased search. startConnection
 * drives connect, whose success path reports onReady, reloads purchases and runs pendingActions. A
 * purchase started while disconnected is parked in onConnectedAction and runs once checkConnection
 * sees the client ready. Purchases from queries or onPurchasesUpdated pass through
 * verifyAndAddPurchases, which replaces the stored list, acknowledges unacknowledged entries and
 * informs both the PurchaseListener and the Observable observers.
 */
package billing2;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.QueryProductDetailsParams;

import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;

import app.crypto2.ErrorHandler;
import app.crypto2.ThreadUtil;
import app.crypto2.ValueCallback;
import app.remoteconfig.RemoteConfig;
import com.google.common.collect.ImmutableList;
import logging.AppLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;

/**
 * Extends Observable so other code can watch purchase-list changes, and is itself the
 * PurchasesUpdatedListener set on every client that connect builds, so purchase-flow results
 * arrive in onPurchasesUpdated.
 */
public class BillingManager extends Observable implements PurchasesUpdatedListener {
    /**
     * Known product identifiers: numbered one-time upgrade variants, a reduced upgrade, then
     * annual and monthly subscription variants.
     */
    public static final String[] PRODUCT_IDS = new String[]{
            "",
            "pro_upgrade", "pro_upgrade_1", "pro_upgrade_2", "pro_upgrade_3",
            "pro_upgrade_4", "pro_upgrade_5", "pro_upgrade_6", "pro_upgrade_7",
            "pro_upgrade_8", "pro_upgrade_9", "pro_upgrade_10",
            "pro_upgrade_reduced",
            "pro_subscription_annual",
            "pro_subscription_annual_1", "pro_subscription_annual_2",
            "pro_subscription_annual_3", "pro_subscription_annual_4",
            "pro_subscription_annual_5", "pro_subscription_annual_6",
            "pro_subscription_annual_7", "pro_subscription_annual_8",
            "pro_subscription_annual_9", "pro_subscription_annual_10",
            "pro_subscription",
            "pro_subscription_monthly",
            "pro_subscription_monthly_1", "pro_subscription_monthly_2",
            "pro_subscription_monthly_3", "pro_subscription_monthly_4",
            "pro_subscription_monthly_5", "pro_subscription_monthly_6",
            "pro_subscription_monthly_7", "pro_subscription_monthly_8",
            "pro_subscription_monthly_9", "pro_subscription_monthly_10",
    };

    /**
     * Receives connection, setup and purchase events; it is dereferenced without null checks, so
     * the constructor's caller must supply one.
     */
    private final PurchaseListener listener;
    private final Activity activity;
    private AppLogger logger = new AppLogger("BillingManager");
    private Context context;
    /**
     * Values for connectionState; connect uses CONNECTING to refuse overlapping attempts, and
     * checkConnection sets CONNECTED once the client reports ready.
     */
    private static int STATE_DISCONNECTED = 0;
    private static int STATE_CONNECTING = 1;
    private static int STATE_CONNECTED = 2;
    /**
     * Recreated by each connect attempt and cleared by endConnection; the store calls below
     * dereference it, so they require connect to have run first.
     */
    private com.android.billingclient.api.BillingClient billingClient;
    private int connectionState = STATE_DISCONNECTED;
    private boolean initialized = false;
    /**
     * Holds only purchases whose signature check passed; it is rebuilt from scratch on each
     * verifyAndAddPurchases call.
     */
    private List<Purchase> purchases = new ArrayList<>();
    /**
     * Run in order after every successful startConnection; startConnection does not clear it, so
     * each entry reruns on each later success.
     */
    private List<Runnable> pendingActions = new ArrayList<>();
    /**
     * Single slot for a purchase started while disconnected; a later launchPurchaseFlow overwrites
     * it, and checkConnection clears it after running it or after giving up.
     */
    private Runnable onConnectedAction = null;
    /**
     * Paired with onConnectedAction: checkConnection runs it on the UI thread once readiness
     * checks reach attempt 2, then drops both actions.
     */
    private Runnable onConnectFailedAction = null;

    /**
     * Takes only the first product of a purchase, so ownership checks ignore any further products
     * in a multi-product purchase.
     */
    private String getSku(Purchase purchase) {
        return purchase.getProducts().get(0);
    }

    /**
     * Stores and acknowledges a purchase only after its signature verifies; rejected ones are
     * logged and left out, so isPurchased will not see them.
     */
    private void addVerifiedPurchase(Purchase purchase) {
        if (isPurchaseValid(purchase)) {
            purchases.add(purchase);
            acknowledgeIfNeeded(purchase);
        } else {
            logger.logVerbose("Could not verify purchase: " + purchase);
        }
    }

    /**
     * onPurchasesLoaded gets the verified list, onReady and onSetupFailed report the outcome of
     * startConnection, onDisconnected reports the service dropping, and onPurchaseFailed receives
     * a consume response with its token and code.
     */
    public interface PurchaseListener {
        void onPurchasesLoaded(List<Purchase> purchases);
        void onPurchaseFailed(String sku, int code);
        void onReady();
        void onDisconnected();
        void onSetupFailed(int code);
    }

    /**
     * The activity field is set only when the context is an Activity; purchase flows use the
     * Activity passed to each buy call instead.
     */
    public BillingManager(Context context, PurchaseListener listener) {
        this.context = context;
        this.activity = context instanceof Activity ? (Activity) context : null;
        new StringBuilder().append("Context class name: ").append(context.getClass().getName()).append(", activity: ").append(this.activity).append(", context: ").append(context);
        this.listener = listener;
    }

    /**
     * Checks the SKU, builds a runnable that fetches product details and launches the flow, and
     * runs it now if connected; otherwise it parks the runnable for checkConnection and starts
     * connecting. Example: calling buyCoffeeCup while disconnected stores the runnable, and the
     * flow opens once the client is ready, or the failure action logs once checks reach attempt 2.
     */
    private void launchPurchaseFlow(final String sku, final String type, final Activity activity) throws Exception {
        new StringBuilder().append("initPurchase: ").append(sku);

        // A null or "-" SKU is rejected with an exception before any store call, so callers of the
        // buy methods must catch it.
        if (sku == null) {
            throw new Exception("");
        }

        if ("-".equals(sku)) {
            throw new Exception("");
        }

        Runnable purchaseRunnable = new Runnable() {
            @Override
            public void run() {
                queryProductDetails(sku, type, new ValueCallback<ProductDetails>() {
                    @Override
                    public void onResult(final ProductDetails productDetails) {
                        // Null means queryProductDetails hit response code 2, a null list or an
                        // empty list; the user gets a toast and no flow starts.
                        if (productDetails == null) {
                            showToast("Could not get product details. Try again in a moment.");
                            logger.logError(new Exception("Init purchase, productDetails is null: " + sku + " " + type));
                        } else {
                            List<BillingFlowParams.ProductDetailsParams> productParamsList = new ArrayList<>();
                            // The flow carries exactly one product, the first details entry
                            // returned for this SKU.
                            productParamsList.add(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails).build());

                            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(productParamsList)
                                    .setIsOfferPersonalized(false)
                                    .build();

                            new StringBuilder().append("launchBillingFlow activity: ").append(activity);
                            // Uses the Activity passed in by the caller, which the billing library
                            // needs to show its purchase UI.
                            billingClient.launchBillingFlow(
                                    activity, billingFlowParams);
                        }
                    }
                });
            }
        };

        if (isConnected()) {
            purchaseRunnable.run();
        } else {
            // Overwrites any purchase already waiting, so only the latest request runs after
            // connecting.
            onConnectedAction = purchaseRunnable;
            onConnectFailedAction = new Runnable() {
                @Override
                public void run() {
                    logger.logError(new Exception("Init purchase " + sku + " failed"));
                }
            };
            // If an attempt is already in flight, connect returns early, but the parked actions
            // still run when that attempt's checks see the client ready, because checkConnection
            // reads the shared fields.
            startConnection();
        }
    }

    /**
     * Logs a heading, then each purchase; null and empty lists are handled alike.
     */
    private void logPurchases(String title, List<Purchase> purchasesResult) {
        logger.logVerbose("Purchases, " + title);
        if (purchasesResult == null || purchasesResult.size() == 0) {
            logger.logVerbose("");
        } else {
            for (Purchase purchase : purchasesResult) {
                logger.logVerbose("purchase: " + purchase);
            }
        }
    }
    /**
     * Reloads owned purchases of both types, replaces the stored list with the verified ones, then
     * marks purchases as loaded. Observers are notified twice: once inside verifyAndAddPurchases,
     * while purchasesLoaded may still be false and isPurchased returns null, and again here after
     * the flag is set.
     */
    private void queryAndVerifyPurchases2() {
        logger.logVerbose("queryAndVerifyPurchases()");
        queryAllPurchases(new ValueCallback<List<Purchase>>() {
            @Override
            public void onResult(List<Purchase> purchasesResult) {
                logPurchases("purchases owned", purchasesResult);
                verifyAndAddPurchases(purchasesResult);
                purchasesLoaded = true;
                notifyObservers();
            }
        });
    }

    /**
     * Starts the in-app and subscription queries together; whichever reply arrives second delivers
     * the combined list. It returns without calling back when there is no client or it is not
     * ready.
     */
    private void queryAllPurchases(ValueCallback<List<Purchase>> callback) {
        if (billingClient == null) {
            logger.logError(new Throwable("billing client is null"));
            return;
        }

        if (!isConnected()) {
            logger.logError(new Throwable("not connected"));
            return;
        }

        List<Purchase> results = new ArrayList<>();
        // A one-element array lets the anonymous callbacks increment a captured value; if either
        // query never calls back, as when its list is null, the combined callback does not run.
        int[] queriesFinished = {0};
        queryInAppPurchases(new ValueCallback<List<Purchase>>() {
            @Override
            public void onResult(List<Purchase> inappPurchaseResults) {
                logPurchases("InApp result", inappPurchaseResults);
                results.addAll(inappPurchaseResults);
                queriesFinished[0]++;
                if (queriesFinished[0] >= 2) {
                    callback.onResult(results);
                }
            }
        });

        querySubscriptions(new ValueCallback<List<Purchase>>() {
            @Override
            public void onResult(List<Purchase> subsPurchaseResults) {
                logPurchases("Subs result", subsPurchaseResults);
                results.addAll(subsPurchaseResults);
                queriesFinished[0]++;
                if (queriesFinished[0] >= 2) {
                    callback.onResult(results);
                }
            }
        });
    }

    /**
     * Passes the returned list on whatever the response code; a null list is logged and the
     * callback is skipped.
     */
    private void queryPurchasesByType(final String productType, final ValueCallback<List<Purchase>> callback) {
        QueryPurchasesParams inAppParams = QueryPurchasesParams.newBuilder()
                .setProductType(productType).build();
        billingClient.queryPurchasesAsync(inAppParams, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(com.android.billingclient.api.BillingResult billingResult, List<Purchase> list) {
                logger.logVerbose("onQueryPurchasesResponse " + productType + " " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());

                if (list != null) {
                    callback.onResult(list);
                } else {
                    logger.logError(new Throwable("purchases list is null, type " + productType));
                }
            }
        });
    }
    private void queryInAppPurchases(ValueCallback<List<Purchase>> callback) {
        queryPurchasesByType("inapp", callback);
    }

    private void querySubscriptions(ValueCallback<List<Purchase>> callback) {
        queryPurchasesByType("subs", callback);
    }

    /**
     * Builds a fresh client and starts it; success is confirmed by checkConnection rather than by
     * the setup result alone. When already ready, onSuccess runs immediately; when a connection is
     * in progress, neither callback runs for this call.
     */
    private void connect(final Runnable onSuccess, final Runnable onFailure) {
        if (isConnected()) {
            logger.logVerbose("Already connected");
            onSuccess.run();
            return;
        }

        if (connectionState == STATE_CONNECTING) {
            logger.logVerbose("Already connecting!");
            return;
        }

        logger.logVerbose("Try to connect");
        connectionState = STATE_CONNECTING;
        // Registers this manager for purchase updates; each attempt replaces the previous client
        // reference.
        billingClient = com.android.billingclient.api.BillingClient.newBuilder(context)
                .setListener(BillingManager.this)
                .enablePendingPurchases()
                .build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(com.android.billingclient.api.BillingResult billingResult) {
                int responseCode = billingResult.getResponseCode();
                // Stored so the failure runnable from startConnection can pass it to
                // onSetupFailed.
                BillingManager.this.responseCode = responseCode;
                new StringBuilder().append("Billing setup finished, response code ").append(responseCode).append(" ").append(billingResult.getDebugMessage());

                // A zero code goes on to readiness polling; both branches start checkConnection at
                // attempt 0, which settles the state either way.
                if (responseCode == 0) {
                    if (!isConnected()) {
                        logger.logVerbose("");
                        checkConnection(0);
                    } else {
                        logger.logVerbose("");
                        checkConnection(0);
                    }
                } else {
                    // Any other setup code ends the client and reports failure at once, without
                    // retrying.
                    connectionState = STATE_DISCONNECTED;
                    billingClient.endConnection();

                    if (onFailure != null) {
                        onFailure.run();
                    }
                }
            }

            // Polls isReady with exponential backoff. Parked purchase actions get a toast on
            // attempts 0 and 1 and are abandoned at attempt 2; the connection itself is abandoned
            // at attempt 5.
            private void checkConnection(final int attempt) {
                if (isConnected()) {
                    connectionState = STATE_CONNECTED;

                    // The parked purchase runs on the UI thread and is cleared, so a later
                    // connection does not replay it.
                    if (onConnectedAction != null) {
                        ThreadUtil.runOnUiThread(onConnectedAction);
                        onConnectedAction = null;
                    }

                    if (onSuccess != null) {
                        logger.logVerbose("executeOnSuccess");
                        onSuccess.run();
                    }
                } else {
                    if (onConnectFailedAction != null) {
                        // Example: if the client is not ready at attempts 0 and 1, the user sees
                        // "Connecting to store..."; at attempt 2 the failure action runs and both
                        // slots are cleared, while the connection keeps polling.
                        if (attempt >= 2) {
                            ThreadUtil.runOnUiThread(onConnectFailedAction);
                            onConnectFailedAction = null;
                            onConnectedAction = null;
                        } else {
                            new ErrorHandler(context).toast("Connecting to store...");
                            logger.logError(new Exception("Init purchase, still connecting, attempt " + attempt));
                        }
                    }

                    final int maxCount = 5;
                    // At attempt 5 the client is ended and onFailure runs; onFailure then reports
                    // the setup response code saved earlier, which was the zero code that started
                    // polling.
                    if (attempt >= maxCount) {
                        connectionState = STATE_DISCONNECTED;
                        billingClient.endConnection();
                        logger.logError(new Exception("connection failure, attempt " + attempt));
                        if (onFailure != null) {
                            onFailure.run();
                        }
                    } else {
                        // Retry after a delay.
                        final int delay = (int)(Math.pow(2, attempt) * 100);
                        logger.logVerbose("retry delayedReadyCheck, delay " + delay + ", attempt " + attempt);
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                logger.logVerbose("delayed run after " + delay);
                                checkConnection(attempt + 1);
                            }
                        }, delay);
                    }
                }
            }

            // Only marks the state and informs the listener; reconnecting is left to a later
            // startConnection.
            @Override
            public void onBillingServiceDisconnected() {
                connectionState = STATE_DISCONNECTED;
                listener.onDisconnected();
            }
        });
    }

    /**
     * Clears before adding, so the stored list becomes exactly the verified subset of this input;
     * from onPurchasesUpdated that is just the purchases in that update. The listener and
     * observers are told even when nothing verified.
     */
    private void verifyAndAddPurchases(List<Purchase> list) {
        logPurchases("verifyAndAddPurchases", list);
        purchases.clear();
        for (Purchase purchase : list) {
            logger.logVerbose("purchase: " + purchase.getOriginalJson());
            addVerifiedPurchase(purchase);
        }

        listener.onPurchasesLoaded(purchases);
        notifyObservers();
    }

    private boolean isPurchaseValid(Purchase purchase) {
        return isSignatureValid(purchase.getOriginalJson(), purchase.getSignature());
    }

    /**
     * Delegates to SignatureVerifier.verify and treats an IOException, which verify throws for an
     * invalid key specification, as a failed check.
     */
    private boolean isSignatureValid(String signedData, String signature) {
        try {
            return SignatureVerifier.verify(""
                    , signedData, signature);
        } catch (IOException e) {
            new StringBuilder().append("Could not validate purchase: ").append(e);
            return false;
        }
    }

    /**
     * Sends the acknowledgement asynchronously; the response is only built into a message, so a
     * purchase that stays unacknowledged is sent again only when it is verified on a later load.
     */
    private void acknowledgePurchase(Purchase purchase) {
        AcknowledgePurchaseParams consumeParams = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();

        billingClient.acknowledgePurchase(consumeParams, new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(com.android.billingclient.api.BillingResult billingResult) {
                new StringBuilder().append("Purchase acknowledge request returned: ").append(billingResult.getResponseCode()).append(" ").append(billingResult.getDebugMessage());
            }
        });
    }

    /**
     * Only unacknowledged purchases are sent, so reloading owned purchases does not repeat the
     * request for ones already done.
     */
    private void acknowledgeIfNeeded(Purchase purchase) {
        // Check this purchase for acknowledgement.
        if (purchase.isAcknowledged()) {
            new StringBuilder().append("purchase already acknowledged: ").append(getSku(purchase)).append(" ").append(purchase.getOriginalJson());
        } else {
            // Purchase has not already been acknowledged.
            new StringBuilder().append("Acknowledging purchase: ").append(getSku(purchase));
            acknowledgePurchase(purchase);
        }
    }

    /**
     * Asks for details of one product of the given type and reduces the reply to a single value:
     * the first details entry, or null for response code 2, a null list or an empty list.
     */
    private void queryProductDetails(String sku, String type, final ValueCallback<ProductDetails> callback) {
        ImmutableList productList =
                ImmutableList.of(
                        QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(sku)
                                .setProductType(type)
                                .build());

        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build();
        ProductDetailsResponseListener listener = new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(com.android.billingclient.api.BillingResult billingResult, List<com.android.billingclient.api.ProductDetails> result) {
                // Process the result.
                new StringBuilder().append("onProductDetailsResponse: ").append(result);
                new StringBuilder().append("billingResult: ").append(billingResult.getDebugMessage());

                if (billingResult.getResponseCode() == 2) {
                    logger.logError(new Exception(sku + " service unavailable"));
                    callback.onResult(null);
                } else if (result == null) {
                    logger.logError(new Exception(sku + " sku details list is null"));
                    callback.onResult(null);
                } else if (result.size() < 1) {
                    logger.logError(new Exception(sku + " sku details list size less than 1. responseCode " + billingResult.getResponseCode() + " / " + billingResult.getDebugMessage()));
                    callback.onResult(null);
                } else {
                    com.android.billingclient.api.ProductDetails productDetails = result.get(0);
                    callback.onResult(productDetails);
                }
            }
        };
        // The client must already exist; launchPurchaseFlow calls this only after isConnected is
        // true or after checkConnection saw the client ready.
        billingClient.queryProductDetailsAsync(params, listener);
    }

    /**
     * Each buy method names a SKU and product type and hands both to launchPurchaseFlow; "inapp"
     * and "subs" are the billing library's product type strings.
     */
    public void buyCoffeeCup(Activity activity) throws Exception {
        final String coffeeCupSku = "coffee_cup";
        final String inApp = "inapp";
        launchPurchaseFlow(coffeeCupSku, inApp, activity);
    }

    public void buyPasswordRecovery(Activity activity) throws Exception {
        final String sku = "password_recovery";
        final String inApp = "inapp";
        launchPurchaseFlow(sku, inApp, activity);
    }

    public void buySubscription(Activity activity) throws Exception {
        // If RemoteConfig supplies null or "-", launchPurchaseFlow throws before contacting the
        // store.
        final String annualSub = RemoteConfig.getAnnualSku();
        final String subs = "subs";
        launchPurchaseFlow(annualSub, subs, activity);
    }

    public void buyAnnualSubscription(Activity activity) throws Exception {
        final String annualSub = RemoteConfig.getMonthlySku();
        final String subs = "subs";
        launchPurchaseFlow(annualSub, subs, activity);
    }

    /**
     * A null productId falls back to the lifetime SKU from RemoteConfig, bought as an in-app
     * product.
     */
    public void buyProduct(Activity activity, String productId) throws Exception {
        final String lifetime = RemoteConfig.getLifetimeSku();
        if (productId == null) {
            productId = lifetime;
        }
        final String inApp = "inapp";
        launchPurchaseFlow(productId, inApp, activity);
    }

    public void buyUpgrade(Activity activity) throws Exception {
        final String skuReduced = RemoteConfig.getLifetimeSkuReduced();
        final String inApp = "inapp";
        launchPurchaseFlow(skuReduced, inApp, activity);
    }

    /**
     * Readiness comes from the client itself, not from connectionState.
     */
    public boolean isConnected() {
        return billingClient != null && billingClient.isReady();
    }

    public Boolean isPurchased(String sku) {
        return arePurchased(new String[] { sku });
    }

    /**
     * Returns null until the first full purchase load finishes; after that, whether any stored
     * purchase's first product is among skus. Example: skus {"coffee_cup", "password_recovery"}
     * with one stored coffee_cup purchase gives true; an empty skus array gives false.
     */
    public Boolean arePurchased(String[] skus) {
        if (!purchasesLoaded) {
            return null;
        } else {
            // Every key maps to true, so a non-null lookup marks a match; duplicate SKUs collapse
            // into one key.
            HashMap<String, Boolean> skuIdHas = new HashMap<>();
            for (String skuId : skus) {
                skuIdHas.put(skuId, true);
            }

            boolean found = false;
            for (Purchase p : purchases) {
                Boolean has = skuIdHas.get(getSku(p));
                if (has != null && has) {
                    found = true;
                }
            }

            return found;
        }
    }

    public void showToast(String text) {
        Toast toast = Toast.makeText(context, text,
                Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Handles purchase-flow results: code 0 verifies and stores the delivered purchases, 7 shows
     * an ownership toast and reloads everything, 1 is ignored, and any other code shows an error
     * toast and logs.
     */
    @Override
    public void onPurchasesUpdated(com.android.billingclient.api.BillingResult billingResult, List<Purchase> list) {
        int responseCode = billingResult.getResponseCode();
        new StringBuilder().append("onPurchasesUpdated ").append(responseCode);
        if (responseCode == 0) {
            if (list == null) {
                showToast("Purchases returned null");
            } else {
                verifyAndAddPurchases(list);
            }
        } else if (responseCode == 7) {
            showToast("You already own this item.");

            try {
                queryAndVerifyPurchases2();
            } catch (Exception e) {
                logger.logError(e);
            }
        } else if (responseCode == 1) {
            // Handle an error caused by a user cancelling the purchase flow.
        } else {
            // Handle any other error codes.
            Map<Integer, String> billingResponseDebug = new HashMap<>();

            billingResponseDebug.put(-1, "SERVICE_DISCONNECTED");
            billingResponseDebug.put(2, "SERVICE_UNAVAILABLE");
            billingResponseDebug.put(4, "ITEM_UNAVAILABLE");

            // Known codes show their label, others the raw number: code 4 shows "Purchase error
            // ITEM_UNAVAILABLE", and code 3 shows "Purchase error 3".
            String err = billingResponseDebug.containsKey(responseCode) ? billingResponseDebug.get(responseCode) : "" + responseCode;

            Toast toast = Toast.makeText(context, "Purchase error " + err,
                    Toast.LENGTH_LONG);
            toast.show();

            logger.logError(new Exception("other error, response code " + responseCode));
        }
    }

    /**
     * java.util.Observable only notifies when its changed flag is set, so this sets the flag
     * first; every call therefore reaches the observers.
     */
    @Override
    public void notifyObservers() {
        super.setChanged();
        super.notifyObservers();
    }

    /**
     * Set only after a full reload of both purchase types; isPurchased and arePurchased return
     * null until then.
     */
    private boolean purchasesLoaded = false;
    private int responseCode;

    /**
     * On success this reports onReady, reloads purchases and runs pendingActions; on failure it
     * reports the stored setup code to onSetupFailed.
     */
    public void startConnection() {
        connect(new Runnable() {
            @Override
            public void run() {
                listener.onReady();

                queryAndVerifyPurchases2();

                for (Runnable action : pendingActions) {
                    action.run();
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                listener.onSetupFailed(responseCode);
            }
        });
    }

    /**
     * Consumes the purchase with this token and requires the client to exist. Every response,
     * whatever its code, is forwarded to onPurchaseFailed with the token.
     */
    public void consumePurchase(final String token) {
        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(token)
                .build();
        billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(com.android.billingclient.api.BillingResult result, String purchaseToken) {
                int code = result.getResponseCode();
                listener.onPurchaseFailed(token, code);
            }
        });
    }

    /**
     * Only a ready client is ended and dropped, after which isConnected is false and the next
     * connect builds a new client.
     */
    public void endConnection() {
        if (billingClient != null && billingClient.isReady()) {
            billingClient.endConnection();
            billingClient = null;
        }
    }
}
