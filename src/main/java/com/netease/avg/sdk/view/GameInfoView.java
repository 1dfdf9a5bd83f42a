package com.netease.avg.sdk.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netease.avg.sdk.NTAvg;
import com.netease.avg.sdk.bean.GameInfoBean;
import com.netease.avg.sdk.util.AppUtils;

/**
 * The in-game menu panel: the game's cover, name and description from platform-menu, with back,
 * share and exit buttons whose listeners the playing screen sets. With full (the wide panel) the
 * cover sits left of the text, otherwise above it. Tapping the description shows it whole; back
 * then shortens it again, which is the only back press the panel takes itself.
 */
public class GameInfoView extends LinearLayout {
    private static final int DESCRIPTION_LINES = 3;

    private TextView mBackView;
    private TextView mShareView;
    private TextView mExitView;
    private TextView mDescriptionView;
    private boolean mDescriptionExpanded;

    public GameInfoView(Context context, GameInfoBean gameInfo, boolean full) {
        super(context);
        setOrientation(VERTICAL);
        int padding = AppUtils.dpToPx(context, 16);
        setPadding(padding, padding, padding, padding);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(AppUtils.dpToPx(context, 10));
        setBackground(background);
        setClickable(true);

        String cover = null;
        String name = null;
        String description = null;
        if (gameInfo != null && gameInfo.getData() != null) {
            cover = gameInfo.getData().getCover();
            name = gameInfo.getData().getGameName();
            description = gameInfo.getData().getDescription();
        }

        mBackView = new TextView(context);
        mBackView.setText("< 返回");
        mBackView.setTextColor(Color.parseColor("#333333"));
        mBackView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        int backPadding = AppUtils.dpToPx(context, 4);
        mBackView.setPadding(0, backPadding, backPadding * 2, backPadding);
        addView(mBackView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        LinearLayout contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(full ? HORIZONTAL : VERTICAL);
        LayoutParams contentParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        contentParams.topMargin = AppUtils.dpToPx(context, 8);
        addView(contentLayout, contentParams);

        // 16:9 cover; the grey stands in until the host's image loader fills it
        ImageView coverView = new ImageView(context);
        coverView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        coverView.setBackgroundColor(Color.parseColor("#DDDDDD"));
        LayoutParams coverParams;
        if (full) {
            coverParams = new LayoutParams(AppUtils.dpToPx(context, 160), AppUtils.dpToPx(context, 90));
        } else {
            coverParams = new LayoutParams(LayoutParams.MATCH_PARENT, AppUtils.dpToPx(context, 135));
        }
        contentLayout.addView(coverView, coverParams);
        if (!TextUtils.isEmpty(cover) && NTAvg.mOnImageLoadListener != null) {
            NTAvg.mOnImageLoadListener.loadImage(context, coverView, cover);
        }

        LinearLayout textLayout = new LinearLayout(context);
        textLayout.setOrientation(VERTICAL);
        LayoutParams textParams;
        if (full) {
            textParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
            textParams.leftMargin = AppUtils.dpToPx(context, 12);
        } else {
            textParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            textParams.topMargin = AppUtils.dpToPx(context, 10);
        }
        contentLayout.addView(textLayout, textParams);

        TextView nameView = new TextView(context);
        nameView.setText(name);
        nameView.setTextColor(Color.parseColor("#333333"));
        nameView.setTypeface(Typeface.DEFAULT_BOLD);
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        nameView.setSingleLine(true);
        nameView.setEllipsize(TextUtils.TruncateAt.END);
        textLayout.addView(nameView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        mDescriptionView = new TextView(context);
        mDescriptionView.setText(description);
        mDescriptionView.setTextColor(Color.parseColor("#666666"));
        mDescriptionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        mDescriptionView.setMaxLines(DESCRIPTION_LINES);
        mDescriptionView.setEllipsize(TextUtils.TruncateAt.END);
        LayoutParams descriptionParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        descriptionParams.topMargin = AppUtils.dpToPx(context, 6);
        textLayout.addView(mDescriptionView, descriptionParams);
        mDescriptionView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mDescriptionExpanded = !mDescriptionExpanded;
                mDescriptionView.setMaxLines(mDescriptionExpanded ? Integer.MAX_VALUE : DESCRIPTION_LINES);
            }
        });

        LinearLayout buttonLayout = new LinearLayout(context);
        buttonLayout.setOrientation(HORIZONTAL);
        LayoutParams buttonLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        buttonLayoutParams.topMargin = AppUtils.dpToPx(context, 16);
        addView(buttonLayout, buttonLayoutParams);

        int buttonPadding = AppUtils.dpToPx(context, 10);
        float radius = AppUtils.dpToPx(context, 18);

        mShareView = new TextView(context);
        mShareView.setText("分享");
        mShareView.setTextColor(Color.parseColor("#333333"));
        mShareView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        mShareView.setGravity(Gravity.CENTER);
        mShareView.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
        GradientDrawable shareBackground = new GradientDrawable();
        shareBackground.setColor(Color.parseColor("#EEEEEE"));
        shareBackground.setCornerRadius(radius);
        mShareView.setBackground(shareBackground);
        LayoutParams shareParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
        shareParams.rightMargin = AppUtils.dpToPx(context, 8);
        buttonLayout.addView(mShareView, shareParams);

        mExitView = new TextView(context);
        mExitView.setText("退出作品");
        mExitView.setTextColor(Color.WHITE);
        mExitView.setTypeface(Typeface.DEFAULT_BOLD);
        mExitView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        mExitView.setGravity(Gravity.CENTER);
        mExitView.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
        GradientDrawable exitBackground = new GradientDrawable();
        exitBackground.setColor(Color.parseColor("#FF7CC0"));
        exitBackground.setCornerRadius(radius);
        mExitView.setBackground(exitBackground);
        LayoutParams exitParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
        exitParams.leftMargin = AppUtils.dpToPx(context, 8);
        buttonLayout.addView(mExitView, exitParams);
    }

    public void setShareListener(View.OnClickListener listener) {
        mShareView.setOnClickListener(listener);
    }

    public void setExitListener(View.OnClickListener listener) {
        mExitView.setOnClickListener(listener);
    }

    public void setBackListener(View.OnClickListener listener) {
        mBackView.setOnClickListener(listener);
    }

    /**
     * Returns true when the back press only shortened the opened description, so the caller keeps
     * the panel; false when the caller should close it.
     */
    public boolean handleBackPressed() {
        if (mDescriptionExpanded) {
            mDescriptionExpanded = false;
            mDescriptionView.setMaxLines(DESCRIPTION_LINES);
            return true;
        }
        return false;
    }
}
