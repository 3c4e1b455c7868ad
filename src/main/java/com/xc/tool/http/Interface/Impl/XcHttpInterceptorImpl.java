/*
 * Interceptor that does nothing: the request and response hooks leave their arguments untouched.
 */
package com.xc.tool.http.Interface.Impl;

import com.xc.tool.http.Interface.XcHttpInterceptor;
import com.xc.tool.http.model.XcHttpRequest;
import com.xc.tool.http.model.XcHttpResponse;

public class XcHttpInterceptorImpl implements XcHttpInterceptor {

    @Override
    public void request(XcHttpRequest xcHttpRequest, Class<?> methodReturnType) {

    }

    @Override
    public void response(XcHttpResponse xcHttpResponse) {

    }

    @Override
    public Object exception(XcHttpResponse xcHttpResponse, Exception e) {
        // Returning null gives no substitute result for any response or exception.
        return null;
    }
}
