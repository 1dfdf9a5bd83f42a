package com.netease.avg.sdk.view;

import android.app.Activity;

/**
 * Offers to copy the old saves before the first start. Confirm reports onConfirm; the cancel
 * button and back report onCancel. A touch outside does nothing.
 */
public class ArchiveDialog extends ExitConfirmDialog {

    public interface OnActionListener extends ConfirmListener {
    }

    public ArchiveDialog(Activity activity, OnActionListener listener) {
        super(activity, "存档迁移", "检测到旧版本的作品存档，是否复制到新版本中继续使用？复制完成后将开始游戏。",
                "取消", listener, "复制存档", "#FF7CC0");
        setCanceledOnTouchOutside(false);
    }
}
