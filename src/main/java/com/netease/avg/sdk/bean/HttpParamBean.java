/*
 * Read-only request description: url, method, a long timeout, params, headers and param type.
 * Params and headers are single strings, so splitting them is left to the reader.
 */
package com.netease.avg.sdk.bean;

public class HttpParamBean {
    private String url;
    private String method;
    private long timeout;
    private String params;
    private String headers;
    private String paramtype;

    public String getUrl() {
        return url;
    }

    public String getMethod() {
        return method;
    }

    public long getTimeout() {
        return timeout;
    }

    public String getParams() {
        return params;
    }

    public String getHeaders() {
        return headers;
    }

    public String getParamtype() {
        return paramtype;
    }
}
