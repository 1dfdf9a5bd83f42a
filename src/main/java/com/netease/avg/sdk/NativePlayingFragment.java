/*
 * Starts the native game engine for the current game. onGameReady builds an init bean from NTAvg's
 * static settings, serializes it with Gson for initCocosEngine and creates the local and save
 * directories. It then passes the search path, user session and game id, and only then creates the
 * AVGGameView and adds it to gameContainer. onConfigurationChanged only ever clears the inherited
 * landscape flag.
 */
package com.netease.avg.sdk;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.netease.avg.sdk.bean.InitEngineBean;
import com.netease.avg.sdk.download.cache.DownloadPaths;
import com.netease.avg.sdk.util.AppUtils;
import com.netease.avg.sdk.util.AvgPrefs;
import com.netease.avg.sdk.util.StorageUtils;

import java.io.File;

import org.cocos2dx.lib.AVGGameView;
import org.cocos2dx.lib.AVGHelper;

public class NativePlayingFragment extends BasePlayingFragment {

    /**
     * The framework re-creates fragments through this empty constructor, so after re-creation this
     * class does not set the intent field.
     */
    @SuppressLint("ValidFragment")
    public NativePlayingFragment() {
    }

    @SuppressLint("ValidFragment")
    public NativePlayingFragment(Intent intent) {
        this.intent = intent;
    }

    @Override
    protected void onGameReady() {
        super.onGameReady();
        InitEngineBean bean = new InitEngineBean();
        bean.setAppChannel(NTAvg.mAppChannel);
        bean.setServerType(AppUtils.toServerType(NTAvg.sServerType));
        bean.setAppVersion(NTAvg.mVersionCode);
        bean.setDeviceId(NTAvg.sDeviceId);
        bean.setUniqueCheckId(NTAvg.sUniqueCheckId);
        bean.setPlayOnline(NTAvg.sPlayOnline);
        bean.setChannelReview(NTAvg.sChannelReview);
        // Only app type 2 sends the indie game id and package name.
        if(NTAvg.sAppType == 2) {
            bean.setIndieGameId(NTAvg.sGameId);
            bean.setPackageName(NTAvg.sPackageName);
        }

        String jsonString = new Gson().toJson(bean);
        Log.e("avg", jsonString);
        AVGHelper.initCocosEngine(jsonString);

        String localDir = getActivity().getExternalFilesDir(null).getPath() + File.separator + "local";
        String saveDir = getActivity().getExternalFilesDir(null).getPath() + File.separator + "save";
        File localFile = new File(localDir);
        if (!localFile.exists()) {
            localFile.mkdirs();
        }
        File saveFile = new File(saveDir);
        if (!saveFile.exists()) {
            saveFile.mkdirs();
        }

        // Five directories joined by ";" in this order: the engine directory, finished downloads,
        // the special directory, local data and save data.
        String enginePath = new StringBuilder(StorageUtils.rootDir)
                .append("AvgNetease").append(File.separator).append("engine").append(File.separator).append("avg_engine").append(";")
                .append(DownloadPaths.getDoneDir()).append(";").append(StorageUtils.getSpecialDir())
                .append(";").append(localDir).append(";").append(saveDir).toString();

        AVGHelper.setupCocosEnginePath(enginePath);
        Log.e("avg", enginePath);

        if (AvgPrefs.isLoggedIn()) {
            String sessionId = AvgPrefs.getToken();
            if (!TextUtils.isEmpty(sessionId)) {
                // Keeps the value of the first ";" entry, e.g. "sid=v1;path=/" gives "v1"; without
                // "=", indexOf is -1, so the whole entry is kept.
                String[] sessionIds = sessionId.split(";");
                sessionId = sessionIds[0];
                sessionId = sessionId.substring(sessionId.indexOf("=") + 1);
            }
            AVGHelper.setUserInfo(sessionId, AvgPrefs.getAppUserId1());
        }
        AvgSdkUtils.mGameId = gameId;
        AVGHelper.setGameId(gameId);
        AvgPrefs.setLastGameId(gameId);

        // The view is created only after every engine setting above has been passed.
        gameView = new AVGGameView(getActivity());
        gameContainer.addView(gameView);

        Log.e("log_time", "set GameId    " + System.currentTimeMillis());
        Log.e("avg", "gameId" + gameId);
    }

	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // landscape is cleared on any change while it is set, and also on any change within 3000
        // ms of startTime in either direction, e.g. 1200 ms after it; Math.abs covers a clock set
        // back.
        if (!landscape && Math.abs(System.currentTimeMillis() - startTime) >= 3000) {
        } else {
            landscape = false;
        }
    }

}
