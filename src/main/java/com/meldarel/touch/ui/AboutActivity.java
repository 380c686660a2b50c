/*
 * Shows the about screen: the installed version, whether the server config holds a newer one, and
 * rows that open or copy one of two download links, open the terms page, or request an update
 * reward. setupViews computes hasUpdate once, and both update rows read it. The download links
 * come from the config value "download_apk_url", a whitespace-separated list where index 0 is the
 * first link and 1 the second. The reward request runs on a worker thread that stores resultCode
 * and then posts message codes to a main-looper handler, which hides the progress bar, shows
 * toasts and opens links.
 */
package com.meldarel.touch.ui;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.net.util.AppUtils;
import app.net.util.UserManager;
import app.monitor.ConfigManager;
import app.monitor.FeedbackService;
import app.monitor.AppConfig;
import app.item.UpdateDialogs;

import com.meldarel.touch.base.BaseInfoLocal;
import com.meldarel.touch.base.Constants;
import com.meldarel.yoyovpn.R;

import java.util.Arrays;
import java.util.List;

public class AboutActivity extends AppCompatActivity {
    /**
     * Set to this in onCreate; the handler passes it as the context for its toasts.
     */
    public AboutActivity activity;
    public ProgressBar progressBar;
    /**
     * Codes for handler messages; each is sent with sendEmptyMessage, and handleMessage picks the
     * action by msg.what.
     */
    public final int msgDismissProgress=101;
    public final int msgNoNeedUpdate=102;
    public final int msgOpenFirstLink =103;
    public final int msgUpdateSucceed=104;
    public final int msgShowError=105;
    public final int msgShowErrorRetry=106;
    public final int msgOpenSecondLink =107;

    /**
     * Computed once in setupViews and not refreshed while the activity lives.
     */
    public boolean hasUpdate=false;
    public String versionText;
    /**
     * Written by the reward worker thread before it posts msgShowError; the handler reads it to
     * pick the error text.
     */
    public int resultCode ;

