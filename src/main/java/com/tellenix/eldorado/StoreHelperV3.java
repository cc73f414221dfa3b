/*
 * Loads the store's currency packages from the game server, asks Google Play for their SKU
 * details, adds display prices and returns the package JSON to a Lua handler. It also runs the
 * purchase flow, sends each completed purchase to the server for signature checking, consumes it
 * when the server accepts it or reports a duplicate, and retries with a delay on HTTP errors.
 * Inventory runs fetchStoreInventory, request 1001, onCompleteHttpGetStoreInventoryV3,
 * queryInventoryAsync, onQueryInventoryFinished, formatInventoryPrices, then the GL thread.
 * Purchases run purchaseItem, onIabPurchaseFinished, verifyPurchase, request 1002,
 * onCompleteHttpServerValidationV3, consume, then onConsumeFinished re-queries owned purchases.
 * The singleton holds the billing helper, last inventory, SKU list and retry counter, and init
 * must run first.
 */
package com.tellenix.eldorado;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;

import com.tellenix.eldorado.billing.ExtraInfo;
import com.tellenix.eldorado.billing.IabHelper;
import com.tellenix.eldorado.billing.IabResult;
import com.tellenix.eldorado.billing.Inventory;
import com.tellenix.eldorado.billing.Purchase;
import com.tellenix.eldorado.util.JsonUtils;
import com.tapjoy.Tapjoy;

import java.net.URLDecoder;
import java.sql.Timestamp;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

// Helper for receiving inventory and handling purchases
public class StoreHelperV3 implements HttpTask.HttpTaskDelegate, IabHelper.PurchaseFinishedListener, IabHelper.InventoryListener, IabHelper.ConsumeFinishedListener
{
    protected static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(StoreHelperV3.class);
    /**
     * Shared log template; each call site takes copy() before adding its own fields instead of
     * adding them to this instance.
     */
    public static SplunkLog splunk = new SplunkLog().appendExtra("&google_version=3").setLogName("iap").setLogger(LOG);

    //global instance for singleton
    private static StoreHelperV3 singletonObject;

    /**
     * Set by init; used to build HttpTasks, to reach the GL view for Lua callbacks and to start
     * the purchase flow.
     */
    private eldorado activity;
    /**
     * Created in setupBilling and set back to null by dispose; consume and launch calls use it
     * without a null check.
     */
    private IabHelper m_iabHelper = null;
    /**
     * Last successful Google Play query; read by formatInventoryPrices, purchaseItem and
     * postBillingSuccessToLua for SKU details and leftover purchases.
     */
    private Inventory m_inventory = null;
    /**
     * SKUs from the latest store response, reused by queryOwnedPurchases when it re-queries owned
     * purchases.
     */
    private List<String> m_GetInventorySkus = null;
    /**
     * Retry counter shared by every purchase; it is only incremented, on each scheduled validation
     * retry, and goes into every log entry.
     */
    private int m_attempt = 0;

    /**
     * Builds the inventory error JSON; for err 3 and httpCode 500 it gives { "result": "err_iap",
     * "err_code": 3, "status_code": 500 }, and Locale.ENGLISH keeps the digits ASCII.
     */
    private String FormatErrorJSON(int err, int httpCode)
    {
        String fmt = "{ \"result\": \"err_iap\", \"err_code\": %d, \"status_code\": %d }";
        String DOMError = String.format(Locale.ENGLISH, fmt, err, httpCode);
        return DOMError;
    }

    /**
     * A handler id of 0 means no Lua callback is waiting, so the cancel is only logged.
     */
    private void postCancelToLua(int luaHandler)
    {
        if (luaHandler == 0)
        {
            LOG.error("Got billing cancel response but no lua handler");
            return;
        }
        String res = "{ \"result\": \"err_cancel\" }";

        JNIUtils.callLuaHandlerWithString(luaHandler, res);
    }

