// Stand-in for HMS Account Kit's AccountAuthManager. Sign-in is not rebuilt: this device has no
// HMS Core, so no HUAWEI ID is ever signed in. Silent sign-in fails, the sign-in activity's result
// parses to a failure, and sign-out succeeds. Every answer reaches its listener on the main thread
// after the call returns.
package com.huawei.hms.support.account;

import android.app.Activity;
import android.content.Intent;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.support.account.request.AccountAuthParams;
import com.huawei.hms.support.account.result.AuthAccount;
import com.huawei.hms.support.account.service.AccountAuthService;

public class AccountAuthManager {
    private static final String SIGN_IN_ACTION = "com.huawei.hms.account.signIn";

    public static AccountAuthService getService(Activity activity, AccountAuthParams params) {
        return new AccountAuthService() {
            @Override
            public Task<AuthAccount> silentSignIn() {
                return Task.forException(new Exception("HUAWEI ID not signed in: HMS Core is not available"));
            }

            @Override
            public Intent getSignInIntent() {
                return new Intent(SIGN_IN_ACTION);
            }

            @Override
            public Task<Void> signOut() {
                return Task.forResult(null);
            }
        };
    }

    public static Task<AuthAccount> parseAuthResultFromIntent(Intent data) {
        return Task.forException(new Exception("HUAWEI ID sign-in failed: HMS Core is not available"));
    }
}
