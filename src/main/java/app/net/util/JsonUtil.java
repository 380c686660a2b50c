/*
 * Wraps fastjson's JSON class to turn an object into a JSON string, or a string into an object or
 * a list of objects. Any exception becomes "" for toJson and null for the two parsers.
 */
package app.net.util;

import java.util.List;

/**
 * JSON工具类
 */
public class JsonUtil {

    public static <T> String toJson(T obj) {
        try {
            return com.alibaba.fastjson.JSON.toJSONString(obj);
        } catch (Exception e) {
        }
        return "";
    }

    public static <T> T fromJson(String json, Class<T> clazz) {
        try {
            return com.alibaba.fastjson.JSON.parseObject(json, clazz);
        } catch (Exception e) {
        }
        return null;
    }

    public static <T> List<T> fromJsonArray(String json, Class<T> clazz) {
        try {
            return com.alibaba.fastjson.JSON.parseArray(json, clazz);
        } catch (Exception e) {
        }
        return null;
    }
}
