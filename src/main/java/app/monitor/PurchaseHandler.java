/*
 * Finds unconsumed in-app purchases through Google Play Billing and consumes each completed one.
 * queryUnconsumedPurchases starts an asynchronous query, and its callback hands a non-empty result
 * to consumePurchases, which issues one asynchronous consume per purchased item. Both calls go
 * through the stored BillingClient, which must already be connected for Play Billing to accept
 * them.
 */
package app.monitor;

import app.net.util.AppUtils;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.List;

/**
 * Holds the BillingClient instance passed in, used for both the query call and the consume calls.
 */
public class PurchaseHandler {
    public BillingClient billingClient;

    public PurchaseHandler(BillingClient billingClient) {
        this.billingClient = billingClient;
    }

    /**
     * 对已有的purchase进行consume操作
     */
    public final void consumePurchases(List<Purchase> purchases) {
        // consume操作监听器
        ConsumeResponseListener listener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                // Every response code ends without action, so a failed consume is neither retried
                // nor reported; the purchase stays unconsumed and a later query returns it again.
                switch (billingResult.getResponseCode()) {
                    case BillingClient.BillingResponseCode.OK:
                        break;
                    case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                    case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                    case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                    default:
                }
            }
        };

        // A null list would throw here; queryUnconsumedPurchases passes only non-empty lists.
        for (Purchase purchase : purchases) {
            // Pending purchases are skipped; only purchased ones are consumed.
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                continue;
            }
            // 构造参数
            ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();

            // The call is not awaited; each result arrives later at the shared listener along with
            // its purchase token.
            billingClient.consumeAsync(consumeParams, listener);
        }
    }

    /**
     * 查询未消耗的交易并进行consume
     */
    public void queryUnconsumedPurchases() {
        AppUtils.logDebug("handleUnconsumedPurchaseListener asdasd");
        // Only INAPP products are queried, so subscriptions are never consumed here.
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();
        PurchasesResponseListener listener = new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                // A non-OK result, or an OK result with a null or empty list, does nothing.
                switch (billingResult.getResponseCode()) {
                    case BillingClient.BillingResponseCode.OK:
                        AppUtils.logDebug("onQueryPurchasesResponse asdasd:");
                        if (list == null || list.isEmpty()) {
                            AppUtils.logDebug("onQueryPurchasesResponse asdasd:null");
                        } else {
                            consumePurchases(list);
                        }
                        break;
                    default:
                }
            }
        };

        billingClient.queryPurchasesAsync(params, listener);
    }
}
