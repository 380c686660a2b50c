/*
 * Runs one receiver and three timers that together count traffic, report it and watch the session.
 * The receiver adds each flow_size extra to the static flowBytes counter, which is persisted in
 * user preferences, and it stores the last network state. The reporting and polling timers only do
 * work while that state is 1. One timer uploads the counter once it reaches 60 MB, at most every
 * five minutes. One calls reportDeviceInfo about once a minute. One sends the clear-account
 * broadcast after a level-dependent idle time. The static volatile flags reporting and polling
 * mark a tick in progress.
 */
package app.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import app.net.util.AppUtils;
import app.net.util.UserManager;

import com.meldarel.touch.Welcome;
import com.meldarel.touch.base.BaseInfoLocal;
import com.meldarel.touch.base.Constants;

import java.util.Timer;
import java.util.TimerTask;

public class FlowMonitor {
    public Context context;
    /**
     * Bytes counted and not yet uploaded this month, shared by every instance. Changes to it are
     * synchronized on FlowMonitor.class.
     */
    public static volatile long flowBytes;
    public static volatile boolean reporting;
    /**
     * Time of the last successful upload. It is 0 at start, so the first eligible tick may upload
     * at once.
     */
    public static volatile long lastUploadTime;
    /**
     * Start time of the last successful poll tick; 0 at start, so the first eligible tick polls.
     */
    public static volatile long lastPollTime;
    public static volatile boolean polling;
    /**
     * Last state from the code1025 broadcast. It is -1 until one arrives, and 3 if the broadcast
     * has no state extra.
     */
    public static volatile int networkState = -1;

    public FlowMonitor(Context context) {
        this.context = context;
    }

    /**
     * The receiver is registered before the timers start, and startFlowReporting loads the saved
     * counter before scheduling its first tick.
     */
    public void start() {
        registerFlowReceiver();
        startFlowReporting();
        startPollingStatus();
        startDisconnectWatch();
    }


