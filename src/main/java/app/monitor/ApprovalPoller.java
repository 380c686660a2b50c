package app.monitor;

import android.content.Context;

/**
 * Asks the server for an Alipay order's state until it is paid, cancelled or expired.
 */
public class ApprovalPoller {
    public final Context context;

    public ApprovalPoller(Context context) {
        this.context = context;
    }

    public void pollApproval(String orderNo) {
    }
}
