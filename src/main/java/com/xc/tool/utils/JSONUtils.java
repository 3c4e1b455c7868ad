/*
 * Delegates JSON conversion to fastjson's JSON class: an object to text, text to one typed object,
 * and text to a typed list.
 */
package com.xc.tool.utils;

import com.alibaba.fastjson.JSON;

import java.util.List;

/**
 * json工具类（fastjson）
 */
public class JSONUtils {

    public static String getStringByObject(Object object) {
        return JSON.toJSONString(object);
    }

    public static <T> T getObjectByString(String str, Class<T> clazz) {
        return JSON.parseObject(str, clazz);
    }

    public static <T> List<T> getListByString(String str, Class<T> clazz) {
        return JSON.parseArray(str, clazz);
    }
}
