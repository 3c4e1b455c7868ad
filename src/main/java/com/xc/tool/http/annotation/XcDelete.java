package com.xc.tool.http.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * @Description DELETE请求
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface XcDelete {

    /**
     * 请求路径
     * @return
     */
    String value() default "";

    /**
     * 返回值类型
     * @return
     */
    Class<?> resultType() default Class.class;
}
