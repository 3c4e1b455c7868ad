/*
 * Holds one print setup record, linked to a shop by shopId, with creation and update timestamps;
 * Lombok @Data generates its accessors.
 */
package com.xc.app.api.dto;

import java.util.Date;

import lombok.Data;

@Data
public class PrintSetupDto {
    private String id;
    private String name;
    private String printMode;
    private String printTemplate;
    private String printAddress;
    private String printPort;
    private String shopId;
    private Date updateTime;
    private Date createTime;
}
