/*
 * Turns any drawable into a bitmap, reusing the drawable's own bitmap when it has one.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Bitmaps from drawables.
 */
public final class BitmapHelper {

    /**
     * A drawable without a size of its own is drawn at the launcher icon size.
     */
    public static Bitmap drawableToBitmap(Drawable drawable, Context context) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            // Not a copy: the caller shares this bitmap with the drawable.
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // 48 dp in pixels: at density 2.0 this is 96, so a drawable reporting no height and a
        // width of 100 draws at 100 × 96.
        int iconSize = (int) (48 * context.getResources().getDisplayMetrics().density);
        int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : iconSize;
        int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : iconSize;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }
}
