/*
 * Generic response holder that pairs URL, headers, stream and body text with a typed item or list.
 */
package com.xc.tool.http.model;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * @Description response
 */
@Data
public class XcHttpResponse<T> {
    private String url;
    private Map<String, String> headers;
    private InputStream inputStream;
    private String body;
    private List<T> list;
    private T data;

    /**
     * Sole constructor, so creating one requires the URL.
     */
    public XcHttpResponse(String url) {
        this.url = url;
    }
}
