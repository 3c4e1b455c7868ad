package com.xc.tool.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Applies to types only; RUNTIME retention keeps it readable through reflection. configFile
 * defaults to application.properties.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Config {
    // 配置所在的路径
    String value() default "";

    // 配置的文件名
    String configFile() default "application.properties";
}
