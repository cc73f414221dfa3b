/*
 * Routes store calls from native code either to StoreHelperV3 or, on Amazon builds, to the Amazon
 * purchasing path, and fetches the currency package inventory over HTTP. The static entry points
 * read the singleton's `activity` to move onto the UI thread and then branch on USES_AMAZON_STORE.
 * HTTP requests carry task ids 1000 (inventory) and 1010 (receipt validation), and onTaskComplete
 * sends each reply to its handler. Inventory results go back to native code on the GL thread.
 * Purchase results go to the one stored Lua handler, which is cleared after each delivery, while
 * any pending Amazon fulfillment id is reported to PurchasingService and cleared.
 */
package com.tellenix.eldorado;

import android.app.Activity;
import android.text.TextUtils;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.RequestId;
import com.tellenix.eldorado.util.JsonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.json.JSONArray;
import org.json.JSONObject;

public class StoreHelper implements HttpTask.HttpTaskDelegate
{
    /**
     * Receives the callback id and a JSON string. postInventoryComplete calls it from a queued
     * GL-thread event.
     */
    public static native void sendAndroidGetStoreInventoryComplete(int handler, String response);
    
    /**
     * The arguments travel in an Object array, and run reads them back by index, so the order must
     * match the casts below. The int handler is autoboxed here and unboxed at the Integer cast.
     */
    public static void androidPurchaseItem(final String uid, final String token, String storeKey, final String overrideUserId, final int handler) {
        Object[] args = {uid, token, storeKey, overrideUserId, handler};
        StoreHelper.sharedManager().activity.runOnUiThread(new IGRunnable(args) {
            @Override
            public void run() {
                String uid = (String)this.objects[0];
                String token = (String)this.objects[1];
                String storeKey = (String)this.objects[2];
                String overrideUserId = (String)this.objects[3];
                int handler = (Integer)this.objects[4];
                
                // Non-Amazon builds go to StoreHelperV3. Amazon builds go to startPurchase, which
                // stores the handler that will receive the result.
                if (!EldoradoApplication.USES_AMAZON_STORE())
                {
                    StoreHelperV3.sharedManager().purchaseItem(uid, token, storeKey, overrideUserId, handler);
                }
                else
                {
                    StoreHelper.sharedManager().startPurchase(uid, token, storeKey, overrideUserId, handler);
                }
            }
        });
    }
    
    public static void androidGetStoreInventory(final String uid, final String token, final boolean all, final int callbackId)
    {
        logger.warn("Getting store inventory");
        // This IGRunnable is built as (uid, token, callbackId, all), and run reads them back as
        // firstString, secondString, data and extra. postInventoryComplete uses the same
        // positional layout.
        StoreHelper.sharedManager().activity.runOnUiThread(new IGRunnable(uid, token, callbackId, all) {
            @Override
            public void run() {
                int callbackId = (Integer)this.data;
                boolean all = (Boolean)this.extra;
                if (!EldoradoApplication.USES_AMAZON_STORE())
                {
                    StoreHelperV3.sharedManager().fetchStoreInventory(this.firstString, this.secondString, all, callbackId);
                }
                else
                {
                    StoreHelper.sharedManager().requestInventory(this.firstString, this.secondString, all, callbackId);
                }
            }
        });
    }
    
    /**
     * Creates the instance on the first call and returns that same object afterwards. The static
     * entry points therefore share one `activity`, `luaHandler` and pending fulfillment id.
     */
    public static StoreHelper sharedManager() {
        if (singletonObject == null) {
            singletonObject = new StoreHelper();
        }
        return singletonObject;
    }
    
    /**
     * For example, (-1, 0) gives { "result": "err_iap", "err_code": -1, "status_code": 0 }, which
     * native code receives in place of an inventory.
     */
    private String buildErrorResponse(int err, int statusCode) {
        return String.format(Locale.ENGLISH, "{ \"result\": \"err_iap\", \"err_code\": %d, \"status_code\": %d }", err, statusCode);
    }
    
