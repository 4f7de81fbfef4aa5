/*
 * Routes in-app payment requests to IAP plugins chosen by payment mode (pmode). requestPay checks
 * SDK initialisation and then, using the plugin's isLoginRequired tag, the account login state,
 * before calling pay. pay looks up the plugin class for the pmode in a lazily built pmode-to-class
 * map and reflectively invokes its pay method with the shared IAPListener. requestPayDirectly
 * first creates an order over HTTP, with a separate barcode flow for pmode 9999, and passes the
 * server's order fields into pay. Failures reach the listener's onPayFailed with main status 20100
 * and a sub status, so setIAPListener must be called before paying to see any result.
 */
package com.lanveria.godsdk.core;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.lanveria.godsdk.callback.CallbackStatus;
import com.lanveria.godsdk.callback.IAPListener;
import com.lanveria.godsdk.callback.SpecialMethodListener;
import com.lanveria.godsdk.core.utils.Debug;
import com.lanveria.godsdk.core.utils.HttpTask;
import com.lanveria.godsdk.core.utils.HttpUtils;
import com.lanveria.godsdk.core.utils.ReflectUtils;
import com.lanveria.godsdk.protocol.IAPPluginProtocol;
import com.lanveria.godsdk.protocol.SDKPluginProtocol;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 描述:支付管理类，支付上层入口<br>
 * 功能:请求支付，获取支持的支付方式，设置IAPListener，调试等<br>
 *   <br>
 * 用法:<br>
 *  1.设置IAPListener，获取支付结果。<br>
 *  2.requestPay*接口请求支付。<br>
 *  3.获取支持的支付方式。<br>
 */
public class GodSDKIAP implements IIAPPlugin {
	/**
	 * Returned by getDebugTag and used as a prefix in log messages.
	 */
	private static final String TAG = "GodSDKIAP";
	/**
	 * Interface whose pay, isLoginRequired and getPmode methods are invoked by reflection on each
	 * plugin's IAP object.
	 */
	private static final Class IAP_PLUGIN_PROTOCOL = IAPPluginProtocol.class;
	/**
	 * Lazily created singleton; the constructor is private, so getInstance is the only way in.
	 */
	private static GodSDKIAP instance = null;
	/**
	 * One listener shared by all requests; while it is null, failures are dropped and plugins
	 * receive null as their listener.
	 */
	private IAPListener mIAPListener = null;
	/**debug模式标记*/
	private boolean mDebugMode = false;
	/**
	 * Maps each pmode to the class name of the plugin that declared it; if two plugins declare the
	 * same pmode, the later one wins because HashMap.put replaces.
	 */
	private Map<String, String> mSupportingPmodesMap;
	/**
	 * Every declared pmode in plugin-list order, duplicates kept; its first entry is the default
	 * pmode.
	 */
	private List<String> mPmodePriorityList;
    /**
     * Set true only after a full successful scan; while false, every pmode lookup rebuilds the
     * map.
     */
    private boolean isInitSupporingPmodes = false;
	private Debug mDebug = new Debug(this);

	/**
	 * The unsynchronized null check skips locking once the instance exists; syncInit re-checks
	 * under the lock, so only one instance is created.
	 */
	public static GodSDKIAP getInstance() {
		if (instance == null) {
			syncInit();
		}
		return instance;
	}

	private static synchronized void syncInit() {
		if (instance == null) {
			instance = new GodSDKIAP();
		}
	}

	private GodSDKIAP() {
	}

