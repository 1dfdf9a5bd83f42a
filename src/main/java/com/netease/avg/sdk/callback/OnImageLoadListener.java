/*
 * Lets the host load the image at a url into an ImageView.
 */
package com.netease.avg.sdk.callback;

import android.content.Context;
import android.widget.ImageView;

public interface OnImageLoadListener {
    void loadImage(Context context, ImageView view, String url);
}
