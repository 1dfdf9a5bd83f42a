/*
 * Builds the menu panel in code, in one constructor: a back link, a content group holding the
 * cover and text, then a button row made with ExitConfirmDialog.addButton. The back, share and
 * exit views are kept in fields so the setters can attach the playing screen's listeners after
 * construction. mDescriptionExpanded is state shared by the description's click handler and
 * handleBackPressed, and both restore the same collapsed line limit.
 */
package com.netease.avg.sdk.view;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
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
    /**
     * Collapsed line limit, used both when the panel is built and whenever the description is
     * shortened again.
     */
    private static final int DESCRIPTION_LINES = 3;

    private TextView mBackView;
    private TextView mShareView;
    private TextView mExitView;
    private TextView mDescriptionView;
    /**
     * False means collapsed. Taps on the description toggle it, and handleBackPressed resets it.
     */
    private boolean mDescriptionExpanded;

    public GameInfoView(Context context, GameInfoBean gameInfo, boolean full) {
        super(context);
        setOrientation(VERTICAL);
        int padding = AppUtils.dpToPx(context, 16);
        setPadding(padding, padding, padding, padding);
        setBackgroundColor(Color.WHITE);
        // A clickable root consumes touches on the panel's empty areas, so they do not reach views
        // beneath it.
        setClickable(true);

        String cover = null;
        String name = null;
        String description = null;
        // With no bean or no data, all three stay null: the name and description show no text, and
        // no cover is requested.
        if (gameInfo != null && gameInfo.getData() != null) {
            cover = gameInfo.getData().getCover();
            name = gameInfo.getData().getGameName();
            description = gameInfo.getData().getDescription();
        }

        mBackView = new TextView(context);
        mBackView.setText("< 返回");
        mBackView.setTextColor(Color.parseColor("#333333"));
        // Right padding widens the tap area. The bottom gap is half the panel padding, here 8 dp.
        mBackView.setPadding(0, 0, padding, padding / 2);
        addView(mBackView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        LinearLayout contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(full ? HORIZONTAL : VERTICAL);
        addView(contentLayout);

        // 16:9 cover; the grey stands in until the host's image loader fills it
        ImageView coverView = new ImageView(context);
        coverView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        coverView.setBackgroundColor(Color.parseColor("#DDDDDD"));
        // Beside the text the cover is a fixed 160 × 90 dp. Stacked, it spans the full width at
        // 135 dp high.
        contentLayout.addView(coverView, full
                ? new LayoutParams(AppUtils.dpToPx(context, 160), AppUtils.dpToPx(context, 90))
                : new LayoutParams(LayoutParams.MATCH_PARENT, AppUtils.dpToPx(context, 135)));
        // Nothing is requested when the URL is empty or no loader is registered.
        if (!TextUtils.isEmpty(cover) && NTAvg.mOnImageLoadListener != null) {
            NTAvg.mOnImageLoadListener.loadImage(context, coverView, cover);
        }

        LinearLayout textLayout = new LinearLayout(context);
        textLayout.setOrientation(VERTICAL);
        // The gap goes on the side facing the cover: the left when it sits beside the text, the
        // top when it sits above.
        textLayout.setPadding(full ? padding : 0, full ? 0 : padding, 0, 0);
        // Width 0 with weight 1 gives the text all the width left after the fixed 160 dp cover.
        contentLayout.addView(textLayout, full
                ? new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1)
                : new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        TextView nameView = new TextView(context);
        nameView.setText(name);
        nameView.setTextColor(Color.parseColor("#333333"));
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        textLayout.addView(nameView);

        mDescriptionView = new TextView(context);
        mDescriptionView.setText(description);
        mDescriptionView.setTextColor(Color.parseColor("#666666"));
        mDescriptionView.setMaxLines(DESCRIPTION_LINES);
        mDescriptionView.setEllipsize(TextUtils.TruncateAt.END);
        textLayout.addView(mDescriptionView);
        mDescriptionView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mDescriptionExpanded = !mDescriptionExpanded;
                // Integer.MAX_VALUE lifts the line limit, so the expanded description shows every
                // line.
                mDescriptionView.setMaxLines(mDescriptionExpanded ? Integer.MAX_VALUE : DESCRIPTION_LINES);
            }
        });

        LinearLayout buttonLayout = new LinearLayout(context);
        buttonLayout.setPadding(0, padding, 0, 0);
        addView(buttonLayout);
        // Share is added first, so it has no left margin; exit gets the 16 dp gap, and the two
        // split the row equally.
        mShareView = ExitConfirmDialog.addButton(buttonLayout, "分享", Color.parseColor("#333333"),
                Color.parseColor("#EEEEEE"));
        mExitView = ExitConfirmDialog.addButton(buttonLayout, "退出作品", Color.WHITE, Color.parseColor("#FF7CC0"));
    }

    /**
     * Until a listener is set the button does nothing; calling again replaces the earlier
     * listener.
     */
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
        // Only an expanded description is consumed here; the flag and the line limit are reset
        // together so the next tap expands it again.
        if (mDescriptionExpanded) {
            mDescriptionExpanded = false;
            mDescriptionView.setMaxLines(DESCRIPTION_LINES);
            return true;
        }
        return false;
    }
}
