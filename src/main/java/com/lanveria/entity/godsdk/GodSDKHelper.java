/*
 * Connects the game's Lua side to the GodSDK modules for login, account switching, logout,
 * payment, push, analytics and the SDK quit dialog. A lazily created singleton builds its listener
 * objects in the constructor, and init() registers them and starts the SDK. The public request
 * methods forward Lua calls to the SDK; results come back later through the listeners, which pack
 * them into JSON strings and hand them to Lua on its thread under fixed event names such as
 * payResult and ThirdPartyLoginCallBack. The checkout purchase runs in steps:
 * godSdkLoadProductList stores curSku, a matching loaded product starts checkOutPay, which sets
 * isPaying, and the pay results are then consumed, reported to analytics and sent to Lua. The
 * activity lifecycle methods forward to ActivityAgent, and onDestroy ends the process only after
 * the SDK has confirmed quitting.
 */
package com.lanveria.entity.godsdk;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Base64;

import com.appsflyer.AppsFlyerLib;
import com.lanveria.app.core.HandlerManager;
import com.lanveria.app.debug.Log;
import com.lanveria.engine.made.Dict;
import com.lanveria.enginethailandqp.main.Game;
import com.lanveria.entity.godsdk.getui.GeTuiHelper;
import com.lanveria.godsdk.callback.AccountListener;
import com.lanveria.godsdk.callback.CallbackStatus;
import com.lanveria.godsdk.callback.IAPListener;
import com.lanveria.godsdk.callback.PushListener;
import com.lanveria.godsdk.callback.SDKListener;
import com.lanveria.godsdk.callback.SpecialMethodListener;
import com.lanveria.godsdk.core.ActivityAgent;
import com.lanveria.godsdk.core.GodSDK;
import com.lanveria.godsdk.core.GodSDKAccount;
import com.lanveria.godsdk.core.GodSDKAnalytics;
import com.lanveria.godsdk.core.GodSDKIAP;
import com.lanveria.godsdk.core.GodSDKPush;
import com.lanveria.godsdk.core.GodSDKShare;
import com.lanveria.util.JsonUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the listeners and the small amount of pay and quit state that the callbacks share. Every
 * listener here reads the outer fields when it fires, not when it was built.
 */
public class GodSDKHelper {
    /**
     * Created only inside the synchronized initInstance; getInstance checks it first without the
     * lock.
     */
    private static GodSDKHelper instance;
    /**
     * Cached once in init() from GodSDK.isQuitRequired(); it stays false until init() has run, so
     * quit() and isSupportQuitForLua report no SDK quit before then.
     */
    private boolean mIsQuitRequired = false;
    /**
     * Cached in init(); when true, the float view is shown after each successful login and on
     * every onResume, and hidden on every onPause.
     */
    private boolean mIsFloatViewRequired = false;

    //退出回调接口，当游戏无界面/带界面退出成功时所要进行的操作
    private SDKListener mSDKListener;

    //登录回调接口
    private AccountListener mAccountListener;
    
	//支付回调接口
    private IAPListener mIAPListener;

    //推送回调接口
    private PushListener mPushListener;

    /**
     * Shared by the consume, queryPurchases and loadProductList special calls that this class
     * makes; its callbacks tell those calls apart by the "methodName" entry of the extras map.
     */
    private SpecialMethodListener mSpecialMethodListener;
    
    /**
     * Set true only by onQuitSuccess and back to false by onQuitCancel; onDestroy reads it to
     * decide whether to release the SDK and end the process.
     */
    private boolean mShouldDestroyAndKillProcess = false;
    
    /**
     * Compared with the payMode argument in onPaySuccess and onPayFailed to pick the branch that
     * reads purchase data from the status extras.
     */
    private final String HUAWEI_HMS_PMODE = "883";
    /**
     * Placed under "ad_id" in the JSON objects that preloadAds and showAds build.
     */
    private final String HUAWEI_HMS_AD_ID = "YOUR_AD_ID";   //广告id

    //googleIAP
    private final String  CheckOut_PMODE = "12";

