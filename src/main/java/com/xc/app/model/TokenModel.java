package com.xc.app.model;

import java.util.Date;
import java.util.List;

import lombok.Data;

/**
 * token和用户信息模型
 */
@Data
public class TokenModel {
	// ====================基础信息=====================
	// 应用id
	private String appId;
	// token
	private String accessToken;
	// 刷新token
	private String refreshToken;
	// token过期时间(ms)
	private Long validTime;
	/**
	 * 更新时间
	 */
	private Date updateTime;

	// ===================用户信息========================
	// 用户账号
	private String account;
	// 用户id
	private String userId;
	// 权限列表
	private List<String> authorityCodes;
	// 部门列表
	private List<GroupModel> groups;
	// 额外透传数据
	private Object data;

}
