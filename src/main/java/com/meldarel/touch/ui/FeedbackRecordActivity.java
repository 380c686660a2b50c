/*
 * Shows the signed-in user's feedback history in a vertical RecyclerView. Records load on
 * creation, on a tap of the refresh area and whenever the app broadcasts the action
 * Constants.code1019. Each load fetches on a worker thread through FeedbackService and posts a
 * success or failure message to a main-looper handler. The handler then shows the list or a
 * refresh button and hides the progress bar. The worker replaces feedbackList, and showRecords
 * builds a fresh adapter over it.
 */
package com.meldarel.touch.ui;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.net.util.AppUtils;
import app.net.util.UserManager;
import app.monitor.FeedbackService;
import app.item.FeedbackAdapter;
import app.item.UpdateDialogs;

import com.meldarel.touch.base.BaseInfoLocal;
import com.meldarel.touch.base.Constants;
import com.meldarel.touch.pojo.FeedbackVO;
import com.meldarel.yoyovpn.R;

import java.util.ArrayList;
import java.util.List;

public class FeedbackRecordActivity extends AppCompatActivity {
    private final int MSG_LOADING = 0x65, MSG_LOAD_SUCCEED = 0x66, MSG_LOAD_FAILED = 0x67, CODE_FEEDBACK_RECORD = 1007;
    /**
     * Holds the same reference as this, and is used inside the handler to reach the activity.
     */
    private FeedbackRecordActivity selfActivity;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    /**
     * Written on the worker thread before the handler message is sent, and compared with 0 there
     * to choose success or failure.
     */
    private int resultCode;
    private List<FeedbackVO> feedbackList = null;
    private FeedbackAdapter adapter = null;

    @SuppressLint("HandlerLeak")
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_LOAD_SUCCEED:
                    hideRefreshButton();
                    showRecords();
                    break;
                case MSG_LOAD_FAILED:
                    UpdateDialogs.showToast(selfActivity, selfActivity.getString(R.string.tips_requestdata_failed));
                    showRefreshButton();
                    break;
                default:
                    return;
            }
            // Runs after both success and failure. Unknown messages return before this and leave
            // the progress bar as it is.
            progressBar = UpdateDialogs.hideProgress(FeedbackRecordActivity.this, progressBar);
        }
    };

    private void registerFeedbackReceiver() {
        IntentFilter intFilter = new IntentFilter();
        intFilter.addAction(Constants.code1019);
        // Registered on the application context, which is why onDestroy unregisters from that same
        // context.
        AppUtils.registerReceiver(getApplicationContext(), feedbackReceiver, intFilter);
    }

    private final BroadcastReceiver feedbackReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (Constants.code1019.equals(action)) {
                // Broadcast-triggered reloads count as automatic, so a logged-out user gets only
                // the refresh button and no login toast.
                loadRecords(false);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback_record);
        selfActivity = this;
        findViewById(R.id.iv_feedback_record_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setupRefresh();
        registerFeedbackReceiver();
        initRecyclerView();
    }

    @Override
    public void onDestroy() {
        // Exceptions from unregistering are swallowed so super.onDestroy still runs. The receiver
        // was registered on the application context.
        try {
            getApplicationContext().unregisterReceiver(feedbackReceiver);
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    private void setupRefresh() {
        findViewById(R.id.fl_feedback_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadRecords(true);
            }
        });
        // The refresh area starts hidden and appears only after a failed or skipped load.
        hideRefreshButton();
    }

    private void showRefreshButton() {
        findViewById(R.id.fl_feedback_refresh).setVisibility(View.VISIBLE);
    }

    private void hideRefreshButton() {
        findViewById(R.id.fl_feedback_refresh).setVisibility(View.INVISIBLE);
    }

    private void initRecyclerView() {
        feedbackList = new ArrayList<>();
        recyclerView = findViewById(R.id.recyclerview_feedback);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        // The first adapter is built over an empty list so the view has an adapter before any data
        // arrives.
        adapter = new FeedbackAdapter(this, feedbackList, recyclerView.getLayoutManager(), BaseInfoLocal.feedbackTypeLabels);
        recyclerView.setAdapter(adapter);
        loadRecords(false);
    }

    private void loadRecords(final boolean manually) {
        // Automatic loads while logged out stop quietly and show the refresh button. A manual tap
        // falls through and, after the second check, also shows a login toast.
        if (!manually && !UserManager.account.isLoggedIn()) {
            progressBar = UpdateDialogs.hideProgress(FeedbackRecordActivity.this, progressBar);
            showRefreshButton();
            return;
        }

        hideRefreshButton();
        progressBar = UpdateDialogs.showProgress(FeedbackRecordActivity.this, progressBar);
        // The second check handles the manual path. The progress bar shown just above is hidden
        // again before returning.
        if (!UserManager.account.isLoggedIn()) {
            progressBar = UpdateDialogs.hideProgress(FeedbackRecordActivity.this, progressBar);
            showRefreshButton();
            showLoginRequired();
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                FeedbackService api = new FeedbackService();
                String email = UserManager.account.getEmail();
                // A nonzero status ends the load with the failure message, and the existing list
                // is kept.
                resultCode = api.downloadFeedback(email);
                if (resultCode != 0) {
                    handler.sendEmptyMessage(MSG_LOAD_FAILED);
                    return;
                }
                // feedbackList now points to the service's list object, which showRecords reads on
                // the main thread.
                feedbackList = api.getFeedbackList();
                handler.sendEmptyMessage(MSG_LOAD_SUCCEED);
            }
        }).start();
    }

    private void showLoginRequired() {
        UpdateDialogs.showToast(this, getString(R.string.tips_please_login));
    }

    private void showRecords() {
        ((TextView) findViewById(R.id.tv_feedback_record_count)).setText(feedbackList.size() + "");
        // An empty result updates the count to 0, shows a toast and clears the earlier rows.
        if (feedbackList.size() == 0) {
            UpdateDialogs.showToast(this, getString(R.string.tips_feedback_record_no_record));
        }
        // A new adapter is built because the earlier one was created around the previous list
        // object, not the one the worker just assigned.
        adapter = new FeedbackAdapter(this, feedbackList, recyclerView.getLayoutManager(), BaseInfoLocal.feedbackTypeLabels);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // 判断各键值是否按下
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.isLongPress()) {
            // A long press of back ends the whole process and consumes the event.
            System.exit(0);
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onBackPressed() {
        // Back simply closes the screen. The receiver is released in onDestroy.
        finish();
    }
}
