/*
 * Sends account requests to a server through RequestClient and turns each reply into an integer
 * result code. These cover registration, login, password reset, profile loading, invite and redeem
 * codes, rewards and traffic upload. Most request methods build an outer JsonBox with an action
 * number and a PARAMS entry holding a nested JsonBox, start the client, and poll until it finishes
 * or about ten seconds pass. The raw bytes then go to one of the parse methods. These fill this
 * instance's public fields, and for login, profile and flow upload they also write to the
 * user-info SharedPreferences of Welcome.activeInstance and to UserManager.Account.
 * getTrafficLimit reads the stored flow back to choose a speed value from BoundaryConfig.
 */
package app.monitor;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import app.net.util.AppUtils;
import app.net.util.BoundaryConfig;
import app.net.util.ConfigKeys;
import app.net.util.JsonBox;
import app.net.util.UserManager;

import com.meldarel.touch.Welcome;
import com.meldarel.touch.base.BaseInfoLocal;
import com.meldarel.touch.base.Constants;

import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Instances hold state: the fields below keep the last call's inputs and parsed reply, and each
 * call overwrites what the previous one left.
 */
public class UserApi {

    /**
     * account and password are set only by login, so that parseLoginResponse can pass them on to
     * saveAccount and UserManager.Account.
     */
    public String account = null;
    public String password = null;
    public String userId = null;
    public String level = null;
    public String expireTime = null;
    public String lastPayTime = null;
    public String inviteCode = null;
    /**
     * code and info are overwritten by every parseResultCode call, before its numeric check, so
     * they hold the server's text even when an error code is returned.
     */
    public String code = null;
    public String info = null;

    /**
     * Sends action 1 with the account, email code, password and the previous account under "LU",
     * and returns parseResultCode's value.
     */
    public int register(String account, String emailCode, String password, String lastAccount) {
        JsonBox param = new JsonBox();
        // putNumberAsString stores the action as the string "1", while the JsonBox(key, int)
        // constructor used by other methods stores a JSON number.
        param.putNumberAsString(ConfigKeys.ACTION, 1);
        JsonBox params = new JsonBox();
        params.put(ConfigKeys.ACCOUNT, account);
        // the server reads the email code under PASSWORD and the password under INVITE_CODE
        params.put(ConfigKeys.PASSWORD, emailCode);
        params.put(ConfigKeys.INVITE_CODE, password);
        params.put("LU", lastAccount);
        // PARAMS holds the nested object's JSON text as a string value, not a nested object.
        param.put(ConfigKeys.PARAMS, params.toString());

        RequestClient client = new RequestClient();
        client.startRequest(param);

        // Each pass sleeps 3 ms, and on the 3334th pass the connection is closed and the loop
        // exits, so the calling thread blocks for at least about 10 s in the worst case; whatever
        // getResponse then returns is parsed, and a null array maps to 16.
        int timeout = 0;
        while (!client.isFinished()) {
            timeout = timeout + 1;
            SystemClock.sleep(3);
            if (timeout > 3333) {
                client.closeConnection();
                break;
            }
        }

        byte[] response = client.getResponse();
        return parseResultCode(response);
    }

    /**
     * Keeps account and password on this instance before sending action 3 with the device id under
     * "SU", because the parser reads them back to persist the account.
     */
    public int login(String account, String password) {
        this.account=account;
        this.password=password;
        JsonBox param = new JsonBox(ConfigKeys.ACTION, 3);
        JsonBox params = new JsonBox();
        params.put(ConfigKeys.ACCOUNT, account);
        params.put(ConfigKeys.PASSWORD, password);
        params.put("SU", UserManager.Account.getDeviceId());
        param.put(ConfigKeys.PARAMS, params.toString());

        RequestClient client = new RequestClient();
        client.startRequest(param);

        // Same bounded poll as register, at most about 10 s before the connection is closed.
        int timeout = 0;
        while (!client.isFinished()) {
            timeout = timeout + 1;
            SystemClock.sleep(3);
            if (timeout > 3333) {
                client.closeConnection();
                break;
            }
        }

        byte[] response = client.getResponse();
        return parseLoginResponse(response);
    }

