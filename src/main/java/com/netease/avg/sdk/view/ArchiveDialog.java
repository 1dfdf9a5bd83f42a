package com.netease.avg.sdk.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netease.avg.sdk.util.AppUtils;

/**
 * Offers to copy the old saves before the first start. Confirm reports onConfirm; the cancel
 * button and back report onCancel. A touch outside does nothing.
 */
public class ArchiveDialog extends Dialog {

    public interface OnActionListener {
        void onConfirm();

        void onCancel();
    }

    public ArchiveDialog(Activity activity, final OnActionListener listener) {
        super(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = AppUtils.dpToPx(activity, 20);
        layout.setPadding(padding, padding, padding, padding);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(AppUtils.dpToPx(activity, 10));
        layout.setBackground(background);

        TextView titleView = new TextView(activity);
        titleView.setText("存档迁移");
        titleView.setTextColor(Color.parseColor("#333333"));
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        titleView.setGravity(Gravity.CENTER);
        layout.addView(titleView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView messageView = new TextView(activity);
        messageView.setText("检测到旧版本的作品存档，是否复制到新版本中继续使用？复制完成后将开始游戏。");
        messageView.setTextColor(Color.parseColor("#555555"));
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        messageParams.topMargin = AppUtils.dpToPx(activity, 12);
        layout.addView(messageView, messageParams);

        LinearLayout buttonLayout = new LinearLayout(activity);
        buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonLayoutParams.topMargin = AppUtils.dpToPx(activity, 20);
        layout.addView(buttonLayout, buttonLayoutParams);

        int buttonPadding = AppUtils.dpToPx(activity, 10);
        float radius = AppUtils.dpToPx(activity, 18);

        TextView cancelView = new TextView(activity);
        cancelView.setText("取消");
        cancelView.setTextColor(Color.parseColor("#333333"));
        cancelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        cancelView.setGravity(Gravity.CENTER);
        cancelView.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
        GradientDrawable cancelBackground = new GradientDrawable();
        cancelBackground.setColor(Color.parseColor("#EEEEEE"));
        cancelBackground.setCornerRadius(radius);
        cancelView.setBackground(cancelBackground);
        LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        cancelParams.rightMargin = AppUtils.dpToPx(activity, 8);
        buttonLayout.addView(cancelView, cancelParams);

        TextView confirmView = new TextView(activity);
        confirmView.setText("复制存档");
        confirmView.setTextColor(Color.WHITE);
        confirmView.setTypeface(Typeface.DEFAULT_BOLD);
        confirmView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        confirmView.setGravity(Gravity.CENTER);
        confirmView.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
        GradientDrawable confirmBackground = new GradientDrawable();
        confirmBackground.setColor(Color.parseColor("#FF7CC0"));
        confirmBackground.setCornerRadius(radius);
        confirmView.setBackground(confirmBackground);
        LinearLayout.LayoutParams confirmParams = new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        confirmParams.leftMargin = AppUtils.dpToPx(activity, 8);
        buttonLayout.addView(confirmView, confirmParams);

        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
        confirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    listener.onConfirm();
                }
            }
        });
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });

        setContentView(layout);
        setCanceledOnTouchOutside(false);
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            getWindow().setLayout(AppUtils.dpToPx(activity, 300), LinearLayout.LayoutParams.WRAP_CONTENT);
        }
    }
}
