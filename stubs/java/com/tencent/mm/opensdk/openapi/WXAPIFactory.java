// Stand-in for the WeChat OpenSDK's WXAPIFactory. WeChat Pay is a billing service and is not
// rebuilt: no WeChat answers here, so registering fails, the supported API level is 0 (no WeChat
// Pay) and no request is sent. Nothing is ever paid through it.
package com.tencent.mm.opensdk.openapi;

import android.content.Context;

import com.tencent.mm.opensdk.modelbase.BaseReq;

public class WXAPIFactory {

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                return false;
            }

            @Override
            public int getWXAppSupportAPI() {
                return 0;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                return false;
            }
        };
    }
}
