package com.netease.avg.sdk.callback;

import com.netease.avg.sdk.db.entity.ArchiveDataBean;
import com.netease.avg.sdk.db.entity.GameConfigBean;

import java.util.List;

/**
 * Set by a host that keeps game data itself; while set, saves and game configs go to the host
 * instead of the local database.
 */
public interface OnDataOperateListener {
    GameConfigBean getGameConfig(int gameId);

    void updateGameConfig(GameConfigBean bean);

    void deleteGameConfig(GameConfigBean bean);

    String saveGame(int gameId, String saveId, String img, String info, String name, int isAuto, int isZip,
                    long saveTime, long timeStamp, int progress);

    String getGameSaveList(int gameId);

    String getGameSave(String saveId);

    List<ArchiveDataBean> a();

    void a(String requestId, String userId, List<ArchiveDataBean> list, ArchiveCallback callback);

    void onFileDownloaded(String fileName, String id);
}
