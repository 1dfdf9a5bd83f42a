/*
 * Builds a dark panel from ExitConfirmDialog.panel holding a title, a horizontal bar on a 0 to 100
 * scale and a percentage label. setProgress keeps the bar and the label in step, and the
 * constructor calls it once so the label reads 0% before the first update.
 */
package com.netease.avg.sdk.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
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
        LinearLayout layout = ExitConfirmDialog.panel(this, Color.parseColor("#CC000000"));

        TextView titleView = new TextView(context);
        titleView.setText("作品加载中，请稍候");
        titleView.setTextColor(Color.WHITE);
        titleView.setGravity(Gravity.CENTER);
        layout.addView(titleView);

        // The horizontal style attribute gives a bar that shows a set amount; a ProgressBar built
        // with its default style is a spinner that shows no amount.
        mProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        mProgressBar.setMax(100);
        layout.addView(mProgressBar);

        mPercentView = new TextView(context);
        mPercentView.setTextColor(Color.WHITE);
        mPercentView.setGravity(Gravity.CENTER);
        layout.addView(mPercentView);

        // The window is fixed at 240 dp wide, and its height follows the content.
        getWindow().setLayout(AppUtils.dpToPx(context, 240), LinearLayout.LayoutParams.WRAP_CONTENT);
        setProgress(0f);
    }

    public void setProgress(float progress) {
        // Input outside 0 to 1 is clamped before rounding: 1.3 gives 100, -0.2 gives 0, and 0.456
        // gives 45.6, which rounds to 46. NaN passes through min and max and rounds to 0.
        int percent = Math.round(Math.max(0f, Math.min(1f, progress)) * 100);
        mProgressBar.setProgress(percent);
        mPercentView.setText(percent + "%");
    }
}
