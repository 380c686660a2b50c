/*
 * Shows the user's own invite code, two download links and a reward statement taken from
 * ConfigManager, and lets the user enter someone else's code. confirmInvite checks the login
 * state, any earlier invitation, the code length and that the code is not the user's own, then a
 * worker thread calls FeedbackService.bindInviteCode and stores its outcome in fields. A
 * main-looper Handler then hides the progress indicator and runs showBindResult. That method
 * separates a non-zero call result, a server status other than "0", and success. Copy buttons put
 * the invite code or either link on the clipboard.
 */
package com.meldarel.touch.ui;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.monitor.ConfigManager;
import app.monitor.FeedbackService;
import app.item.EditClearBinder;
import app.item.UpdateDialogs;
import app.net.util.UserManager;

import com.meldarel.touch.base.Constants;
import com.meldarel.yoyovpn.R;

import java.util.Arrays;
import java.util.List;

public class InvitationActivity extends AppCompatActivity {

    /**
     * Written on the main thread by confirmInvite and read by the worker thread it starts.
     */
    public String inputCode;
    public TextView tipsView;
    public ProgressBar progressBar;

    private void onBackClick(View v) {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invitation);
        initViews();
    }

    public final void initViews() {
        // Kept in a field because showTips and resetTips both write to it.
        tipsView = findViewById(R.id.tv_invitation_tips);

        findViewById(R.id.iv_invitation_back).setOnClickListener(this::onBackClick);

        findViewById(R.id.btn_invitation_comfirm).setOnClickListener(this::onConfirmButtonClick);

        findViewById(R.id.iv_invitation_code_copy).setOnClickListener(this::onCopyCodeClick);

        findViewById(R.id.iv_invitation_url_dl_copy).setOnClickListener(this::onCopyLink1Click);

        findViewById(R.id.iv_invitation_url_dl_copy2).setOnClickListener(this::onCopyLink2Click);

        EditClearBinder.bind(findViewById(R.id.et_invitation_code_input), findViewById(R.id.iv_invitation_code_clear));

        TextView myCode = findViewById(R.id.tv_invitation_code_my);
        TextView downloadLink1 = findViewById(R.id.tv_invitation_url_dl);
        TextView downloadLink2 = findViewById(R.id.tv_invitation_url_dl2);
        TextView statement1 = findViewById(R.id.tv_invitation_statement1);

        // When logged out the code field is set to an empty string.
        String inviteCode = UserManager.Account.isLoggedIn() ? UserManager.Account.getInviteCode() : "";
        myCode.setText(inviteCode);

        // The config value is trimmed and split on whitespace, so "  a b\n" gives ["a", "b"]. It
        // needs at least two tokens, because get(0) and get(1) are both read below.
        List<String> downloadLinks = Arrays.asList(
                ConfigManager.getConfigValue("download_apk_url")
                        .trim()
                        .split("\\s+")
        );

        downloadLink1.setText(downloadLinks.get(0));
        downloadLink2.setText(downloadLinks.get(1));

        // The invitee reward fills the first format argument and the inviter reward the second.
        String reward_text = String.format(getString(R.string.tv_invite_statement1),
                ConfigManager.getConfigValue("reward_invitee"),
                ConfigManager.getConfigValue("reward_inviter")
        );
        statement1.setText(reward_text);
    }

    /**
     * 邀请码确认按钮点击
     */
    private void onConfirmButtonClick(View v) {
        confirmInvite();
    }

    /**
     * 我的邀请码复制按钮点击
     */
    private void onCopyCodeClick(View v) {
        copyInviteCode();
    }

    /**
     * 下载链接1复制按钮点击
     */
    private void onCopyLink1Click(View v) {
        copyDownloadLink1();
    }

    /**
     * 下载链接2复制按钮点击
     */
    private void onCopyLink2Click(View v) {
        copyDownloadLink2();
    }

    /**
     * Only resetTips writes this in the code here, and it sets it to false.
     */
    public boolean requesting = false;

    /**
     * 确认填写
     */
    public final void confirmInvite() {

        // Only the first failing check is toasted. The server is contacted only after all four
        // checks pass.
        if (!UserManager.Account.isLoggedIn()) {
            UpdateDialogs.showToast(this, getString(R.string.tips_please_login));
            return;
        }

        if (UserManager.Account.hasBeenInvited()) {
            UpdateDialogs.showToast(this, getString(R.string.tips_has_been_invited));
            return;
        }

        EditText editText = findViewById(R.id.et_invitation_code_input);
        inputCode = editText.getText().toString();
        // The code must be exactly 6 chars: "AB12C" is refused.
        if (inputCode.length() != 6) {
            UpdateDialogs.showToast(this, getString(R.string.tips_input_invalid));
            return;
        }
        // The comparison ignores case, so entering "abc123" when the own code is "ABC123" is
        // refused.
        if (UserManager.Account.getInviteCode().equalsIgnoreCase(inputCode)) {
            UpdateDialogs.showToast(this, getString(R.string.tips_input_cant_be_self));
            return;
        }

        // Read on the main thread and captured in a local for the worker.
        String userId = UserManager.Account.getUserId();
        progressBar = UpdateDialogs.showProgress(this, progressBar);
        new Thread(new Runnable() {
            @Override
            public void run() {
                bindInvite(userId, inputCode);
            }
        }).start();
    }

    /**
     * 复制邀请码
     */
    public final void copyInviteCode() {
        // Holds a string resource id chosen by the branch below, and both branches end in the same
        // toast call.
        int info = 0;
        if (!UserManager.Account.isLoggedIn()) {
            info = R.string.tips_please_login;
        } else {
            String code = UserManager.Account.getInviteCode();
            ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            cmb.setPrimaryClip(ClipData.newPlainText("Label", code));
            // A copied invite code uses the same confirmation text as a copied link.
            info = R.string.tips_about_copy_link;
        }

        UpdateDialogs.showToast(this, getString(info));
    }

    /**
     * 复制下载链接1
     */
    public final void copyDownloadLink1() {
        // The config is read again on each click and split the same way as in initViews.
        List<String> downloadLinks = Arrays.asList(
                ConfigManager.getConfigValue("download_apk_url")
                        .trim()
                        .split("\\s+")
        );
        String link = downloadLinks.get(0);
        ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        cmb.setPrimaryClip(ClipData.newPlainText("Label", link));
        UpdateDialogs.showToast(this, getString(R.string.tips_about_copy_link));
    }

    /**
     * 复制下载链接2
     */
    public final void copyDownloadLink2() {
        List<String> downloadLinks = Arrays.asList(
                ConfigManager.getConfigValue("download_apk_url")
                        .trim()
                        .split("\\s+")
        );
        // Index 1 needs the config value to hold at least two whitespace-separated tokens.
        String link = downloadLinks.get(1);
        ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        cmb.setPrimaryClip(ClipData.newPlainText("Label", link));
        UpdateDialogs.showToast(this, getString(R.string.tips_about_copy_link));
    }

    /**
     * Read by showInviteResultTips. 0 gives the info-colored success text, and any other value
     * gives error text in the alert color.
     */
    public int inviteResult;

    /**
     * The Handler below switches on these message codes.
     */
    public final int MSG_HIDE_PROGRESS = 100;
    public final int MSG_BIND_FINISHED = 101;
    public final int MSG_RESET_TIPS = 102;
    public final int MSG_INVITE_RESULT = 103;

    public String bindStatus;
    public String bindMessage;
    public int bindResult;

    /**
     * Runs on the worker thread. bindStatus comes from service.replyCode and bindMessage from
     * service.replyInfo; showBindResult reads them as a status string and a message.
     */
    public final void bindInvite(String userId, String inviteCode) {
        FeedbackService service = new FeedbackService();
        bindResult = service.bindInviteCode(userId, inviteCode);
        bindStatus  = service.replyCode;
        bindMessage = service.replyInfo;

        // The three fields above are set before these messages are sent, so showBindResult reads
        // complete values. The progress bar is hidden first.
        handler.sendEmptyMessage(MSG_HIDE_PROGRESS);
        handler.sendEmptyMessage(MSG_BIND_FINISHED);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // A back key reported as a long press ends the whole process. Every
        // other key passes through.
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

    public final void sendInviteBroadcast() {
        Intent intent = new Intent();
        // setPackage keeps the broadcast inside this app's package.
        intent.setAction(Constants.code1017);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    @SuppressLint("HandlerLeak")
    public final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_HIDE_PROGRESS:
                    progressBar = UpdateDialogs.hideProgress(InvitationActivity.this, progressBar);
                    break;
                case MSG_BIND_FINISHED:
                    showBindResult();
                    break;
                case MSG_RESET_TIPS:
                    resetTips();
                    break;
                case MSG_INVITE_RESULT:
                    showInviteResultTips();
                    break;
            }
        }
    };

    public final void resetTips() {
        // Clears and disables the tip. showTips enables it again when new text arrives.
        tipsView.setEnabled(false);
        tipsView.setText("");
        requesting = false;
    }

    public final void showTips(String info, boolean bAlert) {
        int color = getColor(bAlert ? R.color.tv_tips_alert : R.color.tv_tips_info);
        tipsView.setText(info);
        tipsView.setTextColor(color);
        tipsView.setEnabled(true);
    }

    public final void showInviteResultTips() {
        String info;
        boolean bAlert;
        if (inviteResult == 0) {
            info = getString(R.string.tips_invited_succeed);
            bAlert = false;
        } else {
            info = Constants.getErrorMessage(inviteResult);
            bAlert = true;
        }
        showTips(info, bAlert);
    }

    public final void showBindResult() {
        String tip;

        // A non-zero call result still sends the invite broadcast, shows the error text as an
        // alert, and returns early so the toast at the end does not run twice.
        if (bindResult != 0) {
            sendInviteBroadcast();
            tip = Constants.getErrorMessage(bindResult);
            showTips(tip, true);
            UpdateDialogs.showToast(this, tip);
            return;
        }

        // "0".equals also treats a null bindStatus as failure. In that case the server's own
        // message is shown in the alert color and no broadcast is sent.
        if (!"0".equals(bindStatus)) {
            tip = bindMessage;
            showTips(tip, true);

        } else {

            // Success: the broadcast is sent and the info-colored success text is shown.
            sendInviteBroadcast();

            tip = getString(R.string.tips_invited_succeed);
            showTips(tip, false);
        }

        // One toast covers both branches above, with the same text as the tip.
        UpdateDialogs.showToast(this, tip);
    }
}
