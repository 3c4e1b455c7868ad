/*
 * Maps socket message identifiers to the lowercase strings success, message and fail, read through
 * getCode.
 */
package com.xc.app.enums;

/**
 * socket消息标识符
 */
public enum SocketCode {
    SUCCESS("success"),// 成功
    MESSAGE("message"),
    FAIL("fail");// 失败

    private String code;

    private SocketCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
