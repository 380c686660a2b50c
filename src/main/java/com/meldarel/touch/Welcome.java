/*
 * Launch screen that prepares process-wide state and then starts MainActivity. onCreate calls
 * initialize, which resets a start flag in shared preferences, records the network type in
 * UserManager and requests network callbacks. It then loads BaseInfoLocal and a SessionStore,
 * registers a screen-state receiver, sets the flag from the cached-config check, opens
 * MainActivity and starts a background refresh. onDestroy releases the receiver and the network
 * callback.
 */
package com.meldarel.touch;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import app.monitor.ConfigManager;
import app.monitor.SessionStore;
import app.net.util.AppUtils;
import app.net.util.UserManager;

import com.meldarel.touch.base.BaseInfoLocal;
import com.meldarel.touch.base.Constants;
import com.meldarel.yoyovpn.R;

/**
 * 欢迎页界面
 */

public class Welcome extends AppCompatActivity {

    /**
     * Set to the newest instance in onCreate; isConfigEnabled and initialize read it.
     */
    public static Welcome activeInstance;
    public final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // This action finishes the activity and then exits the whole process. Screen off
            // records the time in UserManager, and user present marks the screen on and clears
            // that time. Other registered actions have no branch here and do nothing.
            if (Constants.code1000.equals(action)) {
                Welcome.this.finish();
                System.exit(0);
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                UserManager.screenOn = false;
                UserManager.screenOffTime = System.currentTimeMillis();
            } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                UserManager.screenOn = true;
                UserManager.screenOffTime = 0;
            }
        }
    };

    /**
     * Reads the flag that saveStartFlag writes and returns true only if key "2" holds "1". Any
     * exception, including one from a null activeInstance, yields false.
     */
    public static boolean isConfigEnabled() {
        boolean isconfig = false;
        try {
            SharedPreferences sp = activeInstance.getSharedPreferences(
                    "100000002BASE_CONFIG",
                    Context.MODE_PRIVATE);
            String isConfigStr = AppUtils.getPref(sp, "2");
            isconfig = "1".equals(isConfigStr);
        } catch (Exception e) {

        }
        return isconfig;
    }

    // the callback that registerNetworkCallback requested, released in onDestroy
    public ConnectivityManager.NetworkCallback networkCallback;

    /**
     * Registered in a field initialiser so it exists before the activity starts, as the AndroidX
     * result API requires; the result itself is ignored.
     */
    public ActivityResultLauncher<Intent> launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        // 页面返回时调用
    });

    /**
     * Launches MainActivity again through the same launcher, in addition to the launch that
     * initialize already performs.
     */
    private void onEnterClicked(View view) {
        openMainActivity();
    }

    /**
     * 网络类型 (cellular、wifi、none)
     *
     * @return 1: wifi
     *         0：蜂窝网络
     *         -1： 断网
     */
    public int updateNetworkType() {

        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Because -1 is the default, it is returned below API 23 or after a caught exception, and
        // UserManager.networkType keeps its old value in those cases.
        int ret = -1;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                if (null == cm) {
                    // Returns without updating UserManager.networkType.
                    return -1;
                }

                Network network = cm.getActiveNetwork();
                NetworkCapabilities nc = cm.getNetworkCapabilities(network);
                if (null == nc) {
                    UserManager.networkType = -1;
                    return -1;
                }

                // Wi-Fi is tested first, so a network that has both Wi-Fi and cellular transports
                // yields 1.
                if (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    ret = 1;
                } else if (nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    ret = 0;
                } else {
                    UserManager.networkType = -1;
                    return -1;
                }

                UserManager.networkType = ret;
            } catch (Exception e) {
                AppUtils.logInfo(e.getMessage());
            }
        }
        return ret;
    }


    /**
     * Runs the refresh off the main thread. UserManager.sessionStore must already be set by
     * initSessionStore.
     */
    public final void startServerRefresh() {
        // The lambda reads UserManager.sessionStore only when the new thread runs, so it fails if
        // initSessionStore has not run. Each call starts a separate thread.
        Thread updateThread = new Thread(() -> UserManager.sessionStore.refreshIp());
        updateThread.start();
    }

    public final int loadCachedConfig(Context context) {
        return new ConfigManager().loadConfigIfFresh(context);
    }

    public final void registerScreenReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Constants.code1000);
        intentFilter.addAction(Constants.code1027);
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_USER_PRESENT);
        // Registered on the application context, which is why onDestroy unregisters from that same
        // context.
        AppUtils.registerReceiver(getApplicationContext(), screenReceiver, intentFilter);
    }


    public final void initSessionStore() {
        UserManager.sessionStore = new SessionStore(getApplicationContext());
        // load runs on the calling thread, so initialize continues only after it returns.
        UserManager.sessionStore.load();
    }

    @Override
    @SuppressLint("StaticFieldLeak")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        findViewById(R.id.tv_welcome_enter).setOnClickListener(v -> onEnterClicked(v));
        // Must come before initialize, which passes activeInstance to loadCachedConfig.
        activeInstance = this;
        initialize();
    }

    @Override
    public void onDestroy() {
        getApplicationContext().unregisterReceiver(screenReceiver);
        // Stays null below API 23, where no callback is requested.
        if (networkCallback != null) {
            ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).unregisterNetworkCallback(networkCallback);
        }
        super.onDestroy();
    }

    public final void initialize() {
        // Reset first, so the flag ends up "1" only when this launch's loadCachedConfig returns 0.
        saveStartFlag(false);

        //获取网络类型
        updateNetworkType();

        registerNetworkCallback();

        BaseInfoLocal bl = new BaseInfoLocal();
        // Fills the BaseInfoLocal and ConfigKeys statics before the session store and the later
        // steps run.
        bl.loadConfig(getApplicationContext());

        // 初始化服务核心内容
        initSessionStore();

        registerScreenReceiver();

        int status = loadCachedConfig(activeInstance);
        // Any status other than 0 leaves the flag at "0".
        if (status ==  0) {
            saveStartFlag(true);
        }
        // MainActivity is launched first, and the refresh thread then runs in the background while
        // it opens.
        openMainActivity();
        startServerRefresh();
    }

    public final void openMainActivity() {
        Intent intent = new Intent();
        intent.setClass(this, MainActivity.class);
        launcher.launch(intent);
    }

    public final void sendNetworkAvailableBroadcast() {
        Intent intent = new Intent();
        intent.setAction(Constants.code1027);
        // Restricted to this app's package, so only its own receivers get it, such as
        // screenReceiver, whose filter lists this action.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }


    public final void saveStartFlag(boolean sign) {
        SharedPreferences sp = getSharedPreferences(
                "100000002BASE_CONFIG",
                Context.MODE_PRIVATE);
        String signFlag;
        if (sign) {
            signFlag = "1";
        } else {
            signFlag = "0";
        }
        // Stored as the string "1" or "0" under the same key that isConfigEnabled reads.
        AppUtils.putPref(sp, "2", signFlag);
    }

    /**
     * 网络radio切换
     */
    public final void registerNetworkCallback() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            // The callback is assigned to networkCallback inside this same call, so onDestroy can
            // release it.
            connectivityManager.requestNetwork(new NetworkRequest.Builder().build(), networkCallback = new ConnectivityManager.NetworkCallback() {
                //网络可用
                @Override
                public void onAvailable(Network network) {
                    super.onAvailable(network);
                    // Each callback re-reads the network type, but only onAvailable also
                    // broadcasts code1027.
                    updateNetworkType();
                    sendNetworkAvailableBroadcast();
                }

                @Override
                public void onLost(Network network) {
                    super.onLost(network);
                    updateNetworkType();
                }

                //找不到可用的网络连接
                @Override
                public void onUnavailable() {
                    super.onUnavailable();
                    updateNetworkType();
                }
            });
        }
    }

}
