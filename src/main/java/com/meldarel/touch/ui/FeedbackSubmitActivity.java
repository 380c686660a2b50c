/*
 * Collects a feedback type, a reply email and a message, checks them on the main thread, then
 * sends them through FeedbackService on a new background thread. The worker stores the integer
 * result in submitResult and posts two messages to a main-looper Handler. The first message hides
 * the progress indicator. The second shows a toast and a colored tip; on a zero result it also
 * sends an in-package broadcast and starts a 30-second cooldown. On creation the email field is
 * prefilled from private SharedPreferences, and a separate button opens the feedback record
 * screen.
 */
package com.meldarel.touch.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import app.monitor.FeedbackService;
import app.item.EditClearBinder;
import app.item.UpdateDialogs;
import app.net.util.AppUtils;
import app.net.util.UserManager;

import com.meldarel.touch.base.BaseInfoLocal;
import com.meldarel.touch.base.Constants;
import com.meldarel.yoyovpn.R;

public class FeedbackSubmitActivity extends AppCompatActivity {

    public Spinner typeSpinner;
    public EditText emailInput;
    public EditText contentInput;
    public String userId;
    public String email;
    public String content;
    public FeedbackSubmitActivity activity;
    public ProgressBar progressBar;

    public long lastSubmitTime;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback_submit);

        this.activity = this;
        findViewById(R.id.iv_feedbackpay_back).setOnClickListener(v -> finish());

        emailInput   = findViewById(R.id.et_feedback_email);
        contentInput = findViewById(R.id.et_feedback_content);

        ImageView emailClear   = findViewById(R.id.iv_feedback_email_clear);
        ImageView contentClear = findViewById(R.id.iv_feedback_content_clear);
        EditClearBinder.bind(emailInput, emailClear);
        EditClearBinder.bind(contentInput, contentClear);

        findViewById(R.id.btn_feedback_submit).setOnClickListener(v -> submit());

        findViewById(R.id.iv_feedback_record).setOnClickListener(v -> openRecordPage());

        setupTypeSpinner();
        // Must run after emailInput is looked up above, because it writes the stored address into
        // that field.
        restoreSavedEmail();
    }

    public final void setupTypeSpinner() {
        typeSpinner = findViewById(R.id.spinner_feedback_type);
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner position is later used as an index into BaseInfoLocal.feedbackTypes,
                // so the spinner entries must follow that array's order.
                selectedType = position;
                ((TextView) view).setTextColor(activity.getColor(R.color.et_text));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                selectedType = -1;
            }
        });
    }

    /**
     * -1 means nothing is selected. submit rejects both -1 and 0, so only positions 1 and up can
     * be sent.
     */
    public int selectedType = -1;

    public final void restoreSavedEmail() {
        SharedPreferences sp = getSharedPreferences(BaseInfoLocal.userInfoName, MODE_PRIVATE);
        savedEmail = AppUtils.getPrefString(sp, BaseInfoLocal.userInfoEmail);
        if (savedEmail != null && !savedEmail.isEmpty()) {
            emailInput.setText(savedEmail);
        } else {
            // An empty stored value is turned into null, so savedEmail ends up either null or
            // non-empty.
            savedEmail = null;
        }
    }

    /**
     * Checks run in this order: cooldown, type, email, then length. Only the first failure is
     * toasted, and nothing is sent when any check fails.
     */
    public final void submit() {
        /** 不允许短时间内重复提交 */
        if (lastSubmitTime + 30 * 1000 > System.currentTimeMillis()) {
            // lastSubmitTime starts at 0, so the first call passes. After a success at 1,000,000
            // ms, a call at 1,020,000 sees 1,030,000 > 1,020,000 and is refused; a call at
            // 1,030,000 goes through.
            UpdateDialogs.showToast(this, getString(R.string.tips_feedback_dont_submit_frequently));
            return;
        }

        // A missing user id is sent as an empty string, never as null.
        userId  = UserManager.Account.getUserId() == null ? "" : UserManager.Account.getUserId();
        // These are read on the main thread into fields, so the worker thread reads plain strings
        // and never touches views.
        email   = emailInput.getText().toString();
        content = contentInput.getText().toString();

        if (selectedType == -1 || selectedType == 0) {
            UpdateDialogs.showToast(this, getString(R.string.tips_feedback_none_type));
            return;
        }
        if (AppUtils.isEmailInvalid(email)) {
            UpdateDialogs.showToast(this, getString(R.string.tips_invalid_email));
            return;
        }
        // Counts UTF-16 chars, so a 9-character message is refused and a 10-character one is
        // accepted.
        if (content.length() < 10) {
            UpdateDialogs.showToast(this, getString(R.string.tips_feedback_content_too_short));
            return;
        }

        // The returned bar is kept so that hideProgress later gets the same instance.
        progressBar = UpdateDialogs.showProgress(this, progressBar);

        new Thread(new Runnable() {
            @Override
            public void run() {
                String[] allTypes = BaseInfoLocal.feedbackTypes;
                // selectedType is read when the worker runs, not when submit was called.
                String type = allTypes[selectedType];
                FeedbackService service = new FeedbackService();
                // submitResult is written on the worker thread and read on the main thread only
                // after the messages below are handled.
                submitResult = service.submitFeedback(email, type, content, userId);

                // Both messages go to the same looper in this order, so the progress bar is hidden
                // before the result is shown.
                handler.sendEmptyMessage(msgHideProgress);
                handler.sendEmptyMessage(msgFinish);
            }
        }).start();
    }

    /**
     * 0 means success. Any other value is turned into text by Constants.getErrorMessage.
     */
    public int submitResult;

    public final int msgHideProgress = 100;
    public final int msgFinish   = 101;

    @SuppressLint("HandlerLeak")
    public final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case msgHideProgress:
                    progressBar = UpdateDialogs.hideProgress(FeedbackSubmitActivity.this, progressBar);
                    break;
                case msgFinish:
                    showSubmitResult();
                    break;
            }
        }
    };

    public final void showSubmitResult() {
        String tip;

        // Only the success path sends the broadcast and sets the cooldown time, so a failed
        // attempt can be retried at once.
        if (submitResult == 0) {
            tip = getString(R.string.tips_submitfeedback_succeed);
            UpdateDialogs.showToast(this,tip);
            showTips(getString(R.string.tips_submitfeedback_succeed), false);

            sendFeedbackBroadcast();

            lastSubmitTime = System.currentTimeMillis();

        } else {
            // On failure the same error text fills both the toast and the tip, and the tip uses
            // the alert color.
            tip = Constants.getErrorMessage(submitResult);
            UpdateDialogs.showToast(this,tip);
            showTips(Constants.getErrorMessage(submitResult), true);
        }
    }

    public String savedEmail;

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // A back key reported as a long press ends the whole process. Every
        // other key goes through normal dispatch.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.isLongPress()) {
            System.exit(0);
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    public final void sendFeedbackBroadcast() {
        Intent intent = new Intent();
        // setPackage limits delivery to receivers inside this app's own package.
        intent.setAction(Constants.code1019);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    public final void openRecordPage() {
        Intent intent = new Intent();
        intent.setClass(this, FeedbackRecordActivity.class);
        // The callback registered below does nothing with the returned result.
        recordLauncher.launch(intent);
    }

    public ActivityResultLauncher<Intent> recordLauncher;

    {
        // registerForActivityResult must be called before the activity reaches STARTED, and this
        // instance initializer runs during construction.
        recordLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
            }
        });
    }

    public final void showTips(String info, boolean bAlert) {
        TextView tips = findViewById(R.id.tv_feedback_submit_tips);
        // bAlert selects the alert color; otherwise the info color is used.
        int color = getColor(bAlert ? R.color.tv_tips_alert : R.color.tv_tips_info);

        tips.setText(info);
        tips.setTextColor(color);
    }
}