    /**
     * Only builds the listener objects; nothing is registered with the SDK until init() runs.
     */
    private GodSDKHelper() {
        mSDKListener = new SDKListener() {
            @Override
            public void onQuitSuccess(CallbackStatus status) {
                //SDK 退出界面已关闭，游戏进行自己的退出操作
                mShouldDestroyAndKillProcess = true;
                // The flag is set before finish() so that, once the activity's onDestroy reaches
                // this class, it releases the SDK and kills the process.
                Game.mActivity.finish();
            }

            @Override
            public void onQuitCancel(CallbackStatus status) {
                //SDK 退出界面已关闭，用户续玩了游戏
            	mShouldDestroyAndKillProcess = false;
            }
            
            @Override
            public void onInitSuccess(CallbackStatus status) {
            	// The init message picks the follow-up work; only the text "checkout" triggers any
            	// extra step here.
            	String msg = status.getMsg();
                Log.d(TAG, "onInitSuccess msg ="+msg);
                if ("checkout".equals(msg)) {//googleIAP
                    //先设置支付回调
                    HashMap<String,Object> params = new HashMap<String,Object>();

                    // mIAPListener is read when this callback runs, after the constructor has
                    // assigned it, so the pay listener is handed to the checkout pay mode before
                    // any pay is made.
                    params.put("iapListener",mIAPListener);
                    GodSDKIAP.getInstance().callSpecialMethod(CheckOut_PMODE,"setIAPListenerBeforePay", params, null);
                }
            }
            
            @Override
            public void onInitFailed(CallbackStatus status) {
            	Log.v("gaojie", "godSdk onInitFailed");
            }
        };

        // Turns account events into Lua events: login results go to ThirdPartyLoginCallBack,
        // requested switches to ThirdPartySwitchAccountCallBack, SDK-started switches to
        // godsdkSDKSwitchAccount, and logouts to ThirdPartyLogoutCallBack.
        mAccountListener = new AccountListener() {
            @Override
            public void onSwitchAccountSuccess(CallbackStatus status,String loginTag) {
            	// The user id goes into the Token slot of switchAccountCallLuaBack, so Lua's
            	// "Token" key holds the user id, while ExtraParams carries both userId and token.
            	String userId = GodSDKAccount.getInstance().getUserId(Game.mActivity,loginTag);
            	String token = GodSDKAccount.getInstance().getAccessToken(Game.mActivity,loginTag);
            	HashMap<String, Object> param = new HashMap<String, Object>();
            	param.put("userId",userId);
            	param.put("token",token);
            	switchAccountCallLuaBack(1, loginTag, userId, param);
            }
            
            @Override
            public void onSwitchAccountFailed(CallbackStatus status,String loginTag) {
                // With a null token and null extras, Lua receives only Flag 0 and LoginTag.
                switchAccountCallLuaBack(0, loginTag, null, null);
            }

            @Override
            public void onSDKSwitchAccountSuccess(CallbackStatus status, String loginTag) {
                String userId = GodSDKAccount.getInstance().getUserId(Game.mActivity, loginTag);
                // Flags for godsdkSDKSwitchAccount are 1 on success, -1 on failure and 0 for
                // onSDKSwitchAccount; a userId is included only on success, and only when it is
                // non-empty.
                godsdkSDKSwitchAccountCallLuaBack(loginTag, 1, userId);
            }

            @Override
            public void onSDKSwitchAccountFailed(CallbackStatus status, String loginTag) {
                godsdkSDKSwitchAccountCallLuaBack(loginTag, -1, null);
            }

            @Override
            public void onSDKSwitchAccount(CallbackStatus status, String loginTag) {
                godsdkSDKSwitchAccountCallLuaBack(loginTag, 0, null);
            }

            @Override
            public void onSDKLogoutSuccess(CallbackStatus status, String loginTag) {
                Log.d(TAG, "onSDKLogoutSuccess："+loginTag);
                // Logout flags sent to Lua are 1 on success, -1 on failure, and 0 for both
                // onSDKLogout and onLogoutSuccess.
                godsdkSDKLogoutCallLuaBack(loginTag,1);
            }

            @Override
            public void onSDKLogoutFailed(CallbackStatus status, String loginTag) {
                Log.d(TAG, "onSDKLogoutFailed："+loginTag);
                godsdkSDKLogoutCallLuaBack(loginTag,-1);
            }

            @Override
            public void onSDKLogout(CallbackStatus status, String loginTag) {
                Log.d(TAG, "onSDKLogoutFailed："+loginTag);
                godsdkSDKLogoutCallLuaBack(loginTag,0);
            }

            @Override
            public void onLogoutSuccess(CallbackStatus status ,String loginTag) {
                // 登出成功，游戏去处理自己的登出逻辑
                Log.d(TAG, "onLogoutSuccess："+loginTag);
                godsdkSDKLogoutCallLuaBack(loginTag,0);
            }

            @Override
            public void onLogoutFailed(CallbackStatus status,String loginTag) {
                // A failed logout is only logged; Lua gets no event for it.
                Log.d(TAG, "onLogoutFailed");
            }

            @Override
            public void onLoginSuccess(CallbackStatus status,String loginTag) {
                Log.d(TAG,"onLoginSuccess");
                if (mIsFloatViewRequired) {
                    //显示boyaa浮标
                    GodSDKAccount.getInstance().showFloatView(Game.mActivity);
                }
                // The user id is read before branching so the asynchronous callback below can
                // reuse it; lambdas and anonymous classes need it to be effectively final, which
                // it is.
                String userId=GodSDKAccount.getInstance().getUserId(Game.mActivity,loginTag);
                // For this tag the extra login data is read synchronously from the SDK; for every
                // other tag it is fetched through the getLoginExtraInfos special method and
                // arrives later.
                if (loginTag.equals("huaweioversea")) {
                    Map<String, Object> loginExtraInfos = GodSDKAccount.getInstance().getLoginExtraInfos(Game.mActivity, "huaweioversea");
                    // A null extras map is reported to Lua as a failed login (Flag 0).
                    if(loginExtraInfos != null){
                        String openId = (String)loginExtraInfos.get("openId");
                        String displayName = (String)loginExtraInfos.get("displayName");
                        String avatarUriString = (String)loginExtraInfos.get("avatarUriString");
                        String authorizationCode = (String)loginExtraInfos.get("authorizationCode");
                        // The whole extras map is serialized, so Lua receives every key;
                        // loginCallLuaBack then lifts any "token" key out of it into Token.
                        String loginInfo = new JsonUtil(loginExtraInfos).toString();
                        // The Token sent to Lua comes from a "token" key inside loginInfo, not
                        // from the userId passed here.
                        loginCallLuaBack(1, loginTag, userId, loginInfo);
                    } else {
                        loginCallLuaBack(0, loginTag, null, null);
                    }
                } else {
                    // The result arrives in the status extras under "loginInfo"; a failed call
                    // reports the login to Lua as failed even though the SDK login itself
                    // succeeded.
                    GodSDKAccount.getInstance().callSpecialMethod(loginTag,"getLoginExtraInfos", null, new SpecialMethodListener() {
                        @Override
                        public void onCallSuccess(CallbackStatus status, Map map) {
                            String loginInfo = (String) status.getExtras().get("loginInfo");
                            System.out.println("onCallSuccess");
                            Log.d(TAG, "onCallSuccess loginInfo received");
                            loginCallLuaBack(1, loginTag, userId, loginInfo);
                        }

                        @Override
                        public void onCallFailed(CallbackStatus status, Map map) {
                            System.out.println("onCallFailed");
                            Log.d(TAG, "onCallFailed");
                            loginCallLuaBack(0, loginTag, null, null);
                        }
                    });
                }
            }

            @Override
            public void onLoginFailed(CallbackStatus status,String loginTag) {
                // The main and sub status codes are only logged; Lua just gets Flag 0 and the
                // login tag.
                int mainStatus = status.getMainStatus();//主错误码
                int subStatus = status.getSubStatus();//子错误码
                String msg = status.getMsg();
                Log.v("brandon2:",String.valueOf(mainStatus) + "," + String.valueOf(subStatus) + "," + msg);
                loginCallLuaBack(0, loginTag, null, null);
            }
        };
        // Sends every pay outcome to Lua as a payResult JSON whose "ret" is 0 for a paid purchase
        // and 1, 2 or 3 for the failure cases mapped below.
        mIAPListener = new IAPListener(){
            
        	@Override
            public void onPaySuccess(CallbackStatus status,String payMode){
                Log.d(TAG, "godSdk onPaySuccess payMode ="+payMode+" status.getMsg = "+status.getMsg());
            	try {
            		if (payMode.equals(HUAWEI_HMS_PMODE)) {//支付成功
    	        		Map<String,Object> data = new HashMap<String,Object>();
    	        		// For this pay mode a null extras map sends nothing to Lua.
    	        		Map<String,Object> result = status.getExtras();	        		
    	        		if(result != null){
    	        			String entry = (String)result.get("inAppPurchaseData");
    	        			String sign = (String)result.get("inAppDataSignature");
    	        			// Both the purchase data and the signature must be non-empty to report
    	        			// ret 0; otherwise Lua gets ret 1 with no other keys.
    	        			if(entry != null && entry.length() >0 && sign != null && sign.length() > 0){
	        		            data.put("inAppPurchaseData", entry);
	        		            // Base64.DEFAULT wraps lines and ends with a newline, and getBytes
	        		            // uses the platform charset; for example the purchase data "abc"
	        		            // becomes "YWJj\n".
	        		            data.put("signedData",Base64.encodeToString(entry.getBytes(), Base64.DEFAULT));
	        		            data.put("signature", sign);
	        		            data.put("ret", 0);
	        		            String temp = new JsonUtil(data).toString();
    	        		        payResultCallLua(temp);
    	        			} else {
    	        				data.put("ret", 1);
    	        				String temp = new JsonUtil(data).toString();
    	        				payResultCallLua(temp);
    	        			}
    	        		}
    				} else if(CheckOut_PMODE.equals(payMode)) {
                        // For checkout, the message must be JSON with a boolean "isQuery" and a
                        // "result" array; a missing key throws, is logged below, and no Lua event
                        // is sent.
                        String msg = status.getMsg();
                        try {
                            JSONObject resultObject = new JSONObject(msg);
                            boolean isQuery = resultObject.getBoolean("isQuery");
                            JSONArray resultJsonArray = resultObject.getJSONArray("result");

                            // While a pay is running, only non-query results are processed and
                            // query results are dropped; when no pay is running, every result is
                            // processed with its own isQuery. For example, isPaying true with
                            // isQuery true does nothing.
                            if (isPaying && !isQuery) {
                                processPayCallbackResult(resultJsonArray,false);
                            }else if(!isPaying){
                            	processPayCallbackResult(resultJsonArray, isQuery);
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "JSONException : "+e.toString());
                        }
    				}
    				
				} catch (Exception e) {
					// Any other exception in this callback is only printed, and Lua gets no
					// payResult.
					e.printStackTrace();
				}     
            }
            
            @Override
            public void onPayFailed(CallbackStatus status,String payMode){
            	Log.d(TAG, "godSdk onPayFailed:mode ="+payMode+" status = "+status.getMsg());
                int subStatus = status.getSubStatus();//子错误码
            	// For this pay mode, sub status 60051 with non-null extras gives ret 3, main
            	// status 20101 gives ret 1, and anything else gives ret 2. With 60051 but null
            	// extras the code falls through to the main-status check. This branch does not
            	// change isPaying.
            	if (HUAWEI_HMS_PMODE.equals(payMode)) {
            		//取消支付    60051
            		//订单已支付  60054
            		//请求华为订单信息失败，点击重试   60001
            		Map<String,Object> data = new HashMap<String,Object>();	  
            		Map<String,Object> result = status.getExtras();
            		if(subStatus == 60051 && result != null){
            			data.put("ret", 3);
            			String temp = new JsonUtil(data).toString();
                    	payResultCallLua(temp);
            		} else if(status.getMainStatus() == 20101) {//用户取消
            			data.put("ret", 1);
            			String temp = new JsonUtil(data).toString();
                    	payResultCallLua(temp);
            		} else {//错误
            			data.put("ret", 2);
            			String temp = new JsonUtil(data).toString();
                    	payResultCallLua(temp);
            		}
    	        } else if (CheckOut_PMODE.equals(payMode)) {
                    // The pay is over, so later query results are handled again.
                    isPaying = false;

                    // For checkout, sub status 20100 and any unlisted code give ret 1, 20101 gives
                    // ret 2, and 7 sends nothing yet and starts a purchase query instead.
                    if (subStatus == 20100) {//用户取消
                        payResultCallLua("{\"ret\":1}");
                    }else if(subStatus == 20101){//网络异常
                        payResultCallLua("{\"ret\":2}");
                    }else if (subStatus == 7) {//该商品付款成功但未处理，调用查询接口查询是否需要发货
                        HashMap<String,Object> params = new HashMap<String,Object>();
                        // The query result arrives in mSpecialMethodListener, which processes the
                        // returned purchases or, if the query fails, sends ret 3.
                        GodSDKIAP.getInstance().callSpecialMethod(CheckOut_PMODE,"queryPurchases", params, mSpecialMethodListener);
                    } else {//其他错误
                        payResultCallLua("{\"ret\":1}");
                    }
                }
            }
        };
        
        // Every push callback is empty; the listener exists so init() has one to register, and
        // push results never reach Lua.
        mPushListener = new PushListener() {

            @Override
            public void onSetTagsSuccess(CallbackStatus status, String msgBody) {
            }

            @Override
            public void onSetTagsFailed(CallbackStatus status, String msgBody) {
            }

            @Override
            public void onRemoveTagsSuccess(CallbackStatus status, String msgBody) {
            }

            @Override
            public void onRemoveTagsFailed(CallbackStatus status, String msgBody) {
            }

            @Override
            public void onAddAliasSuccess(CallbackStatus status, String msgBody) {
            }

            @Override
            public void onAddAliasFailed(CallbackStatus status, String msgBody) {
            }

            @Override
            public void onRemoveAliasSuccess(CallbackStatus status, String msgBody) {
            }

            @Override
            public void onRemoveAliasFailed(CallbackStatus status, String msgBody) {
            }
        };
        
        mSpecialMethodListener = new SpecialMethodListener() {

            @Override
            public void onCallSuccess(CallbackStatus status, Map extras) {
                // Defaults to an empty string so the equals checks below cannot throw when extras
                // is null or has no "methodName" key.
                String methodName = "";
                if (extras !=null && extras.containsKey("methodName")) {
                    methodName = (String) extras.get("methodName");
                }
                Log.d(TAG, "onCallSuccess, methodName : "+methodName);

                // A successful consume is only logged.
                if (methodName.equals("consumePurchaseWithToken")) {
                    String product_token = (String)extras.get("purchaseToken");
                    Log.d(TAG, " 交易令牌为: " + product_token + " 的交易被确认成功");
                }

                // The purchase details have the same shape as a checkout pay message, but only
                // results marked isQuery are processed, and isPaying is not consulted here.
                if (methodName.equals("queryPurchases")) {
                    String purchasesDetails = (String)extras.get("purchasesDetails");
                    try {
                        // A JSONException is logged and nothing is sent to Lua, so a query started
                        // after sub status 7 then ends without any payResult.
                        JSONObject resultObject = new JSONObject(purchasesDetails);
                        boolean isQuery = resultObject.getBoolean("isQuery");
                        JSONArray resultJsonArray = resultObject.getJSONArray("result");

                        if (isQuery) {
                            processPayCallbackResult(resultJsonArray, isQuery);
                        }
                    }catch (JSONException e){
                        Log.d(TAG, "JSONException : "+e);
                    }
                }

                // Looks for the product stored in curSku: on a match a pay starts and Lua gets no
                // product list; with no match the list goes to Lua. For example, curSku "coin_100"
                // and a list [coin_50, coin_100] start a pay for coin_100 on the second pass.
                if (methodName.equals("loadProductList")) {
                    List productList = (List)extras.get("productDetailsList");
                    Log.d(TAG, "loadProductList productList ="+productList);
                    // A null list sends nothing to Lua and leaves curSku as it was.
                    if (productList != null) {
                        //遍历商品信息，若有待支付的商品则发起支付，否则把商品列表交给Lua
                        try{
                            for(int i = 0; i < productList.size(); i++){
                                // Any element that is not a JSONObject, or that has no
                                // oneTimePurchaseOfferDetails, throws inside the try; the catch
                                // below only logs it, so the pay, the Lua event and the clearing
                                // of curSku are all skipped.
                                JSONObject products = (JSONObject)productList.get(i);
                                String productType =  products.optString("productType");
                                String productId =  products.optString("productId");
                                String title =  products.optString("title");
                                String name =  products.optString("name");
                                String description =  products.optString("description");
                                JSONObject oneTimePurchaseOfferDetails = products.optJSONObject("oneTimePurchaseOfferDetails");
                                String price =  oneTimePurchaseOfferDetails.optString("formattedPrice");
                                long pamountMicros =  oneTimePurchaseOfferDetails.optLong("priceAmountMicros");
                                String priceCurrencyCode =  oneTimePurchaseOfferDetails.optString("priceCurrencyCode");
                                Log.d(TAG, "productId = "+productId+",name = "+name+",formattedPrice = "+price+",productType = "+productType
                                    +",priceAmountMicros = "+pamountMicros+",priceCurrencyCode = "+priceCurrencyCode+",title = "+title+",description = "+description);

                                // An empty curSku matches only a product whose id is empty, so
                                // lists requested through queryProductInfo normally reach Lua.
                                if (curSku.equals(productId)) {
                                    // Cleared before paying so a later list that holds the same id
                                    // cannot start a second pay.
                                    curSku = "";

                                    // The pay mode comes from the Dict entry, not from the pmode
                                    // that was passed to godSdkLoadProductList.
                                    String pmode = Dict.getString("lanveria_godsdk", "pay_pmode");
                                    checkOutPay(productId, pmode);
                                    return;
                                }
                            }
                            // Reached only when no product matched curSku. Lua then receives the
                            // whole list as text, and curSku is cleared so a later list does not
                            // start a pay.
                            curSku = "";
                            // The payload is List.toString(): the elements' JSON texts joined by
                            // ", " inside square brackets.
                            Game.mActivity.runOnLuaThread(new Runnable() {

                                @Override
                                public void run() {
                                    HandlerManager.getHandlerManager().luaCallEvent(
                                        "queryProductInfo", productList.toString());
                                }
                            });
                        } catch (Exception e) {
                            Log.e(TAG,"JSONException:"+e.toString());

                        }
                    }
                }
            }

            @Override
            public void onCallFailed(CallbackStatus status, Map extras) {
                // Defaults to an empty string for the same reason as in onCallSuccess.
                String methodName = "";
                if (extras != null && extras.containsKey("methodName")) {
                    methodName = (String) extras.get("methodName");
                }
                Log.d(TAG, "onCallFailed methodName : "+methodName+" msg : "+status.getMsg());

                // Sub status 8 is only logged; a failed consume sends nothing to Lua.
                if (methodName.equals("consumePurchaseWithToken")) {
                    String product_token = (String)extras.get("purchaseToken");
                    if (status.getSubStatus()==8) {
                        Log.e(TAG, "交易令牌为 : " + product_token + " 的交易已经被确认");
                    }
                }else if (methodName.equals("loadProductList")) {
                    // A failed product load clears the pending sku and is reported to Lua as a pay
                    // result with ret 1.
                    curSku = "";
                    payResultCallLua("{\"ret\":1}");
                } else if(methodName.equals("queryPurchases")) {
                    // A failed purchase query is reported as ret 3.
                    payResultCallLua("{\"ret\":3}");
                }
            }
        };
    }