    /**
     * Sends action 16 with the given token placed under the USER_ID key.
     */
    public int applyUpdateReward(String token) {
        JsonBox param = new JsonBox(ConfigKeys.ACTION, 16);
        JsonBox params = new JsonBox();
        params.put(ConfigKeys.USER_ID, token);
        param.put(ConfigKeys.PARAMS, params.toString());

        RequestClient client = new RequestClient();
        client.startRequest(param);

        int timeout = 0;
        while (!client.isFinished()) {
            timeout = timeout + 1;
            SystemClock.sleep(3);
            if (timeout > 3333) {
                client.closeConnection();
                break;
            }
        }

        byte[] response = client.getResponse();
        return parseResultCode(response);
    }

    /**
     * Sends action 18 with the account under USER_ID, the used flow as a decimal string and the
     * client's current time. On result 0 the same bytes are parsed a second time to store the
     * server's FLOW_TIME value.
     */
    public int uploadFlow(String account, long usedFlow) {
        JsonBox param = new JsonBox(ConfigKeys.ACTION, 18);
        JsonBox params = new JsonBox();
        params.put(ConfigKeys.USER_ID, account);
        params.put("periodFlow", String.valueOf(usedFlow));
        params.put("time_client", AppUtils.currentTimeString());
        param.put(ConfigKeys.PARAMS, params.toString());

        RequestClient client = new RequestClient();
        client.startRequest(param);

        int timeout = 0;
        while (!client.isFinished()) {
            timeout = timeout + 1;
            SystemClock.sleep(3);
            if (timeout > 3333) {
                client.closeConnection();
                break;
            }
        }

        byte[] response = client.getResponse();
        // parseResultCode also refreshes code and info, so they reflect this upload's reply.
        int code = parseResultCode(response);
        if (code == 0) {
            parseUploadResponse(response);
        }
        return code;
    }

    /**
     * Sends action 14 with userId under USER_ID and the token under ACCOUNT.
     */
    public int applyRedeemCode(String userId, String token) {
        JsonBox param = new JsonBox(ConfigKeys.ACTION, 14);
        JsonBox params = new JsonBox();
        params.put(ConfigKeys.USER_ID, userId);
        params.put(ConfigKeys.ACCOUNT, token);
        param.put(ConfigKeys.PARAMS, params.toString());

        RequestClient client = new RequestClient();
        client.startRequest(param);

        int timeout = 0;
        while (!client.isFinished()) {
            timeout = timeout + 1;
            SystemClock.sleep(3);
            if (timeout > 3333) {
                client.closeConnection();
                break;
            }
        }

        byte[] response = client.getResponse();
        return parseResultCode(response);
    }

    /**
     * Sends action 8 with the same field layout as register, without the "LU" entry.
     */
    public int resetPassword(String account, String emailCode, String password) {
        JsonBox param = new JsonBox();
        param.putNumberAsString(ConfigKeys.ACTION, 8);
        JsonBox params = new JsonBox();
        params.put(ConfigKeys.ACCOUNT, account);
        // the server reads the email code under PASSWORD and the new password under INVITE_CODE
        params.put(ConfigKeys.PASSWORD, emailCode);
        params.put(ConfigKeys.INVITE_CODE, password);
        param.put(ConfigKeys.PARAMS, params.toString());

        RequestClient client = new RequestClient();
        client.startRequest(param);

        int timeout = 0;
        while (!client.isFinished()) {
            timeout = timeout + 1;
            SystemClock.sleep(3);
            if (timeout > 3333) {
                client.closeConnection();
                break;
            }
        }

        byte[] response = client.getResponse();
        return parseResultCode(response);
    }

    /**
     * Sends action 9 with the name under USER_NAME and the token under SECRET; the reply goes
     * through parseProfileResponse, which updates the stored level and expiry.
     */
    public int loadProfile(String accountName, String accountToken) {
        JsonBox param = new JsonBox();
        param.putNumberAsString(ConfigKeys.ACTION, 9);
        JsonBox params = new JsonBox();
        params.put(ConfigKeys.USER_NAME, accountName);
        params.put(ConfigKeys.SECRET, accountToken);
        param.put(ConfigKeys.PARAMS, params.toString());

        RequestClient client = new RequestClient();
        client.startRequest(param);

        int timeout = 0;
        while (!client.isFinished()) {
            timeout = timeout + 1;
            SystemClock.sleep(3);
            if (timeout > 3333) {
                client.closeConnection();
                break;
            }
        }

        byte[] response = client.getResponse();
        return parseProfileResponse(response);
    }

