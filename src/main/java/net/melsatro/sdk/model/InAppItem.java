/*
 * Read-only payload filled by Gson, naming the item, transaction and description of an in-app
 * purchase.
 */
package net.melsatro.sdk.model;

import com.google.gson.annotations.SerializedName;

/**
 * Options payload for "pay_inapp" actions, produced by ActionItem.getOptions.
 */
public class InAppItem {
    /**
     * The annotation sets the JSON key, not the field name, so fields can be renamed but these
     * strings must match the reply.
     */
    @SerializedName("item_id")
    private String itemId;
    @SerializedName("transaction_id")
    private String transactionId;
    @SerializedName("description")
    private String description;

    public String getItemId() {
        return itemId;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getDescription() {
        return description;
    }
}
