/*
 * Runs a small café dialog in which the user buys coffee cups through Google Play Billing and then
 * drinks them. Cup counts live in two places. AppSettings persists the current and lifetime
 * totals, while fields split this session's cups into cold ones (already stored at construction)
 * and hot ones (bought since); buildDescription and showDrinkToast use that split to pick wording.
 * showCafeDialog must run first, because refreshUi dereferences cafeDialog. Buy calls
 * startBilling, then onReady launches the purchase, and onPurchasesLoaded credits and consumes
 * each coffee purchase; Drink calls drinkCup.
 */
package app.cafe;

import android.app.Activity;
import android.view.View;
import android.widget.Toast;

import com.android.billingclient.api.Purchase;

import java.util.List;
import java.util.Random;

import app.crypto2.CustomNoteDialog;
import app.settings.AppSettings;
import billing2.BillingManager;
import logging.AppLogger;

public class CafePresenter implements BillingManager.PurchaseListener{

    private AppLogger uiHelper = new AppLogger(this);
    private final AppSettings cupStore;
    private BillingManager billingManager;
    private CustomNoteDialog cafeDialog;
    private final Activity activity;
    /**
     * Cold cups are those already stored when the presenter was built, and hot cups are bought
     * during its life. These counters, like cupsThisTime and the two drunk counts, live only in
     * memory and only steer the text.
     */
    private int coldCups = 0;
    private int hotCups = 0;
    private int cupsThisTime = 0;
    private int hotCupsDrunk = 0;
    private int coldCupsDrunk = 0;
    /**
     * Fixed copy of the starting stored count, so the singular or plural wording stays the same
     * while coldCups falls.
     */
    private int initialColdCups;


    public CafePresenter(Activity activity) {
        this.activity = activity;
        cupStore = new AppSettings(activity);
        coldCups = initialColdCups = cupStore.getCoffeeCups();
    }

    /**
     * Drinks a hot cup if there is one, else a cold one. When neither counter is positive nothing
     * is drunk, but the hot-cup toast still shows. The stored count is lowered separately and
     * never below zero. For example, stored 2 and hot 1 become stored 1, hot 0 and hotCupsDrunk 1.
     */
    private void drinkCup() {
        boolean coldCupDrunk = false;
        if (hotCups > 0){
            hotCups -= 1;
            hotCupsDrunk += 1;
        } else if (coldCups > 0) {
            coldCups -= 1;
            coldCupsDrunk += 1;
            coldCupDrunk = true;
        }

        int count = cupStore.getCoffeeCups();
        if (count > 0){
            cupStore.setCoffeeCups(--count);
        }
        // Counts every drink tap in this session, which buildDescription uses to tell a returning
        // visitor from one who has just emptied their cups.
        cupsThisTime +=1;
        showDrinkToast(coldCupDrunk);
        refreshUi();

    }

    /**
     * Checks the cases in order and the first match wins. No lifetime purchases gives the
     * first-visit intro, and no stored cups splits on whether anything was drunk this session.
     * Otherwise the hot and cold counters choose among the leftover, reheated and hot texts. If no
     * case matches, the message part stays empty. A blank line and one U+2615 hot beverage
     * character per stored cup always follow.
     */
    private String buildDescription() {
        String description = "";
        int cups = cupStore.getCoffeeCups();
        int totalCups = cupStore.getCoffeeTotal();
        if (totalCups == 0) {
            description = description + "You enter a hidden but fine café at the far end of " +
                    "The Journal " +
                    "Street.";
            description = description + " ";
            description = description +
                    "The Barista looks at you and asks which a fine drink may you have? We only "
                    + "sell black coffee here.";

        } else {
            if (cups == 0 && cupsThisTime == 0) {
                String[] alternatives = new String[]{
                        "You've been here before and the Barista recognizes you. " +
                                "Hey it's you! The same as usual, uh?",
                        "You! My old friend! Welcome back, we've been missing you here you know!",
                };
                description = description + pickRandom(alternatives);
            } else if (cups == 0 && cupsThisTime > 0) {
                String[] alternatives = new String[]{
                        "read your book",
                        "write at your journal",
                        "read the newspaper",
                        "work on the awesome thing you are working on",

                };
                description = description + "More coffee? Want to sit here and " + pickRandom
                        (alternatives) + "? It's fine, we never close!";
            } else if (hotCups == 0 && coldCups > 0 && hotCupsDrunk > 0){
                String[] alternatives = new String[]{
                        "Now you still have your old cold coffee.. taste it, no?"
                };
                description = description + pickRandom(alternatives);
            } else if (cups > 0 && coldCups > 0 && hotCups == 0){
                // With initialColdCups 3 this reads "You left your coffee... well coffees, to be
                // exact, here the last time" and uses "them"; with 1 it is plain "coffee" and
                // "it".
                String number = initialColdCups > 1? "... well coffees, to be exact,": "";
                String pronoun = initialColdCups > 1? "them": "it";
                description = description +
                        "You left your coffee"+
                        number+
                        " here the last time. But no worries, we refrigerated "+ pronoun+" and now" +
                        " heated "+ pronoun + " up for you in the microwave when we heard " +
                        "that you were in town, the always friendly looking Barista " +
                        "says.";

            } else if (hotCups > 0){
                String[] alternatives = new String[]{
                        "Your coffee is hot! And so are you!"
                };
                description = description + pickRandom(alternatives);
            }
        }

        description += "\n\n";

        for (int i = 0; i < cups; i++){
            description += "\u2615";
        }

        return description;
    }

