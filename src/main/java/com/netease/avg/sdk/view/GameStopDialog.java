package com.netease.avg.sdk.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netease.avg.sdk.bean.ServiceAavailableBean;
import com.netease.avg.sdk.util.AppUtils;

/**
 * The server-pause notice: the title and content of the server's answer. The callers make it
 * impossible to cancel, so its one button leaves the game: it closes the dialog and finishes the
 * playing activity.
 */
public class GameStopDialog extends Dialog {

    public GameStopDialog(final Context context, ServiceAavailableBean.DataBean data) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        String title = data != null ? data.getTitle() : null;
        String content = data != null ? data.getContent() : null;
        if (TextUtils.isEmpty(title)) {
            title = "服务器维护中";
        }
        if (TextUtils.isEmpty(content)) {
            content = "服务器正在维护，请稍后再来。";
        }

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = AppUtils.dpToPx(context, 20);
        layout.setPadding(padding, padding, padding, padding);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(AppUtils.dpToPx(context, 10));
        layout.setBackground(background);

        TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setTextColor(Color.parseColor("#333333"));
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        titleView.setGravity(Gravity.CENTER);
        layout.addView(titleView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView contentView = new TextView(context);
        contentView.setText(content);
        contentView.setTextColor(Color.parseColor("#555555"));
        contentView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        contentParams.topMargin = AppUtils.dpToPx(context, 12);
        layout.addView(contentView, contentParams);

        TextView buttonView = new TextView(context);
        buttonView.setText("退出作品");
        buttonView.setTextColor(Color.WHITE);
        buttonView.setTypeface(Typeface.DEFAULT_BOLD);
        buttonView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        buttonView.setGravity(Gravity.CENTER);
        int buttonPadding = AppUtils.dpToPx(context, 10);
        buttonView.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
        GradientDrawable buttonBackground = new GradientDrawable();
        buttonBackground.setColor(Color.parseColor("#FF7CC0"));
        buttonBackground.setCornerRadius(AppUtils.dpToPx(context, 18));
        buttonView.setBackground(buttonBackground);
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonParams.topMargin = AppUtils.dpToPx(context, 20);
        layout.addView(buttonView, buttonParams);
        buttonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (context instanceof Activity) {
                    ((Activity) context).finish();
                }
            }
        });

        setContentView(layout);
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            getWindow().setLayout(AppUtils.dpToPx(context, 300), LinearLayout.LayoutParams.WRAP_CONTENT);
        }
    }
}
