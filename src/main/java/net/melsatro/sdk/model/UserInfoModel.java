/*
 * Gson-mapped user record holding account ID, account, email and type, all read-only after
 * parsing.
 */
package net.melsatro.sdk.model;

import com.google.gson.annotations.SerializedName;

public class UserInfoModel {
    @SerializedName("account_id")
    private String accountId;
    @SerializedName("account")
    private String account;
    @SerializedName("email")
    private String email;

    @SerializedName("type")
    private String type;


    public String getAccountId() {
        return accountId;
    }

    public String getAccount() {
        return account;
    }

    public String getEmail() {
        return email;
    }

    public String getType() {
        return type;
    }

    /**
     * Prints ID, account and email but leaves out type.
     */
    @Override
    public String toString() {
        return "UserInfoModel{" +
                "accountId='" + accountId + '\'' +
                ", account='" + account + '\'' +
                ", email='" + email + '\'' +
                '}';
    }
}