	/**
	 * 描述:支付方法，支付方式需要登录时先检查登录状态
	 * @param activity activity
	 * @param params 支付参数，JSON格式字符串
	 * @param pmode 支付方式
	 */
	@Override
	public void requestPay(final Activity activity, final String params, final String pmode) {
		// Same three steps in order: reject if the SDK is not initialised, check login if the
		// plugin asks for it, then hand off to pay.
		mDebug.i("GodSDKIAP.requestPay parmas == " + params + ", pmode = " + pmode);
		// Sub status -4 marks payment attempted before SDK init; the failure is posted to the main
		// thread like every other listener callback here.
		if (!GodSDK.getInstance().isInitSuccess()) {
			if (mIAPListener != null) {

				GodSDK.runOnMainThread(new Runnable() {

					public void run() {
						 //返回 支付失败
		            	 
	                      CallbackStatus status = CallbackStatus.obtain();
	                      status.setMainStatus(20100);
	                      status.setSubStatus(-4);
	                      status.setMsg("\u652f\u4ed8\u5931\u8d25\uff0cGodSDK\u672a\u521d\u59cb\u5316");
	                      mIAPListener.onPayFailed(status, pmode);
					}

				});
			}
			// Returns even when no listener is set, so the plugin is never reached before init.
			return;
		}
		// A null or empty tag means no login is needed; this includes a failed plugin lookup,
		// since isLoginRequired returns null on any exception.
		String loginTag = isLoginRequired(pmode);
		if (!TextUtils.isEmpty(loginTag)) {
			// Login state is checked against the tag the plugin returned, not against a fixed
			// account type.
			if (GodSDKAccount.getInstance().isLogined(activity, loginTag)) {
				pay(activity, params, pmode);
			} else {
				if (mIAPListener != null) {

					GodSDK.runOnMainThread(new Runnable() {

						public void run() {
							 //返回 支付失败
			            	 
		                      CallbackStatus status = CallbackStatus.obtain();
		                      status.setMainStatus(20100);
		                      // Sub status -3 means the pmode needs a login that is missing.
		                      status.setSubStatus(-3);
		                      status.setMsg("\u652f\u4ed8\u9700\u8981\u767b\u5f55\uff0c\u4f46\u672a\u767b\u5f55");
		                      mIAPListener.onPayFailed(status, pmode);
						}

					});

				}

			}
		} else {
			pay(activity, params, pmode);
		}
	}

	/**
	 * 描述:先向服务器创建订单再调用插件支付，pmode为9999时走barecode下单流程
	 * @param activity activity
	 * @param params 支付参数，JSON格式字符串
	 * @param pmode 支付方式
	 */
	@Override
	public void requestPayDirectly(final Activity activity, final String params, final String pmode) {
		// Same init and login gating as requestPay, but it creates a server order before any
		// plugin is called.
		mDebug.i("GodSDKIAP.requestPayDirectly parmas == " + params + ", pmode = " + pmode);
		if (!GodSDK.getInstance().isInitSuccess()) {
			if (mIAPListener != null) {
				 GodSDK.runOnMainThread(new Runnable(){
                   

					@Override
					public void run() {
						//返回 支付失败
		            	 
	                      CallbackStatus status = CallbackStatus.obtain();
	                      status.setMainStatus(20100);
	                      status.setSubStatus(-4);
	                      status.setMsg("\u652f\u4ed8\u5931\u8d25\uff0cGodSDK\u672a\u521d\u59cb\u5316");
	                      mIAPListener.onPayFailed(status, pmode);
					}

				 });
			}
			return;
		}
		String loginTag = isLoginRequired(pmode);
		if (!TextUtils.isEmpty(loginTag)) {
			if (GodSDKAccount.getInstance().isLogined(activity, loginTag)) {
				try {
					// pmode "9999" selects the barcode order flow; that flow does not receive the
					// pmode argument and always pays with "9999".
					if (!"9999".equals(pmode)) {

						createOrderAndPay(activity, params, pmode);
					} else {
						createBareCodeOrderAndPay(activity, params);
					}

				} catch (Exception e) {
					// Exceptions thrown synchronously while building the order request are printed
					// here and reported to the listener as a failed order.
					e.printStackTrace();
					responseCallbackPay(20100, -2, "\u521b\u5efa\u8ba2\u5355\u5931\u8d25");
				}
			} else {
				if (mIAPListener != null) {

					GodSDK.runOnMainThread(new Runnable() {

						public void run() {
							 //返回 支付失败
			            	 
		                      CallbackStatus status = CallbackStatus.obtain();
		                      status.setMainStatus(20100);
		                      status.setSubStatus(-3);
		                      status.setMsg("\u652f\u4ed8\u9700\u8981\u767b\u5f55\uff0c\u4f46\u672a\u767b\u5f55");
		                      mIAPListener.onPayFailed(status, pmode);
						}

					});

				}

			}
		} else {

			try {
				// Same branch as the logged-in case; only the login check is skipped.
				if (!"9999".equals(pmode)) {

					createOrderAndPay(activity, params, pmode);
				} else {
					createBareCodeOrderAndPay(activity, params);
				}

			} catch (Exception e) {
				e.printStackTrace();
				responseCallbackPay(20100, -2, "\u521b\u5efa\u8ba2\u5355\u5931\u8d25");
			}

		}
	}

