// VPN engine stand-in: not the real engine; a plain replacement so the app's code runs.
package trojan.core;

import android.util.Log;

public class LogHelper {
    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }
}