    /**
     * The first call creates the instance through initInstance, whose second null check under the
     * lock keeps two racing callers from creating two instances.
     */
    public static GodSDKHelper getInstance() {

        if (instance == null)
            initInstance();

        return instance;

    }
    private static final String TAG = "GodSDKHelper";
    private static synchronized void initInstance() {
    	if (instance == null )
            instance = new GodSDKHelper();
    }

    /**
     * Registers every listener before initSDK so init and later callbacks reach this class, then
     * caches the quit and float-view flags, which are only valid once the SDK has started. Call it
     * once, before any login or pay request.
     */
    public void init() {
    	//设置退出回调接口
        GodSDK.getInstance().setSDKListener(mSDKListener);
        
        //设置登录回调接口
        GodSDKAccount.getInstance().setAccountListener(mAccountListener);
        
        //设置支付回调接口
        GodSDKIAP.getInstance().setIAPListener(mIAPListener);

        //设置推送回调接口
        GodSDKPush.getInstance().setPushListener(mPushListener);
        
        //关闭debug模式
        GodSDK.getInstance().setDebugMode(false);
        GodSDKIAP.getInstance().setDebugMode(false);
        GodSDKAccount.getInstance().setDebugMode(false);
        GodSDKPush.getInstance().setDebugMode(false);
        GodSDKAnalytics.getInstance().setDebugMode(false);
        GodSDKShare.getInstance().setDebugMode(false);
        //初始化sdk
        boolean b = GodSDK.getInstance().initSDK(Game.mActivity,new GodSDK.IGodSDKIterator<Integer>(){
            // The iterator hands the SDK the range of custom server error codes.
            private int start = 20000;//起始的自定义服务端错误码
            private final int end = 20100;//终止的自定义服务端错误码
            private int current = start;
            @Override
            public Integer next() {
                // Because current is incremented before it is returned, the values are 20001
                // through 20100 (100 codes) and 20000 itself is never produced; after 20100 is
                // returned, hasNext sees current equal to end and stops.
                return ++current;
            }

            @Override
            public boolean hasNext() {
                return current < end;
            }
        });

        // The init result is only logged; the rest of init() runs whether or not it succeeded.
        Log.v("gaojie", "initSDK b = " + b);
        // Both flags are read once here; later changes inside the SDK are not seen until init()
        // runs again.
        checkIsQuitRequired();
        checkIsFloatViewRequired();
        //一定要先设置好回调再loadLastClientId
        GeTuiHelper.loadLastClientId(Game.mActivity);

        // Push is switched on only after the push listener is registered above.
        GodSDKPush.getInstance().turnOnPush(Game.mActivity);
        //埋点
        GodSDKAnalytics.getInstance().setSessionContinueMillis(GodSDKDictConstants.KEY_UMENG_SESSION_CONTINUEMILLIS);
        // The session length comes from GodSDKDictConstants and is used as given.
        GodSDKAnalytics.getInstance().setCatchUncaughtExceptions(Game.mActivity, true);
    }