	/**
	 * 描述:从支付参数中读取pmode后请求支付
	 * @param activity activity
	 * @param params 支付参数，JSON格式字符串
	 */
	@Override
	public void requestPay(Activity activity, String params) {
		// The pmode comes from the "pmode" field of params; malformed JSON or a missing field
		// gives sub status -2 with a null pmode.
		try {
			requestPay(activity, params, new JSONObject(params).getString("pmode"));
		} catch (JSONException e) {

			CallbackStatus status = CallbackStatus.obtain();
			status.setMainStatus(20100);
			status.setSubStatus(-2);
			status.setMsg("\u652f\u4ed8\u53c2\u6570\u5f02\u5e38\uff0c\u6ca1\u6709pmode\u5b57\u6bb5");
			if (mIAPListener != null) {
				// This failure is called directly on the caller's thread rather than posted to the
				// main thread.
				mIAPListener.onPayFailed(status, null);
			}

		}

	}

	/**
	 * Like the two-argument requestPay, but it reads "pmode" and forwards to requestPayDirectly.
	 */
	@Override
	public void requestPayDirectly(Activity activity, String params) {
		try {
			requestPayDirectly(activity, params, new JSONObject(params).getString("pmode"));
		} catch (JSONException e) {

			CallbackStatus status = CallbackStatus.obtain();
			status.setMainStatus(20100);
			status.setSubStatus(-2);
			status.setMsg("\u652f\u4ed8\u53c2\u6570\u5f02\u5e38\uff0c\u6ca1\u6709pmode\u5b57\u6bb5");
			if (mIAPListener != null) {
				mIAPListener.onPayFailed(status, null);
			}
		}

	}

	private void createOrderAndPay(final Activity activity, final String params, final String pmode)
			throws Exception {

		// The caller's params become a mutable map; its "url" entry is the order endpoint, and
		// genURL builds the GET URL from that entry and the whole map.
		final HashMap parameterMap = (HashMap) HttpUtils.jsonStrToMap(params);

		String url = (String) parameterMap.get("url");

		url = HttpUtils.genURL(activity, url, parameterMap);

		// HttpTask runs the GET; onPostExecute receives a Bundle with the response bytes under
		// "http_body", or null when the request failed.
		new HttpTask(activity) {
			protected void onPostExecute(Bundle result) {
				if (result == null) {
					mDebug.d("create order failed,maybe network is disconnected");
					responseCallbackPay(20100, -2, "\u521b\u5efa\u8ba2\u5355\u5931\u8d25");
				} else {
					try {
						String resultOrder = new String(result
								.getByteArray("http_body"), "UTF-8");
						GodSDK.getInstance().getDebugger().d("\u8ba2\u5355\u4fe1\u606f\uff1a" + resultOrder);
						// The response must be JSON with RET and MSG; a missing key makes
						// getString throw, which falls to the catch below and is reported as a
						// parse error.
						JSONObject orderObj = new JSONObject(resultOrder);
						// 解析order参数

						String retOrder = orderObj.getString("RET");
						String msgOrder = orderObj.getString("MSG");
						// RET "0" is the only success value; any other value forwards MSG as the
						// failure text.
						if ("0".equals(retOrder)) {
							// 订单创建成功，获取订单信息
							String orderId = orderObj.getString("ORDER");
							String paMount = orderObj.getString("PAMOUNT");
							String EXT = orderObj.getString("EXT");

							// 从订单中获取返回支付方式
							String curPmode = orderObj.getString("PMODE");
							parameterMap.put("order", orderId);

							parameterMap.put("ext", EXT);

							parameterMap.put("pmode", pmode);

							// The map still holds every original entry, including "url", plus
							// order and ext, and goes to the plugin as one JSON string.
							String payParams = new JSONObject(parameterMap).toString();

							// 调起插件支付
							pay(activity, payParams, curPmode);

						} else {
							// 订单创建失败
							mDebug.d("create order failed:" + msgOrder);
							responseCallbackPay(20100, -2, msgOrder);

						}

					} catch (Exception e) {

						e.printStackTrace();
						mDebug.d("parse order response error:" + e.getMessage());
						responseCallbackPay(20100, -2, "\u89e3\u6790\u8ba2\u5355\u53c2\u6570\u5f02\u5e38");

					}

				}
			}

		}.doGet(url);
	}
	
