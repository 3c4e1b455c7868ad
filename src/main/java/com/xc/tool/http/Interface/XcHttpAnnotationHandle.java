package com.xc.tool.http.Interface;

import com.xc.tool.http.XcHttp;

import java.lang.reflect.InvocationHandler;

/**
 * 注解式请求接口
 */
public interface XcHttpAnnotationHandle extends InvocationHandler {

    /**
     * 设置基础请求
     */
    void setXcHttp(XcHttp xcHttp);

}