    private void requestInventory(final String uid, final String token, final boolean all, final Integer callbackId)
    {
        HttpTask task = new HttpTask(activity, this);
        // The callback id rides on the task so that handleInventoryResponse can address its reply
        // to the right native caller.
        task.setTag(callbackId);
        final String requestURL = JNIUtils.getBaseRequestURL("/api/currency_packages/");
        
        List<NameValuePair> valuePairs = new ArrayList<NameValuePair>();
        valuePairs.add(new BasicNameValuePair("uid", uid));
        valuePairs.add(new BasicNameValuePair("token", token));
        valuePairs.add(new BasicNameValuePair("mobile", "1"));
        valuePairs.add(new BasicNameValuePair("all", all ? "1" : "0"));
        valuePairs.add(new BasicNameValuePair("client_app_id", Integer.toString(1)));

        // Joins the pairs into a form-encoded body such as
        // uid=...&token=...&mobile=1&all=0&client_app_id=1.
        String encodedParams = URLEncodedUtils.format(valuePairs, null);
        
        // The id 1000 must match the check in onTaskComplete, or the reply reaches no handler.
        HttpTask.HttpTaskArgs taskArgs = new HttpTask.HttpTaskArgs(1000, requestURL, encodedParams, false);
        
        logger.debug("Issuing request: {}", taskArgs.toCurlCommand());
        task.execute(taskArgs);
    }
    
    /**
     * A reply counts as success only when status is 0 and the HTTP code is 200. Every branch ends
     * in postInventoryComplete, so native code always gets exactly one reply for the callback id.
     */
    private void handleInventoryResponse(int taskId, int status, int reason, String data, List<String> headers, HttpTask args) {
        String respData = null;
        final int callbackId = (Integer) args.getTag();

        if (status == 0 && reason == 200) {

            // A body that does not parse as a JSON object, or an object without "result", is
            // treated as the old bare-array format. An object that lacks "result" then fails the
            // array parse below and becomes an error reply.
            boolean oldFormat = false;

            try {
                JSONObject obj = new JSONObject(data);

                boolean hasKey = obj.has("result");

                if (!hasKey) {
                    oldFormat = true;
                }
            }
            catch (Exception e) {
                oldFormat = true;
                logger.info("Old inventory format detected");
            }

            JSONArray js = null;
            JSONObject root = null;

            try {

                if (oldFormat) {
                    js = new JSONArray(data);
                } else {
                    root = new JSONObject(data);
                    js = root.getJSONArray("currency_packages");
                }

                // Each package gains formatted prices; for example, price 4.99 gives "$4.99" and
                // 10 gives "$10.00". A bad price is logged and the loop goes on, but an element
                // that is not an object throws from the cast into the outer catch.
                int npkgs = js.length();
                for (int i = 0; i < npkgs; ++i) {
                    JSONObject pkginfo = (JSONObject)js.get(i);
                    try {
                        if (!pkginfo.isNull("price")) {
                            pkginfo.put("formattedPrice", String.format(Locale.ENGLISH, "$%.2f", pkginfo.getDouble("price")));
                        }

                        if (!pkginfo.isNull("regular_price")) {
                            pkginfo.put("formatted_regular_price", String.format(Locale.ENGLISH, "$%.2f", pkginfo.getDouble("regular_price")));
                        }
                    }
                    catch (Exception e) {
                        logger.error("Cannot extract price from response={}", data);
                    }
                }

                // Wraps an old-format array as {"result":"success","currency_packages":[...]}, so
                // native code sees one shape for both formats.
                if (oldFormat) {
                    root = new JSONObject();
                    root.put("result", "success");
                    root.put("currency_packages", js);
                }

                respData = root.toString();
            }
            catch (Exception e) {
                // respData stays null and is reported as an invalid store response below
            }

            // Any parse failure above leaves respData null, and it is reported as err_code -1 with
            // status_code 0.
            if (respData == null) {
                logger.error("Invalid store response");
                respData = buildErrorResponse(-1,0);
            }

            logger.info("Calling back store complete to native");
        } else {
            logger.warn("error in store request {}: err={} responseCode={} response={}", "/api/currency_packages/", status, reason, data);
            // On transport or HTTP failure the raw values are forwarded; for example, status 0
            // with HTTP 500 gives err_code 0 and status_code 500.
            respData = buildErrorResponse(status, reason);
        }

        postInventoryComplete(callbackId, respData);
    }

    /**
     * Set by verifyAmazonReceipt to the purchase token. handleBillingSuccess and
     * handleBillingFailure each report it once to PurchasingService and then clear it.
     */
    private String pendingFulfillmentId;

