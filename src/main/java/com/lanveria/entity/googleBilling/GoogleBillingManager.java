/*
 * Wraps the Play Billing client for one-time in-app products and sends every outcome to Lua events
 * on the Lua thread. createClient builds the client and connects. loadProductList and
 * queryProductInfo fill a cached ProductDetails list and send it to the queryProductInfo event.
 * pay looks the product up in that cache, querying Play first when it is absent, and launches the
 * purchase flow. Purchase updates reach GoogleBillingListenerImpl, which sends PURCHASED items as
 * payResult events, consumes them when the notice switch is 0 and reports revenue to AppsFlyer.
 * The connected flag, the product cache and the switch are shared state that these paths read.
 */
package com.lanveria.entity.googleBilling;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.appsflyer.AppsFlyerLib;
import com.lanveria.app.core.HandlerManager;
import com.lanveria.engine.made.AppActivity;
import com.lanveria.engine.made.Dict;
import com.lanveria.enginethailandqp.main.Game;
import com.lanveria.util.JsonUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton: obtain it through getInstance and call createClient before any billing
 * call, because pay and startquery use billingClient directly and the other paths refuse to work
 * while it is null or unconnected.
 */
public class GoogleBillingManager {

    private static final String TAG = "GOOGLEBILLHELPER";

    /**
     * Created lazily by getInstance, and the class lock guards its creation.
     */
    private static GoogleBillingManager instance;
    /**
     * Null until createClient runs with a non-null context. isReady, endConn, startPay and the
     * consume, query and load paths test it for null.
     */
    private BillingClient billingClient;
    /**
     * Set to true when setup returns OK and to false in endConn. consumePurchaseWithToken,
     * queryPurchases, loadProductList and startLoad only call Play while it is true.
     */
    private boolean mIsConnected = false;
    /**
     * 支付回调监听器
     */
    private GoogleBillingListener billingListener;
    /**
     * Consumption is delegated to this helper, with billingListenerImpl passed as the callback
     * target.
     */
    private GoogleBillHelper billProxy = new GoogleBillHelper();
    // 支付回调监听器实体类
    private GoogleBillingListenerImpl billingListenerImpl = new GoogleBillingListenerImpl();
    private int mRetryConsumeLimit = 4;

    /**
     * Private, so instances come only from getInstance.
     */
    private GoogleBillingManager() {
    }

    /**
     * Double-checked creation: the outer test skips the lock once the instance exists, and the
     * inner test stops two threads that both saw null from each creating one.
     */
    public static GoogleBillingManager getInstance() {
        if (instance == null) {
            synchronized (GoogleBillingManager.class) {
                if (instance == null) {
                    instance = new GoogleBillingManager();
                }
            }
        }
        return instance;
    }

    /**
     * Products that pay searches by productId. processLoadedResult replaces the whole list, while
     * pay's fallback query and onProductDetailsSus append to it.
     */
    private List<ProductDetails> mProductDetailsList = new ArrayList<>();


