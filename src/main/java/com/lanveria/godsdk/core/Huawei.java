/*
 * Serves as both the account plugin and the IAP plugin. initSDK builds the account service and IAP
 * client that login, logout and pay dereference, so it must run first. Login tries a silent
 * sign-in and falls back to the HMS sign-in screen; pay creates a purchase intent and opens the
 * checkout. Both screens are started with request codes taken lazily from GodSDK and kept, and the
 * lifecycle listener matches those codes in onActivityResult to finish each flow. doConsume and
 * doCheckOrder stand apart and report through a SpecialMethodListener.
 */
package com.lanveria.godsdk.core;

import android.app.Activity;
import android.content.Intent;

import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.IapApiException;
import com.huawei.hms.iap.IapClient;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseResult;
import com.huawei.hms.iap.entity.OrderStatusCode;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.huawei.hms.support.account.AccountAuthManager;
import com.huawei.hms.support.account.request.AccountAuthParams;
import com.huawei.hms.support.account.request.AccountAuthParamsHelper;
import com.huawei.hms.support.account.result.AuthAccount;
import com.huawei.hms.support.account.service.AccountAuthService;
import com.lanveria.godsdk.callback.AccountListener;
import com.lanveria.godsdk.callback.CallbackStatus;
import com.lanveria.godsdk.callback.IAPListener;
import com.lanveria.godsdk.callback.SDKListener;
import com.lanveria.godsdk.callback.SpecialMethodListener;
import com.lanveria.godsdk.protocol.AccountPluginProtocol;
import com.lanveria.godsdk.protocol.IAPPluginProtocol;
import com.lanveria.godsdk.protocol.SDKPluginProtocol;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 华为插件：登录标识 "huaweioversea"（HUAWEI ID 登录，HMS Account Kit），支付方式 "883"（HMS IAP）。
 * 登录先静默登录，不成功再打开 HMS 的登录界面；支付打开 HMS 的收银台。两者的结果经
 * ActivityAgent 转来的 onActivityResult 取回。
 */
public class Huawei implements SDKPluginProtocol, AccountPluginProtocol, IAPPluginProtocol {
	private static final String LOGIN_TAG = "huaweioversea";
	private static final String PMODE = "883";

	private AccountAuthService mAuthService;
	private IapClient mIapClient;
	/**
	 * Set on any successful sign-in and cleared only by a successful signOut; isLogined, getUserID
	 * and getLoginExtraInfos all read it.
	 */
	private AuthAccount mAccount;
	/**
	 * Kept in fields because the login and pay outcomes may arrive later through onActivityResult;
	 * each new login or pay call replaces the stored listener.
	 */
	private AccountListener mAccountListener;
	private IAPListener mIAPListener;
	/**
	 * -1 means no code has been allocated yet. The first launch of each screen takes one from
	 * GodSDK and reuses it afterwards, so the listener below can recognise the result.
	 */
	private int mSignInRequestCode = -1;
	private int mPayRequestCode = -1;

