package com.xc.tool.http.Interface;

import com.xc.tool.http.model.XcHttpRequest;
import com.xc.tool.http.model.XcHttpResponse;

/**
 * http请求中间件
 */
public interface XcHttpInterceptor {

    /**
     * 请求前生效
     *
     * @param xcHttpRequest 请求体
     * @param t             返回类模板
     */
    void request(XcHttpRequest xcHttpRequest, Class<?> t);

    /**
     * 请求后得到体
     *
     * @param xcHttpResponse 响应体
     */
    void response(XcHttpResponse xcHttpResponse);

    /**
     * 出现异常
     *
     * @param xcHttpResponse 响应体模式
     * @param e              异常
     */
    Object exception(XcHttpResponse xcHttpResponse, Exception e);

}
