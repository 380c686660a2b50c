/*
 * Shows a five-plan purchase page, lets a logged-in user pick a plan, checks that the purchase is
 * allowed, then creates an order on a background thread. On success it opens the QR payment page
 * and starts approval polling. The worker thread never touches views: it writes its results into
 * fields and UserManager, then posts message codes to messageHandler on the main looper. That
 * handler shows errors, hides the progress bar, asks about an existing order and opens the QR
 * page. isBuying is shared between the worker and exitPage, so the page can't be left while a
 * request runs.
 */
package com.meldarel.touch.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import app.monitor.AppConfig;
import app.monitor.ApprovalPoller;
import app.monitor.ConfigManager;
import app.monitor.FeedbackService;
import app.net.util.AppUtils;
import app.net.util.ConfigKeys;
import app.net.util.JsonBox;
import app.net.util.UserManager;
import app.item.UpdateDialogs;

import com.meldarel.touch.base.BaseInfoLocal;
import com.meldarel.touch.base.Constants;
import com.meldarel.touch.pojo.ProductVO;
import com.meldarel.yoyovpn.R;

import java.util.List;

public class PayZfbActivity extends AppCompatActivity {
    /**
     * Set to this in onCreate; the handler and anonymous listeners use it as the context for
     * toasts.
     */
    public PayZfbActivity hostActivity;

    /**
     * Swapped onto the five plan rows by updatePlanSelection, so only the chosen row shows the
     * selected style.
     */
    public Drawable selectedBackground;
    public Drawable normalBackground;
    /**
     * Loaded from AppConfig in populateProductList; a plan value n reads the product at index n -
     * 1.
     */
    public List<ProductVO> productList;
    /**
     * Codes for messageHandler, so work started on the worker thread ends up on the main thread.
     */
    public final int msgClearTips = 0x75;
    public final int msgHideProgress = 0x76;
    public final int msgOpenQr = 0x77;
    public final int msgShowResultError = 0x78;
    public final int msgCheckExisting = 0x79;
    public final int msgShowRequesting = 0x7A;

    public Button btnConfirm;

    /**
     * Plan values 1 to 5 map to rows ll_01 to ll_05 and to list indices 0 to 4.
     */
    public final int planOne = 1;
    public final int planTwo = 2;
    public final int planThree = 3;
    public final int planFour = 4;
    public final int planFive = 5;
    /**
     * 0 means no plan is chosen, and onBuyPressed refuses to go on.
     */
    public int selectedPlan = 0;

    public TextView tvTips = null;
    public ProgressBar progressBar;