	private void createBareCodeOrderAndPay(final Activity activity, final String params)
			throws Exception{
		mDebug.d("createBareCodeOrderAndPay go in");
		// Empty params fail with sub status -2 before any network call.
		if(TextUtils.isEmpty(params)){
			responseCallbackPay(20100, -2,
					"\u521b\u5efa\u8ba2\u5355\u5931\u8d25,\u4f20\u5165\u4e0b\u5355\u53c2\u6570\u4e3anull");
			return;
		}
		// Returns a JSON string whose "ret" and "result" are read below; when ret is 1, result is
		// the URL to fetch.
		String resultUrl = HttpUtils.generateBareCodeURL(activity, params);

		// A non-JSON result throws here and ends in requestPayDirectly's catch, which reports the
		// failure to the listener.
		JSONObject orderObj = new JSONObject(resultUrl);

		int ret = orderObj.getInt("ret");

		final String url = orderObj.getString("result");

		if (ret == 1) {

			new HttpTask(activity) {
				protected void onPostExecute(Bundle result) {

					if (result == null) {

						mDebug.d("create order failed,maybe network is disconnected");

						responseCallbackPay(20100, -2, "\u521b\u5efa\u8ba2\u5355\u5931\u8d25");
					} else {

						try {

							String resultOrder = new String(result
									.getByteArray("http_body"), "UTF-8");

							GodSDK.getInstance().getDebugger().d("barecode \u8ba2\u5355\u4fe1\u606f\uff1a" + resultOrder);

							// Parsing and the hand-off to the plugin happen in dealOrderInfo; any
							// exception it throws is reported here as a parse error.
							dealOrderInfo(activity, params, resultOrder);

						} catch (Exception e) {

							e.printStackTrace();

							mDebug.d("parse order response error:" + e.getMessage());

							responseCallbackPay(20100, -2, "\u89e3\u6790\u8ba2\u5355\u53c2\u6570\u5f02\u5e38");
						}

					}

				}

			}.doGet(url);

		} else {

			// Any ret other than 1 sends the whole JSON string from the URL generator as the
			// failure message.
			responseCallbackPay(20100, -2, resultUrl);
		}

	}
	
