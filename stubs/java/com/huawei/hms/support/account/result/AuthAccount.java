// Stand-in for HMS Account Kit's AuthAccount: the signed-in HUAWEI ID.
package com.huawei.hms.support.account.result;

public class AuthAccount {
    private final String openId;
    private final String displayName;
    private final String avatarUriString;
    private final String authorizationCode;

    public AuthAccount(String openId, String displayName, String avatarUriString, String authorizationCode) {
        this.openId = openId;
        this.displayName = displayName;
        this.avatarUriString = avatarUriString;
        this.authorizationCode = authorizationCode;
    }

    public String getOpenId() {
        return openId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getAvatarUriString() {
        return avatarUriString;
    }

    public String getAuthorizationCode() {
        return authorizationCode;
    }
}
