/*
 * One callback with a CallbackStatus and the ads channel string.
 */
package com.lanveria.godsdk.callback;

public interface AdsListener {

	void onCallBack(CallbackStatus status, String adsChannel);
}
