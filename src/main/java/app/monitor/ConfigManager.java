/*
 * Looks up named values in the in-memory config shared through AppConfig.baseConfig, and fills
 * that config either from the network or from a preference cache. fetchConfig sends a request,
 * polls until it finishes and hands the raw bytes to handleConfigResponse. That method checks the
 * reply code and passes the data object to applyConfigResponse, which parses the config, caches it
 * and its nodes, then rebuilds the four BoundaryConfig lists from speed-limit entries.
 * loadConfigIfFresh and getVersionApp instead rebuild baseConfig from the cached JSON. Results are
 * ints where 0 is success; 5 comes back for empty or unparsable data and 16 when no bytes arrived.
 */
package app.monitor;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import app.net.util.AppUtils;
import app.net.util.BoundaryConfig;
import app.net.util.ConfigKeys;
import app.net.util.JsonBox;
import app.net.util.JsonUtil;
import app.net.util.UserManager;

import com.meldarel.touch.base.BaseInfoLocal;
import com.meldarel.touch.pojo.BaseConfigVO;
import com.meldarel.touch.pojo.BaseInfoVO;
import com.meldarel.touch.pojo.NodeVO;
import com.meldarel.touch.pojo.NotifyVO;
import com.meldarel.touch.pojo.VersionApp;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/**
 * Reads flags and values from the in-memory config in AppConfig.baseConfig, and keeps the
 * raw config JSON in preferences together with the time it was saved.
 */
public class ConfigManager {

    /**
     * True when the first flag entry checked is "1". Failing that, it is true when the
     * returned-customer entry is "1" and the account has a non-blank invite code. The plain flag
     * is scanned first, so the account is read only when that flag is off. Returns false whenever
     * baseConfig or its app-config list is null or empty.
     */
    public static boolean isAlipayEnabled() {
        if (AppConfig.baseConfig == null || AppUtils.isNullOrEmpty(AppConfig.baseConfig.getBaseConfigAppConfig())) return false;
        List<BaseInfoVO> configs = AppConfig.baseConfig.getBaseConfigAppConfig();
        for (BaseInfoVO config : configs) {
            if ("alipay".equals(config.getName()) && "1".equals(config.getValue())) return true;
        }
        for (BaseInfoVO config : configs) {
            if ("alipay_returned_customer".equals(config.getName()) && "1".equals(config.getValue())) {
                String invite = UserManager.Account.getInviteCode();
                if (invite != null && !invite.trim().isEmpty()) return true;
            }
        }
        return false;
    }

    /**
     * Only the first entry whose name equals key counts: if it holds anything but "1", later
     * duplicates are not checked. key must be non-null because key.equals is called on it.
     */
    public static boolean isConfigFlagOn(String key) {
        if (AppConfig.baseConfig == null || AppUtils.isNullOrEmpty(AppConfig.baseConfig.getBaseConfigAppConfig())) return false;
        for (BaseInfoVO config : AppConfig.baseConfig.getBaseConfigAppConfig()) {
            if (key.equals(config.getName())) return "1".equals(config.getValue());
        }
        return false;
    }

    /**
     * Returns the value of the first matching app-config entry, which may itself be null; an empty
     * string means no config, no list or no match.
     */
    public static String getConfigValue(String key) {
        if (AppConfig.baseConfig == null || AppUtils.isNullOrEmpty(AppConfig.baseConfig.getBaseConfigAppConfig())) return "";
        for (BaseInfoVO config : AppConfig.baseConfig.getBaseConfigAppConfig()) {
            if (key.equals(config.getName())) return config.getValue();
        }
        return "";
    }

    /**
     * Same first-match lookup as getConfigValue, but over the server list.
     */
    public static String getServerConfigValue(String name) {
        if (AppConfig.baseConfig == null || AppUtils.isNullOrEmpty(AppConfig.baseConfig.getBaseConfigServer())) return "";
        for (BaseInfoVO config : AppConfig.baseConfig.getBaseConfigServer()) {
            if (name.equals(config.getName())) return config.getValue();
        }
        return "";
    }

