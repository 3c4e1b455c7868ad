/*
 * Names the three socket connection states as the lowercase strings success, connecting and close,
 * read through getStatus.
 */
package com.xc.app.enums;

/**
 * socket连接状态
 */
public enum SocketStatus {
    SUCCESS("success"),// 成功
    CONNECTING("connecting"),// 正在连接中
    CLOSE("close");// 关闭

    private String status;

    private SocketStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