    private void checkIsQuitRequired() {
        mIsQuitRequired = GodSDK.getInstance().isQuitRequired();
    }

    private void checkIsFloatViewRequired() {
        mIsFloatViewRequired = GodSDKAccount.getInstance().isFloatViewRequired();
    }
    
    public boolean isQuitRequired() {
        return mIsQuitRequired;
    }

    public String getChannelSymbol(Context context) {
        return GodSDK.getChannelSymbol(context);
    }

    /**
     * The revenue is the Dict "pamountUSD" value parsed as a double, and it is the same for every
     * purchase reported, whichever product it was. For example, "4.99" is logged as af_revenue
     * 4.99 with currency USD.
     */
    private void reportPayInfo(String productId,String orderId) {
        String pamount = Dict.getString("lanveria_godsdk", "pamountUSD");
        Map<String, Object> values = new HashMap<String, Object>();
        values.put("af_revenue",Double.parseDouble(pamount));
        values.put("af_currency", "USD");
        values.put("productId", productId);
        values.put("orderId", orderId);
        // The AppsFlyer event uses the application context rather than the activity.
        AppsFlyerLib.getInstance().logEvent(Game.getInstance().getApplicationContext(),"af_payed_success", values);
        // A second event is sent through reportEvent for each reported purchase.
        reportEvent("fb_payed_success");
    }

