package app.monitor;

import app.net.util.AppUtils;

import c.c.a.a.b_2;

import com.android.billingclient.api.Purchase;

import java.util.List;

/**
 * Holds the b_2 instance passed in, used for both the query call and the consume calls.
 */
public class PurchaseHandler {
    public b_2 billingClient;

    public PurchaseHandler(b_2 billingClient) {
        this.billingClient = billingClient;
    }

    /**
     * 对已有的purchase进行consume操作
     */
    public final void consumePurchases(List<Purchase> purchases) {
        // consume操作监听器
        c.c.a.a.h listener = new c.c.a.a.h() {
            @Override
            public void a(c.c.a.a.f billingResult, String purchaseToken) {
                // Only code 0 is singled out. Every other code falls through to default and
                // nothing is done, so a failed consume is not retried here.
                switch (billingResult.a()) {
                    case 0:
                        break;
                    case 8:
                    case -1:
                    case -3:
                    default:
                }
            }
        };

        for (Purchase purchase : purchases) {
            // Purchases whose f() is not 2 are skipped.
            if (purchase.f() != 2) {
                continue;
            }
            // 构造参数
            c.c.a.a.g consumeParams = c.c.a.a.g.b().b(purchase.h()).a();

            // There is one call per purchase, and all calls share the same listener.
            billingClient.a(consumeParams, listener);
        }
    }

    /**
     * 查询未消耗的交易并进行consume
     */
    public void queryUnconsumedPurchases() {
        AppUtils.logDebug("handleUnconsumedPurchaseListener asdasd");
        // The query uses the "inapp" product type.
        c.c.a.a.n params = c.c.a.a.n.a().b("inapp").a();
        c.c.a.a.k listener = new c.c.a.a.k() {
            @Override
            public void a(c.c.a.a.f billingResult, List<Purchase> list) {
                // A non-zero code, or code 0 with a null or empty list, ends here without
                // consuming anything.
                switch (billingResult.a()) {
                    case 0:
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

        billingClient.g(params, listener);
    }
}
