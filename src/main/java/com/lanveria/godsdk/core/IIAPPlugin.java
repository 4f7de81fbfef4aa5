/*
 * Declares the payment operations requestPay and requestPayDirectly, each with and without an
 * explicit pmode. getSupportingPmodes and getDefaultPmode list the valid values, such as the "883"
 * in Huawei. Results depend on the listener given to setIAPListener, since the requests return
 * void.
 */
package com.lanveria.godsdk.core;

import android.app.Activity;

import com.lanveria.godsdk.callback.IAPListener;
import com.lanveria.godsdk.callback.SpecialMethodListener;

import java.util.Map;
import java.util.Set;

public interface IIAPPlugin extends IPlugin {

	/**
	 * params is a string whose format depends on the plugin behind the pmode; Huawei expects JSON
	 * with productId and orderId.
	 */
	void requestPay(Activity activity, String params);

	void requestPay(Activity activity, String params, String pmode);

	void requestPayDirectly(Activity activity, String params);

	void requestPayDirectly(Activity activity, String params, String pmode);

	void setIAPListener(IAPListener listener);

	Set<String> getSupportingPmodes();

	String getDefaultPmode();

	boolean isSupportMethod(String methodName);

	boolean isSupportMethod(String pmode, String methodName);

	Object callSpecialMethod(String methodName, Map params, SpecialMethodListener listener);

	Object callSpecialMethod(String pmode, String methodName, Map params, SpecialMethodListener listener);
}
