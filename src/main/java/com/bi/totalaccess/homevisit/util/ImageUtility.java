package com.bi.totalaccess.homevisit.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Decodes base64 images and fits image views into a square bound.
 */
public class ImageUtility {

    /**
     * Decodes base64 image text (PNG or JPEG). Throws IllegalArgumentException on bad base64 and
     * returns null when the bytes are not an image.
     */
    public static Bitmap getBitmapFromImageString(String base64) {
        // Base64.DEFAULT accepts line breaks in the text, so wrapped base64 decodes too.
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * Scales the view's bitmap, keeping its aspect ratio, so its longer side is boundDp
     * density-independent pixels, and sizes the view to match. Views without a bitmap are left as
     * they are.
     */
    public static void scaleImage(ImageView view, int boundDp) {
        Drawable drawable = view.getDrawable();
        if (!(drawable instanceof BitmapDrawable) || ((BitmapDrawable) drawable).getBitmap() == null) {
            return;
        }
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // A zero side would make the scale below divide by zero.
        if (width <= 0 || height <= 0) {
            return;
        }

        float bound = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, boundDp,
                view.getResources().getDisplayMetrics());
        // The smaller ratio puts the longer side on the bound. A 200x100 bitmap with a 96 px bound
        // gives scale 0.48, so 96x48.
        float scale = Math.min(bound / width, bound / height);
        // At least 1 so a very thin bitmap never rounds to a zero side, which createScaledBitmap
        // rejects.
        int scaledWidth = Math.max(1, Math.round(width * scale));
        int scaledHeight = Math.max(1, Math.round(height * scale));

        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
        view.setImageDrawable(new BitmapDrawable(view.getResources(), scaled));

        ViewGroup.LayoutParams params = view.getLayoutParams();
        // A view with no layout params yet gets only the new drawable, not a new size.
        if (params != null) {
            params.width = scaledWidth;
            params.height = scaledHeight;
            view.setLayoutParams(params);
        }
    }
}
