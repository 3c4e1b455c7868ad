/*
 * Lists failure cases, each pairing a short code with a user-facing Chinese message, and turns any
 * of them into an OperateException built from both.
 */
package com.xc.app.enums;

import com.xc.app.api.exception.OperateException;

/**
 * 失败枚举
 *
 */
public enum FailCode {
    FEIGN_REQUEST_ERROR("feignRequestError", "feign请求错误！"),
    SERVER_EXCEPTION("serverException", "服务器异常,请联系管理员！"),
    REDIRECT_FAIL("redirectFail", "重定向失败,请联系管理员！"),
    NOT_INTERFACE_HAVE_VISIT_AUTHORITY("notInterfaceHaveVisitAuthority", "你没有接口访问权限！"),
    TOKEN_EXPIRE("tokenExpire", "你的登录已失效,请重新登录!"),
    USER_ID_ERROR("userIdError", "用户id错误！"),
    TOKEN_CANNOT_BE_EMPTY("tokenCannotBeEmpty", "token不能为空！"),
    NOT_APP_HAVE_VISIT_AUTHORITY("notAppHaveVisitAuthority", "你没有应用访问权限！"),

    CREATE_FOLDER_FAIL("createFolderFail","创建文件夹失败!");


    FailCode() {
    }

    /**
     * Every constant above passes both values here, so getCode and getMessage are never null for
     * them.
     */
    FailCode(String code, String message) {
        this.code = code;
        this.message = message;
    }

    private String code;
    private String message;

    public String getCode() {
        return this.code;
    }

    public String getMessage() {
        return this.message;
    }

    /**
     * Creates a new exception on each call instead of sharing one instance.
     */
    public OperateException getOperateException() {
        return new OperateException(this.code, this.getMessage());
    }
}
