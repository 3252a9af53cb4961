/*
 * Wraps a Play Billing client for one activity. The constructor opens a connection. Each query or
 * purchase request is packaged as a Runnable and passed to executeServiceRequest, which runs it at
 * once when the shared isServiceConnected flag is set, or otherwise reconnects and runs it once
 * setup reports OK. The manager registers itself as the client's purchases listener, so purchase
 * results arrive in onPurchasesUpdated, and successful ones are forwarded to the caller's
 * BillingUpdatesListener.
 */
package com.telranor.telranor.util;

import android.app.Activity;
import android.support.annotation.Nullable;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class BillingManager implements PurchasesUpdatedListener {

    private static final String TAG = "BillingManager";

    /**
     * Set on a successful setup and cleared when the service disconnects; executeServiceRequest
     * reads it to decide whether to reconnect first.
     */
    boolean isServiceConnected = false;
    /**
     * Holds the response code of the latest setup attempt, whether or not it succeeded.
     */
    int billingClientResponseCode;

    BillingUpdatesListener billingUpdatesListener;
    Activity activity;
    BillingClient billingClient;

    /**
     * Receives setup completion and purchase updates from this manager.
     */
    public interface BillingUpdatesListener {
        void onBillingClientSetupFinished();
        void onConsumeFinished(String token, int result);
        void onPurchasesUpdated(List<Purchase> purchases);
    }

    public BillingManager(Activity activity, final BillingUpdatesListener listener){
        this.activity = activity;
        this.billingUpdatesListener = listener;

        // Registering this object as the listener routes every purchase result to
        // onPurchasesUpdated below.
        this.billingClient = BillingClient.newBuilder(activity).setListener(this).build();
        // The listener hears about setup only if it succeeds; a setup that ends with any other
        // code produces no call.
        startServiceConnection(new Runnable() {
            @Override
            public void run() {
                // Notify the listener when finishing starting service connection.
                listener.onBillingClientSetupFinished();
            }
        });

    }


    /**
     * Starts an asynchronous connection. The runnable, if not null, runs only when setup returns
     * OK, so a failed setup drops it.
     */
    public void startServiceConnection(final Runnable runnable){
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int billingResponseCode) {
                if (billingResponseCode == BillingClient.BillingResponse.OK) {
                    isServiceConnected = true;
                    if (runnable != null) {
                        runnable.run();
                    }
                }
                billingClientResponseCode = billingResponseCode;
            }
            @Override
            public void onBillingServiceDisconnected() {
                isServiceConnected = false;
            }
        });
    }

    /**
     * Looks up details for the SKU ids in skuList. The query is always of type SUBS, and the
     * result is handed unchanged to skuListener from the billing client's callback.
     */
    public void querySkuDetailsAsync(final JSONArray skuList, final SkuDetailsResponseListener skuListener) {
        Runnable queryRequest = new Runnable() {
            @Override
            public void run() {
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(JSONArraytoList(skuList)).setType(BillingClient.SkuType.SUBS);
                billingClient.querySkuDetailsAsync(params.build(),
                        new SkuDetailsResponseListener() {


                            @Override
                            public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {

                                skuListener.onSkuDetailsResponse(responseCode, skuDetailsList);
                            }
                        });
            }
        };

        executeServiceRequest(queryRequest);
    }

    /**
     * Handle a callback that purchases were updated from the Billing library
     */
    @Override
    public void onPurchasesUpdated(int resultCode, @Nullable List<Purchase> purchases) {
        // purchases is nullable per the signature and is forwarded as is.
        if (resultCode == BillingClient.BillingResponse.OK) {
            billingUpdatesListener.onPurchasesUpdated(purchases);

        } else if (resultCode == BillingClient.BillingResponse.USER_CANCELED) {
            Log.i(TAG, "onPurchasesUpdated() – user cancelled the purchase flow – skipping");
        } else {
            Log.w(TAG, "onPurchasesUpdated() got unknown resultCode: " + resultCode);
        }
    }

    /**
     * Asks the client synchronously whether subscriptions are supported; any code other than OK is
     * logged and counts as unsupported.
     */
    public boolean areSubscriptionsSupported() {
        int responseCode = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
        if (responseCode != BillingClient.BillingResponse.OK) {
            Log.w(TAG, "areSubscriptionsSupported() got an error response: " + responseCode);
        }
        return responseCode == BillingClient.BillingResponse.OK;
    }


    /**
     * Opens the purchase UI on the activity given to the constructor; billingType is passed
     * through, for example BillingClient.SkuType.SUBS.
     */
    public void initiatePurchaseFlow(final String skuId, final String billingType) {
        Runnable purchaseFlowRequest = new Runnable() {
            @Override
            public void run() {
                BillingFlowParams purchaseParams = BillingFlowParams.newBuilder()
                        .setSku(skuId).setType(billingType)
                        .build();
                billingClient.launchBillingFlow(activity, purchaseParams);
            }
        };

        executeServiceRequest(purchaseFlowRequest);
    }


    /**
     * When not connected, the request becomes the post-setup runnable, so it runs only after a
     * reconnect reports OK.
     */
    private void executeServiceRequest(Runnable runnable) {
        if (isServiceConnected) {
            runnable.run();
        } else {
            // If billing service was disconnected, we try to reconnect 1 time.
            startServiceConnection(runnable);
        }
    }


    /**
     * Converts a JSON array of SKU ids to strings. A null array gives an empty list, and entries
     * that getString cannot read are skipped after printing the stack trace, so the list can be
     * shorter than the array.
     */
    private List<String> JSONArraytoList(JSONArray array){

        ArrayList<String> list = new ArrayList<String>();

        if(array != null) {
            for (int i=0; i<array.length(); i++) {
                try {
                    list.add(array.getString(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return list;

}

}
