/*
 * Incoming socket message: a status code, a message and a list of JSON rows.
 */
package com.xc.app.api.socket;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import lombok.Data;

@Data
public class SocketRes{

    private String code;
    private String message;
    private List<JSONObject> data;

}
