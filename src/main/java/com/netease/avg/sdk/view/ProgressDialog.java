package com.netease.avg.sdk.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.netease.avg.sdk.util.AppUtils;

/**
 * Engine download and launch progress. setProgress takes the fraction done (0 to 1) and shows it
 * as a percentage, e.g. 0.25 gives "25%".
 */
public class ProgressDialog extends Dialog {
    private ProgressBar mProgressBar;
    private TextView mPercentView;

    public ProgressDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        int padding = AppUtils.dpToPx(context, 16);
        layout.setPadding(padding, padding, padding, padding);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.parseColor("#CC000000"));
        background.setCornerRadius(AppUtils.dpToPx(context, 8));
        layout.setBackground(background);

        TextView titleView = new TextView(context);
        titleView.setText("作品加载中，请稍候");
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        titleView.setGravity(Gravity.CENTER);
        layout.addView(titleView);

        mProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        mProgressBar.setMax(100);
        LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        barParams.topMargin = AppUtils.dpToPx(context, 12);
        layout.addView(mProgressBar, barParams);

        mPercentView = new TextView(context);
        mPercentView.setTextColor(Color.WHITE);
        mPercentView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        mPercentView.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams percentParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        percentParams.topMargin = AppUtils.dpToPx(context, 8);
        layout.addView(mPercentView, percentParams);

        setContentView(layout);
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            getWindow().setLayout(AppUtils.dpToPx(context, 240), LinearLayout.LayoutParams.WRAP_CONTENT);
        }
        setProgress(0f);
    }

    public void setProgress(float progress) {
        if (progress < 0f) {
            progress = 0f;
        } else if (progress > 1f) {
            progress = 1f;
        }
        int percent = Math.round(progress * 100);
        mProgressBar.setProgress(percent);
        mPercentView.setText(percent + "%");
    }
}
