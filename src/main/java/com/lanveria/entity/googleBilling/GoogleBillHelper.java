package com.lanveria.entity.googleBilling;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;

/**
 * Play Billing calls made on GoogleBillingManager's client, with the outcome handed to a
 * GoogleBillingListener.
 */
public class GoogleBillHelper {

    /**
     * Consumes the purchase with this token, so that its product can be bought again. The listener
     * hears onConsumeSus(token) on success and onConsumeFail(code, message) otherwise.
     */
    public void onConsumeAsync(final GoogleBillingListener listener, String purchaseToken) {
        ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();
        GoogleBillingManager.getInstance().getBillingClient().consumeAsync(params, new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String token) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    listener.onConsumeSus(token);
                } else {
                    listener.onConsumeFail(billingResult.getResponseCode(), billingResult.getDebugMessage());
                }
            }
        });
    }
}
