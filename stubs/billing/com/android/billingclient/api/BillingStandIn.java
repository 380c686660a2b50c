// Play Billing stand-in: not the real library; answers every purchase unpaid unless a test allows one.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

/** Test hooks of the stand-in. Nothing in the app calls these. */
public final class BillingStandIn {
    static boolean allowNext;
    static final List<Purchase> owned = new ArrayList<>();

    private BillingStandIn() {
    }

    /** Lets the next launchBillingFlow go through as paid; every other purchase is cancelled. */
    public static void allowNextPurchase() {
        allowNext = true;
    }

    /** The live list of owned, unconsumed purchases (a test may add to it or clear it). */
    public static List<Purchase> ownedPurchases() {
        return owned;
    }
}
