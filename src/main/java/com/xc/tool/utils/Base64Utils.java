/*
 * Thin wrappers over java.util.Base64's standard alphabet. decode throws IllegalArgumentException
 * for characters outside it.
 */
package com.xc.tool.utils;

import java.util.Base64;

/**
 * Base64工具类
 */
public class Base64Utils {

    public static String encode(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    /**
     * 没有结尾'='的密文也可以解码
     */
    public static byte[] decode(String str) {
        return Base64.getDecoder().decode(str);
    }
}
