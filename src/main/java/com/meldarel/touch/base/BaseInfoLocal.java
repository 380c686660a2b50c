/*
 * Loads app-wide settings from Android resources into static fields, both in this class and in
 * ConfigKeys. loadConfig first detects a Chinese locale, then copies string arrays, integer arrays
 * and single strings into the fields. The other methods return fixed values or the locale flag.
 * Because everything is static, one call from Welcome.initialize fills the values for the whole
 * process, and code that reads them earlier sees the defaults.
 */
package com.meldarel.touch.base;

import android.content.Context;
import android.os.Build;

import app.net.util.ConfigKeys;

import com.meldarel.yoyovpn.R;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Process-wide settings held in static fields. All of them are null or 0 until loadConfig runs,
 * except chineseLocale, which starts true. Each call to loadConfig overwrites every field from
 * resources, except paypalClientId when the chosen environment matches neither name.
 */
public class BaseInfoLocal {

    //字符模式
    public static volatile boolean chineseLocale = true;

    /**
     * Built with Arrays.asList, so the list has a fixed size: set works, but add and remove throw.
     */
    public static List<String> serverDomains;

    /**
     * Also a fixed-size list view, here over the encrypt string array.
     */
    public static List<String> encryptTypes;

    /**
     * Holds entry 0 of paypal_config, which loadConfig then compares against the environment names
     * to choose paypalClientId.
     */
    public static String paypalEnvironment;
    public static String paypalClientId;

    // 反馈模块中反馈类型
    public static String[] feedbackTypes;

    /**
     * Keys are entries 1 to 6 of feedbackTypes, and each value is the matching option string.
     */
    public static Map<String, String> feedbackTypeLabels;

    /**
     * These three take entries 0 to 2 of the config_code integer array.
     */
    public static int configCodeFirst;
    public static int configCodeSecond;
    public static int configCodeThird;

    //协议头配置
    public static int msgHeaderFirst;
    /**
     * Together with msgHeaderFirst, these take entries 0 to 4 of the msg_header integer array.
     */
    public static int msgHeaderSecond;
    public static int msgHeaderThird;
    public static int msgHeaderFourth;
    public static int msgHeaderFifth;

    //系统设置boolish开关值
    public static String booleanTrueValue;
    /**
     * booleanTrueValue and this field take entries 0 and 1 of boolean_values.
     */
    public static String booleanFalseValue;

    public static String inviteCode;
    public static String flowSizeTmp;
    public static String flowSizeTotal;
    public static String connectTimeOneDay;
    public static String connectTimeDate;
    public static String flowUsedFromServer;

    public static String appName;

    //黑名单
    public static String appBlackList;

    public static String paypalPaymentName;

    public static String paypalPayment;

    public static String timeOut;

    public static String dataServerInfoName;
    public static String dataServerInfoKey;

    public static String userInfoName;
    public static String userInfoUserId;
    public static String userInfoToken;
    public static String userInfoEmail;
    public static String userInfoPassword;
    public static String userInfoLevel;

    public static String userInfoExpireTime;

    /**
     * The version values are fixed in code, not read from the installed package.
     */
    public static long getVersionCode() {
        return 89;
    }

    public static String getVersionName() {
        return "v1.89";
    }

    /**
     * Fixed at false.
     */
    public static boolean isDebugBuild() {
        return false;
    }
    public static boolean isChineseLocale() {
        return chineseLocale;
    }

    /**
     * Reads every resource through the given context, so the values follow that context's
     * configuration, including its locale. Welcome passes the application context.
     */
    public void loadConfig(Context context) {

        //读取字符模式
        Locale locale;
        // From API 24 the first locale in the configuration's list is used; earlier releases use
        // the single locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = context.getResources().getConfiguration().getLocales().get(0);
        } else {
            locale = context.getResources().getConfiguration().locale;
        }

        // 读字符模式
        String lang = String.valueOf(locale).substring(0, 2);
        // The comparison ignores case, so "ZH" also counts as Chinese.
        if (lang.equalsIgnoreCase("zh")) {
            chineseLocale = true;
        } else {
            chineseLocale = false;
        }

        //服务器地址
        serverDomains = Arrays.asList(context.getResources().getStringArray(R.array.server_domain));

        //加密方式
        encryptTypes = Arrays.asList(context.getResources().getStringArray(R.array.encrypt));

        //paypal配置
        String[] paypalConf = context.getResources().getStringArray(R.array.paypal_config);
        // A list view over the array that is only read by index below.
        List<String> paypalConfList = Arrays.asList(paypalConf);


        // Entry 0 is the chosen environment, entries 1 and 3 are environment names, and entries 2
        // and 4 are their client ids. For example, {B, A, idA, B, idB} selects idB. When entry 0
        // matches entry 1, entries 3 and 4 are never read. Otherwise entry 3 must exist, and entry
        // 4 must exist too when entry 3 matches.
        paypalEnvironment = paypalConfList.get(0);
        if (paypalEnvironment.equals(paypalConfList.get(1))) {
            paypalClientId = paypalConfList.get(2);

        } else if (paypalEnvironment.equals(paypalConfList.get(3))) {
            paypalClientId = paypalConfList.get(4);
        }

