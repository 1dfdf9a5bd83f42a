package com.netease.avg.sdk.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netease.avg.sdk.util.AppUtils;

/**
 * "Exit the work?" confirmation. The confirm button carries the caller's text and colour; cancel,
 * back and a touch outside all end in onCancel. With fullScreen the dialog window keeps the status
 * bar hidden, as the game screen does.
 */
public class ExitConfirmDialog extends Dialog {

    public interface ConfirmListener {
        void onConfirm();

        void onCancel();
    }

    public ExitConfirmDialog(Context context, String title, final ConfirmListener listener,
                             String button, String colorHex, boolean fullScreen) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        int buttonColor;
        try {
            buttonColor = Color.parseColor(colorHex);
        } catch (Exception e) {
            buttonColor = Color.parseColor("#FF7CC0");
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
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        titleView.setGravity(Gravity.CENTER);
        layout.addView(titleView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        LinearLayout buttonLayout = new LinearLayout(context);
        buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonLayoutParams.topMargin = AppUtils.dpToPx(context, 20);
        layout.addView(buttonLayout, buttonLayoutParams);

        int buttonPadding = AppUtils.dpToPx(context, 10);
        float radius = AppUtils.dpToPx(context, 18);

        TextView cancelView = new TextView(context);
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
        cancelParams.rightMargin = AppUtils.dpToPx(context, 8);
        buttonLayout.addView(cancelView, cancelParams);

        TextView confirmView = new TextView(context);
        confirmView.setText(button);
        confirmView.setTextColor(Color.WHITE);
        confirmView.setTypeface(Typeface.DEFAULT_BOLD);
        confirmView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        confirmView.setGravity(Gravity.CENTER);
        confirmView.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
        GradientDrawable confirmBackground = new GradientDrawable();
        confirmBackground.setColor(buttonColor);
        confirmBackground.setCornerRadius(radius);
        confirmView.setBackground(confirmBackground);
        LinearLayout.LayoutParams confirmParams = new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        confirmParams.leftMargin = AppUtils.dpToPx(context, 8);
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
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            getWindow().setLayout(AppUtils.dpToPx(context, 280), LinearLayout.LayoutParams.WRAP_CONTENT);
            if (fullScreen) {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }
    }
}
