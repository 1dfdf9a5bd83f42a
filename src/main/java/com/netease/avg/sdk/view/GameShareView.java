package com.netease.avg.sdk.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netease.avg.sdk.util.AppUtils;
import com.netease.avg.sdk.util.StorageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The picture the engine shares with avgStartShare: its image (a data URL, plain base64 or a file
 * path) with the game's name below it. saveImage writes the picture as the PNG that
 * AvgSdkUtils.shareGameImg hands to the share dialog; an image that can't be decoded leaves no
 * file, which shareGameImg answers as a failed share.
 */
public class GameShareView extends LinearLayout {
    private static final String TAG = "GameShareView";
    private static final int MAX_IMAGE_SIZE = 1280;

    private Bitmap mImage;
    private Bitmap mPicture;

    public GameShareView(Activity activity, int gameId, String gameName, String image) {
        super(activity);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);
        mImage = decodeImage(image);

        ImageView imageView = new ImageView(activity);
        imageView.setAdjustViewBounds(true);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        if (mImage != null) {
            imageView.setImageBitmap(mImage);
        }
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        TextView nameView = new TextView(activity);
        nameView.setText(TextUtils.isEmpty(gameName) ? "" : "《" + gameName + "》");
        nameView.setTextColor(Color.parseColor("#333333"));
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        nameView.setGravity(Gravity.CENTER);
        int padding = AppUtils.dpToPx(activity, 12);
        nameView.setPadding(padding, padding, padding, padding);
        addView(nameView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // laid out once at the screen width, so it has a size to save even before its container
        // lays it out
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
        // Views are drawn on the main thread: the picture is drawn here, after its container has
        // laid the view out, and before the runnable shareGameImg posts next starts the thread
        // that saves it.
        post(new Runnable() {
            @Override
            public void run() {
                if (mImage != null && getWidth() > 0 && getHeight() > 0) {
                    mPicture = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
                    draw(new Canvas(mPicture));
                }
            }
        });
    }

    /** Also decodes ShareDialog's image file. */
    static Bitmap decodeImage(String image) {
        if (TextUtils.isEmpty(image)) {
            return null;
        }
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            String path = image.startsWith("file://") ? image.substring("file://".length()) : image;
            if (!image.startsWith("data:") && new File(path).isFile()) {
                BitmapFactory.decodeFile(path, options);
                options.inSampleSize = sampleSize(options);
                options.inJustDecodeBounds = false;
                return BitmapFactory.decodeFile(path, options);
            }
            String data = image.startsWith("data:") ? image.substring(image.indexOf(',') + 1) : image;
            byte[] bytes = Base64.decode(data, Base64.DEFAULT);
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            options.inSampleSize = sampleSize(options);
            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        } catch (Exception e) {
            Log.e(TAG, "decode share image: " + e.toString());
            return null;
        }
    }

    private static int sampleSize(BitmapFactory.Options options) {
        int sampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / sampleSize > MAX_IMAGE_SIZE) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    /**
     * Writes the view's picture as StorageUtils.getShareDir() + "A13_gameShare.PNG", replacing an
     * earlier one. Runs off the main thread in shareGameImg, once.
     */
    public void saveImage() {
        File file = new File(StorageUtils.getShareDir() + "A13_gameShare.PNG");
        if (file.exists()) {
            file.delete();
        }
        if (mPicture == null) {
            return;
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            mPicture.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Log.e(TAG, "save share image: " + e.toString());
            file.delete();
        } finally {
            mPicture.recycle();
        }
    }
}
