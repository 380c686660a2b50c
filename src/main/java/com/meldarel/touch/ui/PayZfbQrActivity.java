/*
 * Shows a QR payment image for the current order kept in UserManager and counts down a five-minute
 * payment window measured from a stored order timestamp. A broadcast receiver, registered on the
 * application context, marks the order paid and, through the main-looper handler, switches to the
 * paid view and stops the countdown. Cancelling passes through a throttled confirmation dialog,
 * then a worker thread calls the cancel service and reports back to the handler with messages. The
 * `paid` and `expired` flags block both image reloads and cancellation, and `loading` keeps the
 * screen open while a cancel request is in flight.
 */
package com.meldarel.touch.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.item.UpdateDialogs;
import app.monitor.ConfigManager;
import app.monitor.FeedbackService;
import app.net.util.AppUtils;
import app.net.util.ConfigKeys;
import app.net.util.JsonBox;
import app.net.util.UserManager;

import com.meldarel.touch.base.Constants;
import com.meldarel.yoyovpn.R;

import java.util.Arrays;
import java.util.List;

/**
 * 订单支付二维码页面
 */
public class PayZfbQrActivity extends AppCompatActivity {

    /**
     * Message codes understood by the handler below; workers post these instead of touching views
     * off the main thread.
     */
    public final int MSG_HIDE_LOADING = 109;
    public final int MSG_CANCEL_OK = 119;
    public final int MSG_ERROR = 120;
    public final int MSG_PAY_DONE = 121;

    public long lastCancelClickTime = 0;
    public long lastRefreshClickTime = 0;

    /**
     * Set to this activity in onCreate; used for toasts and strings from inside the handler.
     */
    public PayZfbQrActivity host;
    public CountDownTimer countDownTimer;
    public String cancelResult = null;
    /**
     * Counts QR loads; loadQrImage takes it modulo the host count to rotate through resource
     * hosts.
     */
    public int qrExampleIndex = 0;
    /**
     * Set by the payment receiver and never cleared; once true, refresh and cancel are refused.
     */
    public boolean paid = false;
    public boolean expired = false;
    /**
     * True while a cancel request runs; exitActivity refuses to finish while it is set.
     */
    public boolean loading = false;

    public ProgressBar progressBar;

