// Stand-in for the app's server: the in-memory state (accounts, email codes, redeem and invite codes,
// feedback, Alipay orders, Google Play verifications, traffic, device reports) and the answer to each
// COMMAND and ACTION the app sends. New accounts are ordinary (level 1); only a test's markOrderPaid or
// markPurchasePaid makes a payment count.
package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

class ServerState {

    static final long DAY = 86_400_000L;
    static final long CODE_LIFE = 10 * 60_000L;
    static final long ORDER_LIFE = 5 * 60_000L;
    static final int REDEEM_DAYS = 7;

    static class Account {
        String id, email, password, level = "1", token, inviteCode, lastPayTime = "";
        long expiry = System.currentTimeMillis();
        boolean invited, locked;
        Set<String> updateRewards = new HashSet<>();
    }

    static class Order {
        String no, userId, sku, price, deviceId, status = "waiting";
        long created = System.currentTimeMillis();
    }

    static class Redeem {
        String code, usedBy;
        long expires = System.currentTimeMillis() + 30 * DAY;
    }

    final JSONObject config;
    final String configText;
    final SecureRandom random = new SecureRandom();
    final List<Account> accounts = new ArrayList<>();
    final Map<String, String[]> emailCodes = new HashMap<>();   // "reg:email" / "reset:email" -> code, time
    final Map<String, String> lastMail = new HashMap<>();
    final Map<String, Redeem> redeemCodes = new HashMap<>();
    final Map<String, Redeem> applied = new HashMap<>();        // user id -> the code issued to him
    final List<String> feedback = new ArrayList<>();
    final Map<String, Order> orders = new LinkedHashMap<>();
    final Set<String> paidPurchases = new HashSet<>();
    final Set<String> verifiedPurchases = new HashSet<>();
    final Map<String, Long> flow = new HashMap<>();
    final List<JSONObject> deviceReports = new ArrayList<>();
    int updateRewardsGiven;

    ServerState(JSONObject config) {
        this.config = config;
        this.configText = config.toJSONString();
    }

    synchronized String handle(String text) {
        JSONObject in;
        JSONObject req;
        try {
            req = JSON.parseObject(text);
            // the fields sit at the top, in "params" or in "data", as an object or as a JSON string
            in = new JSONObject();
            in.putAll(req);
            in.putAll(inner(req.get("params")));
            in.putAll(inner(req.get("data")));
        } catch (Exception e) {
            return reply(5).toJSONString();
        }
        JSONObject r;
        if (req.containsKey("command")) {
            switch (req.getIntValue("command")) {
                case 4 -> r = reply(0).fluentPut("nodes", config.getJSONArray("nodeInfo"));
                case 11 -> r = submitFeedback(in);
                case 12 -> r = listFeedback(in.getString("email"));
                case 15 -> r = verifyPurchase(in);
                case 17 -> r = withData(reply(0), new JSONObject().fluentPut("configData", configText));
                case 19 -> {
                    deviceReports.add(in);
                    r = reply(0);
                }
                case 21 -> r = createOrder(in);
                case 22 -> r = queryOrder(in.getString("value"));
                case 23 -> r = cancelOrder(in.getString("value"));
                default -> r = reply(21);
            }
        } else {
            switch (in.getIntValue("action")) {
                case 1 -> r = register(in);
                case 2 -> r = sendCode("reg", in.getString("account"));
                case 3 -> r = login(in);
                case 7 -> r = sendCode("reset", in.getString("account"));
                case 8 -> r = resetPassword(in);
                case 9 -> r = profile(in);
                case 10 -> r = redeem(in);
                case 14 -> r = applyRedeem(in);
                case 16 -> r = updateReward(in);
                case 18 -> r = uploadFlow(in);
                case 29 -> r = bindInviter(in);
                default -> r = reply(21);
            }
        }
        return r.toJSONString();
    }

    static JSONObject inner(Object value) {
        if (value instanceof JSONObject object) return object;
        if (value instanceof String text && text.startsWith("{")) return JSON.parseObject(text);
        return new JSONObject();
    }

    static JSONObject reply(int code) {
        return new JSONObject().fluentPut("code", String.valueOf(code));
    }

    static JSONObject withData(JSONObject reply, JSONObject data) {
        return reply.fluentPut("data", data.toJSONString());
    }

    static String now() {
        return time(System.currentTimeMillis());
    }

    static String time(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
    }