    @SuppressLint("HandlerLeak")
    public final Handler handler=new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case msgNoNeedUpdate:
                    UpdateDialogs.showToast(activity,activity.getResources().getString(R.string.tips_about_check_update_no_need));
                    break;
                case msgUpdateSucceed :
                    UpdateDialogs.showToast(activity,getString(R.string.tips_get_reward_updating_succeed));
                    break;
                case msgShowError:
                // Both codes show the same text, looked up from the stored resultCode.
                case msgShowErrorRetry:
                    UpdateDialogs.showToast(activity,Constants.getErrorMessage(resultCode));
                    break;
                case msgOpenFirstLink :
                    openDownloadLink(0);
                    break;
                case msgOpenSecondLink :
                    openDownloadLink(1);
                    break;
                case msgDismissProgress:
                    UpdateDialogs.hideProgress(AboutActivity.this,progressBar);
                    // Cleared so the next request hands a null bar to UpdateDialogs.showProgress.
                    progressBar=null;
                    break;
                default:
                    AppUtils.logInfo("unknown msg!");
                    break;
            }
        }
    };

    /**
     * Goes through the handler instead of opening the link directly, so the link opens after the
     * current click callback returns.
     */
    public final void handleFirstUpdate() {
        if (hasUpdate){
            handler.sendEmptyMessage(msgOpenFirstLink);
        }else{
            handler.sendEmptyMessage(msgNoNeedUpdate);
        }
    }
    public final void handleSecondUpdate() {
        if (hasUpdate){
            handler.sendEmptyMessage(msgOpenSecondLink);
        }else{
            handler.sendEmptyMessage(msgNoNeedUpdate);
        }
    }

    /**
     * Compares numeric version codes: server "42" against local 41 gives true, and equal codes
     * give false. A code that is not a number makes Long.parseLong throw NumberFormatException,
     * which propagates up through setupViews.
     */
    public final boolean hasNewerVersion() {
        long serverVersion=Long.parseLong(AppConfig.baseConfig.getVersionApp().getVersionCode());
        long localVersion= BaseInfoLocal.getVersionCode();
        return serverVersion>localVersion;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // A long press of Back ends the whole process. Only the first repeat of a held key
        // carries the long-press flag, so it acts once per press.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK){
            if (event.isLongPress()){
                System.exit(0);return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        activity=this;

        findViewById(R.id.iv_about_back).setOnClickListener((v)->{
            onBackClick(v);
        });
        setupViews();
    }

    public final void requestRewardUpdate(){
        // A logged-out user gets only a toast; no request is sent.
        if (!UserManager.account.isLoggedIn()){
            UpdateDialogs.showToast(AboutActivity.this,getString(R.string.tips_please_login));
            return;
        }

        // Read on the UI thread and captured by the runnable.
        String token= UserManager.account.getToken();
        // Receives the current field, which is null after a previous dismiss, and keeps the
        // returned bar for the later hideProgress.
        progressBar=UpdateDialogs.showProgress(AboutActivity.this,progressBar);
        new Thread(new Runnable() {
            @Override
            public void run() {
                FeedbackService feedback=new FeedbackService();
                resultCode =feedback.applyUpdateReward(token);
                // Queued before any result message, so the bar is hidden before the toast appears,
                // whatever the outcome.
                handler.sendEmptyMessage(msgDismissProgress);

                // 0 means success and 34, 35 or 36 show an error toast; any other code only hides
                // the progress bar.
                if (resultCode ==0){
                    handler.sendEmptyMessage(msgUpdateSucceed);
                }else if (resultCode ==35||
                        resultCode ==34 ||
                        resultCode ==36)
                {
                    handler.sendEmptyMessage(msgShowError);
                }
            }
        }).start();
    }

    /**
     * The config value holds two URLs. A Chinese locale uses the first and any other locale the
     * second. Any exception, such as a missing value, a single URL, or no app to handle the
     * intent, is only logged, so the tap does nothing.
     */
    public final void openServerTerms() {
        try {
            String url=ConfigManager.getConfigValue("url_terms_of_service");
            // Trimming first matters: " a b".split("\\s+") gives ["", "a", "b"], which would shift
            // every index by one.
            url=url.trim();

            List<String> list = Arrays.asList(url.split("\\s+"));
            String appUrl;
            if (BaseInfoLocal.isChineseLocale()){
                appUrl=list.get(0).trim();
            }else{
                appUrl=list.get(1).trim();
            }

            Uri uri = Uri.parse(appUrl);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // Starts the browser or other viewer as a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }catch (Exception e){
            AppUtils.logError(e.getMessage());
        }
    }

    /**
     * No try block here, so a missing value or an absent entry throws from this click handler.
     */
    public final void copyFirstDownloadLink(){
        String url=ConfigManager.getConfigValue("download_apk_url");
        url=url.trim();

        List<String> list = Arrays.asList(url.split("\\s+"));
        String appUrl=list.get(0);
        ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        cmb.setPrimaryClip(ClipData.newPlainText("Label", appUrl));

        UpdateDialogs.showToast(activity,getString(R.string.tips_about_copy_link));
    }
    public final void copySecondDownloadLink(){
        String url=ConfigManager.getConfigValue("download_apk_url");
        url=url.trim();

        List<String> list = Arrays.asList(url.split("\\s+"));
        String appUrl=list.get(1);
        ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        cmb.setPrimaryClip(ClipData.newPlainText("Label", appUrl));

        UpdateDialogs.showToast(activity,getString(R.string.tips_about_copy_link));
    }
    /**
     * index 0 or 1 selects the link; a missing entry or a failed activity start is only logged.
     */
    public final void openDownloadLink(int index) {
        try {
            String url=ConfigManager.getConfigValue("download_apk_url");
            url=url.trim();

            List<String> list = Arrays.asList(url.split("\\s+"));
            String appUrl=list.get(index).trim();

            Uri uri = Uri.parse(appUrl);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }catch (Exception e){
            AppUtils.logError(e.getMessage());
        }
    }

    private void onServerTermsClicked(View view){openServerTerms();}
    private void onFirstUpdateClick(View v){
        handleFirstUpdate();
    }
    private void onSecondUpdateClick(View v){
        handleSecondUpdate();
    }
    private void onShareClick(View v){
        copyFirstDownloadLink();
    }
    private void onShareClick2(View v){
        copySecondDownloadLink();
    }
    private void onRewardUpdateClick(View v){requestRewardUpdate();}
    private void onBackClick(View v){finish();}

    public final void setupViews() {
        // Computed first because the version label colour and both update rows depend on it.
        hasUpdate=hasNewerVersion();
        versionText= BaseInfoLocal.getVersionName();
        TextView tvVersion=findViewById(R.id.tv_about_version_label);
        TextView versionRenewable=findViewById(R.id.tv_about_version_renewable);
        tvVersion.setText(versionText);
        if (hasUpdate){
            String renewable=getString(R.string.tv_about_version_not_latest);
            // The string resource's format placeholder receives the server's version name.
            renewable=String.format(renewable,AppConfig.baseConfig.getVersionApp().getVersionName());
            versionRenewable.setTextColor(Color.RED);
            versionRenewable.setText(renewable);
        }else{
            versionRenewable.setText(getString(R.string.tv_about_version_is_latest));
        }

        findViewById(R.id.ll_about_server_terms).setOnClickListener((v)->{onServerTermsClicked(v);});
        findViewById(R.id.ll_about_update).setOnClickListener((v)->{onFirstUpdateClick(v);});
        findViewById(R.id.ll_about_update2).setOnClickListener((v)->{onSecondUpdateClick(v);});
        findViewById(R.id.ll_about_share).setOnClickListener((v)->{onShareClick(v);});
        findViewById(R.id.ll_about_share2).setOnClickListener((v)->{onShareClick2(v);});
        findViewById(R.id.ll_about_reward_update).setOnClickListener((v)->{onRewardUpdateClick(v);});
    }
}
