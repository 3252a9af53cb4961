/*
 * Sends a Google Play Billing purchase (order id, product id, purchase time and token) as JSON to
 * a fixed validation endpoint. The request is authorised with a session token and runs
 * asynchronously on OkHttp's background thread.
 */
package com.telranor.telranor.util;

import com.android.billingclient.api.Purchase;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ValidatePayment {
    private final static MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private final OkHttpClient client = new OkHttpClient();
    private static final String url = "https://api-beta.example/premium/validate_native_payment.json";
    private Purchase purchase;
    private String sessionToken;

    public ValidatePayment(String sessionToken, Purchase purchase){
        this.sessionToken = sessionToken;
        this.purchase = purchase;
    }

    public void perform(){
        RequestBody requestBody = RequestBody.create(JSON, getJsonData());
        // The session token is sent unchanged as the Authorization value, alongside fixed
        // Mobile-App and App-Platform headers.
        Request request = new Request.Builder().addHeader("Authorization", sessionToken).addHeader("Mobile-App", "1").addHeader("App-Platform", "android").url(url).post(requestBody).build();
        // enqueue returns at once, and the callbacks run later on an OkHttp thread; a network
        // failure is only printed.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

            }
        });
    }

    /**
     * If a put throws, the fields added so far are still serialised and sent. transaction_at is
     * the purchase time in milliseconds since the epoch.
     */
    private String getJsonData(){
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("transaction_identifier", purchase.getOrderId());
            jsonData.put("product_id", purchase.getSku());
            jsonData.put("transaction_at", purchase.getPurchaseTime());
            jsonData.put("transaction_token", purchase.getPurchaseToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonData.toString();
    }
}
