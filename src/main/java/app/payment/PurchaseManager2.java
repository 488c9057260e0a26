/*
 * Runs an in-app purchase flow and a product-info lookup against a game-services backend and a
 * separate HTTP payment API, and reports every outcome through a BillingListener. Only one session
 * runs at a time: beginSession validates a request and records the mode, callback id, product and
 * payload, and completeSession hands the collected results to the listener and resets all of that
 * state. A purchase first checks the auth token, finds or fetches the product's info, asks the
 * backend for a transaction id, then POSTs to the payment API on a worker thread to get a payment
 * page URL. That page opens in an in-app WebView or in an external browser. The page's result
 * bridge, a window close, a back press or a return to the app all end the purchase through
 * finishPayment.
 */
package app.payment;

import app.engine.GameServicesCallbacks;

import app.payment.config.LoginManager;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.evriren.AMTActivity;
import com.evriren.AMTRoot;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Only requestProductInfo and purchase start any work; the other BillingProvider queries
 * (isSupported, isConnected, isAvailable, queryItem, verifyPurchase, consumeItem,
 * acknowledgePurchase) return false and do nothing else.
 */
public class PurchaseManager2 implements BillingProvider
{
    /**
     * None means idle. isBusy treats every other value as busy, so a second request is refused
     * until completeSession or release puts the mode back to None.
     */
    private enum PurchaseMode
    {
        None,
        Purchase,
        GetProductInfo,
    }

    /**
     * Holds the strings the backend sends for one product; startPurchaseRequest later turns price
     * into a coin count, for example "150 coins" becomes 150.
     */
    private static class ProductInfo
    {
        public String title;
        public String price;
    }

    /**
     * parseAvailableItems calls this exactly once per response, even on failure (with an empty
     * map), so each waiting session always gets a chance to complete.
     */
    private interface ItemsCallback
    {
        void onItemsLoaded(HashMap<String, ProductInfo> items);
    }

    private final LoginManager settings;
    private final String imageUrl;

    private PurchaseMode mode = PurchaseMode.None;
    /**
     * 0 is the reset value and is refused by beginSession; -1 lets a session run, but
     * completeSession then skips the listener call.
     */
    private long callbackId = 0;

    /**
     * These four lists are parallel: index i in each describes the same product. Only the
     * requestProductInfo callback fills them, and completeSession empties them.
     */
    private final ArrayList<String> infoIds = new ArrayList<>();
    private final ArrayList<String> infoTitles = new ArrayList<>();
    private final ArrayList<String> infoPrices = new ArrayList<>();
    private final ArrayList<Boolean> infoAvailable = new ArrayList<>();

    /**
     * These five lists are parallel. addPurchaseResult appends one entry to each, and
     * completeSession passes them to onPurchases as arrays in the same order.
     */
    private final ArrayList<String> purchaseIds = new ArrayList<>();
    private final ArrayList<String> purchasePayloads = new ArrayList<>();
    private final ArrayList<byte[]> purchaseReceipts = new ArrayList<>();
    private final ArrayList<BillingProvider.PurchaseState> purchaseStates = new ArrayList<>();
    private final ArrayList<String> purchaseMessages = new ArrayList<>();

    /**
     * beginSession sets these for the current session, and addPurchaseResult copies them into each
     * result. Results must therefore be added before completeSession sets them to null.
     */
    private String productId;
    private String payload;

    private BillingProvider.BillingListener listener = null;
    /**
     * -1 means no request queue exists yet. The first purchase creates one and later purchases
     * reuse it until release resets this back to -1.
     */
    private long requestId = -1;

    // Payment session state
    private String transactionId = null;
    /**
     * paymentId becomes non-null only when the page bridge reports success == 1, and that alone
     * decides PURCHASED versus CANCELED in finishPayment. paymentResultReceived is used only in
     * the finish log.
     */
    private boolean paymentResultReceived = false;
    private String paymentId = null;
    /**
     * Set once the external browser opens, so that onResume knows to finish the purchase when the
     * user comes back to the app.
     */
    private boolean browserOpened = false;
    /**
     * Records whether the wait dialog was showing before the payment page hid it, so that the
     * failure path and completeSession can act on it.
     */
    private boolean waitDialogWasVisible = false;

    // Payment WebView
    private WebView paymentWebView = null;
    /**
     * Popup windows opened by the payment page, in the order they were opened; the last one is the
     * topmost and is the first to close on back press.
     */
    private final ArrayList<WebView> childWebViews = new ArrayList<>();

    // Cached product info from server
    private final HashMap<String, ProductInfo> productInfoMap = new HashMap<>();

    /**
     * imageUrl is sent unchanged as transaction_image_url in every purchase/create request.
     */
    public PurchaseManager2(LoginManager settings, String imageUrl)
    {
        this.settings = settings;
        this.imageUrl = imageUrl;
    }

    /**
     * Removes a popup from the layout, destroys it and drops it from childWebViews, all on the UI
     * thread, so that handleBackPressed then sees the next popup down as the top one.
     */
    private void closeWebView(WebView webView)
    {
        final AMTActivity activity = AMTActivity.getRunningInstance();
        if (activity != null)
        {
            // All view work is posted to the UI thread because callers such as onCloseWindow and
            // the back handler are not guaranteed to run there.
            activity.runOnUiThread(() -> {
                ViewGroup mainLayout = activity.getMainLayout();
                if (mainLayout != null)
                {
                    mainLayout.removeView(webView);
                }
                webView.destroy();
                childWebViews.remove(webView);
                AMTActivity.logDebug("amt_Bil", "Enjoylix: Removed child WebView, remaining: " + childWebViews.size());
            });
        }
    }

