/* Stand-in for Google Play Billing (com.android.billingclient), whose service cannot be had here: see BillingStore. */
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