	/**
	 * Builds the barcode plugin's params from the order response and the caller's params, or
	 * reports a failure.
	 */
	private void dealOrderInfo(final Activity activity, final String params, String resultOrder)
			throws JSONException {
		JSONObject orderObj;
		orderObj = new JSONObject(resultOrder);
		// 解析order参数

		String retOrder = orderObj.getString("RET");

		String msgOrder = orderObj.getString("MSG");
		// RET, MSG, PAYTYPE, ORDER, PAMOUNT and EXT are required, since getString throws when they
		// are missing; the opt fields fall back to "" or 0.
		if ("0".equals(retOrder)) {

			// 订单创建成功，获取订单信息

			String payType = orderObj.getString("PAYTYPE");

			String orderId = orderObj.getString("ORDER");

			String paMount = orderObj.getString("PAMOUNT");

			String EXT = orderObj.getString("EXT");

			String itemId = orderObj.optString("ITEM_ID");

			String diyurl = orderObj.optString("URL");

			String smsReceivers = orderObj.optString("SMS_RECEIVERS");
			String shield = orderObj.optString("SHIELD");
			int smsCount = orderObj.optInt("SMS_COUNT");

			// 短信接收方按 address1..addressN 取出，组成 smsbody 数组
			JSONObject trueReceivers = new JSONObject();
			if (!TextUtils.isEmpty(smsReceivers)) {
				JSONObject smsObj = new JSONObject(smsReceivers);

				List<JSONObject> objList = new LinkedList();
				// Reads address1 to addressN for N = SMS_COUNT; with SMS_COUNT 2 smsbody holds
				// address1 and address2, and with 0 or no count it is an empty array.
				for (int i = 0; i < smsCount; i++) {

				
					objList.add(smsObj.optJSONObject("address"+(i+1)));

				}
				

				trueReceivers.put("smsbody", new JSONArray(objList));

			}
			mDebug.d("dealOrderInfo------------smsBody="+trueReceivers);

			// Starts from the caller's params, so their keys remain; a put below replaces any
			// caller key of the same name.
			JSONObject payResult = new JSONObject(params);
			payResult.put("paytype", payType);
			payResult.put("receivers", trueReceivers);
			payResult.put("orderid", orderId);
			payResult.put("pamount", paMount);
			payResult.put("url", diyurl);
			payResult.put("ext", EXT);
			payResult.put("shield", shield);
			payResult.put("itemId", itemId);

			mDebug.d("dealOrderInfo------------payResult="+payResult);
			
			// The barcode flow always pays through the plugin registered for pmode 9999.
			pay(activity, payResult.toString(), "9999");

		} else {

			// 订单创建失败

			mDebug.d("create order failed:" + msgOrder);

			responseCallbackPay(20100, -2, msgOrder);
		}
	}
	
	/**
	 * 描述:回调支付失败的方法
	 * @param main 主消息
	 * @param sub 子消息
	 * @param msg 消息文本
	 */
	public void responseCallbackPay(final int main, final int sub,final String msg) {
		// Public, so other code can report a failure the same way; it reaches the listener on the
		// main thread with a null pmode.
		if (mIAPListener != null) {

			 GodSDK.runOnMainThread(new Runnable() {
             public void run() {
				 //返回 支付失败
              
         	   CallbackStatus status = CallbackStatus.obtain();
         	   status.setMainStatus(main);
         	   status.setSubStatus(sub);
         	   status.setMsg(msg);
         	   mIAPListener.onPayFailed( status,null);
         	                        }

         });
         	}
	}
	/**
	 * 描述:调用插件支付的方法
	 * @param activity activity
	 * @param params 支付参数，JSON格式字符串
	 * @param pmode 支付方式
	 */
	private void pay(Activity activity, String params, final String pmode) {

		// An unknown pmode yields no class name; any exception from the lookup or the reflective
		// call becomes sub status -2 with the pmode.
		try {
			SDKPluginProtocol sdkProtocol = getPluginObjectByPmode(pmode);
			Object object = sdkProtocol.getPluginByType(PluginType.IAP);
			// The plugin gets mIAPListener as it stands at this call and reports success or
			// failure through it itself; this class sends only failures.
			ReflectUtils.invokeMethod(IAP_PLUGIN_PROTOCOL, "pay", new Class[] { Activity.class,
					String.class, IAPListener.class }, object, new Object[] { activity, params,
					mIAPListener });
		} catch (Exception e) {
			mDebug.e("GodSDKIAP.pay Exception", e);
			if (mIAPListener != null) {

				GodSDK.runOnMainThread(new Runnable() {

					public void run() {
						//返回 支付失败
               	 
                        CallbackStatus status = CallbackStatus.obtain();
                        status.setMainStatus(20100);
                        status.setSubStatus(-2);
                        status.setMsg("\u8bf7\u6c42\u652f\u4ed8\u5f02\u5e38");
                        mIAPListener.onPayFailed(status, pmode);
					}

				});

			}

		}

	}
	
