package com.netease.avg.sdk.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.netease.avg.sdk.R;

/**
 * The share panel shown at the bottom of the screen: WeChat, Moments, QQ, QZone, Weibo and cancel.
 * Every button reports to the given listener, which tells them apart by id.
 */
public class BottomShareView extends FrameLayout {

    public BottomShareView(Context context, View.OnClickListener listener) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.bottom_share_layout, this, true);
        int[] ids = {R.id.wx, R.id.wxp, R.id.qqhy, R.id.qqzn, R.id.wb, R.id.cancel_share};
        for (int id : ids) {
            findViewById(id).setOnClickListener(listener);
        }
    }
}
