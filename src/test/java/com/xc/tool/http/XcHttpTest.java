/*
 * Checks the annotation-driven HTTP client XcHttp against MockWebServer. ItemApi declares a method
 * for each supported annotation. exercise drives the same sequence of calls through the
 * XcHttpHandleImpl and OkHttpHandleImpl handles, checking both what reached the server and what
 * came back. The interceptor built in api records which hooks run, so the test can assert request
 * then response on success, and request then exception on an error. articleApiCallsReachTheirPaths
 * does the same for the app's ArticleApi through XcHttp.getDefault.
 */
package com.xc.tool.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.xc.app.api.ArticleApi;
import com.xc.app.api.dto.PrintSetupDto;
import com.xc.tool.http.Interface.Impl.OkHttpHandleImpl;
import com.xc.tool.http.Interface.Impl.XcHttpAnnotationHandleImpl;
import com.xc.tool.http.Interface.Impl.XcHttpHandleImpl;
import com.xc.tool.http.Interface.XcHttpHandle;
import com.xc.tool.http.Interface.XcHttpInterceptor;
import com.xc.tool.http.annotation.XcBody;
import com.xc.tool.http.annotation.XcDelete;
import com.xc.tool.http.annotation.XcGet;
import com.xc.tool.http.annotation.XcHeader;
import com.xc.tool.http.annotation.XcParam;
import com.xc.tool.http.annotation.XcPath;
import com.xc.tool.http.annotation.XcPost;
import com.xc.tool.http.annotation.XcPut;
import com.xc.tool.http.annotation.XcQuery;
import com.xc.tool.http.exception.XcHttpException;
import com.xc.tool.http.model.XcHttpRequest;
import com.xc.tool.http.model.XcHttpResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import lombok.Data;
import okhttp3.MediaType;
import okhttp3.MultipartReader;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public class XcHttpTest {
    private final MockWebServer server = new MockWebServer();
    /**
     * Names of the interceptor hooks in call order. The list is cleared just before each call
     * whose hooks are checked.
     */
    private final List<String> hooks = new ArrayList<>();
    /**
     * The server root without its trailing slash, so annotation paths that begin with '/' join
     * without doubling it.
     */
    private String baseUrl;

    @Data
    public static class Item {
        private String id;
        private String name;
        private Integer count;
    }

    @Data
    public static class Page {
        private Integer page;
        private Integer size;
    }

    /**
     * Sent as a multipart body when the Content-Type header is application/octet-stream: month as
     * a text part and file as a file part.
     */
    @Data
    public static class Form {
        private String month;
        private File file;
    }

    public interface ItemApi {
        /**
         * Combines a path variable, a single query parameter, a query object and a header in one
         * call.
         */
        @XcGet("/shops/{shopNo}/items")
        List<Item> list(@XcPath("shopNo") String shopNo, @XcParam("name") String name, @XcQuery Page page,
                        @XcHeader("token") String token);

        @XcGet("/items/{id}")
        Item get(@XcPath("id") String id);

        @XcPost("/items")
        Item create(@XcBody Item item);

        @XcPut("/items/{id}")
        Item update(@XcPath("id") String id, @XcBody Item item);

        @XcDelete("/items/{id}")
        Item delete(@XcPath("id") String id);

        /**
         * The Content-Type passed as a header decides how the Form body is encoded, as exercise
         * checks.
         */
        @XcPost("/files")
        Item upload(@XcHeader("Content-Type") String contentType, @XcBody Form form);

        @XcPut("/files")
        Item replace(@XcHeader("Content-Type") String contentType, @XcBody Form form);
    }

    @Before
    public void start() throws Exception {
        server.start();
        baseUrl = server.url("").toString().replaceAll("/$", "");
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    private ItemApi api(XcHttpHandle<?> handle) {
        // Every call passes through this interceptor. Its exception hook returns null, yet the 404
        // call in exercise still throws XcHttpException.
        return XcHttp.Builder().interceptor(new XcHttpInterceptor() {
            @Override
            public void request(XcHttpRequest xcHttpRequest, Class<?> t) {
                hooks.add("request");
            }

            @Override
            public void response(XcHttpResponse xcHttpResponse) {
                hooks.add("response");
            }

            @Override
            public Object exception(XcHttpResponse xcHttpResponse, Exception e) {
                hooks.add("exception");
                return null;
            }
        }).annotationHandle(new XcHttpAnnotationHandleImpl()).httpHandle(handle).target(ItemApi.class, baseUrl);
    }

    private Item item() {
        Item item = new Item();
        item.setName("奶茶");
        item.setCount(2);
        return item;
    }

    private void exercise(ItemApi api) throws Exception {
        server.enqueue(new MockResponse().setBody("[{\"id\":\"1\",\"name\":\"奶茶\",\"count\":2}]"));
        Page page = new Page();
        page.setPage(2);
        page.setSize(10);
        // The name contains a space and '&', so the value must be percent-encoded to come back
        // intact.
        List<Item> items = api.list("S1", "奶茶 & 面包", page, "tk");
        assertEquals("奶茶", items.get(0).getName());
        assertEquals(Integer.valueOf(2), items.get(0).getCount());
        RecordedRequest request = server.takeRequest();
        assertEquals("GET", request.getMethod());
        // {shopNo} has been replaced by S1 in the path.
        assertEquals("/shops/S1/items", request.getRequestUrl().encodedPath());
        assertEquals("奶茶 & 面包", request.getRequestUrl().queryParameter("name"));
        assertEquals("2", request.getRequestUrl().queryParameter("page"));
        assertEquals("10", request.getRequestUrl().queryParameter("size"));
        assertEquals("tk", request.getHeader("token"));

        server.enqueue(new MockResponse().setBody("{\"id\":\"7\",\"name\":\"面包\"}"));
        assertEquals("面包", api.get("7").getName());
        assertEquals("/items/7", server.takeRequest().getPath());

        for (String method : new String[]{"POST", "PUT"}) {
            server.enqueue(new MockResponse().setBody("{\"id\":\"8\"}"));
            // POST and PUT both serialize the Item as a JSON body, which the server parses back.
            Item created = method.equals("POST") ? api.create(item()) : api.update("8", item());
            assertEquals("8", created.getId());
            request = server.takeRequest();
            assertEquals(method, request.getMethod());
            JSONObject body = JSON.parseObject(request.getBody().readUtf8());
            assertEquals("奶茶", body.getString("name"));
            assertEquals(2, body.getIntValue("count"));
        }

        server.enqueue(new MockResponse().setBody("{\"id\":\"8\"}"));
        hooks.clear();
        api.delete("8");
        assertEquals("DELETE", server.takeRequest().getMethod());
        // A successful call runs request and then response, with no exception hook.
        assertEquals(Arrays.asList("request", "response"), hooks);

        server.enqueue(new MockResponse().setResponseCode(404).setBody("no item"));
        hooks.clear();
        try {
            api.get("9");
            fail();
        } catch (XcHttpException e) {
            // A 404 becomes an XcHttpException carrying the status and the raw body, and the
            // interceptor's exception hook runs instead of response.
            assertEquals(Integer.valueOf(404), e.getCode());
            assertEquals("no item", e.getBodyMessage());
        }
        server.takeRequest();
        assertEquals(Arrays.asList("request", "exception"), hooks);

        File file = Files.createTempFile("report", ".bin").toFile();
        // The 0xff byte checks that the file part is sent as raw bytes, not as text.
        Files.write(file.toPath(), new byte[]{1, 2, 3, (byte) 0xff});
        Form form = new Form();
        form.setMonth("2026-12");
        form.setFile(file);
        server.enqueue(new MockResponse().setBody("{\"id\":\"f\"}"));
        api.upload("application/octet-stream", form);
        request = server.takeRequest();
        MediaType contentType = MediaType.parse(request.getHeader("Content-Type"));
        assertEquals("multipart", contentType.type());
        // The boundary comes from the Content-Type parameter. The parts must arrive in field
        // order, month then file, with nothing after them.
        try (MultipartReader parts = new MultipartReader(request.getBody(), contentType.parameter("boundary"))) {
            MultipartReader.Part month = parts.nextPart();
            assertEquals("form-data; name=\"month\"", month.headers().get("Content-Disposition"));
            assertEquals("2026-12", month.body().readUtf8());
            MultipartReader.Part part = parts.nextPart();
            assertEquals("form-data; name=\"file\"; filename=\"" + file.getName() + "\"", part.headers().get("Content-Disposition"));
            assertEquals(Arrays.toString(new byte[]{1, 2, 3, (byte) 0xff}), Arrays.toString(part.body().readByteArray()));
            assertNull(parts.nextPart());
        }

        // another Content-Type sends no body, but keeps the method
        for (String method : new String[]{"POST", "PUT"}) {
            server.enqueue(new MockResponse().setBody("{\"id\":\"t\"}"));
            if (method.equals("POST")) {
                api.upload("text/plain", form);
            } else {
                api.replace("text/plain", form);
            }
            assertEquals(method, server.takeRequest().getMethod());
        }

        // a form whose file is missing fails, and says which file
        form.setFile(new File(file.getPath() + ".missing"));
        server.enqueue(new MockResponse().setBody("{\"id\":\"f\"}"));
        try {
            api.upload("application/octet-stream", form);
            fail("a form without its file was sent");
        } catch (XcHttpException e) {
            // The message must name the missing file. It is also used as the assertion text, so a
            // failure shows what was actually reported.
            assertTrue(String.valueOf(e.getMessage()), String.valueOf(e.getMessage()).contains(file.getName() + ".missing"));
        }
    }

    @Test
    public void annotatedCallsThroughXcHttpHandle() throws Exception {
        // The same calls run through both handle implementations, so the two must behave alike.
        exercise(api(new XcHttpHandleImpl<>()));
    }

    @Test
    public void annotatedCallsThroughOkHttpHandle() throws Exception {
        exercise(api(new OkHttpHandleImpl<>()));
    }

    @Test
    public void articleApiCallsReachTheirPaths() throws Exception {
        ArticleApi api = XcHttp.getDefault(ArticleApi.class, baseUrl);
        // Each call gets a fixed JSON reply, and the test then checks the parsed value and the
        // path that was sent.
        server.enqueue(new MockResponse().setBody("{\"appVersion\":\"1.2.0\",\"forceUpgrade\":\"1\"}"));
        assertEquals("1.2.0", api.getOpenNewestVersion().getAppVersion());
        assertEquals("/overt/android/newest_version", server.takeRequest().getPath());

        server.enqueue(new MockResponse().setBody("{\"chatNewsCount\":3}"));
        // chatNewsCount is parsed as a BigInteger.
        assertEquals(BigInteger.valueOf(3), api.getCurrentUserNews("tk").getChatNewsCount());
        RecordedRequest request = server.takeRequest();
        assertEquals("/current_user/news", request.getPath());
        assertEquals("tk", request.getHeader("token"));

        server.enqueue(new MockResponse().setBody("{\"appName\":\"店铺\"}"));
        Map<String, Object> app = api.getMyApp("c+t");
        assertEquals("店铺", app.get("appName"));
        // The cipherText "c+t" is percent-encoded as c%2Bt in the query.
        assertEquals("/my_app?cipherText=c%2Bt", server.takeRequest().getPath());

        server.enqueue(new MockResponse().setBody("[{\"id\":\"p1\",\"printAddress\":\"printer.local\"}]"));
        List<PrintSetupDto> setups = api.getOvertShopPrintSetupList("S1", "c");
        assertEquals("printer.local", setups.get(0).getPrintAddress());
        assertEquals("/overt/shop/S1/print_setup_list?cipherText=c", server.takeRequest().getPath());
    }
}
