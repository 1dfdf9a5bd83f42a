/*
 * Builds the dialog's view tree in code. panel turns a dialog into an untitled, padded column and
 * addButton appends equal-width buttons to a row; both helpers are also used by GameInfoView. The
 * constructors stack the title, an optional message and the button row, then fix the window width
 * at 280 dp. Confirm dismisses the dialog and then notifies the listener. The cancel paths all go
 * through the one OnCancelListener, so the listener hears exactly one of onConfirm or onCancel per
 * close.
 */
package com.netease.avg.sdk.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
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
 * bar hidden, as the game screen does. ArchiveDialog and GameStopDialog are this dialog with a
 * message line (and GameStopDialog without the cancel button).
 */
public class ExitConfirmDialog extends Dialog {

    /**
     * onConfirm is called after the dialog is already dismissed. onCancel is called for the cancel
     * button, back and a touch outside alike.
     */
    public interface ConfirmListener {
        void onConfirm();

        void onCancel();
    }

    public ExitConfirmDialog(Context context, String title, ConfirmListener listener,
                             String button, String colorHex, boolean fullScreen) {
        // The public constructor always gets a cancel button and never a message line; the
        // full-screen flag is applied after the content is built.
        this(context, title, null, "取消", listener, button, colorHex);
        if (fullScreen) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /** message null: no message line; cancelText null: no cancel button. */
    ExitConfirmDialog(Context context, String title, String message, String cancelText,
                      final ConfirmListener listener, String button, String colorHex) {
        super(context);
        LinearLayout layout = panel(this, Color.WHITE);

        TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setTextColor(Color.parseColor("#333333"));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        titleView.setGravity(Gravity.CENTER);
        layout.addView(titleView);

        if (message != null) {
            TextView messageView = new TextView(context);
            messageView.setText(message);
            messageView.setTextColor(Color.parseColor("#555555"));
            messageView.setPadding(0, AppUtils.dpToPx(context, 12), 0, 0);
            layout.addView(messageView);
        }

        LinearLayout buttonLayout = new LinearLayout(context);
        buttonLayout.setPadding(0, AppUtils.dpToPx(context, 20), 0, 0);
        layout.addView(buttonLayout);
        // With a null cancelText the confirm button is the only child of the row, and its weight
        // lets it fill the whole width.
        if (cancelText != null) {
            addButton(buttonLayout, cancelText, Color.parseColor("#333333"), Color.parseColor("#EEEEEE"))
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // cancel() rather than dismiss(), so the OnCancelListener fires and
                            // reports onCancel, the same way back and a touch outside do.
                            cancel();
                        }
                    });
        }
        int buttonColor;
        // A null or unparseable colorHex makes Color.parseColor throw, and the button falls back
        // to the default pink instead of breaking construction.
        try {
            buttonColor = Color.parseColor(colorHex);
        } catch (Exception e) {
            buttonColor = Color.parseColor("#FF7CC0");
        }
        addButton(buttonLayout, button, Color.WHITE, buttonColor).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismiss() does not trigger the OnCancelListener, so confirming never also
                // reports onCancel.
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
        // Width is fixed at 280 dp and height wraps the content. With the panel's 20 dp padding,
        // 240 dp remain for the title, message and buttons.
        getWindow().setLayout(AppUtils.dpToPx(context, 280), LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    /** Makes the dialog an untitled window of the given colour holding a padded column, and returns the column. */
    static LinearLayout panel(Dialog dialog, int color) {
        // Android requires window features to be requested before content is set, so this must
        // precede setContentView below.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout layout = new LinearLayout(dialog.getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = AppUtils.dpToPx(dialog.getContext(), 20);
        layout.setPadding(padding, padding, padding, padding);
        dialog.setContentView(layout);
        // Replaces the default dialog background with a solid colour, so the panel fills the
        // window edge to edge.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(color));
        return layout;
    }

    /** Adds a button to a row of equal-width buttons and returns it. */
    static TextView addButton(LinearLayout row, String text, int textColor, int backgroundColor) {
        Context context = row.getContext();
        TextView button = new TextView(context);
        button.setText(text);
        button.setTextColor(textColor);
        button.setBackgroundColor(backgroundColor);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        button.setGravity(Gravity.CENTER);
        int padding = AppUtils.dpToPx(context, 10);
        button.setPadding(padding, padding, padding, padding);
        // Width 0 with weight 1 shares the row equally. For example, two buttons in the 240 dp row
        // with the 16 dp gap get (240 − 16) / 2 = 112 dp each.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        // Only the second and later buttons get the gap, so the first sits flush with the row's
        // left edge.
        if (row.getChildCount() > 0) {
            params.leftMargin = AppUtils.dpToPx(context, 16);
        }
        row.addView(button, params);
        return button;
    }
}