    /**
     * Routes finished HTTP requests by the IDs this class assigns: 1001 from fetchStoreInventory
     * and 1002 from verifyPurchase.
     */
    @Override
    public void onTaskComplete(int requestID, int error, int httpStatusCode, int extra, String response, List<String> requestData, HttpTask task)
    {
        if (requestID == 1001)
        {
            onCompleteHttpGetStoreInventoryV3(requestID, error, httpStatusCode, response, requestData, task);
        }
        else if (requestID == 1002)
        {
            onCompleteHttpServerValidationV3(error, httpStatusCode, response, requestData, task);
        }
        else
        {
            LOG.warn("HTTP onComplete but we don't handle it. requestID={}", requestID);
        }
    }

    /**
     * The task tag is the Integer Lua handler set in fetchStoreInventory.
     */
    private void onCompleteHttpGetStoreInventoryV3(int requestID, int error, int httpStatusCode, String response, List<String> requestData, HttpTask task)
    {
        LOG.info("onCompleteHttpGetStoreInventoryV3");

        // Get the Lua handler that was passed in the original android request for comletion
        int luaHandler = (Integer)task.getTag();

        // A transport error or any non-200 status goes straight to Lua as err_iap, and Google Play
        // is not queried.
        if ((error != 0) || (httpStatusCode != 200))
        {
            LOG.warn("error in store request {}: err={} responseCode={} response={}", "/api/currency_packages/", error, httpStatusCode, response);
            String res = FormatErrorJSON(error, httpStatusCode);
            notifyInventoryComplete(luaHandler, res);
            return;
        }

        // All the skus ids for IAP we will query from Google Play
        m_GetInventorySkus = new ArrayList<>();

        JSONObject json = null;

        // If the body fails to parse, json stays null and the query still runs;
        // formatInventoryPrices then treats the null json as nothing to format.
        try
        {
            json = new JSONObject(response);
            JSONArray packages = json.getJSONArray("currency_packages");
            for(int i=0; i< packages.length();i++)
            {
                JSONObject item = (JSONObject) packages.get(i);
                // A package without iap_sku is skipped, so its SKU is not queried.
                try{
                    String sku = item.getString("iap_sku");
                    m_GetInventorySkus.add(sku);
                }catch (Exception e){
                }
            }
        }
        catch (Exception ex)
        {
            splunk.copy().setMessage("error_in_parsing_response_json").setErrorMessage(ex.getLocalizedMessage()).appendExtra("&response=" + response).send();
        }

        LOG.debug("Skus queried: {}", m_GetInventorySkus);
        // The parsed json goes along with the query so the inventory callback can write prices
        // into these same package objects.
        if (m_iabHelper != null)
            m_iabHelper.queryInventoryAsync(true, m_GetInventorySkus, this, luaHandler, json);
        else
            splunk.copy().setErrorMessage("m_iabHelper_null_on_get_store_inventory_http_return").send();
    }

