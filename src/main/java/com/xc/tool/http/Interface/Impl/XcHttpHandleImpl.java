/*
 * Sends GET, POST, PUT and DELETE calls over java.net.HttpURLConnection and maps each answer into
 * an XcHttpResponse. The verb methods all enter request, which runs the optional interceptor's
 * request hook, opens the connection and sets the method and headers. It writes a JSON or
 * multipart body for POST and PUT, collects the response headers, then parses the body as a JSON
 * list or object of the given class, or passes on the raw stream. setBodyForm and writeFile build
 * the multipart body by hand around a boundary, and failures leave as XcHttpException.
 */
package com.xc.tool.http.Interface.Impl;

import com.xc.tool.http.Interface.XcHttpHandle;
import com.xc.tool.http.Interface.XcHttpInterceptor;
import com.xc.tool.http.exception.XcHttpException;
import com.xc.tool.http.model.XcHttpRequest;
import com.xc.tool.http.model.XcHttpResponse;
import com.xc.tool.utils.JSONUtils;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * http请求封装类
 */
public class XcHttpHandleImpl<T> implements XcHttpHandle<T> {

    /**
     * 流缓存值
     */
    private static int FILE_CACHE = 1024 * 1024;

    /**
     * Read on each call; while it is null, all hooks are skipped.
     */
    private XcHttpInterceptor xcHttpInterceptor;

    @Override
    public void interceptor(XcHttpInterceptor xcHttpInterceptor) {
        this.xcHttpInterceptor = xcHttpInterceptor;
    }

    /**
     * get请求
     *
     * @param xcHttpRequest 请求参数
     * @param t             返回类模板
     * @return 响应类
     */
    @Override
    public XcHttpResponse<T> get(XcHttpRequest xcHttpRequest, Class<T> t) {
        return request(xcHttpRequest, Method.GET, t);
    }

    @Override
    public XcHttpResponse<T> post(XcHttpRequest xcHttpRequest, Class<T> t) {
        return request(xcHttpRequest, Method.POST, t);
    }

    @Override
    public XcHttpResponse<T> put(XcHttpRequest xcHttpRequest, Class<T> t) {
        return request(xcHttpRequest, Method.PUT, t);
    }

    @Override
    public XcHttpResponse<T> delete(XcHttpRequest xcHttpRequest, Class<T> t) {
        return request(xcHttpRequest, Method.DELETE, t);
    }

    /**
     * 请求方式
     */
    private XcHttpResponse<T> request(XcHttpRequest xcHttpRequest, Method method, Class<T> t) {
        if (xcHttpInterceptor != null) {
            xcHttpInterceptor.request(xcHttpRequest, t);
        }
        //设置http返回
        XcHttpResponse<T> xcHttpResponse = new XcHttpResponse<>(xcHttpRequest.getUrl());
        try {
            URL url = new URL(xcHttpRequest.getUrl());
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            //设置请求方式
            urlConnection.setRequestMethod(Method.getMethod(method));
            //请求头
            Map<String, String> headers = xcHttpRequest.getHeaders();
            // With a null map no headers are set, so a POST or PUT opens the output stream but
            // writes nothing, sending an empty body.
            if (headers == null) {
                headers = new HashMap<>();
            }
            //添加请求头
            for (String key : headers.keySet()) {
                // Caller headers are applied before the body branch, so for a form the multipart
                // Content-Type set below overrides the caller's application/octet-stream value.
                urlConnection.setRequestProperty(key, headers.get(key));
            }
            //设置可以从连接读取数据
            urlConnection.setDoInput(true);
            if (method.equals(Method.POST) || method.equals(Method.PUT)) {
                //设置可以向连接写数据
                urlConnection.setDoOutput(true);
                //设置分割线: a form goes out as multipart/form-data, whose boundary the server needs
                String boundary = "MyBoundary" + System.currentTimeMillis();
                // The boundary carries the current time in milliseconds and must match the
                // delimiter that setBodyForm writes between parts.
                boolean form = headers.get("Content-Type") != null && headers.get("Content-Type").contains("application/octet-stream");
                if (form) {
                    urlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                }
                //获取写到连接中的输出流
                OutputStream out = urlConnection.getOutputStream();
                // JSON text is encoded with the platform default charset by getBytes(). A
                // Content-Type with neither JSON nor octet-stream writes nothing.
                if (headers.get("Content-Type") != null && headers.get("Content-Type").contains("application/json")) {
                    //json参数
                    out.write((JSONUtils.getStringByObject(xcHttpRequest.getBody())).getBytes());
                } else if (form) {
                    //form表单参数
                    setBodyForm(xcHttpRequest.getBody(), out, boundary);
                }
            }
            // HttpURLConnection reports the status line under a null key, which HashMap accepts.
            // Several values for one name are joined with no separator, so two Set-Cookie values
            // a=1 and b=2 become a=1b=2.
            Map<String, String> responseHeaders = new HashMap<>();
            //获取响应头
            for (Map.Entry<String, List<String>> entry : urlConnection.getHeaderFields().entrySet()) {
                StringBuilder res = new StringBuilder();
                for (String s : entry.getValue()) {
                    res.append(s);
                }
                responseHeaders.put(entry.getKey(), res.toString());
            }
            xcHttpResponse.setHeaders(responseHeaders);
            // Any status other than 200, including other 2xx codes, is raised as XcHttpException
            // with the error stream text, or null when the answer has none.
            if (urlConnection.getResponseCode() != 200) {
                String str = urlConnection.getErrorStream() == null ? null : getString(urlConnection.getErrorStream());
                throw new XcHttpException(urlConnection.getResponseCode(), urlConnection.getResponseMessage(), str);
            }
            if (t != null) {
                String str = getString(urlConnection.getInputStream());
                // Text from getString has its line breaks removed, so a reply "[\n{...}\n]" still
                // ends in ] and becomes a list, while "{...}" becomes one object. Anything else,
                // such as an empty reply or a bare number, sets neither.
                if (str.indexOf("[") == 0 && str.lastIndexOf("]") == str.length() - 1) {
                    xcHttpResponse.setList(JSONUtils.getListByString(str, t));
                } else if (str.indexOf("{") == 0 && str.lastIndexOf("}") == str.length() - 1) {
                    xcHttpResponse.setData(JSONUtils.getObjectByString(str, t));
                }
            } else {
                // Without a target class the open input stream is returned for the caller to read.
                xcHttpResponse.setInputStream(urlConnection.getInputStream());
            }
        } catch (Exception e) {
            // The exception hook gets the response holding the URL and any headers already copied.
            // Its return value is ignored.
            if (xcHttpInterceptor != null) {
                xcHttpInterceptor.exception(xcHttpResponse, e);
            }
            if (e instanceof XcHttpException) {
                throw (XcHttpException) e;
            } else {
                throw new XcHttpException(e.getMessage(), e);
            }
        }
        if (xcHttpInterceptor != null) {
            xcHttpInterceptor.response(xcHttpResponse);
        }
        return xcHttpResponse;
    }