    @Override
    public ProviderType getProvider()
    {
        return ProviderType.DEFAULT;
    }

    @Override
    public boolean isSupported()
    {
        return false;
    }

    @Override
    public boolean setAutoRestore(boolean autoRestore)
    {
        return false;
    }

    @Override
    public void setListener(BillingListener listener)
    {
        // The listener must be non-null, since onReady is called on it right away, before any
        // request can start.
        this.listener = listener;
        listener.onReady();
    }

    @Override
    public void attachRoot(AMTActivity activity)
    {
    }

    @Override
    public boolean queryItem(String itemId, String payload, long callbackId)
    {
        return false;
    }

    @Override
    public boolean verifyPurchase(String signedData, String signedSignature, String receipt, long callbackId)
    {
        return false;
    }

    // region Available Items

    @Override
    public boolean requestProductInfo(String[] sku, String[] sig, long callbackId)
    {
        // When validation fails, beginSession has already told the listener (and sent an empty
        // result if callbackId is not -1), so returning false here adds nothing.
        if (!beginSession(PurchaseMode.GetProductInfo, callbackId, null, null))
        {
            return false;
        }

        // Clearing the cache means that a later purchase of a product missing from this new
        // response fetches its info again.
        productInfoMap.clear();
        infoIds.clear();
        infoTitles.clear();
        infoPrices.clear();
        infoAvailable.clear();

        if (!requestProductInfo(sku, (HashMap<String, ProductInfo> productMap) -> {
            for (Map.Entry<String, ProductInfo> entry : productMap.entrySet())
            {
                String id = entry.getKey();
                ProductInfo info = entry.getValue();
                productInfoMap.put(id, info);
                infoIds.add(id);
                infoTitles.add(info.title);
                infoPrices.add(info.price);
                // Availability is never computed; every product is reported as unavailable.
                infoAvailable.add(false);
            }
            completeSession();
        }))
        {
            // The private request returns false only when building or sending throws. The session
            // then completes with empty lists, so the caller still gets its onProductInfo
            // callback.
            completeSession();
        }

        // Returns true whenever the session started; the product data itself arrives later through
        // onProductInfo.
        return true;
    }

    /**
     * Builds the request body, e.g. products {"gems","coins"} become "available_items|gems,coins".
     * Returns true once the request is handed off; the callback then runs when the response
     * arrives.
     */
    private boolean requestProductInfo(String[] products, ItemsCallback callback)
    {
        try
        {
            StringBuilder sb = new StringBuilder();
            sb.append("available_items|");
            for (int i = 0; i < products.length; i++)
            {
                if (i > 0) sb.append(",");
                sb.append(products[i]);
            }

            GameServicesCallbacks.ResponseCallback onItemsReceived = (boolean success, Map data, int errorCode, String errorText) ->
                    parseAvailableItems(callback, success, data, errorCode, errorText);

            GameServicesCallbacks.sendRequest("/proto_gs_api/enjoylix/available_items", sb.toString(), -1, onItemsReceived);
            return true;
        }
        catch (Exception ex)
        {
            AMTActivity.showDebugMessage("amt_Bil", "Enjoylix: Fail to request product info, exception: " + ex.getLocalizedMessage());
        }

        return false;
    }

    /**
     * Turns the backend response into a product-id-to-info map and always passes it to the
     * callback, whether or not the request succeeded.
     */
    private static void parseAvailableItems(ItemsCallback callback, boolean success, Map<String, Object> data, int errorCode, String errorText)
    {
        HashMap<String, ProductInfo> items = new HashMap<>();

        if (success)
        {
            try
            {
                for (Map.Entry<String, Object> entry : data.entrySet())
                {
                    // A value that is not a map, or a missing title or price, throws and ends the
                    // loop in the catch below; products parsed before that point stay in items and
                    // are still delivered.
                    Map<String, Object> values = (Map<String, Object>) entry.getValue();

                    ProductInfo info = new ProductInfo();
                    Object prodIdObj = values.get("product_id");
                    // The inner product_id takes precedence over the outer key; for example {"k1":
                    // {"title":"Gems","price":"100 coins"}} with no product_id is stored under
                    // "k1".
                    String prodId = prodIdObj != null ? prodIdObj.toString() : entry.getKey();
                    info.title = values.get("title").toString();
                    info.price = values.get("price").toString();

                    items.put(prodId, info);
                }
            }
            catch (Exception ex)
            {
                AMTActivity.showDebugMessage("amt_Bil", "Enjoylix: Fail to parse available items! Exception: " + ex.getLocalizedMessage());
            }
        }
        else
        {
            AMTActivity.showDebugMessage("amt_Bil", "Enjoylix: Fail to request available items! errorCode: " + errorCode + ", errorText: " + errorText);
        }

        // This runs on every path, including failures, which then deliver an empty map.
        callback.onItemsLoaded(items);
    }

    // endregion

    // region Purchase Product Flow