    /**
     * A null context leaves billingClient unset. The builder takes the application context rather
     * than the caller's context, and it enables pending purchases.
     */
    public void createClient(Context context) {
        if (context == null) {
            return;
        }
        billingClient = BillingClient.newBuilder(context.getApplicationContext())
                .enablePendingPurchases()
                .setListener(new PurchasesUpdatedListener() {// 支付结果回调监听器
                    @Override
                    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> list) {
                        Log.d(TAG, "onPurchasesUpdated :" + list);
                        if (billingListener != null) {
                            billingListener.onPurchasesUpdated(billingResult, list);
                        }
                    }
                }).build();
        // Setup finishes asynchronously, so calls made before it completes fail the mIsConnected
        // checks.
        startConn();
    }

    public BillingClient getBillingClient() {
        return billingClient;
    }

    /**
     * 设置支付监听
     *
     * @param billingListener
     */
    public void setBillingListener(GoogleBillingListener billingListener) {
        // Each successful startPay sets this to billingListenerImpl, so a listener set here is
        // overwritten after the next launch.
        this.billingListener = billingListener;
    }

    private int nNoticeSwitch = 0;

    /**
     * 设置支付结果通知开关, 0:收到订单后直接消耗， 1:不自动消耗
     */
    public void setNoticeSwitch(int switchValue) {
        // Any value other than 0 turns off automatic consumption, because the callers only test
        // for equality with 0.
        nNoticeSwitch = switchValue;
    }

    /**
     * 获取支付结果通知开关, 0:收到订单后直接消耗， 1:不自动消耗
     */
    public int getNoticeSwitch() {
        return nNoticeSwitch;
    }

    /**
     * 判断google play是否准备完毕
     *
     * @return true:已经准备完毕
     */
    public boolean isReady() {
        // False before createClient has run and also while the client is not connected.
        return (billingClient != null) && billingClient.isReady();
    }

    /**
     * 发起服务连接
     */
    private void startConn() {
        // Returns when already connected, which also ends the reconnect chain in
        // onBillingServiceDisconnected.
        if (isReady()) {
            return;
        }
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.e(TAG, "连接成功~~~");
                    // A non-OK setup result leaves the flag unchanged and starts no retry.
                    mIsConnected = true;
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.e(TAG, "连接失败");
                // Reconnects immediately on every disconnect, with no delay and no attempt limit.
                startConn();
            }
        });
    }

    /**
     * 中断服务连接
     */
    public void endConn() {
        if (billingClient != null) {
            billingClient.endConnection();
            // Query, load and consume calls are rejected after this until a later setup succeeds.
            mIsConnected = false;
        }
    }


    /**
     * Passes the token straight to the helper, without the null and connection checks that
     * consumePurchaseWithToken makes.
     */
    public void onConsumeAsync(String purchaseToken) {
        com.lanveria.app.debug.Log.d(TAG, "onConsumeAsync productId : " + purchaseToken);
        billProxy.onConsumeAsync(billingListenerImpl, purchaseToken);
    }

    /**
     * Builds the pay payload from orderId and uid, read from Dict under lanveria_godsdk, plus
     * productId. It then launches the flow with cached details, or queries Play first when the
     * product is not cached. Failures reach Lua as payResult with ret 1.
     */
    public void pay(String productId) {
        String orderId = Dict.getString("lanveria_godsdk", "orderId");
        String uid = Dict.getString("lanveria_godsdk", "uid");
        Log.d(TAG, "pay, productId : " + productId);
        try {
            JSONObject payParams = new JSONObject();
            // orderId 订单号
            payParams.put("orderId", orderId);
            // uid 充值角色id
            payParams.put("uid", uid);
            // productId 产品Id
            payParams.put("productId", productId);
            String payParamsStr = payParams.toString();
            Log.d(TAG, "CheckOutIAPSDK pay payParams : " + payParamsStr);
            ProductDetails productToConsume = null;
            // Scans the whole cache, so if an id appears more than once the last match is used.
            for (ProductDetails product : mProductDetailsList) {
                if (productId.equals(product.getProductId())) {
                    productToConsume = product;
                }
            }
            if (productToConsume == null) {
                Log.d(TAG, "CheckOutIAPSDK pay: 先查询商品信息再支付");
                // The fallback query asks for this single id as an INAPP product.
                List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
                productList.add(
                        QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(productId)
                                .setProductType(BillingClient.ProductType.INAPP)
                                .build()
                );
                QueryProductDetailsParams queryProductDetailsParams =
                        QueryProductDetailsParams.newBuilder()
                                .setProductList(productList)
                                .build();
                // Each product returned is appended to the cache and then launched, so a response
                // holding one product starts one flow.
                com.android.billingclient.api.ProductDetailsResponseListener listener = new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(@NonNull BillingResult billingResult, @NonNull List<ProductDetails> list) {
                        int responseCode = billingResult.getResponseCode();
                        Log.d(TAG, "CheckOutIAPSDK onProductDetailsResponse  responseCode " + responseCode + " debugMessage" + billingResult.getDebugMessage());
                        if (responseCode == BillingClient.BillingResponseCode.OK) {
                            for (int i = 0; i < list.size(); i++) {
                                ProductDetails productDetailes = list.get(i);
                                mProductDetailsList.add(productDetailes);
                                startPay(Game.getInstance(), payParams.toString(), productDetailes);
                            }
                        } else {
                            Log.e(TAG, "查询商品失败 !!!");
                            payResultCallLua("{\"ret\":1}");
                        }
                    }
                };
                // Uses billingClient without a null or connection check, and the response arrives
                // later on the listener.
                billingClient.queryProductDetailsAsync(queryProductDetailsParams, listener);
            } else {
                startPay(Game.getInstance(), payParams.toString(), productToConsume);

            }
        } catch (JSONException e) {
            Log.e(TAG, "CheckOutIAPSDK params error: \" + e");
            payResultCallLua("{\"ret\":1}");
        }
    }

    /**
     * 处理补订单逻辑
     *
     * @param list      订单列表
     * @param isSpecial true为查询补单，false为支付调用
     * @return
     */
    private JSONObject getPurchasesDetails(List<Purchase> list, boolean isSpecial) {
        // Result shape is {isQuery, result:[{signature, originalJson as a parsed object}]}. Only
        // PURCHASED entries are kept, so pending purchases produce no entry, and an empty list
        // gives an empty array. If parsing an originalJson throws, result is never added, and the
        // callers' getJSONArray then throws.
        JSONObject ret = new JSONObject();
        JSONArray resultJsonArray = new JSONArray();
        try {
            ret.put("isQuery", isSpecial);
            for (Purchase purchase : list) {
                if (purchase != null && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("signature", purchase.getSignature());
                    jsonObject.put("originalJson", new JSONObject(purchase.getOriginalJson()));
                    resultJsonArray.put(jsonObject);
                }
            }
            ret.put("result", resultJsonArray);
        } catch (JSONException e) {
            Log.d(TAG, "CheckOutSDK----getPurchasesDetails JSONException: " + e);
        }
        return ret;
    }

    /**
     * 开始支付
     *
     * @param activity
     * @param payParamJson 支付参数
     * @param productId    商品详情
     */
    private void startPay(AppActivity activity, String payParamJson, ProductDetails productId) {
        Log.d(TAG, "CheckOutIAPSDK startPay," + payParamJson);
        try {
            // Re-parses the payload string. orderId is required, since getString throws when it is
            // absent, while uid and selectedOfferToken fall back to empty strings.
            JSONObject payParams = new JSONObject(payParamJson);
            Log.d(TAG, "CheckOutIAPSDK pay productId : " + payParams.getString("productId"));
            String orderId = payParams.getString("orderId");
            String uid = payParams.optString("uid");
            String selectedOfferToken = payParams.optString("selectedOfferToken", "");
            List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
            // The payload that pay builds carries no selectedOfferToken, so calls from pay take
            // the else branch and set no offer token.
            if (!selectedOfferToken.isEmpty()) {
                Log.d(TAG, "CheckOutIAPSDK startPay selectedOfferToken is" + selectedOfferToken);
                productDetailsParamsList.add(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(productId)
                                .setOfferToken(selectedOfferToken)
                                .build()
                );
            } else {
                Log.d(TAG, "CheckOutIAPSDK startPay selectedOfferToken is null");
                productDetailsParamsList.add(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(productId)
                                .build()
                );
            }
            // uid and orderId go with the purchase as the account and profile identifiers of the
            // flow.
            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productDetailsParamsList)
                    .setObfuscatedAccountId(uid)
                    .setObfuscatedProfileId(orderId)
                    .build();
            if (billingClient != null) {
                Log.d(TAG, "CheckOutIAPSDK startPay 调用支付接口launchBillingFlow");
                BillingResult billingResult = billingClient.launchBillingFlow(activity, billingFlowParams);
                int responseCode = billingResult.getResponseCode();
                String debugMessage = billingResult.getDebugMessage();
                // OK here means only that the purchase screen opened. The outcome arrives later
                // through onPurchasesUpdated.
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    Log.d(TAG, "CheckOutIAPSDK BillingClient 成功调起支付界面," + debugMessage);
                    //支付界面启动成功后，监听支付结果
                    if (responseCode == BillingClient.BillingResponseCode.OK) {
                        // The listener is installed only after a successful launch, so purchase
                        // updates are processed only from the first such launch on.
                        getInstance().setBillingListener(billingListenerImpl);
                    }
                } else {
                    Log.e(TAG, "BillingClient 调起支付界面失败 :" + responseCode);
                    payResultCallLua("{\"ret\":1}");
                }
            } else {
                Log.e(TAG, "BillingClient is null !!!");
                payResultCallLua("{\"ret\":1}");
            }
        } catch (JSONException e) {
            Log.e(TAG, "CheckOutIAPSDK params error: " + e.toString());
            payResultCallLua("{\"ret\":1}");
        } catch (Exception e) {
            Log.e(TAG, "CheckOutIAPSDK params error: " + e.toString());
            payResultCallLua("{\"ret\":1}");
        }
    }

    /**
     * 反馈支付结果给UI
     *
     * @param ret
     */
    private void payResultCallLua(String ret) {
        // ret 0 carries a purchase, ret 1 a failure and ret 2 a user cancel.
        Log.d(TAG, "payResultCallLua ret : " + ret);
        String result = ret;
        // The payResult handler runs on the Lua thread, so the event is posted there rather than
        // called from the billing callback.
        Game.mActivity.runOnLuaThread(new Runnable() {
            @Override
            public void run() {
                HandlerManager.getHandlerManager().luaCallEvent("payResult", result);
            }
        });
    }

    /**
     * 处理支付回调结果接口
     *
     * @param resultJsonArray
     * @param isQuery
     */
    private void processPayCallbackResult(JSONArray resultJsonArray, boolean isQuery) {
        // For each purchase: consume it when the switch is 0, send payResult with ret 0 plus
        // Signature and the originalJson text, then report it to AppsFlyer. The consume request is
        // asynchronous, so the success event does not wait for it.
        Log.d(TAG, "googleBilling resultJsonArray: " + resultJsonArray);
        try {
            for (int i = 0; i < resultJsonArray.length(); i++) {
                JSONObject jo = (JSONObject) resultJsonArray.get(i);
                // google 回调信息
                String signature = jo.optString("signature");
                // optString on a nested object returns its JSON text, while optJSONObject below
                // returns the object itself for field lookups.
                String originalJson = jo.optString("originalJson");

                JSONObject originalJsonObj = jo.optJSONObject("originalJson");

                String productId = originalJsonObj.optString("productId");
                // Play's own order id from originalJson, which is separate from the game orderId
                // sent at launch.
                String orderId = originalJsonObj.optString("orderId");
                String purchaseToken = originalJsonObj.optString("purchaseToken");

                com.lanveria.app.debug.Log.d(TAG, "googleBilling purchaseToken === " + purchaseToken);
                Map<String, String> initPrams = new HashMap<String, String>();
                initPrams.put("purchaseToken", purchaseToken);

                // 0:直接消耗订单， 1:不自动消耗
                int nNoticeSwitch = getNoticeSwitch();

                Log.d(TAG, "googleBilling 111 noticeSwitch= " + nNoticeSwitch);

                if (nNoticeSwitch == 0) {
                    // Consuming lets the same product be bought again, and with a nonzero switch
                    // the purchase stays owned.
                    consumePurchaseWithToken(initPrams);
                }

                Map<String, Object> data = new HashMap<String, Object>();

                data.put("ret", 0);
                data.put("Signature", signature);
                data.put("OriginalJson", originalJson);
                com.lanveria.app.debug.Log.d(TAG, "googleBilling onPaySuccess data = " + data.toString());

                payResultCallLua(new JsonUtil(data).toString());

                //上报 AppsFlyer
                reportPayInfo(productId, orderId);
            }
        } catch (JSONException e) {
            Log.e(TAG, "googleBilling error JSONException : " + e);
        }
    }

    /**
     * 消耗商品，使玩家可以再次购买该商品
     *
     * @param map
     */
    public void consumePurchaseWithToken(Map<String, String> map) {
        // Needs a non-empty purchaseToken in map and a connected client, and otherwise it only
        // logs. It also writes methodName into the caller's map.
        Log.d(TAG, "consumePurchaseWithToken :" + map);
        if (map == null) {
            Log.e(TAG, "consumePurchaseWithToken failed, params map is null");
            return;
        }
        map.put("methodName", "consumePurchaseWithToken");

        String purchaseToken = map.get("purchaseToken");
        // TextUtils.isEmpty treats null and "" alike, so a map without the key is refused as well.
        if (TextUtils.isEmpty(purchaseToken)) {
            Log.d(TAG, "CheckOutIAPSDK call specialMethod consumePurchaseWithToken failed:purchaseToken is empty !");
        } else {
            if (billingClient != null && mIsConnected) {
                billProxy.onConsumeAsync(billingListenerImpl, purchaseToken);
            } else {
                Log.d(TAG, "CheckOutIAPSDK call specialMethod consumePurchaseWithToken failed:BillingClient is null or service unConnected !");
            }
        }
    }

    /**
     * 查询已拥有的商品
     */
    public void queryPurchases() {
        Log.d(TAG, "CheckOutIAPSDK call specialMethod queryPurchases..");
        // Replays owned purchases only when connected. Otherwise it logs and sends nothing to Lua.
        if (billingClient != null && mIsConnected) {
            startquery();
        } else {
            Log.e(TAG, "CheckOutIAPSDK call specialMethod queryPurchases failed:BillingClient is null or service unConnected !");
        }

    }

    /**
     * 查询已拥有的商品
     */
    private void startquery() {
        // Queries owned INAPP purchases. For each PURCHASED one it consumes it when the switch is
        // 0 and sends doQueryInventory with Signature and OriginalJson. Unlike the pay path, it
        // sends no ret field and reports nothing to AppsFlyer.
        Log.d(TAG, "CheckOutIAPSDK startquery");
        // 查询应用内商品
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> list) {
                        Log.d(TAG, "CheckOutIAPSDK startquery  onQueryPurchasesResponse" + list);
                        if (list == null) {
                            Log.d(TAG, "CheckOutIAPSDK call specialMethod queryPurchases: null purchase list ...");
                        } else {
                            Log.d(TAG, "CheckOutIAPSDK call specialMethod queryPurchases: purchase list ...");
                            // isQuery is set to true, but only the result array is read here.
                            org.json.JSONObject detail_jo = getPurchasesDetails(list, true);
                            try {
                                JSONArray resultJsonArray = detail_jo.getJSONArray("result");
                                Log.d(TAG, "doQueryInventory resultJsonArray= " + resultJsonArray);
                                Log.d(TAG, "doQueryInventory resultJsonArray.length()= " + resultJsonArray.length());
                                for (int i = 0; i < resultJsonArray.length(); i++) {
                                    JSONObject jo = (JSONObject) resultJsonArray.get(i);
                                    Log.d(TAG, "doQueryInventory 000 jo= " + jo);

                                    String signature = jo.optString("signature");
                                    String originalJson = jo.optString("originalJson");

                                    JSONObject originalJsonObj = jo.optJSONObject("originalJson");

                                    String purchaseToken = originalJsonObj.optString("purchaseToken");

                                    com.lanveria.app.debug.Log.d(TAG, "googleBilling purchaseToken === " + purchaseToken);
                                    Map<String, String> initPrams = new HashMap<String, String>();
                                    initPrams.put("purchaseToken", purchaseToken);

                                    // 0:直接消耗订单， 1:不自动消耗
                                    int nNoticeSwitch = getNoticeSwitch();
                                    Log.d(TAG, "doQueryInventory 111 noticeSwitch= " + nNoticeSwitch);
                                    if (nNoticeSwitch == 0) {
                                        consumePurchaseWithToken(initPrams);
                                    }

                                    Map<String, Object> data = new HashMap<String, Object>();
                                    data.put("Signature", signature);
                                    data.put("OriginalJson", originalJson);
                                    Log.d(TAG, "doQueryInventory 111 data sendtolua= " + data.toString());
                                    // One event is posted per purchase, and each Runnable captures
                                    // the data map built in its own iteration.
                                    Game.mActivity.runOnLuaThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Log.d(TAG, "doQueryInventory 222 sendtolua= " + data.toString());
                                            HandlerManager.getHandlerManager().luaCallEvent("doQueryInventory", new JsonUtil(data).toString());
                                        }
                                    });
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
    }


    /**
     * pmode is only logged. productId may be a comma-separated list, which loadProductList splits.
     */
    public void queryProductInfo(String pmode, String productId) {

        com.lanveria.app.debug.Log.d("GodSDKHelper", "queryProductInfo pmode =" + pmode + ", productId =" + productId);

        Map<String, Object> loadParams = new HashMap<String, Object>();
        loadParams.put("productIdList", productId);
        loadProductList(loadParams);
    }

    /**
     * Expects productIdList as a comma-separated String. For example, "a,b" becomes [a, b], and
     * "a,b," gives the same result because split drops trailing empty strings. A missing list or
     * an unconnected client is reported as payResult with ret 1.
     */
    public void loadProductList(Map<String, Object> map) {
        Log.d(TAG, "CheckOutIAPSDK call specialMethod loadProductList..");
        if (map == null) {
            Log.e(TAG, "CheckOutIAPSDK do specialMethod loadProductList Fail,the params map is null");
            return;
        } else {
            map.put("methodName", "loadProductList");
            //parse productIdList
            String productList = (String) map.get("productIdList");
            if (productList == null) {
                Log.e(TAG, "CheckOutIAPSDK do specialMethod loadProductList Fail,the params is error");
                payResultCallLua("{\"ret\":1}");
                return;
            } else {
                String[] split = productList.split(",");
                List<String> productIds = Arrays.asList(split);
                if (billingClient != null && mIsConnected) {
                    startLoad(productIds, map);
                } else {
                    Log.e(TAG, "CheckOutIAPSDK call specialMethod loadProductList failed : BillingClient is null or service unConnected !");
                    payResultCallLua("{\"ret\":1}");
                }
            }
        }
    }


    private void startLoad(List<String> productList, Map<String, Object> map) {
        Log.e(TAG, "CheckOutIAPSDK startLoad");
        List<QueryProductDetailsParams.Product> localProductlist = new ArrayList<>();
        // Adds one INAPP query entry per id, in the order given.
        for (String productId : productList) {
            localProductlist.add(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(productId)
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build()
            );
        }
        Log.e(TAG, "CheckOutIAPSDK startLoad-----------2");
        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(localProductlist)
                        .build();

        // The response is delivered asynchronously to processLoadedResult, together with the same
        // map.
        if (billingClient != null && mIsConnected) {
            Log.e(TAG, "CheckOutIAPSDK startLoad-----------3");
            billingClient.queryProductDetailsAsync(queryProductDetailsParams, new com.android.billingclient.api.ProductDetailsResponseListener() {
                @Override
                public void onProductDetailsResponse(@NonNull BillingResult billingResult, @NonNull List<ProductDetails> list) {
                    processLoadedResult(billingResult, list, map);
                }
            });
        } else {
            Log.e(TAG, "CheckOutIAPSDK call specialMethod startLoad failed : BillingClient is null or service unConnected !");
            payResultCallLua("{\"ret\":1}");
        }
    }


    /**
     * 处理商品查询结果
     *
     * @return
     */
    private void processLoadedResult(BillingResult billingResult, List<ProductDetails> list, Map<String, Object> map) {
        // On OK it replaces the cache with list, turns each product into JSON, stores the array in
        // map under both poductDetailsList and productDetailsList, logs each entry and sends the
        // array text to queryProductInfo. A non-OK code sends payResult with ret 1, and a null
        // result returns without notifying Lua.
        Log.e(TAG, "CheckOutIAPSDK processLoadedResult-----------1");
        if (billingResult == null) {
            Log.w(TAG, "CheckOutIAPSDK queryProductDetailsAsync finished , result is null !");
            return;
        }
        Log.d(TAG, "CheckOutIAPSDK queryProductDetailsAsync finished ...");

        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            if (list != null) {
                // Replaces rather than merges, so products cached by an earlier load or by pay
                // drop out unless they are requested again.
                mProductDetailsList = list;
                try {
                    List tempProductList = new ArrayList();
                    for (ProductDetails productDetails:list){
                        JSONObject tempProductObj = new JSONObject();
                        tempProductObj.put("productId",productDetails.getProductId());
                        tempProductObj.put("productType",productDetails.getProductType());
                        tempProductObj.put("description",productDetails.getDescription());
                        tempProductObj.put("name",productDetails.getName());

                        JSONObject oneTimePurchaseOfferDetails = new JSONObject();
                        ProductDetails.OneTimePurchaseOfferDetails originOneTimePurchaseObj = productDetails.getOneTimePurchaseOfferDetails();
                        oneTimePurchaseOfferDetails.put("formattedPrice",originOneTimePurchaseObj.getFormattedPrice());
                        // The price is in micro-units, so a price of 0.99 is stored as 990000.
                        oneTimePurchaseOfferDetails.put("priceAmountMicros",originOneTimePurchaseObj.getPriceAmountMicros());
                        oneTimePurchaseOfferDetails.put("priceCurrencyCode",originOneTimePurchaseObj.getPriceCurrencyCode());

                        tempProductObj.put("oneTimePurchaseOfferDetails",oneTimePurchaseOfferDetails);
                        // For an INAPP product this is null, and org.json removes a key that is
                        // put with a null value, so the key is absent.
                        tempProductObj.put("subscriptionOfferDetails",productDetails.getSubscriptionOfferDetails());

                        tempProductObj.put("title",productDetails.getTitle());

                        tempProductList.add(tempProductObj);
                    }
                    map.put("poductDetailsList", tempProductList);
                    map.put("productDetailsList", tempProductList);
                    //find necessary param
                    List productDetailsList = (List) map.get("productDetailsList");
                    Log.d(TAG, "loadProductList productList =" + productDetailsList.toString());
                    if (productDetailsList != null) {
                        try {
                            int len = productDetailsList.size();
                            for (int i = 0; i < len; i++) {
                                JSONObject productInfo = (JSONObject) productDetailsList.get(i);
                                String productType = productInfo.optString("productType");
                                String productId = productInfo.optString("productId");
                                String name = productInfo.optString("name");
                                String title = productInfo.optString("title");
                                String description = productInfo.optString("description");

                                JSONObject oneTimePurchaseOfferDetails = productInfo.optJSONObject("oneTimePurchaseOfferDetails");

                                String formattedPrice = oneTimePurchaseOfferDetails.optString("formattedPrice");
                                // optLong returns 0 when the key is missing.
                                Long priceAmountMicros = oneTimePurchaseOfferDetails.optLong("priceAmountMicros");
                                String priceCurrencyCode = oneTimePurchaseOfferDetails.optString("priceCurrencyCode");


                                Log.d(TAG, "productId = " + productId + ",name = " + name + ",formattedPrice" +
                                        " = " + formattedPrice + ",productType = " + productType +
                                        ",priceAmountMicros = " + priceAmountMicros + ",priceCurrencyCode = " + priceCurrencyCode +
                                        ",title = " + title + ",description = " + description
                                );
                            }

                            // ArrayList.toString wraps the elements' JSON text in brackets and
                            // separates it with commas, which forms a JSON array such as [{...},
                            // {...}].
                            String productDetailsJson = productDetailsList.toString();
                            Game.mActivity.runOnLuaThread(new Runnable() {
                                @Override
                                public void run() {
                                    HandlerManager.getHandlerManager().luaCallEvent("queryProductInfo", productDetailsJson);
                                }
                            });
                        } catch (Exception e2) {
                            Log.e(TAG, "JSONException:" + e2.toString());
                        }
                    }

                } catch (Exception e) {
                    // Any exception while building the JSON is logged, and no Lua event is sent.
                    Log.e(TAG, "CheckOutIAPSDK processQueryResult JsonException: e -> " + e.getMessage());
                }
            } else {
                Log.w(TAG, "CheckOutIAPSDK processQueryResult productDetailsList not found -> ");
            }
        } else {
            Log.e(TAG, "CheckOutIAPSDK call specialMethod processLoadedResult callback Failed." + "" +
                    "查询失败" +
                    ",错误码: " + responseCode + ",错误信息: " + debugMessage);
            // A query failure reuses the payResult event with ret 1, so Lua receives it like a
            // payment failure.
            payResultCallLua("{\"ret\":1}");
        }
    }


    /**
     * Revenue comes from the pamountUSD string stored in Dict, not from the product's price, and
     * parseDouble throws on a null or non-numeric value. The event is logged as af_payed_success
     * in USD, with productId and Play's order id.
     */
    private void reportPayInfo(String productId, String transactionId) {
        String pamountUSD = Dict.getString("lanveria_godsdk", "pamountUSD");
        Map<String, Object> eventValues = new HashMap<String, Object>();
        eventValues.put("af_revenue", Double.parseDouble(pamountUSD));
        eventValues.put("af_currency", "USD");
        eventValues.put("productId", productId);
        eventValues.put("orderId", transactionId);
        //上报af
        AppsFlyerLib.getInstance().logEvent(Game.getInstance().getApplicationContext(), "af_payed_success", eventValues);
    }

    /*******************支付回调监听器实体类**********************/
    private class GoogleBillingListenerImpl implements GoogleBillingListener {


        /**
         * Each override first calls the interface's default implementation and then adds its own
         * handling.
         */
        @Override
        public void onProductDetailsSus(List<ProductDetails> productDetailsList) {
            GoogleBillingListener.super.onProductDetailsSus(productDetailsList);
            Log.d(TAG, "onProductDetailsSus :" + productDetailsList);
            // Appends without removing duplicates, so the same product can end up in the cache
            // more than once.
            if (productDetailsList != null && productDetailsList.size() > 0) {
                for (int i = 0; i < productDetailsList.size(); i++) {
                    ProductDetails productDetails = productDetailsList.get(i);
                    mProductDetailsList.add(productDetails);
                }
            } else {
                Log.e(TAG, "没有查询到相关产品~~~~");
            }
        }

        @Override
        public void onConsumeSus(String productId) {
            GoogleBillingListener.super.onConsumeSus(productId);
            Log.d(TAG, " 交易令牌为: " + productId + " 的交易被消耗成功");
        }

        @Override
        public void onConsumeFail(int responseCode, String debugMessage) {
            GoogleBillingListener.super.onConsumeFail(responseCode, debugMessage);
            Log.e(TAG, "消费失败 code : " + responseCode + " message : " + debugMessage);
        }

        @Override
        public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> list) {
            GoogleBillingListener.super.onPurchasesUpdated(billingResult, list);
            // Maps the billing response to a Lua result. OK with a list processes PURCHASED items,
            // USER_CANCELED sends ret 2, and ITEM_ALREADY_OWNED replays owned purchases. Every
            // other code, including OK with a null list, sends ret 1.
            int responseCode = billingResult.getResponseCode();
            Log.d(TAG, "onPurchasesUpdated :" + list);
            if (responseCode == BillingClient.BillingResponseCode.OK && list != null) {
                // 处理支付结果.
                org.json.JSONObject ret = getPurchasesDetails(list, false);
                try {
                    // isQuery is false on this path, so processPayCallbackResult receives false.
                    boolean isSpecial = ret.getBoolean("isQuery");
                    JSONArray resultJsonArray = ret.getJSONArray("result");
                    processPayCallbackResult(resultJsonArray, isSpecial);
                } catch (Exception e) {
                    com.lanveria.app.debug.Log.e(TAG, "JSONException : " + e.toString());
                }
            } else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                Log.d(TAG, "用户取消支付!!! :" + responseCode);
                payResultCallLua("{\"ret\":2}");
            } else if (responseCode == BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED) {
                Log.d(TAG, "您的设备不支持支付或升级您的Play商店版本 :" + responseCode);
                payResultCallLua("{\"ret\":1}");
            } else if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                //已有订单,需要补发一次
                Log.d(TAG, "已有订单,需要补发一次 :" + responseCode);
                // An owned, unconsumed product cannot be bought again. Replaying it sends it to
                // Lua as doQueryInventory and, when the switch is 0, consumes it.
                queryPurchases();
            } else {
                Log.d(TAG, "其它错误原因,错误码 :" + responseCode);
                payResultCallLua("{\"ret\":1}");
            }
        }
    }

}
