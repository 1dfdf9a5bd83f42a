/*
 * Carries the ServiceAavailableBean data block with isStop, title and content; nothing here checks
 * it for null.
 */
package com.netease.avg.sdk.event;

import com.netease.avg.sdk.bean.ServiceAavailableBean;

public class GameStopEvent {
    public ServiceAavailableBean.DataBean data;

    public GameStopEvent(ServiceAavailableBean.DataBean data) {
        this.data = data;
    }
}