    private void onCompleteHttpServerValidationV3(int error, int httpStatusCode, String response, List<String> requestData, HttpTask task)
    {
        LOG.info("onCompleteHttpServerValidation: {}", response);

        // Tag map built in verifyPurchase holding the purchase and the Lua handler that started
        // it.
        Map<String, Object> tag = (HashMap<String, Object>)(task.getTag());
        Purchase purchase = (Purchase)tag.get("purchase");
        int luaHandler = (int)tag.get("luaHandler");
        final Purchase finalPurchase = purchase;
        final int finalLuaHandler = luaHandler;

        // If we get a 200 then we treat it as a successful validation, otherwise we re-try at some later time
        if ((error == 0) && (httpStatusCode == 200))
        {
            JSONObject responseJSON = null;
            try{
                responseJSON = new JSONObject(response);
            } catch (Exception ex) {
                splunk.copy().setMessage("exception_parsing_validation_response").setPurchaseInfo(purchase).setErrorMessage(ex.toString()).setErrorCode(error).appendExtra("&state=server_validation_complete&status_code=" + httpStatusCode + "&attempt=" + m_attempt + "&response=" + response).send();
            }

            // A 200 response whose body is not JSON is reported to Lua as err_json_format, with no
            // retry and no consume.
            if (responseJSON == null)
            {
                postBillingFailureToLua("err_json_format", finalLuaHandler);
                return;
            }

            // A missing result field reads as "missing_result_field" and so takes the failure
            // branch below.
            String result = JsonUtils.getString(responseJSON, "result", "missing_result_field");
            if (!result.equals("success"))
            {
                splunk.copy().setErrorMessage("invalid_response_on_validation_response").setPurchaseInfo(purchase).appendExtra("&state=server_validation_complete&status_code=" + httpStatusCode + "&attempt=" + m_attempt + "&result="+result + "&response="+response).send();
                // The server's raw response is passed to Lua as the failure string.
                postBillingFailureToLua(response, finalLuaHandler);
                if(result.equals("duplicate_receipt")){
                    // A duplicate receipt is still consumed to clear it
                    consumePurchase(purchase);
                }
                return;
            }

            splunk.copy().setPurchaseInfo(purchase).appendExtra("&state=server_validation_complete&status_code=" + httpStatusCode + "&attempt=" + m_attempt+ "&result="+result).send();
            
            // The purchase is consumed only after the server accepts it, so an unaccepted purchase
            // stays owned and is re-validated later.
            if (purchase != null)
            {
                consumePurchase(purchase);
            }
            else
            {
                LOG.error("How on earth can the m_currentPurchase==null???");
            }
            // Lua is told of success whether or not a purchase was found in the tag.
            postBillingSuccessToLua(response, purchase, finalLuaHandler);
        }
        else
        {
            // Any transport error or non-200 status is treated as temporary, and the same purchase
            // is re-sent after a delay.
            splunk.copy().setMessage("server_validation_http_status_error").setPurchaseInfo(purchase).setErrorMessage("http_status_error").setErrorCode(error).appendExtra("&state=server_validation_complete&status_code=" + httpStatusCode + "&attempt=" + m_attempt).send();

            // The retry interval is a Lua constant in seconds, defaulting to 4 when missing or
            // empty; "2.5" gives 2500 ms, and "0.5" gives 500 ms, which the floor below raises to
            // 1000 ms.
            String intervalString = JNIUtils.getLuaConstantValueForKey("http_500_retry_interval_iap");
            double retryTime = 4.0;
            if (intervalString != null && !intervalString.equalsIgnoreCase(""))
                retryTime = Double.parseDouble(intervalString);
            retryTime = retryTime * 1000.0;
            int millis = ((Double)retryTime).intValue();
            if (millis <= 1000)
                millis = 1000;

            // only attempt to try again if there is a purchase to resubmit
            if (finalPurchase != null)
            {
                m_attempt++;
                // resubmit the request for processing after the retry interval
                new Handler().postDelayed(new Runnable() {
                @Override
                    public void run() {
                        StoreHelperV3.this.verifyPurchase(finalPurchase, finalLuaHandler);
                    }
                }, millis);
            }
        }
    }

    /**
     * Lua must be called on the GL thread, so the call is queued there; run reads the handler back
     * from data and the JSON from firstString.
     */
    private void notifyInventoryComplete(int luaHandler, String jsonString)
    {
        activity.getGLSurfaceView().queueEvent(
        new IGRunnable(jsonString, "", luaHandler, null) {
            @Override
            public void run() {
                StoreHelper.sendAndroidGetStoreInventoryComplete((Integer)data, firstString);
            }
        });
    }

