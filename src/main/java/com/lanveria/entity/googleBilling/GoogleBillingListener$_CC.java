package com.lanveria.entity.googleBilling;

import com.android.billingclient.api.BillingResult;

import java.util.List;

/**
 * Static no-op counterparts of the listener defaults, with the listener as the first argument.
 * Their signatures must stay matched to the interface.
 */
public final class GoogleBillingListener$_CC {
    public static void $default$onProductDetailsSus(GoogleBillingListener googleBillingListener, List productDetailsList) {
    }

    public static void $default$onPurchasesUpdated(GoogleBillingListener googleBillingListener, BillingResult billingResult, List purchases) {
    }

    public static void $default$onConsumeSus(GoogleBillingListener googleBillingListener, String purchaseToken) {
    }

    public static void $default$onConsumeFail(GoogleBillingListener googleBillingListener, int responseCode, String debugMessage) {
    }
}
