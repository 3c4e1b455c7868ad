/*
 * Tests shop order printing end to end. The page calls shopSocketConnect, and the service opens a
 * WebSocket for each shop to LocalSocketServer and fetches the shop's print setups from
 * MockWebServer. For each order pushed over the socket, it fills the GBK template, writes the
 * result to a TCP printer on loopback and sends a confirmation back. Printer keeps every byte it
 * receives so that tests can compare the decoded text. The setup method wires binding to
 * PrinterConnectionsService and waits until S1 is connected. The teardown method closes every shop
 * and resets the service's static state, which would otherwise carry over to the next test.
 */
package com.xc.app.api.socket;

import static com.xc.app.api.socket.LocalSocketServer.next;
import static com.xc.app.api.socket.LocalSocketServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.xc.app.MainActivity;
import com.xc.app.R;
import com.xc.app.adapter.JavaScriptAdapter;
import com.xc.app.api.socket.print.PrintHandle;
import com.xc.app.config.Constants;
import com.xc.app.enums.SocketStatus;

import net.posprinter.service.PrinterConnectionsService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Shop order printing from the page's shopSocketConnect on, with the shop's socket server, its
 * HTTP server and a network printer on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class ShopSocketServiceTest {
    /**
     * Template lines and printer output are both GBK bytes, so the tests encode and decode with
     * this charset on both sides.
     */
    private static final Charset GBK = Charset.forName("GBK");

    private final MockWebServer http = new MockWebServer();
    private LocalSocketServer socketServer;
    private Printer printer;
    private WebView webView;
    private JavaScriptAdapter page;
    private Application app;
    private ServiceController<ShopSocketService> service;

    /**
     * A network printer: one connection at a time, everything it is sent kept in order. Switched
     * off, its port stays bound without listening, so that connections are refused.
     */
    static class Printer {
        final int port;
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        /**
         * Replaced by each call to open; close shuts the current one.
         */
        private ServerSocket server;
        /**
         * The connection being served. The listening thread writes it, and close, called from the
         * test thread, closes it.
         */
        private volatile Socket connection;
        private Thread listening;
        /**
         * Held only while the printer is switched off, between off and the next open.
         */
        private Socket off;

        Printer() throws IOException {
            // The port stays fixed for the printer's whole life, so the address in the print setup
            // stays valid across off and open.
            port = LocalSocketServer.freePort();
            open();
        }

        void open() throws IOException {
            if (off != null) {
                // Frees the port held by the off socket. setReuseAddress on both sockets lets the
                // rebind succeed at once.
                off.close();
            }
            server = new ServerSocket();
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress("127.0.0.1", port));
            // Captured in a local, so the thread keeps serving the socket it was started for even
            // after a later open replaces the server field.
            ServerSocket accepting = server;
            listening = new Thread(() -> {
                try {
                    while (true) {
                        try (Socket accepted = accepting.accept(); InputStream in = accepted.getInputStream()) {
                            // Inside the lambda, this is the Printer, which is the same lock that
                            // close takes. Either close sees this connection and closes it, or
                            // close ran first and the isClosed check below catches it.
                            synchronized (this) {
                                connection = accepted;
                                if (accepting.isClosed()) {
                                    break; // switched off as this connection came in
                                }
                            }
                            byte[] buffer = new byte[1024];
                            // Reads until the client closes its end (read returns -1) or close
                            // shuts the socket. Bytes from successive connections are appended in
                            // order.
                            for (int n; (n = in.read(buffer)) > 0; ) {
                                synchronized (bytes) {
                                    bytes.write(buffer, 0, n);
                                }
                            }
                        }
                    }
                } catch (IOException closed) {
                    // switched off
                }
            });
            listening.start();
        }

        void off() throws Exception {
            close();
            // Waits for the listening thread to exit before the off socket binds, so nothing is
            // still accepting on the port.
            listening.join();
            off = new Socket();
            off.setReuseAddress(true);
            // Bound but never listening, so connection attempts to the port are refused.
            off.bind(new InetSocketAddress("127.0.0.1", port));
        }

        synchronized void close() throws IOException {
            server.close();
            if (connection != null) {
                connection.close();
            }
            if (off != null) {
                off.close();
            }
        }

        String text() {
            synchronized (bytes) {
                // Decodes everything received so far, across all connections.
                return new String(bytes.toByteArray(), GBK);
            }
        }
    }

    static List<byte[]> template() {
        // Lines between xc-for-start and xc-for-end repeat once for each entry of orderGoodsList.
        // Each ${...} is filled from the order or from the current goods entry, as
        // templateFillsFieldsAndRepeatsTheGoodsBlock shows.
        return Stream.of("订单:${orderNo}", "xc-for-start", "${name}", "x${num}", "xc-for-end", "合计:${total}", "谢谢惠顾")
            .map(s -> s.getBytes(GBK)).collect(Collectors.toList());
    }

    static JSONObject order(String orderNo) {
        // Two goods, so the loop block prints twice.
        return JSON.parseObject("{\"orderNo\":\"" + orderNo + "\",\"total\":\"12.5\",\"orderGoodsList\":"
            + "[{\"name\":\"奶茶\",\"num\":2},{\"name\":\"面包\",\"num\":1}]}");
    }

    static String printed(String orderNo) {
        // The text that order(orderNo) prints once control bytes are removed: the template lines
        // joined with the goods block expanded for both goods.
        return "订单:" + orderNo + "奶茶x2面包x1合计:12.5谢谢惠顾";
    }

    @Before
    public void start() throws Exception {
        printer = new Printer();
        JSONObject setup = new JSONObject();
        setup.put("id", "p1");
        setup.put("name", "前台");
        setup.put("printAddress", "127.0.0.1:" + printer.port);
        setup.put("printTemplate", JSON.toJSONString(template()));
        http.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Only S1 or S2 print-setup requests carrying the cipherText "c+t" match. Anything
                // else gets a 404, so a wrong path or a mangled query leaves the shop without a
                // setup.
                boolean setups = request.getPath().matches("/overt/shop/S[12]/print_setup_list\\?.*")
                    && "c+t".equals(request.getRequestUrl().queryParameter("cipherText"));
                // S2 is a shop with no printer yet
                String list = request.getPath().contains("/S1/") ? "[" + setup + "]" : "[]";
                return setups ? new MockResponse().setBody(list) : new MockResponse().setResponseCode(404);
            }
        });
        http.start();
        socketServer = new LocalSocketServer();
        // The trailing slash is stripped so that the app's paths, which start with '/', join
        // without doubling it.
        Constants.setBasicUrl(http.url("").toString().replaceAll("/$", ""));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(R.id.web_view);
        page = (JavaScriptAdapter) shadowOf(webView).getJavascriptInterface("android");
        app = activity.getApplication();
        // Android's part: the started service runs, and its bindService reaches the printer service.
        PrinterConnectionsService printers = Robolectric.buildService(PrinterConnectionsService.class).create().get();
        // Robolectric doesn't resolve bindService by itself. This maps the intent for
        // PrinterConnectionsService to the binder of a real instance, so the shop service receives
        // it.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, PrinterConnectionsService.class),
            new ComponentName(app, PrinterConnectionsService.class), printers.onBind(null));

        page.setAppMap("{\"web_socket_url\":\"" + socketServer.url("/shop") + "\"}");
        page.shopSocketConnect("S1", "c+t");
        // Robolectric only records the start intent, so the test builds the service from that
        // intent and delivers the first start command.
        service = Robolectric.buildService(ShopSocketService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        shadowOf(app).clearStartedServices(); // the printer service's binding
        // The '+' in the cipherText arrives percent-encoded as %2B, so the server doesn't read it
        // as a space.
        assertEquals("/shop/S1?cipherText=c%2Bt", next(socketServer.opened));
        // Setup ends only when the service has published its binder, the page sees S1 as
        // "connecting" and the socket is open. "success" comes later, once the server sends it.
        waitFor(() -> ShopSocketService.binder != null && "connecting".equals(page.shopSocketStatus("S1"))
            && ShopSocketService.socketModelMap.get("S1").getWebSocketClient().isOpen());
    }

    @After
    public void stop() throws Exception {
        // closed as the app closes them, so that no client reconnects after the test
        for (String shopNo : new ArrayList<>(ShopSocketService.socketModelMap.keySet())) {
            // Iterates over a copy of the keys, so the loop is unaffected by any changes to the
            // map.
            ShopSocketService.socketClose(shopNo);
        }
        ShopSocketService.socketModelMap.clear();
        // The map and the status are static and outlive the service object, so they are reset here
        // for the next test.
        ShopSocketService.status = SocketStatus.CLOSE;
        socketServer.stop();
        http.shutdown();
        printer.close();
    }

    private void send(String code, JSONObject... orders) {
        JSONObject message = new JSONObject();
        message.put("code", code);
        // A "message" with one order carries it as a bare object; everything else carries a list.
        // For example, send("fail") sends data [].
        message.put("data", orders.length == 1 && code.equals("message") ? orders[0] : Arrays.asList(orders));
        socketServer.client.send(message.toJSONString());
    }

    private String lastScript() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    private void assertConfirmed(String orderNo) throws InterruptedException {
        // Each printed order is confirmed by one message back over the socket, and the
        // confirmations are read in arrival order.
        JSONObject confirmation = JSON.parseObject(next(socketServer.received));
        assertEquals("c+t", confirmation.getString("cipherText"));
        JSONObject data = confirmation.getJSONObject("data");
        assertEquals(orderNo, data.getString("orderNo"));
        assertEquals("S1", data.getString("shopNo"));
        assertEquals("p1", data.getString("printSetupId"));
    }

    @Test
    public void ordersArePrintedFromTheTemplateAndConfirmed() throws Exception {
        send("success", order("A1"), order("A2"));
        assertConfirmed("A1");
        assertConfirmed("A2");
        // the test print: ESC @, the text, LF and a cut (GS V B), then each order
        waitFor(() -> printer.text().replaceAll("[\\x00-\\x1f]", "")
            .equals("@打印机连接成功！VB" + printed("A1") + printed("A2")));
        // After the prints, the page is told "success" and the shop's status reads "success".
        assertEquals("javascript:window.adapter.shopSocketResult('success')", lastScript());
        assertEquals("success", page.shopSocketStatus("S1"));

        send("message", order("A3"));
        assertConfirmed("A3");
        // A "message" carries a single order, which prints after the earlier ones.
        waitFor(() -> printer.text().endsWith(printed("A3")));

        send("fail");
        // "fail" makes the client close with code 3000. The page then gets a close result, and a
        // shop that never connected, like S2, also reports "close".
        assertEquals(3000, (int) next(socketServer.closed));
        waitFor(() -> "javascript:window.adapter.shopSocketResult('close')".equals(lastScript()));
        assertEquals("close", page.shopSocketStatus("S1"));
        assertEquals("close", page.shopSocketStatus("S2"));
    }

    @Test
    public void aRefusedShopConnectsAgainAndAllShopsCloseTogether() throws Exception {
        send("fail");
        assertEquals(3000, (int) next(socketServer.closed));
        // A shop closed by "fail" must not count as connected: connecting again has to start the
        // service again, which the null check below asserts.
        page.shopSocketConnect("S1", "c+t");
        Intent again = shadowOf(app).getNextStartedService();
        assertNotNull("a refused shop blocks the next connect", again);
        service.withIntent(again).startCommand(0, 2);
        assertEquals("/shop/S1?cipherText=c%2Bt", next(socketServer.opened));
        send("success");
        waitFor(() -> "success".equals(page.shopSocketStatus("S1")));

        page.shopSocketConnect("S2", "c+t");
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 3);
        assertEquals("/shop/S2?cipherText=c%2Bt", next(socketServer.opened));
        send("success");
        // Two print-setup requests, one for each shop, show that S2 connected and asked for its
        // setups as well.
        waitFor(() -> http.getRequestCount() == 2);

        // A null shop number closes every shop. Both sockets close with 3000, and the service is
        // stopped.
        page.shopSocketClose(null);
        assertEquals(3000, (int) next(socketServer.closed));
        assertEquals(3000, (int) next(socketServer.closed));
        assertEquals("close", page.shopSocketStatus("S1"));
        assertEquals("close", page.shopSocketStatus("S2"));
        assertEquals(ShopSocketService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void aShopConnectedAgainWhileItWaitsToReconnectKeepsOneSocket() throws Exception {
        send("success");
        waitFor(() -> "success".equals(page.shopSocketStatus("S1")));
        // The server-side drop puts S1 into its reconnect wait, which the page sees as
        // "connecting".
        socketServer.client.close();
        waitFor(() -> "connecting".equals(page.shopSocketStatus("S1")));
        page.shopSocketConnect("S1", "c+t");
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        // restarted by the system with no intent
        service.get().onStartCommand(null, 0, 3);
        // Seven seconds outlasts the reconnect wait. Across the reconnect, the page's connect and
        // the null-intent restart, there must be exactly one handshake.
        assertEquals("/shop/S1?cipherText=c%2Bt", next(socketServer.opened));
        assertNull("a second socket for the shop", socketServer.opened.poll(7, TimeUnit.SECONDS));

        // dropped again, and closed by the page while it waits to reconnect
        send("success");
        waitFor(() -> "success".equals(page.shopSocketStatus("S1")));
        socketServer.client.close();
        waitFor(() -> "connecting".equals(page.shopSocketStatus("S1")));
        page.shopSocketClose("S1");
        // Closing the shop during its reconnect wait must cancel the pending reconnect.
        assertNull("reopened after the shop closed", socketServer.opened.poll(7, TimeUnit.SECONDS));
    }

    @Test
    public void aRefusedPrintIsRetriedUntilTheShopCloses() throws Exception {
        send("success");
        waitFor(() -> "success".equals(page.shopSocketStatus("S1")));
        // With the printer refusing connections, printing the order fails, and a print thread is
        // kept to retry it.
        printer.off();
        send("message", order("B1"));
        waitFor(() -> ShopSocketService.socketModelMap.get("S1").getPrintThread() != null);
        // Once the printer is back on, the retry prints B1, and the confirmation follows.
        printer.open();
        assertConfirmed("B1");
        waitFor(() -> printer.text().endsWith(printed("B1")));

        printer.off();
        // The thread that retried B1. A new retry for B2 replaces it in the model.
        Thread retried = ShopSocketService.socketModelMap.get("S1").getPrintThread();
        send("message", order("B2"));
        waitFor(() -> ShopSocketService.socketModelMap.get("S1").getPrintThread() != retried);
        Thread retry = ShopSocketService.socketModelMap.get("S1").getPrintThread();
        page.shopSocketClose("S1");
        retry.join(2000);
        // Closing the shop must end the retry thread within two seconds, and B2 is never
        // confirmed.
        assertFalse(retry.isAlive());
        assertNull(socketServer.received.poll());
    }

    @Test
    public void templateFillsFieldsAndRepeatsTheGoodsBlock() {
        List<String> lines = PrintHandle.templateAnalysis(order("C1"), template()).stream()
            .map(b -> new String(b, GBK)).collect(Collectors.toList());
        // The goods block expands once for each item, with name or num filled in. The marker lines
        // themselves are not printed.
        assertEquals(Arrays.asList("订单:C1", "奶茶", "x2", "面包", "x1", "合计:12.5", "谢谢惠顾"), lines);

        JSONObject noGoods = order("C2");
        noGoods.remove("orderGoodsList");
        lines = PrintHandle.templateAnalysis(noGoods, template()).stream()
            .map(b -> new String(b, GBK)).collect(Collectors.toList());
        // Without orderGoodsList, the goods block prints nothing, and the other lines stay.
        assertEquals(Arrays.asList("订单:C2", "合计:12.5", "谢谢惠顾"), lines);

        // two goods blocks: each repeats only its own entries
        List<byte[]> twoBlocks = Stream.of("xc-for-start", "${name}", "xc-for-end", "--", "xc-for-start", "x${num}", "xc-for-end")
            .map(s -> s.getBytes(GBK)).collect(Collectors.toList());
        lines = PrintHandle.templateAnalysis(order("C3"), twoBlocks).stream()
            .map(b -> new String(b, GBK)).collect(Collectors.toList());
        assertEquals(Arrays.asList("奶茶", "面包", "--", "x2", "x1"), lines);
    }
}
