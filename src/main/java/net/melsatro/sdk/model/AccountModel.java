/*
 * Gson-mapped account record read from JSON, holding type, access token and account ID. It has
 * getters only, and toString prints all three fields.
 */
package net.melsatro.sdk.model;

import com.google.gson.annotations.SerializedName;

public class AccountModel {
    @SerializedName("type")
    private String type;

    /**
     * Has no setter, so only Gson deserialisation fills it from the access_token key.
     */
    @SerializedName("access_token")
    private String accessToken;

    @SerializedName("account_id")
    private String accountId;

    public String getType() {
        return type;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    @Override
    public String toString() {
        return "AccountModel{" +
                "accountId='" + accountId + '\'' +
                ", accessToken='" + accessToken + '\'' +
                ", type='" + type + '\'' +
                '}';
    }
}
