/*
 * Draws a small flag for a language code: a red disc on white for "ja", a tricolour with a central
 * oval for "es", and a striped flag with a starred canton for any other code. Shapes sit on a
 * fixed grid scaled to the bounds, alpha is applied through a saved layer, and a color filter
 * through the shared paint.
 */
package online.daldaza.nexo;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

final class LanguageFlag extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String code;
    /**
     * Applied only through saveLayerAlpha in draw, in the 0 to 255 range.
     */
    private int alpha = 255;

    LanguageFlag(String value) { code = value; }
    /**
     * Fills one rectangle in grid units with the given color, changing the shared paint's color.
     */
    private void box(Canvas canvas, float left, float top, float right, float bottom, int color) {
        paint.setColor(color); canvas.drawRect(left, top, right, bottom, paint);
    }

    /**
     * Draws on a 36x26 unit grid scaled to the bounds, clipped to 4-unit rounded corners, in a layer
     * faded by the drawable's alpha; restore undoes all three.
     */
    @Override public void draw(Canvas canvas) {
        canvas.saveLayerAlpha(null, alpha);
        Rect bounds = getBounds();
        canvas.translate(bounds.left, bounds.top);
        canvas.scale(bounds.width() / 36f, bounds.height() / 26f);
        Path clip = new Path();
        clip.addRoundRect(new RectF(0, 0, 36, 26), 4, 4, Path.Direction.CW);
        canvas.clipPath(clip);
        // White base, so the gaps between stripes and the "ja" field stay white.
        box(canvas, 0, 0, 36, 26, Color.WHITE);
        if (code.equals("ja")) {
            // Disc centered on the 36x26 grid.
            paint.setColor(0xFFCF2145); canvas.drawCircle(18, 13, 7, paint);
        } else if (code.equals("es")) {
            box(canvas, 0, 0, 12, 26, 0xFF087B54); box(canvas, 24, 0, 36, 26, 0xFFD83946);
            paint.setColor(0xFF99743A); canvas.drawOval(16, 9, 20, 17, paint);
        } else {
            // Any other code falls back to a striped flag with a starred canton.
            for (int stripe = 0; stripe < 7; stripe++) box(canvas, 0, stripe * 4, 36, stripe * 4 + 2, 0xFFCE3F4F);
            box(canvas, 0, 0, 16, 14, 0xFF294677); paint.setColor(Color.WHITE);
            // Twelve dots in 4 columns and 3 rows: x from 3 to 12.9, y at 3, 7 and 11.
            for (int star = 0; star < 12; star++) canvas.drawCircle(star % 4 * 3.3f + 3, star / 4 * 4 + 3, .7f, paint);
        }
        canvas.restore();
    }
    @Override public void setAlpha(int alpha) { this.alpha = alpha; }
    @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); }
    /**
     * Translucent because the rounded corners leave transparent pixels and alpha may be below 255.
     */
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
