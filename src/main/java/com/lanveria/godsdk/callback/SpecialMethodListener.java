/*
 * Results of extra plugin methods. The extras map may be null.
 */
package com.lanveria.godsdk.callback;

import java.util.Map;

public interface SpecialMethodListener {

	void onCallSuccess(CallbackStatus status, Map extras);

	void onCallFailed(CallbackStatus status, Map extras);
}
