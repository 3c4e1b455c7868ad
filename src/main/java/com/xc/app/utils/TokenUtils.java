package com.xc.app.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.webkit.CookieManager;

import com.xc.app.config.Constants;
import com.xc.app.model.TokenModel;
import com.xc.tool.utils.AesUtils;
import com.xc.tool.utils.JSONUtils;
import com.xc.tool.utils.Md5Utils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.Map;

public class TokenUtils {
    /**
     * Reads the cookie string saved by cookieHandle under the URL's authority (host and port),
     * picks the token cookie and decodes it to a TokenModel. Returns null if nothing is saved, the
     * cookie is absent, decoding gives null, or anything throws.
     */
    public static TokenModel getTokenModel(Context context, String url) {
        try {
            URL u = new URL(url);
            //使用设备保护储存区域
            Context ctx = context.createDeviceProtectedStorageContext();
            SharedPreferences sp = ctx.getSharedPreferences("cookie_info", Context.MODE_PRIVATE);
            //获取之前保存在本地的 Cookie值
            String localCookie = sp.getString(u.getAuthority(), "");
            String[] localCs = localCookie.split(";");
            Map<String, String> map = new Hashtable<>();
            for (String s : localCs) {
                String[] keyValue = s.split("=");
                // Entries with no value after "=" are skipped.
                if (keyValue.length > 1) {
                    map.put(keyValue[0].trim(), keyValue[1].trim());
                }
            }
            // Both the cookie name and the decode key come from appId: name = MD5(TOKEN_KEY +
            // appId), key = MD5(name + appId).
            String tokenKey = Md5Utils.getMD5(Constants.TOKEN_KEY + Constants.appId);
            String cookieTokenKey = Md5Utils.getMD5(tokenKey + Constants.appId);
            String tokenStr = map.get(tokenKey);
            tokenStr = AesUtils.decodeToBase64(tokenStr, cookieTokenKey);
            if (tokenStr != null) {
                return JSONUtils.getObjectByString(tokenStr, TokenModel.class);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 安卓端 Cookie 管理
     *
     * @param flag 是否初始化 Cookie
     */
    public static void cookieHandle(Context context, String url, boolean flag) {
        // flag true replaces WebView cookies with the saved copy; flag false saves the WebView's
        // current cookies for this domain, or clears both when the WebView holds none. Only a
        // malformed URL is caught.
        try {
            URL _url = new URL(url);
            //获取域名地址
            String domain = _url.getAuthority();
            //使用设备保护储存区域
            Context ctx = context.createDeviceProtectedStorageContext();
            SharedPreferences sp = ctx.getSharedPreferences("cookie_info", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            //初始化 CookieManager
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true); // 允许使用 Cookie
            //获取当前域名所有COOKIE值
            String currentCookie = cookieManager.getCookie(url);
            currentCookie = currentCookie == null ? "" : currentCookie;
            //获取之前保存在本地的 Cookie值
            String localCookie = sp.getString(domain, "");
            if (flag) {
                // Clears cookies of every domain, not just this one, before the saved ones are
                // restored.
                cookieManager.removeAllCookies(System.out::println);
                String[] localCs = localCookie.split(";");
                for (String s : localCs) {
                    if (!TextUtils.isEmpty(s)) {
                        //设置Cookie到WebView
                        cookieManager.setCookie(url, s + ";path=/;");
                    }
                }
            } else {
                //如果当前域名所有COOKIE值为空，就清除本地保存的Cookie
                if ("".equals(currentCookie)) {
                    cookieManager.removeAllCookies(System.out::println);
                    editor.remove(domain);
                    editor.apply();
                } else {
                    editor.putString(domain, currentCookie);//保存Cookie到本地
                    editor.apply();
                }
            }
            // Writes WebView cookies to persistent storage now instead of waiting.
            CookieManager.getInstance().flush();//刷新将Cookie保存到本地
        } catch (MalformedURLException e) {
            TipsUtils.log("解析url地址错误");
        }
    }


}