    /**
     * Time of the last accepted buy tap, used for the three-second throttle in onBuyPressed.
     */
    public long lastClickTimestamp = 0l;
    /**
     * Written by the worker thread just before it posts msgShowResultError; the handler turns it
     * into a message via Constants.getErrorMessageByKey.
     */
    public String payResultCode = null;
    public ProductVO selectedProduct = null;
    /**
     * True from an accepted buy tap until the worker's finally block.
     */
    public boolean isBuying = false;
    /**
     * The result callback is empty, so nothing happens when the QR page returns.
     */
    public ActivityResultLauncher<Intent> launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (ActivityResult result) -> {
    });

    @SuppressLint("HandlerLeak")
    public final Handler messageHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case msgClearTips:
                    clearTips();
                    break;
                case msgHideProgress:
                    // hideProgress returns the reference to keep, and it is stored back for the
                    // next showProgress.
                    progressBar = UpdateDialogs.hideProgress(PayZfbActivity.this, progressBar);
                    break;
                case msgOpenQr:
                    openQrPage();
                    break;
                case msgShowResultError:
                    UpdateDialogs.showToast(hostActivity, Constants.getErrorMessageByKey(payResultCode));
                    break;
                case msgCheckExisting:
                    checkExistingOrder();
                    break;
                case msgShowRequesting:
                    UpdateDialogs.showToast(hostActivity, getString(R.string.tips_requesting_info));
                    break;
                default:
                    AppUtils.logError("unknown msg!");
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_zfb);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        hostActivity = this;

        // The back arrow and the system back key both go through exitPage, so both are blocked
        // during a request.
        findViewById(R.id.iv_zfb_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitPage();
            }
        });

        populateProductList();
        initViews();
    }

    @Override
    public void onBackPressed() {
        exitPage();
    }

    /**
     * Linear search over productList that returns the first product whose sku equals the argument,
     * or null when none does.
     */
    public final ProductVO findProductBySku(String sku) {
        for (ProductVO product : productList) {
            if (sku.equals(product.getSku())) {
                return product;
            }
        }
        return null;
    }

    public final void openFeedback() {
        Intent intentObj = new Intent();
        intentObj.setClass(this, FeedbackSubmitActivity.class);
        startActivity(intentObj);
    }

    /**
     * The QR page is launched first, then polling starts for UserManager.orderNo, which the last
     * successful order reply set.
     */
    public final void openQrPage() {
        Intent intentObj = new Intent();
        intentObj.setClass(this, PayZfbQrActivity.class);
        launcher.launch(intentObj);
        startApprovalPolling();
    }

    // While an order request is running the page may not be left
    public final void exitPage() {
        if (isBuying) {
            messageHandler.sendEmptyMessage(msgShowRequesting);
        } else {
            finish();
        }
    }

    public final void clearTips() {
        tvTips.setText("");
        tvTips.setVisibility(View.INVISIBLE);
    }

    /**
     * The caller has already stored planValue in selectedPlan; this method resets it to 0 when the
     * list has no product for that plan. Example: with 5 products and planValue 3, row ll_03 is
     * highlighted, product index 2 becomes selectedProduct, and the button shows its price.
     */
    public final void updatePlanSelection(int planValue) {
        // A plan with no product in the config stays unchosen.
        if (productList == null || productList.size() < planValue) {
            selectedPlan = 0;
            return;
        }
        findViewById(R.id.ll_01).setBackground(planValue == planOne ? selectedBackground : normalBackground);
        findViewById(R.id.ll_02).setBackground(planValue == planTwo ? selectedBackground : normalBackground);
        findViewById(R.id.ll_03).setBackground(planValue == planThree ? selectedBackground : normalBackground);
        findViewById(R.id.ll_04).setBackground(planValue == planFour ? selectedBackground : normalBackground);
        findViewById(R.id.ll_05).setBackground(planValue == planFive ? selectedBackground : normalBackground);

        selectedProduct = productList.get(planValue - 1);
        // The format string receives the product price and the currency label, in that order.
        String confirmText = String.format(getString(R.string.tv_paypage_comfirm_pay), selectedProduct.getPrice(), getString(R.string.pay_currency_cny));
        btnConfirm.setText(confirmText);
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    public final void initViews() {
        selectedPlan = 0;
        btnConfirm = findViewById(R.id.btn_zfb_comfirm);
        // The confirm button starts the checks and the order request in onBuyPressed.
        btnConfirm.setOnClickListener(this::onBuyPressed);
        normalBackground = getDrawable(R.drawable.style_merchandise_normal);
        selectedBackground = getDrawable(R.drawable.style_merchandise_selected);

        // Each row sets selectedPlan before calling updatePlanSelection, which may set it back to
        // 0.
        findViewById(R.id.ll_01).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedPlan = planOne;
                updatePlanSelection(planOne);
            }
        });

        findViewById(R.id.ll_02).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedPlan = planTwo;
                updatePlanSelection(planTwo);
            }
        });

        findViewById(R.id.ll_03).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedPlan = planThree;
                updatePlanSelection(planThree);
            }
        });

        findViewById(R.id.ll_04).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedPlan = planFour;
                updatePlanSelection(planFour);
            }
        });

        findViewById(R.id.ll_05).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedPlan = planFive;
                updatePlanSelection(planFive);
            }
        });

        findViewById(R.id.tv_zfb_feedback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Feedback needs a logged-in account; otherwise only a login toast is shown.
                if (UserManager.account.isLoggedIn()) {
                    openFeedback();
                } else {
                    UpdateDialogs.showToast(hostActivity, hostActivity.getString(R.string.tips_please_login));
                }
            }
        });

        tvTips = findViewById(R.id.tv_zfb_tips);
    }

    /**
     * Checks run in this order: login, plan chosen, product on sale, not the configured test
     * account, level match, tap throttle. Only after all of them pass does it show progress and
     * start the order thread.
     */
    public void onBuyPressed(View view) {
        if (!UserManager.account.isLoggedIn()) {
            UpdateDialogs.showToast(this, getString(R.string.tips_please_login));
            return;
        }

        if (selectedPlan == 0) {
            UpdateDialogs.showToast(this, getString(R.string.tips_please_select_plan));
            return;
        }

        // A nonzero selectedPlan survived updatePlanSelection, so this index falls within
        // productList.
        selectedProduct = productList.get(selectedPlan - 1);
        if (!"y".equals(selectedProduct.getOnsale())) {
            UpdateDialogs.showToast(this, getString(R.string.tips_off_sale));
            return;
        }

        // The configured test account email is compared with the user's email, ignoring case.
        if((ConfigManager.getServerConfigValue("testAccountMail")).equalsIgnoreCase(UserManager.account.getEmail())){
            UpdateDialogs.showToast(this, "the test account does not support it");
            return;
        }

        // Levels "1" and "5" may buy any product; other users need the product level to equal
        // their own. Example: a user at "2" buying a "3" product is refused.
        if (!"1".equals(UserManager.account.getLevel()) && !"5".equals(UserManager.account.getLevel()) && !selectedProduct.getLevel().equals(UserManager.account.getLevel())) {
            UpdateDialogs.showToast(this, getString(R.string.tips_cant_buy_level_conflict));
            return;
        }

        // Example: accepted taps at 10000 ms, then a tap at 11500 is refused (1500 < 3000). A tap
        // at 13000 is accepted, because 3000 is not less than 3000.
        long nowTime = System.currentTimeMillis();
        if ((nowTime - lastClickTimestamp) < 3000) {
            UpdateDialogs.showToast(hostActivity, hostActivity.getString(R.string.tips_do_not_operate_frequently));
            return;
        } else {
            lastClickTimestamp = nowTime;
        }

        // Progress and isBuying are set before the thread starts, so exitPage already blocks while
        // the request is being set up.
        progressBar = UpdateDialogs.showProgress(hostActivity, progressBar);
        isBuying = true;

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Paying needs at least the app version named in the config
                    long minimumVersionCode = Long.parseLong(ConfigManager.getConfigValue("pay_versioncode"));
                    long currentVersionCode = BaseInfoLocal.getVersionCode();
                    // A config value that is not a number throws in parseLong and ends in the
                    // catch block with code "4".
                    if (currentVersionCode < minimumVersionCode) {
                        payResultCode = "42";
                        messageHandler.sendEmptyMessage(msgShowResultError);
                        return;
                    }

                    // The order number comes from generateOrderNo, so each tap sends a new one.
                    JsonBox orderRequest = new JsonBox();
                    orderRequest.put(ConfigKeys.USER_ID, UserManager.account.getUserId());
                    orderRequest.put(ConfigKeys.PRODUCT_SKU, selectedProduct.getSku());
                    orderRequest.put(ConfigKeys.ORDER_NO, generateOrderNo());
                    orderRequest.put(ConfigKeys.PRICE, selectedProduct.getPrice());
                    orderRequest.put(ConfigKeys.DEVICE_ID, AppUtils.getDeviceId());

                    // The network call runs on this worker thread; any exception it throws gives
                    // code "4".
                    FeedbackService service = new FeedbackService();
                    String resultRaw = service.createOrder(orderRequest);
                    JsonBox resultObject = new JsonBox(resultRaw);

                    // An empty reply shows the error for "18" and returns. After that, only the
                    // finally block's progress hiding runs.
                    if (resultObject.isEmpty()) {
                        payResultCode = "18";
                        messageHandler.sendEmptyMessage(msgShowResultError);
                        return;
                    }

                    // Any result other than "0" goes to the handler as is and is shown through
                    // Constants.getErrorMessageByKey.
                    payResultCode = resultObject.getString(ConfigKeys.RESULT);
                    // "0" is success. The reply's data fields go into UserManager, where
                    // startApprovalPolling later reads the order number.
                    if ("0".equals(payResultCode)) {
                        JsonBox dataBox = new JsonBox(resultObject.getString(ConfigKeys.DATA));
                        UserManager.orderStatus = dataBox.getString(ConfigKeys.ORDER_STATUS);
                        UserManager.orderDetail = dataBox.getString(ConfigKeys.ORDER_DETAIL);
                        UserManager.deviceId = dataBox.getString(ConfigKeys.DEVICE_ID);
                        UserManager.productSku = dataBox.getString(ConfigKeys.PRODUCT_SKU);
                        UserManager.orderNo = dataBox.getString(ConfigKeys.ORDER_NO);
                        UserManager.productPrice = dataBox.getString(ConfigKeys.PRICE);
                        // A new order starts its five minutes now; an existing one keeps the time
                        // stored when it was made.
                        if (!"exist".equalsIgnoreCase(UserManager.orderStatus)) {
                            AppUtils.putLong(AppUtils.appPreferences(), UserManager.orderTimeKey, System.currentTimeMillis());
                        }

                        // The product is looked up again by the sku in the reply, not the tapped
                        // plan; when it isn't found, the display name is "-".
                        selectedProduct = findProductBySku(UserManager.productSku);
                        // Chinese locale uses getName_, other locales getName, matching the labels
                        // in populateProductList.
                        UserManager.productDisplayName = selectedProduct == null ? "-" : (BaseInfoLocal.isChineseLocale() ? selectedProduct.getName_() : selectedProduct.getName());
                        // The existing-order check shows a dialog, so it is handed to the main
                        // thread.
                        messageHandler.sendEmptyMessage(msgCheckExisting);
                    } else {
                        messageHandler.sendEmptyMessage(msgShowResultError);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    payResultCode = "4";
                    messageHandler.sendEmptyMessage(msgShowResultError);
                } finally {
                    // The finally block also runs after the early returns above, so every path
                    // hides progress and clears isBuying. The error message is queued before the
                    // hide message.
                    messageHandler.sendEmptyMessage(msgHideProgress);
                    isBuying = false;
                }
            }
        }).start();
    }

    /**
     * Example: user id "123" at 5000 ms gives "A1235000".
     */
    public final String generateOrderNo() {
        return "A" + UserManager.account.getUserId() + System.currentTimeMillis();
    }

    /**
     * An existing order gets a dialog that only its button can close; that button, like the direct
     * path, posts msgOpenQr.
     */
    public final void checkExistingOrder() {
        if ("exist".equalsIgnoreCase(UserManager.orderStatus)) {
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setMessage(getString(R.string.dlg_zfb_exist_order));
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.dlg_zfb_exist_go_to_procceed), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    messageHandler.sendEmptyMessage(msgOpenQr);
                }
            });
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.setCancelable(false);
            alertDialog.show();
        } else {
            messageHandler.sendEmptyMessage(msgOpenQr);
        }
    }

    /**
     * The application context is passed to the poller, and the order number is the one stored by
     * the last successful reply.
     */
    public final void startApprovalPolling() {
        ApprovalPoller poller = new ApprovalPoller(getApplicationContext());
        poller.pollApproval(UserManager.orderNo);
    }

    /**
     * Labels are filled only when exactly five products exist. Otherwise productList keeps
     * whatever was loaded, and updatePlanSelection refuses any plan beyond its size. With 3
     * products, for example, the labels stay unset and plans 4 and 5 can't be chosen.
     */
    public final void populateProductList() {
        productList = AppConfig.baseConfig.getProductListA();
        if (productList == null || productList.size() != 5) {
            return;
        }

        TextView planOneTitle = findViewById(R.id.tv_cny_01_shortname);
        TextView planOnePrice = findViewById(R.id.tv_cny_01_price);
        TextView planOneOff = findViewById(R.id.tv_cny_01_off);

        TextView planTwoTitle = findViewById(R.id.tv_cny_02_shortname);
        TextView planTwoPrice = findViewById(R.id.tv_cny_02_price);
        TextView planTwoOff = findViewById(R.id.tv_cny_02_off);

        TextView planThreeTitle = findViewById(R.id.tv_cny_03_90_shortname);
        TextView planThreePrice = findViewById(R.id.tv_cny_03_price);
        TextView planThreeOff = findViewById(R.id.tv_cny_03_off);

        TextView planFourTitle = findViewById(R.id.tv_cny_04_180_shortname);
        TextView planFourPrice = findViewById(R.id.tv_cny_04_price);
        TextView planFourOff = findViewById(R.id.tv_cny_04_off);

        TextView planFiveTitle = findViewById(R.id.tv_cny_05_360_shortname);
        TextView planFivePrice = findViewById(R.id.tv_cny_05_price);
        TextView planFiveOff = findViewById(R.id.tv_cny_05_off);

        String currencyText = getString(R.string.pay_currency_cny);
        // Both branches show the price with the currency appended and set the off-sale label only
        // when onsale is not "y"; they differ only in the name getter.
        if (BaseInfoLocal.isChineseLocale()) {
            planOneTitle.setText(productList.get(0).getName_());
            planOnePrice.setText(productList.get(0).getPrice() + currencyText);
            if (!"y".equals(productList.get(0).getOnsale())) {
                planOneOff.setText(getString(R.string.tv_paypage_offsale));
            }

            planTwoTitle.setText(productList.get(1).getName_());
            planTwoPrice.setText(productList.get(1).getPrice() + currencyText);
            if (!"y".equals(productList.get(1).getOnsale())) {
                planTwoOff.setText(getString(R.string.tv_paypage_offsale));
            }

            planThreeTitle.setText(productList.get(2).getName_());
            planThreePrice.setText(productList.get(2).getPrice() + currencyText);
            if (!"y".equals(productList.get(2).getOnsale())) {
                planThreeOff.setText(getString(R.string.tv_paypage_offsale));
            }

            planFourTitle.setText(productList.get(3).getName_());
            planFourPrice.setText(productList.get(3).getPrice() + currencyText);
            if (!"y".equals(productList.get(3).getOnsale())) {
                planFourOff.setText(getString(R.string.tv_paypage_offsale));
            }

            planFiveTitle.setText(productList.get(4).getName_());
            planFivePrice.setText(productList.get(4).getPrice() + currencyText);
            if (!"y".equals(productList.get(4).getOnsale())) {
                planFiveOff.setText(getString(R.string.tv_paypage_offsale));
            }
        } else {
            planOneTitle.setText(productList.get(0).getName());
            planOnePrice.setText(productList.get(0).getPrice() + currencyText);
            if (!"y".equals(productList.get(0).getOnsale())) {
                planOneOff.setText(getString(R.string.tv_paypage_offsale));
            }

            planTwoTitle.setText(productList.get(1).getName());
            planTwoPrice.setText(productList.get(1).getPrice() + currencyText);
            if (!"y".equals(productList.get(1).getOnsale())) {
                planTwoOff.setText(getString(R.string.tv_paypage_offsale));
            }

            planThreeTitle.setText(productList.get(2).getName());
            planThreePrice.setText(productList.get(2).getPrice() + currencyText);
            if (!"y".equals(productList.get(2).getOnsale())) {
                planThreeOff.setText(getString(R.string.tv_paypage_offsale));
            }

            planFourTitle.setText(productList.get(3).getName());
            planFourPrice.setText(productList.get(3).getPrice() + currencyText);
            if (!"y".equals(productList.get(3).getOnsale())) {
                planFourOff.setText(getString(R.string.tv_paypage_offsale));
            }

            planFiveTitle.setText(productList.get(4).getName());
            planFivePrice.setText(productList.get(4).getPrice() + currencyText);
            if (!"y".equals(productList.get(4).getOnsale())) {
                planFiveOff.setText(getString(R.string.tv_paypage_offsale));
            }
        }
    }
}
