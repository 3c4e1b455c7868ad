package com.xc.app.api.dto;

import java.math.BigInteger;

import lombok.Data;

/**
 * Counts stay null until set, not zero, so callers must handle missing values.
 */
@Data
public class UserNewsDto {
    // 评论 消息
    private BigInteger commentMessageCount;
    // 审核通知 消息
    private BigInteger auditMessageCount;
    // 点赞 消息
    private BigInteger fabulousMessageCount;
    // 聊天列表 消息数
    private BigInteger chatNewsCount;
    // 添加好友 消息数
    private BigInteger friendApplyCount;
}
