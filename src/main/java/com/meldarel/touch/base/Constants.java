/*
 * Holds the lookup tables that turn codes into display text. Proxy node types and user levels map
 * to Android string resources, while error codes and country codes map to inline English and
 * Chinese strings chosen by BaseInfoLocal.isChineseLocale(). The lookup methods share one pattern:
 * build the key, append "_" in a Chinese locale, and fall back to the code itself or an "unknown
 * error:" text when the key is absent. All tables are static, built once when the class loads, and
 * the getters hand out those same shared objects.
 */
package com.meldarel.touch.base;

import com.meldarel.touch.Welcome;
import com.meldarel.yoyovpn.R;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Loading this class runs the map initialisers below, which call Welcome.activeInstance.getString,
 * so that instance must be set before Constants is first touched. The resource strings are read
 * only once, in whatever locale is active at that moment.
 */
public class Constants {
    /**
     * Keys are proxy node type codes, the same codes used in the tier lists below.
     */
    public final static  Map<String,String> proxyNodeNames = new HashMap<String,String>(){
        {
            put("1", Welcome.activeInstance.getString( R.string.tv_proxynode_share));
            put("3",Welcome.activeInstance.getString( R.string.tv_proxynode_private));
            put("5",Welcome.activeInstance.getString( R.string.tv_proxynode_vip));
            put("7",Welcome.activeInstance.getString( R.string.tv_proxynode_vip_plus));
        }
    };

    /**
     * Keys match the ints returned by getOrdinaryLevel, getMemberLevel, getTrialLevel and
     * getVipLevel, but as strings.
     */
    public final static Map<String,String> userLevelNames = new HashMap<String,String>(){
        {
            put("1", Welcome.activeInstance.getString( R.string.tv_user_level_ordinary));
            put("5",Welcome.activeInstance.getString( R.string.tv_user_level_menber));
            put("6",Welcome.activeInstance.getString( R.string.tv_user_level_trial));
            put("7",Welcome.activeInstance.getString( R.string.tv_user_level_vip));
        }
    };

    /**
     * Each tier list repeats the previous one and adds one type code, so vipProxyTypes holds
     * "1","3","5" but not "7". Arrays.asList gives fixed-size lists, so add or remove throws
     * UnsupportedOperationException.
     */
    public final static  List<String> shareProxyTypes =  Arrays.asList( new String[]{"1"});
    public final static  List<String> sharePrivateProxyTypes =  Arrays.asList( new String[]{"1","3"});
    public final static  List<String> vipProxyTypes =  Arrays.asList( new String[]{"1","3","5"});
    public final static  List<String> vipPlusProxyTypes =  Arrays.asList( new String[]{"1","3","5","7"});

    /**
     * Each field holds the four digits of its own name as a String, so compare results with equals
     * rather than ==.
     */
    public static  String code1000 = "1000";
    public static  String code1001 = "1001";
    public static  String code1002 = "1002";
    public static  String code1003 = "1003";
    public static  String code1004 = "1004";
    public static  String code1005 = "1005";
    public static  String code1006 = "1006";
    public static  String code1007 = "1007";
    public static  String code1008 = "1008";
    public static  String code1009 = "1009";
    public static  String code1010 = "1010";
    public static  String code1011 = "1011";
    public static  String code1012 = "1012";
    public static  String code1013 = "1013";
    public static  String code1014 = "1014";
    public static  String code1015 = "1015";
    public static  String code1016 = "1016";
    public static  String code1017 = "1017";
    public static  String code1018 = "1018";
    public static  String code1019 = "1019";
    public static  String code1020 = "1020";
    public static  String code1021 = "1021";
    public static  String code1022 = "1022";
    public static  String code1023 = "1023";
    public static  String code1024 = "1024";
    public static  String code1025 = "1025";
    public static  String code1026 = "1026";
    public static  String code1027 = "1027";


