/*
 * Base for responses carrying a state of code and message; AppVersionBean, GameListBean,
 * OneGameBean and OrderStatusBean extend it. state is null until assigned.
 */
package com.netease.avg.sdk.bean;

public class BaseBean {
    private StateBean state;

    public StateBean getState() {
        return state;
    }

    public static class StateBean {
        private int code;
        private String message;

        public int getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }
    }
}
