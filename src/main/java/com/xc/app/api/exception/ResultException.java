/*
 * Plain code and message pair with Lombok accessors; it extends no exception type, so it cannot be
 * thrown.
 */
package com.xc.app.api.exception;

import lombok.Data;

@Data
public class ResultException {

    /**
     * 响应码
     */
    private String code;
    /**
     * 响应信息
     */
    private String message;

    public ResultException() {
    }

    public ResultException(String code, String message) {
        this.code = code;
        this.message = message;
    }
}