    /**
     * For each purchase in the array it consumes the purchase, clears isPaying, reports revenue
     * and sends ret 0 to Lua, in that order; an empty array does none of these.
     */
    private void processPayCallbackResult(JSONArray resultJsonArray, boolean isQuery) {
        Log.d(TAG, "GodSdk resultJsonArray: "+resultJsonArray);

        try {
            for (int i = 0; i < resultJsonArray.length(); i++) {
                //result的数据为订单json与签名
                JSONObject purchases = (JSONObject)resultJsonArray.get(i);
                // The signature and the text form of originalJson are passed to Lua unchanged.
                String signature = purchases.optString("signature");
                String originalJson = purchases.optString("originalJson");

                // originalJson must be a nested JSON object here; optJSONObject returns null for
                // any other value type.
                JSONObject orderStr = purchases.optJSONObject("originalJson");
                String productId = orderStr.optString("productId");
                String orderId = orderStr.optString("orderId");
                String purchaseToken = orderStr.optString("purchaseToken");

                Log.d(TAG, "GodSdk purchaseToken === "+purchaseToken);
                HashMap<String,Object> params = new HashMap<String,Object>();
                params.put("purchaseToken",purchaseToken);
                // Each purchase is consumed by its token; the consume result arrives in
                // mSpecialMethodListener, which only logs it.
                GodSDKIAP.getInstance().callSpecialMethod(CheckOut_PMODE,"consumePurchaseWithToken", params, mSpecialMethodListener);
                //执行了消耗操作后更改为false
                isPaying = false;
                reportPayInfo(productId,orderId);
                Map<String,Object> result = new HashMap<String,Object>();
                result.put("ret",0);
                result.put("Signature",signature);
                result.put("OriginalJson", originalJson);
                Log.d(TAG, "GodSdk onPaySuccess data = "+result);
                // Each purchase sends its own payResult event, so Lua may receive several ret 0
                // results for one array.
                payResultCallLua(new JsonUtil(result).toString());
            }
        } catch (JSONException e){
            Log.d(TAG, "GodSdk JSONException : "+e);
        }
    }
    