    @Override
    public boolean purchase(String item, String payload, long callbackId)
    {
        if (!beginSession(PurchaseMode.Purchase, callbackId, item, payload))
        {
            return false;
        }

        // The token is checked before any network call. A missing token ends the session with one
        // CANCELED result and error 4, yet purchase still returns true because that outcome has
        // already been reported.
        String authToken = settings.getToken();
        if (authToken == null || authToken.isEmpty())
        {
            AMTActivity.logDebug("amt_Bil", "Enjoylix: Purchase failed, auth token not found!");
            listener.onError(4, "Auth token not available");
            addPurchaseResult(false, "");
            completeSession();
            return true;
        }

        // requestInfoIfMissing is true here, so a product not yet cached is fetched once before
        // the purchase gives up.
        return startPurchaseForProduct(item, payload, true);
    }

    /**
     * Returns true on every path. Success or failure is reported later through the listener, so
     * the boolean only tells the caller that a result is on its way.
     */
    private boolean startPurchaseForProduct(String item, String payload, boolean requestInfoIfMissing)
    {
        try
        {
            ProductInfo info = productInfoMap.get(item);
            if (info == null)
            {
                if (requestInfoIfMissing)
                {
                    String[] items = new String[1];
                    items[0] = item;
                    // The fetch runs asynchronously; onProductInfoLoaded then calls this method
                    // again with requestInfoIfMissing false, so a product the server does not know
                    // causes at most one extra fetch.
                    if (requestProductInfo(items, (HashMap<String, ProductInfo> productMap) -> onProductInfoLoaded(item, payload, productMap)))
                    {
                        return true;
                    }
                }

                // Reached when the product is still missing after that retry, or when the fetch
                // request could not be sent.
                AMTActivity.showDebugMessage("amt_Bil", "Enjoylix: Fail to start purchase for '" + item + "', info not found!");
                listener.onError(4, "Unknown product: " + item);
                addPurchaseResult(false, "");
                completeSession();
                return true;
            }

            // The request queue is created lazily on the first purchase that reaches this point
            // and is reused by later purchases.
            if (requestId == -1)
            {
                this.requestId = GameServicesCallbacks.createRequestQueue(3, false, 30, 1, false);
            }

            boolean isSandbox = AMTActivity.canLog();
            // When logging is enabled the transaction is flagged as sandbox; e.g. product "gems"
            // gives "product_id|gems|is_sandbox|1".
            String itemStr = "product_id|" + item + "|is_sandbox|" + (isSandbox ? "1" : "0");
            GameServicesCallbacks.sendRequest("/proto_gs_api/enjoylix/create_transaction", itemStr, requestId,
                    (boolean success, Map data, int errorCode, String errorText) ->
                            onTransactionCreated(item, info, success, data, errorCode, errorText));
        }
        catch (Exception ex)
        {
            // Any exception while starting ends the session with a CANCELED result; unlike the
            // other failure paths, no onError is sent here.
            AMTActivity.logDebug("amt_Bil", "Enjoylix: Fail to start purchase exception: " + ex.getLocalizedMessage());
            addPurchaseResult(false, "");
            completeSession();
        }

        return true;
    }

    /**
     * Merges the fetched products into the cache and retries with requestInfoIfMissing false,
     * which stops a retry loop.
     */
    private void onProductInfoLoaded(String item, String payload, HashMap<String, ProductInfo> products)
    {
        productInfoMap.putAll(products);
        startPurchaseForProduct(item, payload, false);
    }

    private void onTransactionCreated(String item, ProductInfo info, boolean success, Map<String, Object> data, int errorCode, String errorText)
    {
        if (success)
        {
            try
            {
                Object txObj = data.get("transaction_id");
                // A missing transaction_id becomes "", so both a missing and an empty id lead to
                // the same failure path.
                String transactionId = txObj != null ? txObj.toString() : "";

                if (!transactionId.isEmpty())
                {
                    // Returning here skips the shared failure tail below; the session stays open
                    // for the payment flow.
                    startPurchaseRequest(transactionId, item, info);
                    return;
                }
                else
                {
                    AMTActivity.showDebugMessage("amt_Bil", "Enjoylix: Empty transaction_id in response");
                    listener.onError(2, "Empty transaction_id");
                }
            }
            catch (Exception ex)
            {
                AMTActivity.showDebugMessage("amt_Bil", "Enjoylix: Fail to parse create_transaction response: " + ex.getLocalizedMessage());
                listener.onError(2, "Parse error");
            }
        }
        else
        {
            AMTActivity.showDebugMessage("amt_Bil", "Enjoylix: Fail to create transaction! errorCode: " + errorCode + ", errorText: " + errorText);
            listener.onError(2, "Create transaction network error");
        }

        // The shared failure tail for the empty-id, parse-error and network-error branches above,
        // each of which has already sent error code 2.
        addPurchaseResult(false, "");
        completeSession();
    }

