/*
 * Read-only log entry: an int id, a name and a param typed Object, whose runtime type must be
 * checked before a cast.
 */
package com.netease.avg.sdk.bean;

public class PlayGameLogBean {
    private int id;
    private String name;
    private Object param;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Object getParam() {
        return param;
    }
}
