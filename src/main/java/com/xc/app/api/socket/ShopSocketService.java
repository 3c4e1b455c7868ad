/*
 * Keeps one WebSocket per shop number, cached in socketModelMap, and prints the orders each socket
 * delivers on receipt printers reached through the bound PrinterBinder. onStartCommand checks the
 * cache on a background thread, and socketConnect builds the URL from the configured
 * web_socket_url, the shop number and the cipher text. On a SUCCESS frame it fetches the shop's
 * print setups over HTTP and prints a connection-success slip on each; if that slip prints, it
 * marks the model SUCCESS and prints the orders bundled in the frame. Later MESSAGE frames print
 * only once the model has reached SUCCESS. Each printed order is acknowledged over the same
 * socket, and failed MESSAGE prints retry every 5 seconds until a print succeeds or the shop is
 * closed. The binder, map and status fields are public static, so their state is shared beyond any
 * one instance or call.
 */
package com.xc.app.api.socket;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.StrictMode;

import androidx.core.app.NotificationCompat;

import com.alibaba.fastjson.JSONObject;
import com.xc.app.api.ArticleApi;
import com.xc.app.api.dto.PrintSetupDto;
import com.xc.app.api.socket.print.PrintHandle;
import com.xc.app.config.Constants;
import com.xc.app.enums.CommonTime;
import com.xc.app.enums.SocketCode;
import com.xc.app.enums.SocketStatus;
import com.xc.app.model.SocketModel;
import com.xc.app.utils.TipsUtils;
import com.xc.tool.http.XcHttp;
import com.xc.tool.utils.JSONUtils;
import com.xc.tool.utils.StringUtils;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import net.posprinter.posprinterface.PrinterBinder;
import net.posprinter.service.PrinterConnectionsService;
import net.posprinter.utils.DataForSendToPrinterPos58;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

public class ShopSocketService extends Service {

    /**
     * Assigned asynchronously in onServiceConnected after onCreate binds the printer service, and
     * null until then; every PrintHandle call in this class passes it.
     */
    public static PrinterBinder binder;

    /**
     * This class only ever assigns CLOSE here; the per-shop state that printing checks lives in
     * each SocketModel.
     */
    public static SocketStatus status = SocketStatus.CLOSE;
    /**
     * Keyed by shop number; Hashtable synchronizes each call, which matters because start threads,
     * socket callbacks and retry threads all read or write it.
     */
    public static Map<String,SocketModel> socketModelMap = new Hashtable<>();

    /**
     * Taken in onCreate and released in onDestroy if it is still held.
     */
    private PowerManager.WakeLock wakeLock;

