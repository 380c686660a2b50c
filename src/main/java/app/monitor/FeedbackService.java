/*
 * Gives callers one entry point for config, account, node, feedback, flow and order requests. Each
 * method creates a fresh client (ConfigManager, UserApi, NodeManager, FeedbackService2 or
 * StringApiClient) and returns its result. Exceptions from those calls are caught: the int methods
 * turn them into 4, and the String order methods into null. Only bindInviteCode and
 * downloadFeedback keep state, copying the client's reply fields or feedback list into public
 * fields that later calls overwrite.
 */
package app.monitor;

import android.content.Context;

import app.net.util.AppUtils;
import app.net.util.JsonBox;

import com.meldarel.touch.pojo.FeedbackVO;

import java.util.List;

public class FeedbackService {
    /**
     * Null until a downloadFeedback call returns 0. After that it holds the list from the most
     * recent such call.
     */
    public List<FeedbackVO> feedbackList = null;
    /**
     * Code and info from the last checkInviteCode call that did not throw.
     */
    public String replyCode = null;
    public String replyInfo = null;

    /**
     * Blocks the calling thread while fetchConfig polls, up to about 10 s. It returns that
     * method's codes (0, 5, 16 or a server code), or 4 on an exception.
     */
    public int loadConfig(Context context) {
        try {
            ConfigManager manager = new ConfigManager();
            int result = manager.fetchConfig(context);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return 4;
        }
    }

    /**
     * Checks the account and token through UserApi.loadProfile. HeartbeatMonitor acts on the
     * results 0, 23 and 38.
     */
    public int authorize(String account, String token) {
        try {
            UserApi client = new UserApi();
            int result = client.loadProfile(account, token);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            // 4 is not one of the codes HeartbeatMonitor handles, so a throw here makes it request
            // another check.
            return 4;
        }
    }

    /**
     * Delegates to UserApi.sendRegisterCode.
     */
    public int requestRegisterCode(String account) {
        try {
            UserApi client = new UserApi();
            int result = client.sendRegisterCode(account);
            return result;
        } catch (Exception e) {
            return 4;
        }
    }

    /**
     * Delegates to NodeManager.syncNodes.
     */
    public int loadNodes(Context context) {
        try {
            NodeManager nodeManager = new NodeManager();
            int result = nodeManager.syncNodes(context);
            return result;
        } catch (Exception e) {
            return 4;
        }
    }

    /**
     * Delegates to FeedbackService2.submitFeedback with all four values.
     */
    public int submitFeedback(String email, String type, String content, String peerInfo) {
        try {
            FeedbackService2 client = new FeedbackService2();
            int result = client.submitFeedback(email, type, content, peerInfo);
            return result;
        } catch (Exception e) {
            return 4;
        }
    }

    /**
     * Delegates to UserApi.applyUpdateReward.
     */
    public int applyUpdateReward(String token) {
        try {
            UserApi client = new UserApi();
            int result = client.applyUpdateReward(token);
            return result;
        } catch (Exception e) {
            return 4;
        }
    }

    /**
     * Delegates to UserApi.sendResetCode.
     */
    public int requestResetCode(String account) {
        try {
            UserApi client = new UserApi();
            int result = client.sendResetCode(account);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return 4;
        }
    }

    /**
     * Delegates to UserApi.redeemCode.
     */
    public int redeemCode(String userId, String code) {
        try {
            UserApi client = new UserApi();
            int result = client.redeemCode(userId, code);
            return result;
        } catch (Exception e) {
            return 4;
        }
    }

    /**
     * Checks the invite code for the user through UserApi.checkInviteCode. Callers read the
     * client's code and info afterwards from replyCode and replyInfo.
     */
    public int bindInviteCode(String userId, String inviteCode) {
        try {
            UserApi client = new UserApi();
            int result = client.checkInviteCode(userId, inviteCode);
            // The reply fields are copied from the client whatever the result. An exception
            // leaves the previous values in place.
            this.replyCode = client.code;
            this.replyInfo = client.info;
            return result;
        } catch (Exception e) {
            return 4;
        }
    }

    /**
     * On 0 the client's list replaces feedbackList. Any other result or an exception leaves the
     * earlier list for getFeedbackList.
     */
    public int downloadFeedback(String account) {
        try {
            FeedbackService2 client = new FeedbackService2();
            int result = client.queryFeedback(account);
            if (result == 0) {
                this.feedbackList = client.getFeedbackList();
            }
            return result;
        } catch (Exception e) {
            return 4;
        }
    }

    public List<FeedbackVO> getFeedbackList() {
        return feedbackList;
    }

    /**
     * Delegates to UserApi.login with the given password.
     */
    public int login(String account, String password) {
        try {
            UserApi client = new UserApi();
            int result = client.login(account, password);
            return result;
        } catch (Exception e) {
            return 4;
        }
    }

    /**
     * Passes the email code, the password and the last account to UserApi.register.
     */
    public int register(String account, String emailCode, String password, String lastAccount) {
        try {
            UserApi client = new UserApi();
            int result = client.register(account, emailCode, password, lastAccount);
            return result;
        } catch (Exception e) {
            return 4;
        }
    }

    /**
     * Runs NodeManager.reportDeviceInfo and logs the elapsed time. FlowMonitor calls this at
     * most once per minute after a success, and again on its next tick after a failure.
     */
    public int reportDeviceInfo() {
        try {
            long start = System.currentTimeMillis();
            NodeManager nodeManager = new NodeManager();
            int result = nodeManager.reportDeviceInfo();
            long time = System.currentTimeMillis();
            // The logged time includes creating the NodeManager. Nothing is logged when the call
            // throws.
            AppUtils.logInfo("time used: " + (time - start) + "ms");
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return 4;
        }
    }

    /**
     * Sends the byte count for the account through UserApi.uploadFlow. FlowMonitor subtracts the
     * sent amount only when this returns 0, so a 4 leaves the bytes to be sent again.
     */
    public int reportFlowUsage(String account, long bytes) {
        try {
            UserApi client = new UserApi();
            int result = client.uploadFlow(account, bytes);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return 4;
        }
    }

    /**
     * Delegates to UserApi.applyRedeemCode; an exception prints its trace and gives 4.
     */
    public int applyRedeemCode(String userId, String token) {
        try {
            UserApi client = new UserApi();
            int result = client.applyRedeemCode(userId, token);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return 4;
        }
    }

    /**
     * Passes the account, the email code and the new password to UserApi.resetPassword.
     */
    public int resetPassword(String account, String emailCode, String password) {
        try {
            UserApi client = new UserApi();
            int result = client.resetPassword(account, emailCode, password);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return 4;
        }
    }

    /**
     * Returns null on any exception, which a caller cannot tell apart from a null reply from
     * cancelOrder.
     */
    public String cancelOrder(String orderNo) {
        try {
            long start = System.currentTimeMillis();
            StringApiClient api = new StringApiClient();
            String result = api.cancelOrder(orderNo);
            long time = System.currentTimeMillis();
            AppUtils.logInfo("cancelOrder,time used: " + (time - start) + "ms");
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the client's reply string for the order JSON, or null when it throws. Unlike
     * cancelOrder, no trace is printed.
     */
    public String createOrder(JsonBox order) {
        try {
            StringApiClient api = new StringApiClient();
            String result = api.createOrder(order);
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Same shape as createOrder for the purchase JSON: the reply string, or null on an exception.
     */
    public String verifyPurchase(JsonBox purchase) {
        try {
            StringApiClient api = new StringApiClient();
            String result = api.verifyPurchase(purchase);
            return result;
        } catch (Exception e) {
            return null;
        }
    }
}
