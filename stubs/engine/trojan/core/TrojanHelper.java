// VPN engine stand-in: not the real engine; a plain replacement so the app's code runs.
package trojan.core;

import android.util.Log;

import io.github.trojan_gfw.igniter.TrojanConfig;

import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

/** Writes the config to a JSON file and reads it back. */
public class TrojanHelper {
    private static final String TAG = "TrojanHelper";

    public static void writeTrojanConfig(TrojanConfig config, String path) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            JSONObject json = new JSONObject();
            json.put("remark", config.getRemoteServerRemark());
            json.put("remote_addr", config.getRemoteAddr());
            json.put("remote_port", config.getRemotePort());
            json.put("password", config.getPassword());
            json.put("sni", config.getSNI());
            json.put("verify_cert", config.getVerifyCert());
            json.put("enable_ipv6", config.getEnableIpv6());
            json.put("speed", config.getSpeed());
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            Log.e(TAG, "writeTrojanConfig: " + e);
        }
    }

    /** Returns null when the file is missing or unreadable. */
    public static TrojanConfig readTrojanConfig(String path) {
        File file = new File(path);
        if (!file.exists()) return null;
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            byte[] data = new byte[(int) file.length()];
            in.readFully(data);
            JSONObject json = new JSONObject(new String(data, StandardCharsets.UTF_8));
            TrojanConfig config = new TrojanConfig();
            config.setRemoteServerRemark(json.optString("remark"));
            config.setRemoteAddr(json.optString("remote_addr"));
            config.setRemotePort(json.optInt("remote_port"));
            config.setPassword(json.optString("password"));
            config.setSNI(json.optString("sni"));
            config.setVerifyCert(json.optBoolean("verify_cert"));
            config.setEnableIpv6(json.optBoolean("enable_ipv6"));
            config.setSpeed(json.optInt("speed"));
            return config;
        } catch (Exception e) {
            Log.e(TAG, "readTrojanConfig: " + e);
            return null;
        }
    }
}
