/*
 * Drives a login screen: the typed email and password are checked on the main thread, the network
 * login runs on a background thread, and its outcome returns to the main thread through handler
 * messages. doLogin stores the result code in loginResult and posts msgHideProgress and then
 * msgFinishLogin, so the progress bar is hidden before checkLoginResult shows either an error tip
 * or a success toast. After a successful login the screen broadcasts inside the package and
 * finishes with result 101. The register and change-password screens are started through
 * activity-result launchers, and their replies fill both inputs. Tips clear themselves through a
 * timer thread that shares the tipsShowing flag with the main thread.
 */
package com.meldarel.touch.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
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

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import app.item.EditClearBinder;
import app.item.UpdateDialogs;
import app.monitor.FeedbackService;
import app.net.util.AppUtils;

import com.meldarel.touch.Welcome;
import com.meldarel.touch.base.BaseInfoLocal;
import com.meldarel.touch.base.Constants;
import com.meldarel.yoyovpn.R;

public class LoginAccount extends AppCompatActivity implements View.OnClickListener {
    public EditText accountInput;

    public EditText passwordInput;

    public Button loginButton;
    public ProgressBar progressBar;
    /**
     * Written by the login thread and read on the main thread in checkLoginResult, where 0 means
     * success and any other value becomes a tip through Constants.getErrorMessage.
     */
    public int loginResult;

    /**
     * Also used as the result code passed to setResult after a successful login.
     */
    public final int msgFinishLogin = 101;
    public final int msgHideProgress = 100;
    public final int msgHideTips = 103;

    /**
     * Set by the timer thread in showTips and cleared by showTips and hideTips; a running timer
     * stops counting as soon as it sees false.
     */
    public boolean tipsShowing = false;

    public String email = null;
    public String password = null;

    /**
     * Filled from the "SU" preference by restoreSavedCredentials, with an empty string when that
     * key is absent.
     */
    public String cachedSu = null;

    /**
     * Stores the email under "LU" only the first time: once a value exists, later calls return
     * without overwriting it, and a null email is never written. Called from checkLoginResult
     * after a failed login.
     */
    public final void rememberLoginEmail(String email) {
        SharedPreferences store = getSharedPreferences("else", Context.MODE_PRIVATE);
        if (AppUtils.getPref(store, "LU") != null) {
            return;
        }
        if (email != null) {
            AppUtils.putPref(store, "LU", email);
        }
    }

    public final void saveCredentials() {
        // The preferences are opened through Welcome.activeInstance rather than this activity, so
        // that instance must be set when a login succeeds; the email saved here is the one
        // restoreSavedCredentials puts back into the form.
        SharedPreferences store = Welcome.activeInstance.getSharedPreferences(BaseInfoLocal.userInfoName, Context.MODE_PRIVATE);
        AppUtils.putPref(store, BaseInfoLocal.userInfoEmail, this.email);
        // the password is not kept on the device; null removes one saved by an earlier version
        AppUtils.putPref(store, BaseInfoLocal.userInfoPassword, null);
    }

