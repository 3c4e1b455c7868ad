/*
 * String helpers for building URLs from parameter maps and paths, and for converting between bytes
 * and lowercase hex.
 */
package com.xc.tool.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * 字符串工具类
 */
public class StringUtils {

    /**
     * 将参数拼接到地址后面（值按UTF-8编码）
     *
     * @param url    地址
     * @param params 参数
     * @return 带参数的地址
     */
    public static String analysisParam(String url, Map<String, Object> params) {
        if (params == null || params.isEmpty()) {
            return url;
        }
        StringBuilder builder = new StringBuilder(url);
        // An existing query is kept: "a?x=1" with {y: 2} gives "a?x=1&y=2". Only values are
        // URL-encoded, while keys are appended as given and in map order.
        String separator = url.contains("?") ? "&" : "?";
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            try {
                builder.append(separator).append(entry.getKey()).append("=")
                        .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
            separator = "&";
        }
        return builder.toString();
    }

    /**
     * 将地址中的{name}替换为参数值
     *
     * @param url    地址
     * @param params 路径参数
     * @return 替换后的地址
     */
    public static String analysisUrl(String url, Map<String, Object> params) {
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            // Each {key} is replaced wherever it occurs. Unlike analysisParam, params must not be
            // null, and values are not encoded.
            url = url.replace("{" + entry.getKey() + "}", String.valueOf(entry.getValue()));
        }
        return url;
    }

    /**
     * 在地址后添加一段路径
     *
     * @param url  地址
     * @param path 路径
     * @return 拼接后的地址
     */
    public static String analysisPath(String url, String path) {
        // "a" or "a/" with "b" both give "a/b". A path that starts with "/" still produces a
        // double slash.
        return (url.endsWith("/") ? url : url + "/") + path;
    }

    /**
     * 首字母大写
     */
    public static String initialUpperCase(String str) {
        // Needs at least one character, and an empty string throws.
        return str.substring(0, 1).toUpperCase() + str.substring(1);
    }

    /**
     * 字节数组转16进制
     */
    public static String getByteTurnHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xff keeps negative bytes positive, so (byte) -1 becomes "ff".
            builder.append(String.format("%02x", b & 0xff));
        }
        return builder.toString();
    }

    /**
     * 16进制转字节数组
     */
    public static byte[] getHexTurnByte(String hex) {
        // Reads two characters per byte. An odd trailing character is dropped, and non-hex text
        // throws NumberFormatException.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }
}
