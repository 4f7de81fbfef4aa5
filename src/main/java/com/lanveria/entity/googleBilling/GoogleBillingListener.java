/*
 * Defines callbacks for Google Play Billing results: product details loaded, purchases updated,
 * and consumption succeeded or failed with its response code and message. Every method has an
 * empty default, so an implementer overrides only the events it handles.
 */
package com.lanveria.entity.googleBilling;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import java.util.List;

public interface GoogleBillingListener {
    /**
     * 查询商品详情成功
     */
    default void onProductDetailsSus(List<ProductDetails> productDetailsList) {
    }

    /**
     * 购买完成
     */
    default void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
    }

    /**
     * 消耗成功
     */
    default void onConsumeSus(String purchaseToken) {
    }

    /**
     * 消耗失败
     */
    default void onConsumeFail(int responseCode, String debugMessage) {
    }

}
