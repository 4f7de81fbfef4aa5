// Stand-in for HMS IAP (com.huawei.hms.iap.Iap). Billing is not rebuilt: no HMS Core and no Huawei
// ID sign-in are on this device, so nothing is ever bought. A purchase fails with
// ORDER_HWID_NOT_LOGIN, the owned-purchase list is empty and a consume finds nothing to consume.
// Every answer reaches its listener on the main thread after the call returns.
package com.huawei.hms.iap;

import android.app.Activity;
import android.content.Intent;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseResult;
import com.huawei.hms.iap.entity.OrderStatusCode;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.iap.entity.PurchaseResultInfo;

import java.util.ArrayList;

public class Iap {

    public static IapClient getIapClient(Activity activity) {
        return new IapClient() {
            @Override
            public Task<PurchaseIntentResult> createPurchaseIntent(PurchaseIntentReq req) {
                return Task.forException(new IapApiException(OrderStatusCode.ORDER_HWID_NOT_LOGIN,
                        "HUAWEI ID not signed in: HMS Core is not available"));
            }

            @Override
            public PurchaseResultInfo parsePurchaseResultInfoFromIntent(Intent data) {
                return new PurchaseResultInfo(OrderStatusCode.ORDER_STATE_CANCEL, null, null);
            }

            @Override
            public Task<ConsumeOwnedPurchaseResult> consumeOwnedPurchase(ConsumeOwnedPurchaseReq req) {
                return Task.forException(new IapApiException(OrderStatusCode.ORDER_PRODUCT_NOT_OWNED,
                        "product not owned"));
            }

            @Override
            public Task<OwnedPurchasesResult> obtainOwnedPurchases(OwnedPurchasesReq req) {
                return Task.forResult(new OwnedPurchasesResult(new ArrayList<String>(), new ArrayList<String>()));
            }
        };
    }
}
