/*
 * Unchecked exception holding a string code and message; the two-argument constructor sets both
 * and also hands the message to RuntimeException.
 */
package com.xc.app.api.exception;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 操作异常类
 */
@EqualsAndHashCode(callSuper = true)
@Data
public class OperateException extends RuntimeException {

    private String code;
    private String message;

    public OperateException(){}

    public OperateException(String code, String message) {
        super(message);
        this.code = code;
        this.message = message;
    }
}
