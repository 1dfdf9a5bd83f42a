/*
 * Host hook to pay an OrderParam order or to show recharge with an extra string.
 */
package com.netease.avg.sdk.callback;

import com.netease.avg.sdk.bean.OrderParam;

public interface OnPayListener {
    void onPay(OrderParam order);

    void onShowRecharge(String extra);
}
