/*
 * Payment endpoints built on ApiRequest, using the payment key from resources and the payment base
 * URL from SessionInfo. Each call fills a Bundle of form fields and hands it to sendRequest with
 * an endpoint path.
 */
package net.melsatro.sdk.api;

import android.os.Bundle;
import android.util.Base64;

import java.io.UnsupportedEncodingException;

import net.melsatro.sdk.PlayOneSDK;
import net.melsatro.sdk.R;
import net.melsatro.sdk.core.callback.ApiCallback;
import net.melsatro.sdk.info.SessionInfo;

public class PaymentApi extends ApiRequest {

    private PaymentApi() {
        // Runs once, when the holder class first loads, so the payment URL in SessionInfo at that
        // moment is the one passed to ApiRequest.
        super(PlayOneSDK.getInstance().getActivity().getResources().getString(R.string.payment_secret_key), SessionInfo.getInstance().getDomain().getPaymentUrl());
    }

    public static PaymentApi getInstance() {
        // Refreshes the shared activity field from PlayOneSDK on every lookup.
        activity = PlayOneSDK.getInstance().getActivity();
        return PaymentApiHolder.instance;
    }

    public void verifyGoogleReceipt(String access_token, String receipt_data, String transaction_id, ApiCallback callback) {
        Bundle bundle = new Bundle();
        bundle.putString("access_token", access_token);
        try {
            // Base64.DEFAULT inserts line breaks, including a trailing newline. If UTF-8 encoding
            // fails, the raw receipt is sent.
            receipt_data = Base64.encodeToString(receipt_data.getBytes("UTF-8"), Base64.DEFAULT);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        bundle.putString("receipt_data", receipt_data);
        bundle.putString("transaction_id", transaction_id);
        this.sendRequest("v1.0/verify_google/", bundle, true, callback);
    }

    public void getPaymentList(String access_token, ApiCallback callback) {
        Bundle bundle = new Bundle();
        bundle.putString("access_token", access_token);
        this.sendRequest("v1.0/paymentlist/", bundle, true, callback);
    }

    private static class PaymentApiHolder {
        private static PaymentApi instance = new PaymentApi();
    }

}
