/*
 * Lets a user sign up with an email, a six-digit emailed code and a password, then hands the
 * credentials back to the calling screen. Taps arrive through onClick. Asking for a code checks
 * the email, starts a 60-second countdown on the code button and calls FeedbackService on a worker
 * thread. Submitting checks all three inputs, shows a progress bar and registers on another worker
 * thread. Both worker threads store their status in the shared resultCode and post a message to
 * messageHandler, which handles the result on the main thread. Status and error text go to one
 * tips view that clears itself after about ten seconds.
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
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.item.EditClearBinder;
import app.item.UpdateDialogs;
import app.monitor.FeedbackService;
import app.net.util.AppUtils;

import com.meldarel.touch.base.Constants;
import com.meldarel.yoyovpn.R;

public class RegisterAccountActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Message codes for messageHandler; msgRegisterDone (102) is also the result code given to
     * setResult on success.
     */
    public final int msgDismissProgress = 100, msgGetCodeDone = 101;
    public final int msgRegisterDone = 102, msgTipsTimeout = 103;

    public TextView getCodeView, tipsView;
    public EditText emailInput, passwordInput, codeInput;
    public ProgressBar progressBar;
    public CountDownTimer countDownTimer;
    public String cachedSummary, cachedHint, cachedTitle;
    /**
     * Written by the worker thread that last finished a request, and read on the main thread only
     * after that thread's message arrives; 0 means success, and other values are looked up with
     * Constants.getErrorMessage.
     */
    public int resultCode;
    /**
     * The latest tips timer thread sets this to true; setting it false makes that thread stop
     * waiting and skip the timeout message.
     */
    public boolean tipsShowing = false;

    /**
     * Kept in fields so that handleRegisterResult, which runs later on the main thread, can put
     * them into the result intent.
     */
    public String email = null, password = null;

    /**
     * Runs on a worker thread started by onGetCodeClicked; the status is passed on through
     * resultCode and handled by handleCodeResult.
     */
    public final void fetchEmailCode(final String account) {
        FeedbackService feedbackService = new FeedbackService();
        resultCode = feedbackService.requestRegisterCode(account);
        messageHandler.sendEmptyMessage(msgGetCodeDone);
    }

    public final String getLastAccount() {
        SharedPreferences sp = getSharedPreferences("else", MODE_PRIVATE);
        // Gives "" instead of null when "LU" is not stored, so register always gets a
        // non-null account.
        return AppUtils.getPref(sp, "LU") == null ? "" : AppUtils.getPref(sp, "LU");
    }

    @SuppressLint({"HandlerLeak", "deprecated"})
    public final Handler messageHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case msgDismissProgress:
                    progressBar = UpdateDialogs.hideProgress(RegisterAccountActivity.this, progressBar);
                    break;
                case msgGetCodeDone: {
                    handleCodeResult();
                }
                break;
                case msgRegisterDone: {
                    handleRegisterResult();
                    AppUtils.trackEvent("102");
                }
                break;
                case msgTipsTimeout: {
                    clearTips();
                    AppUtils.trackEvent("103");
                }
                break;
            }
        }
    };

    public final void clearTips() {
        tipsView.setEnabled(false);
        tipsView.setText("");
        tipsShowing = false;
    }

    // A long press on back exits the whole process
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.isLongPress()) {
            System.exit(0);
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Checks run in this order and only the first failure is shown: a valid email with code
     * "12345" stops at the code check, since the code must be exactly 6 characters; with a
     * 6-character code, a password such as "abc12" (5 characters) is then rejected. Only the email
     * is trimmed.
     */
    public final void submitRegistration() {
        email = emailInput.getText().toString().trim();
        password = passwordInput.getText().toString();
        String code = codeInput.getText().toString();

        if (AppUtils.isEmailInvalid(email)) {
            showTips(getString(R.string.tips_invalid_email), true);
        } else if (code.length() != 6) {
            showTips(getString(R.string.tips_invalid_code), true);

        } else if (password.length() < 6) {
            showTips(getString(R.string.tips_password_short), true);

        } else {
            // The progress bar stays up until doRegister posts msgDismissProgress.
            progressBar = UpdateDialogs.showProgress(this, progressBar);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    doRegister(email, code, password);
                }
            }).start();
        }
    }

    public final void onGetCodeClicked() {
        // Disabled before the check so a second tap can't start another request; it becomes
        // clickable again on an invalid email, when the countdown ends or when cancelCountDown
        // runs.
        getCodeView.setClickable(false);
        // Trimmed here, as in submitRegistration.
        String email = emailInput.getText().toString().trim();
        if (AppUtils.isEmailInvalid(email)) {
            showTips(getString(R.string.tips_invalid_email), true);
            getCodeView.setClickable(true);
        } else {
            // The countdown starts at once, before the server answers; handleCodeResult cancels it
            // if the request fails.
            startCountDown(getCodeView,
                    getString(R.string.tv_registerpage_getcode_count_down),
                    getString(R.string.tv_emailcode));
            new Thread(new Runnable() {
                @Override
                public void run() {
                    fetchEmailCode(email);
                }
            }).start();
        }
    }

    public final void doRegister(String email, String code, String pwd) {
        FeedbackService feedbackService = new FeedbackService();
        // The last stored account is passed along, or "" when none is saved.
        resultCode = feedbackService.register(email, code, pwd, getLastAccount());
        // Both messages go to the same main-thread queue in this order, so the progress bar is
        // hidden before the result is handled.
        messageHandler.sendEmptyMessage(msgDismissProgress);
        messageHandler.sendEmptyMessage(msgRegisterDone);
    }

    public final void handleCodeResult() {
        if (resultCode == 0) {
            showTips(getString(R.string.tips_get_code_succeed), false);
        } else {
            showTips(Constants.getErrorMessage(resultCode), true);
            cancelCountDown();
        }
    }

    public final void handleRegisterResult() {
        if (resultCode == 0) {
            UpdateDialogs.showToast(this, getString(R.string.tips_register_succeed));
            Intent intent = new Intent();
            intent.putExtra("res", "ok");
            intent.putExtra("email", email);
            intent.putExtra("pwd", password);
            // The caller receives result code 102 with extras "res" set to "ok", plus the email
            // and password that were submitted.
            setResult(msgRegisterDone, intent);
            finish();
        } else {
            showTips(Constants.getErrorMessage(resultCode), true);
        }
    }

    public final void showTips(final String tips, final boolean isAlert) {
        // An earlier tips timer thread may still be waiting; clearing the flag and pausing 20 ms
        // lets it see false and exit before the new thread sets the flag again.
        if (tipsShowing) {
            tipsShowing = false;
            SystemClock.sleep(20);
        }
        final int colorId = isAlert ? R.color.tv_tips_alert : R.color.tv_tips_info;
        int color = getColor(colorId);
        tipsView.setText(tips);
        tipsView.setTextColor(color);
        tipsView.setEnabled(true);

        // Clears the tips after about 10 seconds unless newer tips took over
        new Thread(new Runnable() {
            @Override
            public void run() {
                tipsShowing = true;
                // 10000 ms counted down in 10 ms sleeps is 1000 steps, about ten seconds; the loop
                // leaves early as soon as the flag turns false.
                for (int i = 10000; tipsShowing && i > 0; i -= 10) {
                    SystemClock.sleep(10);
                }
                if (tipsShowing) {
                    messageHandler.sendEmptyMessage(msgTipsTimeout);
                }
            }
        }).start();
    }

    public final void startCountDown(final TextView view, final String text, final String finishText) {
        // Runs 60 seconds with a tick every 10 ms; text must hold one integer placeholder, which
        // gets the whole seconds left, so 45300 ms left shows 45.
        countDownTimer = new CountDownTimer(60 * 1000, 10) {
            @SuppressLint("DefaultLocale")
            @Override
            public void onTick(long millisUntilFinished) {
                view.setText(String.format(text, millisUntilFinished / 1000));
            }

            @Override
            public void onFinish() {
                view.setText(finishText);
                view.setClickable(true);
            }
        }.start();
    }

    public final void cancelCountDown() {
        // Expects countDownTimer to be set; startCountDown sets it before the code request thread
        // starts, and this runs only after that request fails.
        countDownTimer.cancel();
        getCodeView.setText(getString(R.string.tv_emailcode));
        getCodeView.setClickable(true);
        countDownTimer = null;
    }

    @Override
    public void onBackPressed() {
        // Closes without calling setResult, so only a successful registration returns data.
        finish();
    }

    @Override
    @SuppressLint("NonConstantResourceId")
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_register:
                submitRegistration();
                break;
            case R.id.tv_register_code:
                onGetCodeClicked();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        findViewById(R.id.iv_register_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        emailInput = findViewById(R.id.et_register_acc);
        passwordInput = findViewById(R.id.et_register_pwd);
        codeInput = findViewById(R.id.et_register_code);
        getCodeView = findViewById(R.id.tv_register_code);
        tipsView = findViewById(R.id.tv_register_tips);

        getCodeView.setOnClickListener(this);
        findViewById(R.id.btn_register).setOnClickListener(this);
        // Only the email and password inputs get a clear button; the code input has none.
        EditClearBinder.bind(emailInput, findViewById(R.id.iv_register_acc_clear));
        EditClearBinder.bind(passwordInput, findViewById(R.id.iv_register_pwd_clear));
    }
}
