/*
 * Stand-in for the Play billing library 1.x (com.android.billingclient.api), of which no registry
 * serves this API. A billing service is not rebuilt: the listener of purchase results.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(int responseCode, List<Purchase> purchases);
}