    /**
     * Unlike the other requests, the fields sit at the top level of the request beside ACTION
     * rather than inside PARAMS, together with an "intent" string.
     */
    public int checkInviteCode(String userId, String inviteCode) {
        JsonBox param = new JsonBox(ConfigKeys.ACTION, 29);
        param.put(ConfigKeys.USER_ID, userId);
        param.put("invitecode", inviteCode);
        param.put("intent", "checkInviteCode");

        RequestClient client = new RequestClient();
        client.startRequest(param);

        int timeout = 0;
        while (!client.isFinished()) {
            timeout = timeout + 1;
            SystemClock.sleep(3);
            if (timeout > 3333) {
                client.closeConnection();
                break;
            }
        }

        byte[] response = client.getResponse();
        return parseResultCode(response);
    }

    /**
     * Sends action 7 with the account, and returns parseResultCode's value.
     */
    public int sendResetCode(String account) {
        JsonBox param = new JsonBox();
        param.putNumberAsString(ConfigKeys.ACTION, 7);
        JsonBox params = new JsonBox();
        params.put(ConfigKeys.ACCOUNT, account);
        param.put(ConfigKeys.PARAMS, params);

        RequestClient client = new RequestClient();
        client.startRequest(param);

        int timeout = 0;
        while (!client.isFinished()) {
            timeout = timeout + 1;
            SystemClock.sleep(3);
            if (timeout > 3333) {
                client.closeConnection();
                break;
            }
        }

        byte[] response = client.getResponse();
        return parseResultCode(response);
    }

    /**
     * Sends action 2 with the account, and returns parseResultCode's value.
     */
    public int sendRegisterCode(String account) {
        JsonBox param = new JsonBox();
        param.putNumberAsString(ConfigKeys.ACTION, 2);
        JsonBox params = new JsonBox();
        params.put(ConfigKeys.ACCOUNT, account);
        param.put(ConfigKeys.PARAMS, params);

        RequestClient client = new RequestClient();
        client.startRequest(param);

        int timeout = 0;
        while (!client.isFinished()) {
            timeout = timeout + 1;
            SystemClock.sleep(3);
            if (timeout > 3333) {
                client.closeConnection();
                break;
            }
        }

        byte[] response = client.getResponse();
        return parseResultCode(response);
    }

    /**
     * Sends action 10 with the user id and the code under CODE.
     */
    public int redeemCode(String userId, String code) {
        JsonBox param = new JsonBox(ConfigKeys.ACTION, 10);
        JsonBox params = new JsonBox();
        params.put(ConfigKeys.USER_ID, userId);
        params.put(ConfigKeys.CODE, code);
        param.put(ConfigKeys.PARAMS, params.toString());

        RequestClient client = new RequestClient();
        client.startRequest(param);

        int timeout = 0;
        while (!client.isFinished()) {
            timeout = timeout + 1;
            SystemClock.sleep(3);
            if (timeout > 3333) {
                client.closeConnection();
                break;
            }
        }

        byte[] response = client.getResponse();
        return parseResultCode(response);
    }

    /**
     * Reads FLOW_TIME as text and stores it as a long. A missing key yields null, which
     * Long.parseLong rejects; that failure, or a malformed number, is swallowed and leaves the
     * stored flow unchanged.
     */
    public final void parseUploadResponse(byte[] src) {
        try {
            String response = new String(src, StandardCharsets.UTF_8);
            JsonBox contentBox = new JsonBox(response);
            savePeriodFlow(Long.parseLong(contentBox.getString(ConfigKeys.FLOW_TIME)));
        } catch (Exception ex) {
        }
    }