    /**
     * 将表单参数写入流
     */
    private void setBodyForm(Map<String, Object> body, OutputStream out, String boundary) throws IOException {
        // Closing the DataOutputStream also closes the connection's output stream. An IO error is
        // printed and rethrown, so the request is not sent.
        try (DataOutputStream dataOutputStream = new DataOutputStream(out)) {
            // Non-file fields are written as they are met and files are held back, so every text
            // part comes before every file part. Each text part is --boundary, a
            // Content-Disposition line naming the key, a blank line and the value. The part header
            // uses the default charset and the value uses UTF-8, and a null value throws
            // NullPointerException.
            if (body != null) {
                Map<String, File> files = new HashMap<>();
                for (Map.Entry<String, Object> entry : body.entrySet()) {
                    if (entry.getValue() instanceof File) {
                        files.put(entry.getKey(), (File) entry.getValue());
                    } else {
                        dataOutputStream.write(("--" + boundary + "\r\n").getBytes());
                        dataOutputStream.write((String.format("Content-Disposition: form-data; name=\"%s\"", entry.getKey()) + "\r\n\r\n").getBytes());
                        dataOutputStream.write((entry.getValue().toString() + "\r\n").getBytes("utf-8"));
                    }
                }
                for (Map.Entry<String, File> entry : files.entrySet()) {
                    writeFile(entry.getKey(), entry.getValue(), boundary, dataOutputStream);
                }
            }
            // The closing delimiter is written even for a null map, giving a body made of that
            // line alone.
            dataOutputStream.write(("--" + boundary + "--" + "\r\n").getBytes());
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * 文件写入
     */
    private void writeFile(String key, File file, String boundary, DataOutputStream dataOutputStream) throws IOException {
        // Failing to open or read the file is printed and rethrown, so no part is left out unseen.
        try (DataInputStream inputStream = new DataInputStream(new FileInputStream(file))) {
            // Each file part carries the key as name, the file's own name as filename and a fixed
            // octet-stream type, followed by the raw bytes and a line break.
            dataOutputStream.write(("--" + boundary + "\r\n").getBytes());
            //内容
            dataOutputStream.write((String.format("Content-Disposition: form-data; name=\"%s\"; filename=\"%s\"", key, file.getName()) + "\r\n").getBytes());
            //内容类型
            dataOutputStream.write(("Content-Type: application/octet-stream" + "\r\n" + "\r\n").getBytes());
            //开始存储
            byte[] read = new byte[FILE_CACHE];
            int len;
            // Copies the file in chunks of up to FILE_CACHE bytes (1 MiB). read returns -1 at end
            // of file and each write sends only len bytes, so a 2.5 MiB file goes out as writes of
            // 1, 1 and 0.5 MiB.
            while ((len = inputStream.read(read)) != -1) {
                dataOutputStream.write(read, 0, len);
            }
            dataOutputStream.write(("\r\n").getBytes());
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * 流到字符串
     */
    private String getString(InputStream inputStream) throws IOException {
        // readLine drops line terminators, so multi-line text is joined without them.
        StringBuilder stringBuilder = new StringBuilder();
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
        String str;
        while ((str = bufferedReader.readLine()) != null) {
            stringBuilder.append(str);
        }
        return stringBuilder.toString();
    }
}