        // Each string here is copied exactly as stored in resources, so an empty resource produces
        // an empty field.
        dataServerInfoName = context.getResources().getString(R.string.DATASERVERINFO_NAME);
        dataServerInfoKey = context.getResources().getString(R.string.DATASERVERINFO_KEY);

        userInfoName = context.getResources().getString(R.string.USERINFO_NAME);
        userInfoUserId = context.getResources().getString(R.string.USERINFO_USERID);
        userInfoToken = context.getResources().getString(R.string.USERINFO_TOKER_);
        userInfoEmail = context.getResources().getString(R.string.USERINFO_EMAILACCOUNT_);
        userInfoPassword = context.getResources().getString(R.string.USERINFO_PASSWORD_);
        userInfoLevel = context.getResources().getString(R.string.USERINFO_LEVEL);
        userInfoExpireTime = context.getResources().getString(R.string.USERINFO_EXPIRETIME);

        inviteCode= context.getResources().getString(R.string.USERINFO_INVITECODE);

        flowSizeTmp=context.getResources().getString(R.string.USERINFO_FLOW_SIZE_TMP);
        flowSizeTotal=context.getResources().getString(R.string.USERINFO_FLOW_SIZE_TOTAL);
        connectTimeOneDay=context.getResources().getString(R.string.USERINFO_CONNECT_TIME_ONE_DAY);
        connectTimeDate=context.getResources().getString(R.string.USERINFO_CONNECT_TIME_DATE);
        flowUsedFromServer=context.getResources().getString(R.string.USERINFO_FLOW_USED_FROM_SERVER);

        appName = context.getResources().getString(R.string.APP_NAME);

        //黑名单
        appBlackList = context.getResources().getString(R.string.APP_BLACK_LIST);

        paypalPaymentName = context.getResources().getString(R.string.PAYPAL_PAYMENT_NAME);

        paypalPayment = context.getResources().getString(R.string.PAYPAL_PAYMENT);

        // 反馈模块中反馈类型
        feedbackTypes = context.getResources().getStringArray(R.array.feedback_type_values);
        // Built as an anonymous HashMap subclass whose initializer fills it. feedback_type_values
        // needs at least seven entries or the indexing throws, and a value that appears twice
        // keeps the label of its last index.
        feedbackTypeLabels = new HashMap<String, String>() {
            {
                put(feedbackTypes[1], context.getResources().getString(R.string.spinner_opption_not_charged));
                put(feedbackTypes[2], context.getResources().getString(R.string.spinner_opption_vip_exception));
                put(feedbackTypes[3], context.getResources().getString(R.string.spinner_opption_forgot_account));
                put(feedbackTypes[4], context.getResources().getString(R.string.spinner_opption_function_bug));
                put(feedbackTypes[5], context.getResources().getString(R.string.spinner_opption_else));
                put(feedbackTypes[6], context.getResources().getString(R.string.spinner_opption_apply_redeemcode));
            }
        };


        // getIntArray reads the resource again on every line. config_code needs at least three
        // entries and msg_header at least five, otherwise indexing throws.
        configCodeFirst = context.getResources().getIntArray(R.array.config_code)[0];
        configCodeSecond = context.getResources().getIntArray(R.array.config_code)[1];
        configCodeThird = context.getResources().getIntArray(R.array.config_code)[2];

        //通信协议
        msgHeaderFirst = context.getResources().getIntArray(R.array.msg_header)[0];
        msgHeaderSecond = context.getResources().getIntArray(R.array.msg_header)[1];
        msgHeaderThird = context.getResources().getIntArray(R.array.msg_header)[2];
        msgHeaderFourth = context.getResources().getIntArray(R.array.msg_header)[3];
        msgHeaderFifth = context.getResources().getIntArray(R.array.msg_header)[4];

        //系统设置boolish开关值
        booleanTrueValue = context.getResources().getStringArray(R.array.boolean_values)[0];
        booleanFalseValue = context.getResources().getStringArray(R.array.boolean_values)[1];

        // From here on, the values go into ConfigKeys statics, so those keys keep whatever they
        // held until loadConfig runs.
        ConfigKeys.responseCode = context.getResources().getString(R.string.responsecode);

        ConfigKeys.requestPurpose = context.getResources().getString(R.string.requestpurpose);



        ConfigKeys.data = context.getResources().getString(R.string.data);

        ConfigKeys.duration = context.getResources().getString(R.string.duration);
        ConfigKeys.rewardDuration = context.getResources().getString(R.string.reward_duration);

        ConfigKeys.pwd = context.getResources().getString(R.string.pwd);
        ConfigKeys.level = context.getResources().getString(R.string.level);
        ConfigKeys.expireTime = context.getResources().getString(R.string.expiretime);
        ConfigKeys.token = context.getResources().getString(R.string.token);


