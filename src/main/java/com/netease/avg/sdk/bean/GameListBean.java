/*
 * BaseBean state plus a list of GameBean entries, null until assigned.
 */
package com.netease.avg.sdk.bean;

import java.util.List;

public class GameListBean extends BaseBean {
    private List<GameBean> data;

    public List<GameBean> getData() {
        return data;
    }
}
