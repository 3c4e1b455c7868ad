/*
 * Mutable holder for a URL, string headers and a body map.
 */
package com.xc.tool.http.model;

import java.util.Map;

import lombok.Data;

/**
 * @Description request
 */
@Data
public class XcHttpRequest {

    private String url;
    private Map<String, String> headers;
    private Map<String, Object> body;
}
