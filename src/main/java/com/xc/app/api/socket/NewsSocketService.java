package com.xc.app.api.socket;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.xc.app.config.Constants;
import com.xc.app.enums.SocketCode;
import com.xc.app.utils.NewsUtils;
import com.xc.app.utils.TipsUtils;
import com.xc.tool.utils.JSONUtils;

import java.net.URI;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

/**
 * Foreground service that keeps one shared news socket open and reconnects it after unexpected
 * closes.
 */
public class NewsSocketService extends Service {

    public static WebSocketClient webSocketClient;

    @Override
    public IBinder onBind(Intent intent) {
        // Started only, never bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        //提升为前台进程
        setForeground();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Connecting runs off the main thread. A client that is open, still connecting, or closing
        // and waiting to reconnect is kept, so repeated starts do not open a second socket. A
        // restart by the system brings no intent, and so no url to connect to.
        new Thread(()->{
            synchronized (NewsSocketService.class) {
                if(intent != null && (webSocketClient == null || webSocketClient.isClosed())){
                    String url = intent.getStringExtra("url");
                    connectSocket(url);
                }
            }
        }).start();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Close code 3000 marks an intentional close, so onClose does not reconnect. The field is
        // cleared first: close waits for a client's onClose, which must then see the service gone.
        if (webSocketClient != null) {
            WebSocketClient client = webSocketClient;
            webSocketClient = null;
            client.close(3000);
        }
    }

    private void connectSocket(final String url) {
        try {
            URI uri = new URI(url);
            webSocketClient = new WebSocketClient(uri) {
                @Override
                public void onOpen(ServerHandshake serverHandshake) {
                    TipsUtils.log("消息-链接开始！");
                }

                @Override
                public void onMessage(String s) {
                    TipsUtils.log("消息-收到消息！");
                    // Every raw message is forwarded before parsing. Only text holding both braces
                    // is parsed, and any code but FAIL raises a notification.
                    Constants.javaScriptAdapter.newsSocketMessage(s);
                    if (s != null && s.contains("{") && s.contains("}")) {
                        SocketRes socketRes = JSONUtils.getObjectByString(s, SocketRes.class);
                        if (!socketRes.getCode().equals(SocketCode.FAIL.getCode())) {
                            NewsUtils.sendNotice(getContext(), 2000L);
                        }
                    }
                }

                @Override
                public void onClose(int code, String reason, boolean remote) {
                    TipsUtils.log("消息-链接关闭！");
                    // Any other close code waits 5 seconds on this callback thread, then builds a
                    // fresh client for the same url, unless the service stopped meanwhile.
                    if (code != 3000) {
                        try {
                            Thread.sleep(5 * 1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (webSocketClient == this) {
                            connectSocket(url);
                        }
                    }
                }

                @Override
                public void onError(Exception e) {
                    TipsUtils.log("消息-链接异常！");
                }
            };
            webSocketClient.connect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setForeground() {
        NotificationManager manager = getSystemService(NotificationManager.class);
        // Channel "service1" and notification id 1 differ from the shop service's, so both
        // services can run in the foreground together.
        String id = "service1";
        NotificationChannel channel = new NotificationChannel(id,"消息服务",NotificationManager.IMPORTANCE_MIN);
        manager.createNotificationChannel(channel);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this,id);
        startForeground(1,builder.build());
    }

    /**
     * Needs a prior connect: the field is null before the first one and after onDestroy.
     */
    public static void sendMessage(String message){
        webSocketClient.send(message);
    }

    /**
     * Inside the anonymous client, this refers to the client, so the service is reached through
     * here.
     */
    private Context getContext(){
        return this;
    }
}