    // keys with a trailing "_" hold the Chinese text, the others the English text
    public final static Map<String,String> errorMessages = new HashMap<String,String>(){
        {
            put("1","send code failed!");
            put("1_","获取验证码失败");
            put("2","the email account has been registered");
            put("2_","该邮箱已经注册");
            put("3","invalid email code");
            put("3_","验证码无效");
            put("4","server error");
            put("4_","服务器错误或网络异常");
            put("5","the data is illegal");
            put("5_","服务返回数据异常");
            put("6","the email account has not been registered");
            put("6_","该邮箱未注册");
            put("7","the password is incorrect");
            put("7_","密码错误");
            put("8","the proxy server info is empty in db");
            put("8_","数据库中没有代理服务器信息");
            put("9","the data server info is empty in db");
            put("9_","数据库中没有数据服务器信息");

            // Several codes share a text: "10" and "11" match in both languages, as do "19" and
            // "22", and in English also "5" and "18".
            put("10","invalid user info");
            put("10_","邮箱账号或密码错误");
            put("11","invalid user info");
            put("11_","邮箱账号或密码错误");
            put("12","the amount paied dismatch!");
            put("12_","总金额不符");
            put("13","the currency dismatch");
            put("13_","货币不符");
            put("14","the payment id not found");
            put("14_","订单号无效");
            put("15","the payment is not complete");
            put("15_","付款未完成");
            put("16","network error");
            put("16_","网络异常");
            put("17","the payment was already complete");
            put("17_","payid无效，该交易已完成");
            put("18","the data is illegal");
            put("18_","数据不合规");
            put("19","the code does not match the email");
            put("19_","验证码与邮箱账号不匹配");
            put("20","connect to server failed");
            put("20_","暂时无法连接到服务器");

            put("21","unknow error");
            put("21_","发生未知错误");

            put("22","the code does not match the email");
            put("22_","验证码与邮箱账号不匹配");
            put("23","the token is invalid");
            put("23_","token令牌无效");
            put("24","you have used this code ");
            put("24_","您已使用过该码,请勿重复使用");
            put("25","the code has expired");
            put("25_","该码已过期");
            put("26","the code is invalid");
            put("26_","兑换码无效");
            put("27_","该码已被其它用户使用过");
            put("27","this code has been used by others ");
            put("28_","有更新版本,可复制下载链接至浏览器更新");
            put("28","there is an updated version, you can copy the download link to the browser update");
            put("29_","当前用户没有申请资格");
            put("29","Not eligible to apply ");
            put("30_","近期有申请过兑换码，该码已重新发送至您的邮箱");
            put("30","have applied recently a code,this code has been sent to your mailbox");
            put("31_","当前购买内容未消耗,请点击检验订单");
            put("31","the purchase has not been consumed ");
            put("32_","购买订单未完成,处于挂起状态");
            put("32","the purchase is pending");
            put("33_","购买订单交易被取消");
            put("33","the purchase has been canceled");
            put("34_","领奖时间已过");
            put("34","you missed the time of  applying reward ");
            put("35_","您来晚了，奖励已经被光了");
            put("35","You are late, the reward has been exhausted");
            put("36_","此次您已领取过了,不能多次领取");
            put("36","You have already got this, please do not apply again");

            put("37_","正在加载信息,请保持网络畅通");
            put("37","initializing,please easure a available network");
            put("38_","该账号已被停用");
            put("38","this account has been locked");
            put("39_","系统忙,稍后几分钟重试");
            put("39","The system is busy, try again in a few minutes");

            //42，客户端版本过低
            put("42_","版本低,不支持该操作");
            put("42","please update to latest version");

            put("43_","该功能暂时关闭");
            put("43","function closed");
            put("44_","版本过低");
            put("44","the version is too old");

        }
    };
    /**
     * The int becomes the key by string concatenation. For example, 7 in a Chinese locale looks up
     * "7_" and in other locales "7". A code with no entry, such as 40, returns "unknown error:40".
     */
    public static  String getErrorMessage(int errorCode){
        String message = BaseInfoLocal.isChineseLocale()?errorMessages.get(errorCode+"_"):errorMessages.get(errorCode+"");
        return message!=null?message:"unknown error:" + errorCode;
    }
    public static  String getErrorMessageByKey(String code){
        // The "_" entry is picked in a Chinese locale, as in getErrorMessage. The key is trimmed,
        // so " 7 " finds "7", but a null code throws. An unknown key reports the untrimmed code.
        String message = BaseInfoLocal.isChineseLocale()?errorMessages.get(code.trim()+"_"):errorMessages.get(code.trim());
        return message!=null?message:"unknown error:" + code;
    }

