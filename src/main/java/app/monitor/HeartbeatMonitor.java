/*
 * Checks the stored account and token through FeedbackService.authorize on a one-second timer. A
 * check runs when a listed broadcast asks for one or when three minutes have passed since the
 * last. The receiver and the timer share lastCheckTime and the static needsCheck flag: one action
 * stamps the time, four set the flag, and one more asks UserManager for a refresh. heartbeat maps
 * the result to account changes and broadcasts: 0 keeps the user logged in, 23 and 38 log out, and
 * 38 also clears credentials. Any other result requests another check.
 */
package app.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;

import app.net.util.AppUtils;
import app.net.util.UserManager;

import com.meldarel.touch.Welcome;
import com.meldarel.touch.base.Constants;

import java.util.Timer;
import java.util.TimerTask;

public class HeartbeatMonitor {
    public final Context context;
    /**
     * Starts at 0, so the first eligible tick runs heartbeat at once because the gap already
     * exceeds 180 000 ms.
     */
    public volatile long lastCheckTime = 0;
    public static volatile boolean needsCheck;
    /**
     * Set during a tick and cleared in finally, even after an exception.
     */
    public static volatile boolean checking;

    public HeartbeatMonitor(Context context) {
        this.context = context;
    }

    public void start() {
        registerReceiver();
        startTimer();
    }

    public final void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Constants.code1014);
        filter.addAction(Constants.code1024);
        filter.addAction(Constants.code1016);
        filter.addAction(Constants.code1015);
        filter.addAction(Constants.code1017);
        filter.addAction(Constants.code1027);
        AppUtils.registerReceiver(context, receiver, filter);
    }

    public final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            if (Constants.code1014.equals(action)) {
                lastCheckTime = System.currentTimeMillis();
            } else if (Constants.code1024.equals(action) || Constants.code1016.equals(action)
                    || Constants.code1015.equals(action) || Constants.code1017.equals(action)) {
                needsCheck = true;
            } else if (Constants.code1027.equals(action)) {
                UserManager.Account.requestRefresh();
            }
        }
    };

    public final void startTimer() {
        new Timer().scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                try {
                    if (!Welcome.isConfigEnabled()) return;
                    if (checking) return;
                    // Only UserManager.state 0 or 1 allows a check, as in FlowMonitor's reporting
                    // timer.
                    if (UserManager.state != 0 && UserManager.state != 1) return;
                    checking = true;
                    long now = System.currentTimeMillis();
                    // A requested check comes before the three-minute rule. The flag is cleared
                    // before the call, so a request arriving during it is kept for the next tick.
                    if (needsCheck) {
                        needsCheck = false;
                        heartbeat();
                    } else if (now - lastCheckTime > 180_000) {
                        // no heartbeat for three minutes
                        heartbeat();
                    } else {
                        SystemClock.sleep(1);
                    }
                } catch (Exception e) {
                    // An exception from heartbeat asks for another check on the next tick, about a
                    // second later.
                    needsCheck = true;
                } finally {
                    checking = false;
                }
            }
        }, 1, 1_000);
    }

    public final void heartbeat() {
        long now = System.currentTimeMillis();
        // Missing credentials count as logged out without a network call. lastCheckTime still
        // moves, so the next timed check waits another three minutes.
        if (UserManager.Account.getEmail() == null || UserManager.Account.getToken() == null) {
            UserManager.Account.setLoggedIn(false);
            lastCheckTime = now;
            sendAccountChangedBroadcast();
            return;
        }
        FeedbackService svc = new FeedbackService();
        String account = UserManager.Account.getEmail();
        String token = UserManager.Account.getToken();
        int result = svc.authorize(account, token);
        if (result == 23 ) {
            UserManager.Account.logout();
            lastCheckTime = now;
            sendAccountChangedBroadcast();
            sendAlertBroadcast();
        } else if (result == 0) {
            UserManager.Account.setLoggedIn(true);
            lastCheckTime = now;
            sendAccountChangedBroadcast();
            sendStatusBroadcast();
        } else if (result==38){
            UserManager.Account.logout();
            lastCheckTime = now;
            UserManager.Account.clearCredentials();
            sendAccountChangedBroadcast();
            sendAlertBroadcast();
        }else {
            // Other results, including 4 from an exception in authorize, leave the account as it
            // is and retry on the next tick; lastCheckTime moves forward anyway.
            needsCheck = true;
            lastCheckTime = now;
        }
        AppUtils.logInfo("------- heartbeatTimer end --------");
    }

    public final void sendStatusBroadcast() {
        Intent i = new Intent();
        i.setAction(Constants.code1007);
        i.setPackage(context.getPackageName());
        context.sendBroadcast(i);
    }

    public final void sendAccountChangedBroadcast() {
        Intent i = new Intent();
        i.setAction(Constants.code1022);
        i.setPackage(context.getPackageName());
        context.sendBroadcast(i);
    }

    public final void sendAlertBroadcast() {
        Intent i = new Intent();
        i.setAction(Constants.code1023);
        i.setPackage(context.getPackageName());
        context.sendBroadcast(i);
    }
}
