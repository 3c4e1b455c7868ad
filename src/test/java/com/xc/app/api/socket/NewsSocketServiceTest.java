/*
 * Drives the news WebSocket service and the news notifications through the page's JavaScript
 * interface under Robolectric. A MockWebServer answers every request with the same news counts,
 * and a LocalSocketServer plays the socket server. Each test builds MainActivity, takes the
 * adapter the WebView exposes as "android", points Constants at the mock server and then calls
 * adapter methods as the page would. Robolectric only records the intents the app uses to start
 * services, so the test reads each intent and builds NewsSocketService from it itself. Results are
 * checked on the socket server's queues, on the recorded HTTP requests and on the last JavaScript
 * the WebView evaluated.
 */
package com.xc.app.api.socket;

import static com.xc.app.api.socket.LocalSocketServer.next;
import static com.xc.app.api.socket.LocalSocketServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.xc.app.MainActivity;
import com.xc.app.R;
import com.xc.app.adapter.JavaScriptAdapter;
import com.xc.app.config.Constants;
import com.xc.app.model.TokenModel;
import com.xc.app.utils.NewsUtils;
import com.xc.tool.utils.AesUtils;
import com.xc.tool.utils.JSONUtils;
import com.xc.tool.utils.Md5Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The news socket and the news notifications, started from the page, with the company's HTTP and
 * socket servers on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsSocketServiceTest {
    /**
     * The body returned for every path: chat 3, comments 1 and friend applies 2, with the audit
     * and fabulous counts at 0. The notification test depends on exactly which of these counts are
     * zero.
     */
    private static final String COUNTS = "{\"chatNewsCount\":3,\"auditMessageCount\":0,\"commentMessageCount\":1,"
        + "\"fabulousMessageCount\":0,\"friendApplyCount\":2}";

    private final MockWebServer http = new MockWebServer();
    private String basicUrl;
    private MainActivity activity;
    private WebView webView;
    private JavaScriptAdapter page;

    @Before
    public void start() throws Exception {
        // Every request gets COUNTS, whatever its path, so a news refresh always sees the same
        // nonzero chat, comment and friend-apply counts.
        http.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setBody(COUNTS);
            }
        });
        http.start();
        // Strips the trailing slash from url(""), so that paths appended later, such as "/news",
        // don't end up with a double slash.
        basicUrl = http.url("").toString().replaceAll("/$", "");
        // This is set before the activity is built, so the app's news requests reach the mock
        // server; the tests assert the requests arrive there.
        Constants.setBasicUrl(basicUrl);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(R.id.web_view);
        // The JavaScriptAdapter registered under the name "android"; the tests call its methods as
        // the page would.
        page = (JavaScriptAdapter) shadowOf(webView).getJavascriptInterface("android");
        // androidNewsUrl comes back later as the newsUrl extra of a notification's tap intent.
        page.setAppMap("{\"androidNewsUrl\":\"" + basicUrl + "/news\"}");
    }

    @After
    public void stop() throws Exception {
        http.shutdown();
    }

    /**
     * The user signs in: the page's server sets the token cookie, and MainActivity saves the
     * cookies once the page has loaded.
     */
    private void signIn() {
        // The cookie name is an MD5 digest of a prefix plus Constants.appId. The AES key is
        // another MD5 digest built from that name and appId. The app must decrypt the cookie back
        // to the access token "tk", which later arrives in the token header.
        String name = Md5Utils.getMD5("TOKEN_INFO" + Constants.appId);
        TokenModel tokenModel = new TokenModel();
        tokenModel.setAccessToken("tk");
        String value = AesUtils.encodeToBase64(JSONUtils.getStringByObject(tokenModel), Md5Utils.getMD5(name + Constants.appId));
        CookieManager.getInstance().setCookie(basicUrl, name + "=" + value);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, basicUrl);
    }

    private String lastScript() {
        // Idles the main looper first, so any evaluateJavascript calls the app has posted have run
        // before the last script is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    private void assertPageGot(String script) throws InterruptedException {
        // Scripts are evaluated as "javascript:window.adapter." followed by the call. waitFor
        // keeps idling until this exact call is the latest one, so an older script being last only
        // means the expected one hasn't run yet.
        waitFor(() -> ("javascript:window.adapter." + script).equals(lastScript()));
    }

    @Test
    public void socketMessagesReachThePageAndRefreshTheNews() throws Exception {
        signIn();
        LocalSocketServer server = new LocalSocketServer();
        try {
            // This only asks the system to start NewsSocketService; Robolectric records the intent
            // instead of running the service.
            page.newsSocketConnect(server.url("/news?user=1"));
            // Android's part: the started service runs, and the activity manager lists it.
            Intent started = shadowOf(activity.getApplication()).getNextStartedService();
            // Builds the service from the intent the page caused to be sent and delivers its first
            // start command.
            ServiceController<NewsSocketService> service = Robolectric.buildService(NewsSocketService.class, started)
                .create().startCommand(0, 1);
            service.get().onStartCommand(started, 0, 2); // started again at once
            ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
            running.service = new ComponentName(activity, NewsSocketService.class);
            // setServices replaces the activity manager's list of running services with just this
            // one entry.
            shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));
            assertEquals("/news?user=1", next(server.opened));
            waitFor(() -> NewsSocketService.webSocketClient.isOpen());
            // Waits a full second for another handshake. Null means the double start produced a
            // single socket.
            assertNull("a second socket opened", server.opened.poll(1, TimeUnit.SECONDS));

            server.client.send("hello");
            // A plain-text message reaches the page as a quoted JavaScript string, while the JSON
            // messages below are passed unquoted, as object literals.
            assertPageGot("newsSocketMessage(\"hello\")");
            long sent = System.currentTimeMillis();
            server.client.send("{\"code\":\"message\"}");
            assertPageGot("newsSocketMessage({\"code\":\"message\"})");
            RecordedRequest request = http.takeRequest(10, TimeUnit.SECONDS);
            // The news refresh after a "message" code is delayed: the request arrives at least
            // 2000 ms after the send.
            assertTrue(System.currentTimeMillis() - sent >= 2000);
            assertEquals("/current_user/news", request.getPath());
            assertEquals("tk", request.getHeader("token"));
            // The counts reach the page through userNewsListener once the delayed request has
            // returned.
            waitFor(() -> String.valueOf(lastScript()).startsWith("javascript:window.adapter.userNewsListener("));
            server.client.send("{\"code\":\"fail\"}");
            assertPageGot("newsSocketMessage({\"code\":\"fail\"})");

            page.newsSocketSend("ping");
            assertEquals("ping", next(server.received));

            long closed = System.currentTimeMillis();
            server.client.close();
            // The server closes with the normal code 1000. The client must then reconnect to the
            // same path, and no sooner than 5000 ms after the close.
            assertEquals(1000, (int) next(server.closed));
            assertEquals("/news?user=1", next(server.opened));
            assertTrue(System.currentTimeMillis() - closed >= 5000);
            waitFor(() -> NewsSocketService.webSocketClient.isOpen());
            // The request count is still 1, so neither the "fail" message nor the reconnect
            // triggered another news request.
            assertEquals("a fail message refreshes nothing", 1, http.getRequestCount());

            page.newsSocketClose();
            // newsSocketClose stops the service through stopService. Robolectric records that call
            // rather than running it, so destroy is called by hand below.
            assertEquals(NewsSocketService.class.getName(),
                shadowOf(activity.getApplication()).getNextStoppedService().getComponent().getClassName());
            service.destroy();
            // closed with 3000 (the server may see the close frame, or only the connection end):
            // the client does not reconnect
            next(server.closed);
            // Six seconds outlasts the 5-second reconnect delay measured above, so a null result
            // shows the client did not reconnect.
            assertNull(server.opened.poll(6, TimeUnit.SECONDS));

            // restarted by the system with no intent, then started by the page
            List<Throwable> crashes = new CopyOnWriteArrayList<>();
            // An exception on a background thread would otherwise pass unnoticed. Collecting them
            // lets the test assert that the null-intent start threw nothing.
            Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
            service = Robolectric.buildService(NewsSocketService.class, started).create();
            // Android passes a null intent when it restarts a service it had killed. In that case
            // the service must neither connect nor throw.
            service.get().onStartCommand(null, 0, 3);
            assertNull(server.opened.poll(1, TimeUnit.SECONDS));
            assertEquals(Collections.emptyList(), crashes);
            // startCommand delivers the page's original intent again, and this one does connect.
            service.startCommand(0, 4);
            next(server.opened);
            // the connection drops, and the service stops while it waits to reconnect
            waitFor(() -> NewsSocketService.webSocketClient.isOpen());
            server.client.close();
            next(server.closed);
            // The client has seen the close and is now waiting to reconnect.
            waitFor(() -> !NewsSocketService.webSocketClient.isOpen());
            service.destroy();
            // Seven seconds covers the reconnect delay, so a null result shows that destroying the
            // service cancelled the pending reconnect.
            assertNull("reopened after the service stopped", server.opened.poll(7, TimeUnit.SECONDS));
        } finally {
            // Restores the default handler, so later tests in the same JVM don't collect into this
            // list.
            Thread.setDefaultUncaughtExceptionHandler(null);
            server.stop();
        }
    }

    @Test
    public void newsRefreshPostsNotificationsAndTellsThePage() throws Exception {
        NotificationManager notificationManager = activity.getSystemService(NotificationManager.class);
        ShadowNotificationManager notifications = shadowOf(notificationManager);
        signIn();
        // Posts id 3 first, so the null check below shows that the refresh removes a notification
        // whose count is now zero.
        notificationManager.notify(3, NewsUtils.getNotification(activity, 3, "系统通知", "你有新的通知了！", null));
        page.userNewsRefresh();
        RecordedRequest request = http.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("/current_user/news", request.getPath());
        assertEquals("tk", request.getHeader("token"));
        waitFor(() -> String.valueOf(lastScript()).startsWith("javascript:window.adapter.userNewsListener("));
        String script = lastScript();
        // Cuts the JSON object out of the script, from its first '{' to its last '}', and compares
        // it with COUNTS as parsed objects, so key order and spacing don't matter.
        assertEquals(JSON.parseObject(COUNTS), JSONObject.parseObject(script.substring(script.indexOf('{'), script.lastIndexOf('}') + 1)));

        // Ids 2 to 6 follow the order of the counts in COUNTS. The zero counts (ids 3 and 5) leave
        // no notification, and each nonzero count posts one with its own title.
        assertEquals("新消息通知", notifications.getNotification(2).extras.getString(Notification.EXTRA_TITLE));
        assertNull(notifications.getNotification(3));
        assertEquals("评论通知", notifications.getNotification(4).extras.getString(Notification.EXTRA_TITLE));
        assertNull(notifications.getNotification(5));
        assertEquals("好友申请", notifications.getNotification(6).extras.getString(Notification.EXTRA_TITLE));
        Intent tap = shadowOf(notifications.getNotification(2).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // Tapping the notification opens MainActivity with the androidNewsUrl from setAppMap as
        // its newsUrl extra.
        assertEquals(basicUrl + "/news", tap.getStringExtra("newsUrl"));

        // signed out: the page's cookies are gone when it loads, and no request is sent
        CookieManager.getInstance().removeAllCookies(null);
        // Reloading the page with no cookies leaves the app without a token, so the refresh must
        // send nothing; a one-second wait checks this.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, basicUrl);
        page.userNewsRefresh();
        assertNull(http.takeRequest(1, TimeUnit.SECONDS));
    }
}