    private void startPurchaseRequest(final String transactionId, final String productId, final ProductInfo productInfo)
    {
        // The token and base URL are read again here because they may have changed while the
        // backend requests were in flight; the purchase cannot be created without both.
        final String token = settings.getToken();
        final String baseUrl = settings.getBaseUrl();
        if (token == null || token.isEmpty() || baseUrl == null || baseUrl.isEmpty())
        {
            AMTActivity.logDebug("amt_Bil", "Enjoylix: Missing auth token or API URL");
            listener.onError(4, "Auth not available");
            addPurchaseResult(false, "");
            completeSession();
            return;
        }

        // Strips the " coins" suffix and parses what is left, e.g. "150 coins" gives 150. A price
        // such as "free" throws NumberFormatException and ends the session with error 4.
        final String priceStr = productInfo.price.replace(" coins", "").trim();
        int coinAmount;
        try
        {
            coinAmount = Integer.parseInt(priceStr);
        }
        catch (NumberFormatException ex)
        {
            AMTActivity.logDebug("amt_Bil", "Enjoylix: Invalid price format: " + productInfo.price);
            listener.onError(4, "Invalid price");
            addPurchaseResult(false, "");
            completeSession();
            return;
        }

        final String gameName = this.settings.getProjectName();

        // The HTTP call blocks, so it runs on a new thread. All values it needs are captured into
        // locals first so that the thread does not read settings.
        new Thread(() -> createPurchaseOnServer(baseUrl, coinAmount, gameName, transactionId, productInfo, token)).start();
    }