    /**
     * 让游戏请求SDK进行登录，登录成功/失败，会回调AccountListener.onLoginSuccess/onLoginFailed
     */
    public void requestLogin(String loginTag) {
        // The login tag chooses the third-party account; it must be one of the tags the SDK
        // supports.
        Log.d(TAG,"requestLogin："+loginTag);
        GodSDKAccount.getInstance().requestLogin(Game.mActivity, loginTag);
    }
    //游戏中添加切换账号按钮  调用此接口  loginTag为第三方列表中的登录tag
    //loginTag切换登录:huaweioversea,facebook等
    public void requestSwitchAccount(String loginTag) {
        // The result arrives in onSwitchAccountSuccess or onSwitchAccountFailed.
        GodSDKAccount.getInstance().requestSwitchAccount(Game.mActivity, loginTag);
    }
    
    public void requestGodSDKLogout() {
        Log.d(TAG,"requestGodSDKLogout");
    	GodSDKAccount.getInstance().requestLogout(Game.mActivity);
    }

    /**
     * Opens the SDK quit flow without checking mIsQuitRequired; its result arrives in
     * onQuitSuccess or onQuitCancel.
     */
    public void requestGodSDKQuit() {
        Log.d(TAG,"requestGodSDKQuit");
        GodSDK.getInstance().quit(Game.mActivity);
    }
    
    /**
     * Calls luaCallEvent directly on the caller's thread instead of going through runOnLuaThread,
     * and sends isSupport as 1 or 0 from the flag cached in init().
     */
    public void isSupportQuitForLua() {
    	int isSupport = isQuitRequired()?1:0;
    	Map<String,Object> values = new HashMap<String,Object>();
    	values.put("isSupport", isSupport);
    	HandlerManager.getHandlerManager().luaCallEvent("isGodSDKSupportQuit", new JsonUtil(values).toString());
    }
    
    /**
     * Posts the user id straight to Lua on the caller's thread; the log tag is TAG followed by "
     * getUserId userId".
     */
    public void getUserId(String loginTag) {
    	String uid = GodSDKAccount.getInstance().getUserId(Game.mActivity,loginTag);
    	Log.d(TAG + " getUserId userId", uid);
    	Map<String,Object> values = new HashMap<String,Object>();
    	values.put("userId", uid);
    	HandlerManager.getHandlerManager().luaCallEvent("getThirdPartyUserId", new JsonUtil(values).toString());
    }

    /**
     * Sends flag 1 or 0 straight to Lua on the caller's thread.
     */
    public void isThirdPartyLogined(String loginTag) {
    	int flag = GodSDKAccount.getInstance().isLogined(Game.mActivity, loginTag)?1:0;
    	Map<String,Object> values = new HashMap<String,Object>();
    	values.put("flag", flag);
    	Log.d(TAG,"isThirdPartyLogined = "+(flag != 0? "true":"false"));
    	HandlerManager.getHandlerManager().luaCallEvent("isThirdPartyLogined", new JsonUtil(values).toString());
    }
    
    /**
     * Sends isSupport 1 or 0 for this login tag straight to Lua on the caller's thread.
     */
    public void isSupportSwitchAccountForLua(String loginTag) {
    	int isSupport = GodSDKAccount.getInstance().isSupportSwitchAccount(loginTag)?1:0;
    	Map<String,Object> values = new HashMap<String,Object>();
    	values.put("isSupport", isSupport);
    	Log.v(TAG,"isSupportSwitchAccountForLua = "+(isSupport != 0? "true":"false"));
    	HandlerManager.getHandlerManager().luaCallEvent("isThirdPartySupportSwitchAccount", new JsonUtil(values).toString());
    }
    
    /**
     * Returns the SDK's set as it is.
     */
    public Set<String> getSupportingPmodesForLua() {
    	return GodSDKIAP.getInstance().getSupportingPmodes();
    }
    
    public Set<String> getSupportLoginTagsForLua() {
    	return GodSDKAccount.getInstance().getSupportLoginTags();
    }
    
    public String getDefaultLoginTagsForLua() {
    	return GodSDKAccount.getInstance().getDefaultLoginTag();
    }

