/*
 * Turns calls on an annotated interface into HTTP requests through a shared XcHttp. As an
 * InvocationHandler, invoke reads the verb annotation of the called method and joins the base URL
 * with that annotation's path. It fills in path, query, header and body values from the annotated
 * parameters, sends the call through xcHttp's handle with the return type or list element type as
 * the parse target, and returns the parsed object or list. setXcHttp must run before the first
 * call, since every step reads that field.
 */
package com.xc.tool.http.Interface.Impl;

import com.xc.tool.http.Interface.XcHttpAnnotationHandle;
import com.xc.tool.http.XcHttp;
import com.xc.tool.http.annotation.XcBody;
import com.xc.tool.http.annotation.XcDelete;
import com.xc.tool.http.annotation.XcGet;
import com.xc.tool.http.annotation.XcHeader;
import com.xc.tool.http.annotation.XcParam;
import com.xc.tool.http.annotation.XcPath;
import com.xc.tool.http.annotation.XcPost;
import com.xc.tool.http.annotation.XcPut;
import com.xc.tool.http.annotation.XcQuery;
import com.xc.tool.http.model.XcHttpResponse;
import com.xc.tool.utils.StringUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.lang.reflect.ParameterizedType;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 注解式请求实现接口
 */
public class XcHttpAnnotationHandleImpl implements XcHttpAnnotationHandle {

    private XcHttp xcHttp;

    /**
     * 方法处理
     */
    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        // Stays null when the method carries none of the four verb annotations; then no request is
        // made and invoke returns null.
        XcHttpResponse data = null;
        //返回类型
        Class t;
        // For a method declared as returning List<User>, t becomes User, so the JSON array is
        // parsed into User items and getList is returned below.
        if (List.class.equals(method.getReturnType())) {
            //返回list类型的数据
            t = (Class) ((ParameterizedType) method.getGenericReturnType()).getActualTypeArguments()[0];
        } else {
            t = method.getReturnType();
        }

        //http中间件绑定
        xcHttp.getXcHttpHandle().interceptor(xcHttp.getXcHttpInterceptor());

        // Annotations are checked in the order POST, PUT, GET, DELETE, and the first one present
        // wins. Only POST and PUT collect a body.
        if (method.isAnnotationPresent(XcPost.class)) {
            XcPost xcPost = method.getAnnotation(XcPost.class);
            String url = getHttpUrl(xcHttp.getUrl() + xcPost.value(), method, args);
            //参数获取
            Map<String, Object> body = getHttpBody(method, args);
            //请求头获取
            Map<String, String> headers = getHttpHeaders(method, args);
            data = xcHttp.getXcHttpHandle().post(url, body, t, headers);
        } else if (method.isAnnotationPresent(XcPut.class)) {
            XcPut xcPut = method.getAnnotation(XcPut.class);
            String url = getHttpUrl(xcHttp.getUrl() + xcPut.value(), method, args);
            Map<String, Object> body = getHttpBody(method, args);
            Map<String, String> headers = getHttpHeaders(method, args);
            data = xcHttp.getXcHttpHandle().put(url, body, t, headers);
        } else if (method.isAnnotationPresent(XcGet.class)) {
            XcGet xcGet = method.getAnnotation(XcGet.class);
            String url = getHttpUrl(xcHttp.getUrl() + xcGet.value(), method, args);
            Map<String, String> headers = getHttpHeaders(method, args);
            data = xcHttp.getXcHttpHandle().get(url, t, headers);
        } else if (method.isAnnotationPresent(XcDelete.class)) {
            XcDelete xcDelete = method.getAnnotation(XcDelete.class);
            String url = getHttpUrl(xcHttp.getUrl() + xcDelete.value(), method, args);
            Map<String, String> headers = getHttpHeaders(method, args);
            data = xcHttp.getXcHttpHandle().delete(url, t, headers);
        }
        if (data != null && List.class.equals(method.getReturnType())) {
            return data.getList();
        } else if (data != null) {
            return data.getData();
        }
        return null;
    }

    /**
     * 获取请求参数
     */
    private Map<String, Object> getHttpBody(Method method, Object[] args) {
        // Each @XcBody argument is flattened to a map of field values and merged in. With two such
        // arguments, a shared field name keeps the later argument's value.
        Map<String, Object> body = new HashMap<>();
        if (args != null) {
            for (int i = 0; args.length > i; i++) {
                if (method.getParameters()[i].isAnnotationPresent(XcBody.class)) {
                    body.putAll(getObjMap(args[i]));
                }
            }
        }
        return body;
    }

    /**
     * 将对象转为map
     */
    private Map<String, Object> getObjMap(Object object) {
        // Only fields declared on the argument's own class are read, each through a public getter
        // named get plus the capitalised field name. A field with no such getter, or whose getter
        // throws, is left out, and a null argument throws NullPointerException at getClass.
        Map<String, Object> resMap = new HashMap<>();
        Class tClass = object.getClass();
        Field[] fields = tClass.getDeclaredFields();
        for (Field field : fields) {
            String name = StringUtils.initialUpperCase(field.getName());
            try {
                Method getter = tClass.getMethod("get" + name);
                resMap.put(field.getName(), getter.invoke(object));
            } catch (Exception e) {
                e.getStackTrace();
            }
        }
        return resMap;
    }

    /**
     * 获取请求头参数
     */
    private Map<String, String> getHttpHeaders(Method method, Object[] args) {
        // Starts from the handle's default headers, which by the interface default are a new map
        // holding Content-Type application/json. @XcHeader arguments are put over them, so
        // @XcHeader("Content-Type") replaces that value, and a null argument is sent as the text
        // null.
        Map<String, String> headers = xcHttp.getXcHttpHandle().getDefaultHeaders();
        if (args != null) {
            for (int i = 0; args.length > i; i++) {
                Parameter parameter = method.getParameters()[i];
                if (parameter.isAnnotationPresent(XcHeader.class)) {
                    headers.put(parameter.getAnnotation(XcHeader.class).value(), String.valueOf(args[i]));
                }
            }
        }
        return headers;
    }

    /**
     * 获取请求地址
     */
    private String getHttpUrl(String url, Method method, Object[] args) {
        // A method without parameters keeps the joined URL unchanged. Otherwise the path map is
        // applied through StringUtils.analysisUrl first, and the query map through analysisParam
        // on that result.
        if (args != null) {
            // @XcParam values and the fields of @XcQuery objects share one map, so a later
            // parameter with the same name overwrites an earlier one. @XcPath values go to a
            // separate map.
            Map<String, Object> url_param = new HashMap<>();
            Map<String, Object> path_param = new HashMap<>();
            for (int i = 0; args.length > i; i++) {
                Parameter parameter = method.getParameters()[i];
                if (parameter.isAnnotationPresent(XcParam.class)) {
                    url_param.put(parameter.getAnnotation(XcParam.class).value(), args[i]);
                }
                if (parameter.isAnnotationPresent(XcQuery.class)) {
                    url_param.putAll(getObjMap(args[i]));
                }
                if (parameter.isAnnotationPresent(XcPath.class)) {
                    path_param.put(parameter.getAnnotation(XcPath.class).value(), args[i]);
                }
            }
            //获取路径和参数
            url = StringUtils.analysisParam(StringUtils.analysisUrl(url, path_param), url_param);
        }
        return url;
    }

    @Override
    public void setXcHttp(XcHttp xcHttp) {
        this.xcHttp = xcHttp;
    }
}
