/*
 * Each operation turns an InAppBillingService answer into an IabResult and hands it to a listener.
 * startSetup and launchPurchaseFlow call the service on the caller's thread. queryInventoryAsync
 * and consumeAsync start a new thread for each call and deliver their result through post, which
 * runs the listener on the main looper only while the helper is not disposed. A purchase happens
 * in two steps: launchPurchaseFlow stores the listener and Lua handler, and the activity must
 * later pass its result to handleActivityResult, which finishes the purchase and clears them. Only
 * one purchase is tracked at a time, because a second launch overwrites the stored pair.
 */
package com.tellenix.eldorado.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.android.vending.billing.InAppBillingService;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Google Play in-app billing (API 3, one-time "inapp" products): billing support, owned purchases
 * and SKU details, the purchase flow, consumption. Queries and consumes run on a worker thread and
 * answer on the main thread. Signatures are not checked here: the game's server verifies the
 * signed data and signature, so the public key is not used.
 */
public class IabHelper {
    /**
     * Called before startSetup returns, on the caller's thread.
     */
    public interface SetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    /**
     * Runs on the main thread; luaHandler and json are passed through from queryInventoryAsync
     * unchanged, so the caller can route the answer.
     */
    public interface InventoryListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory, int luaHandler, JSONObject json);
    }

    /**
     * purchase is null on every failure; luaHandler is the one given to launchPurchaseFlow.
     */
    public interface PurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase, int luaHandler);
    }

    /**
     * Runs on the main thread with the same purchase that was given to consumeAsync.
     */
    public interface ConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    // IabHelper's own codes; Google Play's are 0 and up.
    static final int BAD_RESPONSE = -1002;
    static final int SEND_INTENT_FAILED = -1004;
    /**
     * The only code with public access, so it is the one that callers outside this package can
     * compare against.
     */
    public static final int USER_CANCELLED = -1005;
    static final int UNKNOWN_PURCHASE_RESPONSE = -1006;
    /**
     * Given by consumeAsync when the purchase JSON had no purchaseToken; the store is not called
     * in that case.
     */
    static final int MISSING_TOKEN = -1007;
    /**
     * handleActivityResult matches this code to pick the purchase screen's answer out of the
     * activity's other results.
     */
    static final int REQUEST_CODE = 10001;
    private static final int API = 3;
    private static final String INAPP = "inapp";
    private static final Logger logger = LoggerFactory.getLogger(IabHelper.class);

    private final Context context;
    /**
     * Bound to the main looper, so every asynchronous listener runs on the main thread, whichever
     * worker produced the result.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set by enableDebugLogging; until then log prints nothing.
     */
    private boolean debug;
    private String debugTag;
    /**
     * Volatile so that a dispose made on any thread is seen by the runnables that post checks on
     * the main thread.
     */
    private volatile boolean disposed;
    /**
     * Non-null only while a purchase screen has been started and its result not yet handled; null
     * means that no purchase is pending.
     */
    private PurchaseFinishedListener purchaseListener;
    private int purchaseLuaHandler;

    /**
     * Only the application context is kept, so an activity passed in is not retained.
     */
    public IabHelper(Context context, String base64PublicKey) {
        this.context = context.getApplicationContext();
    }

    public void enableDebugLogging(boolean enable, String tag) {
        debug = enable;
        debugTag = tag;
    }

    public void startSetup(SetupFinishedListener listener) {
        // Any nonzero code, for example 3, is reported as "not supported".
        int response = InAppBillingService.isBillingSupported(API, context.getPackageName(), INAPP);
        log("Billing support response {}", response);
        listener.onIabSetupFinished(new IabResult(response, response == 0 ? "Setup successful." : "Billing v3 not supported."));
    }

    /** Owned purchases, plus the details of the given SKUs and of the owned ones if asked. */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final InventoryListener listener, final int luaHandler, final JSONObject json) {
        // A new thread per call, so two queries can overlap, each filling its own inventory.
        new Thread(() -> {
            Inventory inventory = new Inventory();
            IabResult result;
            try {
                // Only JSON parse errors are caught here; a bad store answer comes back as a
                // nonzero result instead.
                result = queryInventory(inventory, querySkuDetails, moreSkus);
            } catch (JSONException e) {
                result = new IabResult(BAD_RESPONSE, "Bad JSON from the store: " + e.getMessage());
            }
            final IabResult done = result;
            // The inventory is passed even on failure, and may then hold the purchases that were
            // parsed before the error.
            post(() -> listener.onQueryInventoryFinished(done, inventory, luaHandler, json));
        }).start();
    }

    private IabResult queryInventory(Inventory inventory, boolean querySkuDetails, List<String> moreSkus) throws JSONException {
        String pkg = context.getPackageName();
        Bundle owned = InAppBillingService.getPurchases(API, pkg, INAPP, null);
        int response = responseCode(owned);
        // A nonzero code stops the query before any purchase is added, so the inventory stays
        // empty.
        if (response != 0) {
            return new IabResult(response, "Error querying owned items.");
        }
        ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
        // Purchase data and signatures are paired by index, so lists of unequal length are refused
        // rather than mismatched.
        if (data == null || signatures == null || data.size() != signatures.size()) {
            return new IabResult(BAD_RESPONSE, "getPurchases() answer lacks purchase data or signatures.");
        }
        ArrayList<String> skus = new ArrayList<>();
        for (int i = 0; i < data.size(); i++) {
            Purchase purchase = new Purchase(data.get(i), signatures.get(i));
            inventory.addPurchase(purchase);
            // Owned SKUs are collected so that their details are asked for as well.
            skus.add(purchase.getSku());
        }
        if (moreSkus != null) {
            // Duplicates of owned SKUs are kept in the list; the details map still ends up with
            // one entry per SKU.
            skus.addAll(moreSkus);
        }
        // With no SKUs to ask about, no details call is made and the result is still success.
        if (querySkuDetails && !skus.isEmpty()) {
            Bundle ask = new Bundle();
            ask.putStringArrayList("ITEM_ID_LIST", skus);
            Bundle details = InAppBillingService.getSkuDetails(API, pkg, INAPP, ask);
            response = responseCode(details);
            if (response != 0) {
                return new IabResult(response, "Error querying SKU details.");
            }
            ArrayList<String> list = details.getStringArrayList("DETAILS_LIST");
            if (list == null) {
                return new IabResult(BAD_RESPONSE, "getSkuDetails() answer lacks DETAILS_LIST.");
            }
            for (String detail : list) {
                // A detail without productId throws JSONException, which ends the whole query as
                // BAD_RESPONSE.
                inventory.addSkuDetails(new ExtraInfo(detail));
            }
        }
        return new IabResult(0, "Inventory refresh successful.");
    }

    /** Buys sku with the game's purchase id as developer payload; the answer comes later as the activity's result. */
    public void launchPurchaseFlow(Activity activity, String sku, PurchaseFinishedListener listener, String developerPayload, int luaHandler) {
        // The developer payload comes back in the purchase JSON, where Purchase.getPurchaseId
        // reads it.
        Bundle buy = InAppBillingService.getBuyIntent(API, activity.getPackageName(), sku, INAPP, developerPayload);
        int response = responseCode(buy);
        log("getBuyIntent {} response {}", sku, response);
        if (response != 0) {
            // Reported at once with nothing stored, so no activity result is expected for this
            // purchase.
            listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item."), null, luaHandler);
            return;
        }
        // Stored before the screen starts, because handleActivityResult can only run after the
        // screen has been launched.
        purchaseListener = listener;
        purchaseLuaHandler = luaHandler;
        // Play's purchase screen answers the activity, which hands the result to handleActivityResult.
        PendingIntent buyIntent = buy.getParcelable("BUY_INTENT");
        try {
            // REQUEST_CODE links the screen's answer back to this helper; the empty Intent and
            // zero flags add nothing to the sender's intent.
            activity.startIntentSenderForResult(buyIntent.getIntentSender(), REQUEST_CODE, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            // Cleared so that a later result carrying REQUEST_CODE is not taken as the answer to
            // this failed launch.
            purchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(SEND_INTENT_FAILED, "Failed to send intent."), null, luaHandler);
        }
    }

    /** Ends the purchase flow with the purchase screen's answer; false if the result is not ours. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A null listener means that no purchase is pending, for example after dispose or after
        // the result was already handled, so the result is left for others.
        if (requestCode != REQUEST_CODE || purchaseListener == null) {
            return false;
        }
        PurchaseFinishedListener listener = purchaseListener;
        // Cleared before the listener runs, so each purchase finishes only once, even if the
        // listener starts another purchase.
        purchaseListener = null;
        // Without data the response counts as 0, so a RESULT_OK that carries no data falls to the
        // missing-data branch.
        int response = data == null ? 0 : responseCode(data.getExtras());
        String signedData = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
        String signature = data == null ? null : data.getStringExtra("INAPP_DATA_SIGNATURE");
        log("Purchase result {} response {}", resultCode, response);
        Purchase purchase = null;
        IabResult result;
        // The order of the branches sets precedence: RESULT_CANCELED with response 7 is reported
        // as USER_CANCELLED.
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(USER_CANCELLED, "User canceled.");
        } else if (resultCode != Activity.RESULT_OK) {
            result = new IabResult(UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase result code " + resultCode + ".");
        } else if (response != 0) {
            result = new IabResult(response, "Problem purchasing item.");
        } else if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            result = new IabResult(BAD_RESPONSE, "No purchase data or signature.");
        } else {
            try {
                purchase = new Purchase(signedData, signature);
                result = new IabResult(0, "Success.");
            } catch (JSONException e) {
                result = new IabResult(BAD_RESPONSE, "Bad purchase data: " + e.getMessage());
            }
        }
        // Called directly on the caller's thread, not through post.
        listener.onIabPurchaseFinished(result, purchase, purchaseLuaHandler);
        return true;
    }

    public void consumeAsync(final Purchase purchase, final ConsumeFinishedListener listener) {
        new Thread(() -> {
            IabResult result;
            // Without a token nothing is sent to the store.
            if (TextUtils.isEmpty(purchase.getToken())) {
                result = new IabResult(MISSING_TOKEN, "No purchase token for " + purchase.getSku() + ".");
            } else {
                int response = InAppBillingService.consumePurchase(API, context.getPackageName(), purchase.getToken());
                result = new IabResult(response, response == 0 ? "Consumed " + purchase.getSku() + "." : "Error consuming " + purchase.getSku() + ".");
            }
            // Delivered through post, so the result is dropped if dispose ran while the worker was
            // busy.
            post(() -> listener.onConsumeFinished(purchase, result));
        }).start();
    }

    /** After this no listener is called. */
    public void dispose() {
        // Results already posted check this flag when they run, so they are dropped too; workers
        // that are still running are not stopped.
        disposed = true;
        // A purchase screen that is still open is then treated as not ours by
        // handleActivityResult.
        purchaseListener = null;
    }

    private void post(Runnable runnable) {
        mainHandler.post(() -> {
            // Checked when the runnable runs, not when it is posted.
            if (!disposed) {
                runnable.run();
            }
        });
    }

    // A missing RESPONSE_CODE counts as OK.
    private static int responseCode(Bundle bundle) {
        // Read through get, so a code stored as an int or as a long both count; any value that is
        // not a number is treated as 0.
        Object code = bundle == null ? null : bundle.get("RESPONSE_CODE");
        return code instanceof Number ? ((Number) code).intValue() : 0;
    }

    private void log(String format, Object... args) {
        if (debug) {
            // Logged at debug level, so nothing appears unless the slf4j binding also allows debug
            // output.
            logger.debug(debugTag + ": " + format, args);
        }
    }
}