	/**
	 * 描述:获得支付方式是否需要登录
	 * @param pmode 支付方式
	 * @return 需要的登录标识，不需要登录或出错时为空
	 */
	public String isLoginRequired(String pmode) {
		// Callers treat the null returned on any exception as "no login required".
		try {
			SDKPluginProtocol sdkProtocol = getPluginObjectByPmode(pmode);
			Object object = sdkProtocol.getPluginByType(PluginType.IAP);
			String loginTag = (String) ReflectUtils.invokeMethod(IAP_PLUGIN_PROTOCOL,
					"isLoginRequired", null, object, null);
			mDebug.i("GoDSDKIAP isLoginRequired == " + loginTag);
			return loginTag;
		} catch (Exception e) {
			mDebug.e("GoDSDKIAP getPmode isLoginRequired", e);
		}
		return null;
	}

	public boolean isInitSupporingPmodes() {
		return isInitSupporingPmodes;
	}

	/**
	 * Setting false forces the pmode map to be rebuilt on the next lookup.
	 */
	public void setInitSupporingPmodes(boolean isInitSupporingPmodes) {
		this.isInitSupporingPmodes = isInitSupporingPmodes;
	}
	
	@Override
	public void setIAPListener(IAPListener mIAPListener) {
		// Requests already passed to a plugin keep the listener they were given; only later
		// requests use the new one.
		this.mIAPListener = mIAPListener;
	}

	public IAPListener getIAPListener() {
		return mIAPListener;
	}

	@Override
	public void setDebugMode(boolean debug) {
		// Only stored and returned by getDebugMode; nothing else here reads it.
		this.mDebugMode = debug;
	}

	@Override
	public boolean getDebugMode() {
		return mDebugMode;
	}

	@Override
	public PluginType getPluginType() {
		return PluginType.IAP;
	}

	@Override
	public Set<String> getSupportingPmodes() {
		// The key set of the current map; a rebuild assigns a new map, so a set obtained earlier
		// does not follow it.
		return getSupportingPmodesMap().keySet();
	}
	
	private Map<String, String> getSupportingPmodesMap() {
		// A scan that failed or was never run is retried on every lookup.
		if (mSupportingPmodesMap == null || !isInitSupporingPmodes()) {
			initSupporingPmodes();
		}
		return mSupportingPmodesMap;
	}

	private synchronized void initSupporingPmodes() {

		// Checked again under the lock, so threads that waited on it do not rebuild a map another
		// thread has just finished.
		if (mSupportingPmodesMap == null || !isInitSupporingPmodes()) {
			mSupportingPmodesMap = new HashMap<String, String>();
            try {
                // Only plugins that GodSDK lists for this plugin's type are scanned.
                List<GodSDKConfigParser.Plugin> pluginList = GodSDK.getInstance().getPluginListByType(this);
                if (pluginList != null) {
                    for (GodSDKConfigParser.Plugin plugin : pluginList) {
                        String className = plugin.getClassName();
                        String supportingPmodes = getPmodeByClassName(className);
                    	
                        supportingPmodes = supportingPmodes == null ? null : supportingPmodes.trim();

                        // 一个插件可声明多个支付方式，以 , _ - ; 分隔
                        if(!TextUtils.isEmpty(supportingPmodes)){
                        	// One plugin may declare several pmodes split on comma, underscore,
                        	// hyphen or semicolon; for example "A,B_C;;D" gives A, B, C and D,
                        	// with the empty piece skipped, so a pmode cannot contain those
                        	// characters.
                        	String[] pmodeArr = supportingPmodes.split("[,_\\-;]");
                        	if(pmodeArr != null && pmodeArr.length > 0){
                                for (String pmode : pmodeArr) {
                                	if(!TextUtils.isEmpty(pmode)){
                                		mSupportingPmodesMap.put(pmode, className);
                                	}
                                }
                        	}
                        }
                    }
                } else {
                    mDebug.e(getDebugTag() + " plugin is not parsed all");
                    // Returns without setting the flag, so the scan is retried on the next lookup.
                    return;
                }
            } catch (Exception e) {
                mDebug.e("initSupporingPmodes Exception", e);
                setInitSupporingPmodes(false);
                return;
            }
			// Reached only when every plugin in the list was scanned without an exception.
			setInitSupporingPmodes(true);
		}
	}
	
