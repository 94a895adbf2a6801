// Stands in for the Weibo SDK's Oauth2AccessToken: a token read from a sign-in answer, valid while
// it is set and not expired.
package com.sina.weibo.sdk.auth;

import android.os.Bundle;
import android.text.TextUtils;

public class Oauth2AccessToken {
    private String token;
    private long expiresTime;

    public static Oauth2AccessToken parseAccessToken(Bundle values) {
        Oauth2AccessToken t = new Oauth2AccessToken();
        if (values != null) {
            t.token = values.getString("access_token");
            try {
                t.expiresTime = System.currentTimeMillis() + Long.parseLong(values.getString("expires_in")) * 1000L;
            } catch (NumberFormatException e) {
            }
        }
        return t;
    }

    public boolean isSessionValid() {
        return !TextUtils.isEmpty(token) && expiresTime != 0 && System.currentTimeMillis() < expiresTime;
    }
}