    /**
     * Accepts the receipt when "result" is missing, empty or "success", and forwards the server
     * object wrapped as {"result":"success","data":{...}}. Any other result goes to
     * handleBillingFailure with an empty string, which reaches Lua as err_android_billing.
     */
    private void handleValidationResponse(int taskId, int status, int reason, String data, List<String> headers, HttpTask args) {
        JSONObject resp = null;
        String purch = "";
        if ((status == 0) && (reason == 200)) {
            try {
                resp = new JSONObject(data);
            }
            catch (Exception e) {
                logger.debug("Exception parsing Amazon purchase response={} e={}", data, e.toString());
            }
            if (resp == null) {
                handleBillingFailure("err_json_format");
            }
            else {
                String res = JsonUtils.optString(resp, "result", "");
                if (res.equals("") || res.equals("success")) {
                    JSONObject newResp = null;
                    try {
                        newResp = new JSONObject();
                        newResp.put("result", "success");
                        newResp.put("data", resp);
                        purch = newResp.toString();
                    }
                    catch (Exception e) {
                        logger.warn("Exception serializing JSON. e={}", e.toString());
                    }
                    if (newResp == null) {
                        logger.error("Error normalizing purchase json data");
                        handleBillingFailure("err_json_format");
                    }
                    else {
                        handleBillingSuccess(purch);

                        // The receipt is validated, so it is no longer outstanding.
                        Map<String, String> aData = (Map<String, String>)args.getTag();
                        // The tag is the map built in verifyAmazonReceipt. This removes the same
                        // key that was added to the outstanding set before the request.
                        DefaultsManager.removeFromStringSetKindle("eldorado.amazon.iap.outstanding", aData.get("purchase_token"));
                    }
                    return;
                }
                else {
                    logger.warn("Invalid result on Amazon validation response: {}", res);
                    handleBillingFailure("");
                }
            }
        }
        else {
            logger.warn("HTTP error validating receipt err={} responseCode={} response={}", status, reason, data);
            handleBillingFailure("err_http_error");
        }
    }

    /**
     * Queuing on the GL surface runs the native callback on the GL thread rather than the thread
     * that delivered the HTTP reply. `activity` must be an eldorado instance for this cast.
     */
    private void postInventoryComplete(final int callbackId, final String response){
        ((eldorado) activity).getGLSurfaceView().queueEvent(new IGRunnable(response, "", callbackId, null) {
            @Override
            public void run() {
                sendAndroidGetStoreInventoryComplete((Integer)(this.data), this.firstString);
            }
        });

    }

    /**
     * Amazon is told FULFILLED even when no Lua handler is waiting. Resetting the handler to 0
     * lets each handler receive only one purchase result, since 0 means none pending.
     */
    private void handleBillingSuccess(final String response) {
        logger.info("postBillingSuccessToLua: {}", response);
        if(pendingFulfillmentId != null){
            PurchasingService.notifyFulfillment(pendingFulfillmentId, FulfillmentResult.FULFILLED);
            pendingFulfillmentId = null;
        }
        if (this.luaHandler == 0) {
            logger.warn("Got billing success response but no lua handler. response={}", response);
            return;
        }
        
        JNIUtils.callLuaHandlerWithString(this.luaHandler, response);
        this.luaHandler = 0;
    }
    
    /**
     * Reports UNAVAILABLE for a pending fulfillment. An empty response is replaced with the
     * generic err_android_billing JSON before it is passed to Lua.
     */
    public void handleBillingFailure(final String response){
        logger.info("postBillingFailureToLua: {}", response);
        if(pendingFulfillmentId != null){
            PurchasingService.notifyFulfillment(pendingFulfillmentId, FulfillmentResult.UNAVAILABLE);
            pendingFulfillmentId = null;
        }
        if (this.luaHandler == 0){
            logger.warn("Got billing failure response but no Lua handler. response={}", response);
            return;
        }
        
        JNIUtils.callLuaHandlerWithString(this.luaHandler, TextUtils.isEmpty(response) ? "{ \"result\": \"err_android_billing\" }" : response);
        this.luaHandler = 0;
    }
    
