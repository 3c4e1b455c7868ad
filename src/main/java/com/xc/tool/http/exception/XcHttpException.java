/*
 * Unchecked exception holding an optional status code, message and body text, with
 * Lombok-generated accessors, toString, equals and hashCode.
 */
package com.xc.tool.http.exception;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * @Description 自定义http请求异常
 */
@EqualsAndHashCode(callSuper = true)
@Data
public class XcHttpException extends RuntimeException {

    private Integer code;
    /**
     * Lombok's getter overrides Throwable's getMessage, so it returns this field, which stays null
     * after the no-arg constructor.
     */
    private String message;
    private String bodyMessage;

    public XcHttpException() {
    }

    public XcHttpException(String message, Throwable cause) {
        super(message, cause);
        this.message = message;
    }

    public XcHttpException(Integer code, String message, String bodyMessage) {
        super(message);
        this.code = code;
        this.message = message;
        this.bodyMessage = bodyMessage;
    }
}
