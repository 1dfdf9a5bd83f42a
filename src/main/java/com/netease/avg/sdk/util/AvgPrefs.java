/*
 * Static wrapper around one private SharedPreferences file named "avg_info". It holds engine
 * choice, login and account data, crash time, game history and webview settings. init must run
 * first with a non-null Context. Until then most getters return their hard-coded defaults and most
 * setters do nothing. getRoleId, getHostId and getAId have no null check and so need init
 * beforehand; setToken and setA13Token catch any exception, so before init they drop the value.
 * Login state needs two keys: a non-empty a13_token and has_login set to true.
 */
package com.netease.avg.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.netease.avg.sdk.NTAvg;

public class AvgPrefs {
    /**
     * Shared by every method and null until init gets a non-null Context; a null Context leaves
     * any earlier instance in place.
     */
    private static SharedPreferences prefs;

    /**
     * Returns 0 both when the key was never written and when prefs is still null.
     */
    public static int getEngineNormalStart() {
        if(prefs != null) {
            return prefs.getInt("engine_normal_start", 0);
        }
        return 0;
    }

    public static void setEngineNormalStart(int type) {
        if(prefs != null) {
            prefs.edit().putInt("engine_normal_start", type).apply();
        }
    }

    /**
     * Defaults to 2 whether the key is missing or prefs is null, the same default that
     * getLastPlayEngineType uses.
     */
    public static int getHadNativeEngineType() {
        if(prefs != null) {
            return prefs.getInt("had_native_engine_type", 2);
        }
        return 2;
    }

    public static void setHadNativeEngineType(int type) {
        if(prefs != null) {
            prefs.edit().putInt("had_native_engine_type", type).apply();
        }
    }

    public static int getLastPlayEngineType() {
        if(prefs != null) {
            return prefs.getInt("last_play_engine_type", 2);
        }
        return 2;
    }

    public static void setLastPlayEngineType(int type) {
        if(prefs != null) {
            prefs.edit().putInt("last_play_engine_type", type).apply();
        }
    }

    public static boolean isHadCopyH5Storage() {
        if(prefs != null) {
            return prefs.getBoolean("had_copy_h5_storage", false);
        }
        return false;
    }

    /**
     * commit writes synchronously, so the flag is on disk before this returns, unlike the
     * apply-based setters.
     */
    public static void setHadCopyH5Storage(boolean hadCopy) {
        if(prefs != null) {
            prefs.edit().putBoolean("had_copy_h5_storage", hadCopy).commit();
        }
    }

    public static void setChannelUId(String uid) {
        if(prefs != null) {
            prefs.edit().putString("channel_u_id", uid).commit();
        }
    }
    /**
     * A non-empty session is passed through NTAvg.encode, with its own length, before it is
     * stored. A null or empty session is stored unchanged.
     */
    public static void setChannelSessionId(String session) {
        if(prefs != null) {
            if(!TextUtils.isEmpty(session)) {
                session = NTAvg.encode(session, session.length());
            }
            prefs.edit().putString("channel_session_id", session).commit();
        }
    }
    /**
     * The try/catch swallows any exception from the editor, so this write is best-effort and its
     * caller never sees a failure.
     */
    public static void setAppIsPlaying(boolean isPlaying) {
        try {
            if(prefs != null) {
                prefs.edit().putBoolean("app_is_playing", isPlaying).apply();
            }
        } catch (Exception e) {

        }
    }
    public static boolean isAppIsPlaying() {
        if(prefs != null) {
            return prefs.getBoolean("app_is_playing", false);
        }
        return false;
    }

