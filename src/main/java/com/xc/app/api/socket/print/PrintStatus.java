/*
 * Maps the two print outcomes to the lowercase strings success and fail, read through getStatus.
 */
package com.xc.app.api.socket.print;

/**
 * 打印状态
 */
public enum PrintStatus {
    SUCCESS("success"), // 成功
    FAIL("fail");// 失败

    private String status;

    private PrintStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
