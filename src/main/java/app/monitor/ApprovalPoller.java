package app.monitor;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import app.net.util.AppUtils;
import app.net.util.ConfigKeys;
import app.net.util.JsonBox;
import app.net.util.UserManager;

import com.meldarel.touch.base.Constants;

/**
 * Asks the server for an Alipay order's state until it is paid, cancelled or expired.
 */
public class ApprovalPoller {
    public final Context context;

    public ApprovalPoller(Context context) {
        this.context = context;
    }

    /**
     * Runs on its own thread and asks every 3 s, for at most the order's five minutes from the
     * stored order time. A paid order sends code1024 to this app's QR screen.
     */
    public void pollApproval(String orderNo) {
        final long end = AppUtils.getLongValue(UserManager.orderTimeKey) + 300000L;
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (System.currentTimeMillis() < end) {
                    JsonBox reply = new JsonBox(new StringApiClient().queryOrder(orderNo));
                    if ("0".equals(reply.getString(ConfigKeys.RESULT))) {
                        String status = new JsonBox(reply.getString(ConfigKeys.DATA)).getString(ConfigKeys.ORDER_STATUS);
                        if ("paid".equals(status)) {
                            Intent intent = new Intent(Constants.code1024);
                            intent.setPackage(context.getPackageName());
                            context.sendBroadcast(intent);
                            return;
                        }
                        if ("cancelled".equals(status) || "expired".equals(status)) {
                            return;
                        }
                    }
                    SystemClock.sleep(3000);
                }
            }
        }).start();
    }
}
