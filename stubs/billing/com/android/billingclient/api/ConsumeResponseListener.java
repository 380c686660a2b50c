// Play Billing stand-in: not the real library; answers every purchase unpaid unless a test allows one.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
