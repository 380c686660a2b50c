/*
 * Lets a logged-in user redeem a typed code or apply for a new one. Each action starts a thread
 * that calls FeedbackService, stores the integer result in a field, then posts hide-progress
 * followed by a result message to the main-looper handler. The handler shows a tip line, coloured
 * as info when the result is 0 and as an alert otherwise; a redeem attempt also sends an
 * in-package broadcast. Each tip is cleared after about ten seconds by a timer thread that watches
 * `tipsShowing`.
 */
package com.meldarel.touch.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.item.EditClearBinder;
import app.item.UpdateDialogs;
import app.monitor.AppConfig;
import app.monitor.ConfigManager;
import app.monitor.FeedbackService;
import app.net.util.AppUtils;
import app.net.util.UserManager;

import com.meldarel.touch.base.BaseInfoLocal;
import com.meldarel.touch.base.Constants;
import com.meldarel.yoyovpn.R;

public class RedeemCodeActivity extends AppCompatActivity {

    public final int MSG_HIDE_PROGRESS = 100;
    public final int MSG_REDEEM_DONE = 101;
    public final int MSG_HIDE_TIPS = 102;
    public final int MSG_APPLY_DONE = 103;

    public ProgressBar progressBar;

    public String redemptionCode;
    /**
     * 0 means success; any other value is turned into text by Constants.getErrorMessage.
     */
    public int redeemResult;
    public int applyResult;

    public TextView tipsView;
    /**
     * Shared between the UI thread and the tip timer thread; clearing it makes a running timer
     * stop without hiding the text.
     */
    public boolean tipsShowing = false;

    @SuppressLint("HandlerLeak")
    public final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_HIDE_PROGRESS:
                    progressBar = UpdateDialogs.hideProgress(RedeemCodeActivity.this, progressBar);
                    break;
                case MSG_REDEEM_DONE:
                    showRedeemResult();
                    break;
                case MSG_HIDE_TIPS:
                    resetTips();
                    break;
                case MSG_APPLY_DONE:
                    showApplyResult();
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
        setContentView(R.layout.activity_redeem_code);
        initViews();

    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        final int keyCode = event.getKeyCode();
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.isLongPress()) {
                // A long press on back ends the whole process, not only this screen.
                System.exit(0);
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    public final void initViews() {

        tipsView = findViewById(R.id.tv_redemption_tips);

        findViewById(R.id.iv_redemption_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.btn_redemption_comfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startRedeem();
            }
        });

        findViewById(R.id.tv_apply_redeemcode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startApply();
            }
        });

        EditText etCode = findViewById(R.id.et_redemption_code);
        ImageView iv = findViewById(R.id.iv_redemption_code_clear);
        EditClearBinder.bind(etCode, iv);
    }

    public final void requestApply(String userId, String token) {
        FeedbackService fs = new FeedbackService();
        // Runs on the worker thread. The result is stored before the messages are posted, so the
        // handler reads the new value.
        this.applyResult = fs.applyRedeemCode(userId, token);

        // Both messages go to the same looper in order, so the progress view is hidden before the
        // result tip appears.
        handler.sendEmptyMessage(MSG_HIDE_PROGRESS);
        handler.sendEmptyMessage(MSG_APPLY_DONE);
    }

    public final void requestRedeem(String userId, String code) {
        FeedbackService fs = new FeedbackService();
        this.redeemResult = fs.redeemCode(userId, code);

        handler.sendEmptyMessage(MSG_HIDE_PROGRESS);
        handler.sendEmptyMessage(MSG_REDEEM_DONE);
    }

    public final void resetTips() {
        tipsView.setEnabled(false);
        tipsView.setText("");
        tipsShowing = false;
    }

    public final void startApply() {
        if (!UserManager.account.isLoggedIn()) {
            UpdateDialogs.showToast(this, getString(R.string.tips_please_login));
            return;
        }

        // The apply feature can be switched off through the server config flag.
        if (!ConfigManager.isConfigFlagOn("apply_redeemcode")) {
            UpdateDialogs.showToast(this, getString(R.string.tips_tmp_close));
            return;
        }

        // Example: a latest version code of 42 against an installed 41 refuses the request and
        // asks for an update.
        long latestVersionCode = Long.parseLong(AppConfig.baseConfig.getVersionApp().getVersionCode());
        long currentVersionCode = BaseInfoLocal.getVersionCode();
        if (latestVersionCode > currentVersionCode) {
            UpdateDialogs.showToast(this, getString(R.string.tips_need_update_latest));
            return;
        }

        final String userId = UserManager.account.getUserId();
        final String token = UserManager.account.getToken();
        progressBar = UpdateDialogs.showProgress(this, progressBar);
        new Thread(new Runnable() {
            @Override
            public void run() {
                requestApply(userId, token);
            }
        }).start();
    }

    public final void startRedeem() {
        if (!UserManager.account.isLoggedIn()) {
            UpdateDialogs.showToast(this, getString(R.string.tips_please_login));
            return;
        }

        EditText etCode = findViewById(R.id.et_redemption_code);
        // The text is read on the UI thread before the worker starts; an empty code is not
        // rejected here and is sent as is.
        this.redemptionCode = etCode.getText().toString();
        final String userId = UserManager.account.getUserId();

        progressBar = UpdateDialogs.showProgress(this, progressBar);
        new Thread(new Runnable() {
            @Override
            public void run() {
                requestRedeem(userId, redemptionCode);
            }
        }).start();
    }

    public final void broadcastRedeemUpdate() {
        Intent intent = new Intent();
        intent.setAction(Constants.code1017);
        // Setting the package limits delivery to receivers in this app.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    public final void showApplyResult() {
        String tips;
        boolean isAlert;
        if (this.applyResult == 0) {
            isAlert = false;
            tips = getString(R.string.tips_redemption_apply_succeed);
        } else {
            isAlert = true;
            tips = Constants.getErrorMessage(this.applyResult);
        }
        showTips(tips, isAlert);
    }

    public final void showRedeemResult() {
        // Sent after every redeem attempt, whether it succeeded or failed.
        broadcastRedeemUpdate();
        String tips;
        boolean isAlert;
        if (this.redeemResult == 0) {
            isAlert = false;
            tips = getString(R.string.tips_redemption_succeed);
        } else {
            isAlert = true;
            tips = Constants.getErrorMessage(this.redeemResult);
        }
        showTips(tips, isAlert);
    }

    public final void showTips(String tips, boolean isAlert) {
        // If an older timer is running, its flag is cleared and the UI thread pauses 20 ms, longer
        // than the timer's 10 ms cycle, so the old loop ends before the new thread sets the flag
        // again.
        if (tipsShowing) {
            tipsShowing = false;
            SystemClock.sleep(20);
        }
        final int colorTips = getColor(isAlert ? R.color.tv_tips_alert : R.color.tv_tips_info);
        tipsView.setText(tips);
        tipsView.setTextColor(colorTips);
        tipsView.setEnabled(true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The flag is set inside the new thread, after the pause above has let the old
                // timer exit.
                tipsShowing = true;
                int oneCycle = 10;
                // 10000 ms in 10 ms steps is about 1000 sleeps.
                int tipsDuration = 10000;
                // hide the tips after about ten seconds unless new tips replaced them
                while (tipsShowing && tipsDuration > 0) {
                    SystemClock.sleep(oneCycle);
                    tipsDuration -= oneCycle;
                }
                if (tipsShowing) {
                    handler.sendEmptyMessage(MSG_HIDE_TIPS);
                }
            }
        }).start();
    }
}
