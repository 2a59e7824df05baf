/*
 * Centre-crops a bitmap to a width-to-height ratio and scales bitmaps to a given size. Both
 * methods recycle the input whenever a different bitmap comes back, so callers must use only the
 * returned one.
 */
package jp.co.draratro.mc.musicpro.video.utils;

import android.graphics.Bitmap;
import android.graphics.Rect;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

@SuppressWarnings("unused")
public class BitmapUtils {

    public static Bitmap cropToAspectRatio(@Nullable Bitmap bitmap, float aspectRatio) {
        Bitmap croppedBitmap = null;
        if (bitmap != null) {
            Rect rect = computeCropRect(bitmap, aspectRatio);
            croppedBitmap = Bitmap.createBitmap(bitmap, rect.left, rect.top,
                    rect.width(), rect.height());
            // createBitmap can hand back the source itself, and recycling it then would ruin the
            // result.
            if (croppedBitmap != bitmap) {
                bitmap.recycle();
            }
        }
        return croppedBitmap;
    }

    @NonNull
    private static Rect computeCropRect(@NonNull Bitmap bitmap, float aspectRatio) {
        float x = 0.0F;
        float width;
        float height;
        float bitmapAspectRatio = (float) bitmap.getWidth() / bitmap.getHeight();
        if (bitmapAspectRatio >= aspectRatio) {
            height = bitmap.getHeight();
            width = height * aspectRatio;
            if (width < 1.0F) {
                width = bitmap.getWidth();
            }
            x = (bitmap.getWidth() - width) / 2.0F;
        } else {
            width = bitmap.getWidth();
            height = width / aspectRatio;
            if (height < 1.0F) {
                height = bitmap.getHeight();
            }
        }
        float y = (bitmap.getHeight() - height) / 2.0F;

        return new Rect((int) x, (int) y, (int) width + (int) x, (int) height + (int) y);
    }

    @NonNull
    public static Bitmap scaleBitmap(@NonNull Bitmap bitmap, int bitmapWidth, int bitmapHeight) {
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(
                bitmap, bitmapWidth, bitmapHeight, true
        );

        if (scaledBitmap != bitmap) {
            bitmap.recycle();
        }

        return scaledBitmap;
    }
}
