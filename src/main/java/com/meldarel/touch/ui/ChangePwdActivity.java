/*
 * Lets a user reset a forgotten password by requesting an emailed code and then submitting email,
 * code and new password. Each click validates input on the main thread, runs a FeedbackService
 * call on a new thread, stores its status in resultCode and posts a message to the main-looper
 * handler, which shows the outcome. A 60-second countdown locks the send-code label between
 * requests. Result tips clear themselves after about 10 seconds. A successful reset broadcasts an
 * in-app notice and, when opened from the login page, returns the new credentials to the caller.
 */
package com.meldarel.touch.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.net.util.AppUtils;
import app.monitor.FeedbackService;
import app.item.EditClearBinder;
import app.item.UpdateDialogs;

import com.meldarel.touch.base.BaseInfoLocal;
import com.meldarel.touch.base.Constants;
import com.meldarel.yoyovpn.R;

public class ChangePwdActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Message codes shared by the worker threads and the handler. Zero in resultCode means success
     * for both requests.
     */
    private final int MSG_HIDE_PROGRESS = 100, MSG_CODE_RESULT = 0x65, MSG_RESET_RESULT = 0x66, MSG_CLEAR_TIPS = 0x67;
    private TextView sendCodeText, tipsText;
    private EditText emailInput, codeInput, passwordInput;
    private Button submitButton;
    private ProgressBar progressBar;
    private CountDownTimer countDownTimer;
    private int resultCode;
    /**
     * email and newPassword hold what was last submitted, so onResetResult can put them into the
     * result intent after the worker finishes.
     */
    private String email = null, newPassword = null;
    /**
     * Written by the main thread and by the tip timer thread. Setting it to false makes a running
     * timer end without clearing the tip.
     */
    private boolean tipsShowing = false;

    @SuppressLint("HandlerLeak")
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String logText = "";
            // Only the reset-result and clear-tips messages reach the log call. The other cases
            // return early.
            switch (msg.what) {
                case MSG_CODE_RESULT:
                    onCodeResult();
                    return;
                case MSG_RESET_RESULT:
                    onResetResult();
                    logText = MSG_RESET_RESULT + "";
                    break;
                case MSG_CLEAR_TIPS:
                    clearTips();
                    logText = MSG_CLEAR_TIPS + "";
                    break;
                case MSG_HIDE_PROGRESS:
                    progressBar = UpdateDialogs.hideProgress(ChangePwdActivity.this, progressBar);
                    return;
                default:
                    return;
            }
            AppUtils.logInfo(logText);
        }
    };

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_pwd);
        findViewById(R.id.iv_restpwd_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelCountDown();
                finish();
            }
        });

        emailInput = findViewById(R.id.et_resetpwd_acc);
        codeInput = findViewById(R.id.et_resetpwd_code);
        passwordInput = findViewById(R.id.et_resetpwd_pwd);
        sendCodeText = findViewById(R.id.tv_resetpwd_code);
        tipsText = findViewById(R.id.tv_resetpwd_tips);
        submitButton = findViewById(R.id.btn_resetpwd);
        sendCodeText.setOnClickListener(this);
        submitButton.setOnClickListener(this);

        EditClearBinder.bind(emailInput, findViewById(R.id.iv_resetpwd_acc_clear));
        EditClearBinder.bind(passwordInput, findViewById(R.id.iv_resetpwd_pwd_clear));

        loadSavedEmail();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_resetpwd_code) {
            onSendCodeClick();
        } else if (v.getId() == R.id.btn_resetpwd) {
            // 重置密码
            onSubmitClick();
        }
    }

    private void onSubmitClick() {
        // Disabled so repeated taps cannot start parallel resets. Every validation failure and
        // onResetResult make it clickable again.
        submitButton.setClickable(false);
        final String emailText = emailInput.getText().toString().trim();
        email = emailText;
        // The code and password are not trimmed, so spaces count toward the length checks.
        final String code = codeInput.getText().toString();
        final String password = passwordInput.getText().toString();
        newPassword = password;

        if (AppUtils.isEmailInvalid(emailText)) {
            showTips(getString(R.string.tips_invalid_email), true);
            submitButton.setClickable(true);
            return;
        }
        // The code must be exactly 6 characters, and the password at least 6 characters.
        if (code.length() != 6) {
            showTips(getString(R.string.tips_invalid_code), true);
            submitButton.setClickable(true);
            return;
        }
        if (password.length() < 6) {
            showTips(getString(R.string.tips_password_short), true);
            submitButton.setClickable(true);
            return;
        }

        progressBar = UpdateDialogs.showProgress(ChangePwdActivity.this, progressBar);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The code and password are masked in the log. Only the email is written in clear.
                AppUtils.logInfo(String.format("onClickBtnComfirm:(%s)-(%s)-(%s)", emailText, "******", "******"));
                resetPassword(emailText, code, password);
            }
        }).start();
    }

    private void onSendCodeClick() {
        // The label stays unclickable until the countdown ends or cancelCountDown runs. On invalid
        // email it is re-enabled at once.
        sendCodeText.setClickable(false);
        // Trimmed here, as in the submit path.
        final String email = emailInput.getText().toString().trim();
        if (AppUtils.isEmailInvalid(email)) {
            showTips(getString(R.string.tips_invalid_email), true);
            sendCodeText.setClickable(true);
            return;
        }
        // The countdown starts before the request is answered. onCodeResult cancels it if the
        // request fails.
        startCountDown(sendCodeText, getString(R.string.tv_registerpage_getcode_count_down), getString(R.string.tv_emailcode));
        new Thread(new Runnable() {
            @Override
            public void run() {
                requestResetCode(email);
            }
        }).start();
    }

    private void sendResetBroadcast() {
        Intent intent = new Intent();
        intent.setAction(Constants.code1015);
        // Setting the package limits delivery to receivers in this app.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    private void resetPassword(String email, String code, String pwd) {
        resultCode = new FeedbackService().resetPassword(email, code, pwd);
        // The result message is queued before the hide-progress message, so the main looper
        // handles the outcome first and then removes the progress bar.
        handler.sendEmptyMessage(MSG_RESET_RESULT);
        handler.sendEmptyMessage(MSG_HIDE_PROGRESS);
    }

    private void requestResetCode(String email) {
        resultCode = new FeedbackService().requestResetCode(email);
        handler.sendEmptyMessage(MSG_CODE_RESULT);
    }

    private void onResetResult() {
        if (resultCode == 0) {
            AppUtils.logInfo(getString(R.string.tips_resetpwd_succeed));
            showTips(getString(R.string.tips_resetpwd_succeed), false);
            // The tip is shown first and the broadcast sent second, both before finish().
            sendResetBroadcast();

            if (isFromLoginPage()) {
                Intent intent = new Intent();
                intent.putExtra("result", "ok");
                intent.putExtra("email", email);
                intent.putExtra("pwd", newPassword);
                // The result carries the email and password taken at submit time, plus a "result"
                // extra of "ok". It is set only when the caller is the login page.
                setResult(0x67, intent);
            }

            finish();
        } else {
            // The failure text comes from Constants.getErrorMessage for the returned status.
            showTips(Constants.getErrorMessage(resultCode), true);
        }
        submitButton.setClickable(true);
    }

    private void onCodeResult() {
        if (resultCode == 0) {
            showTips(getString(R.string.tips_get_code_succeed), false);
        } else {
            showTips(Constants.getErrorMessage(resultCode), true);
            // Cancelling the countdown restores the send-code label at once, so a failed request
            // can be retried without waiting 60 seconds.
            cancelCountDown();
        }
    }

    private void showTips(String message, boolean isAlert) {
        // A previous timer thread is told to stop. The 20 ms sleep blocks the main thread for two
        // of that thread's 10 ms polls, so it sees false and exits without clearing the new tip.
        if (tipsShowing) {
            tipsShowing = false;
            SystemClock.sleep(20);
        }

        int tipsColor = getColor(isAlert ? R.color.tv_tips_alert : R.color.tv_tips_info);
        tipsText.setText(message);
        tipsText.setTextColor(tipsColor);
        tipsText.setEnabled(true);

        new Thread(new Runnable() {
            @Override
            public void run() {
                tipsShowing = true;
                // Polls every 10 ms for at most 10,000 ms, which is 1000 iterations. The tip is
                // cleared only if no later showTips or clearTips reset the flag in that time.
                int times = 10 * 1000;
                while (tipsShowing && times > 0) {
                    SystemClock.sleep(10);
                    times -= 10;
                }
                if (tipsShowing) {
                    handler.sendEmptyMessage(MSG_CLEAR_TIPS);
                }
            }
        }).start();
    }

    private void clearTips() {
        tipsText.setEnabled(false);
        tipsText.setText("");
        tipsShowing = false;
    }

    private void startCountDown(final TextView view, final String format, final String text) {
        // Ticks every 100 ms for 60 s. Each tick shows whole seconds left, for example 59,400 ms
        // becomes 59. onFinish restores the label text and makes it clickable again.
        countDownTimer = new CountDownTimer(60 * 1000, 100) {
            @Override
            public void onTick(long millisUntilFinished) {
                view.setText(String.format(format, millisUntilFinished / 1000));
            }

            @Override
            public void onFinish() {
                view.setText(text);
                view.setClickable(true);
            }
        }.start();
    }

    private void cancelCountDown() {
        // Safe to call with no timer running. The label is still reset and made clickable.
        try {
            if (countDownTimer != null) {
                countDownTimer.cancel();
                countDownTimer = null;
            }
        } catch (Exception e) {
        }
        sendCodeText.setText(getString(R.string.tv_emailcode));
        sendCodeText.setClickable(true);
    }

    @Override
    public void onDestroy() {
        cancelCountDown();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        cancelCountDown();
        finish();
    }

    private void loadSavedEmail() {
        SharedPreferences pref = getSharedPreferences(BaseInfoLocal.userInfoName, MODE_PRIVATE);
        email = AppUtils.getPref(pref, BaseInfoLocal.userInfoEmail);
        // An empty stored email becomes null, and the field is prefilled only when a value exists.
        if (email == null || email.isEmpty()) {
            email = null;
        } else {
            emailInput.setText(email);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // 判断各键值是否按下
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.isLongPress()) {
            // A long press of back ends the whole process, not just this screen, and consumes the
            // event.
            System.exit(0);
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    private boolean isFromLoginPage() {
        String parent = getIntent().getStringExtra("parent");
        // Comparing from the literal gives false when the "parent" extra is absent.
        return "login_page".equals(parent);
    }
}