    // Adds the formatted prices to the store packages and hands the result to Lua
    private void formatInventoryPrices(int luaHandler, JSONObject json, Inventory inventory)
    {
        // Owned-purchase queries pass a null json, so they stop here and Lua gets no inventory
        // callback.
        if (inventory == null || json == null)
        {
            LOG.warn("handleFinalInventoryResponse ignored: m_inventory={} m_GetInventoryCallback={}", inventory, json);
            return;
        }

        try
        {
            // Only the US locale gets prices built from Google Play micros; every other locale
            // takes Play's preformatted price string.
            Locale loc = Locale.getDefault();

            double price = 0.0;
            double non_promotion_price = 0.0;

            int amountInMicros = 0;
            double amountInStdUnits = 0;
            String currencyCode = "";

            // Each package object is changed in place, so the json sent to Lua at the end carries
            // the added price fields.
            JSONArray packages = json.getJSONArray("currency_packages");
            for (int i = 0; i < packages.length(); i++)
            {
                JSONObject item = (JSONObject) packages.get(i);

                ExtraInfo info = null;
                String sku = "";
                String formattedStyledPrice = "";
                String formattedPrice = "";
                String decodedPrice = "";

                boolean isNan = false;

                try
                {
                    sku = item.getString("iap_sku");
                    // SKU details come from m_inventory, which onQueryInventoryFinished sets to
                    // this same inventory just before this call.
                    info = m_inventory.getSkuDetails(sku);
                    // A package with no Play details keeps only the fields the server sent.
                    if (info == null)
                    {
                        LOG.debug("No SKU details matching: {}", item);
                        continue;
                    }

                    if (loc.equals(Locale.US))
                    {
                        price = item.getDouble("price");
                        non_promotion_price = item.getDouble("regular_price");

                        // Missing, NaN or non-positive server prices switch this item to the
                        // dollar fallback below.
                        if (Double.isNaN(price) ||  price <= 0.0d || Double.isNaN(non_promotion_price) ||  non_promotion_price <= 0.0d)
                        {
                            // fall back to the plain dollar prices below
                            isNan = true;
                        }
                        else
                        {
                            NumberFormat.getCurrencyInstance(loc);
                            // The sale-to-regular ratio turns Play's price into a regular price;
                            // server 4.99 and 9.98 give 0.5, so 4990000 micros shows "$ 4.99" and
                            // a regular price of "$ 9.98".
                            double multiplier = (price) / (non_promotion_price);
                            amountInMicros = info.getPriceAmountMicros();
                            item.put("price_amount_micros",amountInMicros);
                            currencyCode = info.getCurrencyCode();
                            item.put("price_locale", currencyCode);

                            //Get the currency symbol from the currency code
                            Currency c = Currency.getInstance(currencyCode);
                            String currencySymbol = c.getSymbol();

                            amountInStdUnits = amountInMicros / 1000000.0d;

                            formattedPrice = URLDecoder.decode(String.format("%s %s", currencySymbol, amountInStdUnits), "UTF-8");
                            item.put("formattedPrice", formattedPrice);

                            formattedPrice = URLDecoder.decode(String.format("%s %s", currencySymbol, ((double) amountInMicros)/multiplier/1000000.0d), "UTF-8");
                            item.put("formatted_regular_price", formattedPrice);

                            isNan =false;

                            // Only the first package's formatting details are sent to the log.
                            if (i == 0)
                            {
                                try
                                {
                                    decodedPrice = URLDecoder.decode(item.getString("formatted_regular_price"), "UTF-8");
                                    formattedStyledPrice = item.getString("formatted_regular_price");
                                    formattedPrice = item.getString("formattedPrice");

                                    String details = "&sku_formatted_price=" + info.getPrice() +
                                    "&sku_formatted_price_dec=" + decodedPrice +
                                    "&formatted_regular_price=" + formattedStyledPrice +
                                    "&formatted_price=" + formattedPrice +
                                    "&currency_code=" + currencyCode +
                                    "&price_local_micros=" + amountInMicros;

                                    splunk.copy().setMessage("formatting").appendExtra(details).send();
                                }
                                catch(Exception logEx)
                                {
                                    // the prices are already set, so no fallback is needed here
                                    splunk.copy().setMessage("error_computing_the_formatted_price").setErrorMessage(logEx.getLocalizedMessage()).send();
                                }
                            }
                        }
                    }
                    else
                    {
                        // Outside the US only formattedPrice is set; formatted_regular_price is
                        // left as the server sent it.
                        item.put("formattedPrice", info.getPrice());
                    }
                }
                catch(Exception inner_ex)
                {
                    // Any failure while formatting one item marks it for the fallback without
                    // stopping the other items.
                    isNan = true;
                    splunk.copy().setMessage("error_computing_the_formatted_price").setErrorMessage(inner_ex.getLocalizedMessage()).send();
                }

                // The fallback shows the server's dollar prices to two decimals, so a price of 4.5
                // becomes "$4.50".
                if(isNan)
                {
                    try 
                    {
                        price = item.getDouble("price");
                        formattedPrice = String.format(Locale.ENGLISH, "$%.2f", price);
                        item.put("formattedPrice", formattedPrice);

                        formattedPrice = String.format(Locale.ENGLISH, "$%.2f", item.getDouble("regular_price"));
                        item.put("formatted_regular_price", formattedPrice);
                        if(i == 0)
                        {
                            splunk.copy().setMessage("failed_to_format_price").setExtraInfo(info).send();
                        }
                    }
                    catch(Exception itemEx)
                    {
                        splunk.copy().setMessage("error_setting_a_call_back_price").setErrorMessage(itemEx.getLocalizedMessage()).send();
                    }
                }
            }
        }
        catch (Exception e)
        {
            splunk.copy().setMessage("error_in_price_formatting").setErrorMessage(e.getLocalizedMessage()).send();
        }

        // Lua gets the package JSON even when formatting failed partway through.
        notifyInventoryComplete(luaHandler, json.toString());
    }