    public static void setWebviewCore(String core) {
        try {
            if(prefs != null) {
                prefs.edit().putString("webview_core", core).apply();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Falls back to the literal "X5 Core" when nothing was stored or prefs is null.
     */
    public static String getWebviewCore() {
        if(prefs != null) {
            return prefs.getString("webview_core", "X5 Core");
        }
        return "X5 Core";
    }


    public static void setAppUserId(String accountId) {
        try {
            if(prefs != null) {
                prefs.edit().putString("app_user_id", accountId).commit();
            }
        } catch (Exception e) {

        }
    }
    public static String getAppUserId() {
        if(prefs != null) {
            return prefs.getString("app_user_id", "");
        }
        return "";
    }

    /**
     * Reads app_user_name, which no setter in this class writes, so it returns "" unless other
     * code fills that key.
     */
    public static String getAppUserName() {
        if(prefs != null) {
            return prefs.getString("app_user_name", "");
        }
        return "";
    }

    public static void setAppUserId1(int accountId) {
        try {
            if(prefs != null) {
                prefs.edit().putInt("app_user_id_1", accountId).apply();
            }
        } catch (Exception e) {

        }
    }
    public static int getAppUserId1() {
        if(prefs != null) {
            return prefs.getInt("app_user_id_1", 0);
        }
        return 0;
    }

    /**
     * Uses app_user_id_1, not app_user_id, and only when isLoggedIn holds. A stored id 12345 with
     * both login keys set gives "12345". An empty a13_token gives "guest" even if an id is stored.
     */
    public static String getUserIdOrGuest() {
        if(isLoggedIn()) {
            return String.valueOf(getAppUserId1());
        } else {
            return "guest";
        }
    }

    public static void setLastGameId(int id) {
        try {
            if(prefs != null) {
                prefs.edit().putInt("last_game_id", id).apply();
            }
        } catch (Exception e) {

        }
    }
    public static int getLastGameId() {
        if(prefs != null) {
            return prefs.getInt("last_game_id", 0);
        }
        return 0;
    }

    public static void setLastAppMemo(int id) {
        if(prefs != null) {
            prefs.edit().putInt("last_app_memo", id).apply();
        }
    }
    public static int getLastAppMemo() {
        if(prefs != null) {
            return prefs.getInt("last_app_memo", 0);
        }
        return 0;
    }

    /**
     * Stored with commit, so the timestamp is saved synchronously before the method returns.
     */
    public static void setLastCrashTime(long time) {
        if(prefs != null) {
            prefs.edit().putLong("last_crash_time", time).commit();
        }
    }
    public static long getLastCrashTime() {
        if(prefs != null) {
            return prefs.getLong("last_crash_time", 0);
        }
        return 0;
    }

    public static void setNetRelease(boolean netRelease) {
        if(prefs != null) {
            prefs.edit().putBoolean("net_release", netRelease).commit();
        }
    }

    public static String getChannelUIdStored() {
        if(prefs != null) {
            return prefs.getString("channel_u_id", "");
        }
        return "";
    }

    /**
     * A missing key gives "0", but clearGas3Id stores "", so after clearing this returns "" rather
     * than "0".
     */
    public static String getGas3Id() {
        if(prefs != null) {
            return prefs.getString("gas3_id", "0");
        }
        return "0";
    }

    public static void clearGas3Id() {
        if(prefs != null) {
            prefs.edit().putString("gas3_id", "").apply();
        }
    }

    /**
     * JSON array of four ranking tabs, each with rankName, rankType, requestType and requestUrl.
     * The second has requestType -1 and an empty requestUrl, and it carries a subRankObj list of
     * two entries whose subRankType values are strings.
     */
    private static String rankListJson = "[{\"rankName\":\"活跃榜\",\"rankType\":3,\"requestType\":3,\"requestUrl\":\"game/ranking\"},{\"rankName\":\"角色榜\",\"rankType\":5,\"requestType\":-1,\"requestUrl\":\"\",\"subRankObj\":[{\"subRankName\":\"本周\",\"subRankType\":\"5\",\"subRankRequestType\":0,\"subRankRequestUrl\":\"game-role/ranking\"},{\"subRankName\":\"本月\",\"subRankType\":\"6\",\"subRankRequestType\":1,\"subRankRequestUrl\":\"game-role/ranking\"}]},{\"rankName\":\"付费榜\",\"rankType\":1,\"requestType\":1,\"requestUrl\":\"game/ranking\"},{\"rankName\":\"潜力榜\",\"rankType\":2,\"requestType\":2,\"requestUrl\":\"game/ranking\"}]";

    private static String tipText = "每邀请1位好友最高可获得40积分！";

    public static void setNetType(int type) {
        if(prefs != null) {
            prefs.edit().putInt("net_type", type).apply();
        }
    }

    public static void setHasLogin(boolean hasLogin) {
        if(prefs != null) {
            prefs.edit().putBoolean("has_login", hasLogin).apply();
        }
    }

    /**
     * All three checks must pass. has_login left true while a13_token has been emptied still
     * counts as logged out.
     */
    public static boolean isLoggedIn() {
        return prefs != null && !TextUtils.isEmpty(getA13Token()) && prefs.getBoolean("has_login", false);
    }

    public static void setRoleId(String id) {
        if(prefs != null) {
            prefs.edit().putString("role_id", id).commit();
        }
    }

    /**
     * No null check, so calling this before init throws.
     */
    public static String getRoleId() {
        return prefs.getString("role_id", "0");
    }

    public static int getHostId() {
        return prefs.getInt("host_id", 0);
    }

    public static String getAId() {
        return prefs.getString("a_id", "0");
    }

    public static void setUniId(String uId) {
        if(prefs != null) {
            prefs.edit().putString("uni_id", uId).commit();
        }
    }

    public static void setAId(String aId) {
        if(prefs != null) {
            prefs.edit().putString("a_id", aId).commit();
        }
    }

    public static void setHostId(int hostId) {
        if(prefs != null) {
            prefs.edit().putInt("host_id", hostId).commit();
        }
    }

    /**
     * Can be called again to swap in a fresh instance; a null Context is ignored.
     */
    public static void init(Context context) {
        if (context != null) {
            prefs = context.getSharedPreferences("avg_info", Context.MODE_PRIVATE);
        }
    }

    /**
     * No null check here, but the catch absorbs the failure, so before init the token is silently
     * lost.
     */
    public static void setToken(String token) {
        try {
            prefs.edit().putString("token", token).apply();
        } catch (Exception e) {

        }
    }

    public static void setA13Token(String a13Token) {
        try {
            prefs.edit().putString("a13_token", a13Token).apply();
        } catch (Exception e) {

        }
    }

    public static String getToken() {
        if (prefs != null) {
            return prefs.getString("token", "");
        } else {
            return "";
        }
    }

    /**
     * Returns "" whenever a13_token is empty, whatever the stored token. Otherwise it keeps the
     * text before the first ';' and then the text after the first '='. For example
     * "sid=abc;path=/" becomes "sid=abc" and then "abc". With no '=', indexOf gives -1 and
     * substring(0) keeps the whole segment, so "abc;x" gives "abc". A token of just ";" splits to
     * an empty array, and the caught exception returns ";" unchanged.
     */
    public static String getTokenValue() {
        String tokenValue = "";
        if(TextUtils.isEmpty(getA13Token())) {
            return tokenValue;
        }
        tokenValue = getToken();
        try {
            if(!TextUtils.isEmpty(tokenValue)) {
                String[] infos = tokenValue.split(";");
                tokenValue = infos[0];
                int index = tokenValue.indexOf("=");
                tokenValue = tokenValue.substring(index + 1);
            }
        } catch (Exception e) {

        }
        return tokenValue;
    }

    public static void setEngineVersion(String version) {
        if (prefs != null) {
            prefs.edit().putString("engine_version", version).apply();
        }
    }

    /**
     * The default differs by case: "0" when the key is missing, "" when prefs is null.
     */
    public static String getEngineVersion() {
        if (prefs != null) {
            return prefs.getString("engine_version", "0");
        } else {
            return "";
        }
    }

    /**
     * isLoggedIn and getTokenValue both treat an empty result here as logged out.
     */
    public static String getA13Token() {
        if (prefs != null) {
            return prefs.getString("a13_token", "");
        } else {
            return "";
        }
    }

}