    /**
     * Stores the PrinterBinder once bound; a disconnect only logs and leaves the old binder in the
     * static field.
     */
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            binder = (PrinterBinder) iBinder;
            TipsUtils.log("绑定成功");
        }
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            TipsUtils.log("绑定失败");
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Promotes the service to foreground first, binds the printer service with BIND_AUTO_CREATE so
     * the binding starts it, and takes a wake lock that lapses after CommonTime.TEN_MINUTE. The
     * binder arrives later, so socket work can begin before it is set.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        //提升为前台进程
        setForeground();
        //绑定连接打印机服务
        bindService(new Intent(this,PrinterConnectionsService.class), connection, BIND_AUTO_CREATE);
        //电源
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,ShopSocketService.class.getName());
        //最多持有10分钟,不结束不释放
        wakeLock.acquire(CommonTime.TEN_MINUTE.getTime());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restart by the system brings no intent, and so no shop to connect.
        if (intent == null) {
            return super.onStartCommand(null, flags, startId);
        }
        // Both extras are read on the calling thread so the lambda captures them as final values.
        final String shopNo = intent.getStringExtra("shopNo");
        final String cipherText = intent.getStringExtra("cipherText");
        new Thread(()->{
            SocketModel socketModel = socketModelMap.get(shopNo);
            // A shop whose client is open, still connecting, or closing and waiting to reconnect
            // is left alone. Otherwise a fresh SocketModel is connected and replaces the cached one
            // once stored.
            if(socketModel == null || socketModel.getWebSocketClient() == null || socketModel.getWebSocketClient().isClosed()){
                socketConnect(new SocketModel(),shopNo,cipherText);
            }
        }).start();
        // The default result lets the system restart the service with a null intent, which the
        // check above handles.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Undoes what onCreate set up; socketModelMap and its clients are left untouched here.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the bindService in onCreate; unbinding a connection that is not registered
        // throws IllegalArgumentException.
        unbindService(connection);
        stopService(new Intent(this,PrinterConnectionsService.class));

        // The timed acquire may already have lapsed, and releasing a lock that is not held throws,
        // hence the isHeld check.
        if(wakeLock != null){
            if(wakeLock.isHeld()){
                wakeLock.release();
            }
            wakeLock = null;
        }
    }

    /**
     * The model is either fresh from onStartCommand or the same instance passed back by onClose,
     * so a reconnect keeps its print setups, status and retry thread. A failure while building the
     * URL or client is caught below, and then nothing is stored.
     */
    private void socketConnect(SocketModel socketModel,final String shopNo,final String cipherText){
        try {
            // String.valueOf gives the text "null" instead of throwing when the key is absent.
            String webSocketUrl = String.valueOf(Constants.getAppMap().get("web_socket_url"));
            // The final URL comes from the configured base, the shop number, and a params map that
            // holds only cipherText.
            String path = StringUtils.analysisPath(webSocketUrl, shopNo);
            Map<String,Object> params = new HashMap<>();
            params.put("cipherText",cipherText);
            String url = StringUtils.analysisParam(path, params);
            // 创建WebSocket连接
            URI uri = new URI(url);
            WebSocketClient webSocketClient = new WebSocketClient(uri) {

                @Override
                public void onOpen(ServerHandshake serverHandshake) {
                    TipsUtils.log("商铺-链接开始！");
                }

                // Frames lacking either brace are ignored. The rest are parsed as SocketRes and
                // dispatched on code: SUCCESS sets up the printers, MESSAGE prints new orders, and
                // FAIL closes the shop.
                @Override
                public void onMessage(String s) {
                    TipsUtils.log("商铺-收到消息！");
                    if(s != null && s.contains("{") && s.contains("}")){
                        SocketRes socketRes = JSONUtils.getObjectByString(s, SocketRes.class);
                        if(socketRes.getCode().equals(SocketCode.SUCCESS.getCode())){
                            //初始化
                            ShopSocketService.status = SocketStatus.CLOSE;
                            // A repeated SUCCESS on the same model first interrupts the retry
                            // thread it holds and closes the printer connection, then rebuilds the
                            // setup from scratch.
                            if(socketModel.getPrintThread() != null) {
                                socketModel.getPrintThread().interrupt();
                            }
                            PrintHandle.close(ShopSocketService.binder);

                            ArticleApi api = XcHttp.getDefault(ArticleApi.class,Constants.basicUrl);
                            // The thread policy is relaxed to permit everything before the
                            // blocking setup request below.
                            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                            StrictMode.setThreadPolicy(policy);

                            // Blocking HTTP request for this shop's print setups; the list is
                            // stored on the model only after every setup has been handed to
                            // PrintHandle.connect.
                            List<PrintSetupDto> printSetupList = api.getOvertShopPrintSetupList(shopNo,cipherText);
                            for (PrintSetupDto printSetupDto : printSetupList){
                                // For each setup the code prints a connection-success slip. If
                                // that print succeeds, it marks the model SUCCESS, reports that
                                // through Constants.javaScriptAdapter, and prints every order
                                // carried in this frame.
                                PrintHandle.connect(binder, printSetupDto, connectBool -> {
                                    List<byte[]> list = new ArrayList<>();
                                    list.add(DataForSendToPrinterPos58.initializePrinter());
                                    list.add(net.posprinter.utils.StringUtils.strTobytes("打印机连接成功！"));
                                    list.add(DataForSendToPrinterPos58.printAndFeedLine());
                                    list.add(new byte[] {0x1d, 'V', 'B', 0x00,0x0a,0x0a,0x00});
                                    PrintHandle.print(binder, printSetupDto, list, bool -> {
                                        if(bool) {
                                            socketModel.setStatus(SocketStatus.SUCCESS);
                                            Constants.javaScriptAdapter.shopSocketResult(socketModel.getStatus().getStatus());
                                            //数据打印
                                            for (JSONObject jsonObject : socketRes.getData()) {
                                                // The setup's printTemplate is parsed as a JSON list
                                                // of byte arrays, and templateAnalysis combines it
                                                // with the order JSON.
                                                List<byte[]> bytes = PrintHandle.templateAnalysis(jsonObject, JSONUtils.getListByString(printSetupDto.getPrintTemplate(), byte[].class));
                                                // String.valueOf yields "null" for an order without
                                                // orderNo, and that text is then what gets
                                                // acknowledged.
                                                String orderNo = String.valueOf(jsonObject.get("orderNo"));
                                                String printSetupId = printSetupDto.getId();
                                                // A successful print sends orderNo, shopNo and
                                                // printSetupId with the cipher text back over this
                                                // shop's socket, then closes the printer connection.
                                                PrintHandle.print(binder, printSetupDto, bytes, printBool -> {
                                                    if (printBool) {
                                                        JSONObject data = new JSONObject();
                                                        data.put("orderNo", orderNo);
                                                        data.put("shopNo", shopNo);
                                                        data.put("printSetupId", printSetupId);
                                                        //确认
                                                        SocketReq socketReq = new SocketReq();
                                                        socketReq.setCipherText(cipherText);
                                                        socketReq.setData(data);
                                                        String msg = JSONUtils.getStringByObject(socketReq);
                                                        ShopSocketService.socketSend(shopNo, msg);
                                                        PrintHandle.close(binder);
                                                        TipsUtils.log("确认消息发送成功,消息：" + msg);
                                                    }
                                                });
                                            }
                                        }
                                    });
                                });
                            }
                            // Stored after the loop; MESSAGE frames read this list once a
                            // successful slip print has set the status to SUCCESS.
                            socketModel.setPrintSetupList(printSetupList);
                        }
                        else if(socketRes.getCode().equals(SocketCode.MESSAGE.getCode())) {
                            // MESSAGE frames are dropped until this model reaches SUCCESS. Each
                            // order is then printed on each stored setup, so 2 orders and 3 setups
                            // make 6 monitorPrint calls.
                            if(SocketStatus.SUCCESS.equals(socketModel.getStatus())) {
                                List<PrintSetupDto> printSetupList = socketModel.getPrintSetupList();
                                for (PrintSetupDto printSetupDto : printSetupList) {
                                    //数据打印
                                    for (JSONObject data : socketRes.getData()) {
                                        monitorPrint(printSetupDto, data, shopNo, cipherText);
                                    }
                                }
                            }
                        }else if (socketRes.getCode().equals(SocketCode.FAIL.getCode())){
                            // FAIL closes the shop through socketClose, whose close code 3000
                            // stops onClose from reconnecting.
                            ShopSocketService.status = SocketStatus.CLOSE;
                            socketClose(shopNo);
                        }
                    }
                }

                @Override
                public void onClose(int code, String reason, boolean remote) {
                    TipsUtils.log("商铺-链接关闭！");
                    // 3000 is the intentional close code. Any other close reports CONNECTING,
                    // waits 5 seconds and reconnects with the same SocketModel, which keeps its
                    // print setups, unless the shop was closed meanwhile.
                    if(code != 3000){
                        socketModel.setStatus(SocketStatus.CONNECTING);
                        Constants.javaScriptAdapter.shopSocketResult(socketModel.getStatus().getStatus());
                        try {
                            Thread.sleep(5 * 1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // Identity check: socketClose clears the model's client, and a newer
                        // connect on this model replaces it; either case stops this stale client
                        // from reconnecting.
                        if (socketModel.getWebSocketClient() == this) {
                            socketConnect(socketModel,shopNo,cipherText);
                        }
                    }
                }

                @Override
                public void onError(Exception e) {
                    TipsUtils.log("商铺-链接异常！");
                }
            };
            // connect() returns at once and opens the socket on the library's own thread.
            // CONNECTING is therefore reported after the call, and the model is cached even if the
            // handshake later fails.
            webSocketClient.connect();
            socketModel.setStatus(SocketStatus.CONNECTING);
            socketModel.setWebSocketClient(webSocketClient);
            Constants.javaScriptAdapter.shopSocketResult(socketModel.getStatus().getStatus());
            //缓存
            socketModelMap.put(shopNo,socketModel);
        } catch (Exception e) {
            // Failures are only logged; nothing here retries, so recovery waits for the next
            // onStartCommand.
            TipsUtils.log("打印连接异常：" + e.getMessage());
        }
    }

    /**
     * Closing with 3000 marks the close as intentional, so onClose does not reconnect. The model
     * lets go of the client first: close waits for a client's onClose, which must then see the
     * shop closed. The map entry is dropped only if the client already reports closed.
     */
    public static void socketClose(String shopNo){
        SocketModel socketModel = socketModelMap.get(shopNo);
        // An unknown shop number is ignored; status and the adapter report change only for a
        // cached model.
        if(socketModel != null){
            WebSocketClient webSocketClient = socketModel.getWebSocketClient();
            if(webSocketClient != null){
                socketModel.setWebSocketClient(null);
                webSocketClient.close(3000);
                if(!webSocketClient.isOpen()){
                    socketModelMap.remove(shopNo);
                }
            }
            //主动关闭
            Thread printThread = socketModel.getPrintThread();
            // Interrupting the retry thread and setting CLOSE together end failHandle retries. A
            // thread that is sleeping wakes with InterruptedException, and one that has not yet
            // run its check sees CLOSE.
            if(printThread != null){
                printThread.interrupt();
            }
            socketModel.setStatus(SocketStatus.CLOSE);
            Constants.javaScriptAdapter.shopSocketResult(socketModel.getStatus().getStatus());
        }
    }

    /**
     * Sends text on the shop's current client. A shop that is not cached, or whose client was
     * cleared, drops the message without error; a client that is not open makes the library throw.
     */
    public static void socketSend(String shopNo,String content){
        SocketModel socketModel = socketModelMap.get(shopNo);
        if(socketModel != null){
            WebSocketClient webSocketClient = socketModel.getWebSocketClient();
            if(webSocketClient != null){
                webSocketClient.send(content);
            }
        }
    }

    /**
     * Creates the "service2" channel at minimum importance and posts a bare notification under id
     * 2, separate from the news service's channel and id 1.
     */
    private void setForeground() {
        NotificationManager manager = getSystemService(NotificationManager.class);
        String id = "service2";
        NotificationChannel channel = new NotificationChannel(id,"打印服务",NotificationManager.IMPORTANCE_MIN);
        manager.createNotificationChannel(channel);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this,id);
        startForeground(2,builder.build());
    }

    /**
     * Prints one order on one setup and acknowledges it over the socket. A failed connect or print
     * goes to failHandle, which repeats this same call after 5 seconds until a print succeeds or
     * the shop is closed.
     */
    private void monitorPrint(PrintSetupDto printSetupDto,JSONObject jsonObject,String shopNo,String cipherText){
        // Template bytes and ids are computed before connecting so the nested callbacks capture
        // them.
        List<byte[]> bytes = PrintHandle.templateAnalysis(jsonObject, JSONUtils.getListByString(printSetupDto.getPrintTemplate(), byte[].class));
        String orderNo = String.valueOf(jsonObject.get("orderNo"));
        String printSetupId = printSetupDto.getId();
        PrintHandle.connect(binder, printSetupDto,connectBool -> {
            if(connectBool) {
                PrintHandle.print(binder, printSetupDto, bytes, printBool -> {
                    if (printBool) {
                        // Same acknowledgement as the SUCCESS path: orderNo, shopNo and
                        // printSetupId, with the cipher text wrapped in SocketReq.
                        JSONObject data = new JSONObject();
                        data.put("orderNo",orderNo);
                        data.put("shopNo",shopNo);
                        data.put("printSetupId",printSetupId);
                        //确认
                        SocketReq socketReq = new SocketReq();
                        socketReq.setCipherText(cipherText);
                        socketReq.setData(data);
                        String msg = JSONUtils.getStringByObject(socketReq);
                        ShopSocketService.socketSend(shopNo,msg);
                        // The printer connection is closed after each acknowledged order, and the
                        // next monitorPrint call connects again.
                        PrintHandle.close(binder);
                        TipsUtils.log("确认消息发送成功,消息：" + msg);
                    } else {
                        //失败重发
                        failHandle(printSetupDto,jsonObject,shopNo,cipherText);
                    }
                });
            }else{
                //失败重发
                failHandle(printSetupDto,jsonObject,shopNo,cipherText);
            }
        });
    }

    /**
     * Closes the printer link and, if the shop is still cached, starts a thread that waits 5
     * seconds and calls monitorPrint again. That call's own failure lands back here, so three
     * failures in a row start three threads one after another, each replacing the last in
     * printThread.
     */
    private void failHandle(PrintSetupDto printSetupDto,JSONObject jsonObject,String shopNo,String cipherText){
        PrintHandle.close(binder);
        SocketModel socketModel = socketModelMap.get(shopNo);
        if(socketModel != null) {
            socketModel.setPrintThread(new Thread(()->{
                // Checked before sleeping: a CLOSE status or a pending interrupt from socketClose
                // or a new SUCCESS ends the loop.
                if (SocketStatus.CLOSE.equals(socketModel.getStatus()) || Thread.currentThread().isInterrupted()) {
                    TipsUtils.log("打印-检测结束！");
                    return;
                }
                try {
                    Thread.sleep(5 * 1000);
                    monitorPrint(printSetupDto,jsonObject,shopNo,cipherText);
                } catch (InterruptedException e) {
                    // An interrupt during the 5-second wait abandons this retry, and no further
                    // monitorPrint call comes from this thread.
                    e.printStackTrace();
                    socketModel.getPrintThread().interrupt();
                }
            }));
            // Started through the model's field, so the thread just stored is the one socketClose
            // or a later SUCCESS can interrupt.
            socketModel.getPrintThread().start();
        }
    }
}