	/**
	 * 描述:获得插件支持的类型，通过插件类名获得对应的支持类型
	 * @param className 类名
	 * @return 支付方式标识，出错时为null
	 */
	private String getPmodeByClassName(String className) {

		// Returns null when the plugin object cannot be found or its getPmode call fails.
		String tag = null;
		try {
			SDKPluginProtocol sdkProtocol = GodSDK.getInstance().getPluginObjectByClassName(
					className);
			Object object = sdkProtocol.getPluginByType(PluginType.IAP);
			tag = (String) ReflectUtils.invokeMethod(IAP_PLUGIN_PROTOCOL, "getPmode", null, object,
					null);
		} catch (Exception e) {
			mDebug.e("getPmodeByClassName Exception", e);
		}
		return tag;
	}

	private SDKPluginProtocol getPluginObjectByPmode(String pmode) throws Exception {
		Map<String, String> pmodesMap = getSupportingPmodesMap();
		String className = pmodesMap.get(pmode);
		// The class name is null for an undeclared pmode; the outcome then depends on
		// getPluginObjectByClassName, and callers catch any exception.
		SDKPluginProtocol sdkProtocol = GodSDK.getInstance().getPluginObjectByClassName(className);
		return sdkProtocol;
	}

	@Override
	public String getDefaultPmode() {
		// The list is non-null after the first build even if it stays empty, so an empty result is
		// never rebuilt and the method keeps returning null.
		if(mPmodePriorityList == null){
			initDefaultPmodePriorityList();
		}
		mDebug.i("getDefaultLoginTag mLoginTagPriorityList == " + mPmodePriorityList);
		if (mPmodePriorityList != null && mPmodePriorityList.size() > 0) {
			return mPmodePriorityList.get(0);
		}
		return null;
	}

	private synchronized void initDefaultPmodePriorityList() {
		if (mPmodePriorityList == null) {
			// Entries are appended, not cleared, so this relies on running once per list.
			mPmodePriorityList = new ArrayList<String>();
		}
		List<GodSDKConfigParser.Plugin> list = GodSDK.getInstance().getPluginList();
		try {
			for (GodSDKConfigParser.Plugin plugin : list) {
				try {
					// Plugin types are bit masks; a plugin counts as IAP when it has all of the
					// IAP key's bits, so with a key of 2 the types 2 and 6 match and 4 does not.
					int pluginType = Integer.valueOf(plugin.getPluginType());
					int typeKey = getPluginType().getType();
					if ((pluginType & typeKey) == typeKey) {
						String pmodeTag = getPmodeByClassName(plugin.getClassName());
						pmodeTag = pmodeTag == null ? null : pmodeTag.trim();

						if(!TextUtils.isEmpty(pmodeTag)){

							// Uses the same separators as the pmode map, so the default is the
							// first pmode of the first matching plugin.
							String[] pmodeArr = pmodeTag.split("[,_\\-;]");
							if(pmodeArr != null && pmodeArr.length > 0){
								for (String pmode : pmodeArr) {
									if(!TextUtils.isEmpty(pmode)){
										mPmodePriorityList.add(pmode);
									}
								}
							}

						}
						mDebug.i("initDefaultPmodePriorityList pmodes list="
								+ Arrays.asList(mPmodePriorityList));
					}
				} catch (NumberFormatException e) {
					// A non-numeric plugin type skips only that plugin; the loop goes on.
					mDebug.e("initDefaultPmodePriorityList Plugin Type NumberFormatException plugin.getPluginType() = "
							+ plugin.getPluginType(), e);
				}
			}
		} catch (Exception e) {
			mDebug.e("initDefaultPmodePriorityList Exception", e);
		}
	}
	
