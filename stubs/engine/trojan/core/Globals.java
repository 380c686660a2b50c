// VPN engine stand-in: not the real engine; a plain replacement so the app's code runs.
package trojan.core;

import android.content.Context;

import io.github.trojan_gfw.igniter.TrojanConfig;

import java.io.File;

/** File paths under the app's files folder and the one shared TrojanConfig. */
public class Globals {
    private static final TrojanConfig trojanConfig = new TrojanConfig();
    private static File filesDir;

    /** Must run once at app start, before any path is asked for. */
    public static void Init(Context context) {
        filesDir = context.getFilesDir();
    }

    public static TrojanConfig getTrojanConfigInstance() { return trojanConfig; }

    public static String getTrojanConfigPath() { return new File(filesDir, "config.json").getPath(); }

    public static String getCaCertPath() { return new File(filesDir, "cacert.pem").getPath(); }

    public static String getCountryDbPath() { return new File(filesDir, "country.mmdb").getPath(); }

    public static String getClashConfigPath() { return new File(filesDir, "clash_config.yaml").getPath(); }
}