    /**
     * Returns 16 for a null response. It returns 5 for empty or unparseable JSON, a non-numeric
     * result code, an empty PARAMS object or any exception, and the server's nonzero code as is.
     * After storing the account it returns 0; a result code of "3", for example, returns 3 and
     * stores nothing.
     */
    public final int parseLoginResponse(byte[] src) {
        if (src == null) {
            return 16;
        }
        try {
            String response = new String(src, StandardCharsets.UTF_8);
            JsonBox contentBox = new JsonBox(response);
            if (contentBox.isEmpty()) {
                return 5;
            }
            String resultCode = contentBox.getString(ConfigKeys.RESULT_CODE);
            if (!AppUtils.isNumeric(resultCode)) {
                return 5;
            }

            if (Integer.parseInt(resultCode) != 0) {
                return Integer.parseInt(resultCode);
            }

            // A missing or non-object PARAMS makes getJsonObject return null, so the isEmpty call
            // throws and the catch below returns 5.
            JsonBox body = contentBox.getJsonObject(ConfigKeys.PARAMS);
            if (body.isEmpty()) {
                return 5;
            }

            // userId is read from USER_NAME here, while parseProfileResponse reads it from
            // USER_ID.
            userId = body.getString(ConfigKeys.USER_NAME);
            // the reply carries the token under SECRET and the level under TOKEN
            String token = body.getString(ConfigKeys.SECRET);
            level = body.getString(ConfigKeys.TOKEN);
            expireTime = body.getString(ConfigKeys.EXPIRE_TIME);
            inviteCode = body.getString("invitecode");
            lastPayTime = body.getString("lastest_pay_time");

            // saveAccount throws if Welcome.activeInstance is null, which turns an accepted login
            // into 5. UserManager.Account receives the same values, including the password.
            saveAccount(userId, level, expireTime, token, account, password, inviteCode);
            UserManager.Account.saveAccountInfo(userId, level, expireTime, token, account, password, inviteCode);
            // Only the exact string "1" counts as invited; a missing key gives null and so false.
            UserManager.Account.setInvited("1".equals(body.getString("is_invited")));
            UserManager.Account.setLastPayTime(lastPayTime);

            return 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 5;
    }

    /**
     * Writes each value under its BaseInfoLocal key in the private user-info preferences file.
     */
    public final void saveAccount(String userId, String level, String expireTime, String token, String account, String password, String inviteCode) {
        SharedPreferences preferences = Welcome.activeInstance.getSharedPreferences(BaseInfoLocal.userInfoName, Context.MODE_PRIVATE);
        AppUtils.putString(preferences, BaseInfoLocal.userInfoUserId, userId);
        AppUtils.putString(preferences, BaseInfoLocal.userInfoLevel, level);
        AppUtils.putString(preferences, BaseInfoLocal.userInfoExpireTime, expireTime);
        AppUtils.putString(preferences, BaseInfoLocal.userInfoToken, token);
        AppUtils.putString(preferences, BaseInfoLocal.userInfoEmail, account);
        // the password is not kept on the device; null removes one saved by an earlier version
        AppUtils.putString(preferences, BaseInfoLocal.userInfoPassword, null);
        AppUtils.putString(preferences, BaseInfoLocal.inviteCode, inviteCode);
    }

    /**
     * Writes only id, level and expiry, leaving the token, email and invite code from the last
     * login in place.
     */
    public final void saveUser(String userId, String level, String expireTime) {
        SharedPreferences preferences = Welcome.activeInstance.getSharedPreferences(BaseInfoLocal.userInfoName, Context.MODE_PRIVATE);
        AppUtils.putString(preferences, BaseInfoLocal.userInfoUserId, userId);
        AppUtils.putString(preferences, BaseInfoLocal.userInfoLevel, level);
        AppUtils.putString(preferences, BaseInfoLocal.userInfoExpireTime, expireTime);
    }

    /**
     * Stores the server-reported flow that getPeriodFlow, and through it getTrafficLimit, read
     * back.
     */
    public final void savePeriodFlow(long flowValue) {
        SharedPreferences preferences = Welcome.activeInstance.getSharedPreferences(BaseInfoLocal.userInfoName, Context.MODE_PRIVATE);
        AppUtils.putLong(preferences, BaseInfoLocal.flowUsedFromServer, flowValue);
    }

    /**
     * Static so it can be read without an instance; any failure, such as Welcome.activeInstance
     * being null, yields 0.
     */
    public static long getPeriodFlow() {
        try {
            SharedPreferences preferences = Welcome.activeInstance.getSharedPreferences(BaseInfoLocal.userInfoName, Context.MODE_PRIVATE);
            return AppUtils.getLong(preferences, BaseInfoLocal.flowUsedFromServer);
        } catch (Exception e) {
            e.printStackTrace();
            return 0L;
        }
    }

    /**
     * Outer handling matches parseLoginResponse: 16 for null, 5 for empty JSON, a non-numeric code
     * or an outer exception, and the server's nonzero code as is.
     */
    public final int parseProfileResponse(byte[] src) {
        if (src == null) {
            return 16;
        }
        try {
            String response = new String(src, StandardCharsets.UTF_8);
            JsonBox contentBox = new JsonBox(response);
            if (contentBox.isEmpty()) {
                return 5;
            }

            String resultCode = contentBox.getString(ConfigKeys.RESULT_CODE);
            if (!AppUtils.isNumeric(resultCode)) {
                return 5;
            }

            if (Integer.parseInt(resultCode) != 0) {
                return Integer.parseInt(resultCode);
            }

            // A missing PARAMS or a failure while storing is caught here, logged, and still ends
            // in 0. The fields assigned before the failure keep their new values.
            try {
                JsonBox body = contentBox.getJsonObject(ConfigKeys.PARAMS);
                if (body.isEmpty()) {
                    return 5;
                }

                level = body.getString(ConfigKeys.TOKEN);
                userId = body.getString(ConfigKeys.USER_ID);
                expireTime = body.getString(ConfigKeys.EXPIRE_TIME);
                lastPayTime = body.getString("lastest_pay_time");

                saveUser(userId, level, expireTime);
                UserManager.Account.saveUserInfo(userId, level, expireTime);
                UserManager.Account.setInviteCode(body.getString("invitecode"));
                UserManager.Account.setInvited("1".equals(body.getString("is_invited")));
                UserManager.Account.setLastPayTime(lastPayTime);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 5;
    }

    /**
     * Returns 16 for null and 5 for empty or unparseable JSON. For a non-numeric result code it
     * returns 21, where the login and profile parsers return 5. For example, a result code of "12"
     * returns 12, with info filled from "info" outside a Chinese locale.
     */
    public final int parseResultCode(byte[] src) {
        if (src == null) {
            return 16;
        }
        String response = new String(src, StandardCharsets.UTF_8);
        JsonBox contentBox = new JsonBox(response);
        if (contentBox.isEmpty()) {
            return 5;
        }
        String resultCode = contentBox.getString(ConfigKeys.RESULT_CODE);
        code = contentBox.getString("code");
        info = contentBox.getString(BaseInfoLocal.isChineseLocale() ? "info_" : "info");

        if (!AppUtils.isNumeric(resultCode)) {
            return 21;
        }
        if (Integer.parseInt(resultCode) != 0) {
            return Integer.parseInt(resultCode);
        }
        return 0;
    }

    /**
     * Logged-out users get 80% of speedBoundary[4] in integer math, so 100 gives 80. Otherwise the
     * level string selects the VIP, trial or member thresholds, and the stored flow is compared
     * against them in order.
     */
    public final int getTrafficLimit() {
        try {
            if (!UserManager.Account.isLoggedIn()) {
                return BoundaryConfig.speedBoundary.get(4) * 8 / 10;
            }

            long used = getPeriodFlow();
            List<Integer> boundaries = ("" + Constants.getVipLevel()).equals(UserManager.Account.getLevel())
                    ? BoundaryConfig.vipBoundary
                    : (("" + Constants.getTrialLevel()).equals(UserManager.Account.getLevel())
                    ? BoundaryConfig.trialBoundary
                    : BoundaryConfig.memberBoundary);

            // boundaries are given in GB
            if (used < boundaries.get(0) * 1073741824L) {
                return BoundaryConfig.speedBoundary.get(0);
            } else if (used < boundaries.get(1) * 1073741824L) {
                return BoundaryConfig.speedBoundary.get(1);
            } else if (used < boundaries.get(2) * 1073741824L) {
                return BoundaryConfig.speedBoundary.get(2);
            } else if (used < boundaries.get(3) * 1073741824L) {
                return BoundaryConfig.speedBoundary.get(3);
            } else if (used < boundaries.get(4) * 1073741824L) {
                return BoundaryConfig.speedBoundary.get(4);
            } else {
                // Past the last threshold the speed drops to 70% of speedBoundary[4] in integer
                // math, so 100 gives 70.
                return BoundaryConfig.speedBoundary.get(4) * 7 / 10;
            }
        } catch (Exception e) {
            // On any exception, such as a list that is too short, fixed values apply: 500 for VIP,
            // 200 for trial, 50 for other logged-in levels and 40 when logged out.
            return UserManager.Account.isLoggedIn()
                    ? (("" + Constants.getVipLevel()).equals(UserManager.Account.getLevel()) ? 500
                    : (("" + Constants.getTrialLevel()).equals(UserManager.Account.getLevel()) ? 200 : 50))
                    : 40;
        }
    }
}
