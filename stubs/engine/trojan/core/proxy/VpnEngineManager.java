// VPN engine stand-in: not the real engine; a plain replacement so the app's code runs.
package trojan.core.proxy;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.meldarel.touch.base.BaseInfoLocal;
import com.meldarel.touch.base.Constants;

import io.github.trojan_gfw.igniter.TrojanConfig;

import trojan.core.Globals;
import trojan.core.TrojanHelper;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Starts and stops the engine. State goes out as Constants.code1025 with int extra "state"
 * (0 connecting, 1 connected, 2 stopping, 3 stopped); traffic as Constants.code1026 with long
 * extra "flow_size". Everything runs on the caller's thread.
 */
public class VpnEngineManager {
    /** Bytes reported once when the engine has started. */
    public static final long START_FLOW_BYTES = 1024;

    private static TrojanConfig runningConfig;
    private static Set<String> excludedPackages = Collections.emptySet();

    /**
     * Reads the config the app wrote and the app filter's saved set; an invalid or missing config
     * is refused with state 3.
     */
    public static void startVpnService(Context context) {
        sendState(context, 0);
        TrojanConfig config = TrojanHelper.readTrojanConfig(Globals.getTrojanConfigPath());
        if (config == null || !config.isValidRunningConfig()) {
            runningConfig = null;
            sendState(context, 3);
            return;
        }
        SharedPreferences sp = context.getSharedPreferences(BaseInfoLocal.appName, Context.MODE_PRIVATE);
        excludedPackages = new HashSet<>(sp.getStringSet(BaseInfoLocal.appBlackList, Collections.<String>emptySet()));
        runningConfig = config;
        sendState(context, 1);
        Intent intent = new Intent(Constants.code1026);
        intent.putExtra("flow_size", START_FLOW_BYTES);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    public static void stopVpnService(Context context) {
        sendState(context, 2);
        runningConfig = null;
        excludedPackages = Collections.emptySet();
        sendState(context, 3);
    }

    /** The config the engine runs with, or null when stopped. */
    public static TrojanConfig getRunningConfig() {
        return runningConfig;
    }

    /** Package names that bypass the VPN while it runs (read at start; empty when stopped). */
    public static Set<String> getExcludedPackages() {
        return excludedPackages;
    }

    private static void sendState(Context context, int state) {
        Intent intent = new Intent(Constants.code1025);
        intent.putExtra("state", state);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
