/*
 * Method annotation kept at runtime with an optional path string.
 */
package com.xc.tool.http.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * @Description POST请求
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface XcPost {

    /**
     * Defaults to empty; unlike XcGet, XcPut and XcDelete, it has no resultType element.
     */
    String value() default "";
}
