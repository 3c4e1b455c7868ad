/*
 * Holds app-wide settings as static state: a server base URL and a parameter map that can be
 * replaced at runtime through setters, fixed key names, and one shared adapter instance.
 */
package com.xc.app.config;

import com.xc.app.adapter.JavaScriptAdapter;

import java.util.Map;

/**
 * 基本参数
 */
public class Constants {

    // 基本地址
    public static String basicUrl = "https://company.example";

    public static String appId = "YOUR_APP_ID";

    /**
     * 公司的路径
     */
    public static String imgPath = "company";

    /**
     * 菜单结果的key
     */
    public final static String MENU_RESULT_KEY = "resultKey";
    public final static String TOKEN_KEY = "TOKEN_INFO";
    /**
     * Created once when the class loads and shared by every user of Constants.
     */
    public static JavaScriptAdapter javaScriptAdapter = new JavaScriptAdapter();

    // html界面传递的参数
    private static Map<String, Object> appMap;

    public static String getBasicUrl() {
        return basicUrl;
    }

    public static void setBasicUrl(String basicUrl) {
        Constants.basicUrl = basicUrl;
    }

    public static Map<String, Object> getAppMap() {
        return appMap;
    }

    public static void setAppMap(Map<String, Object> appMap) {
        Constants.appMap = appMap;
    }
}