	/**
	 * Sign-in results are parsed asynchronously into an AuthAccount; purchase results are parsed
	 * synchronously with the client created in initSDK. Any other request code is ignored.
	 */
	private final ActivityAgent.ActivityLifeCycleListener mLifeCycleListener = new ActivityAgent.ActivityLifeCycleListener() {
		@Override
		public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
			if (requestCode == mSignInRequestCode) {
				AccountAuthManager.parseAuthResultFromIntent(data)
						.addOnSuccessListener(new OnSuccessListener<AuthAccount>() {
							@Override
							public void onSuccess(AuthAccount account) {
								onSignedIn(account);
							}
						}).addOnFailureListener(new OnFailureListener() {
							@Override
							public void onFailure(Exception e) {
								onSignInFailed(e);
							}
						});
			} else if (requestCode == mPayRequestCode) {
				onPurchaseResult(mIapClient.parsePurchaseResultInfoFromIntent(data));
			}
		}
	};

	@Override
	public boolean initSDK(Activity activity, Map<String, String> params, SDKListener listener) {
		// setAuthorizationCode makes the signed-in account carry an authorization code, which
		// getLoginExtraInfos later exposes.
		AccountAuthParams authParams = new AccountAuthParamsHelper(AccountAuthParams.DEFAULT_AUTH_REQUEST_PARAM)
				.setAuthorizationCode().createParams();
		mAuthService = AccountAuthManager.getService(activity, authParams);
		mIapClient = Iap.getIapClient(activity);
		listener.onInitSuccess(CallbackStatus.obtain(0, 0, "Huawei"));
		return true;
	}

	@Override
	public ActivityAgent.ActivityLifeCycleListener getActivityLifeCycleListener() {
		return mLifeCycleListener;
	}

	@Override
	public Object getPluginByType(PluginType type) {
		return type == PluginType.ACCOUNT || type == PluginType.IAP ? this : null;
	}

	@Override
	public boolean isQuitRequired() {
		return false;
	}

	@Override
	public void quit(Activity activity, SDKListener listener) {
	}

	@Override
	public void release(Activity activity) {
	}

	// ---------------- 账号 ----------------

	@Override
	public void login(final Activity activity, AccountListener listener) {
		// Stored before signing in so that both the silent path and the screen path, which
		// finishes in onActivityResult, report to this listener.
		mAccountListener = listener;
		mAuthService.silentSignIn().addOnSuccessListener(new OnSuccessListener<AuthAccount>() {
			@Override
			public void onSuccess(AuthAccount account) {
				onSignedIn(account);
			}
		}).addOnFailureListener(new OnFailureListener() {
			@Override
			public void onFailure(Exception e) {
				// 没有可静默登录的帐号：打开 HMS 登录界面
				try {
					// Allocate the sign-in request code only once, so later calls launch with the
					// same code the lifecycle listener compares against.
					if (mSignInRequestCode == -1) {
						mSignInRequestCode = GodSDK.getInstance().getActivityRequestCode();
					}
					activity.startActivityForResult(mAuthService.getSignInIntent(), mSignInRequestCode);
				} catch (Exception ex) {
					// If the sign-in screen cannot be started, the caller gets onLoginFailed
					// instead of waiting for a result that never comes.
					onSignInFailed(ex);
				}
			}
		});
	}

	private void onSignedIn(AuthAccount account) {
		mAccount = account;
		if (mAccountListener != null) {
			// Reports success with codes 10000/0; a null stored listener still records the
			// account.
			mAccountListener.onLoginSuccess(CallbackStatus.obtain(10000, 0, "登录成功"), LOGIN_TAG);
		}
	}

	private void onSignInFailed(Exception e) {
		if (mAccountListener != null) {
			// Every sign-in failure uses 10100/-2, with the exception message appended to the
			// text.
			mAccountListener.onLoginFailed(CallbackStatus.obtain(10100, -2, "登录失败：" + e.getMessage()), LOGIN_TAG);
		}
	}

	@Override
	public boolean isLogined(Activity activity) {
		return mAccount != null;
	}

	@Override
	public String getUserID(Activity activity) {
		return mAccount == null ? null : mAccount.getOpenId();
	}

	@Override
	public boolean isSupportSwitchAccount() {
		return false;
	}

	@Override
	public void switchAccount(Activity activity, final AccountListener listener) {
		if (listener != null) {
			// The unsupported result is posted through GodSDK.runOnMainThread rather than called
			// inline; with a null listener nothing is posted.
			GodSDK.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					listener.onSwitchAccountFailed(CallbackStatus.obtain(10500, -1, "不支持切换账号"), LOGIN_TAG);
				}
			});
		}
	}

	@Override
	public String getLoginTag() {
		return LOGIN_TAG;
	}

	@Override
	public boolean isSupportLogout() {
		return true;
	}

	@Override
	public void logout(Activity activity, final AccountListener listener) {
		// The local account is cleared only when signOut succeeds; on failure the plugin still
		// counts as logged in.
		mAuthService.signOut().addOnSuccessListener(new OnSuccessListener<Void>() {
			@Override
			public void onSuccess(Void result) {
				mAccount = null;
				if (listener != null) {
					listener.onLogoutSuccess(CallbackStatus.obtain(10200, 0, "登出成功"), LOGIN_TAG);
				}
			}
		}).addOnFailureListener(new OnFailureListener() {
			@Override
			public void onFailure(Exception e) {
				if (listener != null) {
					listener.onLogoutFailed(CallbackStatus.obtain(10300, -2, e.getMessage()), LOGIN_TAG);
				}
			}
		});
	}

	@Override
	public boolean isFloatViewRequired() {
		return false;
	}

	@Override
	public void showFloatView(Activity activity) {
	}

	@Override
	public void hideFloatView(Activity activity) {
	}

	/**
	 * 已登录帐号的 openId、displayName、avatarUriString、authorizationCode；未登录时为 null
	 */
	public Map<String, Object> getLoginExtraInfos(Activity activity) {
		if (mAccount == null) {
			return null;
		}
		Map<String, Object> infos = new HashMap<String, Object>();
		infos.put("openId", mAccount.getOpenId());
		infos.put("displayName", mAccount.getDisplayName());
		infos.put("avatarUriString", mAccount.getAvatarUriString());
		infos.put("authorizationCode", mAccount.getAuthorizationCode());
		return infos;
	}

	// ---------------- 支付 ----------------

	/**
	 * params 为 JSON：productId 商品 id，orderId 游戏订单号（作为 developerPayload 带回）
	 */
	@Override
	public void pay(final Activity activity, String params, IAPListener listener) {
		// Kept for onPurchaseResult, which runs later from onActivityResult.
		mIAPListener = listener;
		try {
			// For example, {"productId":"p1","orderId":"o9"} requests p1 and carries o9 as the
			// payload. A missing productId or malformed JSON throws, and that exception is caught
			// below and reported as 20100/-2.
			JSONObject order = new JSONObject(params);
			PurchaseIntentReq req = new PurchaseIntentReq();
			req.setProductId(order.getString("productId"));
			// Consumable purchases must be consumed, for example with doConsume, before the same
			// product can be bought again; otherwise the ORDER_PRODUCT_OWNED branch is hit.
			req.setPriceType(IapClient.PriceType.IN_APP_CONSUMABLE);
			// optString yields an empty payload when orderId is absent instead of failing.
			req.setDeveloperPayload(order.optString("orderId"));
			mIapClient.createPurchaseIntent(req).addOnSuccessListener(new OnSuccessListener<PurchaseIntentResult>() {
				@Override
				public void onSuccess(PurchaseIntentResult result) {
					try {
						if (mPayRequestCode == -1) {
							mPayRequestCode = GodSDK.getInstance().getActivityRequestCode();
						}
						// Opens the checkout; its outcome returns through the lifecycle listener
						// under mPayRequestCode.
						result.getStatus().startResolutionForResult(activity, mPayRequestCode);
					} catch (Exception e) {
						payFailed(20100, -2, e.getMessage(), null);
					}
				}
			}).addOnFailureListener(new OnFailureListener() {
				@Override
				public void onFailure(Exception e) {
					// Uses the HMS status code as the sub code when available, otherwise -2.
					payFailed(20100, statusCode(e), e.getMessage(), null);
				}
			});
		} catch (Exception e) {
			payFailed(20100, -2, "支付参数不对：" + e.getMessage(), null);
		}
	}

	private void onPurchaseResult(PurchaseResultInfo info) {
		// Built for every result but attached only on success and on ORDER_PRODUCT_OWNED, where
		// the owned purchase data lets the caller verify or consume it.
		Map<String, Object> extras = new HashMap<String, Object>();
		extras.put("inAppPurchaseData", info.getInAppPurchaseData());
		extras.put("inAppDataSignature", info.getInAppDataSignature());
		switch (info.getReturnCode()) {
			case OrderStatusCode.ORDER_STATE_SUCCESS:
				if (mIAPListener != null) {
					CallbackStatus status = CallbackStatus.obtain(20000, 0, "支付成功");
					status.setExtras(extras);
					mIAPListener.onPaySuccess(status, PMODE);
				}
				break;
			case OrderStatusCode.ORDER_STATE_CANCEL:
				// Cancellation gets its own main code, 20101, so callers can tell it apart from
				// the 20100 failures.
				payFailed(20101, OrderStatusCode.ORDER_STATE_CANCEL, "用户取消支付", null);
				break;
			case OrderStatusCode.ORDER_PRODUCT_OWNED:
				payFailed(20100, OrderStatusCode.ORDER_PRODUCT_OWNED, "已购买过该商品，需先消耗", extras);
				break;
			default:
				// Any other return code is passed on unchanged as the sub code.
				payFailed(20100, info.getReturnCode(), "支付失败", null);
				break;
		}
	}

	/**
	 * extras may be null, and it is passed to setExtras as given; nothing is reported when no pay
	 * listener is stored.
	 */
	private void payFailed(int mainStatus, int subStatus, String msg, Map<String, Object> extras) {
		if (mIAPListener != null) {
			CallbackStatus status = CallbackStatus.obtain(mainStatus, subStatus, msg);
			status.setExtras(extras);
			mIAPListener.onPayFailed(status, PMODE);
		}
	}

	private static int statusCode(Exception e) {
		// -2 is the generic sub code this class uses when no HMS status code is available.
		return e instanceof IapApiException ? ((IapApiException) e).getStatusCode() : -2;
	}

	@Override
	public String isLoginRequired() {
		return null;
	}

	@Override
	public String getPmode() {
		return PMODE;
	}

	/**
	 * 消耗已支付的商品。params：inAppPurchaseData 购买数据（含 purchaseToken），activity 调用的 Activity
	 */
	public Object doConsume(Map params, final SpecialMethodListener listener) {
		try {
			// Needs params entries "inAppPurchaseData" (a JSON String containing purchaseToken)
			// and "activity". A missing key, wrong type or bad JSON throws inside the try and is
			// reported as 30100/-2.
			JSONObject purchase = new JSONObject((String) params.get("inAppPurchaseData"));
			ConsumeOwnedPurchaseReq req = new ConsumeOwnedPurchaseReq();
			req.setPurchaseToken(purchase.getString("purchaseToken"));
			// Creates its own IapClient from the passed activity rather than using the one from
			// initSDK.
			Iap.getIapClient((Activity) params.get("activity")).consumeOwnedPurchase(req)
					.addOnSuccessListener(new OnSuccessListener<ConsumeOwnedPurchaseResult>() {
						@Override
						public void onSuccess(ConsumeOwnedPurchaseResult result) {
							callSuccess(listener, null);
						}
					}).addOnFailureListener(new OnFailureListener() {
						@Override
						public void onFailure(Exception e) {
							callFailed(listener, statusCode(e), e.getMessage());
						}
					});
		} catch (Exception e) {
			callFailed(listener, -2, "消耗参数不对：" + e.getMessage());
		}
		// Always returns null at once; the outcome comes only through the listener.
		return null;
	}

	/**
	 * 查询已支付未消耗的商品，每一件回调一次 onCallSuccess（extras 为 inAppPurchaseData、
	 * inAppDataSignature）；没有时回调 onCallFailed。params：activity 调用的 Activity
	 */
	public Object doCheckOrder(Map params, final SpecialMethodListener listener) {
		OwnedPurchasesReq req = new OwnedPurchasesReq();
		req.setPriceType(IapClient.PriceType.IN_APP_CONSUMABLE);
		// There is no try here, so a missing or non-Activity "activity" entry raises its exception
		// to the caller instead of reaching the listener.
		Iap.getIapClient((Activity) params.get("activity")).obtainOwnedPurchases(req)
				.addOnSuccessListener(new OnSuccessListener<OwnedPurchasesResult>() {
					@Override
					public void onSuccess(OwnedPurchasesResult result) {
						List<String> purchases = result.getInAppPurchaseDataList();
						if (purchases == null || purchases.isEmpty()) {
							// Having nothing left to consume is reported as a failure with sub
							// code 0, unlike the -2 or HMS codes used for real errors.
							callFailed(listener, 0, "没有未消耗的订单");
							return;
						}
						for (int i = 0; i < purchases.size(); i++) {
							Map<String, Object> extras = new HashMap<String, Object>();
							extras.put("inAppPurchaseData", purchases.get(i));
							// Pairs each purchase entry with the signature at the same index of
							// the signature list.
							extras.put("inAppDataSignature", result.getInAppSignature().get(i));
							callSuccess(listener, extras);
						}
					}
				}).addOnFailureListener(new OnFailureListener() {
					@Override
					public void onFailure(Exception e) {
						callFailed(listener, statusCode(e), e.getMessage());
					}
				});
		return null;
	}

	private static void callSuccess(SpecialMethodListener listener, Map<String, Object> extras) {
		if (listener != null) {
			// Success uses 30000/0, and the same extras map goes both into the status and into the
			// second argument.
			CallbackStatus status = CallbackStatus.obtain(30000, 0, "成功");
			status.setExtras(extras);
			listener.onCallSuccess(status, extras);
		}
	}

	private static void callFailed(SpecialMethodListener listener, int subStatus, String msg) {
		if (listener != null) {
			// Failure always uses main code 30100 and passes null as the second argument.
			listener.onCallFailed(CallbackStatus.obtain(30100, subStatus, msg), null);
		}
	}
}