    /**
     * The result arrives in onConsumeFinished, which then looks for further owned purchases.
     */
    private void consumePurchase(Purchase p)
    {
        LOG.info("consumeItem");
        m_iabHelper.consumeAsync(p, this);
    }

    /**
     * Sends the purchase's signed data and signature to the server; handler 0 is used for
     * re-validating leftover purchases, so no Lua callback gets the reply.
     */
    private void verifyPurchase(Purchase purchase, int luaHandler)
    {
        splunk.copy().setPurchaseInfo(purchase).appendExtra("&state=begin_verification&attempt=" + m_attempt).send();
        String playerID = DefaultsManager.getAppString("pref.player_id", "");
        // Without a stored player id the server cannot credit anyone, so the purchase fails at
        // once and stays unconsumed.
        if (TextUtils.isEmpty(playerID))
        {
            splunk.copy().setPurchaseInfo(purchase).setErrorMessage("player_id_empty").appendExtra("&state=begin_verification&attempt="+m_attempt).send();
            postBillingFailureToLua(null, luaHandler);
            return;
        }

        String requestURL = JNIUtils.getBaseRequestURL("/api/verify_google_play_signature_v3/");
        try
        {
            List<NameValuePair> paramArray = new ArrayList<NameValuePair>();
            paramArray.add(new BasicNameValuePair("uid", playerID));
            paramArray.add(new BasicNameValuePair("signed_data", purchase.getSignedData()));
            paramArray.add(new BasicNameValuePair("signature", purchase.getSignature()));
            paramArray.add(new BasicNameValuePair("purchaseID", purchase.getPurchaseId()));
            String paramString = URLEncodedUtils.format(paramArray, null);

            HttpTask theTask = new HttpTask(activity, this);

            // Add the purchase details to the tag so the validation response can be matched to them
            Map<String, Object> tagMap = new HashMap<String, Object>();
            tagMap.put("signedData", purchase.getSignedData());
            tagMap.put("purchase", purchase);
            tagMap.put("luaHandler", luaHandler);
            theTask.setTag(tagMap);

            // ID 1002 sends the response to onCompleteHttpServerValidationV3.
            HttpTask.HttpTaskArgs theArgs = new HttpTask.HttpTaskArgs(1002, requestURL, paramString, false);
            LOG.debug("Issuing request: {}", theArgs.toCurlCommand());
            theTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, theArgs);
        }
        catch (Exception ex2)
        {
            splunk.copy().setMessage(ex2.toString()).setPurchaseInfo(purchase).appendExtra("&state=begin_verification&attempt=" + m_attempt).setErrorMessage("error_dispatching_verfication_request").send();
            // A failure to dispatch the request is reported to Lua but not retried.
            postBillingFailureToLua(null, luaHandler);
        }
    }

    /**
     * A handler of 0 drops the failure; a null or empty string becomes the generic
     * err_android_billing JSON.
     */
    private void postBillingFailureToLua(String errString, int luaHandler)
    {
        LOG.info("postBillingFailureToLua: {}", errString);
        if (luaHandler == 0)
        {
            LOG.warn("Got billing failure response but no Lua handler. response={}", errString);
            return;
        }

        if (TextUtils.isEmpty(errString))
        {
            errString = "{ \"result\": \"err_android_billing\" }";
        }

        JNIUtils.callLuaHandlerWithString(luaHandler, errString);
    }

    /**
     * With a handler of 0 the success goes to Lua as an IAP_complete command instead, and the
     * method returns before the purchase tracking below.
     */
    private void postBillingSuccessToLua(String response, Purchase purchase, int luaHandler)
    {
        LOG.info("postBillingSuccessToLua: {}", response);

        if (luaHandler == 0)
        {
            LOG.info("Got billing success response but no lua handler. Dispatching signal instead. response={}", response);
            JNIUtils.callLuaHandleCommand(CONST.kLBMessage_IAP_complete, response);
            return;
        }
        else
        {
            JNIUtils.callLuaHandlerWithString(luaHandler, response);
        }

        // Notify tapjoy of the sucessful purchase in order for them to track 
        if (purchase != null)
        {
            // Tracking needs the SKU details from the last inventory query; a SKU missing from it
            // skips both tracking and the success log.
            ExtraInfo info = m_inventory.getSkuDetails(purchase.getSku());
            if (info != null)
            {
                // Every character except digits and '.' is stripped from Play's price string, so
                // "$1,299.00" gives 1299.00.
                Tapjoy.trackPurchase(info.getSku(), info.getCurrencyCode(), Double.parseDouble(info.getPrice().replaceAll("[^\\d.]","")), "");
                splunk.copy().setMessage("purchase_success").setPurchaseInfo(purchase).setExtraInfo(info).appendExtra("&state=complete&lua_handler=" + luaHandler).send();

                String playerId = DefaultsManager.getAppString("pref.player_id", "");
                Date date = new Date();
                Timestamp time = new Timestamp(date.getTime());
                // A key/value event line linking the player, the time, the SKU and the transaction
                // id.
                String data = String.format("&n=%s&uid=%s&ts=%s&k1=sku&v1=%s&k2=transaction_id&v2=%s", "purchase_event_metadata", playerId, time.toString(), info.getSku(), purchase.getTransactionId());
                splunk.copy().appendExtra(data).send();
            }
        }

    }

    /**
     * Play reports the outcome to onIabPurchaseFinished along with the same luaHandler.
     */
    private void launchPurchaseFlow(String productID, String purchaseID, int luaHandler)
    {
        LOG.info("launchPurchaseFlow");

        // Launch the in-app purchase flow.
        m_iabHelper.launchPurchaseFlow(activity, productID, this,  purchaseID, luaHandler);
    }

    /**
     * Setup finishes asynchronously; a failure is only logged, and m_iabHelper stays set.
     */
    private void setupBilling()
    {
        String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

        m_iabHelper = new IabHelper(activity, base64EncodedPublicKey);

        if (EldoradoApplication.IS_DEBUG())
        {
            m_iabHelper.enableDebugLogging(true, "StoreHelperV3");
        }

        // Initializes the { iabHelper}.
        LOG.info("Starting setup.");
        m_iabHelper.startSetup(new IabHelper.SetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                LOG.info("Startup finished");
                if (!result.isSuccess())
                {
                    splunk.copy().setMessage("problem_settup_up_billing").setErrorMessage(result.getMessage()).setErrorCode(result.getResponse()).send();
                }
            }
        });
    }

    // Query { Google Play} and determine if the item has already been purchased,
    // consuming it if it has.
    private void queryOwnedPurchases()
    {
        LOG.info("checkForAlreadyPurchasedItems");
        // Begins a specific asynchronous query for the inventory.
        m_iabHelper.queryInventoryAsync(true, m_GetInventorySkus, this, 0, null);
    }

    // Singleton accessor
    public static synchronized StoreHelperV3 sharedManager()
    {
        if (singletonObject == null) singletonObject = new StoreHelperV3();
        return singletonObject;
    }

    //Disable clone method
    @Override
    public Object clone() throws CloneNotSupportedException
    {
        throw new CloneNotSupportedException();
    }

    /**
     * Releases the billing helper; later calls on the null helper are logged by onActivityResult
     * and queryInventory's HTTP return.
     */
    public void dispose()
    {
        if (m_iabHelper != null)
        {
            m_iabHelper.dispose();
            m_iabHelper = null;
        }
    }

    // Forwards the activity result of the in-app billing flow to the billing helper
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        if (m_iabHelper != null)
        {
            m_iabHelper.handleActivityResult(requestCode, resultCode, intent);
        }
        else
        {
            splunk.copy().setErrorMessage("m_iabHelper_null_on_activity_result").send();
        }
    }

    // Callback for when finished querying the { mInventory}.
    @Override
    public void onQueryInventoryFinished(IabResult result, Inventory inventory, int luaHandler, JSONObject jsonObject)
    {
        LOG.info("Query inventory finished.");

        // Is it a failure?
        if (result.isFailure())
        {
            splunk.copy().setMessage("failed_to_get_store_inventory").setErrorMessage(result.getMessage()).setErrorCode(result.getResponse()).send();
            // An owned-purchase query that fails is only logged, since there is no handler to
            // tell.
            if (luaHandler != 0)
            {
                String res = FormatErrorJSON(1,0);
                notifyInventoryComplete(luaHandler, res);
            }
            return;
        }

        LOG.trace("Query inventory was successful. result={} inventory={}", result, inventory);
        // Stored before formatting because formatInventoryPrices reads SKU details from this
        // field.
        m_inventory = inventory;

        formatInventoryPrices(luaHandler,jsonObject,inventory);

        // check for previously added IAP...
        if (m_inventory.getAllPurchases().size() > 0)
        {
            LOG.trace("Existing purchases inventory: {} luaHandler: {}", m_inventory.getAllPurchases(), luaHandler);
            for  (Purchase p : m_inventory.getAllPurchases())
            {
                LOG.debug("Attempting to re-validate {}", p);
                verifyPurchase(p, 0);
                return;
            }
        }
    }

    // Callback for when a purchase is finished
    @Override
    public void onIabPurchaseFinished(IabResult result, Purchase info, int luaHandler)
    {
        LOG.info("onIabPurchaseFinished");

        // Is it a failure?
        if (result.isFailure())
        {
            LOG.warn("onIabPurchaseFinished response={} message={}", result.getResponse(), result.getMessage());

            // if we get here, the purchase was cancelled or failed
            int response = result.getResponse();
            SplunkLog blob = splunk.copy().appendExtra("&state=iab_purchase_finished");
            String message = "";
            // A user cancel goes to Lua as err_cancel rather than as a failure.
            if (response == IabHelper.USER_CANCELLED)
            {
                message = "iab_purchase_canceled";
                postCancelToLua(luaHandler);
            }
            else
            {
                message = "iab_purchase_error";
                postBillingFailureToLua(null, luaHandler);
            }

            blob.setMessage(message).setErrorMessage(result.getMessage()).send();
            return;
        }
        else
        {
            
            // A successful Play purchase is not final until the server validates it, so it goes to
            // verification with the caller's handler.
            verifyPurchase(info, luaHandler);
            
        }

    }

    // Invoked when consuming the item ('info') has finished. On failure, response indicates why there was a problem, e.g. item was already consumed.
    @Override
    public void onConsumeFinished(Purchase info, IabResult response)
    {
        SplunkLog blob;
        String message;
        if (response.isFailure())
        {
            blob = splunk.copy().setPurchaseInfo(info).setErrorMessage(response.getMessage()).setErrorCode(response.getResponse());
            message = "&state=iab_consume_failed";
        }
        else
        {
            blob = splunk.copy().setPurchaseInfo(info).setErrorCode(response.getResponse());
            message = "&state=iab_consume_success";
        }
        blob.appendExtra(message).send();

        //Cleanup the inventory after processing this item (check to see if further unprocessed items exist)
        queryOwnedPurchases();
    }

    // Stores the activity and sets up billing.
    public void init(eldorado activity)
    {
        this.activity = activity;
        setupBilling();
    }

    // Attempts to start the IAP purchase flow. A pending purchase is re-validated first instead, if there is one.
    public void purchaseItem(String transactionID, String transactionReceipt, String productID, String purchaseID, int luaHandler) 
    {
        LOG.debug("purchaseItem productID={}", productID);
        //If we already have a mInventory populated then see if we have already made the purchase, if so then
        // stop here.
        if (m_inventory != null && m_inventory.getAllPurchases().size() > 0) {
            boolean processedPurchase = false;

            LOG.info("Existing purchases: {}", m_inventory.getAllPurchases());
            LOG.info("Existing purchases");
            for(Purchase p : m_inventory.getAllPurchases())
            {
                // If we already have a purchase to process then process it
                LOG.info("Attempting to re-validate {}", p);
                verifyPurchase(p, 0);
                processedPurchase = true;

                // Only process one exsiting purchase if available...
                break;
            }

            // quit here as by definition we must have at some point attempted to re-validate this item
            if (processedPurchase) { return; }
        }

        // The begin log is sent now, and the same blob is reused below if launching throws.
        SplunkLog blob = splunk.copy().appendExtra("&state=begin_purchase_flow").setProductId(productID).setPurchaseId(purchaseID).send();

        boolean hadError = false;
        try
        {
            launchPurchaseFlow(productID, purchaseID, luaHandler);
        }
        catch (Exception ex)
        {
            hadError = true;
            blob.setMessage("exception_during_purchase").setErrorMessage(ex.toString()).send();
        }

        if (hadError)
        {
            // An empty string becomes the generic err_android_billing JSON in
            // postBillingFailureToLua.
            postBillingFailureToLua("", luaHandler);
        }
    }

    // perform the request & do callback
    public void fetchStoreInventory(String udid, String token, boolean showZeroValueGas, Integer luaHandlerId)
    {
        LOG.info("getStoreInventory");

        HttpTask theTask = new HttpTask(activity, this);

        Integer luaHandler = luaHandlerId;
        theTask.setTag(luaHandler);

        String requestURL = JNIUtils.getBaseRequestURL("/api/currency_packages/");

        List<NameValuePair> paramArray = new ArrayList<NameValuePair>();
        paramArray.add(new BasicNameValuePair("uid", udid));
        paramArray.add(new BasicNameValuePair("token", token));
        paramArray.add(new BasicNameValuePair("mobile", "1"));
        // "all" asks the server to include packages such as zero-value gas when showZeroValueGas
        // is true.
        paramArray.add(new BasicNameValuePair("all", showZeroValueGas?"1":"0"));
        paramArray.add(new BasicNameValuePair("client_app_id", "1"));
        String paramString = URLEncodedUtils.format(paramArray, null);
        HttpTask.HttpTaskArgs theArgs = new HttpTask.HttpTaskArgs(1001, requestURL, paramString, false);
        LOG.debug("Issuing request: {}", theArgs.toCurlCommand());

        // This AsyncTask method requires the same parameter types as the AsyncTask's doInBackground()
        theTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, theArgs);
    }

}
