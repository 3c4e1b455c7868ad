package com.xc.app.utils;

import android.content.Context;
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
        // A Looper is prepared so Toast works from a worker thread. Looper.loop() does not return
        // until the looper quits, so the caller stays here.
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }
        System.out.println(tips);
        Toast.makeText(context, tips, Toast.LENGTH_SHORT).show();
        Looper.loop();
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