    /**
     * Only the first product id of each purchase is checked. Every "coffee_cup" purchase adds
     * exactly one cup before its token is consumed so it can be bought again, and other products
     * are left untouched.
     */
    private void handlePurchases(List<Purchase> purchases) {
        for (Purchase p : purchases) {
            String sku = p.getProducts().get(0);
            if ("coffee_cup".equals(sku)) {
                String token = p.getPurchaseToken();
                addCup();
                billingManager.consumePurchase(token);
            }
        }
    }

    /**
     * Raises both the stored current count and the lifetime total, which moves buildDescription
     * past the first-visit text, and counts the new cup as hot.
     */
    private void addCup() {
        int count = cupStore.getCoffeeCups();
        cupStore.setCoffeeCups(++count);

        int total = cupStore.getCoffeeTotal();
        cupStore.setCoffeeTotal(++total);

        ++hotCups;
        refreshUi();
    }

    /**
     * Ends any earlier manager's connection before replacing it, so repeated Buy taps leave one
     * live connection from this presenter. The purchase itself starts later, in onReady.
     */
    private void startBilling(){
        disconnectBilling();
        billingManager = new BillingManager(activity, this);
        billingManager.startConnection();
    }

    /**
     * Uniform choice from a new Random; the array must be non-empty, since nextInt(0) throws.
     */
    private String pickRandom(String[] alternatives) {
        return alternatives[new Random().nextInt(alternatives.length)];
    }

    private void showDrinkToast(boolean coldCupDrunk) {
        String msg;
        if (coldCupDrunk) {
            String[] alternatives = new String[]{
                    "Hmm. Cold coffee, but as good as ever.",
                    "Cold, but strong.",
                    "I kind of like my coffee this way.",
            };
            msg = pickRandom(alternatives);
        } else {
            String[] alternatives = new String[]{
                    "So good!",
                    "Getting coffee jitters.",
                    "Hmm. Another one?",
                    "Maybe some cake? Oh they don't serve cake here.",
                    "The best coffee I've had in a long time!",
                    "All pumped up. Ready for work!",
                    "I'm so ready to write a five star rating for this coffee shop!",
                    "I should tell all my friends about this hidden little gem!",
            };
            msg = pickRandom(alternatives);
        }
        Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
    }

    private void disconnectBilling() {
        if (billingManager != null) {
            billingManager.endConnection();
        }
    }

    /**
     * Requires cafeDialog to exist. The Drink button follows the stored count, not the in-memory
     * counters: it is enabled at 1 or more and disabled at 0.
     */
    private void refreshUi() {
        cafeDialog.updateText(buildDescription());
        int cups = cupStore.getCoffeeCups();
        View drinkButton = cafeDialog.getNeutralButton();

        if (cups < 1) {
            drinkButton.setEnabled(false);
        } else {
            drinkButton.setEnabled(true);
        }
    }

    @Override
    public void onPurchasesLoaded(List<Purchase> purchases) {
        handlePurchases(purchases);
    }

    @Override
    public void onPurchaseFailed(String label, int responseCode) {
        disconnectBilling();
    }

    /**
     * Called once the connection is up; any exception from launching the purchase is logged rather
     * than passed back to the caller.
     */
    @Override
    public void onReady() {
        try {
            billingManager.buyCoffeeCup(activity);
        } catch (Exception e) {
            uiHelper.logError(e);
        }
    }

    @Override
    public void onDisconnected() {

    }

    /**
     * Shows the code through the manager before ending its connection; billingManager itself stays
     * assigned.
     */
    @Override
    public void onSetupFailed(int responseCode) {
        billingManager.showToast("Billing client setup failed, error " + responseCode);
        disconnectBilling();
    }

    public void showCafeDialog() {

        cafeDialog = new CustomNoteDialog(activity);
        cafeDialog.setTitle("The hidden cafe");
        cafeDialog.setNoteText(buildDescription());

        String positiveLabel = "Buy";
        cafeDialog.setPositiveLabel(positiveLabel);
        cafeDialog.setPositiveAction (new Runnable() {
            @Override
            public void run() {
                startBilling();
            }
        });

        String neutralLabel = "Drink";
        cafeDialog.setNeutralLabel(neutralLabel);
        cafeDialog.setNeutralAction(new Runnable() {
            @Override
            public void run() {
                drinkCup();
            }
        });

        // Closing the dialog ends any billing connection, so none outlives it.
        cafeDialog.setDismissAction (new Runnable() {
            @Override
            public void run() {
                if (billingManager != null) {
                    billingManager.endConnection();
                }
            }
        });

        cafeDialog.setKeepOpen(true);
        cafeDialog.show();
        // Runs after show() so the neutral button is read from the displayed dialog and its
        // enabled state matches the stored count from the start.
        refreshUi();
    }
}
