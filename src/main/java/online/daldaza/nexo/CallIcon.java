/*
 * Draws stroked icons on a 24-unit grid that is scaled to the drawable's bounds, with the glyph
 * chosen by name in draw. A name ending in "-off" adds a diagonal slash over its base glyph. A
 * name with no matching case draws only that slash if it ends in "-off", and nothing otherwise.
 * Alpha and color filter are applied to the one shared paint.
 */
package online.daldaza.nexo;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/** Íconos vectoriales para controles nítidos en cualquier densidad Android. */
final class CallIcon extends Drawable {
    private final String name; private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * The stroke width is in grid units, so it scales with the bounds. With 48-pixel bounds the
     * lines are 3.6 pixels wide.
     */
    CallIcon(String name,int color) { this.name=name; paint.setColor(color); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.8f); paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND); }
    @Override public void draw(Canvas c) {
        // The scale maps the 24×24 grid onto the bounds; 48×48 bounds, for example, scale by 2.
        // save and restore return the canvas transform to its earlier state for the caller.
        Rect b=getBounds(); c.save(); c.translate(b.left,b.top); c.scale(b.width()/24f,b.height()/24f); Path p=new Path();
        switch (name) {
            case "mic": case "mic-off": c.drawRoundRect(9,2,15,14,3,3,paint); p.moveTo(6,10); p.lineTo(6,12); p.cubicTo(6,20,18,20,18,12); p.lineTo(18,10); c.drawPath(p,paint); c.drawLine(12,18,12,22,paint); c.drawLine(9,22,15,22,paint); break;
            case "camera": case "camera-off": c.drawRoundRect(2.5f,5,16,19,3,3,paint); p.moveTo(16,10); p.lineTo(21.5f,6.5f); p.lineTo(21.5f,17.5f); p.lineTo(16,14); c.drawPath(p,paint); break;
            case "speaker": p.moveTo(3,9); p.lineTo(7,9); p.lineTo(12,5); p.lineTo(12,19); p.lineTo(7,15); p.lineTo(3,15); p.close(); c.drawPath(p,paint); c.drawArc(12,6,21,18,-60,120,false,paint); c.drawArc(12,9,17,15,-55,110,false,paint); break;
            // Fill is turned on for the three dots and then set back to stroke, so later draws
            // with the shared paint are outlines again.
            case "more": paint.setStyle(Paint.Style.FILL); c.drawCircle(5,12,1.5f,paint); c.drawCircle(12,12,1.5f,paint); c.drawCircle(19,12,1.5f,paint); paint.setStyle(Paint.Style.STROKE); break;
            case "back": p.moveTo(6,9); p.lineTo(12,15); p.lineTo(18,9); c.drawPath(p,paint); break;
            case "end": p.moveTo(3,16); p.lineTo(2,12); p.cubicTo(7,5,17,5,22,12); p.lineTo(21,16); p.lineTo(16.5f,14); p.lineTo(16.5f,11.5f); p.cubicTo(13.5f,10,10.5f,10,7.5f,11.5f); p.lineTo(7.5f,14); p.close(); c.drawPath(p,paint); break;
        }
        // The if covers only the slash, and restore runs for every name.
        if (name.endsWith("-off")) c.drawLine(3,3,21,21,paint); c.restore();
    }
    @Override public void setAlpha(int a) { paint.setAlpha(a); invalidateSelf(); }
    @Override public void setColorFilter(ColorFilter f) { paint.setColorFilter(f); invalidateSelf(); }
    /**
     * Reported as translucent because the strokes leave most of the bounds uncovered.
     */
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
