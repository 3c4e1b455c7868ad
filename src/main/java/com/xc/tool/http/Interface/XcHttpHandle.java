/*
 * Declares the request contract that both HTTP handles implement. Four abstract verb methods take
 * a prepared XcHttpRequest and a parse target class, and interceptor installs the hooks. Default
 * overloads build that request from a URL, an optional body map and headers, using
 * getDefaultHeaders when no headers are passed. Method names the HTTP verbs and turns one into its
 * wire name.
 */
package com.xc.tool.http.Interface;

import com.xc.tool.http.model.XcHttpRequest;
import com.xc.tool.http.model.XcHttpResponse;

import java.util.HashMap;
import java.util.Map;

/**
 * http请求封装接口
 */
public interface XcHttpHandle<T> {

    /**
     * The shorter overloads fill in the default JSON headers and delegate to the overload that
     * takes headers.
     */
    default XcHttpResponse<T> get(String url, Class<T> classTemplate) {
        return get(url, classTemplate, getDefaultHeaders());
    }

    /**
     * Wraps the URL and headers in a new XcHttpRequest with no body. The headers map is passed on
     * as given, so a null here reaches the implementation, which treats it as empty.
     */
    default XcHttpResponse<T> get(String url, Class<T> classTemplate, Map<String, String> headers) {
        XcHttpRequest xcHttpRequest = new XcHttpRequest();
        xcHttpRequest.setUrl(url);
        xcHttpRequest.setHeaders(headers);
        return get(xcHttpRequest, classTemplate);
    }

    default XcHttpResponse<T> post(String url, Map<String, Object> body, Class<T> classTemplate) {
        return post(url, body, classTemplate, getDefaultHeaders());
    }

    /**
     * POST and PUT also store the body map. Whether it is sent as JSON or as a form is decided by
     * the implementation from the Content-Type header.
     */
    default XcHttpResponse<T> post(String url, Map<String, Object> body, Class<T> classTemplate, Map<String, String> headers) {
        XcHttpRequest xcHttpRequest = new XcHttpRequest();
        xcHttpRequest.setUrl(url);
        xcHttpRequest.setBody(body);
        xcHttpRequest.setHeaders(headers);
        return post(xcHttpRequest, classTemplate);
    }

    default XcHttpResponse<T> put(String url, Map<String, Object> body, Class<T> classTemplate) {
        return put(url, body, classTemplate, getDefaultHeaders());
    }

    default XcHttpResponse<T> put(String url, Map<String, Object> body, Class<T> classTemplate, Map<String, String> headers) {
        XcHttpRequest xcHttpRequest = new XcHttpRequest();
        xcHttpRequest.setUrl(url);
        xcHttpRequest.setBody(body);
        xcHttpRequest.setHeaders(headers);
        return put(xcHttpRequest, classTemplate);
    }

    default XcHttpResponse<T> delete(String url, Class<T> classTemplate) {
        return delete(url, classTemplate, getDefaultHeaders());
    }

    default XcHttpResponse<T> delete(String url, Class<T> classTemplate, Map<String, String> headers) {
        XcHttpRequest xcHttpRequest = new XcHttpRequest();
        xcHttpRequest.setUrl(url);
        xcHttpRequest.setHeaders(headers);
        return delete(xcHttpRequest, classTemplate);
    }

    /**
     * 获取默认请求头
     *
     * @return map请求头参数
     */
    default Map<String, String> getDefaultHeaders() {
        //默认请求头
        Map<String, String> headers = new HashMap<>();
        //json参数
        headers.put("Content-Type", "application/json");
        // A new map is returned on each call, so callers may add to it without affecting later
        // requests.
        return headers;
    }

    /**
     * 请求封装
     *
     * @param xcHttpRequest   请求参数
     * @param classTemplate   返回类模板
     * @return                响应类
     */
    XcHttpResponse<T> get(XcHttpRequest xcHttpRequest, Class<T> classTemplate);

    XcHttpResponse<T> post(XcHttpRequest xcHttpRequest, Class<T> classTemplate);

    XcHttpResponse<T> put(XcHttpRequest xcHttpRequest, Class<T> classTemplate);

    XcHttpResponse<T> delete(XcHttpRequest xcHttpRequest, Class<T> classTemplate);

    /**
     * 设置中间件
     */
    void interceptor(XcHttpInterceptor xcHttpInterceptor);


    /**
     * Http请求类别
     */
    enum Method {
        /**
         * POST请求
         */
        POST,
        /**
         * GET请求
         */
        GET,
        /**
         * PUT请求
         */
        PUT,
        /**
         * PATCH请求
         */
        PATCH,
        /**
         * DELETE请求
         */
        DELETE,
        /**
         * HEAD请求
         */
        HEAD,
        /**
         * OPTIONS请求
         */
        OPTIONS;

        /**
         * 获取请求字符串
         * @param method    请求类别Method
         * @return          请求方法
         */
        public static String getMethod(Method method) {
            // POST is the starting value, so both POST and a null argument yield "POST". Every
            // other constant is matched explicitly and yields its own name; for example, PATCH
            // gives "PATCH".
            String name = "POST";
            if (method == GET) {
                name = "GET";
            } else if (method == DELETE) {
                name = "DELETE";
            } else if (method == PUT) {
                name = "PUT";
            } else if (method == OPTIONS) {
                name = "OPTIONS";
            } else if (method == PATCH) {
                name = "PATCH";
            } else if (method == HEAD) {
                name = "HEAD";
            }
            return name;
        }
    }

}
