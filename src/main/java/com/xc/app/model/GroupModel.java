package com.xc.app.model;

import java.util.List;

import lombok.Data;

/**
 * 部门模型
 */
@Data
public class GroupModel{
	// 组id
	private String groupId;
	// 组编码
	private String code;
	// 接口code列表
	private List<String> authorityCodes;
	// 用户id列表
	private List<String> userIds;

}
