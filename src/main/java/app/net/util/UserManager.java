/*
 * The session's shared state, kept in static fields that screens, services and background threads
 * read and write directly, which is why most of them are volatile. Account holds the logged-in
 * user's details: restore fills them from the user-info preferences, and saveAccount hands them to
 * UserApi.saveAccount for storage. logout and clearCredentials both clear fields first and then
 * save, so the stored copy follows the copy in memory. DeviceUser gathers what a device report
 * sends, partly from Account. The order fields carry one Alipay order between screens, and
 * ApprovalPoller reads the order time under orderTimeKey.
 */
package app.net.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import app.monitor.SessionStore;
import app.monitor.UserApi;

import com.meldarel.touch.Welcome;
import com.meldarel.touch.base.BaseInfoLocal;
import com.meldarel.touch.base.Constants;
import com.meldarel.touch.pojo.NodeVO;

/**
 * The session's state, held in static fields. UserManager.Account and UserManager.account reach
 * one account: its members are static, so both forms read and write the same values.
 */
public class UserManager {

    /**
     * Account has only static members, so this instance is just a second way to reach them.
     */
    public static final Account account = new Account();
    /**
     * DeviceUser keeps no state, so one shared instance is enough.
     */
    public static final DeviceUser user = new DeviceUser();
    // the area of the node the VPN was last started with, for the device report
    public static volatile NodeVO areaInfo;

    public static SessionStore sessionStore;
    public static volatile NodeVO currentNode;
    public static volatile NodeVO pendingNode;
    public static volatile int connectState = -1;
    public static volatile boolean isConnected;
    public static volatile int state;
    public static volatile int networkType = -1;
    public static volatile boolean screenOn = true;
    public static volatile long screenOffTime;
    public static volatile boolean forceCheck;
    public static volatile boolean idleCheckDisabled;
    /**
     * Starts at the moment the class loads; saveAccountInfo moves it forward at each login.
     */
    public static volatile long lastActiveTime = System.currentTimeMillis();
    public static volatile long lastFetchTime;

    // the Alipay order that PayZfbActivity created and PayZfbQrActivity shows
    public static String orderStatus;
    public static String orderDetail;
    public static String deviceId;
    public static String productSku;
    public static String orderNo;
    public static String productPrice;
    public static String productDisplayName;
    /**
     * ApprovalPoller reads this long from the app preferences and polls until it plus 300000 ms. A
     * missing key reads as 0, so that end time has long passed and no query is sent.
     */
    public static final String orderTimeKey = "zfb_order_time";
    public static volatile boolean cancelSucceeded;

    public static class Account {
        private static volatile boolean loggedIn;
        private static volatile boolean needRefresh;
        private static String userId;
        private static String level;
        private static String expireTime;
        private static String token;
        private static String email;
        private static String password;
        private static String inviteCode;
        private static boolean invited;
        private static String lastPayTime;

        /**
         * This sets memory only: nothing is stored until saveAccount runs.
         */
        public static void saveAccountInfo(String userId, String level, String expireTime, String token,
                                           String email, String password, String inviteCode) {
            Account.userId = userId;
            Account.level = level;
            Account.expireTime = expireTime;
            Account.token = token;
            Account.email = email;
            Account.password = password;
            Account.inviteCode = inviteCode;
            loggedIn = true;
            lastActiveTime = System.currentTimeMillis();
        }

        /**
         * Refreshes the user's details without touching loggedIn, the token or the credentials.
         */
        public static void saveUserInfo(String userId, String level, String expireTime) {
            Account.userId = userId;
            Account.level = level;
            Account.expireTime = expireTime;
        }

