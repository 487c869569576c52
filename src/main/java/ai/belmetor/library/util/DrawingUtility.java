/*
 * Draws one anti-aliased line in the given colour, using a new stroke Paint on each call with its
 * default hairline width.
 */
package ai.belmetor.library.util;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

public class DrawingUtility {

    public static void drawLine(Canvas canvas, PointF from, PointF to, int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawLine(from.x, from.y, to.x, to.y, paint);
    }
}
