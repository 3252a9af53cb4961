/*
 * Stand-in for the Cobalt framework's icon font manager (org.cobaltians.cobalt.font), which no
 * registry serves. Without the icon fonts, it draws the icon name's first letter in the colour.
 */
package org.cobaltians.cobalt.font;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public final class CobaltFontManager {

    private CobaltFontManager() {
    }

    public static Drawable getCobaltFontDrawable(Context context, String icon, int color) {
        int size = (int) (24 * context.getResources().getDisplayMetrics().density);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setTextSize(size * 0.8f);
        paint.setTextAlign(Paint.Align.CENTER);
        String name = icon == null ? "" : icon.trim();
        name = name.substring(name.lastIndexOf(' ') + 1);
        String letter = name.isEmpty() ? "?" : name.substring(0, 1).toUpperCase();
        new Canvas(bitmap).drawText(letter, size / 2f, size * 0.8f, paint);
        return new BitmapDrawable(context.getResources(), bitmap);
    }
}