    public final void registerFlowReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Constants.code1026);
        filter.addAction(Constants.code1025);
        AppUtils.registerReceiver(context, flowReceiver, filter);
    }

    /**
     * A missing flow_size extra reads as 0, which addFlowBytes ignores.
     */
    public final BroadcastReceiver flowReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            if (Constants.code1026.equals(action)) {
                long size = intent.getLongExtra("flow_size", 0);
                addFlowBytes(size);
            } else if (Constants.code1025.equals(action)) {
                networkState = intent.getIntExtra("state", 3);
            }
        }
    };

    // restores this month's counted traffic, resetting it when a new month has begun
    public final void loadFlowUsage() {
        try {
            String currMonth = AppUtils.getCurrentMonth();
            SharedPreferences prefs = context.getSharedPreferences(BaseInfoLocal.userInfoName, Context.MODE_PRIVATE);
            String lastMonth = AppUtils.getString(prefs, "flow_month");
            // An empty stored month, as on first run, counts as a change. Bytes left un-uploaded
            // from the earlier month are dropped.
            if (lastMonth.isEmpty() || !lastMonth.equals(currMonth)) {
                AppUtils.putString(prefs, "flow_month", currMonth);
                flowBytes = 0;
                AppUtils.putLong(prefs, BaseInfoLocal.flowSizeTotal, flowBytes);
            } else {
                flowBytes = AppUtils.getLong(prefs, BaseInfoLocal.flowSizeTotal);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The addition holds the same lock as the upload subtraction, so neither update overwrites the
     * other. The saved value is read from the field after the lock is released.
     */
    public final void addFlowBytes(long bytes) {
        if (bytes <= 0) return;
        SharedPreferences prefs = context.getSharedPreferences(BaseInfoLocal.userInfoName, Context.MODE_PRIVATE);
        synchronized (FlowMonitor.class) {
            flowBytes += bytes;
        }
        AppUtils.putLong(prefs, BaseInfoLocal.flowSizeTotal, flowBytes);
    }

    /**
     * Persists the given value without changing flowBytes.
     */
    public final void saveFlowBytes(long val) {
        SharedPreferences prefs = context.getSharedPreferences(BaseInfoLocal.userInfoName, Context.MODE_PRIVATE);
        AppUtils.putLong(prefs, BaseInfoLocal.flowSizeTotal, val);
    }

    /**
     * First run after 10 s, then every 3 s. reportDeviceInfo runs at most once per 60 s unless
     * UserManager.forceCheck is set. Any failure sets that flag, so the next tick retries.
     */
    public final void startPollingStatus() {
        new Timer().scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                try {
                    if (!UserManager.Account.isLoggedIn()) {
                        sendLoggedOutBroadcast();
                        return;
                    }
                    if (networkState != 1) {
                        sendDisconnectBroadcast();
                        return;
                    }
                    if (polling) return;
                    polling = true;
                    long now = System.currentTimeMillis();
                    if (UserManager.forceCheck) {
                        UserManager.forceCheck = false;
                    } else {
                        // Example: last success at 100 000 ms. A tick at 150 000 returns because
                        // 160 000 > 150 000, while a tick at 160 003 proceeds.
                        if (lastPollTime + 60000 > now) return;
                    }
                    FeedbackService svc = new FeedbackService();
                    int result = svc.reportDeviceInfo();
                    if (result == 0) {
                        // The recorded time is the tick's start, not the end of the call.
                        lastPollTime = now;
                        sendLimitBroadcast();
                    } else {
                        UserManager.forceCheck = true;
                    }
                } catch (Exception e) {
                    UserManager.forceCheck = true;
                } finally {
                    polling = false;
                }
            }
        }, 10_000, 3_000);
    }

    /**
     * First tick after 10 s, then every 10 s.
     */
    public final void startFlowReporting() {
        loadFlowUsage();
        new Timer().scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                try {
                    if (!Welcome.isConfigEnabled()) return;
                    if (networkState != 1) {
                        sendDisconnectBroadcast();
                        return;
                    }
                    if (reporting) return;
                    reporting = true;
                    // Every early return clears reporting. Otherwise later ticks would stop at
                    // the reporting check.
                    if (UserManager.state != 0 && UserManager.state != 1) {
                        reporting = false;
                        sendClearAccountBroadcast();
                        return;
                    }
                    if (!UserManager.Account.isLoggedIn()) {
                        reporting = false;
                        sendLoggedOutBroadcast();
                        return;
                    }
                    // Reached only when online and logged in. This broadcast goes out on every
                    // such tick, whether or not an upload follows.
                    sendDisconnectBroadcast();
                    // report only once at least 60 MB have been used
                    if (flowBytes < 62914560L) {
                        reporting = false;
                        return;
                    }
                    long now = System.currentTimeMillis();
                    // Example: with an upload at 1 000 000 ms, ticks before 1 300 000 ms return
                    // here.
                    if (lastUploadTime > now - 300000) {
                        reporting = false;
                        return;
                    }
                    FeedbackService svc = new FeedbackService();
                    // pending snapshots the counter so bytes the receiver adds during the upload
                    // survive the subtraction. With 70 MB sent and 2 MB arriving meanwhile, 2 MB
                    // remain.
                    long pending = flowBytes;
                    int result = svc.reportFlowUsage(UserManager.Account.getEmail(), pending);
                    if (result == 0) {
                        synchronized (FlowMonitor.class) {
                            flowBytes = flowBytes - pending;
                            // Keeps the counter non-negative if it fell below pending during the
                            // upload.
                            flowBytes = flowBytes >= 0 ? flowBytes : 0;
                        }
                        saveFlowBytes(flowBytes);
                        lastUploadTime = now;
                    }
                    reporting = false;
                } catch (Exception e) {
                    reporting = false;
                }
            }
        }, 10_000, 10_000);
    }

    /**
     * Every 10 s after a 5 s delay, it compares now with UserManager.lastActiveTime plus a limit
     * set by the level string. The limit is 600 000 ms for the ordinary and member levels and 1
     * 200 000 ms for the trial and VIP levels. Other levels are never cleared here. The broadcast
     * repeats on each tick while the limit stays exceeded.
     */
    public final void startDisconnectWatch() {
        new Timer().scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (UserManager.idleCheckDisabled) return;
                long now = System.currentTimeMillis();
                String level = UserManager.Account.getLevel();
                if (("" + Constants.getOrdinaryLevel()).equals(level) || ("" + Constants.getMemberLevel()).equals(level)) {
                    if (now > UserManager.lastActiveTime + 600000) {
                        sendClearAccountBroadcast();
                    }
                } else if (("" + Constants.getTrialLevel()).equals(level) || ("" + Constants.getVipLevel()).equals(level)) {
                    if (now > UserManager.lastActiveTime + 1200000) {
                        sendClearAccountBroadcast();
                    }
                }
            }
        }, 5_000, 10_000);
    }

    /**
     * Clears the logged-in flag before broadcasting. HeartbeatMonitor's account-changed broadcast
     * uses the same action.
     */
    public final void sendLoggedOutBroadcast() {
        UserManager.Account.setLoggedIn(false);
        Intent i = new Intent();
        i.setAction(Constants.code1022);
        i.setPackage(context.getPackageName());
        context.sendBroadcast(i);
    }

    /**
     * Like every broadcast here, setPackage limits delivery to this app's own package.
     */
    public final void sendDisconnectBroadcast() {
        Intent i = new Intent();
        i.setAction(Constants.code1021);
        i.setPackage(context.getPackageName());
        context.sendBroadcast(i);
    }

    public final void sendClearAccountBroadcast() {
        Intent i = new Intent();
        i.setAction(Constants.code1018);
        i.setPackage(context.getPackageName());
        context.sendBroadcast(i);
    }

    /**
     * Carries the current logged-in state in the "l" extra.
     */
    public final void sendLimitBroadcast() {
        Intent i = new Intent();
        i.setAction(Constants.code1005);
        i.putExtra("l", UserManager.Account.isLoggedIn());
        i.setPackage(context.getPackageName());
        context.sendBroadcast(i);
    }
}
