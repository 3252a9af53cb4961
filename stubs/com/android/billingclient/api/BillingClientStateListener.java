/*
 * Stand-in for the Play billing library 1.x (com.android.billingclient.api), of which no registry
 * serves this API. A billing service is not rebuilt: the listener of the store's connection.
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(int billingResponseCode);

    void onBillingServiceDisconnected();
}
