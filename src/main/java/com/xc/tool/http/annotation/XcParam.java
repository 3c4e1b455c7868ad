/*
 * Method-parameter annotation kept at runtime for reflection, carrying one string value.
 */
package com.xc.tool.http.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * @Description 单个参数
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface XcParam {

    /**
     * No default, so every use must name a value.
     */
    String value();
}
