/*
 * Event methods start a JsonObject with newLog (type, time and network kind), add their own
 * fields, and post it to LOG_URL, ignoring the reply. The three report methods share one pattern:
 * readRecords lists the files in a StorageUtils dir and collects their lines, parse turns each
 * line into a record and skips bad ones, and upload posts the bean. upload then deletes the files
 * only when the server accepts the report. gameShow, openLog, heartHeat and logShare pass
 * mContext, which stays null until init runs; both gamePlay methods use the Activity they are
 * given.
 */
package com.netease.avg.sdk.manager;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.netease.avg.sdk.bean.BaseBean;
import com.netease.avg.sdk.bean.ReportCrashBean;
import com.netease.avg.sdk.bean.ReportFrameBean;
import com.netease.avg.sdk.bean.ReportLoadingBean;
import com.netease.avg.sdk.http.HttpCallback;
import com.netease.avg.sdk.http.HttpClient;
import com.netease.avg.sdk.util.NetWorkUtils;
import com.netease.avg.sdk.util.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Sends the play, show, heartbeat, share and open logs, and uploads the loading, frame and crash
 * logs StorageUtils wrote (one JSON record a line, one file per write), deleting the files sent.
 */
public class A13SdkLogManager {
    private static final String TAG = "A13SdkLogManager";
    private static final String LOG_URL = "http://portal.example/avg-portal-api/report/log";
    private static final String LOADING_URL = "http://portal.example/avg-portal-api/report/loading";
    private static final String FRAME_URL = "http://portal.example/avg-portal-api/report/frame";
    private static final String CRASH_URL = "http://portal.example/avg-portal-api/report/crash";
    private static A13SdkLogManager sInstance;
    private Context mContext;
    private Gson mGson = new Gson();

