// Stand-in for the WeChat OpenSDK's Build constants: the lowest WeChat API level with WeChat Pay.
package com.tencent.mm.opensdk.constants;

public class Build {
    public static final int PAY_SUPPORTED_SDK_INT = 570425345;
}
