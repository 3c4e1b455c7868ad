package com.xc.app.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.provider.Settings;

import com.xc.app.config.Constants;
import com.xc.tool.utils.AesUtils;
import com.xc.tool.utils.JSONUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 获取系统有关设备的信息
 */
public class SystemUtils {
    /**
     * 获取设备信息--串码、品牌、型号
     *
     * @param activity
     * @return
     */
    public static String getDeviceInfo(Activity activity) {
        // Builds a JSON map of ANDROID_ID, brand and model and returns it encrypted with
        // Constants.appId as the key. ANDROID_ID differs per signing key and user.
        Map<String, Object> deviceInfoMap = new HashMap<>();
        @SuppressLint("HardwareIds") String serialNumber = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        deviceInfoMap.put("serialNo", serialNumber);
        deviceInfoMap.put("brand", Build.BRAND);
        deviceInfoMap.put("model", Build.MODEL);
        return AesUtils.encrypt(JSONUtils.getStringByObject(deviceInfoMap), Constants.appId);
    }
}