    /**
     * Same first-match lookup over the speed-limit list. parseBoundaries reads from here, so an
     * empty result makes its parsing throw.
     */
    public static String getSpeedLimitValue(String key) {
        if (AppConfig.baseConfig == null || AppUtils.isNullOrEmpty(AppConfig.baseConfig.getBaseConfigSpeedLimited())) return "";
        for (BaseInfoVO config : AppConfig.baseConfig.getBaseConfigSpeedLimited()) {
            if (key.equals(config.getName())) return config.getValue();
        }
        return "";
    }

    /**
     * Reads the raw config JSON that saveConfigData stored under key "1", from the same preference
     * file that clearConfigCache empties.
     */
    public static String getCachedConfig(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("100000002BASE_CONFIG", Context.MODE_PRIVATE);
        String data = AppUtils.getString(prefs, "1");
        return data;
    }

    /**
     * Skips empty text, so a blank reply never overwrites the cache. The "1_ts" save time written
     * alongside is what loadConfigIfFresh measures the cache's age from.
     */
    public static void saveConfigData(Context context, String data) {
        if (AppUtils.isEmptyText(data)) return;
        SharedPreferences prefs = context.getSharedPreferences("100000002BASE_CONFIG", Context.MODE_PRIVATE);
        AppUtils.putString(prefs, "1", data);
        AppUtils.putLong(prefs, "1_ts", System.currentTimeMillis());
    }

    public void clearConfigCache(Context context) {
        // Removes the data, its timestamp and the start flag that Welcome.isConfigEnabled reads.
        context.getSharedPreferences("100000002BASE_CONFIG", Context.MODE_PRIVATE).edit().clear().apply();
    }

    /**
     * Save time in epoch milliseconds, as written by saveConfigData.
     */
    public long getConfigTimestamp(Context context) {
        return AppUtils.getLong(context.getSharedPreferences("100000002BASE_CONFIG", Context.MODE_PRIVATE), "1_ts");
    }

    /**
     * Builds a command 17 request whose data field is a JSON string holding the app version name
     * twice, under two keys.
     */
    public int fetchConfig(Context context) {
        JsonBox payload = new JsonBox(ConfigKeys.COMMAND, 17);
        JsonBox body = new JsonBox();
        body.put(ConfigKeys.CLIENT_VERSION, BaseInfoLocal.getVersionName());
        body.put(ConfigKeys.APP_VERSION, BaseInfoLocal.getVersionName());
        payload.put(ConfigKeys.DATA, body.toString());

        RequestClient request = new RequestClient();
        request.startRequest(payload);
        // wait for the response, giving up after roughly ten seconds
        int waited = 0;
        // Each pass sleeps 3 ms, so 3333 passes give 3 × 3333 ≈ 10 000 ms. Past that the
        // connection is closed and whatever response exists, possibly null, is still handled.
        while (!request.isFinished()) {
            waited++;
            SystemClock.sleep(3L);
            if (waited > 3333) { request.closeConnection(); break; }
        }
        return handleConfigResponse(request.getResponse(), context);
    }

    /**
     * The stored jsonBaseInfo is blanked first, so it stays empty unless this reply is applied
     * with result 0. A null response gives 16. A code other than "0" is returned as its integer
     * value. A missing or non-numeric code, like any parse error, ends in 5.
     */
    public final int handleConfigResponse(byte[] response, Context context) {
        SharedPreferences prefs = context.getSharedPreferences(ConfigKeys.BASE_INFO_PREFS, Context.MODE_PRIVATE);
        AppUtils.putString(prefs, "jsonBaseInfo", "");
        if (response == null) return 16;
        try {
            String raw = new String(response, StandardCharsets.UTF_8);
            JsonBox resp = new JsonBox(raw);
            if (resp.isEmpty()) return 5;
            String code = resp.getString(ConfigKeys.CODE);
            if (!"0".equals(code)) return Integer.parseInt(code);
            JsonBox data = new JsonBox(resp.getString(ConfigKeys.DATA));
            if (data.isEmpty()) return 5;
            int result = applyConfigResponse(data, context);
            if (result == 0) {
                // Only the inner data object is stored, together with its save time.
                AppUtils.putString(prefs, "jsonBaseInfo", data.toString());
                AppUtils.putLong(prefs, "jsonBaseInfo_time", System.currentTimeMillis());
            }
            return result;
        } catch (Exception e) {
            return 5;
        }
    }

