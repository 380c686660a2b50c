/*
 * Shows five in-app products, lets a logged-in user buy one through the Play Billing library,
 * consumes the purchase and sends it to a server for verification. onCreate loads the prices,
 * wires the views, builds one BillingClient whose update listener leads to onPurchasesUpdated, and
 * connects it. A buy runs onBuyPressed, startGooglePay, startBillingFlow, a product or SKU query,
 * then launchBillingFlow. The result comes back to onPurchasesUpdated, and each purchase is
 * consumed, saved to a per-account SharedPreferences list and reported from a worker thread by
 * reportPurchase, which removes it from the list on some server codes. Billing callbacks and the
 * worker post message codes to uiHandler, which turns them into tips, toasts or progress changes
 * on the main thread.
 */
package com.meldarel.touch.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.item.UpdateDialogs;
import app.monitor.AppConfig;
import app.monitor.FeedbackService;
import app.monitor.PurchaseHandler;
import app.net.util.AppUtils;
import app.net.util.ConfigKeys;
import app.net.util.JsonBox;
import app.net.util.UserManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.SkuDetailsParams;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.meldarel.touch.Welcome;
import com.meldarel.touch.base.BaseInfoLocal;
import com.meldarel.touch.base.Constants;
import com.meldarel.touch.pojo.ProductVO;
import com.meldarel.yoyovpn.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class PayGooglePlayActivity extends AppCompatActivity {

    /**
     * Message codes for uiHandler, which only needs them to be distinct. The number in a name such
     * as MSG_ERROR_CODE_16 is the code the handler passes to Constants.getErrorMessage, not the
     * message value: MSG_ERROR_CODE_16 is 101 and shows the text for code 16.
     */
    public final int MSG_PLANS = 1;
    public final int MSG_ERROR_CODE_16 = 101;
    public final int MSG_ERROR_CODE_4 = 102;
    public final int MSG_TIP_CODE_13 = 104;
    public final int MSG_TIP_CODE_14 = 106;
    public final int MSG_TIP_CODE_15 = 107;

    public final int MSG_PAY_ALREADY_DONE = 108;

    public final int MSG_HIDE_LOADING = 109;
    public final int MSG_SHOW_LOADING = 110;
    public final int MSG_PAY_SUCCEED = 111;

    public final int MSG_NOOP = 112;

    public final int MSG_UNCOMPLETED_ORDER = 114;
    public final int MSG_SKU_NULL = 115;
    public final int MSG_DEALING = 116;
    public final int MSG_HIDE_TIPS = 117;
    public final int MSG_SERVICE_UNAVAILABLE = 118;

    public final int MSG_UPDATE_PLAY_STORE = 119;
    public final int MSG_LOGIN_REQUIRED = 120;
    public final int MSG_GOOGLE_PAY_SUCCESS = 121;
    public final int MSG_GOOGLE_PAY_REQUEST = 122;

    /**
     * Set to this in onCreate. The handler, the billing callbacks and launchBillingFlow use it, so
     * it is null until onCreate has run.
     */
    public PayGooglePlayActivity self;
    public TextView tipsText;

    public Button payButton;
    /**
     * Plan indexes are 1-based and are mapped into productList with index - 1. For example,
     * PLAN_90DAY_INDEX 3 reads element 2.
     */
    public final int PLAN_TRIAL_INDEX = 1;
    public final int PLAN_30DAY_INDEX = 2;
    public final int PLAN_90DAY_INDEX = 3;
    public final int PLAN_180DAY_INDEX = 4;
    public final int PLAN_360DAY_INDEX = 5;

    /**
     * Starts at the trial plan and is reset to it in initViews. It changes only through the five
     * select handlers, and onBuyPressed refuses a value of 0.
     */
    public int selectedPlan = PLAN_TRIAL_INDEX;
    /**
     * Both are loaded in initViews. updatePlanSelection gives the selected row selectedBackground
     * and the other four rows normalBackground.
     */
    public Drawable normalBackground;
    public Drawable selectedBackground;

    public ProgressBar progressBar;
    /**
     * Filled from the server's data object when verifyPurchaseOnServer gets code 0. They are
     * written on the worker thread that reportPurchase starts.
     */
    public String orderNumber = null;
    public String orderUid = null;
    public String orderToken = null;

    /**
     * Expected to hold exactly five products in plan order: trial, 30, 90, 180, 360. Any other
     * size leaves the price rows empty, and a list shorter than the chosen plan makes the get calls
     * in startBillingFlow, updatePlanSelection and onBuyPressed throw.
     */
    public List<ProductVO> productList;

    /**
     * Closes the screen directly, without the orderPending toast that onBackPressed shows.
     */
    private void onBackClick(View view) {
        finish();
    }

    /**
     * Bound to the main looper, so messages sent from billing callbacks or from the verification
     * thread update views on the UI thread. Messages run in the order they were sent, so a
     * HIDE_LOADING followed by a SHOW_LOADING, as in launchSkuFlow, ends with the progress bar
     * shown.
     */
    @SuppressLint("HandlerLeak")
    public final Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_ERROR_CODE_16:
                    setTipsText(true, Constants.getErrorMessage(16) + "," + self.getString(R.string.tips_please_try_later));
                    break;
                case MSG_ERROR_CODE_4:
                    setTipsText(true, Constants.getErrorMessage(4) + "," + self.getString(R.string.tips_please_try_later));
                    break;
                case MSG_TIP_CODE_13:
                    setTipsText(true, Constants.getErrorMessage(13));
                    break;
                case MSG_TIP_CODE_14:
                    setTipsText(true, Constants.getErrorMessage(14));
                    break;
                case MSG_TIP_CODE_15:
                    setTipsText(true, Constants.getErrorMessage(15));
                    break;
                case MSG_PAY_ALREADY_DONE:
                    setTipsText(false, self.getString(R.string.tips_payage_pay_already_done));
                    break;
                case MSG_HIDE_LOADING:
                    // The show and hide helpers return the progress bar they act on, and it is
                    // stored back so the next call works on the same view.
                    progressBar = UpdateDialogs.hideProgress(PayGooglePlayActivity.this, progressBar);
                    break;
                case MSG_SHOW_LOADING:
                    progressBar = UpdateDialogs.showProgress(PayGooglePlayActivity.this, progressBar);
                    break;
                case MSG_PAY_SUCCEED:
                    setTipsText(false, self.getString(R.string.tips_payage_pay_succeed));
                    break;
                case MSG_UNCOMPLETED_ORDER:
                    setTipsText(true, self.getString(R.string.tips_found_umcompleted_order));
                    break;
                case MSG_SKU_NULL:
                    setTipsText(true, self.getString(R.string.tips_get_skudetails_null));
                    break;
                case MSG_DEALING:
                    setTipsText(true, self.getString(R.string.tips_dealing));
                    break;
                case MSG_HIDE_TIPS:
                    clearTips();
                    break;
                case MSG_SERVICE_UNAVAILABLE:
                    setTipsText(true, self.getString(R.string.tips_cant_to_google_service));
                    break;
                case MSG_UPDATE_PLAY_STORE:
                    setTipsText(true, self.getString(R.string.tips_please_update_play_store_app));
                    break;
                // Login failures appear as a toast rather than in the tips line.
                case MSG_LOGIN_REQUIRED:
                    UpdateDialogs.showToast(self, getString(R.string.tips_please_login));
                    break;
                case MSG_GOOGLE_PAY_SUCCESS:
                    setTipsText(false, self.getString(R.string.tips_google_pay_seccess));
                    break;
                case MSG_GOOGLE_PAY_REQUEST:
                    setTipsText(false, self.getString(R.string.tips_google_pay_request));
                    break;
                case MSG_NOOP:
                    break;
                // Codes not listed here are only logged.
                default:
                    AppUtils.logInfo("unknown msg!");
            }
        }
    };

    /**
     * Built in onCreate before connectBillingClient runs. startBillingFlow, consumeAllPurchases
     * and startGooglePay call isReady on it and need it to exist.
     */
    public BillingClient billingClient = null;

    /**
     * Requires a ready client. It reads the product for selectedPlan and starts an async query for
     * that one INAPP product. The product-details result goes to launchPurchaseFlow and the SKU
     * result to launchSkuFlow, and each of them launches the purchase screen.
     */
    public final void startBillingFlow() {
        if (!billingClient.isReady()) {
            uiHandler.sendEmptyMessage(MSG_SERVICE_UNAVAILABLE);
            return;
        }

        // The 1-based plan maps to the list index: plan 2 (30 days) reads element 1.
        ProductVO product = productList.get(selectedPlan - 1);
        List<QueryProductDetailsParams.Product> products = Collections.singletonList(
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(product.getSku())
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build()
        );
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(products).build();

        // older Play Store versions only support the SKU details query
        BillingResult result = billingClient.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS);
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            billingClient.queryProductDetailsAsync(params, (billingResult, productDetailsList) -> launchPurchaseFlow(billingResult, productDetailsList));
        } else {
            // The fallback asks for the same single product id, as an INAPP SKU.
            SkuDetailsParams.Builder skuDetailsParams = SkuDetailsParams.newBuilder();
            skuDetailsParams.setSkusList(Arrays.asList(product.getSku())).setType(BillingClient.SkuType.INAPP);
            billingClient.querySkuDetailsAsync(skuDetailsParams.build(), (billingResult, skuDetailsList) -> launchSkuFlow(billingResult, skuDetailsList));
        }
    }

    public final String buildProfileId(String accountId) {
        return accountId + AppUtils.getAccountSuffix();
    }

    /**
     * onFeedbackClick checks that the user is logged in before calling this.
     */
    public final void openFeedback() {
        Intent intent = new Intent();
        intent.setClass(PayGooglePlayActivity.this, FeedbackSubmitActivity.class);
        startActivity(intent);
    }

    /**
     * Receives the result of every billing flow through the listener from
     * createPurchasesUpdatedListener. It first hides the loading shown just before
     * launchBillingFlow. Codes not listed in the switch only hide the loading.
     */
    private void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        uiHandler.sendEmptyMessage(MSG_HIDE_LOADING);
        switch (billingResult.getResponseCode()) {
            case BillingClient.BillingResponseCode.OK: {
                // An OK result with a null or empty list does nothing more.
                if (purchases != null && !purchases.isEmpty()) {
                    consumeAllPurchases(purchases);
                }
            }
            break;
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
            case BillingClient.BillingResponseCode.ERROR:
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
            // Already-owned and not-owned results get the same service-unavailable tip as
            // connection errors.
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED: {
                uiHandler.sendEmptyMessage(MSG_SERVICE_UNAVAILABLE);
            }
            break;
            // Only this code asks the user to update the Play Store app.
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED: {
                AppUtils.logWarn("onPurchasesUpdated FEATURE_NOT_SUPPORTED");
                uiHandler.sendEmptyMessage(MSG_UPDATE_PLAY_STORE);
            }
            break;
            case BillingClient.BillingResponseCode.USER_CANCELED: {
                uiHandler.sendEmptyMessage(MSG_HIDE_TIPS);
            }
            break;
        }
    }

    /**
     * Consumes each purchase with its own listener, so each result reaches onConsumeResult with
     * the purchase it belongs to. Consuming lets a one-time INAPP product be bought again. A null
     * or empty list does nothing.
     */
    public final void consumeAllPurchases(List<Purchase> purchaseList) {
        if (!billingClient.isReady()) {
            // Sets the tip directly instead of through uiHandler, and takes the string from
            // Welcome.activeInstance.
            setTipsText(true, Welcome.activeInstance.getString(R.string.tips_cant_to_google_service));
            return;
        }

        if (purchaseList != null && !purchaseList.isEmpty()) {
            for (Purchase purchaseObject : purchaseList) {
                ConsumeResponseListener listener = createConsumeListener(purchaseObject);
                ConsumeParams consumeParams =
                        ConsumeParams.newBuilder()
                                .setPurchaseToken(purchaseObject.getPurchaseToken())
                                .build();
                billingClient.consumeAsync(consumeParams, listener);
            }
        }
    }

    /**
     * The lambda captures purchaseObject, because the consume callback only gives back the token.
     */
    public final ConsumeResponseListener createConsumeListener(Purchase purchaseObject) {
        return (billingResult, purchaseToken) -> onConsumeResult(purchaseObject, billingResult, purchaseToken);
    }

    /**
     * OK shows the success tip and then saves and reports the purchase. ITEM_NOT_OWNED sets an
     * info tip directly. The three connection codes show service unavailable, and any other code
     * is only logged.
     */
    private void onConsumeResult(Purchase purchase, BillingResult billingResult, String purchaseToken) {
        uiHandler.sendEmptyMessage(MSG_HIDE_LOADING);
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            uiHandler.sendEmptyMessage(MSG_GOOGLE_PAY_SUCCESS);
            onConsumeSucceeded(purchase);
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_NOT_OWNED) {
            setTipsText(false, "order is completed or canceled");
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED || billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_TIMEOUT || billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE) {
            uiHandler.sendEmptyMessage(MSG_SERVICE_UNAVAILABLE);
        } else {
            AppUtils.logError("error");
        }
    }

    /**
     * Saving comes before reporting, so the receipt is stored before the request starts. If
     * verification fails or the app closes, recheckPurchase can still find it, and
     * verifyPurchaseOnServer removes it once the server accepts it.
     */
    public void onConsumeSucceeded(Purchase purchase) {
        AppUtils.logInfo("onConsumeResponse: succeed, send request to dataserver....");
        saveLocalPurchase(purchase);
        reportPurchase(purchase);
    }

    /**
     * Same handling as launchPurchaseFlow, but built from SkuDetails for older Play Store apps. It
     * uses only the first entry and does not recheck the login.
     */
    private void launchSkuFlow(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        uiHandler.sendEmptyMessage(MSG_HIDE_LOADING);
        AppUtils.logInfo("launchBillingFlow5 querySkuDetailsAsync : " + billingResult.getResponseCode());
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null && !skuDetailsList.isEmpty()) {
            String accountId = UserManager.Account.getUserId();
            String profileId = buildProfileId(accountId);
            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(skuDetailsList.get(0))
                    .setObfuscatedAccountId(accountId)
                    .setObfuscatedProfileId(profileId)
                    .build();
            // The loading shown here stays until onPurchasesUpdated hides it.
            uiHandler.sendEmptyMessage(MSG_SHOW_LOADING);
            BillingResult result = billingClient.launchBillingFlow(self, billingFlowParams);
            AppUtils.logInfo("launchBillingFlow>>" + result.getResponseCode());
        } else {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED) {
                AppUtils.logInfo("launchBillingFlow5: HANDLER_NEED_UPDATE_PLAY_STORE");
                uiHandler.sendEmptyMessage(MSG_UPDATE_PLAY_STORE);
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE || billingResult.getResponseCode() == BillingClient.BillingResponseCode.ERROR) {
                AppUtils.logInfo("launchBillingFlow5: HANDLER_SERVICE_UNAVAILABLE");
                uiHandler.sendEmptyMessage(MSG_SERVICE_UNAVAILABLE);
            } else if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.USER_CANCELED) {
                AppUtils.logInfo("launchBillingFlow5: HANDLER_NEED_UPDATE_PLAY_STORE");
                uiHandler.sendEmptyMessage(MSG_SERVICE_UNAVAILABLE);
            } else {
                AppUtils.logInfo("launchBillingFlow5: HANDLER_HIDE_TIPS");
                uiHandler.sendEmptyMessage(MSG_HIDE_TIPS);
            }
        }
    }

    /**
     * Each of the five select handlers stores its plan index and then refreshes the highlight and
     * the button price.
     */
    private void selectTrial(View view) {
        selectedPlan = PLAN_TRIAL_INDEX;
        updatePlanSelection(selectedPlan);
    }

    private void select30Day(View view) {
        selectedPlan = PLAN_30DAY_INDEX;
        updatePlanSelection(selectedPlan);
    }

    private void select90Day(View view) {
        selectedPlan = PLAN_90DAY_INDEX;
        updatePlanSelection(selectedPlan);
    }

    private void select180Day(View view) {
        selectedPlan = PLAN_180DAY_INDEX;
        updatePlanSelection(selectedPlan);
    }

    private void select360Day(View view) {
        selectedPlan = PLAN_360DAY_INDEX;
        updatePlanSelection(selectedPlan);
    }

    private void recheckPayment(View view) {
        recheckPurchase();
    }

    private void onFeedbackClick(View view) {
        if (UserManager.Account.isLoggedIn()) {
            openFeedback();
        } else {
            UpdateDialogs.showToast(self, self.getString(R.string.tips_please_login));
        }
    }

    /**
     * Resends the first stored receipt for the logged-in account, or shows a toast when none is
     * stored. This is how a receipt whose report failed gets verified later.
     */
    public final void recheckPurchase() {
        if (!UserManager.Account.isLoggedIn()) {
            UpdateDialogs.showToast(this, getString(R.string.tips_please_login));
            return;
        }
        Purchase entry = findUnfinishedPurchase();
        if (entry == null) {
            UpdateDialogs.showToast(this, getString(R.string.tips_payage_recheck_none_info));
        } else {
            reportPurchase(entry);
        }
    }

    /**
     * Reads the list saved under "1" plus the account id and returns the first entry that parses
     * as a Purchase. Entries that fail to parse are skipped, and any other error returns null.
     * Later entries are reached only once earlier ones have been removed by removeLocalPurchase.
     */
    public final Purchase findUnfinishedPurchase() {
        try {
            if (!UserManager.Account.isLoggedIn()) {
                return null;
            }
            String accountId = UserManager.Account.getUserId();
            // This is the same preferences file and key that saveLocalPurchase and
            // removeLocalPurchase use.
            SharedPreferences sharedPref = Welcome.activeInstance.getSharedPreferences("100000003GP", Context.MODE_PRIVATE);

            List<String> receipts = AppUtils.getSavedList(sharedPref, "1" + accountId);
            if (receipts == null) {
                return null;
            }
            for (var receipt : receipts) {
                try {
                    // The receipt JSON is parsed with an empty signature. A malformed entry throws
                    // here and is skipped.
                    Purchase purchase = new Purchase(receipt, "");
                    return purchase;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Called from the verification thread for server codes 0, 17 and 15. Unlike
     * findUnfinishedPurchase it does not catch errors, so a failure here goes to the catch in
     * verifyPurchaseOnServer. A missing list becomes empty, so an empty list is saved.
     */
    public final void removeLocalPurchase(Purchase entry) {
        if (!UserManager.Account.isLoggedIn()) {
            return;
        }
        String accountId = UserManager.Account.getUserId();
        SharedPreferences sharedPref = Welcome.activeInstance.getSharedPreferences("100000003GP", Context.MODE_PRIVATE);

        List<String> receipts = AppUtils.getSavedList(sharedPref, "1" + accountId);
        if (receipts == null) {
            receipts = new ArrayList<>();
        }
        // Every entry but the one with this purchase's token is kept. Entries that fail to parse
        // are dropped from the rewritten list.
        List<String> newList = new ArrayList<>();
        for (String each : receipts) {
            try {
                Purchase eachp = new Purchase(each, "");
                if (!entry.getPurchaseToken().equals(eachp.getPurchaseToken())) {
                    newList.add(each);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        AppUtils.saveList(sharedPref, "1" + accountId, newList);
    }

    /**
     * Highlights the row matching planIndex, resets the other four, and puts the plan's price and
     * the USD currency string into the pay button text. planIndex must be 1 to 5: planIndex 4
     * highlights the 180-day row and reads element 3.
     */
    public final void updatePlanSelection(int planIndex) {
        findViewById(R.id.ll_30daytrail_googlepay).setBackground(
                planIndex == PLAN_TRIAL_INDEX ? selectedBackground : normalBackground);
        findViewById(R.id.ll_30day_googlepay).setBackground(
                planIndex == PLAN_30DAY_INDEX ? selectedBackground : normalBackground);
        findViewById(R.id.ll_90day_googlepay).setBackground(
                planIndex == PLAN_90DAY_INDEX ? selectedBackground : normalBackground);
        findViewById(R.id.ll_180day_googlepay).setBackground(
                planIndex == PLAN_180DAY_INDEX ? selectedBackground : normalBackground);
        findViewById(R.id.ll_360day_googlepay).setBackground(
                planIndex == PLAN_360DAY_INDEX ? selectedBackground : normalBackground);
        ProductVO product = productList.get(planIndex - 1);
        String priceText = String.format(getString(R.string.tv_paypage_comfirm_pay), product.getPrice(), getString(R.string.pay_currency_usd));
        payButton.setText(priceText);
    }

    /**
     * setPackage limits delivery of this broadcast to receivers in this app. It is sent after
     * server code 0 or 17.
     */
    public final void sendPurchaseBroadcast() {
        Intent intent = new Intent();
        intent.setAction(Constants.code1016);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * Runs on the thread started by reportPurchase. It parses the response's code field and acts
     * on it: 0 stores the order fields, removes the receipt, broadcasts and shows success. 17
     * removes, broadcasts and shows already-done. 15 removes and shows a tip without a broadcast.
     * 4 and 14 keep the receipt and show a tip. Any other code is only logged.
     */
    private void verifyPurchaseOnServer(Purchase purchase, JsonBox payloadBox) {
        try {
            AppUtils.logInfo(String.format("purchase:(%s)", purchase.getOriginalJson()));
            var service = new FeedbackService();
            String response = service.verifyPurchase(payloadBox);
            JsonBox jsons = new JsonBox(response);
            if (!jsons.isEmpty()) {
                // A missing or non-numeric code throws NumberFormatException. The catch below
                // handles it, and the receipt stays stored for a recheck.
                int errcode = Integer.parseInt(jsons.getString(ConfigKeys.CODE));
                if (errcode == 0) {
                    JsonBox dataBox = new JsonBox(jsons.getString(ConfigKeys.DATA));
                    orderNumber = dataBox.getString(ConfigKeys.ORDER_NUMBER);
                    orderUid = dataBox.getString(ConfigKeys.ORDER_UID);
                    orderToken = dataBox.getString(ConfigKeys.ORDER_TOKEN);
                    removeLocalPurchase(purchase);
                    sendPurchaseBroadcast();
                    uiHandler.sendEmptyMessage(MSG_PAY_SUCCEED);
                } else {
                    if (17 == errcode) {
                        AppUtils.logInfo("" + Constants.getErrorMessage(errcode));
                        removeLocalPurchase(purchase);
                        sendPurchaseBroadcast();
                        uiHandler.sendEmptyMessage(MSG_PAY_ALREADY_DONE);
                    } else if (4 == errcode) {
                        AppUtils.logInfo("" + Constants.getErrorMessage(errcode));
                        uiHandler.sendEmptyMessage(MSG_ERROR_CODE_4);
                    } else if (14 == errcode) {
                        AppUtils.logInfo("" + Constants.getErrorMessage(errcode));
                        uiHandler.sendEmptyMessage(MSG_TIP_CODE_14);
                    } else if (15 == errcode) {
                        AppUtils.logInfo("" + Constants.getErrorMessage(errcode));
                        removeLocalPurchase(purchase);
                        uiHandler.sendEmptyMessage(MSG_TIP_CODE_15);
                    } else {
                        AppUtils.logInfo("" + Constants.getErrorMessage(errcode));
                    }
                }
            } else {
                // an empty response leaves the order pending
                return;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // The finally block hides the loading on every path, including the early return for an
            // empty response.
            uiHandler.sendEmptyMessage(MSG_HIDE_LOADING);
        }
        // Reached after a handled response or a caught exception, but not after the empty-response
        // return. In that case orderPending stays true.
        orderPending = false;
    }

    /**
     * Set to true by reportPurchase and cleared by verifyPurchaseOnServer. onBackPressed and
     * dispatchKeyEvent only show a toast while it is set; they do not stop the user from leaving.
     */
    public boolean orderPending = false;

    /**
     * Does nothing for a logged-out user. After a successful setup the client goes to
     * PurchaseHandler to query unconsumed purchases, and failed setups become tips. A disconnect
     * is not retried here; startGooglePay reconnects when the client is not ready.
     */
    public final void connectBillingClient() {
        if (!UserManager.Account.isLoggedIn()) {
            AppUtils.logInfo("none login");
            return;
        }
        uiHandler.sendEmptyMessage(MSG_SHOW_LOADING);
        billingClient.startConnection(new BillingClientStateListener() {

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                try {
                    uiHandler.sendEmptyMessage(MSG_HIDE_LOADING);
                    AppUtils.logInfo("onBillingSetupFinished : " + billingResult.getResponseCode());
                    int response = billingResult.getResponseCode();
                    if (response == BillingClient.BillingResponseCode.OK) {
                        PurchaseHandler purchaseHandler = new PurchaseHandler(billingClient);
                        purchaseHandler.queryUnconsumedPurchases();
                    } else if (response == BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED) {
                        uiHandler.sendEmptyMessage(MSG_UPDATE_PLAY_STORE);
                    } else {
                        uiHandler.sendEmptyMessage(MSG_SERVICE_UNAVAILABLE);
                    }
                } catch (Exception ex) {
                    AppUtils.logWarn(ex.getMessage());
                    ex.printStackTrace();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                AppUtils.logWarn("onBillingServiceDisconnected,sasas");
                uiHandler.sendEmptyMessage(MSG_HIDE_LOADING);
                uiHandler.sendEmptyMessage(MSG_SERVICE_UNAVAILABLE);
            }
        });
    }

    /**
     * The listener given here receives the purchase updates of this client, so every flow launched
     * through it ends in onPurchasesUpdated.
     */
    public final BillingClient buildBillingClient(PurchasesUpdatedListener listener) {
        return BillingClient.newBuilder(self)
                .setListener(listener)
                .enablePendingPurchases()
                .build();
    }

    public final PurchasesUpdatedListener createPurchasesUpdatedListener() {
        return (billingResult, purchases) -> onPurchasesUpdated(billingResult, purchases);
    }

    /**
     * Only delegates; purchase results arrive through the billing listener, not here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * showProductPrices must run before initViews and the select handlers, because they read
     * productList. The client must be built before connectBillingClient uses it.
     */
    @Override
    @SuppressLint("SourceLockedOrientationActivity")
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        setContentView(R.layout.activity_pay_googleplay);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        self = this;

        View backButton = findViewById(R.id.iv_merchandise_back_googlepay);
        backButton.setOnClickListener(PayGooglePlayActivity.this::onBackClick);

        showProductPrices();
        initViews();
        billingClient = buildBillingClient(createPurchasesUpdatedListener());
        connectBillingClient();
    }

    /**
     * Shows the loading and the request tip first. A ready client goes straight to
     * startBillingFlow; otherwise it reconnects and starts the flow only after a successful setup.
     * That path hides the loading and shows it again, so it stays visible through the query.
     */
    public void startGooglePay() {
        uiHandler.sendEmptyMessage(MSG_SHOW_LOADING);
        uiHandler.sendEmptyMessage(MSG_GOOGLE_PAY_REQUEST);
        if (!billingClient.isReady()) {
            AppUtils.logWarn("startGooglePay,isready false");
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    try {
                        uiHandler.sendEmptyMessage(MSG_HIDE_LOADING);
                        int response = billingResult.getResponseCode();
                        if (response == BillingClient.BillingResponseCode.OK) {
                            uiHandler.sendEmptyMessage(MSG_SHOW_LOADING);
                            startBillingFlow();
                        } else if (response == BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED) {
                            uiHandler.sendEmptyMessage(MSG_UPDATE_PLAY_STORE);
                        } else if (response == BillingClient.BillingResponseCode.USER_CANCELED) {
                            AppUtils.logInfo("launchBillingFlow5: HANDLER_HIDE_TIPS");
                            uiHandler.sendEmptyMessage(MSG_HIDE_TIPS);
                        } else {
                            uiHandler.sendEmptyMessage(MSG_SERVICE_UNAVAILABLE);
                        }
                    } catch (Exception ex) {
                        AppUtils.logWarn(ex.getMessage());
                        ex.printStackTrace();
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    // A disconnect during this retry asks for a Play Store update, not service
                    // unavailable as in connectBillingClient.
                    AppUtils.logWarn("startGooglePay onBillingServiceDisconnected");
                    uiHandler.sendEmptyMessage(MSG_UPDATE_PLAY_STORE);
                    uiHandler.sendEmptyMessage(MSG_HIDE_LOADING);
                }
            });
        } else {
            AppUtils.logWarn("startGooglePay,isready true");
            startBillingFlow();
        }

    }

    /**
     * Loads the product list from AppConfig and fills the five price rows only when it holds
     * exactly five items. Each price gets a "$" suffix. The off-sale label is set when onsale is
     * not exactly "y": a null onsale gives false from "y".equals(null), so the label shows.
     */
    public final void showProductPrices() {
        productList = AppConfig.baseConfig.getProductListG();
        if (productList != null && productList.size() == 5) {
            TextView tv7dayShortName = findViewById(R.id.tv_payage_7_shortname_googlepay);
            TextView tv7dayPrices = findViewById(R.id.tv_7final_price_googlepay);
            TextView tvOffsale7 = findViewById(R.id.tv_payage_7_off);

            TextView tv30dayShortName = findViewById(R.id.tv_payage_30_shortname_googlepay);
            TextView tv30dayPrices = findViewById(R.id.tv_30final_price_googlepay);
            TextView tvOffsale30 = findViewById(R.id.tv_payage_30_off);

            TextView tv90dayShortName = findViewById(R.id.tv_payage_90_shortname_googlepay);
            TextView tv90dayPrices = findViewById(R.id.tv_90final_price_googlepay);
            TextView tvOffsale90 = findViewById(R.id.tv_payage_90_off);

            TextView tv180dayShortName = findViewById(R.id.tv_payage_180_shortname_googlepay);
            TextView tv180dayPrices = findViewById(R.id.tv_180final_price_googlepay);
            TextView tvOffsale180 = findViewById(R.id.tv_payage_180_off);

            TextView tv360dayShortName = findViewById(R.id.tv_payage_360_shortname_googlepay);
            TextView tv360dayPrices = findViewById(R.id.tv_360final_price_googlepay);
            TextView tvOffsale360 = findViewById(R.id.tv_payage_360_off);

            // Chinese locales show getName_() and other locales show getName(). Price and sale
            // handling is the same in both branches.
            if (BaseInfoLocal.isChineseLocale()) {
                tv7dayShortName.setText(productList.get(0).getName_());
                tv7dayPrices.setText(productList.get(0).getPrice() + "$");
                if (!"y".equals(productList.get(0).getOnsale()))
                    tvOffsale7.setText(getString(R.string.tv_paypage_offsale));

                tv30dayShortName.setText(productList.get(1).getName_());
                tv30dayPrices.setText(productList.get(1).getPrice() + "$");
                if (!"y".equals(productList.get(1).getOnsale()))
                    tvOffsale30.setText(getString(R.string.tv_paypage_offsale));

                tv90dayShortName.setText(productList.get(2).getName_());
                tv90dayPrices.setText(productList.get(2).getPrice() + "$");
                if (!"y".equals(productList.get(2).getOnsale()))
                    tvOffsale90.setText(getString(R.string.tv_paypage_offsale));

                tv180dayShortName.setText(productList.get(3).getName_());
                tv180dayPrices.setText(productList.get(3).getPrice() + "$");
                if (!"y".equals(productList.get(3).getOnsale()))
                    tvOffsale180.setText(getString(R.string.tv_paypage_offsale));

                tv360dayShortName.setText(productList.get(4).getName_());
                tv360dayPrices.setText(productList.get(4).getPrice() + "$");
                if (!"y".equals(productList.get(4).getOnsale()))
                    tvOffsale360.setText(getString(R.string.tv_paypage_offsale));
            } else {
                tv7dayShortName.setText(productList.get(0).getName());
                tv7dayPrices.setText(productList.get(0).getPrice() + "$");
                if (!"y".equals(productList.get(0).getOnsale()))
                    tvOffsale7.setText(getString(R.string.tv_paypage_offsale));

                tv30dayShortName.setText(productList.get(1).getName());
                tv30dayPrices.setText(productList.get(1).getPrice() + "$");
                if (!"y".equals(productList.get(1).getOnsale()))
                    tvOffsale30.setText(getString(R.string.tv_paypage_offsale));

                tv90dayShortName.setText(productList.get(2).getName());
                tv90dayPrices.setText(productList.get(2).getPrice() + "$");
                if (!"y".equals(productList.get(2).getOnsale()))
                    tvOffsale90.setText(getString(R.string.tv_paypage_offsale));

                tv180dayShortName.setText(productList.get(3).getName());
                tv180dayPrices.setText(productList.get(3).getPrice() + "$");
                if (!"y".equals(productList.get(3).getOnsale()))
                    tvOffsale180.setText(getString(R.string.tv_paypage_offsale));

                tv360dayShortName.setText(productList.get(4).getName());
                tv360dayPrices.setText(productList.get(4).getPrice() + "$");
                if (!"y".equals(productList.get(4).getOnsale()))
                    tvOffsale360.setText(getString(R.string.tv_paypage_offsale));
            }
        }

    }

    /**
     * Resets the selection to the trial plan and wires the pay, plan, recheck and feedback clicks.
     * The pay button keeps its layout text until a plan row is clicked, because only
     * updatePlanSelection sets the price text.
     */
    @SuppressLint("UseCompatLoadingForDrawables")
    public final void initViews() {
        selectedPlan = PLAN_TRIAL_INDEX;
        payButton = this.findViewById(R.id.btn_payage_pay_googlepay);
        payButton.setOnClickListener(PayGooglePlayActivity.this::onBuyPressed);

        normalBackground = getDrawable(R.drawable.style_merchandise_normal);
        selectedBackground = getDrawable(R.drawable.style_merchandise_selected);
        findViewById(R.id.ll_30daytrail_googlepay).setOnClickListener(PayGooglePlayActivity.this::selectTrial);
        findViewById(R.id.ll_30day_googlepay).setOnClickListener(PayGooglePlayActivity.this::select30Day);
        findViewById(R.id.ll_90day_googlepay).setOnClickListener(PayGooglePlayActivity.this::select90Day);
        findViewById(R.id.ll_180day_googlepay).setOnClickListener(PayGooglePlayActivity.this::select180Day);
        findViewById(R.id.ll_360day_googlepay).setOnClickListener(PayGooglePlayActivity.this::select360Day);
        findViewById(R.id.tv_payage_recheck_payment_googlepay).setOnClickListener(PayGooglePlayActivity.this::recheckPayment);
        findViewById(R.id.tv_payage_feedback_googlepay).setOnClickListener(PayGooglePlayActivity.this::onFeedbackClick);

        tipsText = this.findViewById(R.id.tv_payage_tips_googlepay);
    }

    /**
     * alert picks the alert color and otherwise the info color. The Boolean is unboxed, so it must
     * not be null. It must run on the UI thread, as it changes the view directly.
     */
    public final void setTipsText(Boolean alert, String codetext) {
        tipsText.setTextColor(getColor(alert.booleanValue() ? R.color.tv_tips_alert : R.color.tv_tips_info));
        tipsText.setText("");
        tipsText.setText(codetext);
    }

    /**
     * For the back key, shows the pending toast and, on a long press, ends the process with
     * System.exit(0) and consumes the event. Any other back event passes to super.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (orderPending) {
                UpdateDialogs.showToast(this, getString(R.string.tips_operate_later));
            }
            if (event.isLongPress()) {
                System.exit(0);
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    public final void clearTips() {
        tipsText.setText("");
    }

    /**
     * The pending toast does not block: the screen closes whether or not verification has
     * finished.
     */
    @Override
    public void onBackPressed() {
        if (orderPending) {
            UpdateDialogs.showToast(this, getString(R.string.tips_operate_later));
        }
        finish();
    }

    /**
     * Time in epoch milliseconds of the last click that started a purchase. Starting at 0 lets the
     * first click through.
     */
    public long lastClickTime = 0;

    /**
     * Checks run in this order: login, a selected plan, product on sale, level match, then a
     * three-second throttle. lastClickTime changes only when a purchase actually starts, so
     * rejected clicks do not reset the throttle.
     */
    public void onBuyPressed(View view) {
        if (!UserManager.Account.isLoggedIn()) {
            UpdateDialogs.showToast(this, getString(R.string.tips_please_login));
            return;
        }

        if (selectedPlan == 0) {
            UpdateDialogs.showToast(this, getString(R.string.tips_please_select_plan));
            return;
        }
        ProductVO productVO = productList.get(selectedPlan - 1);
        if (!"y".equals(productVO.getOnsale())) {
            UpdateDialogs.showToast(this, getString(R.string.tips_off_sale));
            return;
        }
        // A purchase is allowed when the user's level is "1" or "5", or equals the product's
        // level. For example, user level "2" with product level "3" is refused. getLevel() on the
        // product is only reached for other user levels and must not be null then.
        if (!"1".equals(UserManager.Account.getLevel()) && !"5".equals(UserManager.Account.getLevel()) && !productVO.getLevel().equals(UserManager.Account.getLevel())) {
            UpdateDialogs.showToast(this, getString(R.string.tips_cant_buy_level_conflict));
            return;
        }
        long nowTime = System.currentTimeMillis();
        // Example: the last start was at 8000 ms and a click comes at 10000 ms. The 2000 ms gap is
        // under 3000, so the click is refused.
        if ((nowTime - lastClickTime) < 3 * 1000) {
            UpdateDialogs.showToast(self, self.getString(R.string.tips_do_not_operate_frequently));
            return;
        }
        lastClickTime = nowTime;
        startGooglePay();
    }

    /**
     * Handles the product-details query result. When OK it expects a non-null list and launches
     * the flow for the first entry only. The login is checked again because the user may have
     * changed during the async query. An OK result with an empty list only logs, and the loading
     * is already hidden.
     */
    private void launchPurchaseFlow(BillingResult billingResult, List<ProductDetails> productDetailsList) {
        uiHandler.sendEmptyMessage(MSG_HIDE_LOADING);
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            if (productDetailsList.isEmpty()) {
                AppUtils.logWarn("productDetailsList is null");
            } else {
                AppUtils.logInfo("productDetailsList is not null");

                if (UserManager.Account.isLoggedIn()) {
                    // The account id and profile id set here come back on the purchase as its
                    // AccountIdentifiers, and reportPurchase reads them from there.
                    String accountId = UserManager.Account.getUserId();
                    String profileId = buildProfileId(accountId);
                    List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                            Collections.singletonList(
                                    BillingFlowParams.ProductDetailsParams.newBuilder()
                                            .setProductDetails(productDetailsList.get(0))
                                            .build()
                            );
                    BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                            .setProductDetailsParamsList(productDetailsParamsList)
                            .setObfuscatedAccountId(accountId)
                            .setObfuscatedProfileId(profileId)
                            .build();
                    uiHandler.sendEmptyMessage(MSG_SHOW_LOADING);
                    BillingResult result = billingClient.launchBillingFlow(self, billingFlowParams);
                    AppUtils.logInfo("launchBillingFlow:" + result.getResponseCode());
                } else {
                    uiHandler.sendEmptyMessage(MSG_LOGIN_REQUIRED);
                }
            }
        } else {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED) {
                AppUtils.logInfo("launchBillingFlow5: HANDLER_NEED_UPDATE_PLAY_STORE");
                uiHandler.sendEmptyMessage(MSG_UPDATE_PLAY_STORE);
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE || billingResult.getResponseCode() == BillingClient.BillingResponseCode.ERROR) {
                AppUtils.logInfo("launchBillingFlow5: HANDLER_SERVICE_UNAVAILABLE");
                uiHandler.sendEmptyMessage(MSG_SERVICE_UNAVAILABLE);
            } else if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.USER_CANCELED) {
                AppUtils.logInfo("launchBillingFlow5: HANDLER_NEED_UPDATE_PLAY_STORE");
                uiHandler.sendEmptyMessage(MSG_SERVICE_UNAVAILABLE);
            } else {
                AppUtils.logInfo("launchBillingFlow5: HANDLER_HIDE_TIPS");
                uiHandler.sendEmptyMessage(MSG_HIDE_TIPS);
            }
        }
    }

    /**
     * This builds the verification request on the calling thread and sends it from a new thread.
     * Only the first entry of purchase.getProducts() is sent as the product id.
     */
    public final void reportPurchase(Purchase purchase) {
        try {
            JsonBox requestBox = new JsonBox();

            // The loading shown here and orderPending set here are undone by
            // verifyPurchaseOnServer on the worker thread.
            uiHandler.sendEmptyMessage(MSG_SHOW_LOADING);
            orderPending = true;

            // getAccountIdentifiers() can return null when a purchase has no identifiers. The
            // exception is then caught below, and no thread is started.
            String profileId = purchase.getAccountIdentifiers().getObfuscatedProfileId();
            List<String> productIds = purchase.getProducts();
            String purchaseToken = purchase.getPurchaseToken();
            String accountId = purchase.getAccountIdentifiers().getObfuscatedAccountId();
            String packageName = purchase.getPackageName();
            // Values are sent as strings: the purchase time in epoch milliseconds, the flags as
            // "true" or "false", and the state as the library's int constant.
            String purchaseTime = "" + purchase.getPurchaseTime();
            String autoRenewing = "" + purchase.isAutoRenewing();
            String acknowledged = "" + purchase.isAcknowledged();
            String orderState = "" + purchase.getPurchaseState();

            requestBox.put(ConfigKeys.ORDER_NUMBER, profileId);
            requestBox.put(ConfigKeys.PRODUCT_ID, productIds.get(0));
            requestBox.put(ConfigKeys.PURCHASE_TOKEN, purchaseToken);
            requestBox.put(ConfigKeys.ACCOUNT_ID, accountId);
            requestBox.put(ConfigKeys.PACKAGE_NAME, packageName);
            requestBox.put(ConfigKeys.PURCHASE_TIME, purchaseTime);
            requestBox.put(ConfigKeys.AUTO_RENEWING, autoRenewing);
            requestBox.put(ConfigKeys.ACKNOWLEDGED, acknowledged);
            requestBox.put(ConfigKeys.ORDER_STATE, orderState);
            // verifyPurchase returns its response synchronously, so the call runs on a new thread
            // to keep it off the main thread.
            new Thread(new Runnable() {
                public void run() {
                    verifyPurchaseOnServer(purchase, requestBox);
                }
            }).start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads the per-account list, keeps the entries of the same account id, adds this purchase
     * and saves the new list. Any error is caught and printed.
     */
    public final void saveLocalPurchase(Purchase purchase) {
        try {
            String accountId = UserManager.Account.getUserId();
            SharedPreferences sharedPref = Welcome.activeInstance.getSharedPreferences("100000003GP", Context.MODE_PRIVATE);

            List<String> receipts = AppUtils.getSavedList(sharedPref, "1" + accountId);
            if (receipts == null) {
                receipts = new ArrayList<>();
            }
            List<String> newList = new ArrayList<>();
            for (String each : receipts) {
                try {
                    Purchase eachp = new Purchase(each, "");
                    // An old entry is kept only when both purchases carry account ids and they
                    // match. For example, a purchase for account A with stored entries for A and B
                    // keeps the A entry and drops B. If this purchase has no account id, every old
                    // entry is dropped.
                    if (purchase.getAccountIdentifiers() != null && purchase.getAccountIdentifiers().getObfuscatedAccountId() != null && eachp.getAccountIdentifiers() != null && purchase.getAccountIdentifiers().getObfuscatedAccountId().equals(eachp.getAccountIdentifiers().getObfuscatedAccountId())) {
                        newList.add(each);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            // The new receipt is added as its original JSON, which findUnfinishedPurchase and
            // removeLocalPurchase parse back with an empty signature.
            newList.add(purchase.getOriginalJson());
            if (!newList.isEmpty()) {
                AppUtils.saveList(sharedPref, "1" + accountId, newList);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
