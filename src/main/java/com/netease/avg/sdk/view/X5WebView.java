package com.netease.avg.sdk.view;

import android.content.Context;
import android.util.AttributeSet;

import com.tencent.smtt.sdk.WebView;

/**
 * The X5 WebView the H5 engine runs in: built in code (WebViewHelper) or inflated from
 * sdk_game_engine_layout (R.id.webview).
 */
public class X5WebView extends WebView {

    public X5WebView(Context context) {
        super(context);
    }

    public X5WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
