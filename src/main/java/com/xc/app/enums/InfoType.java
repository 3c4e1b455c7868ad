/*
 * Tells client information ("0") apart from backstage information ("1"), read through getType.
 */
package com.xc.app.enums;

/**
 * 信息类型
 */
public enum InfoType {
    CLIENT_INFO("0"), //客户端信息
    BACKSTAGE_INFO("1");//后台信息

    private String type;

    private InfoType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