    public static void init(Context context) {
        if (context != null) {
            // Keeps the application context so no Activity is held, falling back to the given
            // context when getApplicationContext returns null.
            getInstance().mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
    }

    public static synchronized A13SdkLogManager getInstance() {
        if (sInstance == null) {
            sInstance = new A13SdkLogManager();
        }
        return sInstance;
    }

    public void gamePlay(Activity activity, int gameId, String id, String name) {
        // The Activity is used only to look up the network kind.
        JsonObject log = newLog("game_play", activity);
        log.addProperty("gameId", gameId);
        log.addProperty("id", id);
        log.addProperty("name", name);
        sendLog(log);
    }

    public void gamePlay(Activity activity, int gameId, String id, String name, String msg) {
        // Same record as the other gamePlay, with an extra msg field.
        JsonObject log = newLog("game_play", activity);
        log.addProperty("gameId", gameId);
        log.addProperty("id", id);
        log.addProperty("name", name);
        log.addProperty("msg", msg);
        sendLog(log);
    }

    /**
     * The games a page showed.
     */
    public void gameShow(String page, List<Integer> gameIds) {
        JsonObject log = newLog("game_show", mContext);
        log.addProperty("page", page);
        // toJsonTree writes the list as a JSON array, so ids [3, 7] become "gameIds":[3,7].
        log.add("gameIds", mGson.toJsonTree(gameIds));
        sendLog(log);
    }

    /**
     * A problem while opening a game: its code and message.
     */
    public void openLog(int type, int code, String msg) {
        JsonObject log = newLog("open", mContext);
        log.addProperty("openType", type);
        log.addProperty("code", code);
        log.addProperty("msg", msg);
        sendLog(log);
    }

    /**
     * Time (ms) spent on a page of a game.
     */
    public void heartHeat(int playMode, int gameId, String page, long duration, String refer, String info,
                          int flag) {
        JsonObject log = newLog("heartbeat", mContext);
        log.addProperty("playMode", playMode);
        log.addProperty("gameId", gameId);
        log.addProperty("page", page);
        log.addProperty("duration", duration);
        log.addProperty("refer", refer);
        log.addProperty("info", info);
        log.addProperty("flag", flag);
        sendLog(log);
    }

    /**
     * A share: step 0 when it starts, 1 when it is done; login 1 when the user is signed in.
     */
    public void logShare(int type, int gameId, int channel, int step, int login, String traceId) {
        JsonObject log = newLog("share", mContext);
        log.addProperty("shareType", type);
        log.addProperty("gameId", gameId);
        log.addProperty("channel", channel);
        log.addProperty("step", step);
        log.addProperty("login", login);
        log.addProperty("traceId", traceId);
        sendLog(log);
    }

    public void doLoadingReport() {
        List<File> files = new ArrayList<>();
        List<ReportLoadingBean.LoadingInfoBean> infos = new ArrayList<>();
        for (String line : readRecords(StorageUtils.getLoadingDir(), files)) {
            ReportLoadingBean.LoadingInfoBean info = parse(line, ReportLoadingBean.LoadingInfoBean.class);
            if (info != null) {
                infos.add(info);
            }
        }
        // The check is on files, not on parsed records, so a dir whose lines are all unreadable is
        // still posted as an empty list and its files are deleted once the post is accepted. An
        // empty or missing dir sends nothing.
        if (files.isEmpty()) {
            return;
        }
        ReportLoadingBean bean = new ReportLoadingBean();
        bean.setLoadingInfos(infos);
        upload(LOADING_URL, mGson.toJson(bean), files);
    }

    public void doFrameLogReport() {
        List<File> files = new ArrayList<>();
        List<ReportFrameBean.ListBean> list = new ArrayList<>();
        for (String line : readRecords(StorageUtils.getFrameDir(), files)) {
            ReportFrameBean.ListBean frame = parse(line, ReportFrameBean.ListBean.class);
            if (frame != null) {
                list.add(frame);
            }
        }
        // Same rule as for loading reports: files without one readable frame are still sent and
        // cleared.
        if (files.isEmpty()) {
            return;
        }
        ReportFrameBean bean = new ReportFrameBean();
        bean.setList(list);
        upload(FRAME_URL, mGson.toJson(bean), files);
    }

    public void doCrashReport() {
        List<File> files = new ArrayList<>();
        List<ReportCrashBean.CrashInfosBean> crashInfos = new ArrayList<>();
        for (String line : readRecords(StorageUtils.getCrashDir(), files)) {
            ReportCrashBean.CrashInfosBean crash = parse(line, ReportCrashBean.CrashInfosBean.class);
            if (crash != null) {
                crashInfos.add(crash);
            }
        }
        // Same rule again: unreadable crash files are sent as an empty list and cleared on
        // success.
        if (files.isEmpty()) {
            return;
        }
        ReportCrashBean bean = new ReportCrashBean();
        bean.setCrashInfos(crashInfos);
        upload(CRASH_URL, mGson.toJson(bean), files);
    }

    private JsonObject newLog(String type, Context context) {
        JsonObject log = new JsonObject();
        log.addProperty("type", type);
        log.addProperty("time", System.currentTimeMillis());
        // The network kind is the lower-cased enum name, the same format as
        // ClientInfoManager.getNetWork.
        log.addProperty("network", NetWorkUtils.getNetWorkType(context).name().toLowerCase(Locale.US));
        return log;
    }

    private void sendLog(JsonObject log) {
        // The reply is ignored; a failed post is only logged by HttpCallback's default onFailure,
        // and the log is not retried.
        HttpClient.getInstance().post(LOG_URL, log.toString(), new HttpCallback<BaseBean>() {
            @Override
            public void onResponse(BaseBean result) {
            }
        });
    }

    /**
     * The non-empty lines of the dir's files; the files read are added to files.
     */
    private List<String> readRecords(String dir, List<File> files) {
        List<String> lines = new ArrayList<>();
        // listFiles returns null when the dir does not exist or cannot be read; this yields no
        // lines and no files, so the caller sends nothing.
        File[] list = new File(dir).listFiles();
        if (list == null) {
            return lines;
        }
        for (File file : list) {
            // Subdirectories are not added to files, so upload never deletes them.
            if (!file.isFile()) {
                continue;
            }
            // The file is recorded before it is read, so an empty file is deleted along with the
            // others after an accepted upload.
            files.add(file);
            String text = StorageUtils.readText(file);
            if (TextUtils.isEmpty(text)) {
                continue;
            }
            // Splits on \n or \r\n; for "a\r\n\r\n b " the blank line is dropped and the lines
            // kept are "a" and "b".
            for (String line : text.split("\r?\n")) {
                if (!TextUtils.isEmpty(line.trim())) {
                    lines.add(line.trim());
                }
            }
        }
        return lines;
    }

    /**
     * One record, or null when the line is not JSON of that type.
     */
    private <T> T parse(String line, Class<T> type) {
        try {
            // A line that is not valid JSON for the type throws and is skipped; the line "null"
            // parses to null and is dropped by the caller as well.
            return mGson.fromJson(line, type);
        } catch (Exception e) {
            Log.e(TAG, "bad record skipped: " + line);
            return null;
        }
    }

    /**
     * Posts the report; once the server has taken it (state code 200000) the files it was read
     * from are deleted.
     */
    private void upload(String url, String body, final List<File> files) {
        HttpClient.getInstance().post(url, body, new HttpCallback<BaseBean>() {
            @Override
            public void onResponse(BaseBean result) {
                // A body that did not parse, or has no state, counts as a refusal. The files stay
                // and are sent again on the next report call.
                if (result == null || result.getState() == null || result.getState().getCode() != 200000) {
                    Log.e(TAG, "report upload refused, files kept");
                    return;
                }
                for (File file : files) {
                    // The result of delete is not checked, so a file that fails to delete is
                    // uploaded again next time.
                    file.delete();
                }
            }

            @Override
            public void onFailure(String errorMessage) {
                Log.e(TAG, "report upload failed, files kept: " + errorMessage);
            }
        });
    }
}
