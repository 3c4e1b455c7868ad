/*
 * Maps validity to string codes: valid is "0" and invalid is "1", read through getStatus.
 */
package com.xc.app.enums;

/**
 * 数据是否有效
 */
public enum EffectStatus {
    VALID("0"), // 有效
    INVALID("1");// 无效

    private String status;

    private EffectStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
