package app.monitor;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import app.net.util.AppUtils;
import app.net.util.UserManager;

import com.meldarel.touch.Welcome;
import com.meldarel.touch.base.Constants;

/**
 * Opens the app once its config is there: restores the saved account, fetches the config from the
 * server when Welcome found no fresh cached copy, marks the app config-enabled the way
 * Welcome.saveStartFlag does, and sends code1020. A failed fetch is retried every 3 s.
 */
public class StartupGate {
    public final Context context;

    public StartupGate(Context context) {
        this.context = context;
    }

    public void start() {
        new Thread(this::run).start();
    }

    public final void run() {
        UserManager.Account.restore();
        while (!Welcome.isConfigEnabled()) {
            int result = new FeedbackService().loadConfig(context);
            if (result == 0) {
                AppUtils.putPref(context.getSharedPreferences("100000002BASE_CONFIG", Context.MODE_PRIVATE), "2", "1");
                break;
            }
            AppUtils.logWarn("config not loaded: " + result);
            SystemClock.sleep(3000);
        }
        Intent intent = new Intent();
        intent.setAction(Constants.code1020);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