    public void preloadAds() {
        try {
            JSONObject param = new JSONObject();
            param.put("ad_id", HUAWEI_HMS_AD_ID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    //展示广告
    public void showAds() {
        try {
            JSONObject param = new JSONObject();
            param.put("ad_id", HUAWEI_HMS_AD_ID);
        } catch (Exception e) {
            e.printStackTrace();
            preloadAds();
            Game.mActivity.runOnLuaThread(new Runnable() {
                @Override
                public void run() {
                    HandlerManager.getHandlerManager().luaCallEvent("onRewardedVideoFailed", null);
                }
            });
        }
    }

    public void onCreate() {
        ActivityAgent.onCreate(Game.mActivity);
    }
    
    public void onNewIntent(Intent intent) {
        ActivityAgent.onNewIntent(Game.mActivity, intent);
    }
    
    public void onStart() {
        ActivityAgent.onStart(Game.mActivity);
    }
    
    /**
     * Shows the float view again on every resume when it is required, pairing with the hide in
     * onPause.
     */
    public void onResume() {
        ActivityAgent.onResume(Game.mActivity);

        if (mIsFloatViewRequired) {
            //显示boyaa浮标
            GodSDKAccount.getInstance().showFloatView(Game.mActivity);
        }
    }
    
    public void onRestart() {
        ActivityAgent.onRestart(Game.mActivity);
    }
    
    public void onPause() {
        ActivityAgent.onPause(Game.mActivity);

        if (mIsFloatViewRequired) {
            //需要隐藏boyaa浮标
            GodSDKAccount.getInstance().hideFloatView(Game.mActivity);
        }
    }
    
    public void onStop() {
        ActivityAgent.onStop(Game.mActivity);
    }
    
    /**
     * The SDK is released and the process killed only after onQuitSuccess has set the flag;
     * otherwise only the agent is told, and the process keeps running.
     */
    public void onDestroy() {
        ActivityAgent.onDestroy(Game.mActivity);
        
        if (mShouldDestroyAndKillProcess) {
        	GodSDK.getInstance().release(Game.mActivity);
        	
        	// 退出sdk和游戏
        	android.os.Process.killProcess(android.os.Process.myPid());
        }
    }
    
    /**
     * Forwards the result to the SDK's activity agent so SDK screens such as login or pay can
     * receive their results.
     */
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        ActivityAgent.onActivityResult(Game.mActivity, requestCode, resultCode, data);
    }

    /**
     * Does nothing when the SDK does not require its own quit flow.
     */
    public void quit() {
        if (mIsQuitRequired) {
        	GodSDK.getInstance().quit(Game.mActivity);
        }
    }
        
    /**
     * payParams must be JSON; a missing "productId" gives an empty id that is still sent to
     * checkOutPay, while invalid JSON is only logged and no pay or Lua event follows.
     */
    public void requestGodSDKPay(String payParams, String pmode) {

        try {
            JSONObject o = new JSONObject(payParams);
            String productId = o.optString("productId");

            checkOutPay(productId,pmode);

        } catch (Exception e) {
            Log.d(TAG, "requestGodSDKPay failed to get PayParams");
        }
    }

    /**
     * True from requestPay until a purchase is consumed in processPayCallbackResult or the pay
     * fails. onPaySuccess uses it to decide which checkout results to handle.
     */
    private boolean isPaying = false;
    /**
     * Builds the pay JSON {"orderId","uid","productId"} and sets isPaying before requestPay, so a
     * callback that runs right away already sees a pay in progress.
     */
    private void checkOutPay(String productId,String pmode){
        try{
            // orderId and uid come from the lanveria_godsdk Dict entries, which have to be filled
            // before a pay is started.
            String orderid = Dict.getString("lanveria_godsdk", "orderId");
            // uid, like orderId, comes from the lanveria_godsdk Dict and not from the caller.
            String uid = Dict.getString("lanveria_godsdk", "uid");
            JSONObject params = new JSONObject();
            params.put("orderId",orderid);
            params.put("uid",uid);
            params.put("productId",productId);
            Log.d(TAG,"requestGodSDKPay: payParams ="+params);

            isPaying = true;
            GodSDKIAP.getInstance().requestPay(Game.mActivity, params.toString(), pmode);

        }catch (Exception e){
            Log.d(TAG,"checkOutPay Exception"+e);
        }
    }

    /*
     *查询商品信息
     */
    public void queryProductInfo(String pmode, String productId) {
        // Unlike godSdkLoadProductList, this leaves curSku alone, so the loaded list goes to Lua
        // as a queryProductInfo event unless a pending sku matches.
        Log.d(TAG,"queryProductInfo pmode ="+pmode+", productId ="+productId);

        HashMap<String, Object> params = new HashMap<String,Object>();
        params.put("productIdList", productId);
        GodSDKIAP.getInstance().callSpecialMethod(pmode, "loadProductList", params, mSpecialMethodListener);

    }

    /**
     * The sku that the next successful product load should pay for; an empty string means none. It
     * is cleared on a match, when nothing matches, and when the load fails.
     */
    private String curSku = "";
    /*
     * 加载商品列表，加载到curSku对应的商品后发起支付
     */
    public void godSdkLoadProductList(String pmode,String sku){
        HashMap<String, Object> params = new HashMap<String,Object>();
        params.put("productIdList", sku);
        // Set before the load request so the callback can compare against it; a second call before
        // the first result arrives replaces the first sku.
        curSku = sku;

        Log.d(TAG,"godSdkLoadProductList  map:"+sku+" pmode:"+pmode);
        GodSDKIAP.getInstance().callSpecialMethod(pmode, "loadProductList", params, mSpecialMethodListener);
    }

    /**
     * Hands the JSON text, for example {"ret":1}, to Lua as a payResult event on the Lua thread.
     */
    private void payResultCallLua(String ret){
		final String data = ret;
		Game.mActivity.runOnLuaThread(new Runnable(){
			@Override
			public void run() {
                HandlerManager.getHandlerManager().luaCallEvent("payResult", data);
			}
		});
    }
    
    /**
     * Sends {Flag, LoginTag, Token, ExtraParams} to Lua, leaving Token and ExtraParams out when
     * they are empty. For example, extraParams {"token":"abc","x":1} gives Token "abc" and the
     * whole string as ExtraParams.
     */
    private void loginCallLuaBack(final int flag,final String loginTag,final String token,final String extraParams){
		final Map<String,Object> map = new HashMap<String,Object>();
		map.put("Flag",flag);
		map.put("LoginTag", loginTag);
		String loginToken = "";
        // Text that is not valid JSON is only printed; it leaves Token out, but it is still sent
        // as ExtraParams.
        if (extraParams != null && !TextUtils.isEmpty(extraParams)) {
            try {
                JSONObject extraJson = new JSONObject(extraParams);
                if (extraJson.has("token")) {
                    loginToken = extraJson.getString("token");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (!TextUtils.isEmpty(loginToken)) {
            map.put("Token", loginToken);
        }
    	if (extraParams != null && !TextUtils.isEmpty(extraParams))
    		map.put("ExtraParams", extraParams);
		// The map is fully built before it is posted and is not changed afterwards, so the Lua
		// thread reads a complete payload.
		Game.mActivity.runOnLuaThread(new Runnable(){
			@Override
			public void run() {
				HandlerManager.getHandlerManager().luaCallEvent("ThirdPartyLoginCallBack", new JsonUtil(map).toString());
		
			}});
    }
    
    /**
     * Token is added only when non-empty, and ExtraParams is stored in the map as JSON text rather
     * than as a nested map.
     */
    private void switchAccountCallLuaBack(final int flag,final String loginTag,final String token,final HashMap<String,Object> extraParams){
		final Map<String,Object> map = new HashMap<String,Object>();
		map.put("Flag",flag);
		map.put("LoginTag", loginTag);
    	if (!TextUtils.isEmpty(token))
    		map.put("Token", token);
    	if (null != extraParams && !extraParams.isEmpty()) {
    		JSONObject json = new JSONObject(extraParams);
    		map.put("ExtraParams", json.toString());
    	}
		Game.mActivity.runOnLuaThread(new Runnable(){
			@Override
			public void run() {
				HandlerManager.getHandlerManager().luaCallEvent("ThirdPartySwitchAccountCallBack", new JsonUtil(map).toString());
		
			}});
    }
    
    /**
     * These payloads use the lower-case keys loginTag and flag, unlike the capitalised keys of the
     * login and switch payloads.
     */
    private void godsdkSDKLogoutCallLuaBack(final String loginTag, final int flag) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("loginTag", loginTag);
        map.put("flag", flag);
        Game.mActivity.runOnLuaThread(new Runnable() {
            @Override
            public void run() {
                HandlerManager.getHandlerManager().luaCallEvent("ThirdPartyLogoutCallBack", new JsonUtil(map).toString());
            }
        });
    }
    
    /**
     * userId is added only when non-empty, which in practice means on a successful switch.
     */
    private void godsdkSDKSwitchAccountCallLuaBack(final String loginTag, final int flag, final String userId) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("loginTag", loginTag);
        map.put("flag", flag);
        if (!TextUtils.isEmpty(userId))
            map.put("userId", userId);
        Game.mActivity.runOnLuaThread(new Runnable() {
            @Override
            public void run() {
                HandlerManager.getHandlerManager().luaCallEvent("godsdkSDKSwitchAccount", new JsonUtil(map).toString());
            }
        });
    }
    
    /**
     * 调用SDK的特殊方法，成功结果回调给Lua
     */
    public void callSpecialMethod(final String initJson) {
        // initJson must hold a non-empty "method" string; if it does not, or if it is not valid
        // JSON, no SDK call is made and Lua gets nothing. The SDK receives the activity and the
        // raw initJson under "params".
        String methodName = "";
        Map<String, Object> extras = new HashMap<String, Object>();
        extras.put("Activity", Game.mActivity);
        extras.put("params", initJson);
         if(!TextUtils.isEmpty(initJson)){
             try {
                JSONObject initData = new JSONObject(initJson);
                methodName = initData.optString("method", "");
             } catch (JSONException e) {
                 e.printStackTrace();
             }
         }

        if (!"".equals(methodName)) {
            // On success the SDK's result map is sent to Lua as godsdkSDKSpecialMethodCall; a
            // failure is only logged.
            GodSDKAccount.getInstance().callSpecialMethod(methodName, extras, new SpecialMethodListener() {
                @Override
                public void onCallSuccess(CallbackStatus status, final Map extras) {
                    // The "method" value is read only for the debug line.
                    String methodName = (String) extras.get("method");
                    GodSDK.getInstance().getDebugger().d("---- godsdkHelper---->callSpecialMethod suc content:" + ";methodName:" + methodName);
                    Game.mActivity.runOnLuaThread(new Runnable() {
                        @Override
                        public void run() {
                            HandlerManager.getHandlerManager().luaCallEvent("godsdkSDKSpecialMethodCall", new JsonUtil(extras).toString());
                        }
                    });
                }

                @Override
                public void onCallFailed(CallbackStatus status, Map extras) {
                    String methodName = (String) extras.get("method");
                    GodSDK.getInstance().getDebugger().d("---- godsdkHelper-------->callSpecialMethod failed content:" + ";methodName:" + methodName);
                }
            });
        }
    }

    /**
     * Passes the event name to an account special method with no listener, so the outcome is never
     * observed.
     */
    public void reportEvent(String eventName) {
        Map<String, Object> values = new HashMap<String, Object>();
        values.put("eventName",eventName);
        GodSDKAccount.getInstance().callSpecialMethod("logFacebookEvent",values,null);
    }
}