    /**
     * Errors in the first block are only logged. If parsing throws, baseConfig keeps its old value
     * and the boundaries below are still rebuilt from it. Only a failure in that second block
     * makes the result 5.
     */
    public final int applyConfigResponse(JsonBox data, Context context) {
        try {
            String configData = data.getString("configData");
            AppUtils.logInfo("9989898989:" + configData);
            AppConfig.baseConfig = JsonUtil.fromJson(configData, BaseConfigVO.class);
            List<NodeVO> nodes = AppConfig.baseConfig.getNodeInfo();
            AppConfig.baseConfig.setNodeInfo(nodes);
            // The config is cached before the node list, so a failure while saving nodes still
            // leaves the config stored.
            saveConfigData(context, configData);
            NodeManager.saveNodeList(context, nodes);
                AppUtils.logInfo("ddddsfsdfsdf:"+AppConfig.baseConfig.getNodeInfo().size());
        } catch (Exception e) {
             AppUtils.logError(e.getMessage());
        }
        try {
            // Assignments run in order, so an entry that fails to parse skips the later ones.
            // Lists already assigned keep their new values, and the rest keep their old ones.
            BoundaryConfig.speedBoundary = parseBoundaries("speed");
            BoundaryConfig.vipBoundary = parseBoundaries("vipBoundary");
            BoundaryConfig.memberBoundary = parseBoundaries("memberBoundary");
            BoundaryConfig.trialBoundary = parseBoundaries("trialBoundary");
        } catch (Exception e) {
            return 5;
        }
        return 0;
    }

    /**
     * Expects at least five comma-separated integers; for example "1,2,3,4,5" gives the fixed-size
     * list [1,2,3,4,5]. Extra parts are ignored. Fewer parts or a non-number throw, which
     * applyConfigResponse turns into 5.
     */
    public final List<Integer> parseBoundaries(String key) {
        String[] parts = getSpeedLimitValue(key).split(",");
        return Arrays.asList(Integer.valueOf(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]),
                Integer.parseInt(parts[3]), Integer.parseInt(parts[4]));
    }

    /**
     * Returns the first notify entry whose para_name matches key by AppUtils.textEquals. It
     * returns null when there is no config, no list, no match or an exception.
     */
    public NotifyVO findNotifyData(String key) {
        try {
            if (AppConfig.baseConfig == null || AppUtils.isNullOrEmpty(AppConfig.baseConfig.getDlgNotifyDataList())) return null;
            for (NotifyVO notify : AppConfig.baseConfig.getDlgNotifyDataList()) {
                if (AppUtils.textEquals(notify.getPara_name(), key)) return notify;
            }
        } catch (Exception e) {
            AppUtils.logInfo(e.getMessage());
        }
        return null;
    }

    /**
     * Uses the in-memory config first. If that is missing or has no version, baseConfig is
     * replaced by the parsed cache, which can leave it null.
     */
    public VersionApp getVersionApp(Context context) {
        VersionApp version = null;
        try { version = AppConfig.baseConfig.getVersionApp(); } catch (Exception e) { }
        if (version == null) {
            AppConfig.baseConfig = JsonUtil.fromJson(getCachedConfig(context), BaseConfigVO.class);
            if (AppConfig.baseConfig != null) version = AppConfig.baseConfig.getVersionApp();
        }
        return version;
    }

    /**
     * Returns 0 only when the cache is younger than 3 × 86 400 000 ms and parses to a non-null
     * config. A stale cache is cleared. Every other path, including an exception, returns 5.
     */
    public int loadConfigIfFresh(Context context) {
        try {
            String data = getCachedConfig(context);
            long ts = getConfigTimestamp(context);
            // the cached config stays valid for three days
            if (System.currentTimeMillis() - ts < 259200000L) {
                AppConfig.baseConfig = JsonUtil.fromJson(data, BaseConfigVO.class);
                if (AppConfig.baseConfig != null) return 0;
            } else {
                clearConfigCache(context);
            }
        } catch (Exception e) { }
        return 5;
    }
}