        ConfigKeys.serverInfo = context.getResources().getString(R.string.serverinfo);

        ConfigKeys.emailCode = context.getResources().getString(R.string.emailcode);

        ConfigKeys.proxyInfo = context.getResources().getString(R.string.proxyinfo);

        ConfigKeys.langZh = context.getResources().getString(R.string.lang_zh);

        ConfigKeys.userId = context.getResources().getString(R.string.userid);

        ConfigKeys.redemptionCode = context.getResources().getString(R.string.redemptioncode);

        ConfigKeys.client = context.getResources().getString(R.string.client);

        ConfigKeys.environment = context.getResources().getString(R.string.environment);

        ConfigKeys.sandbox = context.getResources().getString(R.string.sandbox);

        ConfigKeys.live = context.getResources().getString(R.string.live);

        ConfigKeys.platform = context.getResources().getString(R.string.platform);

        ConfigKeys.productName = context.getResources().getString(R.string.product_name);

        ConfigKeys.response = context.getResources().getString(R.string.response);

        ConfigKeys.id = context.getResources().getString(R.string.id);

        ConfigKeys.intent = context.getResources().getString(R.string.intent);

        ConfigKeys.sale = context.getResources().getString(R.string.sale);

        ConfigKeys.state = context.getResources().getString(R.string.state);

        ConfigKeys.approved = context.getResources().getString(R.string.approved);

        ConfigKeys.responseType = context.getResources().getString(R.string.response_type);

        ConfigKeys.amount = context.getResources().getString(R.string.amount);

        ConfigKeys.currencyCode = context.getResources().getString(R.string.currency_code);

        ConfigKeys.usd = context.getResources().getString(R.string.USD);

        ConfigKeys.shortDescription = context.getResources().getString(R.string.short_description);

        ConfigKeys.payer = context.getResources().getString(R.string.payer);



        ConfigKeys.payerInfo = context.getResources().getString(R.string.payer_info);

        ConfigKeys.email = context.getResources().getString(R.string.email);

        ConfigKeys.firstName = context.getResources().getString(R.string.first_name);

        ConfigKeys.lastName = context.getResources().getString(R.string.last_name);

        ConfigKeys.payerId = context.getResources().getString(R.string.payer_id);

        ConfigKeys.total = context.getResources().getString(R.string.total);

        ConfigKeys.currency = context.getResources().getString(R.string.currency);

        ConfigKeys.custom = context.getResources().getString(R.string.custom);

        ConfigKeys.content = context.getResources().getString(R.string.content);

        ConfigKeys.type = context.getResources().getString(R.string.type);

        ConfigKeys.feedbackList = context.getResources().getString(R.string.feedbacklist);

        ConfigKeys.versionLabel = context.getResources().getString(R.string.version_label);

        ConfigKeys.versionCode = context.getResources().getString(R.string.version_code);

        // timeOut is this class's own field, even though it is set in the middle of the ConfigKeys
        // assignments.
        timeOut = context.getResources().getString(R.string.time_out);

        ConfigKeys.sku = context.getResources().getString(R.string.sku);

        ConfigKeys.orderId = context.getResources().getString(R.string.orderid);
        ConfigKeys.orderIdGooglePay = context.getResources().getString(R.string.orderidGooglepay);

        ConfigKeys.purchaseState = context.getResources().getString(R.string.purchaseState);

        ConfigKeys.acknowledged = context.getResources().getString(R.string.acknowledged);

        ConfigKeys.purchaseTime = context.getResources().getString(R.string.purchaseTime);

        ConfigKeys.packageName = context.getResources().getString(R.string.packageName);

        ConfigKeys.appBaseInfo = context.getResources().getString(R.string.appBaseInfo);

        ConfigKeys.appVersionCode = context.getResources().getString(R.string.versionCode);

        ConfigKeys.appVersionName = context.getResources().getString(R.string.versionName_);

        ConfigKeys.releasedTime = context.getResources().getString(R.string.releasedTime);

        ConfigKeys.secretCode = context.getResources().getString(R.string.secretCode);

        ConfigKeys.serialNo = context.getResources().getString(R.string.serireNo);

        // user notification
        ConfigKeys.notifyInfo = context.getResources().getString(R.string.notifyInfo);
        ConfigKeys.notifyType = context.getResources().getString(R.string.notifyType);
        ConfigKeys.notifyContent = context.getResources().getString(R.string.notifyContent);
        ConfigKeys.timeBefore = context.getResources().getString(R.string.timeBefore);

        ConfigKeys.hasRewardForUpdate= context.getResources().getString(R.string.hasReward4update);
        ConfigKeys.packageSize= context.getResources().getString(R.string.pakageSize);
        ConfigKeys.dependentVersion= context.getResources().getString(R.string.dependentVersion);

    }

}
