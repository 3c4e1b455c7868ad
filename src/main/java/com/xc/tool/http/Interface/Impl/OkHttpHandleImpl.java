/*
 * Sends GET, POST, PUT and DELETE calls through OkHttp and maps each answer into an
 * XcHttpResponse. Every public verb method funnels into request, which first runs the optional
 * interceptor's request hook. It then builds the OkHttp request from the XcHttpRequest, executes
 * it synchronously on a new client and copies the response headers. Finally it parses the body as
 * a JSON list or object of the given class, or hands back the raw stream when no class is given.
 * Failures reach the exception hook and leave as XcHttpException, and the response hook runs only
 * after success.
 */
package com.xc.tool.http.Interface.Impl;

import com.xc.tool.http.Interface.XcHttpHandle;
import com.xc.tool.http.Interface.XcHttpInterceptor;
import com.xc.tool.http.exception.XcHttpException;
import com.xc.tool.http.model.XcHttpRequest;
import com.xc.tool.http.model.XcHttpResponse;
import com.xc.tool.utils.JSONUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * okHttp请求封装类
 */
public class OkHttpHandleImpl<T> implements XcHttpHandle<T> {
    /**
     * Read on every call. While it is null all three hook calls are skipped, and a later
     * interceptor() call replaces it for all following requests.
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
     * The response object is created before the try block, so the exception hook always receives
     * one carrying the URL, plus any headers copied before the failure.
     */
    private XcHttpResponse<T> request(XcHttpRequest xcHttpRequest, Method method, Class<T> t) {
        if (xcHttpInterceptor != null) {
            xcHttpInterceptor.request(xcHttpRequest, t);
        }
        //设置http返回
        XcHttpResponse<T> xcHttpResponse = new XcHttpResponse<>(xcHttpRequest.getUrl());
        try {
            Request.Builder request = new Request.Builder().url(xcHttpRequest.getUrl());
            //请求头
            Map<String, String> headers = xcHttpRequest.getHeaders();
            // A null header map becomes empty, so no Content-Type is present and a POST or PUT
            // falls through to the empty body.
            if (headers == null) {
                headers = new HashMap<>();
            }
            if (method.equals(Method.GET)) {
                request.get();
            } else if (method.equals(Method.DELETE)) {
                request.delete();
            } else if (method.equals(Method.POST)) {
                // A body is built only when Content-Type contains application/json or
                // application/octet-stream. With octet-stream the map is sent as a multipart form;
                // any other type sends an empty body.
                if (headers.get("Content-Type") != null && headers.get("Content-Type").contains("application/json")) {
                    //json参数
                    request.post(RequestBody.create(JSONUtils.getStringByObject(xcHttpRequest.getBody()), MediaType.parse("application/json; charset=utf-8")));
                } else if (headers.get("Content-Type") != null && headers.get("Content-Type").contains("application/octet-stream")) {
                    //form表单参数
                    request.post(getFormRequestBody(xcHttpRequest.getBody()));
                } else {
                    request.post(RequestBody.create(new byte[0]));
                }
            } else if (method.equals(Method.PUT)) {
                // PUT chooses its body the same way as POST, but the JSON media type is parsed
                // from the caller's Content-Type value as given instead of the fixed UTF-8 JSON
                // type.
                if (headers.get("Content-Type") != null && headers.get("Content-Type").contains("application/json")) {
                    //json参数
                    request.put(RequestBody.create(JSONUtils.getStringByObject(xcHttpRequest.getBody()), MediaType.parse(headers.get("Content-Type"))));
                } else if (headers.get("Content-Type") != null && headers.get("Content-Type").contains("application/octet-stream")) {
                    //form表单参数
                    request.put(getFormRequestBody(xcHttpRequest.getBody()));
                } else {
                    request.put(RequestBody.create(new byte[0]));
                }
            }
            //添加请求头
            for (String key : headers.keySet()) {
                request.header(key, headers.get(key));
            }
            //发起请求
            Response response = new OkHttpClient().newCall(request.build()).execute();
            // Each header name maps to a single value, and a repeated name overwrites its earlier
            // entry in this map.
            Map<String, String> responseHeaders = new HashMap<>();
            for (int i = 0; i < response.headers().size(); i++) {
                String key = response.headers().name(i);
                responseHeaders.put(key, response.headers().get(key));
            }
            xcHttpResponse.setHeaders(responseHeaders);
            // Only status 200 counts as success; a 201 or 204, for example, is raised with its
            // code, reason phrase and body text.
            if (response.code() != 200) {
                String str = Objects.requireNonNull(response.body()).string();
                throw new XcHttpException(response.code(), response.message(), str);
            }
            if (t != null) {
                String str = Objects.requireNonNull(response.body()).string();
                // The body is classified by its first and last characters: "[{...}]" starts with [
                // and ends with ], so it becomes a list of t, and "{...}" becomes one object.
                // Empty text, a bare value, or text with surrounding whitespace sets neither,
                // leaving both null.
                if (str.indexOf("[") == 0 && str.lastIndexOf("]") == str.length() - 1) {
                    xcHttpResponse.setList(JSONUtils.getListByString(str, t));
                } else if (str.indexOf("{") == 0 && str.lastIndexOf("}") == str.length() - 1) {
                    xcHttpResponse.setData(JSONUtils.getObjectByString(str, t));
                }
            } else {
                // With no target class the body is not read here; its byte stream is placed on the
                // response for the caller to consume.
                xcHttpResponse.setInputStream(Objects.requireNonNull(response.body()).byteStream());
            }
        } catch (Exception e) {
            // The hook sees the partly filled response and the original exception. Its return
            // value is ignored and the exception is still thrown.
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
     * Builds a multipart/form-data body. A File value becomes a file part named by the key,
     * carrying the file name and an octet-stream type, and any other value becomes a text field
     * through string concatenation, so null is sent as the text null. The map itself must be
     * non-null.
     */
    private RequestBody getFormRequestBody(Map<String, Object> body) {
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);
        for (String key : body.keySet()) {
            if (body.get(key) instanceof File) {
                File file = (File) body.get(key);
                builder.addFormDataPart(key, file.getName(),
                        RequestBody.create(file, MediaType.parse("application/octet-stream")));
            } else {
                builder.addFormDataPart(key, body.get(key) + "");
            }
        }
        return builder.build();
    }
}
