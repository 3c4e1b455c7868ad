package com.xc.tool.http;

import com.xc.tool.http.Interface.Impl.XcHttpAnnotationHandleImpl;
import com.xc.tool.http.Interface.Impl.XcHttpHandleImpl;
import com.xc.tool.http.Interface.Impl.XcHttpInterceptorImpl;
import com.xc.tool.http.Interface.XcHttpAnnotationHandle;
import com.xc.tool.http.Interface.XcHttpHandle;
import com.xc.tool.http.Interface.XcHttpInterceptor;
import com.xc.tool.http.model.XcHttpRequest;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import lombok.Data;

/**
 * 代理http请求,对XcHttpInterceptor和XcHttpAnnotationHandle进行默认实现
 */
@Data
public class XcHttp {
    // 请求的根路径
    private String url;
    // 请求出入拦截器
    private XcHttpInterceptor xcHttpInterceptor;
    // 请求注解拦截器
    private XcHttpAnnotationHandle xcHttpAnnotationHandle;
    // 最终http请求
    private XcHttpHandle xcHttpHandle;

    /**
     * All fields stay null until set through the chained setters; target needs the annotation
     * handle set first.
     */
    public XcHttp() {

    }

    /**
     * 设置请求出入拦截器
     *
     * @param xcHttpInterceptor
     * @return
     */
    public XcHttp interceptor(XcHttpInterceptor xcHttpInterceptor) {
        this.xcHttpInterceptor = xcHttpInterceptor;
        return this;
    }

    /**
     * 设置注解解析拦截器
     *
     * @param xcHttpAnnotationHandle
     * @return
     */
    public XcHttp annotationHandle(XcHttpAnnotationHandle xcHttpAnnotationHandle) {
        this.xcHttpAnnotationHandle = xcHttpAnnotationHandle;
        if (xcHttpAnnotationHandle != null) {
            // Gives the handle this instance, so it sees whatever url, interceptor and http handle
            // are set here, including url set later in target.
            xcHttpAnnotationHandle.setXcHttp(this);
        }
        return this;
    }

    /**
     * 自定义http请求
     *
     * @return
     */
    public XcHttp httpHandle(XcHttpHandle xcHttpHandle) {
        this.xcHttpHandle = xcHttpHandle;
        return this;
    }

    /**
     * 构建XcHttp
     *
     * @return
     */
    public static XcHttp Builder() {
        return new XcHttp();
    }

    @SuppressWarnings("unchecked")
    public <T> T target(Class<T> clazz, String url) {
        // The url is stored before the proxy exists. Every call on the proxy goes to
        // xcHttpAnnotationHandle, and Proxy rejects a null handler.
        this.url = url;
        // The proxy implements only clazz, which must be an interface.
        return (T) Proxy.newProxyInstance(clazz.getClassLoader(), new Class[]{clazz}, xcHttpAnnotationHandle);
    }

    /**
     * 默认http请求
     *
     * @param clazz
     * @param <T>
     */
    public static <T> T getDefault(Class<T> clazz, String url) {
        // Each call builds a new XcHttp and proxy, so nothing is shared between callers.
        return Builder().interceptor(new XcHttpInterceptorImpl()).annotationHandle(new XcHttpAnnotationHandleImpl())
                .httpHandle(new XcHttpHandleImpl<T>()).target(clazz, url);
    }

    /**
     * 测试方法
     *
     * @param args
     */
    public static void main(String[] args) {
        XcHttpRequest xcHttpRequest = new XcHttpRequest();
        xcHttpRequest.setUrl("https://api.example/open/info_list?signData=SIGN_DATA_PLACEHOLDER&appId=APP_ID_PLACEHOLDER&sign=SIGN_PLACEHOLDER&signType=md5");
        Map<String, String> h = new HashMap<>();
        h.put("Content-Type", "text/html");
        xcHttpRequest.setHeaders(h);
        System.out.println();
    }
}
