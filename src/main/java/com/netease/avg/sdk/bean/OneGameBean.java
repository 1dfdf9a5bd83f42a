/*
 * BaseBean state plus one GameBean as data, null until assigned.
 */
package com.netease.avg.sdk.bean;

public class OneGameBean extends BaseBean {
    private GameBean data;

    public GameBean getData() {
        return data;
    }
}
