/*
 * Write-only result envelope: setters fill a request id, a state, a path, a URL type and a
 * response typed Object, so any value fits there.
 */
package com.netease.avg.sdk.bean;

public class AvgHttpCallBackBean {
    private String requestId;
    private StateBean state;
    private String path;
    private int urlType;
    private Object response;

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public void setState(StateBean state) {
        this.state = state;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setUrlType(int urlType) {
        this.urlType = urlType;
    }

    public void setResponse(Object response) {
        this.response = response;
    }

    /**
     * Separate from BaseBean.StateBean; this one has setters and only code has a getter.
     */
    public static class StateBean {
        private int code;
        private String message;

        public int getCode() {
            return code;
        }

        public void setCode(int code) {
            this.code = code;
        }

        public void setMessage(String message) {
            this.message = message;
        }
    }
}
