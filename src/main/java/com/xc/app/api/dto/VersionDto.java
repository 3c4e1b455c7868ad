/*
 * Holds one app version record: version string, package URL, document and update text,
 * force-upgrade and status values kept as strings, and timestamps.
 */
package com.xc.app.api.dto;

import java.util.Date;

import lombok.Data;

/**
 * Lombok generates getters, setters, equals, hashCode and toString over all eleven fields.
 */
@Data
public class VersionDto {
    private String id;
    private String type;
    private String appVersion;
    private String packageUrl;
    private String docContent;
    private String updateContent;
    private String forceUpgrade;
    private String appId;
    private String status;
    private Date createTime;
    private Date updateTime;

}
