/*
 * Receives a list of GameBean objects, delivered in one call.
 */
package com.netease.avg.sdk.callback;

import com.netease.avg.sdk.bean.GameBean;

import java.util.List;

public interface GameListCallback {
    void onGameList(List<GameBean> list);
}