    /**
     * Runs on the worker thread. Every failure goes through showError, which posts failSession to
     * the UI thread; success posts openPaymentUrl to the UI thread instead.
     */
    private void createPurchaseOnServer(String baseUrl, int coinAmount, String gameName, String transactionId, ProductInfo productInfo, String token)
    {
        try
        {
            String urlStr = baseUrl + "/api/v1/purchase/create";

            JSONObject body = new JSONObject();
            body.put("coin_amount", coinAmount);
            body.put("game_name", gameName);
            body.put("transaction_id", transactionId);
            body.put("transaction_image_url", this.imageUrl);
            body.put("transaction_name", productInfo.title);

            AMTActivity.logDebug("amt_Bil", "Enjoylix: Creating purchase: " + body.toString());

            URL url = new URL(urlStr);
            // The connection is wrapped for performance tracing, and both the connect and read
            // timeouts are 15 seconds.
            HttpURLConnection connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Authorization", "Bearer " + token);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);

            OutputStream os = connection.getOutputStream();
            os.write(body.toString().getBytes(StandardCharsets.UTF_8));
            os.close();

            // Only HTTP 200 reads a body. A 401 and every other status end the session through
            // showError with a message that names the cause.
            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK)
            {
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null)
                {
                    response.append(line);
                }
                reader.close();

                JSONObject responseJson = new JSONObject(response.toString());
                // optString returns "" when the key is missing, so the emptiness check below
                // covers both a missing and an empty URL.
                String transactionUrl = responseJson.optString("transaction_url", "");
                AMTActivity.logDebug("amt_Bil", "Enjoylix: transaction_url: " + transactionUrl);

                if (!transactionUrl.isEmpty())
                {
                    // Stored only once a payment page exists; finishPayment later logs it and uses
                    // it as the receipt.
                    this.transactionId = transactionId;
                    final AMTActivity activity = AMTActivity.getRunningInstance();
                    if (activity != null)
                    {
                        // Read here on the worker thread and passed into the UI task, where it
                        // decides between the in-app WebView and the external browser.
                        final boolean isAMTInitialized = activity.isInitialized();
                        activity.runOnUiThread(() -> openPaymentUrl(isAMTInitialized, transactionUrl));
                    }
                    else
                    {
                        showError("Activity not available");
                    }
                }
                else
                {
                    showError("Empty transaction_url in purchase response");
                }
            }
            else if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED)
            {
                showError("Auth expired during purchase (401)");
            }
            else
            {
                showError("Purchase API failed: HTTP " + responseCode);
            }

            connection.disconnect();
        }
        catch (Exception ex)
        {
            showError("Purchase create exception: " + ex.getLocalizedMessage());
        }
    }

    // endregion

    // region Payment WebView Flow

    private void openPaymentUrl(boolean initialized, String transactionUrl)
    {
        // When the activity reports that it is initialized, the page opens in the in-app WebView;
        // otherwise it opens in the external browser, where no result bridge exists.
        if (initialized)
        {
            openPaymentWebView(transactionUrl);
        }
        else
        {
            openPaymentBrowser(transactionUrl);
        }
    }

    private void openPaymentBrowser(String url)
    {
        final AMTActivity activity = AMTActivity.getRunningInstance();
        if (activity == null)
        {
            showError("Activity not available for browser");
            return;
        }

        // The wait dialog is hidden so that it does not cover the payment page; the flag keeps its
        // earlier state for the failure branch below.
        waitDialogWasVisible = activity.isWaitDialogShowing();
        if (waitDialogWasVisible)
        {
            AMTRoot.setWaitDialogVisible(false);
        }

        try
        {
            // FLAG_ACTIVITY_NEW_TASK starts the browser as a separate task. The purchase then ends
            // only through onResume, where finishPayment finds paymentId still null.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
            browserOpened = true;
            AMTActivity.logDebug("amt_Bil", "Enjoylix: Opened payment URL in browser: " + url);
        }
        catch (Exception ex)
        {
            // The flag is cleared again so that onResume does not finish a purchase the browser
            // never showed, and the wait dialog is restored before the session fails.
            browserOpened = false;
            if (waitDialogWasVisible)
            {
                AMTRoot.setWaitDialogVisible(true);
                waitDialogWasVisible = false;
            }
            showError("Failed to open payment browser: " + ex.getLocalizedMessage());
        }
    }

    /**
     * JavaScript interface for postMessage communication from the payment page.
     */
    private class PaymentBridge
    {
        /**
         * Called from page JavaScript on a WebView background thread rather than the UI thread, so
         * the views are torn down by posting finishPayment to the UI thread.
         */
        @JavascriptInterface
        public void onPaymentResult(int success, String paymentIdValue)
        {
            AMTActivity.logDebug("amt_Bil", "Enjoylix: Payment result received: success=" + success + ", paymentId=" + paymentIdValue);
            paymentResultReceived = true;
            // Any other value leaves paymentId null, so the purchase is reported as CANCELED. A
            // success of 1 with an empty id still counts, because "" is not null.
            if (success == 1)
            {
                paymentId = paymentIdValue;
            }

            final Activity activity = AMTActivity.getRunningInstance();
            if (activity != null)
            {
                // If no activity is running, only the fields above are updated; the session then
                // ends later through the back button, a window close or onResume.
                activity.runOnUiThread(this::finishPayment);
            }
        }

        private void finishPayment()
        {
            PurchaseManager2.this.finishPayment();
        }
    }

    private void openPaymentWebView(String url)
    {
        final AMTActivity activity = AMTActivity.getRunningInstance();
        if (activity == null)
        {
            showError("Activity not available for WebView");
            return;
        }

        // As in the browser path, the wait dialog is hidden while the page shows, and the earlier
        // state is recorded for completeSession.
        waitDialogWasVisible = activity.isWaitDialogShowing();
        if (waitDialogWasVisible)
        {
            AMTRoot.setWaitDialogVisible(false);
        }

        // Appended with '&', so the server URL is expected to carry a query string already; e.g.
        // ".../pay?id=7" becomes ".../pay?id=7&return_type=post_message".
        String urlWithParams = url + "&return_type=post_message";

        // Routes the activity's back press to this manager, so the back key closes popups first
        // and then the payment page; cleanupPaymentViews clears it again.
        activity.setBackPressAction(this::handleBackPressed);

        // The main WebView is built once and reused while it exists; destroyWebViews sets it back
        // to null, so the next payment builds a fresh one.
        if (paymentWebView == null)
        {
            paymentWebView = new WebView(activity);
            paymentWebView.setBackgroundColor(Color.WHITE);

            WebSettings webSettings = this.paymentWebView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setDomStorageEnabled(true);
            webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
            // Multiple-window support makes the page's window.open calls arrive at onCreateWindow
            // below instead of loading in the same view.
            webSettings.setSupportMultipleWindows(true);

            // The name must match the AndroidPaymentBridge object used in the injected script.
            paymentWebView.addJavascriptInterface(new PaymentBridge(), "AndroidPaymentBridge");

            paymentWebView.setWebViewClient(new WebViewClient()
            {
                @Override
                public void onPageFinished(WebView view, String receivedUrl)
                {
                    super.onPageFinished(view, receivedUrl);
                    // Inject JavaScript to bridge postMessage to native
                    String js = "(function(){" +
                            "  window.addEventListener('message',function(e){" +
                            "    if(e&&e.data&&e.data.type==='payment_result'){" +
                            "      AndroidPaymentBridge.onPaymentResult(e.data.success?1:0,e.data.payment_id||'');" +
                            "    }" +
                            "  },false);" +
                            "  if(!window.opener){" +
                            "    window.opener={postMessage:function(d,o){" +
                            "      if(d&&d.type==='payment_result'){" +
                            "        AndroidPaymentBridge.onPaymentResult(d.success?1:0,d.payment_id||'');" +
                            "      }" +
                            "    }};" +
                            "  }" +
                            "})();";
                    view.evaluateJavascript(js, null);
                }

                @Override
                public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm)
                {
                    // HTTP auth challenges are answered with the LoginManager credentials only
                    // when a scope is set and the handler allows stored credentials; in every
                    // other case the challenge is cancelled.
                    String user = LoginManager.getScope();
                    if (user != null && !user.isEmpty() && handler.useHttpAuthUsernamePassword())
                    {
                        String pass = LoginManager.getSecretKey();
                        handler.proceed(user, pass);
                    }
                    else
                    {
                        handler.cancel();
                    }
                }
            });

            paymentWebView.setWebChromeClient(new WebChromeClient()
            {
                @Override
                public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg)
                {
                    // Returning false with no activity refuses the popup, so the page gets no new
                    // window.
                    AMTActivity innerActivity = AMTActivity.getRunningInstance();
                    if (innerActivity == null) return false;

                    // Create a new WebView for the popup
                    WebView newWebView = new WebView(innerActivity);
                    newWebView.setBackgroundColor(Color.WHITE);

                    WebSettings newSettings = newWebView.getSettings();
                    newSettings.setJavaScriptEnabled(true);
                    newSettings.setDomStorageEnabled(true);
                    newSettings.setJavaScriptCanOpenWindowsAutomatically(true);
                    newSettings.setSupportMultipleWindows(true);

                    // Same postMessage bridge so window.opener.postMessage works
                    newWebView.addJavascriptInterface(new PaymentBridge(), "AndroidPaymentBridge");

                    newWebView.setWebViewClient(new WebViewClient()
                    {
                        @Override
                        public void onPageFinished(WebView view, String receivedUrl)
                        {
                            super.onPageFinished(view, receivedUrl);
                            String js = "(function(){" +
                                    "  window.addEventListener('message',function(e){" +
                                    "    if(e&&e.data&&e.data.type==='payment_result'){" +
                                    "      AndroidPaymentBridge.onPaymentResult(e.data.success?1:0,e.data.payment_id||'');" +
                                    "    }" +
                                    "  },false);" +
                                    "  if(!window.opener){" +
                                    "    window.opener={postMessage:function(d,o){" +
                                    "      if(d&&d.type==='payment_result'){" +
                                    "        AndroidPaymentBridge.onPaymentResult(d.success?1:0,d.payment_id||'');" +
                                    "      }" +
                                    "    }};" +
                                    "  }" +
                                    "})();";
                            view.evaluateJavascript(js, null);
                        }

                        @Override
                        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm)
                        {
                            String user = LoginManager.getScope();
                            if (user != null && !user.isEmpty() && handler.useHttpAuthUsernamePassword())
                            {
                                String pass = LoginManager.getSecretKey();
                                handler.proceed(user, pass);
                            }
                            else
                            {
                                handler.cancel();
                            }
                        }
                    });

                    // A popup that closes itself is removed and destroyed at once; it never ends
                    // the payment.
                    newWebView.setWebChromeClient(new WebChromeClient()
                    {
                        @Override
                        public void onCloseWindow(WebView view)
                        {
                            closeWebView(view);
                        }
                    });

                    // Add popup WebView as a full-screen child overlay
                    RelativeLayout.LayoutParams childParams = new RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                    );

                    ViewGroup mainLayout = innerActivity.getMainLayout();
                    if (mainLayout != null)
                    {
                        mainLayout.addView(newWebView, childParams);
                    }
                    // The popup is tracked even when the layout is missing, so that
                    // destroyWebViews still destroys it.
                    childWebViews.add(newWebView);

                    // Complete the popup window transport
                    WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                    // The new view is handed back through the transport message, which completes
                    // the page's window.open; returning true confirms that a window was created.
                    transport.setWebView(newWebView);
                    resultMsg.sendToTarget();

                    AMTActivity.logDebug("amt_Bil", "Enjoylix: Created child WebView for popup window");
                    return true;
                }

                @Override
                public void onCloseWindow(WebView view)
                {
                    // Closing the main payment view ends the purchase, while closing any other
                    // view only removes that popup.
                    if (view == paymentWebView)
                    {
                        AMTActivity.logDebug("amt_Bil", "Enjoylix: Payment WebView closed by page (cancel/complete)");
                        finishPayment();
                    }
                    else
                    {
                        closeWebView(view);
                    }
                }
            });

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );

            ViewGroup mainLayout = activity.getMainLayout();
            if (mainLayout != null)
            {
                mainLayout.addView(paymentWebView, params);
            }
        }
        else
        {
            // A reused view is made visible again before the new URL loads over the previous page.
            paymentWebView.setVisibility(View.VISIBLE);
        }

        AMTActivity.logDebug("amt_Bil", "Enjoylix: Loading payment URL: " + urlWithParams);
        paymentWebView.loadUrl(urlWithParams);
    }

    /**
     * Closes popups one at a time, newest first; only when none are left does a back press end the
     * purchase, which is CANCELED unless the bridge already reported success.
     */
    private void handleBackPressed()
    {
        if (!childWebViews.isEmpty())
        {
            WebView topWebView = childWebViews.get(childWebViews.size() - 1);
            AMTActivity.logDebug("amt_Bil", "Enjoylix: Back pressed, closing topmost child WebView (" + childWebViews.size() + " remaining)");
            closeWebView(topWebView);
        }
        else
        {
            AMTActivity.logDebug("amt_Bil", "Enjoylix: Back pressed, closing payment WebView");
            finishPayment();
        }
    }

    // endregion

    // region Payment Finish & Cleanup

    private void finishPayment()
    {
        // finishPayment can be reached from the bridge, a window close, a back press and onResume.
        // The first call completes the session and sets mode to None, so later calls return here.
        if (mode != PurchaseMode.Purchase)
        {
            return;
        }

        AMTActivity.logDebug("amt_Bil", "Enjoylix: Finishing payment for transaction " + transactionId +
                " (paymentResultReceived=" + paymentResultReceived + ", paymentId=" + paymentId + ")");

        // View teardown is posted to the UI thread, while the result is delivered at once, before
        // the views are gone.
        cleanupPaymentViews();

        // Only a payment that the page reported counts as a purchase
        addPurchaseResult(paymentId != null, transactionId);
        // e.g. success reported with transaction "tx42" gives PURCHASED with the UTF-8 bytes of
        // "tx42" as the receipt; without a reported success it gives CANCELED with an empty
        // receipt.
        completeSession();

        // Refresh balance
        settings.refreshBalance();
    }

    /**
     * Clears the back action right away, then destroys the popups and the main view on the UI
     * thread.
     */
    private void cleanupPaymentViews()
    {
        // Clear back press action
        final AMTActivity activity = AMTActivity.getRunningInstance();
        if (activity != null)
        {
            // Without this, later back presses would still run handleBackPressed after the payment
            // is over.
            activity.setBackPressAction(null);
        }

        // Destroy WebViews on UI thread
        final AMTActivity amtActivity = AMTActivity.getRunningInstance();
        if (amtActivity != null)
        {
            amtActivity.runOnUiThread(() -> destroyWebViews(amtActivity));
        }
    }

    /**
     * Must run on the UI thread. The popups are destroyed first, then the main view, which is set
     * to null so the next payment builds a new one.
     */
    private void destroyWebViews(AMTActivity activity)
    {
        ViewGroup mainLayout = activity.getMainLayout();

        // Remove and destroy all child WebViews
        for (WebView childWebView : childWebViews)
        {
            if (mainLayout != null)
            {
                mainLayout.removeView(childWebView);
            }
            childWebView.destroy();
        }
        childWebViews.clear();

        // Remove and destroy payment WebView
        if (paymentWebView != null)
        {
            if (mainLayout != null)
            {
                mainLayout.removeView(paymentWebView);
            }
            paymentWebView.destroy();
            paymentWebView = null;
        }
    }

    /**
     * Callable from any thread: it logs, then ends the session on the UI thread with error 2 and a
     * CANCELED result.
     */
    private void showError(String message)
    {
        AMTActivity.logDebug("amt_Bil", "Enjoylix: " + message);
        final Activity activity = AMTActivity.getRunningInstance();
        if (activity != null)
        {
            activity.runOnUiThread(() -> failSession(message));
        }
    }

    // endregion

    // region Session Management

    private boolean beginSession(PurchaseMode mode, long callbackId, String productId, String payload)
    {
        // All checks run even after one fails, so a single bad request can raise several onError
        // calls before the empty result is sent.
        String message = "Enjoylix: Starting session for mode '" + mode + "'";
        if (productId != null)
        {
            message += " and product '" + productId + "'";
        }
        AMTActivity.logDebug("amt_Bil", message);
        boolean result = true;

        // A running session is never replaced; the new request is refused and the current one
        // carries on.
        if (isBusy())
        {
            listener.onError(4, "System is busy. Mode: " + this.mode);
            result = false;
        }

        if (mode != PurchaseMode.Purchase && mode != PurchaseMode.GetProductInfo)
        {
            AMTActivity.logDebug("amt_Bil", "Enjoylix: Couldn't start session, invalid mode!");
            listener.onError(4, "Invalid mode: " + this.mode);
            result = false;
        }

        // 0 is the value completeSession resets to, so it is refused as a callback id.
        if (callbackId == 0)
        {
            listener.onError(4, "Invalid callback address");
            result = false;
        }

        // A purchase needs a non-empty product id and a non-null payload; an empty payload string
        // is accepted.
        if (mode == PurchaseMode.Purchase && (productId == null || productId.equals("") || payload == null))
        {
            AMTActivity.logDebug("amt_Bil", "Enjoylix: Invalid params for purchasing!");
            listener.onError(4, "Invalid product");
            result = false;
        }

        if (AMTActivity.getRunningInstance() == null)
        {
            AMTActivity.logDebug("amt_Bil", "Enjoylix: Couldn't continue, activity not exists!");
            listener.onError(4, "Activity not exists");
            result = false;
        }

        if (!result)
        {
            // A failed start still answers the caller: a purchase gets one CANCELED entry when its
            // product and payload are known (otherwise empty arrays), and a product-info request
            // gets empty arrays.
            if (callbackId != -1)
            {
                if (mode == PurchaseMode.Purchase)
                {
                    if (productId != null && payload != null)
                    {
                        listener.onPurchases(
                                new String[]{productId},
                                new BillingProvider.PurchaseState[]{BillingProvider.PurchaseState.CANCELED},
                                new String[]{payload},
                                new byte[][]{new byte[0]},
                                new String[]{},
                                callbackId);
                    }
                    else
                    {
                        listener.onPurchases(new String[0], new BillingProvider.PurchaseState[0], new String[0], new byte[0][], new String[0], callbackId);
                    }
                }
                else if (mode == PurchaseMode.GetProductInfo)
                {
                    listener.onProductInfo(new String[0], new String[0], new String[0], new boolean[0], callbackId);
                }
            }

            return false;
        }

        // The session fields are set only after every check passes, so a refused request leaves
        // any running session untouched.
        this.mode = mode;
        this.callbackId = callbackId;
        this.productId = productId;
        this.payload = payload;

        return true;
    }

    /**
     * Appends one result to all five parallel lists. A receipt is filled only for a success with a
     * non-empty transaction id; otherwise it is an empty byte array.
     */
    private void addPurchaseResult(boolean success, String transactionIdParam)
    {
        // success selects PURCHASED and false selects CANCELED; no other state is produced here.
        BillingProvider.PurchaseState state = success ? BillingProvider.PurchaseState.PURCHASED : BillingProvider.PurchaseState.CANCELED;
        byte[] receipt = new byte[0];

        if (success)
        {
            if (transactionIdParam != null && !transactionIdParam.isEmpty())
            {
                receipt = transactionIdParam.getBytes(StandardCharsets.UTF_8);
            }
        }

        purchaseIds.add(productId);
        purchaseStates.add(state);
        purchasePayloads.add(payload);
        purchaseReceipts.add(receipt);
        purchaseMessages.add("");
    }

    private void completeSession()
    {
        // This runs before mode is reset below, because the check reads the mode of the session
        // that is ending.
        if (mode == PurchaseMode.Purchase && waitDialogWasVisible)
        {
            AMTRoot.setWaitDialogVisible(false);
        }

        try
        {
            // With callbackId -1 the listener is skipped, but the state below is still cleared so
            // that the manager becomes idle.
            if (callbackId != -1)
            {
                if (mode == PurchaseMode.Purchase)
                {
                    String[] purchaseIdsArray = purchaseIds.toArray(new String[0]);
                    BillingProvider.PurchaseState[] purchaseStatesArray = purchaseStates.toArray(new BillingProvider.PurchaseState[0]);
                    String[] purchasePayloadsArray = purchasePayloads.toArray(new String[0]);
                    byte[][] purchaseReceiptsArray = this.purchaseReceipts.toArray(new byte[0][]);
                    String[] purchaseMessagesArray = purchaseMessages.toArray(new String[0]);
                    listener.onPurchases(purchaseIdsArray, purchaseStatesArray, purchasePayloadsArray, purchaseReceiptsArray, purchaseMessagesArray, callbackId);
                }
                else if (mode == PurchaseMode.GetProductInfo)
                {
                    // The list of Boolean objects is copied into a primitive boolean array because
                    // onProductInfo takes boolean[].
                    boolean[] availableArray = new boolean[infoAvailable.size()];
                    for (int i = 0; i < infoAvailable.size(); i++)
                    {
                        availableArray[i] = infoAvailable.get(i);
                    }
                    listener.onProductInfo(infoIds.toArray(new String[0]), infoTitles.toArray(new String[0]), infoPrices.toArray(new String[0]), availableArray, callbackId);
                }
            }
        }
        catch (Exception ex)
        {
            // An exception thrown by the listener is caught so that the reset below always runs;
            // otherwise the manager would stay busy.
            ex.printStackTrace();
            AMTActivity.logDebug("amt_Bil", "Enjoylix: Exception '" + ex.getLocalizedMessage() + "' was thrown while call complete listener!");
        }

        // Clear session state
        infoIds.clear();
        // Every result list, the payment fields and the mode are reset here, so the next
        // beginSession starts from an empty state.
        infoTitles.clear();
        infoPrices.clear();
        infoAvailable.clear();
        purchaseIds.clear();
        purchaseStates.clear();
        purchasePayloads.clear();
        purchaseReceipts.clear();
        purchaseMessages.clear();

        callbackId = 0;
        productId = null;
        payload = null;
        transactionId = null;
        paymentResultReceived = false;
        paymentId = null;
        browserOpened = false;
        waitDialogWasVisible = false;
        // Setting mode to None last makes isBusy false and turns any later finishPayment call into
        // a no-op.
        mode = PurchaseMode.None;
    }

    private void failSession(String error)
    {
        // Error code 2 maps to the network-error text in getErrorMessage.
        listener.onError(2, error);
        addPurchaseResult(false, "");
        completeSession();
    }

    @Override
    public boolean isConnected()
    {
        return false;
    }

    @Override
    public boolean isAvailable()
    {
        return false;
    }

    /**
     * True from a successful beginSession until completeSession or release runs.
     */
    public boolean isBusy()
    {
        return mode != PurchaseMode.None;
    }

    @Override
    public boolean onBackPressed()
    {
        // Consumes the back key only while a purchase shows the payment WebView; otherwise the
        // activity handles the key itself.
        if (paymentWebView != null && paymentWebView.getVisibility() == View.VISIBLE && mode == PurchaseMode.Purchase)
        {
            handleBackPressed();
            return true;
        }
        return false;
    }

    @Override
    public void handleIntent(Intent intent)
    {
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data)
    {
    }

    @Override
    public boolean consumeItem(long callbackId)
    {
        return false;
    }

    @Override
    public boolean acknowledgePurchase(long callbackId)
    {
        return false;
    }

    @Override
    public String getErrorMessage(int errorCode)
    {
        // Covers only the two codes this class sends through onError: 4 for bad or missing
        // parameters and 2 for network or server failures.
        return switch (errorCode)
        {
            case 4 -> "Enjoylix Error: Invalid Param";
            case 2 -> "Enjoylix Error: Network Error";
            default -> "Enjoylix: Unknown Error";
        };
    }

    @Override
    public void onResume()
    {
        // Coming back from the external browser ends the purchase. On that path paymentId is never
        // set, so the purchase is reported as CANCELED.
        if (browserOpened && mode == PurchaseMode.Purchase)
        {
            // The flag is cleared first so that a later resume cannot run finishPayment for this
            // payment a second time.
            browserOpened = false;
            AMTActivity.logDebug("amt_Bil", "Enjoylix: Returned from payment browser, finishing purchase");

            finishPayment();
        }
    }

    @Override
    public void onStop()
    {
    }

    @Override
    public void release()
    {
        AMTActivity.logDebug("amt_Bil", "Enjoylix: Destroying the manager.");

        // Tears down the payment views and resets every session field without calling the
        // listener, so a session still open at this point gets no result.
        cleanupPaymentViews();

        if (waitDialogWasVisible)
        {
            AMTRoot.setWaitDialogVisible(false);
        }

        waitDialogWasVisible = false;
        browserOpened = false;
        mode = PurchaseMode.None;
        productId = null;
        payload = null;
        callbackId = 0;
        transactionId = null;
        paymentResultReceived = false;
        paymentId = null;

        purchaseIds.clear();
        purchasePayloads.clear();
        purchaseReceipts.clear();
        purchaseStates.clear();
        purchaseMessages.clear();

        // Later callbacks, such as a delayed network response, go to the empty listener instead of
        // the released caller.
        listener = BillingListener.EMPTY_LISTENER;
        // The next purchase after a release creates a new request queue.
        requestId = -1;
    }

    // endregion
}
