/*
 * Renders a string as white anti-aliased text on a transparent bitmap that fits the text exactly,
 * and wraps the bitmap in a drawable.
 */
package amo.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

// Draws a text glyph into a Drawable (menu icons).
public class DrawableTextView {
    public Drawable DrawableTextView(Context context, CharSequence text, int sizeSp) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        // The size is given in sp, so it follows the user's font scale.
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sizeSp, context.getResources().getDisplayMetrics()));
        Paint.FontMetrics fm = paint.getFontMetrics();
        // Both sides are at least 1 because a bitmap cannot have a zero side, as happens with
        // empty text.
        int w = Math.max(1, (int) Math.ceil(paint.measureText(text, 0, text.length())));
        int h = Math.max(1, (int) Math.ceil(fm.descent - fm.ascent));
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // Placing the baseline at -ascent puts the tallest glyph at the top edge.
        new Canvas(bmp).drawText(text, 0, text.length(), 0, -fm.ascent, paint);
        return new BitmapDrawable(context.getResources(), bmp);
    }
}
