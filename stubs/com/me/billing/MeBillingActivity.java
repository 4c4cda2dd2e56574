// Stand-in for com.me.billing's MeBillingActivity (Google Play in-app billing): answers unpaid; only a test's completePurchase pays.
package com.me.billing;

import android.app.Activity;
import android.os.Bundle;

import net.melsatro.sdk.api.PaymentApi;
import net.melsatro.sdk.core.DebugLog;
import net.melsatro.sdk.core.callback.ApiCallback;
import net.melsatro.sdk.info.AppConfig;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class MeBillingActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No store here: the purchase is not paid.
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * For tests only: pays the purchase that started this billing Activity (extras item_id, transaction_id),
     * sends the receipt {"productId", "developerPayload", "purchaseToken"} to PaymentApi.verifyGoogleReceipt
     * and finishes with RESULT_OK.
     */
    public static void completePurchase(Activity billing) throws JSONException {
        Bundle extras = billing.getIntent().getExtras();
        String itemId = extras.getString("item_id");
        String transactionId = extras.getString("transaction_id");
        JSONObject receipt = new JSONObject();
        receipt.put("productId", itemId);
        receipt.put("developerPayload", transactionId);
        receipt.put("purchaseToken", UUID.nameUUIDFromBytes((itemId + ":" + transactionId).getBytes(StandardCharsets.UTF_8)).toString());
        PaymentApi.getInstance().verifyGoogleReceipt(AppConfig.getInstance().getSessionKey(), receipt.toString(), transactionId, new ApiCallback() {
            @Override
            public void onResult(String response, Exception e, int type) {
                DebugLog.logInfo("verify_google >>> " + type + " " + response);
            }
        });
        billing.setResult(RESULT_OK);
        billing.finish();
    }
}
