/*
 * Holds one app record: identity, owner, URLs, token lifetimes, open and audit state and
 * timestamps. Lombok @Data generates accessors, equals, hashCode and toString.
 */
package com.xc.app.api.dto;

import java.util.Date;

import lombok.Data;

@Data
public class AppDto {
    private String id;
    private String appName;
    private String appId;
    private String userId;
    private String groupId;
    private String domain;
    private String homeUrl;
    private String refreshUrl;
    private String logoUrl;
    /**
     * Flags such as isCoexist, isOpen, status and auditStatus are plain strings, so their values
     * are not checked here.
     */
    private String isCoexist;
    private Long tokenValidTime;
    private Long refreshTokenValidTime;
    private String isOpen;
    private String status;
    private String auditStatus;
    private String reason;
    private Date applyTime;
    private Date createTime;
    private Date updateTime;
    private String nickName;
}