    String randomCode(int length, String chars) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) sb.append(chars.charAt(random.nextInt(chars.length())));
        return sb.toString();
    }

    /**
     * The code is only stored, keyed by the lowercased address so lastMailTo finds it in any
     * letter case, and printed to the server log. A later mail to the same address replaces the
     * stored code, so lastMailTo gives only the newest one.
     */
    void mail(String email, String subject, String code) {
        lastMail.put(email.toLowerCase(), code);
        AppServer.log("mail to " + email + ": " + subject + ": " + code);
    }

    /** An account by email, user id or session token. */
    Account find(String key) {
        if (key == null || key.isEmpty()) return null;
        for (Account a : accounts) {
            if (key.equalsIgnoreCase(a.email) || key.equals(a.id) || key.equals(a.token)) {
                if (!"1".equals(a.level) && a.expiry < System.currentTimeMillis()) a.level = "1";
                return a;
            }
        }
        return null;
    }

    /** Adds days to the expiry (from now when it has passed); an ordinary account becomes a member. */
    static void extend(Account a, int days) {
        a.expiry = Math.max(a.expiry, System.currentTimeMillis()) + days * DAY;
        if ("1".equals(a.level)) a.level = "5";
    }

    void grant(Account a, JSONObject product) {
        a.expiry = Math.max(a.expiry, System.currentTimeMillis()) + product.getIntValue("duration") * DAY;
        a.level = product.getString("level");
        a.lastPayTime = now();
        AppServer.log("paid: " + a.email + " level " + a.level + " until " + time(a.expiry));
    }

    JSONObject product(String list, String sku) {
        for (Object each : config.getJSONArray(list)) {
            if (((JSONObject) each).getString("sku").equals(sku)) return (JSONObject) each;
        }
        return null;
    }

    // ---- accounts ----

    JSONObject sendCode(String purpose, String email) {
        if (email == null || !email.contains("@")) return reply(1);
        boolean registered = find(email) != null;
        if (purpose.equals("reg") && registered) return reply(2);
        if (purpose.equals("reset") && !registered) return reply(6);
        String code = randomCode(6, "0123456789");
        emailCodes.put(purpose + ":" + email.toLowerCase(), new String[]{code, "" + System.currentTimeMillis()});
        mail(email, purpose.equals("reg") ? "register code" : "password reset code", code);
        return reply(0);
    }

    /** 0 when the code is the one mailed for this purpose and still fresh, else the reply code. */
    int checkCode(String purpose, String email, String code, int noCode) {
        String[] sent = emailCodes.get(purpose + ":" + email.toLowerCase());
        if (sent == null) return noCode;
        if (!sent[0].equals(code) || System.currentTimeMillis() - Long.parseLong(sent[1]) > CODE_LIFE) return 3;
        emailCodes.remove(purpose + ":" + email.toLowerCase());
        return 0;
    }

    // The app sends the email code under "pwd" and the password under "invitecode" (UserApi.register).
    JSONObject register(JSONObject in) {
        String email = in.getString("account");
        if (email == null || in.getString("invitecode") == null) return reply(5);
        if (find(email) != null) return reply(2);
        int check = checkCode("reg", email, in.getString("pwd"), 19);
        if (check != 0) return reply(check);
        Account a = new Account();
        a.id = String.valueOf(10001 + accounts.size());
        a.email = email;
        a.password = in.getString("invitecode");
        do {
            a.inviteCode = randomCode(6, "ABCDEFGHJKLMNPQRSTUVWXYZ23456789");
        } while (byInviteCode(a.inviteCode) != null);
        accounts.add(a);
        AppServer.log("registered " + email + " as " + a.id);
        return reply(0);
    }

    JSONObject login(JSONObject in) {
        Account a = find(in.getString("account"));
        if (a == null) return reply(6);
        if (a.locked) return reply(38);
        if (!a.password.equals(in.getString("pwd"))) return reply(7);
        a.token = randomCode(32, "0123456789abcdef");
        return reply(0).fluentPut("params", new JSONObject()
                .fluentPut("username", a.id)
                .fluentPut("token", a.level)
                .fluentPut("expiretime", time(a.expiry))
                .fluentPut("secret", a.token)
                .fluentPut("invitecode", a.inviteCode)
                .fluentPut("is_invited", a.invited ? "1" : "0")
                .fluentPut("lastest_pay_time", a.lastPayTime));
    }

    // The app sends the reset code under "pwd" and the new password under "invitecode".
    JSONObject resetPassword(JSONObject in) {
        Account a = find(in.getString("account"));
        if (a == null) return reply(6);
        if (in.getString("invitecode") == null) return reply(5);
        int check = checkCode("reset", a.email, in.getString("pwd"), 22);
        if (check != 0) return reply(check);
        a.password = in.getString("invitecode");
        return reply(0);
    }

    JSONObject profile(JSONObject in) {
        Account a = find(in.getString("username"));
        if (a == null || a.token == null || !a.token.equals(in.getString("secret"))) return reply(23);
        if (a.locked) return reply(38);
        return reply(0).fluentPut("params", new JSONObject()
                .fluentPut("token", a.level)
                .fluentPut("userid", a.id)
                .fluentPut("expiretime", time(a.expiry))
                .fluentPut("invitecode", a.inviteCode)
                .fluentPut("is_invited", a.invited ? "1" : "0")
                .fluentPut("lastest_pay_time", a.lastPayTime));
    }

    Account byInviteCode(String code) {
        for (Account a : accounts) if (a.inviteCode.equalsIgnoreCase(code)) return a;
        return null;
    }

    // userid and invitecode sit at the top of the request; the app shows "info" when code is not 0.
    JSONObject bindInviter(JSONObject in) {
        Account a = find(in.getString("userid"));
        if (a == null) return reply(23).fluentPut("info", "the token is invalid").fluentPut("info_", "token令牌无效");
        if (a.invited) return reply(36).fluentPut("info", "you have been invited already").fluentPut("info_", "您已填写过邀请码");
        Account inviter = byInviteCode(in.getString("invitecode"));
        if (inviter == null || inviter == a) return reply(26).fluentPut("info", "the invite code is invalid").fluentPut("info_", "邀请码无效");
        a.invited = true;
        extend(a, config.getIntValue("rewardInvitee"));
        extend(inviter, config.getIntValue("rewardInviter"));
        return reply(0);
    }

    // ---- redeem codes, update reward, traffic ----

    // "account" carries the session token (RedeemCodeActivity.startApply).
    JSONObject applyRedeem(JSONObject in) {
        Account a = find(in.getString("userid"));
        if (a == null || a.token == null || !a.token.equals(in.getString("account"))) return reply(23);
        if (a.locked) return reply(38);
        Redeem earlier = applied.get(a.id);
        if (earlier != null && earlier.usedBy == null && earlier.expires > System.currentTimeMillis()) {
            mail(a.email, "redeem code", earlier.code);
            return reply(30);
        }
        if (earlier != null || "7".equals(a.level)) return reply(29);
        Redeem r = new Redeem();
        r.code = randomCode(10, "ABCDEFGHJKLMNPQRSTUVWXYZ23456789");
        redeemCodes.put(r.code, r);
        applied.put(a.id, r);
        mail(a.email, "redeem code", r.code);
        return reply(0);
    }

    JSONObject redeem(JSONObject in) {
        Account a = find(in.getString("userid"));
        if (a == null) return reply(23);
        String code = in.getString("code");
        Redeem r = code == null ? null : redeemCodes.get(code.trim().toUpperCase());
        if (r == null) return reply(26);
        if (r.usedBy != null) return reply(r.usedBy.equals(a.id) ? 24 : 27);
        if (r.expires < System.currentTimeMillis()) return reply(25);
        r.usedBy = a.id;
        extend(a, REDEEM_DAYS);
        return reply(0);
    }

    // "userid" carries the session token (AboutActivity.requestRewardUpdate).
    JSONObject updateReward(JSONObject in) {
        Account a = find(in.getString("userid"));
        if (a == null) return reply(23);
        JSONObject version = config.getJSONObject("versionApp");
        long deadline;
        try {
            deadline = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(version.getString("rewardDeadline")).getTime();
        } catch (Exception e) {
            deadline = 0;
        }
        if (!"1".equals(version.getString("hasReward4update")) || deadline < System.currentTimeMillis()) return reply(34);
        if (updateRewardsGiven >= version.getIntValue("rewardLimitedCount")) return reply(35);
        if (!a.updateRewards.add(version.getString("versionCode"))) return reply(36);
        updateRewardsGiven++;
        extend(a, version.getIntValue("rewardDay"));
        return reply(0);
    }

    // "userid" is the account's email; the reply's flowtime is the month's total in bytes.
    JSONObject uploadFlow(JSONObject in) {
        Account a = find(in.getString("userid"));
        String key = (a == null ? "guest" : a.id) + new SimpleDateFormat("|yyyy-MM").format(new Date());
        long used = flow.merge(key, in.getLongValue("periodFlow"), Long::sum);
        return reply(0).fluentPut("flowtime", String.valueOf(used));
    }

    // ---- feedback ----

    // Records are filed under the email as sent.
    JSONObject submitFeedback(JSONObject in) {
        String[] record = {String.valueOf(feedback.size() + 1), in.getString("email"), in.getString("type"),
                in.getString("content"), now(), "-", "0", "-"};
        for (int i = 0; i < record.length; i++) {
            record[i] = record[i] == null || record[i].isBlank() ? "-" : record[i].replaceAll("\\s+", " ").trim();
        }
        feedback.add(String.join("\t", record));
        return reply(0);
    }

    JSONObject listFeedback(String email) {
        List<String> mine = new ArrayList<>();
        for (String each : feedback) {
            if (email != null && each.split("\t")[1].equalsIgnoreCase(email)) mine.add(each);
        }
        return withData(reply(0), new JSONObject().fluentPut("feedbacklist", String.join("\t\t", mine)));
    }

    // ---- Alipay orders ----

    String status(Order o) {
        if (o.status.equals("waiting") && System.currentTimeMillis() - o.created > ORDER_LIFE) o.status = "expired";
        return o.status;
    }

    JSONObject orderData(Order o, String status) {
        return new JSONObject()
                .fluentPut("orderstatus", status)
                .fluentPut("orderdetail", "qr/" + o.no + ".png")
                .fluentPut("deviceid", o.deviceId)
                .fluentPut("sku", o.sku)
                .fluentPut("orderno", o.no)
                .fluentPut("price", o.price);
    }

    // A user's open (waiting) order is answered with "exist" instead of a new one.
    JSONObject createOrder(JSONObject in) {
        Account a = find(in.getString("userid"));
        if (a == null) return reply(23);
        JSONObject product = product("productListA", in.getString("sku"));
        if (product == null) return reply(18);
        for (Order o : orders.values()) {
            if (o.userId.equals(a.id) && status(o).equals("waiting")) return withData(reply(0), orderData(o, "exist"));
        }
        Order o = new Order();
        o.no = in.getString("orderno") == null || orders.containsKey(in.getString("orderno"))
                ? "A" + a.id + System.currentTimeMillis() : in.getString("orderno");
        o.userId = a.id;
        o.sku = product.getString("sku");
        o.price = product.getString("price");
        o.deviceId = in.getString("deviceid");
        orders.put(o.no, o);
        return withData(reply(0), orderData(o, "new"));
    }

    // data.orderstatus: waiting, paid, cancelled or expired.
    JSONObject queryOrder(String orderNo) {
        Order o = orderNo == null ? null : orders.get(orderNo);
        if (o == null) return reply(14);
        return withData(reply(0), orderData(o, status(o)));
    }

    JSONObject cancelOrder(String orderNo) {
        Order o = orderNo == null ? null : orders.get(orderNo);
        if (o == null) return reply(14);
        if (status(o).equals("paid")) return reply(17);
        if (o.status.equals("waiting")) o.status = "cancelled";
        return reply(0);
    }

    // ---- Google Play ----

    JSONObject verifyPurchase(JSONObject in) {
        // No request goes to Google Play. A token answers 15 until markPurchasePaid has added it
        // to paidPurchases. Once a token has been verified, every later try answers 17, so each
        // purchase grants its level and days at most once.
        String token = in.getString("purchasetoken");
        if (token == null || !paidPurchases.contains(token)) return reply(15);
        if (verifiedPurchases.contains(token)) return reply(17);
        Account a = find(in.getString("accountid"));
        JSONObject product = product("productListG", in.getString("productid"));
        if (a == null || product == null) return reply(14);
        verifiedPurchases.add(token);
        grant(a, product);
        return withData(reply(0), new JSONObject()
                .fluentPut("ordernumber", in.getString("ordernumber"))
                .fluentPut("orderuid", a.id)
                .fluentPut("ordertoken", token));
    }

    // ---- test hooks ----

    synchronized String lastMailTo(String email) {
        return lastMail.get(email.toLowerCase());
    }

    synchronized void markOrderPaid(String orderNo) {
        Order o = orders.get(orderNo);
        if (o == null || o.status.equals("paid")) return;
        o.status = "paid";
        grant(find(o.userId), product("productListA", o.sku));
    }

    synchronized void markPurchasePaid(String purchaseToken) {
        paidPurchases.add(purchaseToken);
    }

    synchronized void lockAccount(String email) {
        Account a = find(email);
        if (a != null) a.locked = true;
    }

    synchronized String orderStatus(String orderNo) {
        Order o = orders.get(orderNo);
        return o == null ? null : status(o);
    }

    synchronized String levelOf(String email) {
        Account a = find(email);
        return a == null ? null : a.level;
    }

    synchronized int feedbackCount() {
        return feedback.size();
    }

    synchronized int deviceReportCount() {
        return deviceReports.size();
    }
}