    private void startPurchase(String userId, String token, String storeKey, String builderUserId, int luaHandler){
        logger.trace("Purchasing item: {} purchaseID={}", storeKey, builderUserId);
        boolean success = false;
        try {
            if (EldoradoApplication.USES_AMAZON_STORE()){
                // Returns a request id once the purchase request is made; a success flag here
                // means only that the call did not throw.
                RequestId requestId = PurchasingService.purchase(storeKey);
                logger.debug("purchase requestId={}", requestId.toString());
                success = true;
            }else {
                logger.error("Should not be here");
            }
        }
        catch(Exception e){
            logger.warn("Exception purchasing item: {}", e.toString());
        }
        // The handler is stored before the failure check so that handleBillingFailure finds it. A
        // new purchase overwrites any handler still waiting.
        this.luaHandler = luaHandler;
        if(!success) {
            handleBillingFailure("");
        }
    }

    private static final Logger logger = LoggerFactory.getLogger(StoreHelper.class);
    private static boolean m_hasReportedBillingVersion = false;
    
    Activity activity;
    /**
     * Zero means no Lua callback is waiting for a purchase result.
     */
    int luaHandler = 0;
    private static StoreHelper singletonObject;


    /**
     * Returns false without sending a request when the stored player id or auth token is empty.
     * pendingFulfillmentId is assigned before these checks, so it stays set even in that case.
     */
    public boolean verifyAmazonReceipt(final String userId, final String purchaseToken, final String storeKey) {
        final String TAG = "/api/verify_amazon_receipt_v2/";
        
        HttpTask task = new HttpTask(activity, this);
        
        pendingFulfillmentId = purchaseToken;

        final String requestURL = JNIUtils.getBaseRequestURL(TAG);
        
        String uid = getValueFromDefaults("pref.player_id", "");
        String authToken = "";

        if(uid == null || uid.isEmpty()) {
            logger.warn("empty {}", "pref.player_id");
            return false;
        }

        authToken = getValueFromDefaults("pref.persist_auth_token", "");
        if(authToken == null || authToken.isEmpty()) {
            logger.warn("empty {}", "pref.persist_auth_token");
            return false;
        }
        
        // The token is recorded as outstanding before the request goes out. Only a successful
        // validation removes it, so failed or unanswered validations leave it in the set.
        DefaultsManager.addToStringSetKindle("eldorado.amazon.iap.outstanding", purchaseToken);

        List<NameValuePair> valuePairs = new ArrayList<NameValuePair>();
        valuePairs.add(new BasicNameValuePair("uid", uid));
        valuePairs.add(new BasicNameValuePair("token", authToken));
        valuePairs.add(new BasicNameValuePair("amazon_user_id", userId));
        valuePairs.add(new BasicNameValuePair("purchase_token", purchaseToken));
        valuePairs.add(new BasicNameValuePair("sku", storeKey));
        valuePairs.add(new BasicNameValuePair("client_app_id", Integer.toString(1)));

        // The map travels as the task tag so that the validation handler can find the purchase
        // token again.
        Map<String, String> maparg = new HashMap<>();
        maparg.put("amazon_user_id", userId);
        maparg.put("purchase_token", purchaseToken);
        task.setTag(maparg);

        String encodedParams = URLEncodedUtils.format(valuePairs, null);
        
        // The id 1010 makes onTaskComplete send the reply to handleValidationResponse.
        HttpTask.HttpTaskArgs taskArgs = new HttpTask.HttpTaskArgs(1010, requestURL, encodedParams, false);
        
        logger.debug("Issuing request: {}", taskArgs.toCurlCommand());
        task.execute(taskArgs);
        
        return true;
    }
    
    private static String getValueFromDefaults(String key, String defaultValue){
        // Prefer the native defaults, then the app's stored string, then the given default.
        String val = JNIUtils.defaultsGetStringForKey(key,  "");
        if (!TextUtils.isEmpty(val)) {
            return val;
        }
        val = DefaultsManager.getAppString(key, "");
        return TextUtils.isEmpty(val) ? defaultValue : val;
    }

    @Override
    public void onTaskComplete(int task, int status, int reason, int bytes, String data, List<String> headers, final HttpTask args) {
        // Routes the reply by task id. An unknown id is only logged, so no native or Lua callback
        // fires for it.
        if (task == 1000)
        {
            handleInventoryResponse(task, status, reason, data, headers, args);
        }
        else if (task == 1010)
        {
            handleValidationResponse(task, status, reason, data, headers, args);
        }
        else {
            logger.debug("http onComplete but we don't handle it. requestID={} response={}", task, data);
        }
    }
    
    @Override
    public Object clone() throws CloneNotSupportedException{
        throw new CloneNotSupportedException();
    }
}
