// Stand-in for HMS IAP's ConsumeOwnedPurchaseResult (the plugin reads nothing from it).
package com.huawei.hms.iap.entity;

public class ConsumeOwnedPurchaseResult {
}