    /**
     * Some countries have several alias keys, such as SP, SPAN and SPAIN for Spain. Lookup is
     * case-sensitive, so a lowercase code like "us" finds no entry.
     */
    public final static  Map<String,String> countryNames = new HashMap<String,String>(){
        {
            put("US","USA");
            put("US_","美国");

            put("UK","United Kingdom");
            put("UK_","英国");

            put("SG","Singapore");
            put("SG_","新加坡");
            put("SGP","Singapore");
            put("SGP_","新加坡");

            put("BG","Germany");
            put("BG_","德国");
            put("DE","Germany");
            put("DE_","德国");

            put("JP","Japan");
            put("JP_","日本");

            put("FR","France");
            put("FR_","法国");

            put("CN","China");
            put("CN_","中国");
            put("TW","Taiwan");
            put("TW_","台湾");

            put("KR","South Krore");
            put("KR_","韩国");

            put("AU","Australia");
            put("AU_","澳大利亚");

            put("CA","Canada");
            put("CA_","加拿大");

            put("RU","Russia");
            put("RU_","俄罗斯");

            put("IT","Italy");
            put("IT_","意大利");

            put("IN","India");
            put("IN_","印度");

            put("HK","Hongkong");
            put("HK_","香港");

            put("SP","Spain");
            put("SP_","西班牙");
            put("SPAN","Spain");
            put("SPAN_","西班牙");
            put("SPAIN","Spain");
            put("SPAIN_","西班牙");

            put("SWE","Sweden");
            put("SWE_","瑞典");
            put("SWEDEN","Sweden");
            put("SWEDEN_","瑞典");

            put("SA","South Africa");
            put("SA_","南非");
            put("SOUTH_AFRICA","South Africa");
            put("SOUTH_AFRICA_","南非");

            put("CHILE","Chile");
            put("CHILE_","智利");

            put("BR","Brazil");
            put("BR_","巴西");
            put("BRAZIL","Brazil");
            put("BRAZIL_","巴西");

            put("ISRAEL","Israel");
            put("ISRAEL_","以色列");

            put("POLAND","Poland");
            put("POLAND_","波兰");
        }
    };

    /**
     * These ints equal the userLevelNames keys. Pass String.valueOf(getVipLevel()) to
     * getUserLevelName to get the matching name.
     */
    public static  int getMemberLevel(){
        return 5;
    }
    public static  int getOrdinaryLevel(){
        return 1;
    }
    public static  int getTrialLevel(){
        return 6;
    }
    public static  int getVipLevel(){
        return 7;
    }

    /**
     * Returns the shared HashMap itself, so a put by any caller changes the table for every later
     * lookup.
     */
    public static Map<String,String> getProxyNodeNames(){
        return proxyNodeNames;
    }

    /**
     * Returns the same fixed-size list each time. A set on it is visible to every caller, but it
     * cannot grow or shrink.
     */
    public static List<String> getShareNodeTypes(){
        return shareProxyTypes;
    }

    public static List<String> getSharePrivateNodeTypes(){
        return sharePrivateProxyTypes;
    }

    public static List<String> getVipNodeTypes(){
        return vipProxyTypes;
    }

    public static List<String> getVipPlusNodeTypes(){
        return vipPlusProxyTypes;
    }

    /**
     * Unlike getErrorMessageByKey, the code is not trimmed. "SGP" gives "Singapore" or its Chinese
     * name, while an unknown "NL" comes back unchanged as "NL". A null code looks up "null_" or
     * null, finds neither, and returns null.
     */
    public static String getCountryName(String code){
        String name =  BaseInfoLocal.isChineseLocale()?countryNames.get(code+"_"):countryNames.get(code);
        return name!=null?name:code;
    }

    /**
     * No locale branch is needed because the values already came from localised resources. "6"
     * gives the trial level name, and an unknown "2" is returned as "2".
     */
    public static String getUserLevelName(String level){
        String name = userLevelNames.get(level);
        return name!=null?name:level;
    }

}