    /**
     * `paid` is set before the message is posted, so refresh and cancel are already blocked before
     * the handler runs showPaidView.
     */
    public final BroadcastReceiver payReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Constants.code1024.equals(action)) {
                paid = true;
                handler.sendEmptyMessage(MSG_PAY_DONE);
            }
        }
    };

    @SuppressLint("HandlerLeak")
    public final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_HIDE_LOADING:
                    progressBar = UpdateDialogs.hideProgress(PayZfbQrActivity.this, progressBar);
                    break;
                case MSG_CANCEL_OK:
                    UpdateDialogs.showToast(host, host.getString(R.string.tips_zfb_qr_cancel_succeed));
                    UserManager.cancelSucceeded = true;
                    exitActivity();
                    break;
                case MSG_ERROR:
                    // cancelResult is written by the cancel worker before it posts this message.
                    UpdateDialogs.showToast(host, Constants.getErrorMessageByKey(cancelResult));
                    break;
                case MSG_PAY_DONE:
                    showPaidView();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        final int keyCode = event.getKeyCode();
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // A long press is seen once, on the first repeat. It stops the countdown and ends
            // the whole process, not only this screen.
            if (event.isLongPress()) {
                stopCountdown();
                System.exit(0);
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onBackPressed() {
        // Back goes through exitActivity so that an in-flight cancel request also blocks leaving
        // this way.
        exitActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_zfb_qr);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);// 设置 固定方向
        host = this;
        initViews();
        registerPayReceiver();
    }

    public void initViews() {
        findViewById(R.id.iv_zfb_qr_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitActivity();
            }
        });

        findViewById(R.id.fl_zfb_qr_eg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadQrImage();
            }
        });

        findViewById(R.id.tv_zfb_qr_renew).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadQrImage();
            }
        });

        findViewById(R.id.btn_zfb_qr_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCancelDialog();
            }
        });

        findViewById(R.id.tv_zfb_qr_feedback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UserManager.account.isLoggedIn()) {
                    openFeedbackPageAction();
                } else {
                    UpdateDialogs.showToast(host, host.getString(R.string.tips_please_login));
                }
            }
        });

        ((TextView) findViewById(R.id.tv_zfb_qr_amount)).setText(UserManager.productPrice);

        ((TextView) findViewById(R.id.tv_zfb_qr_productname)).setText(UserManager.productDisplayName);

        loadQrImage();
        startExpiryCountdown();
        showTipDialog();

    }

    public final void showTipDialog() {
        final AlertDialog mAlertDlg = new AlertDialog.Builder(this).create();
        mAlertDlg.setTitle(String.format(getString(R.string.dlg_zfb_qr_dlg1_tittle), UserManager.productPrice));
        mAlertDlg.setMessage(getString(R.string.dlg_zfb_qr_dlg1_content));

        mAlertDlg.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.dlg_zfb_qr_dlg1_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        // With both switches off, the tip dialog can only be closed with its OK button.
        mAlertDlg.setCanceledOnTouchOutside(false);
        mAlertDlg.setCancelable(false);
        mAlertDlg.show();
    }

    public final void requestCancelOrder() {
        // The progress view and the loading flag are set on the UI thread before the worker
        // starts, so exit is blocked at once.
        this.progressBar = UpdateDialogs.showProgress(host, progressBar);
        this.loading = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    FeedbackService fs = new FeedbackService();
                    String reply = fs.cancelOrder(UserManager.orderNo);
                    JsonBox box = new JsonBox(reply);
                    cancelResult = box.getString(ConfigKeys.resultKey);

                    // Only the string "0" counts as success; any other value, null included, goes
                    // to the error toast.
                    if ("0".equals(cancelResult)) {//取消订单成功
                        // Cleared before MSG_CANCEL_OK is posted, because that message calls
                        // exitActivity, which would otherwise show the still-requesting toast
                        // instead of finishing.
                        loading = false;
                        handler.sendEmptyMessage(MSG_CANCEL_OK);
                    } else {//取消订单失败
                        handler.sendEmptyMessage(MSG_ERROR);
                        AppUtils.logInfo("" + Constants.getErrorMessageByKey(cancelResult));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Runs on every path, so the progress view is hidden whether the request
                    // succeeded, failed or threw.
                    handler.sendEmptyMessage(MSG_HIDE_LOADING);
                    loading = false;
                }
            }
        }).start();
    }

    public final void stopCountdown() {
        try {
            // The null check and reset make repeated calls harmless; this runs from back
            // long-press, exit and the paid view.
            if (null != countDownTimer) {
                countDownTimer.cancel();
                countDownTimer = null;
            }
        } catch (Exception e) {
            AppUtils.logError(e.getMessage());
        }
    }

    public final void exitActivity() {
        if (loading) {
            // The toast is posted to the UI thread so the call works from whatever thread reaches
            // exitActivity.
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UpdateDialogs.showToast(host, getString(R.string.tips_requesting_info));
                }
            });
        } else {
            stopCountdown();
            finish();
        }
    }

    public final void registerPayReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Constants.code1024);
        AppUtils.registerReceiver(getApplicationContext(), payReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        // registerPayReceiver passes the application context, so the receiver is removed from that
        // same context.
        getApplicationContext().unregisterReceiver(payReceiver);
        super.onDestroy();
    }

    public final void showCancelDialog() {
        // Expired is checked before paid, so an order that is both gets the no-need-to-cancel
        // message.
        if (this.expired) {
            UpdateDialogs.showToast(this, getString(R.string.tips_zfb_qr_cancel_no_need));
            return;
        }

        if (this.paid) {
            UpdateDialogs.showToast(this, getString(R.string.tips_zfb_qr_paied_no_need));
            return;
        }

        long now = System.currentTimeMillis();
        // Allows one dialog per three seconds; the timestamp is stored even if the user then picks
        // No.
        if (now - lastCancelClickTime < 3000) {
            UpdateDialogs.showToast(host, host.getString(R.string.tips_do_not_operate_frequently));
            return;
        } else {
            lastCancelClickTime = now;
        }

        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setMessage(getString(R.string.tips_zfb_qr_order_cancel));

        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.tips_zfb_qr_order_cancel_yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PayZfbQrActivity.this.requestCancelOrder();
                    }
                });

        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.tips_zfb_qr_order_cancel_no),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        // Tapping outside, pressing back or picking No closes the dialog without sending a
        // request.
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.show();
    }

    public final void openFeedbackPageAction() {
        Intent intent = new Intent();
        intent.setClass(this, FeedbackSubmitActivity.class);
        startActivity(intent);
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    public final void loadQrImage() {

        if (this.expired) {
            return;
        }

        if (this.paid) {
            return;
        }

        long now = System.currentTimeMillis();
        // A five-second throttle. The first call from initViews passes because the stored time
        // starts at 0, and the time is stored before the load, so a load that fails still uses up
        // the window.
        if (now - this.lastRefreshClickTime < 5000) {
            UpdateDialogs.showToast(this, getString(R.string.tips_do_not_operate_frequently));
            return;
        } else {
            this.lastRefreshClickTime = now;
        }

        try {
            String randParam = AppUtils.randomString(6);

            String serverList = ConfigManager.getServerConfigValue("resource");
            // Hosts are whitespace-separated in the config value; trimming first avoids an empty
            // leading entry.
            String[] item = serverList.trim().split("\\s+");
            List<String> items = Arrays.asList(item);

            // Example: with hosts hostA hostB hostC and a load count of 4, index is 1, so hostB is
            // used; the next load uses hostC.
            int index = this.qrExampleIndex % items.size();
            String resourceHost = items.get(index);

            // The six-character random suffix after "__" gives every load a distinct URL.
            String imagePath = UserManager.orderDetail + "__" + randParam;
            String url = "https://" + resourceHost + "/" + imagePath;

            ImageView ivQr = findViewById(R.id.iv_zfb_qr_eg);
            com.bumptech.glide.Glide.with(this)
                    .load(url)
                    .placeholder(R.drawable.img_qr_eg)
                    .fitCenter()
                    .into(ivQr);

            // Incremented only when building the request did not throw, so a failed attempt
            // retries the same host.
            this.qrExampleIndex++;

        } catch (Exception e) {
            AppUtils.logError(e.getMessage());
        }

    }

    public final void showPaidView() {
        // The cancel button keeps its listener, but showCancelDialog now refuses because `paid` is
        // set.
        findViewById(R.id.im_zfb_qr_pay_done).setVisibility(View.VISIBLE);
        findViewById(R.id.im_zfb_qr_code_bg).setVisibility(View.VISIBLE);
        ((Button) findViewById(R.id.btn_zfb_qr_cancel)).setText(R.string.btn_zfb_qr_pay_done);
        stopCountdown();
        ((TextView) findViewById(R.id.tv_zfb_qr_counter)).setText(R.string.btn_zfb_qr_pay_done);
    }

    public final void startExpiryCountdown() {

        final TextView tvCountDown = findViewById(R.id.tv_zfb_qr_counter);
        final String txtExpired = getString(R.string.tips_zfb_qr_order_expired);

        // Example: an order placed 120000 ms ago gives a duration of 180000 ms, so the counter
        // starts at 03:00. Past 300000 ms no timer is created and the order is marked expired at
        // once.
        long orderTimeStamp = AppUtils.getLongValue(UserManager.orderTimeKey);
        long elapsedMillis = System.currentTimeMillis() - orderTimeStamp;
        if (elapsedMillis > 300000L) {
            expired = true;
            tvCountDown.setText(txtExpired);
            return;
        }

        long duration = 300000L - elapsedMillis;
        this.countDownTimer = new CountDownTimer(duration, 50) {

            @Override
            public void onTick(long millisUntilFinished) {
                // Example: 185400 ms left gives 185400/60000 = 3 minutes and 185400/1000 % 60 = 5
                // seconds, shown as "03:05".
                String countdown = String.format("%02d:%02d",
                        (millisUntilFinished / 60000),
                        (millisUntilFinished / 1000) % 60);
                tvCountDown.setText(countdown);
            }

            @Override
            public void onFinish() {
                // After this, loadQrImage and showCancelDialog both return early.
                expired = true;
                tvCountDown.setText(txtExpired);
            }
        }.start();
    }

}
