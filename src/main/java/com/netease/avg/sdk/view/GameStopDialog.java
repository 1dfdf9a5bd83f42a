package com.netease.avg.sdk.view;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.netease.avg.sdk.bean.ServiceAavailableBean;

/**
 * The server-pause notice: the title and content of the server's answer. The callers make it
 * impossible to cancel, so its one button leaves the game: it closes the dialog and finishes the
 * playing activity.
 */
public class GameStopDialog extends ExitConfirmDialog {

    public GameStopDialog(final Context context, ServiceAavailableBean.DataBean data) {
        super(context,
                data != null && !TextUtils.isEmpty(data.getTitle()) ? data.getTitle() : "服务器维护中",
                data != null && !TextUtils.isEmpty(data.getContent()) ? data.getContent() : "服务器正在维护，请稍后再来。",
                null, new ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        if (context instanceof Activity) {
                            ((Activity) context).finish();
                        }
                    }

                    @Override
                    public void onCancel() {
                    }
                }, "退出作品", "#FF7CC0");
    }
}
