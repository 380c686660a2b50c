package app.monitor;

import android.content.Context;

import app.net.util.AppUtils;
import app.net.util.JsonBox;

import com.meldarel.touch.pojo.FeedbackVO;

import java.util.List;

/**
 * Wraps single server calls. Each method builds a new client per call and turns any exception into
 * 4, or into null for the methods that return String. Callers therefore always get a value back
 * rather than an exception. Any other code comes straight from the client.
 */
public class FeedbackService {
    public List<FeedbackVO> feedbackList = null;
    public String sessionToken = null;
    public String sessionId = null;

    public int loadConfig(Context context) {
        try {
            long start = System.currentTimeMillis();
            ConfigManager manager = new ConfigManager();
            int result = manager.fetchConfig(context);
            System.currentTimeMillis();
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
            long start = System.currentTimeMillis();
            UserApi client = new UserApi();
            int result = client.loadProfile(account, token);
            System.currentTimeMillis();
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return 4;
        }
    }

    /**
     * Delegates to UserApi.fetchBalance.
     */
    public int pollFeedback(String account) {
        try {
            long start = System.currentTimeMillis();
            UserApi client = new UserApi();
            int result = client.fetchBalance(account);
            System.currentTimeMillis();
            return result;
        } catch (Exception e) {
            return 4;
        }
    }

    /**
     * Delegates to NodeManager.syncNodes.
     */
    public int collectDeviceInfo(Context context) {
        try {
            long start = System.currentTimeMillis();
            NodeManager checker = new NodeManager();
            int result = checker.syncNodes(context);
            System.currentTimeMillis();
            return result;
        } catch (Exception e) {
            return 4;
        }
    }

    /**
     * Delegates to FeedbackService2.submitFeedback with all four values.
     */
    public int loginWithCode(String account, String password, String inviteCode, String name) {
        try {
            long start = System.currentTimeMillis();
            FeedbackService2 client = new FeedbackService2();
            int result = client.submitFeedback(account, password, inviteCode, name);
            System.currentTimeMillis();
            return result;
        } catch (Exception e) {
            return 4;
        }
    }

    /**
     * Delegates to UserApi.syncDevice.
     */
    public int submitAppeal(String account) {
        try {
            long start = System.currentTimeMillis();
            UserApi client = new UserApi();
            int result = client.syncDevice(account);
            System.currentTimeMillis();
            return result;
        } catch (Exception e) {
            return 4;
        }
    }

    /**
     * Delegates to UserApi.fetchPlan.
     */
    public int checkState(String account) {
        try {
            long start = System.currentTimeMillis();
            UserApi client = new UserApi();
            int result = client.fetchPlan(account);
            System.currentTimeMillis();
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return 4;
        }
    }

    /**
     * Delegates to UserApi.submitAuth.
     */
    public int register(String account, String password) {
        try {
            UserApi client = new UserApi();
            int result = client.submitAuth(account, password);
            return result;
        } catch (Exception e) {
            return 4;
        }
    }

    public int login(String account, String password) {
        try {
            UserApi client = new UserApi();
            int result = client.checkInviteCode(account, password);
            // The session fields are copied from the client whatever the result. An exception
            // leaves the previous values in place.
            this.sessionToken = client.code;
            this.sessionId = client.info;
            return result;
        } catch (Exception e) {
            return 4;
        }
    }

    public int downloadFeedback(String account) {
        try {
            long start = System.currentTimeMillis();
            FeedbackService2 client = new FeedbackService2();
            int result = client.queryFeedback(account);
            // Only a 0 result replaces the list. Otherwise the last successful download stays.
            if (result == 0) {
                this.feedbackList = client.getFeedbackList();
            }
            System.currentTimeMillis();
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
    public int changePassword(String account, String oldPassword) {
        try {
            UserApi client = new UserApi();
            int result = client.login(account, oldPassword);
            return result;
        } catch (Exception e) {
            return 4;
        }
    }

    /**
     * Passes both passwords and the invite code to UserApi.register.
     */
    public int updateProfile(String account, String oldPassword, String newPassword, String inviteCode) {
        try {
            long start = System.currentTimeMillis();
            UserApi client = new UserApi();
            int result = client.register(account, oldPassword, newPassword, inviteCode);
            System.currentTimeMillis();
            return result;
        } catch (Exception e) {
            return 4;
        }
    }

    /**
     * Runs NodeManager.reportDeviceInfo and logs the elapsed time. FlowMonitor calls this at
     * most once per minute.
     */
    public int performCheck() {
        try {
            long start = System.currentTimeMillis();
            NodeManager checker = new NodeManager();
            int result = checker.reportDeviceInfo();
            long time = System.currentTimeMillis();
            AppUtils.log("time used: " + (time - start) + "ms");
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return 4;
        }
    }

    /**
     * Uploads the byte count that FlowMonitor has accumulated. FlowMonitor subtracts it only when
     * the result is 0.
     */
    public int reportFlowUsage(String account, long bytes) {
        try {
            long start = System.currentTimeMillis();
            UserApi client = new UserApi();
            int result = client.uploadFlow(account, bytes);
            System.currentTimeMillis();
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return 4;
        }
    }

    public int sendFeedback(String account, String message) {
        try {
            UserApi client = new UserApi();
            int result = client.reportStatus(account, message);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return 4;
        }
    }

    /**
     * Passes the old account, new account and password to UserApi.resetPassword.
     */
    public int bindAccount(String oldAccount, String newAccount, String password) {
        try {
            long start = System.currentTimeMillis();
            UserApi client = new UserApi();
            int result = client.resetPassword(oldAccount, newAccount, password);
            System.currentTimeMillis();
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return 4;
        }
    }

    /**
     * Returns null on any exception, which a caller cannot tell apart from a null reply from
     * postValue.
     */
    public String checkToken(String token) {
        try {
            long start = System.currentTimeMillis();
            StringApiClient api = new StringApiClient();
            String result = api.postValue(token);
            long time = System.currentTimeMillis();
            AppUtils.log("checkToken,time used: " + (time - start) + "ms");
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public String buildRequest(JsonBox request) {
        try {
            long start = System.currentTimeMillis();
            StringApiClient api = new StringApiClient();
            String result = api.postParams(request);
            System.currentTimeMillis();
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    public String encodeRequest(JsonBox request) {
        try {
            long start = System.currentTimeMillis();
            StringApiClient api = new StringApiClient();
            String result = api.postData(request);
            System.currentTimeMillis();
            return result;
        } catch (Exception e) {
            return null;
        }
    }
}
