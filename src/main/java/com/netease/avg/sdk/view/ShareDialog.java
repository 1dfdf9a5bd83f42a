/*
 * Shows a full-window dialog on a translucent dark background. The image takes all the height the
 * share buttons leave, and BottomShareView sits below it at its own height. Button clicks and the
 * dialog's cancel both go through mClickListener, which is read when each event happens, so
 * setClickListener may be called after the dialog is built. When no listener is set, clicks and
 * cancels are dropped.
 */
package com.netease.avg.sdk.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.netease.avg.sdk.R;
import com.netease.avg.sdk.util.AppUtils;

/**
 * The share of a game image: the image (the given bitmap, else the one GameShareView decodes from imagePath)
 * above the share buttons of BottomShareView. The buttons report to the listener given with
 * setClickListener; back counts as the cancel button.
 */
public class ShareDialog extends Dialog {
    /**
     * Stays null until setClickListener is called; the button relay and the cancel listener both
     * check it.
     */
    private View.OnClickListener mClickListener;

    public ShareDialog(Activity activity, Bitmap image, String imagePath) {
        super(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);

        ImageView imageView = new ImageView(activity);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        int padding = AppUtils.dpToPx(activity, 24);
        imageView.setPadding(padding, padding, padding, padding);
        // With no bitmap given, imagePath is decoded instead. If that decode also returns null,
        // the image view stays empty and the dialog still opens.
        if (image == null) {
            image = GameShareView.decodeImage(imagePath);
        }
        if (image != null) {
            imageView.setImageBitmap(image);
        }
        // A height of 0 with weight 1 lets the image fill only the space the buttons leave, so a
        // tall image cannot push the buttons off screen.
        layout.addView(imageView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        final BottomShareView shareView = new BottomShareView(activity, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mClickListener != null) {
                    mClickListener.onClick(v);
                }
            }
        });
        layout.addView(shareView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // A cancel is reported as a click on the share view's cancel button, so the
                // listener handles both the same way. If the share view has no view with that id,
                // nothing is reported.
                View cancelView = shareView.findViewById(R.id.cancel_share);
                if (mClickListener != null && cancelView != null) {
                    mClickListener.onClick(cancelView);
                }
            }
        });

        setContentView(layout);
        // Only outside touches are blocked; back still cancels and so still reaches the listener.
        setCanceledOnTouchOutside(false);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#B3000000")));
        // The window covers the whole screen, so the translucent background dims everything behind
        // the image and the buttons.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    public void setClickListener(View.OnClickListener listener) {
        mClickListener = listener;
    }
}
