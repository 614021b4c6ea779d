package com.talralin.iforces.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Keeps bitmaps as PNG files in the app's cache directory ("bitmaps/<key>.png"), so large frame
 * sets need not stay decoded in memory.
 */
public class ImageLoader {

    private final File mCacheDir;

    private ImageLoader(Context context) {
        mCacheDir = new File(context.getCacheDir(), "bitmaps");
        mCacheDir.mkdirs();
    }

    public static ImageLoader build(Context context) {
        return new ImageLoader(context);
    }

    /**
     * Draws the drawable at width x height, stores it under key and returns it.
     */
    public Bitmap loadBitmapFromDrawable(Drawable drawable, int width, int height, String key) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        FileOutputStream out = new FileOutputStream(getFile(key));
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
        return bitmap;
    }

    /**
     * Reads the bitmap stored under key, scaled to width x height.
     *
     * @throws IOException when nothing is stored under key
     */
    public Bitmap loadBitmapFromDiskCache(String key, int width, int height) throws IOException {
        File file = getFile(key);
        Bitmap bitmap = file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
        if (bitmap == null) {
            throw new IOException("No cached bitmap for " + key);
        }
        if (bitmap.getWidth() != width || bitmap.getHeight() != height) {
            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
        }
        return bitmap;
    }

    private File getFile(String key) {
        return new File(mCacheDir, key + ".png");
    }
}