    /**
     * Runs on the main thread for msgFinishLogin. On failure the screen stays open with the tip
     * shown by checkLoginResult; on success the broadcast goes out before setResult and finish.
     */
    public final void onLoginFinished() {
        if (!checkLoginResult()) {
            return;
        }
        sendLoginBroadcast();
        setResult(msgFinishLogin, new Intent());
        this.finish();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // A long press of Back ends the whole process instead of only this screen; a short press
        // reaches onBackPressed.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.isLongPress()) {
            System.exit(0);
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Reached through msgHideTips when a tip timer runs out; the tip view is emptied and disabled.
     */
    public final void hideTips() {
        TextView tipsView = findViewById(R.id.tv_loginpage_tips);
        tipsView.setEnabled(false);
        tipsView.setText("");
        this.tipsShowing = false;
    }

    /**
     * Called at the end of onCreate, after the inputs are looked up, because it writes into them.
     * With no saved email the fields stay empty and the in-memory password is dropped, even if a
     * password was stored.
     */
    public final void restoreSavedCredentials() {
        SharedPreferences store = this.getSharedPreferences(BaseInfoLocal.userInfoName, Context.MODE_PRIVATE);
        this.email = AppUtils.getPref(store, BaseInfoLocal.userInfoEmail);
        this.password = AppUtils.getPref(store, BaseInfoLocal.userInfoPassword);
        SharedPreferences prefs = this.getSharedPreferences("else", Context.MODE_PRIVATE);
        this.cachedSu = AppUtils.getPref(prefs, "SU") == null ? "" : AppUtils.getPref(prefs, "SU");
        if (this.email == null) {
            this.password = null;
            return;
        }
        accountInput.setText(this.email);
        passwordInput.setText(this.password);
    }

    /**
     * Created in a field initializer, so it is registered before the activity starts, as
     * registerForActivityResult requires. Only result code 102 with extras holding both "email"
     * and "pwd" fills the inputs; the email and password fields are assigned from the extras
     * before that null check runs.
     */
    public ActivityResultLauncher<Intent> registerLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
            Intent intent = result.getData();
            if (result.getResultCode() != 102) {
                return;
            }
            if (intent == null) {
                return;
            }
            Bundle extras = intent.getExtras();
            if (extras != null) {
                email = extras.getString("email");
                password = extras.getString("pwd");
                if (email == null || password == null) {
                    return;
                }
                accountInput.setText(email);
                passwordInput.setText(password);
            }
        }
    });

    /**
     * Runs on the worker thread started by attemptLogin and blocks on the network call. Both
     * messages go to the main-looper handler in order, so the progress bar is hidden before
     * onLoginFinished reads loginResult.
     */
    public final void doLogin(String emailAddr, String raw) {
        this.email = emailAddr;
        this.password = raw;
        this.loginResult = new FeedbackService().login(emailAddr, raw);
        // only an account that logged in is kept for the next visit
        if (this.loginResult == 0) this.saveCredentials();
        handler.sendEmptyMessage(msgHideProgress);
        handler.sendEmptyMessage(msgFinishLogin);
    }

    /**
     * Disables the button against repeat taps, then checks in order: email format, password
     * shorter than 6, password longer than 64 characters. Each failed check shows an alert tip and
     * re-enables the button; for example, a 5-character password stops at the second check.
     * Lengths 6 to 64 pass, and the button is re-enabled later by checkLoginResult.
     */
    public final void attemptLogin() {
        // Looked up here because onCreate never assigns this field.
        if (loginButton == null)
            loginButton = findViewById(R.id.btn_loginpage_login);
        loginButton.setClickable(false);
        String emailAddr = accountInput.getText().toString();
        String raw = passwordInput.getText().toString();
        if (AppUtils.isEmailInvalid(emailAddr)) {
            showTips(getString(R.string.tips_invalid_email), true);
            this.loginButton.setClickable(true);
            return;
        }
        if (raw.length() < 6) {
            showTips(this.getString(R.string.tips_password_short), true);
            this.loginButton.setClickable(true);
            return;
        }
        if (raw.length() > 64) {
            showTips(this.getString(R.string.tips_password_long), true);
            this.loginButton.setClickable(true);
            return;
        }
        progressBar = UpdateDialogs.showProgress(this, progressBar);
        new Thread(new Runnable() {
            @Override
            public void run() {
                LoginAccount.this.doLogin(emailAddr, raw);
            }
        }).start();
    }

    @SuppressLint("HandlerLeak")
    public final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case msgHideProgress:
                    progressBar = UpdateDialogs.hideProgress(LoginAccount.this, progressBar);
                    break;
                case msgFinishLogin:
                    onLoginFinished();
                    break;
                case msgHideTips:
                    hideTips();
                    break;
            }
        }
    };

    /**
     * Accepts only result code 103 with non-null data; unlike the register reply, the extras are
     * copied into the inputs without a null check on the values.
     */
    public ActivityResultLauncher<Intent> forgotPwdLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
            Intent intent = result.getData();
            if (result.getResultCode() != 103) {
                return;
            }
            if (intent == null) {
                return;
            }
            Bundle extras = intent.getExtras();
            if (extras != null) {
                email = extras.getString("email");
                password = extras.getString("pwd");
                accountInput.setText(email);
                passwordInput.setText(password);
            }
        }
    });

    /**
     * The "parent" extra marks the change-password screen as opened from this login page; its
     * reply comes back through forgotPwdLauncher.
     */
    public final void openForgotPassword() {
        Intent intent = new Intent();
        intent.setClass(this, ChangePwdActivity.class);
        intent.putExtra("parent", "login_page");
        forgotPwdLauncher.launch(intent);
    }

    public final void openRegister() {
        Intent intent = new Intent();
        intent.setClass(this, RegisterAccountActivity.class);
        registerLauncher.launch(intent);
    }

    /**
     * setPackage limits the Constants.code1014 broadcast to receivers inside this app.
     */
    public final void sendLoginBroadcast() {
        Intent intent = new Intent();
        intent.setAction(Constants.code1014);
        intent.setPackage(this.getPackageName());
        this.sendBroadcast(intent);
    }

    /**
     * Re-enables the login button in both cases. A non-zero result records the email through
     * rememberLoginEmail and shows the mapped error as an alert tip.
     */
    public final boolean checkLoginResult() {
        loginButton.setClickable(true);
        if (loginResult != 0) {
            rememberLoginEmail(email);
            showTips(Constants.getErrorMessage(loginResult), true);
            return false;
        }
        UpdateDialogs.showToast(LoginAccount.this, getString(R.string.tips_login_succeed));
        return true;
    }

    /**
     * Runs on the main thread. If a timer is active, clearing the flag and sleeping 20 ms gives
     * the old timer, which polls every 10 ms, time to stop before the new one starts. The text is
     * shown in the alert or info colour.
     */
    public final void showTips(String text, boolean alert) {
        if (tipsShowing) {
            tipsShowing = false;
            SystemClock.sleep(20);
        }
        TextView tipsView = findViewById(R.id.tv_loginpage_tips);
        int color = this.getColor(alert ? R.color.tv_tips_alert : R.color.tv_tips_info);
        tipsView.setText(text);
        tipsView.setTextColor(color);
        tipsView.setEnabled(true);
        // Clears the tip after about ten seconds unless a newer tip replaced it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // This timer raises the flag itself; 10000 ms counted down in 10 ms steps gives
                // 1000 checks, and only a timer that still sees the flag at the end posts
                // msgHideTips.
                tipsShowing = true;
                int t = 10000;
                while (tipsShowing && t > 0) {
                    SystemClock.sleep(10);
                    t -= 10;
                }
                if (tipsShowing)
                    handler.sendEmptyMessage(msgHideTips);
            }
        }).start();
    }

    @Override
    public void onBackPressed() {
        // No result is set here, so the caller receives the default cancelled result.
        this.finish();
    }

    @Override
    @SuppressLint("NonConstantResourceId")
    public void onClick(View view) {
        // Handles the three views registered in onCreate; the back icon has its own listener.
        switch (view.getId()) {
            case R.id.tv_loginpage_to_registerpage:
                openRegister();
                break;
            case R.id.tv_loginpage_to_forgotpwdpage:
                openForgotPassword();
                break;
            case R.id.btn_loginpage_login:
                attemptLogin();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        findViewById(R.id.tv_loginpage_to_registerpage).setOnClickListener(this);
        findViewById(R.id.tv_loginpage_to_forgotpwdpage).setOnClickListener(this);
        findViewById(R.id.btn_loginpage_login).setOnClickListener(this);
        findViewById(R.id.iv_login_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginAccount.this.finish();
            }
        });
        // The inputs are assigned before the clear buttons are bound and before
        // restoreSavedCredentials, since both use them.
        this.accountInput = findViewById(R.id.et_login_acc);
        this.passwordInput = findViewById(R.id.et_login_pwd);
        EditClearBinder.bind(this.accountInput, findViewById(R.id.iv_login_acc_clear));
        EditClearBinder.bind(this.passwordInput, findViewById(R.id.iv_login_pwd_clear));
        this.restoreSavedCredentials();
    }

}
