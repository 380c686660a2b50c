/*
 * The JSON field names used on the wire with the app's server, kept as string constants that
 * request and reply code looks up. The final upper-case constants are fixed here. The mutable
 * lower-case statics start as null and nothing here assigns them, so they hold nothing until they
 * are set elsewhere. The four result names share one text, so a change to RET_CODE moves every
 * reader together.
 */
package app.net.util;

/**
 * The wire keys of the server's JSON. The upper-case names are the keys the code reads and writes;
 * the lower-case ones are filled by BaseInfoLocal.loadConfig from string resources that hold the
 * same texts, so both name one set of keys. Every reply carries its result under one key, "code",
 * whichever name a parser reads it by.
 */
public class ConfigKeys {

    /**
     * Unlike the wire keys, this text has the same numbered shape as the preference file name that
     * StartupGate opens.
     */
    public static final String BASE_INFO_PREFS = "100000003BASE_INFO";

    /**
     * Envelope keys. ApprovalPoller reads DATA from a reply and parses that text again as a second
     * JsonBox.
     */
    public static final String COMMAND = "command";
    public static final String ACTION = "action";
    public static final String PARAMS = "params";
    public static final String DATA = "data";
    public static final String VALUE = "value";

    /**
     * RESULT_CODE, RESULT and CODE all point to this string. As compile-time constants they are
     * inlined into the classes that use them, so a change here only reaches those classes once
     * they are recompiled.
     */
    public static final String RET_CODE = "code";
    public static final String RESULT_CODE = RET_CODE;
    public static final String RESULT = RET_CODE;
    public static final String CODE = RET_CODE;

    public static final String ACCOUNT = "account";
    /**
     * The wire key for the password is "pwd", not "password".
     */
    public static final String PASSWORD = "pwd";
    public static final String INVITE_CODE = "invitecode";
    public static final String USER_ID = "userid";
    public static final String USER_NAME = "username";
    public static final String SECRET = "secret";
    public static final String TOKEN = "token";
    /**
     * Expiry values may arrive as epoch milliseconds, which AppUtils.formatExpireTime turns into a
     * date; any other text is shown as it is.
     */
    public static final String EXPIRE_TIME = "expiretime";
    public static final String FLOW_TIME = "flowtime";
    public static final String EMAIL = "email";
    public static final String TYPE = "type";
    public static final String CONTENT = "content";
    public static final String PEER_INFO = "peerinfo";
    public static final String FEEDBACKS = "feedbacklist";
    public static final String NODES = "nodes";
    public static final String CLIENT_VERSION = "clientversion";
    public static final String APP_VERSION = "appversion";
    public static final String CHANNEL = "channel";
    public static final String AREA = "area";
    public static final String AREA_NUM = "areanum";
    public static final String DEVICE_ID = "deviceid";

    public static final String PRODUCT_SKU = "sku";
    public static final String PRODUCT_ID = "productid";
    public static final String PRICE = "price";
    /**
     * ApprovalPoller queries the order by its number and reads ORDER_STATUS from the reply's data,
     * matching "paid", "cancelled" and "expired".
     */
    public static final String ORDER_NO = "orderno";
    public static final String ORDER_STATUS = "orderstatus";
    public static final String ORDER_DETAIL = "orderdetail";
    /**
     * JSON keys are case-sensitive. These three keep their camel case and must not be lower-cased
     * to look like the others.
     */
    public static final String ORDER_STATE = "purchaseState";
    public static final String ORDER_NUMBER = "ordernumber";
    public static final String ORDER_UID = "orderuid";
    public static final String ORDER_TOKEN = "ordertoken";
    public static final String PURCHASE_TOKEN = "purchasetoken";
    public static final String PURCHASE_TIME = "purchaseTime";
    public static final String ACCOUNT_ID = "accountid";
    public static final String PACKAGE_NAME = "packageName";
    public static final String AUTO_RENEWING = "autorenewing";
    public static final String ACKNOWLEDGED = "acknowledged";

    /**
     * This starts as the same "code" text but can be reassigned. A parser that reads by resultKey
     * agrees with one that reads RET_CODE only while nothing changes it.
     */
    public static String resultKey = RET_CODE;

    /**
     * Each of these statics is null until something assigns it.
     */
    public static String responseCode;
    public static String requestPurpose;
    public static String data;
    public static String duration;
    public static String rewardDuration;
    public static String pwd;
    public static String level;
    public static String expireTime;
    public static String token;
    public static String serverInfo;
    public static String emailCode;
    public static String proxyInfo;
    public static String langZh;
    public static String userId;
    public static String redemptionCode;
    public static String client;
    public static String environment;
    public static String sandbox;
    public static String live;
    public static String platform;
    public static String productName;
    public static String response;
    public static String id;
    public static String intent;
    public static String sale;
    public static String state;
    public static String approved;
    public static String responseType;
    public static String amount;
    public static String currencyCode;
    public static String usd;
    public static String shortDescription;
    public static String payer;
    public static String payerInfo;
    public static String email;
    public static String firstName;
    public static String lastName;
    public static String payerId;
    public static String total;
    public static String currency;
    public static String custom;
    public static String content;
    public static String type;
    public static String feedbackList;
    public static String versionLabel;
    public static String versionCode;
    public static String sku;
    public static String orderId;
    public static String orderIdGooglePay;
    public static String purchaseState;
    public static String acknowledged;
    public static String purchaseTime;
    public static String packageName;
    public static String appBaseInfo;
    public static String appVersionCode;
    public static String appVersionName;
    public static String releasedTime;
    public static String secretCode;
    public static String serialNo;
    public static String notifyInfo;
    public static String notifyType;
    public static String notifyContent;
    public static String timeBefore;
    public static String hasRewardForUpdate;
    public static String packageSize;
    public static String dependentVersion;
}
