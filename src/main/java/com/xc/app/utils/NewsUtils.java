package com.xc.app.utils;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.StrictMode;

import androidx.core.app.NotificationCompat;

import com.xc.app.MainActivity;
import com.xc.app.R;
import com.xc.app.api.ArticleApi;
import com.xc.app.api.dto.UserNewsDto;
import com.xc.app.config.Constants;
import com.xc.app.model.TokenModel;
import com.xc.tool.http.XcHttp;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 消息通知
 */
public class NewsUtils {
    /**
     * Runs off the main thread, after an optional delay in milliseconds; a time of 0 skips the
     * sleep. Any exception is only printed, and notifications after the failing step are left as
     * they were.
     */
    public static void sendNotice(Context context, long time) {
        new Thread(() -> {
            try {
                if (time != 0) {
                    Thread.sleep(time);
                }
                //1.查询用户的token信息
                TokenModel tokenModel = TokenUtils.getTokenModel(context, Constants.getBasicUrl());
                // With no saved token there is no request and no notification is posted or
                // cancelled.
                if (tokenModel != null) {
                    ArticleApi articleApi = XcHttp.getDefault(ArticleApi.class, Constants.basicUrl);
                    // Lifts StrictMode checks for this worker thread only, so the blocking network
                    // call below is not flagged.
                    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                    StrictMode.setThreadPolicy(policy);
                    //2.获取服务器最新消息信息
                    UserNewsDto userNewsDto = articleApi.getCurrentUserNews(tokenModel.getAccessToken());
                    //3.根据消息类别与内容，发起消息通知
                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    //通知类别2--聊天消息
                    if (userNewsDto.getChatNewsCount().signum() > 0) {
                        // Each kind uses one fixed number as both notification id and channel
                        // suffix, so a later poll updates the same entry instead of stacking a new
                        // one.
                        notificationManager.notify(2, getNotification(context, 2, "新消息通知", "你有新消息了！", null));
                    } else {
                        // A zero count removes a notification left by an earlier poll.
                        notificationManager.cancel(2);
                    }
                    //通知类别3--信息通知
                    if (userNewsDto.getAuditMessageCount().signum() > 0) {
                        notificationManager.notify(3, getNotification(context, 3, "系统通知", "你有新的通知了！", null));
                    } else {
                        notificationManager.cancel(3);
                    }
                    //通知类别4--评论通知
                    if (userNewsDto.getCommentMessageCount().signum() > 0) {
                        notificationManager.notify(4, getNotification(context, 4, "评论通知", "有用户评论了你！", null));
                    } else {
                        notificationManager.cancel(4);
                    }
                    //通知类别5--点赞通知
                    if (userNewsDto.getFabulousMessageCount().signum() > 0) {
                        notificationManager.notify(5, getNotification(context, 5, "点赞通知", "有用户给你点赞哦！", null));
                    } else {
                        notificationManager.cancel(5);
                    }
                    //通知类别6--好友申请
                    if (userNewsDto.getFriendApplyCount().signum() > 0) {
                        notificationManager.notify(6, getNotification(context, 6, "好友申请", "你有新的好友申请哦！", null));
                    } else {
                        notificationManager.cancel(6);
                    }
                    //4.通知新消息总数
                    Constants.javaScriptAdapter.userNewsListener(userNewsDto);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }).start();
    }

    /**
     * 生成notification对象
     *
     * @param context
     * @param type 通知类别
     * @param contentTitle
     * @param contentText
     * @param headImageUrl 大图标地址
     * @return
     */
    public static Notification getNotification(Context context, int type, String contentTitle, String contentText, String headImageUrl) {
        // One channel per kind, e.g. type 3 gives "news3", so each kind can be muted separately in
        // system settings.
        String channelId = "news" + type;
        Intent intent = new Intent(context, MainActivity.class);
        // NEW_TASK is needed because the context may not be an Activity; CLEAR_TASK makes a tap
        // open MainActivity in a fresh task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // String.valueOf turns a missing key into the text "null", never a null extra.
        intent.putExtra("newsUrl", String.valueOf(Constants.getAppMap().get("androidNewsUrl")));
        // Every type uses request code 0 and the same target, so they resolve to one
        // PendingIntent; FLAG_IMMUTABLE stops the system from filling in the intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        Bitmap bitmap = null;
        // A null or empty URL skips the download and the notification has no large icon. The
        // download blocks, so callers must not be on the main thread.
        if (headImageUrl != null) {
            if (!headImageUrl.equals("")) {
                try {
                    URL url = new URL(headImageUrl);
                    //得到连接
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setDoInput(true);
                    //连接
                    connection.connect();
                    //得到输入流
                    InputStream inputStream = connection.getInputStream();
                    //解析图片数据
                    bitmap = BitmapFactory.decodeStream(inputStream);
                    inputStream.close();

                } catch (IOException e) {
                    // A failed download only drops the large icon; the notification is still
                    // built.
                    e.printStackTrace();
                }
            }
        }
        // Creating a channel whose id already exists keeps the user's settings for it, so calling
        // this on every notification is harmless.
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        //创建通知渠道
        notificationManager.createNotificationChannel(new NotificationChannel(channelId, "新消息通知", NotificationManager.IMPORTANCE_DEFAULT));
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.logo_icon)//设置小图标
                .setContentIntent(pendingIntent)///设置通知的点击事件
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)///设置通知的优先级
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)///设置通知的可视性，即在锁屏界面上的显示模式
                .setCategory(Notification.CATEGORY_SERVICE)///设置通知类别
                .setAutoCancel(true);//设置通知被点击后自动消失

        // A null or empty title or text is left unset instead of shown blank.
        if (contentTitle != null) {
            if (!contentTitle.equals("")) {
                builder.setContentTitle(contentTitle);//设置通知标题
            }
        }
        if (contentText != null) {
            if (!contentText.equals("")) {
                builder.setContentText(contentText);//设置通知内容
            }
        }
        if (bitmap != null) {
            builder.setLargeIcon(bitmap);
        }
        return builder.build();
    }

    /**
     * 判断服务是否正在运行
     * @param context
     * @param serviceClass
     * @return
     */
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        // Matches on the fully qualified class name. Since Android 8 this list holds only the
        // caller's own services.
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
