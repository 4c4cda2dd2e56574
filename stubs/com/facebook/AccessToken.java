// Stand-in for the Facebook SDK's AccessToken: the token a login returned, with the account it belongs to.
package com.facebook;

public final class AccessToken {
    private final String token;
    final String userId;
    final String name;

    public AccessToken(String token, String userId, String name) {
        this.token = token;
        this.userId = userId;
        this.name = name;
    }

    public String getToken() {
        return token;
    }
}
