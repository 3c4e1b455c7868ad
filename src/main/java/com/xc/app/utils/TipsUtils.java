package com.xc.app.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * 日志输出工具
 */
public class TipsUtils {
    /**
     * 输出toast
     */
    public static void tips(Context context, String tips) {
        // The toast is shown on the main thread, so it works from a worker thread too and the
        // caller returns at once.
        System.out.println(tips);
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, tips, Toast.LENGTH_SHORT).show());
    }

    /**
     * 输出控制台
     *
     * @param tips 提示
     */
    public static void log(String tips) {
        System.out.println(tips);
    }
}