	/**
     * 功能:判断是否支持调用指定的插件方法
     * @param methodName 待调用方法名
     * @return 是否支持
     */
    @Override
    public boolean isSupportMethod(String methodName) {
        // Uses the default pmode's plugin; with no default it reports false.
        String tag = getDefaultPmode();
        if(TextUtils.isEmpty(tag)){
            return false;
        }
        return isSupportMethod(tag, methodName);
    }
    
    /**
     * 功能:判断是否支持调用指定的插件方法
     * @param tag 支付方式标识
     * @param methodName 待调用方法名
     * @return 是否支持
     */
    @Override
    public boolean isSupportMethod(String tag, String methodName) {
        // True only when the plugin's concrete IAP class has a method of that name taking (Map,
        // SpecialMethodListener); it is looked up by class name, not through the protocol.
        boolean ret = false;
        try {
            Map<String, String> pmodesMap = getSupportingPmodesMap();
            String className = pmodesMap.get(tag);
            SDKPluginProtocol sdkProtocol = GodSDK.getInstance().getPluginObjectByClassName(className);
            Object object = sdkProtocol.getPluginByType(PluginType.IAP);
            String objClassName = object.getClass().getName();
            mDebug.i("isSupportMethod className == " + objClassName + " isLocalClass == " + object.getClass().isLocalClass() + ", isMemberClass == " + object.getClass().isMemberClass());
            Method method = ReflectUtils.getMethod(objClassName, methodName, new Class[] { Map.class, SpecialMethodListener.class  });
            if (method != null) {
                ret = true;
            }
        } catch (Exception e) {
            mDebug.e("isSupportMethod Exception", e);
            ret = false;
        }
        return ret;
    }
    /**
     * 功能:调用支付接口中的方法
     * @param methodName 方法名
     * @param params 方法参数，key-vaule的key值格式
     * @param listener 异步接口回调
     * @return 同步返回值，异步回调方法不需要
     */
    @Override
    public Object callSpecialMethod(String methodName, Map params, SpecialMethodListener listener) {
        // With no default pmode it returns null and does not call the listener.
        String tag = getDefaultPmode();
        if(TextUtils.isEmpty(tag)){
            return null;
        }
        return callSpecialMethod(tag, methodName,params, listener);
    }
    
    /**
     * 功能:调用支付接口中的方法
     * @param tag 支付方式标识
     * @param methodName 方法名
     * @param params 方法参数，key-vaule的key值格式
     * @param listener 异步接口回调
     * @return 同步返回值，异步回调方法不需要
     */
    @Override
    public Object callSpecialMethod(String tag, String methodName, Map params, final SpecialMethodListener listener) {
        // Invokes the named method on the plugin's concrete class and returns its value; a failure
        // calls the listener's onCallFailed with 30100 and -2 on the main thread and returns null.
        try {
            Map<String, String> pmodesMap = getSupportingPmodesMap();
            String className = pmodesMap.get(tag);
            SDKPluginProtocol sdkProtocol = GodSDK.getInstance().getPluginObjectByClassName(className);
            Object object = sdkProtocol.getPluginByType(PluginType.IAP);
            return ReflectUtils.invokeMethod(object.getClass().getName(), methodName, new Class[] { Map.class, SpecialMethodListener.class }, object, new Object[] { params, listener });
        } catch (Exception e) {
            mDebug.e("callSpecialMethod " + methodName + "Exception", e);
            if (listener != null) {
            	GodSDK.runOnMainThread(new Runnable() {
    				public void run() {

    					CallbackStatus status = CallbackStatus.obtain();
    					status.setMainStatus(30100);
    					status.setSubStatus(-2);
    					status.setMsg("callSpecialMethod\u53d1\u751f\u5f02\u5e38");
    					listener.onCallFailed(status, null);

    				}
    			});
                
            }
        }
        // A successful call may also return null, so a null return alone does not mean failure.
        return null;
    }

	@Override
	public String getDebugTag() {
		return TAG;
	}

}
