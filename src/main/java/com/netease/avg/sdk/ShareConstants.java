package com.netease.avg.sdk;

public class ShareConstants {
    /**
     * Gates the engine bridge (cpp2SDKWithCmdHandler and callBackToNative).
     */
    public static boolean IS_ENABLED = true;
    /**
     * True while a game screen is playing.
     */
    public static boolean sInGame;

    // Share channels
    public static final int SHARE_WECHAT = 1;
    public static final int SHARE_WECHAT_MOMENTS = 2;
    public static final int SHARE_QQ = 3;
    public static final int SHARE_QZONE = 4;
    public static final int SHARE_WEIBO = 5;

    // Query suffixes of the shared game links, one per channel
    public static final String LINK_SUFFIX_WECHAT = "?share_from=wx";
    public static final String LINK_SUFFIX_MOMENTS = "?share_from=wxp";
    public static final String LINK_SUFFIX_QQ = "?share_from=qq";
    public static final String LINK_SUFFIX_QZONE = "?share_from=qzone";
    public static final String LINK_SUFFIX_WEIBO = "?share_from=wb";
}