        /**
         * Restores the account from the user-info preferences that UserApi writes at login. A
         * saved token counts as logged in until the heartbeat says otherwise.
         */
        public static void restore() {
            try {
                SharedPreferences sp = Welcome.activeInstance.getSharedPreferences(BaseInfoLocal.userInfoName, Context.MODE_PRIVATE);
                // Each field is overwritten, and a missing key gives null.
                userId = AppUtils.getPrefString(sp, BaseInfoLocal.userInfoUserId);
                level = AppUtils.getPrefString(sp, BaseInfoLocal.userInfoLevel);
                expireTime = AppUtils.getPrefString(sp, BaseInfoLocal.userInfoExpireTime);
                token = AppUtils.getPrefString(sp, BaseInfoLocal.userInfoToken);
                email = AppUtils.getPrefString(sp, BaseInfoLocal.userInfoEmail);
                password = AppUtils.getPrefString(sp, BaseInfoLocal.userInfoPassword);
                inviteCode = AppUtils.getPrefString(sp, BaseInfoLocal.inviteCode);
                // A token that is null or only whitespace means logged out. invited and
                // lastPayTime are not restored and keep their values in memory.
                loggedIn = !AppUtils.isEmptyText(token);
            } catch (Exception e) {
                // A failure part way through, such as a null Welcome.activeInstance, leaves the
                // fields assigned so far as they are.
                AppUtils.logError(e.getMessage());
            }
        }

        /**
         * The network came back: the account is to be checked with the server again.
         */
        public static void requestRefresh() {
            needRefresh = true;
        }

        public static void saveAccount() {
            try {
                // Passes the current values, nulls included, to UserApi, which does the storing.
                new UserApi().saveAccount(userId, level, expireTime, token, email, password, inviteCode);
            } catch (Exception e) {
                AppUtils.logError(e.getMessage());
            }
        }

        /**
         * Leaves email and password alone, so the next login screen can still show the email.
         * clearCredentials is what drops those two.
         */
        public static void clearAccount() {
            loggedIn = false;
            userId = null;
            level = null;
            expireTime = null;
            token = null;
            inviteCode = null;
            invited = false;
            lastPayTime = null;
        }

        /**
         * Ends the login and drops the token, here and in the preferences, so that a restart does
         * not bring it back.
         */
        public static void logout() {
            // Clearing comes before saving, so the stored copy gets the null token.
            clearAccount();
            saveAccount();
        }

        public static void clearCredentials() {
            email = null;
            password = null;
            // Saving here makes the stored copy lose the email and password too.
            saveAccount();
        }

        /**
         * Ordinary users and guests may use shared nodes, members private ones too, trial and VIP
         * users VIP nodes as well.
         */
        public static boolean canUseNodeType(String type) {
            // When logged out the level is ignored, so the stored level cannot widen access and
            // only shared node types are allowed.
            String lv = loggedIn ? level : null;
            // "" + turns each int level into text for comparison with the stored string; a level
            // constant of 3 becomes "3". equals is called on the constant, so a null level simply
            // fails the match.
            if (("" + Constants.getVipLevel()).equals(lv) || ("" + Constants.getTrialLevel()).equals(lv)) {
                return Constants.getVipNodeTypes().contains(type);
            }
            if (("" + Constants.getMemberLevel()).equals(lv)) {
                return Constants.getSharePrivateNodeTypes().contains(type);
            }
            return Constants.getShareNodeTypes().contains(type);
        }

        public static boolean isLoggedIn() {
            return loggedIn;
        }
        public static void setLoggedIn(boolean value) {
            loggedIn = value;
        }
        public static void setNeedRefresh(boolean value) {
            needRefresh = value;
        }
        public static String getUserId() {
            return userId;
        }
        public static String getLevel() {
            return level;
        }
        public static String getExpireTime() {
            return expireTime;
        }
        public static String getToken() {
            return token;
        }
        public static String getEmail() {
            return email;
        }
        public static String getInviteCode() {
            return inviteCode;
        }
        public static void setInviteCode(String code) {
            inviteCode = code;
        }
        public static boolean hasBeenInvited() {
            return invited;
        }
        public static void setInvited(boolean value) {
            invited = value;
        }
        public static void setLastPayTime(String time) {
            lastPayTime = time;
        }
        public static String getDeviceId() {
            // Uses the same preference-backed id as AppUtils, made on the first call.
            return AppUtils.getDeviceId();
        }
    }

    /**
     * What the device report tells the server about this install.
     */
    public static class DeviceUser {
        public String getUserId() {
            return Account.getUserId();
        }
        public String getDeviceInfo() {
            // The maker, the model and the Android release, joined by spaces.
            return Build.MANUFACTURER + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE;
        }
        public String getAppVersion() {
            return BaseInfoLocal.getVersionName();
        }
        public String getChannel() {
            return "official";
        }
    }
}
